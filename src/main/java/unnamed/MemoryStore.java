/*
 * An ObjectStore kept in memory in a Hashtable keyed by arbitrary objects. write and remove report
 * success unconditionally.
 */
package unnamed;

import java.util.Hashtable;

public final class MemoryStore implements ObjectStore {
    public Hashtable entries = new Hashtable();

    public final byte[] read(Object key) {
        return (byte[]) entries.get(key);
    }

    /**
     * Replaces any data already under the key. Hashtable throws NullPointerException for a null
     * key or null data.
     */
    public final boolean write(Object key, byte[] data) {
        entries.put(key, data);
        return true;
    }

    public final boolean remove(Object key) {
        entries.remove(key);
        return true;
    }

    public final int size() {
        return entries.size();
    }

    public final void clear() {
        entries.clear();
    }

    public final boolean contains(Object key) {
        return entries.containsKey(key);
    }
}
// end class MemoryStore
