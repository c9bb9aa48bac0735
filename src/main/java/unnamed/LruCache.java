package unnamed;

import java.util.Hashtable;

public final class LruCache
{
    public long[] keys;
    public Hashtable map;
    public int nextIndex;
    public boolean full;
    private Object lock;
    
    public LruCache(final int n) {
        nextIndex = 0;
        full = false;
        lock = new Object();
        keys = new long[n];
        map = new Hashtable(2 * n + 1);
        nextIndex = 0;
    }
    
    public final Object peekOldest() {
        if (full) {
            final Long key = new Long(keys[nextIndex]);
            return map.get(key);
        }
        return null;
    }
    
    public final Object put(final long n, final Object o) {
        if (o == null) {
            return null;
        }
        Object remove = null;
        synchronized (lock) {
            final Long key = new Long(n);
            if (map.containsKey(key)) {
                return null;
            }
            // once the ring has wrapped, the slot being reused holds the oldest entry
            if (full) {
                final Long key2 = new Long(keys[nextIndex]);
                remove = map.remove(key2);
            }
            keys[nextIndex] = n;
            map.put(key, o);
            ++nextIndex;
            if (nextIndex >= keys.length) {
                nextIndex = 0;
                full = true;
            }
        }
        return remove;
    }
    
    public final int size() {
        if (full) {
            return keys.length;
        }
        return nextIndex;
    }
    
    public final Object get(final long n) {
        final Long key = new Long(n);
        Object value = null;
        synchronized (lock) {
            value = map.get(key);
        }
        return value;
    }
    
    public final boolean containsKey(final long n) {
        final Long key = new Long(n);
        return map.containsKey(key);
    }
    
    public final Object replace(final long n, final Object o) {
        synchronized (lock) {
            final Long key = new Long(n);
            if (map.containsKey(key)) {
                return map.put(key, o);
            }
            return null;
        }
    }
    
    public final void clear() {
        map.clear();
        nextIndex = 0;
        full = false;
    }
}
