/*
 * A lazily created singleton that keeps route records in an ObjectStore and names in a table keyed
 * by integer id. load decodes RouteData records packed one after another in the first child's
 * binary, and writes each one back encoded under its code. It then pairs little-endian ids from
 * the second child with that child's messages. load and clear take a private busy token so they do
 * not overlap; the getters do not take it. store must be assigned before any of these calls.
 */
package unnamed;

import java.util.Hashtable;

public final class ProfileHolder {
    private static ProfileHolder instance = null;
    public static Object instanceLock = new Object();
    private Hashtable entries = new Hashtable();
    public int[] idList;
    public int[] indexList;

    public ObjectStore store;
    private Object busyToken = null;
    private Object monitor = new Object();
    public int[][] tableIds;
    public int[] defaultIds;

    private ProfileHolder() {
    }

    /**
     * Creation is checked again inside instanceLock, so two first callers build only one instance.
     */
    public static ProfileHolder getInstance() {
        if (null == instance) {
            synchronized(instanceLock) {
                if (null == instance) {
                    instance = new ProfileHolder();
                }
            }
        }

        return instance;
    }

    /**
     * Null or childless data does nothing. Any exception ends decoding silently, records already
     * written stay in the store, and the token is still released.
     */
    public final void load(TxNode data) {
        if ((data == null) || (data.getChildCount() == 0)) {
            return;
        }
        Object token = null;
        try {
            token = acquireToken();
            TxNode a;
            a = data.getChild(0);
            byte[] buffer = a.binary;
            int ofs = 0;
            // Each decode returns the number of bytes it used. The offset moves by that amount
            // until the end of the buffer.
            while (ofs < buffer.length) {
                RouteData rec = new RouteData();
                ofs += rec.decode(buffer, ofs);
                store.write(rec.code, rec.encode());
            }
            if (data.getChildCount() > 1) {
                TxNode b = data.getChild(1);
                if (b.binary != null) {
                    // Each id takes four bytes, and trailing bytes beyond a multiple of four are
                    // ignored. For example, 10 bytes give ids at offsets 0 and 4, paired with
                    // messages 0 and 1.
                    int count = b.binary.length >> 2;
                    for (int i = 0; i < count; i++) {
                        entries.put(
                            new Integer(FixedMath.readIntLE(b.binary, i << 2)),
                            b.getMessage(i));
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            releaseToken(token);
        }
    }

    private Object acquireToken() {
        Object token;
        token = waitForToken();
        return token;
    }

    private void releaseToken(Object token) {
        notifyToken(token);
    }

    /**
     * Waits in a loop until no token is held, so spurious wakeups are checked again. Interrupts
     * are swallowed. A fresh token object is then marked as busy.
     */
    private Object waitForToken() {
        synchronized(monitor) {
            while (null != busyToken) {
                try {
                    monitor.wait();
                } catch (InterruptedException ex) {
                }
            }
            busyToken = new Object();
        }
        return busyToken;
    }

    /**
     * Clears the busy token whatever object is passed, and wakes one waiting thread.
     */
    private void notifyToken(Object token) {
        synchronized(monitor) {
            busyToken = null;
            monitor.notify();
        }
    }

    public final void clear() {
        Object token = null;
        try {
            token = acquireToken();
            store.clear();
            entries.clear();
        } catch (Exception ex) {
        } finally {
            releaseToken(token);
        }
    }

    /**
     * Returns a newly decoded copy, or null when nothing is stored under the key.
     */
    public final RouteData getRecord(Integer key) {
        byte[] data = store.read(key);
        if (data == null) {
            return null;
        }
        RouteData result = new RouteData();
        result.decode(data, 0);
        return result;
    }

    public final void removeFromStore(Integer key) {
        store.remove(key);
    }

    public final String getName(Integer key) {
        return (String) entries.get(key);
    }

    /**
     * On the first call with no ids set, it falls back to UiConstants.thresholds and keeps that
     * array reference.
     */
    public final int[] getDefaultIds() {
        if (defaultIds == null) {
            defaultIds = UiConstants.thresholds;
        }
        return defaultIds;
    }
}
// end class ProfileHolder
