package d.a.store;

/**
 * Contract only: whether null keys are allowed, and what get or remove return for an absent key,
 * is left to each implementation.
 */
public interface ObjectStore
{
    /**
     * Retrieve the value of the object based on the key parameter value
     * provided.
     *
     * @param key The key used to retrieve the value of the object
     * @return the stored value
     */
    Object get(Object key);

    /**
     * Used to put a key value to object value into the object store.
     * 
     * @param key The key to use that will be used to retrieve the object back
     *            later.
     * @param value The value that is linked to the key.
     */
    void put(Object key, Object value);

    /**
     * Used to remove the object based on the key parameter.
     * 
     * @param key The key used that is used to find the object and remove it
     *            from the object store
     * @return the removed object
     */
    Object remove(Object key);
}
