package app.weakcache

import d.a.store.ObjectStore
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

/**
 * A cache that allows its values to be garbage-collected.
 * Values are kept in the [delegate] store through weak references.
 * Note: This cache behaves unpredictably because it relies on the Garbage Collector -
 * items can be collected (dropped from the cache) at any time!
 */
class WeakCache(private val delegate: ObjectStore) : ObjectStore {
    /**
     * The key is stored with the reference so that a reference taken from the queue after its
     * value was collected can still name the delegate entry to remove.
     */
    private class KeyedWeakReference(private val key: Any, value: Any, referenceQueue: ReferenceQueue<Any>) :
        WeakReference<Any>(value, referenceQueue) {
        fun getKey() = key
    }

    private val referenceQueue = ReferenceQueue<Any>()

    /**
     * Removes the keys of collected values from the delegate store.
     */
    private fun purgeCleared() {
        // poll returns null once the queue is empty, so this drains what has been enqueued so far
        // and never blocks.
        var ref = referenceQueue.poll() as KeyedWeakReference?
        while (ref != null) {
            if (delegate.get(ref.getKey()) === ref) delegate.remove(ref.getKey())
            ref = referenceQueue.poll() as KeyedWeakReference?
        }
    }

    /**
     * Cache the given [value] against its given [key],
     * after removing everything that has been garbage-collected.
     */
    override fun put(key: Any, value: Any) {
        purgeCleared()
        val ref: KeyedWeakReference = KeyedWeakReference(key, value, referenceQueue)
        delegate.put(key, ref)
    }

    /**
     * Explicitly remove the given [key] from the cache -
     * and everything else that has been garbage-collected
     * @param key
     */
    fun evict(key: Any) {
        delegate.remove(key)
        purgeCleared()
    }

    /**
     * Retrieve the value mapped to the given [key], if there is one.
     * If there is none, or it has been garbage-collected, the [key] is removed from the cache.
     * @param key
     * @return the mapped [Object], or null if there is none
     */
    override fun get(key: Any): Any? {
        // The delegate holds KeyedWeakReference objects rather than the values, so this cast
        // relies on every entry being stored through put.
        val reference: KeyedWeakReference? = delegate.get(key) as KeyedWeakReference?
        if (reference != null) {
            val value = reference.get()
            if (value != null) {
                return value
            }
        }
        // This is reached both for an absent key and for a collected value, which drops the entry
        // without waiting for its reference to be queued.
        delegate.remove(key)
        return null
    }

    /**
     * Explicitly remove the given [key] from the cache -
     * and everything else that has been garbage-collected
     * @param key
     */
    override fun remove(key: Any): Any {
        evict(key)
        // The removed value is not reported; callers always get Unit.
        return Unit
    }

}
