package dtv.util;

import java.util.Map;

/**
 * Key of a property map whose value has a known type.
 *
 * @param <T> type of the value stored under this key
 */
public class TypeSafeMapKey<T>
{
    /** Name of the key */
    private final String _name;
    /** Type of the value stored under this key */
    private final Class<T> _type;

    /**
     * Create a key.
     *
     * @param argName name of the key
     * @param argType type of the value stored under this key
     */
    public TypeSafeMapKey(String argName, Class<T> argType)
    {
        _name = argName;
        _type = argType;
    }

    /**
     * Get the value stored under this key.
     *
     * @param argMap map holding the value.  May be <code>null</code>.
     * @return the value, or <code>null</code> when the map is null or has no value for this key
     */
    public T retrieve(Map<TypeSafeMapKey<?>, Object> argMap)
    {
        return retrieve(argMap, null);
    }

    /**
     * Get the value stored under this key, or a default.
     *
     * @param argMap map holding the value.  May be <code>null</code>.
     * @param argDefault value returned when the map is null or has no value for this key
     * @return the value, or <code>argDefault</code>
     */
    public T retrieve(Map<TypeSafeMapKey<?>, Object> argMap, T argDefault)
    {
        Object value = (argMap != null) ? argMap.get(this) : null;
        return (value != null) ? _type.cast(value) : argDefault;
    }
}
