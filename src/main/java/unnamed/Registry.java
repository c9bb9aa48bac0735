/*
 * Wraps a Hashtable so that null keys and values are ignored rather than passed on, because
 * Hashtable throws NullPointerException for either. Its several lookup, store and clear methods
 * each forward to lookup, put or clear, so every caller sees the same null rule and the same map.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Object registry (hashtable wrapper with safe null handling).
 */
public class Registry {
    private Hashtable map = new Hashtable();

    // owning context
    public BaseScreen parent = null;

    public Registry(BaseScreen owner) {
        this.parent = owner;
    }

    /**
     * A null key gives null, just like a missing key, so callers cannot tell the two apart.
     */
    public final Object lookup(Object key) {
        if (key == null) {
            return null;
        }

        return map.get(key);
    }

    public final void put(Object key, Object value) { // 'value' — associated value
        // A null value is dropped without removing any older value under that key, so storing null
        // does not clear an entry.
        if (key == null || value == null) {
            return;
        }

        map.put(key, value);
    }

    public final void remove(Object key) {
        if (key == null) {
            return;
        }

        map.remove(key);
    }

    public final void clear() {
        map.clear();
    }

    // the same lookups and stores under the names the callers use

    public final Object get(Object key) {
        return lookup(key);
    }

    public final Object fetch(Object key) {
        return lookup(key);
    }

    public final Object getValue(Object key) {
        return lookup(key);
    }

    public final Object load(Object key) {
        return lookup(key);
    }

    public final void store(Object key, Object value) {
        put(key, value);
    }

    public final void putValue(Object key, Object value) {
        put(key, value);
    }

    public final void storeValue(Object key, Object value) {
        put(key, value);
    }

    public final void showError(Object key, Object value) {
        put(key, value);
    }

    public final void reportEntries(Object key, Object value) {
        put(key, value);
    }

    public final void detach() {
        clear();
    }

    public final void dropCaches() {
        clear();
    }
}
