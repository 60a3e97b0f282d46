package oracle.retail.xstore.jna;

import com.sun.jna.Platform;

/**
 * Access to Native API Helper.
 *
 */
public class NativeApiHelper
{
    /** System property which is used to specify the class to be used for Unix */
    public static final String SYSTEM_PROPERTY_UNIX = UnixApiHelper.class.getName();
    /** System property which is used to specify the class to be used for Win32 */
    public static final String SYSTEM_PROPERTY_WIN32 = Win32ApiHelper.class.getName();

    /** Singleton instance of this class */
    private static final INativeApiHelper INSTANCE;

    /**
     * Dynamically load the helper class for this platform being used which is also able be
     * configured using the system property {@link #SYSTEM_PROPERTY_WIN32} or
     * {@link #SYSTEM_PROPERTY_UNIX respectively}.
     *
     * If anything occurs loading this class throw a runtime exception with the
     * root cause indicated.
     */
    static
    {
        // Declared outside the try so the failure message can name the class that could not be
        // loaded.
        String className = null;
        try
        {
            // Each system property is keyed by its default class's own name, and that name is also
            // the fallback, so with no property set the platform's built-in helper is used.
            if (Platform.isWindows())
            {
                // Load the Windows helper class which may be overridden by the system property
                className = System.getProperty(SYSTEM_PROPERTY_WIN32, SYSTEM_PROPERTY_WIN32);
            }
            else
            {
                // Load the Unix helper class which may be overridden by the system property
                className = System.getProperty(SYSTEM_PROPERTY_UNIX, SYSTEM_PROPERTY_UNIX);
            }
            // A configured class needs a public no-argument constructor and must implement
            // INativeApiHelper; otherwise the cast throws ClassCastException, which is not caught
            // here.
            INSTANCE = INativeApiHelper.class.cast(Class.forName(className).newInstance());
        }
        catch (ReflectiveOperationException ex)
        {
            // Failing here aborts class initialisation, so every later use of NativeApiHelper
            // fails as well.
            throw new RuntimeException("Unable to load [" + className + "]", ex);
        }
    }

    /**
     * Access to the {@link INativeApiHelper} implementation for this platform.
     * Using this method directly to maintain referential equality amongst producers and consumers.
     *
     * @return the implementation intended for this system
     */
    public static INativeApiHelper getInstance()
    {
        return INSTANCE;
    }

    /**
     * Prevent instantiation of this class.  The only public access is
     * through {@link #getInstance()}.
     */
    private NativeApiHelper()
    {
        // Intentionally do nothing
    }
}
