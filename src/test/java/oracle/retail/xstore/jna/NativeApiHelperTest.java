package oracle.retail.xstore.jna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;

import java.net.URL;
import java.net.URLClassLoader;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

/**
 * Tests of choosing the platform's helper.
 *
 */
public class NativeApiHelperTest
{
    /**
     * With no system property set, Linux gets the one UnixApiHelper.
     */
    @Test
    public void getInstanceGivesTheUnixHelperEveryTime()
    {
        assertSame(UnixApiHelper.class, NativeApiHelper.getInstance().getClass());
        assertSame(NativeApiHelper.getInstance(), NativeApiHelper.getInstance());
    }

    /**
     * The system property names the class to load, and a class that can't be loaded fails.
     *
     * @throws Exception if the helper can't be loaded in a class loader of its own
     */
    @Test
    public void systemPropertyChoosesTheHelperClass() throws Exception
    {
        assertEquals(Win32ApiHelper.class.getName(), loadInstance(Win32ApiHelper.class.getName()).getClass().getName());
        ExceptionInInitializerError error = assertThrows(ExceptionInInitializerError.class,
                () -> loadInstance("no.such.Helper"));
        assertEquals("Unable to load [no.such.Helper]", error.getCause().getMessage());
    }

    /**
     * Load NativeApiHelper afresh, so that its static block runs again, with the Unix property set.
     *
     * @param argClassName value of {@link NativeApiHelper#SYSTEM_PROPERTY_UNIX}
     * @return the instance that getInstance returns
     * @throws Exception if the helper can't be loaded
     */
    private static Object loadInstance(String argClassName) throws Exception
    {
        URL[] urls = new URL[] { location(NativeApiHelper.class), location(Platform.class), location(Kernel32.class),
                location(LogManager.class) };
        System.setProperty(NativeApiHelper.SYSTEM_PROPERTY_UNIX, argClassName);
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent()))
        {
            return Class.forName(NativeApiHelper.class.getName(), true, loader).getMethod("getInstance").invoke(null);
        }
        finally
        {
            System.clearProperty(NativeApiHelper.SYSTEM_PROPERTY_UNIX);
        }
    }

    /**
     * @param argClass a class
     * @return the folder or jar the class comes from
     */
    private static URL location(Class<?> argClass)
    {
        return argClass.getProtectionDomain().getCodeSource().getLocation();
    }
}
