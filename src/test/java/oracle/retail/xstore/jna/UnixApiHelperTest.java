package oracle.retail.xstore.jna;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.Native;

import dtv.util.TypeSafeMapKey;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of the jobs of {@link UnixApiHelper}, reached as a caller does, through
 * {@link NativeApiHelper#getInstance()}.
 *
 */
public class UnixApiHelperTest
{
    /** The helper under test */
    private static final INativeApiHelper HELPER = NativeApiHelper.getInstance();

    /** Folder for this test's programs and pipes */
    @TempDir
    Path _dir;

    /**
     * The program runs in the given directory with the given entries added to its environment.
     *
     * @throws Exception if the program can't be started or inspected
     */
    @Test
    public void createProcessAppliesDirectoryAndEnvironment() throws Exception
    {
        Path program = copyOfSleep();
        Path workDir = Files.createDirectory(_dir.resolve("work"));
        Map<TypeSafeMapKey<?>, Object> properties = new HashMap<>();
        properties.put(INativeApiHelper.KEY_EXECUTIONDIRECTORY, workDir.toString());
        properties.put(INativeApiHelper.KEY_ENVIRONMENT, Arrays.asList(" JT_VALUE = a=b ", "JT_NO_VALUE", 42));
        properties.put(INativeApiHelper.KEY_CREATIONFLAGS, 16);
        int pid = HELPER.createProcess(program + " 30", properties);
        try
        {
            assertEquals(workDir.toRealPath(), Files.readSymbolicLink(Paths.get("/proc/" + pid + "/cwd")));
            String environment = new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/environ")), UTF_8);
            assertTrue(Arrays.asList(environment.split("\0")).contains("JT_VALUE=a=b"));
            assertFalse(environment.contains("JT_NO_VALUE"));
        }
        finally
        {
            HELPER.killProcess(pid, 0);
        }
        assertEquals(0, HELPER.createProcess2("true", null).waitFor());
    }

    /**
     * A running program is found and stopped by pid and by name; one that does not run is not.
     *
     * @throws Exception if the program can't be started
     */
    @Test
    public void findAndKillProcess() throws Exception
    {
        Path program = copyOfSleep();
        String name = program.getFileName().toString();
        assertEquals(0, HELPER.findProcess(name));
        assertFalse(HELPER.killProcess(name, 0));

        int pid = HELPER.createProcess(program + " 30", null);
        assertEquals(pid, HELPER.findProcess(name));
        assertTrue(HELPER.killProcess(pid, 0));
        assertGone(name);
        assertFalse(HELPER.killProcess(pid, 0));

        HELPER.createProcess(program + " 30", null);
        assertTrue(HELPER.killProcess(name, 0));
        assertGone(name);
    }

    /**
     * Bytes written by the master arrive at the offset asked for, and the timeout rules hold while
     * the master is connected but silent.
     *
     * @throws Exception if the pipe fails
     */
    @Test
    public void readPipeHonoursOffsetAndTimeout() throws Exception
    {
        Object[] pipe = openPipe();
        Object master = pipe[0];
        Object reader = pipe[1];
        byte[] buffer = new byte[12];
        assertEquals(5, HELPER.writePipe(master, "hello world".getBytes(UTF_8), 5));
        assertEquals(5, HELPER.readPipe(reader, buffer, 3, 9, 100));
        assertArrayEquals("\0\0\0hello\0\0\0\0".getBytes(UTF_8), buffer);

        assertEquals(0, HELPER.readPipe(reader, buffer, 0, 10, 0));
        assertEquals(0, HELPER.readPipe(reader, buffer, 0, 10, 200));

        writeLater(master, "late");
        assertEquals(4, HELPER.readPipe(reader, buffer, 0, 10, 2000));
        assertEquals("late", new String(buffer, 0, 4, UTF_8));
        writeLater(master, "later");
        assertEquals(5, HELPER.readPipe(reader, buffer, 0, 10));
        assertEquals("later", new String(buffer, 0, 5, UTF_8));
        HELPER.closeHandle(master);
        HELPER.closeHandle(reader);
    }

    /**
     * clearPipe discards what is waiting, with the master connected or closed, and a handle closes
     * once.
     *
     * @throws Exception if the pipe fails
     */
    @Test
    public void clearPipeAndCloseHandle() throws Exception
    {
        Object[] pipe = openPipe();
        Object master = pipe[0];
        Object reader = pipe[1];
        byte[] buffer = new byte[10];
        HELPER.writePipe(master, "stale".getBytes(UTF_8));
        assertEquals(0, HELPER.clearPipe(reader));
        HELPER.writePipe(master, "fresh".getBytes(UTF_8));
        assertEquals(5, HELPER.readPipe(reader, buffer, 0, 10, 0));
        assertEquals("fresh", new String(buffer, 0, 5, UTF_8));

        HELPER.writePipe(master, "left over".getBytes(UTF_8));
        assertTrue(HELPER.closeHandle(master));
        assertFalse(HELPER.closeHandle(master));
        assertEquals(0, HELPER.clearPipe(reader));
        assertEquals(0, HELPER.readPipe(reader, buffer, 0, 10, 0));

        assertTrue(HELPER.closeHandle(reader));
        assertFalse(HELPER.closeHandle(reader));
        assertThrows(IOException.class, () -> HELPER.readPipe(reader, buffer, 0, 10, 0));
    }

    /**
     * The host name is the kernel's, as the hostname command prints it, also through the top-level
     * C library binding.
     *
     * @throws IOException if the kernel's host name can't be read
     */
    @Test
    public void getHostnameNamesThisMachine() throws IOException
    {
        String expected = new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname")), UTF_8).trim();
        assertEquals(expected, HELPER.getHostname());
        byte[] buffer = new byte[256];
        assertEquals(0, IUnixNativeLib.INSTANCE.gethostname(buffer, buffer.length));
        assertEquals(expected, Native.toString(buffer));
    }

    /**
     * Error codes are explained, a failed call leaves its errno and message, and a master with no
     * reader gives up after its timeout.
     */
    @Test
    public void errorDescriptions()
    {
        assertEquals("No such file or directory", HELPER.getErrorDescription(2));
        IOException error = assertThrows(IOException.class,
                () -> HELPER.openPipeForInput(_dir.resolve("missing").toString()));
        assertEquals("Error: 2 (No such file or directory)", error.getMessage());
        assertEquals(2, HELPER.getLastErrorCode());
        assertEquals("No such file or directory", HELPER.getLastErrorDescription());
        assertEquals("No such file or directory", IUnixNativeLib.INSTANCE.strerror(2));

        String unread = _dir.resolve("unread").toString();
        error = assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertThrows(IOException.class, () -> HELPER.openPipeForOutputAsMaster(unread, 100)));
        assertEquals("Error: 6 (No such device or address)", error.getMessage());
    }

    /**
     * The two window style names give their values in any case; another name throws.
     */
    @Test
    public void getAPIConstantKnowsWindowStyles()
    {
        assertEquals(0x10, HELPER.getAPIConstant(INativeApiHelper.WINDOW_STYLE_CONSOLE));
        assertEquals(0x08000000, HELPER.getAPIConstant("window_style_hidden"));
        assertThrows(UnsupportedOperationException.class, () -> HELPER.getAPIConstant("WINDOW_STYLE_MAXIMIZED"));
    }

    /**
     * Window and service calls are for Windows only.
     */
    @Test
    public void windowsOnlyCallsOnUnix()
    {
        assertFalse(HELPER.activateWindow(null));
        assertFalse(HELPER.activateWindow("class", "title"));
        assertThrows(UnsupportedOperationException.class, () -> HELPER.waitForServiceStart("service", 1, null));
    }

    /**
     * Copy sleep under a name that only this test's programs have.
     *
     * @return the copy
     * @throws IOException if it can't be copied
     */
    private Path copyOfSleep() throws IOException
    {
        return Files.copy(Paths.get("/bin/sleep"), _dir.resolve("jtsleep" + System.nanoTime() % 100000000L),
                StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Assert that no program of this name runs within five seconds.
     *
     * @param argName program name
     * @throws InterruptedException if interrupted while waiting
     */
    private static void assertGone(String argName) throws InterruptedException
    {
        for (int tries = 0; tries < 100 && HELPER.findProcess(argName) != 0; tries++)
        {
            Thread.sleep(50);
        }
        assertEquals(0, HELPER.findProcess(argName));
    }

    /**
     * Open a pipe as master in one thread and for input in this one.
     *
     * @return the master's handle and the reader's handle
     * @throws Exception if the pipe can't be opened
     */
    private Object[] openPipe() throws Exception
    {
        Path name = _dir.resolve("pipe");
        CompletableFuture<Object> master = CompletableFuture.supplyAsync(() ->
        {
            try
            {
                return HELPER.openPipeForOutputAsMaster(name.toString(), 1000);
            }
            catch (IOException ex)
            {
                throw new UncheckedIOException(ex);
            }
        });
        for (int tries = 0; tries < 100 && !Files.exists(name); tries++)
        {
            Thread.sleep(20);
        }
        Object reader = HELPER.openPipeForInput(name.toString());
        return new Object[] { master.get(5, TimeUnit.SECONDS), reader };
    }

    /**
     * Write a message through the master 150 ms from now.
     *
     * @param argMaster the master's handle
     * @param argMessage the message
     */
    private static void writeLater(Object argMaster, String argMessage)
    {
        CompletableFuture.runAsync(() ->
        {
            try
            {
                Thread.sleep(150);
                HELPER.writePipe(argMaster, argMessage.getBytes(UTF_8));
            }
            catch (InterruptedException | IOException ex)
            {
                throw new IllegalStateException(ex);
            }
        });
    }
}
