import static java.nio.charset.StandardCharsets.UTF_8;

import dtv.util.TypeSafeMapKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.retail.xstore.jna.INativeApiHelper;
import oracle.retail.xstore.jna.NativeApiHelper;

/**
 * What a caller does with the library on Linux: run it as the README shows.
 *
 */
public class Example
{
    /**
     * Name the machine, start, find and stop a program, and pass a message through a named pipe.
     *
     * @param argArgs not used
     * @throws Exception if any call fails
     */
    public static void main(String[] argArgs) throws Exception
    {
        INativeApiHelper helper = NativeApiHelper.getInstance();
        System.out.println("host name: " + helper.getHostname());

        // A copy of sleep under a name of its own, so that stopping it by name stops nothing else.
        Path dir = Files.createTempDirectory("example");
        String name = "exsleep" + ProcessHandle.current().pid();
        Path program = Files.copy(Paths.get("/bin/sleep"), dir.resolve(name), StandardCopyOption.COPY_ATTRIBUTES);
        Map<TypeSafeMapKey<?>, Object> properties = new HashMap<>();
        properties.put(INativeApiHelper.KEY_EXECUTIONDIRECTORY, dir.toString());
        properties.put(INativeApiHelper.KEY_ENVIRONMENT, Collections.singletonList("EXAMPLE_GREETING=hello"));
        int pid = helper.createProcess(program + " 60", properties);
        String environment = new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/environ")), UTF_8);
        System.out.println("started " + name + " as pid " + pid + " in " + Files.readSymbolicLink(Paths.get("/proc/" + pid + "/cwd"))
                + (environment.contains("\0EXAMPLE_GREETING=hello\0") ? " with EXAMPLE_GREETING=hello" : ""));
        System.out.println("found " + name + " as pid " + helper.findProcess(name));
        System.out.println("stopped " + name + ": " + helper.killProcess(name, 0));

        // The master's open waits for a reader, so it runs in a thread of its own.
        String pipeName = dir.resolve("pipe").toString();
        Thread master = new Thread(() ->
        {
            try
            {
                Object pipe = helper.openPipeForOutputAsMaster(pipeName, 1000);
                helper.writePipe(pipe, "hello through the pipe".getBytes(UTF_8));
                helper.closeHandle(pipe);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        });
        master.start();
        while (!Files.exists(Paths.get(pipeName)))
        {
            Thread.sleep(10);
        }
        Object reader = helper.openPipeForInput(pipeName);
        byte[] buffer = new byte[100];
        int count = helper.readPipe(reader, buffer, 0, buffer.length);
        System.out.println("pipe message: " + new String(buffer, 0, count, UTF_8));
        master.join();
        helper.closeHandle(reader);
        Files.delete(Paths.get(pipeName));
        Files.delete(program);
        Files.delete(dir);
    }
}
