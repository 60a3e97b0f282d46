/*
 * Starts, finds and terminates Windows processes, reads and writes named pipes, restores windows
 * and waits for a service to reach the running state, all through JNA calls into kernel32, user32
 * and advapi32. Pipe and process handles leave this class as plain Objects and come back as
 * WinNT.HANDLE casts, so only values produced here may be passed back. Raised IOExceptions and
 * logged warnings carry GetLastError's code together with its system text from
 * getErrorDescription. Pipe peeks, reads and writes each lock the handle object for the native
 * call alone. createProcess2 returns either a handle-owning WaitableProcess or a pid-only
 * NonWaitableProcess, depending on KEY_WAIT.
 */
package oracle.retail.xstore.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winsvc;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import dtv.util.ObjectUtils;
import dtv.util.TypeSafeMapKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no per-instance state, since both fields are static, so one instance can serve any number
 * of callers; pipe calls serialize on the handle object instead of on the helper.
 */
public class Win32ApiHelper implements INativeApiHelper {
    private static final Logger LOG = LogManager.getLogger(Win32ApiHelper.class);

    /**
     * Desired-access mask passed to OpenProcess by both killProcess overloads; when the process
     * cannot be opened with these rights OpenProcess returns null and nothing is terminated.
     */
    private static final int PROCESS_ALL_ACCESS = 0x001F0FFF;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean activateWindow(Pointer argHWnd) {
        // Wraps the raw window pointer in an HWND so both public overloads share the private
        // restore-then-focus logic.
        return activateWindow(new WinDef.HWND(argHWnd));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean activateWindow(String argClass, String argTitle) {
        // FindWindow treats a null class or title as matching any, and returns null when no
        // top-level window matches; the private overload then returns false.
        WinDef.HWND hWnd = User32.INSTANCE.FindWindow(argClass, argTitle);
        return activateWindow(hWnd);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int clearPipe(Object argPipe) throws IOException {
        // Drain the pipe in chunks of at most 100 bytes instead of reading all available bytes at once.
        IntByReference readCount = new IntByReference();
        // Reused for every chunk; the bytes read are discarded, because only emptying the pipe
        // matters here.
        byte[] data = new byte[100];
        boolean rc = false;
        // The first peek alone fixes the return value, so bytes that arrive while draining are
        // read by later passes but not counted. A failed peek reads as 0, so a broken handle
        // returns 0 without throwing.
        int totalBytesAvailable = peekPipe(argPipe);
        // Example: with 250 bytes waiting, the reads request 100, 100 and 50 bytes, the next peek
        // reports 0, and 250 is returned.
        for (int bytesAvailable = totalBytesAvailable; bytesAvailable > 0; bytesAvailable = peekPipe(argPipe)) {
            // Locking the handle object keeps this read from overlapping readPipe, writePipe or
            // peekPipe calls on the same handle from other threads.
            synchronized (argPipe) {
                rc = Kernel32.INSTANCE.ReadFile((WinNT.HANDLE)argPipe, data, Math.min(bytesAvailable, 100),
                        readCount, null);
            }
            if (!rc) {
                throw new IOException("Error: " + getLastErrorCode() + " (" + getLastErrorDescription() + ")");
            }
        }
        return totalBytesAvailable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean closeHandle(Object argHandle) {
        return Kernel32.INSTANCE.CloseHandle((WinNT.HANDLE)argHandle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int createProcess(String argProgramName, Map<TypeSafeMapKey<?>, Object> argProperties) throws IOException {
        // All launching, environment setup and error handling happen in createProcess2; this
        // method only reduces its result to a process id.
        Process proc = createProcess2(argProgramName, argProperties);
        // With KEY_WAIT true, createProcess2 returns a WaitableProcess. Only the pid is returned
        // here, so nothing can wait on its handles and they are closed.
        if (proc instanceof WaitableProcess) {
            WinBase.PROCESS_INFORMATION info = ((WaitableProcess)proc)._proc;
            Kernel32.INSTANCE.CloseHandle(info.hProcess);
            Kernel32.INSTANCE.CloseHandle(info.hThread);
            return info.dwProcessId.intValue();
        }
        // Without KEY_WAIT, createProcess2 has already closed both handles and kept just the pid.
        return ((NonWaitableProcess)proc)._pid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Process createProcess2(String argProgramName, Map<TypeSafeMapKey<?>, Object> argProperties)
        throws IOException {
        // A default STARTUPINFO asks for no special window or standard-handle settings for the
        // child.
        WinBase.STARTUPINFO sinfo = new WinBase.STARTUPINFO();
        // CreateProcess fills this with the new process and thread handles and ids; ownership of
        // those handles passes to the Process returned below.
        WinBase.PROCESS_INFORMATION.ByReference processInfo = new WinBase.PROCESS_INFORMATION.ByReference();
        // Win-specific creation flags
        int creationFlags = getCreationFlags(argProperties);
        String executionDirectory = INativeApiHelper.KEY_EXECUTIONDIRECTORY.retrieve(argProperties);
        // An empty directory becomes null, so the child starts in this process's current
        // directory.
        if (executionDirectory != null && executionDirectory.length() == 0) {
            executionDirectory = null;
        }
        
        // No environment block is passed to CreateProcess, so set the variables in this process's environment,
        // which the child inherits.
        List<?> environmentVariables = INativeApiHelper.KEY_ENVIRONMENT.retrieve(argProperties);
        if (environmentVariables != null) {
            for (Object content : environmentVariables) {
                String line = ObjectUtils.castIf(content, String.class);
                if (line != null) {
                    // The split limit of 2 cuts only at the first '=', so "PATH = a=b" sets PATH
                    // to "a=b"; entries without '=' and non-String entries are skipped.
                    String[] parts = line.split("=", 2);
                    if (parts.length == 2) {
                        // The variable stays set in this process after the call, so later children
                        // started from here see it too.
                        Kernel32.INSTANCE.SetEnvironmentVariable(parts[0].trim(), parts[1].trim());
                    }
                }
            }
        }
        
        // Win-specific launch call
        boolean rc = Kernel32.INSTANCE.CreateProcess(null,
                                                     argProgramName,
                                                     null,
                                                     null,
                                                     false,
                                                     new WinDef.DWORD(creationFlags),
                                                     null,
                                                     executionDirectory,
                                                     sinfo,
                                                     processInfo);
        // CreateProcess was given a null application name, so argProgramName is parsed as the
        // whole command line. Handles are not inherited, and the null environment block gives the
        // child a copy of this process's environment.
        if (!rc) {
            throw new IOException("Error: " + getLastErrorCode() + " (" + getLastErrorDescription() + ")");
        }
        
        // KEY_WAIT counts as false when it is absent from the properties.
        if (INativeApiHelper.KEY_WAIT.retrieve(argProperties, false)) {
            // Waitable process type
            return new WaitableProcess(processInfo);
        } else {
            // Non-waitable process type
            int pid = processInfo.dwProcessId.intValue();
            // Closing these handles does not stop the child; NonWaitableProcess keeps only the
            // pid, so the handles would otherwise never be released.
            Kernel32.INSTANCE.CloseHandle(processInfo.hProcess);
            Kernel32.INSTANCE.CloseHandle(processInfo.hThread);
            return new NonWaitableProcess(pid);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int findProcess(String argProcessName) {
        Tlhelp32.PROCESSENTRY32.ByReference pe = new Tlhelp32.PROCESSENTRY32.ByReference();
        // 0 doubles as the not-found result, including when the snapshot cannot be taken.
        int idFound = 0;
        // The process-id argument is ignored for TH32CS_SNAPPROCESS; the snapshot lists every
        // process running at this moment.
        WinNT.HANDLE hProcessSnap = Kernel32.INSTANCE.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS,
                new WinDef.DWORD(0));
        if (hProcessSnap != WinBase.INVALID_HANDLE_VALUE) {
            if (Kernel32.INSTANCE.Process32First(hProcessSnap, pe)) {
                do {
                    String pName = Native.toString(pe.szExeFile);
                    // szExeFile holds only the executable file name, so argProcessName must look
                    // like "app.exe"; case is ignored and the first match in snapshot order wins.
                    if (argProcessName.equalsIgnoreCase(pName)) {
                        idFound = pe.th32ProcessID.intValue();
                        break;
                    }
                } while (Kernel32.INSTANCE.Process32Next(hProcessSnap, pe));
            }
            // The snapshot handle is closed whether or not a match was found.
            Kernel32.INSTANCE.CloseHandle(hProcessSnap);
        }
        return idFound;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAPIConstant(String argConstantName) {
        // Maps a window-style name, ignoring case, to the matching CreateProcess creation flag;
        // any other name, null included, throws.
        if (WINDOW_STYLE_CONSOLE.equalsIgnoreCase(argConstantName)) {
            return WinBase.CREATE_NEW_CONSOLE;
        } else if (WINDOW_STYLE_HIDDEN.equalsIgnoreCase(argConstantName)) {
            return WinBase.CREATE_NO_WINDOW;
        }
        throw new UnsupportedOperationException("not yet implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getErrorDescription(int argErrorCode) {
        PointerByReference pref = new PointerByReference();
        // ALLOCATE_BUFFER makes the system allocate the text buffer and store its address in pref.
        // Language id 0 lets the system choose the language, and IGNORE_INSERTS leaves any insert
        // placeholders unexpanded.
        Kernel32.INSTANCE.FormatMessage(WinBase.FORMAT_MESSAGE_ALLOCATE_BUFFER |
                WinBase.FORMAT_MESSAGE_FROM_SYSTEM | WinBase.FORMAT_MESSAGE_IGNORE_INSERTS,
                null, argErrorCode, 0, pref, 0, null);
        Pointer ptr = pref.getValue();
        // Boolean.getBoolean is true only when the system property w32.ascii equals "true",
        // ignoring case; then the text is read as a narrow string, otherwise as wide characters.
        String s = Boolean.getBoolean("w32.ascii") ? ptr.getString(0) : ptr.getWideString(0);
        // The buffer was allocated by the system, so it is released with LocalFree once its text
        // has been copied into the Java string.
        Kernel32.INSTANCE.LocalFree(ptr);
        return s;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHostname() {
        return Kernel32Util.getComputerName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLastErrorCode() {
        // Reports the code of the latest failed Win32 call on this thread, so callers read it
        // right after the failing call.
        return Kernel32.INSTANCE.GetLastError();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLastErrorDescription() {
        // Queries GetLastError afresh instead of reusing a code already read; the messages built
        // here fetch the code first and call this next.
        return getErrorDescription(Kernel32.INSTANCE.GetLastError());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean killProcess(int argProcessId, int argExitCode) {
        // OpenProcess returns null for a pid that does not exist or cannot be opened with these
        // rights; then nothing is logged and false is returned.
        WinNT.HANDLE hProcess = Kernel32.INSTANCE.OpenProcess(PROCESS_ALL_ACCESS, false, argProcessId);
        boolean flgKilled = false;
        if (hProcess != null) {
            IntByReference ret = new IntByReference();
            if (!Kernel32.INSTANCE.GetExitCodeProcess(hProcess, ret)) {
                LOG.warn("Error getting exit code for process " + argProcessId + ": " + getLastErrorCode()
                        + " (" + getLastErrorDescription() + ")");
            } else {
                int exitCode = ret.getValue();
                // The process is terminated only while GetExitCodeProcess still reports
                // STILL_ACTIVE; one that has already ended is logged at debug level and yields
                // false.
                if (exitCode == WinBase.STILL_ACTIVE) {
                    if (!Kernel32.INSTANCE.TerminateProcess(hProcess, argExitCode)) {
                        LOG.warn("Error killing process " + argProcessId + ": " + getLastErrorCode()
                                + " (" + getLastErrorDescription() + ")");
                    } else {
                        // true means TerminateProcess accepted the request; the method does not
                        // wait for the process to end.
                        flgKilled = true;
                    }
                } else {
                    LOG.debug(() -> "Process " + argProcessId + " already exited with code: " + exitCode);
                }
            }
            // The process handle is closed on every path that opened it.
            Kernel32.INSTANCE.CloseHandle(hProcess);
        }
        return flgKilled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean killProcess(String argProcessName, int argExitCode) {
        Tlhelp32.PROCESSENTRY32.ByReference pe = new Tlhelp32.PROCESSENTRY32.ByReference();
        boolean flgKilled = false;
        WinNT.HANDLE hProcessSnap = Kernel32.INSTANCE.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS,
                new WinDef.DWORD(0));
        if (hProcessSnap != WinBase.INVALID_HANDLE_VALUE) {
            if (Kernel32.INSTANCE.Process32First(hProcessSnap, pe)) {
                do {
                    String pName = Native.toString(pe.szExeFile);
                    // Unlike findProcess, the loop goes on after a match, so every process with
                    // this executable name is terminated, without any exit-code check.
                    if (argProcessName.equalsIgnoreCase(pName)) {
                        WinNT.HANDLE hProcess = Kernel32.INSTANCE.OpenProcess(PROCESS_ALL_ACCESS, false,
                                pe.th32ProcessID.intValue());
                        if (hProcess != null) {
                            if (!Kernel32.INSTANCE.TerminateProcess(hProcess, argExitCode)) {
                                LOG.warn("Error killing program " + pName + ": "
                                        + getLastErrorCode() + " (" + getLastErrorDescription() + ")");
                            } else {
                                // Once any termination succeeds flgKilled stays true, so true
                                // means at least one match was killed even if others failed.
                                flgKilled = true;
                            }
                            Kernel32.INSTANCE.CloseHandle(hProcess);
                        }
                    }
                } while (Kernel32.INSTANCE.Process32Next(hProcessSnap, pe));
            }
            // The snapshot handle is closed once the whole list has been walked.
            Kernel32.INSTANCE.CloseHandle(hProcessSnap);
        }
        return flgKilled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object openPipeForInput(String argPipeName) throws IOException {
        // Opens the client end of an existing pipe for reading only, with share mode 0 and no
        // attribute flags; OPEN_EXISTING fails rather than creates when no server end exists under
        // this name.
        WinNT.HANDLE pipe = Kernel32.INSTANCE.CreateFile(argPipeName,
                                         WinNT.GENERIC_READ,
                                         0,
                                         null,
                                         WinNT.OPEN_EXISTING,
                                         0,
                                         null);
        if (pipe == WinBase.INVALID_HANDLE_VALUE) {
            throw new IOException("Error: " + getLastErrorCode() + " (" + getLastErrorDescription() + ")");
        }
        return pipe;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object openPipeForOutputAsMaster(String argPipeName, int argTimeout) throws IOException {
        // Creates the server end: duplex, message type and message read mode with PIPE_NOWAIT, so
        // reads, writes and connects on it return at once instead of blocking. The output buffer
        // is 1000000 bytes, the input buffer 0, instances are unlimited, and argTimeout is the
        // default wait in milliseconds for WaitNamedPipe clients.
        WinNT.HANDLE pipe = Kernel32.INSTANCE.CreateNamedPipe(argPipeName,
                WinBase.PIPE_ACCESS_DUPLEX,
                WinBase.PIPE_TYPE_MESSAGE | WinBase.PIPE_READMODE_MESSAGE | WinBase.PIPE_NOWAIT,
                WinBase.PIPE_UNLIMITED_INSTANCES,
                1000000,
                0,
                argTimeout,
                null);
        if (pipe == WinBase.INVALID_HANDLE_VALUE) {
            throw new IOException("Error: " + getLastErrorCode() + " (" + getLastErrorDescription() + ")");
        }
        return pipe;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int readPipe(Object argPipe, byte[] argData, int argOffset, int argMaxLength) throws IOException {
        // -1 skips the peek-and-wait phase, so ReadFile is called at once for up to argMaxLength
        // bytes.
        return readPipe(argPipe, argData, argOffset, argMaxLength, -1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int readPipe(Object argPipe, byte[] argData, int argOffset, int argMaxLength, int argTimeoutMs)
        throws IOException {
        boolean rc = false;
        int time = 0;
        int delay = 20;
        int bytesAvail = 0;

        // With a non-negative timeout the pipe is polled every 20 ms until data appears or the
        // elapsed count reaches the timeout. For example, 100 ms allows at most five sleeps, at
        // counts 0, 20, 40, 60 and 80, and a timeout of 0 peeks once without sleeping.
        if (argTimeoutMs >= 0) {
            for (bytesAvail = peekPipe(argPipe); bytesAvail == 0 && time < argTimeoutMs; bytesAvail = peekPipe(argPipe), time +=
                delay) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored and polling stops; if no data has arrived, 0
                    // is returned instead of an InterruptedException.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // 0 here means no data was seen in time, which is reported the same way as a failed
            // peek.
            if (bytesAvail == 0) {
                return 0;
            }
        }

        IntByReference readCount = new IntByReference();
        // A known count caps the read: 300 bytes waiting with argMaxLength 128 reads 128, and 40
        // waiting reads 40. On the -1 path bytesAvail stays 0, so the full argMaxLength is
        // requested.
        int bytesToRead = bytesAvail > 0 ? Math.min(bytesAvail, argMaxLength) : argMaxLength;
        // ReadFile fills its buffer from index 0, so a non-zero offset reads into a temporary
        // array that is copied into argData at argOffset afterwards; offset 0 reads straight into
        // argData.
        byte[] buf = (argOffset == 0 ? argData : new byte[bytesToRead]);
        synchronized (argPipe) {
            rc = Kernel32.INSTANCE.ReadFile((WinNT.HANDLE)argPipe, buf, bytesToRead, readCount, null);
        }
        if (argOffset != 0) {
            System.arraycopy(buf, 0, argData, argOffset, bytesToRead);
        }
        if (!rc) {
            throw new IOException("Error: " + getLastErrorCode() + " (" + getLastErrorDescription() + ")");
        }
        // Returns the count ReadFile reports, which can be below bytesToRead.
        return readCount.getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void waitForServiceStart(String argServiceName, int argTimeoutSeconds, Logger argLog)
        throws IOException, InterruptedException, TimeoutException {
        // Only connect, enumerate and lock-status rights are requested on the manager; null
        // machine and database names select the local machine's active database.
        int rights = Winsvc.SC_MANAGER_CONNECT | Winsvc.SC_MANAGER_ENUMERATE_SERVICE
                | Winsvc.SC_MANAGER_QUERY_LOCK_STATUS;
        Winsvc.SC_HANDLE hMgr = Advapi32.INSTANCE.OpenSCManager(null, null, rights);
        if (hMgr == null) {
            throw new IOException("unable to open SC manager: " + getLastErrorCode() + "-"
                    + getLastErrorDescription());
        }
        Winsvc.SC_HANDLE hSvc = Advapi32.INSTANCE.OpenService(hMgr, argServiceName, Winsvc.SC_MANAGER_ENUMERATE_SERVICE);
        if (hSvc == null) {
            // The message is built first, so that it carries OpenService's error code.
            IOException ex = new IOException("unable to open service [" + argServiceName + "]: " + getLastErrorCode() + "-"
                    + getLastErrorDescription());
            Advapi32.INSTANCE.CloseServiceHandle(hMgr);
            throw ex;
        }
        try {
            IntByReference pSizeNeeded = new IntByReference();
            // First call only determines the required buffer size
            Advapi32.INSTANCE.QueryServiceStatusEx(hSvc, Winsvc.SC_STATUS_TYPE.SC_STATUS_PROCESS_INFO, null, 0, pSizeNeeded);
            int bufferSize = pSizeNeeded.getValue();
            // The status structure is allocated with the size the first query reported, and that
            // same size is passed on every later query.
            Winsvc.SERVICE_STATUS_PROCESS status = new Winsvc.SERVICE_STATUS_PROCESS(bufferSize);
            final int DELAY_SECONDS = 2;
            boolean firstTime = true;
            // These two flags make the starting and the not-starting message each appear at most
            // once per call; nothing is logged when argLog is null.
            boolean loggedStarting = false;
            boolean loggedNotStarting = false;
            // The deadline is fixed before the first pause, so the 2-second initial sleep counts
            // against it: 30 seconds leaves about 28 seconds of polling, and 0 throws
            // TimeoutException without any query.
            long timeoutTime = System.currentTimeMillis() + (argTimeoutSeconds * 1000);
            // After the first pause the status is queried again on each pass with no further
            // delay, until it reads RUNNING or the deadline passes.
            while (System.currentTimeMillis() < timeoutTime) {
                if (firstTime) {
                    Thread.sleep(DELAY_SECONDS * 1000);
                    firstTime = false;
                }
                if (!Advapi32.INSTANCE.QueryServiceStatusEx(hSvc, Winsvc.SC_STATUS_TYPE.SC_STATUS_PROCESS_INFO, status, bufferSize, pSizeNeeded)) {
                    throw new IOException("unable to get status of [" + argServiceName + "]: " + getLastErrorCode() + "-"
                            + getLastErrorDescription());
                } else {
                    switch (status.dwCurrentState) {
                    case Winsvc.SERVICE_RUNNING:
                        if (argLog != null) {
                            argLog.info("Service '" + argServiceName + "' is started.");
                        }
                        return;
                    case Winsvc.SERVICE_START_PENDING:
                        if (argLog != null && !loggedStarting) {
                            loggedStarting = true;
                            argLog.info("Service '" + argServiceName + "' starting, waiting...");
                        }
                        break;
                    // Any state other than RUNNING or START_PENDING, such as stopped, keeps the
                    // loop waiting rather than failing.
                    default:
                        if (argLog != null && !loggedNotStarting) {
                            loggedNotStarting = true;
                            argLog.info("Service '" + argServiceName + "' is not starting, will wait anyway.");
                        }
                        break;
                    }
                }
            }
            // Reached only when the deadline passes without the service reporting RUNNING.
            throw new TimeoutException("service wait timeout exceeded");
        } finally {
            // Both handles are released on every way out: started, timed out, failed or interrupted.
            Advapi32.INSTANCE.CloseServiceHandle(hSvc);
            Advapi32.INSTANCE.CloseServiceHandle(hMgr);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int writePipe(Object argPipe, byte[] argData) throws IOException {
        // Writes the whole array by passing its length as the byte count.
        return writePipe(argPipe, argData, argData.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int writePipe(Object argPipe, byte[] argData, int argMaxLength) throws IOException {
        IntByReference written = new IntByReference();
        boolean rc = false;
        synchronized (argPipe) {
            // Writes argMaxLength bytes taken from the start of argData, as there is no offset
            // parameter; the returned value is the count WriteFile reports, not argMaxLength.
            rc = Kernel32.INSTANCE.WriteFile((WinNT.HANDLE)argPipe, argData, argMaxLength, written, null);
        }
        if (!rc) {
            throw new IOException("Error: " + getLastErrorCode() + " (" + getLastErrorDescription() + ")");
        }
        return written.getValue();
    }

    /**
     * Get the combined creation flags.
     *
     * @param argProperties A properties list
     * @return The combined creation flags set from the given properties list
     */
    protected int getCreationFlags(Map<TypeSafeMapKey<?>, Object> argProperties) {
        // Absent flags yield 0; a value that is present is passed to CreateProcess unchanged.
        // Being protected, the method can be overridden to derive the flags another way.
        Integer flags = INativeApiHelper.KEY_CREATIONFLAGS.retrieve(argProperties);
        if (flags == null) {
            // Default value
            return 0;
        }
        return flags.intValue();
    }

    /**
     * Peek the pipe, determine if bytes are available for reading.
     *
     * @param argPipe The pipe to read
     * @return The number of available bytes
     */
    protected int peekPipe(Object argPipe) {
        IntByReference readCount = new IntByReference();
        IntByReference readAvail = new IntByReference();
        IntByReference messageAvail = new IntByReference();
        boolean rc = false;
        synchronized (argPipe) {
            // A null buffer of size 0 asks PeekNamedPipe only for counts and leaves the data in
            // the pipe; readAvail receives the total bytes waiting.
            rc = Kernel32.INSTANCE.PeekNamedPipe((WinNT.HANDLE)argPipe, null, 0, readCount, readAvail,
                    messageAvail);
        }
        // A failure, such as a closed or broken pipe, is reported as 0 bytes rather than an
        // exception, so callers cannot tell it from an empty pipe.
        if (!rc) {
            return 0;
        }
        return readAvail.getValue();
    }

    /**
     * Local logic for activating a window.
     * 
     * @param hWnd A handle to the window
     * @return True if successful
     */
    private boolean activateWindow(WinDef.HWND hWnd) {
        if (hWnd != null) {
            // SW_RESTORE un-minimizes the window; SetForegroundWindow is attempted only when
            // ShowWindow returns true, and its result becomes the method's result.
            if (User32.INSTANCE.ShowWindow(hWnd, User32.SW_RESTORE)) {
                return User32.INSTANCE.SetForegroundWindow(hWnd);
            }
            return false;
        }
        return false;
    }

    /**
     * A process that cannot be waited upon; only its process id is kept.
     *
     */
    private static class NonWaitableProcess extends Process {
        /**
         * The pid is the only state; with no handles kept, nothing here can wait on or query the
         * process.
         */
        private final int _pid;

        NonWaitableProcess(int argPid) {
            _pid = argPid;
        }
        
        /**
         * Does nothing, so the child keeps running.
         */
        @Override
        public void destroy() {}
        
        @Override
        public int exitValue() {
            // Every query, stream and wait method throws, so this object serves only to carry the
            // pid back to createProcess.
            throw new UnsupportedOperationException("not implemented");
        }

        @Override
        public InputStream getErrorStream() {
            throw new UnsupportedOperationException("not implemented");
        }

        @Override
        public InputStream getInputStream() {
            throw new UnsupportedOperationException("not implemented");
        }
        
        @Override
        public OutputStream getOutputStream() {
            throw new UnsupportedOperationException("not implemented");
        }
        
        @Override
        public int waitFor() throws InterruptedException {
            throw new UnsupportedOperationException("not implemented");
        }        
    }

    /**
     * A process which can be waited upon and retrieved exit code.
     *
     */
    private class WaitableProcess extends Process {
        /**
         * Holds the process and thread handles from CreateProcess and owns them; waitFor closes
         * both, so one process can be waited on only once. The class is non-static because waitFor
         * uses the outer helper's error lookups.
         */
        private final WinBase.PROCESS_INFORMATION.ByReference _proc;

        public WaitableProcess(WinBase.PROCESS_INFORMATION.ByReference argProcessInfo) {
            _proc = argProcessInfo;
        }

        @Override
        public void destroy() {}

        /**
         * Returns 0 whether or not the process has ended.
         */
        @Override
        public int exitValue() {
            // The real exit value is only available through waitFor().
            return 0;
        }

        @Override
        public InputStream getErrorStream() {
            throw new UnsupportedOperationException("not implemented");
        }
        
        @Override
        public InputStream getInputStream() {
            throw new UnsupportedOperationException("not implemented");
        }
        
        @Override
        public OutputStream getOutputStream() {
            throw new UnsupportedOperationException("not implemented");
        }

        @Override
        public int waitFor() throws InterruptedException {
            try {
                for (boolean looping = true; looping;) {
                    // Waits in 30 ms slices until WAIT_OBJECT_0; WAIT_FAILED throws. A timeout
                    // result simply waits again.
                    int waitRc = Kernel32.INSTANCE.WaitForSingleObject(_proc.hProcess, 30);
                    switch (waitRc) {
                    case WinBase.WAIT_OBJECT_0:
                        looping = false;
                        break;
                    case WinBase.WAIT_FAILED:
                        throw new RuntimeException("Error: " + getLastErrorCode() + " (" + getLastErrorDescription() + ")");
                    }
                }
                IntByReference exitCode = new IntByReference();
                // The handle was signaled, so the process has ended and GetExitCodeProcess yields
                // its final exit code.
                boolean rc = Kernel32.INSTANCE.GetExitCodeProcess(_proc.hProcess, exitCode);
                if (!rc) {
                    throw new RuntimeException("Error: " + getLastErrorCode() + " (" + getLastErrorDescription() + ")");
                }
                return exitCode.getValue();
            } finally {
                // Runs whether the wait returns or throws, releasing the handles that
                // createProcess2 handed over.
                Kernel32.INSTANCE.CloseHandle(_proc.hProcess);
                Kernel32.INSTANCE.CloseHandle(_proc.hThread);
            }
        }
    }
}
