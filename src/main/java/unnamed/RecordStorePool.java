package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * RecordStorePool spreads records over a sequence of record stores.
 * Each store holds up to 50,000 bytes of record data; up to 64 stores are used.
 * A record is addressed by a combined ID of store index and record ID.
 */
public final class RecordStorePool {

    // Name prefix used to derive record store names (e.g., "a0", "a1", ...)
    private String prefix;

    // Index (0-based) of the currently active store; -1 = not yet opened
    public int currentIndex = -1;

    // Vector of opened RecordStore references (or store names when lazyOpen)
    private Vector stores = new Vector();

    // Synchronization lock shared across all instances (global)
    public static Object lock = new Object();

    // Byte size currently consumed in each store
    public int[] sizes = new int[64];

    // Whether stores are opened lazily (on demand) or kept open
    private boolean lazyOpen = true;

    /**
     * Constructor.
     * @param prefix Name prefix for stores (e.g., "a" produces stores "a0", "a1", ...)
     * @param lazyOpen If true, stores are opened/closed around each operation
     */
    public RecordStorePool(String prefix, boolean lazyOpen) {
        this.prefix = prefix;
        this.lazyOpen = lazyOpen;
    }

    /**
     * Deletes all opened record stores belonging to this pool and resets state.
     */
    public final void reset() {
        // With currentIndex at -1 nothing is opened, so only stores known to this instance are
        // deleted.
        if (stores.size() == 0) {
            try {
                openStores();
            } catch (Exception ex) {
                // Ignore if stores don't exist
            }
        }
        synchronized (lock) {
            for (int i = 0; i < stores.size(); i++) {
                // Only RecordStore entries are closed and deleted; in lazy mode the vector holds
                // names, which are skipped.
                if (stores.elementAt(i) instanceof RecordStore) {
                    RecordStore store = (RecordStore) stores.elementAt(i);
                    String name = "";
                    try {
                        // The name is read before closing, and deletion is tried separately,
                        // because RMS deletes only stores that are closed.
                        name = store.getName();
                        store.closeRecordStore();
                    } catch (Exception ex) {
                        // Ignore
                    }
                    try {
                        RecordStore.deleteRecordStore(name);
                    } catch (Exception ex) {
                        // Ignore — may not exist
                    }
                }
            }
            stores.removeAllElements();
            // sizes is not cleared here; addStore zeroes each slot as it is reused.
            currentIndex = -1;
        }
    }

    /**
     * Fills the 'stores' vector for indices 0..currentIndex, with store names
     * when lazyOpen is true and with opened stores otherwise.
     */
    public final void openStores() throws Exception {
        synchronized (lock) {
            // A filled vector is kept as it is, so a second call opens nothing.
            if (stores.size() > 0) {
                return;
            }
            // Covers stores 0 to currentIndex, at most 64, and creates any that are missing.
            for (int i = 0; i < currentIndex + 1 && i < 64; i++) {
                String name = new StringBuffer().append(prefix).append(i).toString();
                if (lazyOpen) {
                    stores.addElement(name);
                } else {
                    RecordStore store = RecordStore.openRecordStore(name, true);
                    stores.addElement(store);
                }
            }
        }
    }

    /**
     * Closes all open stores and clears the stores vector.
     */
    public final void closeStores() throws Exception {
        synchronized (lock) {
            // Lazy entries are names only; their stores are closed after each operation by
            // releaseStore.
            if (!lazyOpen) {
                for (int i = 0; i < stores.size(); i++) {
                    try {
                        RecordStore store = (RecordStore) stores.elementAt(i);
                        store.closeRecordStore();
                    } catch (Exception ex) {
                        // Ignore
                    }
                }
            }
            stores.removeAllElements();
        }
    }

    /**
     * Returns the size of a record given a combined store|record ID.
     * The combined ID= storeIndex * 2147483647 + recordId.
     * @param combinedId Combined record identifier
     * @return Record size in bytes, or 0 on error
     */
    public final int getRecordSize2(long combinedId) {
        synchronized (lock) {
            // Splits the combined ID built in addRecord back into store index and record ID.
            int storeIndex = (int) (combinedId / (long) 2147483647);
            int recordId = (int) (combinedId % (long) 2147483647);
            int size = 0;
            try {
                RecordStore store = openStore(storeIndex);
                // Any failure returns 0, which cannot be told apart from an empty record.
                size = store.getRecordSize(recordId);
                releaseStore(store);
            } catch (Exception ex) {
                // Return 0
            }
            return size;
        }
    }

    /**
     * Reads the content of a record given a combined store|record ID.
     * @param combinedId Combined record identifier
     * @return Byte array of record data
     */
    public final byte[] readRecord(long combinedId) throws Exception {
        synchronized (lock) {
            int storeIndex = (int) (combinedId / (long) 2147483647);
            int recordId = (int) (combinedId % (long) 2147483647);
            RecordStore store = openStore(storeIndex);
            byte[] data = store.getRecord(recordId);
            releaseStore(store);
            return data;
        }
    }

    /**
     * Deletes a record given a combined store|record ID.
     * Also updates the per-store size tracking.
     */
    public final void deleteRecord(long combinedId) throws Exception {
        synchronized (lock) {
            int storeIndex = (int) (combinedId / (long) 2147483647);
            int recordId = (int) (combinedId % (long) 2147483647);
            RecordStore store = openStore(storeIndex);
            // The record is read first so its length can be taken off the store's tracked size. An
            // empty record read as null changes nothing.
            byte[] data = store.getRecord(recordId);
            store.deleteRecord(recordId);
            if (data != null) {
                sizes[storeIndex] -= data.length;
            }
            releaseStore(store);
        }
    }

    /**
     * Adds a new record, moving on to a new store when the current store is full.
     * Returns -1 if data is null or too large, -2 if store is full, -3 if pool is exhausted.
     * @param data Byte data to store
     * @return Combined store|record ID, or negative error code
     */
    public final long addRecord(byte[] data) throws Exception {
        // A single record is limited to the 50,000-byte store budget; null or larger data returns
        // -1 without touching any store.
        if (data == null || data.length > 50000) {
            return -1L;
        }
        synchronized (RecordStorePool.lock) {
            // The first add creates store 0.
            if (currentIndex == -1) {
                if (!addStore()) {
                    return -3L;
                }
            }
            // Move to a new store if size would exceed 50,000 bytes
            if (sizes[currentIndex] + data.length > 50000) {
                // For example, 49,000 tracked bytes plus 2,000 new ones moves the record to a
                // fresh store. After 64 stores addStore fails and -3 is returned.
                if (!addStore()) {
                    return -3L;
                }
            }
            RecordStore store = openStore(currentIndex);
            long combinedId;
            // RMS may report less room than the tracked budget allows; then -2 is returned and no
            // new store is started.
            if (store.getSizeAvailable() < data.length) {
                combinedId = -2L;
            } else {
                int recordId = store.addRecord(data, 0, data.length);
                sizes[currentIndex] += data.length;
                store.getSizeAvailable();
                // Combined ID = store index × 2147483647 + record ID, so store 2, record 5 gives
                // 4294967299.
                combinedId = 2147483647L * currentIndex + recordId;
            }
            releaseStore(store);
            return combinedId;
        }
    }

    /**
     * Updates a record with new data. If the new data would push its store over
     * 50,000 bytes, deletes the old record and adds the data as a new record.
     * @param combinedId Combined store|record ID to update
     * @param data New byte data
     * @return Updated (or new) combined record ID, or -1 on error
     */
    public final long updateRecord(long combinedId, byte[] data) throws Exception {
        if (data == null || data.length > 50000) {
            return -1L;
        }
        synchronized (lock) {
            int storeIndex = (int) (combinedId / (long) 2147483647);
            int recordId = (int) (combinedId % (long) 2147483647);
            RecordStore store = openStore(storeIndex);
            byte[] existing = store.getRecord(recordId);
            // If new data (minus old size) would overflow the store, move to a new record
            if (data.length - existing.length + sizes[storeIndex] > 50000) {
                // For example, replacing 1,000 bytes with 3,000 in a store at 49,000 gives 51,000,
                // so the record moves.
                store.deleteRecord(recordId);
                sizes[storeIndex] -= existing.length;
                // addRecord takes the same lock again, which Java allows for the holding thread.
                // Callers must keep the returned ID. If it is negative, the old record is already
                // deleted.
                combinedId = addRecord(data);
            } else {
                store.setRecord(recordId, data, 0, data.length);
                sizes[storeIndex] += data.length - existing.length;
            }
            // Sizes start at zero in each instance, so removing data written earlier can drive
            // them negative; they are held at zero.
            if (sizes[storeIndex] < 0) {
                sizes[storeIndex] = 0;
            }
            releaseStore(store);
        }
        return combinedId;
    }

    /**
     * Adds a new store to the pool.
     * @return true if a new store was created, false if max 64 stores exceeded
     */
    private boolean addStore() throws Exception {
        // The index is advanced before the limit check, so a failed call leaves currentIndex at
        // 64.
        currentIndex++;
        if (currentIndex >= 64) {
            return false;
        }
        // Clears any size left from an earlier store with the same index.
        sizes[currentIndex] = 0;
        String name = new StringBuffer().append(prefix).append(currentIndex).toString();
        if (lazyOpen) {
            stores.addElement(name);
        } else {
            RecordStore store = RecordStore.openRecordStore(name, true);
            stores.addElement(store);
            store.getSizeAvailable();
        }
        return true;
    }

    /**
     * Opens (or retrieves) a store at the given index.
     * If lazyOpen is true, opens the store by name; otherwise returns the cached reference.
     */
    private RecordStore openStore(int index) throws Exception {
        // stores is filled on first use.
        if (stores.size() == 0) {
            openStores();
        }
        RecordStore store;
        // In lazy mode each call opens the store by name, and the caller must pass it to
        // releaseStore. index must be below stores.size().
        if (lazyOpen) {
            String name = (String) stores.elementAt(index);
            store = RecordStore.openRecordStore(name, true);
        } else {
            store = (RecordStore) stores.elementAt(index);
        }
        return store;
    }

    /**
     * Closes a store after use if lazyOpen is true.
     */
    private void releaseStore(RecordStore store) throws Exception {
        if (lazyOpen) {
            store.closeRecordStore();
        }
    }
}
