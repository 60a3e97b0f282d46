package dtv.util;

/**
 * Helpers for working with objects of unknown type.
 *
 */
public final class ObjectUtils
{
    /**
     * Cast an object to a class if it is an instance of it.
     *
     * @param <T> the class to cast to
     * @param argObject object to be cast
     * @param argClass class to cast to
     * @return the object as that class, or <code>null</code> when it is not an instance of it
     */
    public static <T> T castIf(Object argObject, Class<T> argClass)
    {
        return argClass.isInstance(argObject) ? argClass.cast(argObject) : null;
    }

    /**
     * Prevent instantiation of this class.
     */
    private ObjectUtils()
    {
        // Intentionally do nothing
    }
}
