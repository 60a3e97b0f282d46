package oracle.retail.xstore.jna;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import dtv.util.ObjectUtils;
import dtv.util.TypeSafeMapKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Collects native OS functions for UNIX.
 *
 */
public class UnixApiHelper implements INativeApiHelper
{
    /** Logging context */
    private static final Logger LOG = LogManager.getLogger(UnixApiHelper.class);

    @Override
    public boolean activateWindow(Pointer argHWnd)
    {
        // There is no window to activate on this platform, so both overloads always report
        // failure.
        return false;
    }

    @Override
    public boolean activateWindow(String argClass, String argTitle)
    {
        return false;
    }

    @Override
    public int clearPipe(Object argPipe) throws IOException
    {
        ByteBuffer data = ByteBuffer.allocate(100);
        int readCount = 0;
        do
        {
            data.rewind();
            synchronized (argPipe)
            {
                readCount = readAvailable(argPipe, data.array(), data.capacity());
            }
            if (readCount < 0)
            {
                throw new IOException("Error: " + getLastErrorCode() + " (" + getLastErrorDescription() + ")");
            }
        }
        while (readCount > 0);
        return readCount;
    }

    @Override
    public boolean closeHandle(Object argHandle)
    {
        // close returns 0 on success; any other result is reported as false.
        return (IUnixNativeLib.INSTANCE.close(argHandle) == 0);
    }

    @Override
    public int createProcess(String argProgramName, Map<TypeSafeMapKey<?>, Object> argProperties) throws IOException
    {
        Process process = createProcess2(argProgramName, argProperties);
        int pid = 0;
        try
        {
            // The pid is read from the Process implementation's private field; if that fails the
            // error is logged and 0 is returned, the same value findProcess uses for no match.
            Field field = process.getClass().getDeclaredField("pid");
            field.setAccessible(true);
            pid = field.getInt(process);
        }
        catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException ex)
        {
            LOG.error("CAUGHT EXCEPTION", ex);
        }
        return pid;
    }

    /**
     * The command is split on every single space with no quoting, so an argument cannot contain a
     * space, and two adjacent spaces yield an empty argument. A null property map is treated as
     * empty.
     */
    @Override
    public Process createProcess2(String argProgramName, Map<TypeSafeMapKey<?>, Object> argProperties)
        throws IOException
    {
        // Verify the parameters
        Map<TypeSafeMapKey<?>, Object> properties = (argProperties != null) ? argProperties : new HashMap<>();
        // Create a ProcessBuilder for the requested command
        ProcessBuilder processBuilder = new ProcessBuilder(argProgramName.split(" "));
        // Process stderr is sent to stdout
        processBuilder.redirectErrorStream(true);
        // Together with redirectErrorStream, both stdout and stderr are discarded, so the returned
        // Process's input stream carries no output.
        processBuilder.redirectOutput(new File("/dev/null"));

        // CreationFlags (Integer) are specified, but we don't support them on this platform
        Integer creationflags = KEY_CREATIONFLAGS.retrieve(properties, 0);
        // Creation flags default to 0 and are only logged, never applied.
        if (creationflags != 0)
        {
            LOG.debug("CreationFlags are not currently supported on this platform");
        }

        // Set the ExecutionDirectory (String) for this process
        String executionDirectory = KEY_EXECUTIONDIRECTORY.retrieve(properties);
        // An empty directory string is treated like none, leaving the JVM's working directory in
        // place.
        if (executionDirectory != null && executionDirectory.length() > 0)
        {
            processBuilder.directory(new File(executionDirectory));
        }

        // Process the environment
        List<?> environmentVariables = KEY_ENVIRONMENT.retrieve(properties);
        if (environmentVariables != null)
        {
            for (Object content : environmentVariables)
            {
                // Entries that are not Strings are skipped.
                String line = ObjectUtils.castIf(content, String.class);
                if (line != null)
                {
                    // Splits at the first '=' only, so values may contain '='. For example " PATH
                    // = /a=b " becomes key "PATH" and value "/a=b" after trimming. Entries without
                    // '=' are ignored.
                    String[] parts = line.split("=", 2);
                    if (parts.length == 2)
                    {
                        // Entries are added to the inherited environment rather than replacing it.
                        processBuilder.environment().put(parts[0].trim(), parts[1].trim());
                    }
                }
            }
        }

        return processBuilder.start();
    }

    @Override
    public int findProcess(String argProcessName)
    {
        int idFound = 0;
        try
        {
            String sh = "/bin/bash";
            String commandOption = "-c";
            // The process name is passed as positional parameter $1 so the shell never parses it
            String cmd = "ps -eo pid,comm | egrep \"\\s$1$\"";
            String[] exe = { sh, commandOption, cmd, sh, argProcessName };

            // Get the stdout from the ps command
            Process process = Runtime.getRuntime().exec(exe);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()));

            // Only the first matching line is used, so with several matches the pid of the first
            // one ps lists is returned; 0 means no match or an I/O failure.
            String result = reader.readLine();
            if (!StringUtils.isEmpty(result))
            {
                String trimmedResult = result.trim();
                if (trimmedResult.length() > 0)
                {
                    // ps right-aligns the pid, hence the trim: "  1234 java" becomes "1234 java",
                    // whose first token is "1234".
                    String[] resultParts = trimmedResult.split(" ");
                    if (resultParts.length >= 1)
                    {
                        idFound = Integer.parseInt(resultParts[0]);
                    }
                }
            }
            reader.close();
        }
        catch (IOException ex)
        {
            LOG.error("CAUGHT EXCEPTION", ex);
        }
        return idFound;
    }

    @Override
    public int getAPIConstant(String argConstantName)
    {
        // Only the two window style names are recognised, case-insensitively; any other name
        // throws.
        if (WINDOW_STYLE_CONSOLE.equalsIgnoreCase(argConstantName))
        {
            return IUnixNativeLib.CREATE_NEW_CONSOLE;
        }
        else if (WINDOW_STYLE_HIDDEN.equalsIgnoreCase(argConstantName))
        {
            return IUnixNativeLib.CREATE_NO_WINDOW;
        }
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public String getErrorDescription(int argErrorCode)
    {
        return IUnixNativeLib.INSTANCE.strerror(argErrorCode);
    }

    @Override
    public String getHostname()
    {
        byte[] hostnameBytes = new byte[512];
        IUnixNativeLib.INSTANCE.gethostname(hostnameBytes, hostnameBytes.length);
        // Native.toString reads the bytes up to the first NUL.
        return Native.toString(hostnameBytes);
    }

    @Override
    public int getLastErrorCode()
    {
        // JNA's saved errno from the most recent native call on this thread, so read it right
        // after the call that failed.
        return Native.getLastError();
    }

    @Override
    public String getLastErrorDescription()
    {
        return getErrorDescription(Native.getLastError());
    }

    @Override
    public boolean killProcess(int argProcessId, int argExitCode)
    {
        boolean flgKilled = false;
        try
        {
            // SIGKILL cannot be caught or ignored by the target; success means the kill command
            // exited with 0.
            Process process = Runtime.getRuntime().exec("kill -9 " + argProcessId);
            flgKilled = (process.waitFor() == 0);
            if (!flgKilled)
            {
                LOG.warn("Error killing process " + argProcessId + ": " + process.exitValue());
            }
        }
        catch (IOException | InterruptedException ex)
        {
            LOG.error("CAUGHT EXCEPTION", ex);
        }
        return flgKilled;
    }

    @Override
    public boolean killProcess(String argProcessName, int argExitCode)
    {
        boolean flgKilled = false;
        try
        {
            // killall signals every process with this name, so more than the first match may be
            // ended.
            Process process = Runtime.getRuntime().exec("killall " + argProcessName);
            flgKilled = (process.waitFor() == 0);
            if (!flgKilled)
            {
                LOG.warn("Error killing process " + argProcessName + ": " + process.exitValue());
            }
        }
        catch (IOException | InterruptedException ex)
        {
            LOG.error("CAUGHT EXCEPTION", ex);
        }
        return flgKilled;
    }

    @Override
    public Object openPipeForInput(String argPipeName) throws IOException
    {
        // O_NONBLOCK lets open return at once even when no writer has opened the FIFO. The
        // descriptor is returned boxed, and readPipe and writePipe lock on that object, so callers
        // should keep passing this same instance.
        int result = IUnixNativeLib.INSTANCE.open(argPipeName, IUnixNativeLib.O_NONBLOCK);
        if (result < 0)
        {
            throw new IOException("Error: " + getLastErrorCode() + " (" + getLastErrorDescription() + ")");
        }
        return result;
    }

    @Override
    public Object openPipeForOutputAsMaster(String argPipeName, int argTimeout) throws IOException
    {
        // mknod fails if the path already exists, so an existing FIFO here raises IOException.
        createPipe(argPipeName);

        // With O_NONBLOCK, opening a FIFO write-only fails with ENXIO while no process has it open
        // for reading, so the open is retried every 20 ms until argTimeout passes; a negative
        // timeout waits for a reader without limit.
        int time = 0;
        final int delay = 20;
        int result = IUnixNativeLib.INSTANCE.open(argPipeName, IUnixNativeLib.O_WRONLY | IUnixNativeLib.O_NONBLOCK);
        while (result < 0 && getLastErrorCode() == IUnixNativeLib.ENXIO && (argTimeout < 0 || time < argTimeout))
        {
            try
            {
                Thread.sleep(delay);
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
                break;
            }
            time += delay;
            result = IUnixNativeLib.INSTANCE.open(argPipeName, IUnixNativeLib.O_WRONLY | IUnixNativeLib.O_NONBLOCK);
        }
        if (result < 0)
        {
            throw new IOException("Error: " + getLastErrorCode() + " (" + getLastErrorDescription() + ")");
        }
        // Once a reader is connected, writes block again as they do on a FIFO opened without
        // O_NONBLOCK.
        IUnixNativeLib.INSTANCE.fcntl(result, IUnixNativeLib.F_SETFL, IUnixNativeLib.O_WRONLY);
        return result;

    }

    @Override
    public int readPipe(Object argPipe, byte[] argData, int argOffset, int argMaxLength) throws IOException
    {
        // A negative timeout means waiting until data arrives.
        return readPipe(argPipe, argData, argOffset, argMaxLength, -1);
    }

    @Override
    public int readPipe(Object argPipe, byte[] argData, int argOffset, int argMaxLength, int argTimeoutMs) throws IOException
    {
        int time = 0;
        final int delay = 20;
        int readCount = 0;

        if (argTimeoutMs < 0)
        {
            // For a negative timeout, time starts below it and is never advanced, so the loop
            // below runs until read returns nonzero.
            time = argTimeoutMs - 1;
        }

        // read always fills from index 0 of the array it is given, so a nonzero offset reads into
        // a temporary buffer that is copied into place.
        byte[] buf = (argOffset == 0) ? argData : new byte[argMaxLength];
        synchronized (argPipe)
        {
            if (argTimeoutMs != 0)
            {
                readCount = readAvailable(argPipe, buf, argMaxLength);
                // Polls every 20 ms, and time advances only for positive timeouts. With 100 ms,
                // the first read plus five retries are made before 0 is returned.
                while (readCount == 0 && time < argTimeoutMs)
                {
                    try
                    {
                        Thread.sleep(delay);
                    }
                    catch (InterruptedException ex)
                    {
                        // Restores the interrupt flag and returns whatever the last read gave,
                        // possibly 0.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    readCount = readAvailable(argPipe, buf, argMaxLength);
                    if (argTimeoutMs > 0)
                    {
                        time += delay;
                    }
                }
            }
            else
            {
                // Timeout 0 means a single read with no waiting.
                readCount = readAvailable(argPipe, buf, argMaxLength);
            }
        }

        // A negative read result, such as EBADF on a closed handle, becomes an IOException carrying
        // errno, so callers never receive a negative status code from this method.
        if (readCount < 0)
        {
            throw new IOException("Error: " + getLastErrorCode() + " (" + getLastErrorDescription() + ")");
        }
        if (argOffset != 0)
        {
            System.arraycopy(buf, 0, argData, argOffset, readCount);
        }

        return readCount;
    }

    @Override
    public void waitForServiceStart(String argServiceName, int argTimeoutSeconds, Logger argLog) throws IOException,
                                                                                                        InterruptedException,
                                                                                                        TimeoutException
    {
        // Not available on this platform; always throws.
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public int writePipe(Object argPipe, byte[] argData) throws IOException
    {
        return writePipe(argPipe, argData, argData.length);
    }

    @Override
    public int writePipe(Object argPipe, byte[] argData, int argMaxLength) throws IOException
    {
        int writeCount = 0;
        synchronized (argPipe)
        {
            // A single write call, which may write fewer than argMaxLength bytes; the returned
            // count says how many were written.
            writeCount = IUnixNativeLib.INSTANCE.write(argPipe, argData, argMaxLength);
        }
        if (writeCount < 0)
        {
            throw new IOException("Error: " + getLastErrorCode() + " (" + getLastErrorDescription() + ")");
        }
        return writeCount;
    }

    /**
     * Create a pipe.
     * 
     * @param argPipeName name of the pipe
     * @throws IOException if an error occurs creating the pipe
     */
    private void createPipe(String argPipeName) throws IOException
    {
        // S_IFIFO makes a named pipe, and 0600 gives the owner read and write only, further
        // reduced by the process umask.
        int result = IUnixNativeLib.INSTANCE.mknod(argPipeName, IUnixNativeLib.S_IFIFO | 0600, 0);
        if (result == -1)
        {
            throw new IOException("Error: " + getLastErrorCode() + " (" + getLastErrorDescription() + ")");
        }
    }

    /**
     * Read from a pipe opened with O_NONBLOCK, where "no data yet" (EAGAIN) counts as 0 bytes read.
     *
     * @param argPipe handle to read from
     * @param argBuffer buffer receiving the data
     * @param argCount maximum number of bytes to read
     * @return number of bytes read, or -1 on error
     */
    private int readAvailable(Object argPipe, byte[] argBuffer, int argCount)
    {
        int readCount = IUnixNativeLib.INSTANCE.read(argPipe, argBuffer, argCount);
        if (readCount < 0 && getLastErrorCode() == IUnixNativeLib.EAGAIN)
        {
            return 0;
        }
        return readCount;
    }

    /**
     * Access to C libraries for UNIX based platforms.
     *
     */
    private interface IUnixNativeLib extends Library
    {
        /** Create a new console window */
        int CREATE_NEW_CONSOLE = 0x00000010;

        /** Do not create a window for the new application */
        int CREATE_NO_WINDOW = 0x08000000;

        /** Static library interface instance */
        static final IUnixNativeLib INSTANCE = Native.load("c", IUnixNativeLib.class);

        /** Error code of a non-blocking read that finds no data yet */
        static final int EAGAIN = 11;
        /** Error code of a non-blocking write-only open of a FIFO that has no reader */
        static final int ENXIO = 6;
        /** fcntl command that sets the file status flags */
        static final int F_SETFL = 4;
        /** Use non-blocking data retrieval */
        static final int O_NONBLOCK = 2048;
        /** Open the pipe for reading only. */
        static final int O_RDONLY = 0;
        /** Open the pipe for writing only. */
        static final int O_WRONLY = 1;
        /** Open the pipe as a named pipe */
        static final int S_IFIFO = 4096;

        /**
         * Close a file or socket handled by the operating system.
         *
         * @param argHandle the operating system handle to be closed
         * @return 0 if success, other if error
         */
        public int close(Object argHandle);

        /**
         * Change a property of an open file handle.
         *
         * @param argHandle the operating system handle
         * @param argCommand the operation, such as F_SETFL
         * @param argValue the operation's argument, such as the new file status flags
         * @return -1 on error, other on success
         */
        public int fcntl(Object argHandle, int argCommand, int argValue);

        /**
         * Attempts to resolve the computer name of the local computer to a string.
         *
         * @param argBuffer pointer to an array that receives the name of the local computer. The name is a NULL-terminated string.
         * @param argLength size, in bytes, of the buffer
         * @return 0 if success, other if error
         * @throws LastErrorException if the native call fails
         */
        public int gethostname(byte[] argBuffer, int argLength) throws LastErrorException;

        /**
         * Create a new special node, such as a fifo or device, in the file system.
         *
         * @param argPipeName name of the pipe to be created.
         * @param argMode mode to be applied to the pipe
         * @param argDevice device parameter
         * @return 0 if success, -1 otherwise
         */
        public int mknod(String argPipeName, int argMode, int argDevice);

        /**
         * Open a file device for input or output.
         *
         * @param argPipeName path of the pipe to be opened
         * @param argFlags open flags
         * @return int of open pipe on success, -1 otherwise
         */
        public int open(String argPipeName, int argFlags);

        /**
         * Read from a file.
         *
         * @param argPipe handle to read from
         * @param argBuffer buffer receiving the data
         * @param argCount maximum number of bytes to read
         * @return number of bytes read, or -1 on error
         */
        public int read(Object argPipe, byte[] argBuffer, int argCount);

        /**
         * Given an error code, create a {@link String} containing the system specific message
         *
         * @param argErrorCode error code integer
         * @return the message for this error code
         */
        public String strerror(int argErrorCode);

        /**
         * Write a block of data to an output object.
         *
         * @param argPipe handle to write to
         * @param argBuffer data to write
         * @param argCount number of bytes to write
         * @return number of bytes written, or -1 on error
         */
        public int write(Object argPipe, byte[] argBuffer, int argCount);
    }
}
