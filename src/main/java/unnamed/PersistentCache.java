/*
 * Maps keys to Long locators returned by a RecordStorePool. A persistent instance saves that map
 * into its own record store, named after the pool plus "Index". The constructor runs load, which
 * also reopens the pool's stores; save writes the map and closes them, so save ends a session of
 * use. Static setup creates one persistent audio cache and two in-memory caches. Exceptions are
 * swallowed throughout, so failures show up only as null or false results.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class PersistentCache implements ObjectStore {


    private Hashtable index;

    private RecordStorePool records;


    private String storeName;
	private boolean persistent;

	public static PersistentCache audioCache;
	public static ObjectStore primaryCache;
	public static ObjectStore secondaryCache;


    public static void clearCaches() {
        primaryCache.clear();
        secondaryCache.clear();
    }

	static {
		try {
			audioCache = new PersistentCache("audio", true);

			primaryCache = new MemoryStore();
			secondaryCache = new MemoryStore();
		} catch (Exception ex) {}
	}

	/**
	 * The pool's second argument is true for a non-persistent cache, which is reset on creation
	 * instead of loaded from its index.
	 */
	public PersistentCache(String recordStoreName, boolean persistent) {
		try {
			storeName = new StringBuffer().append(recordStoreName).append(
					"Index").toString();
			this.index = new Hashtable();
			records = new RecordStorePool(recordStoreName,
										  (persistent == false));
			if ((this.persistent = persistent)) {
				load();
			}
			else records.reset();
		} catch (Exception ex) {}
	}

	/**
	 * Writes the 8 bytes of value lowest byte first.
	 */
	private static void writeLong(byte[] b, long value, int off) throws
			Exception {
		for (int i = 0; i < 8; ++i, value >>= 8)
			b[off + i] = (byte) (value & 0xFF);
	}

	/**
	 * The first seven bytes are masked to be unsigned, but the eighth is not, so its sign carries
	 * into the top of the result. For example, eight 0xFF bytes read back as -1, matching what
	 * writeLong wrote.
	 */
	private static long readLong(byte[] b, int off) throws Exception {
		long data = 0;
		long mask = 0xFFL;

		int i;
		for (i = 0; i < 7; ++i) data += (((mask & b[off + i]) << (8 * i)));
		data += (((long) b[off + i] << (8 * i)));

		return data;
	}


	public final void save() {

		if (!persistent) return;
		try {
			int n = index.size();
			int m = records.currentIndex + 1;

			// Layout: a 2-byte store count, 4 bytes per store size, a 2-byte entry count, then
			// 4-byte key plus 8-byte locator per entry. For example, 2 stores and 3 entries need
			// 2+8+2+36 = 48 bytes.
			int sz = 2 + 4 * m + 2 + 12 * n;
			int idx = 0;

			byte[] b = new byte[sz];

			FixedMath.writeShortLE(b, m, idx);
			idx += 2;

			for (int i = 0; i < m; ++i) {
				FixedMath.writeIntLE(b, records.sizes[i], idx);
				idx += 4;
			}

			FixedMath.writeShortLE(b, n, idx);
			idx += 2;
			Enumeration keys = index.keys();
			Integer key;
			Long value;

			while (keys.hasMoreElements()) {
				// Keys must be Integer for save to serialize them.
				key = (Integer) keys.nextElement();
				value = (Long) index.get(key);

				FixedMath.writeIntLE(b, key.intValue(), idx);
				idx += 4;

				writeLong(b, value.longValue(), idx);
				idx += 8;
			}

			writeRecord(b, storeName);
			records.closeStores();

		} catch (Exception ex) {}
	}

	public final void load()  {
		if (!persistent) return;
		try {

			byte[] b = readRecord(storeName);
			int i = 0, idx, n;
			if (b != null) {
				idx = 0;
				n = FixedMath.readShortLE(b, idx);
				// Restores the pool's last store index, so the sizes array must hold n entries.
				records.currentIndex = n - 1;
				idx += 2;
				for (i = 0; i < n; ++i) {
					records.sizes[i] = FixedMath.readIntLE(b, idx);
					idx += 4;
				}

				n = FixedMath.readShortLE(b, idx);
				idx += 2;

				for (i = 0; i < n; ++i) {
					int key = FixedMath.readIntLE(b, idx);
					idx += 4;
					long value = readLong(b, idx);
					idx += 8;
					index.put(new Integer(key), new Long(value));
				}
			}
			records.openStores();
		} catch (Exception ex) {

		}
	}




	/**
	 * Opens the store, creating it if absent, and returns its first record by enumeration. Returns
	 * null for an empty store or on any error.
	 */
	private static byte[] readRecord(String storeName) throws Exception {
		byte[] data = null;
		synchronized (RecordStorePool.lock) {
			try {
				RecordStore rs = RecordStore.openRecordStore(storeName, true);
				int n = rs.getNumRecords();
				if (n == 0) data = null;
				else {
					RecordEnumeration re = rs.enumerateRecords(null, null,
							false);


					if (re.hasNextElement()) data = rs.getRecord(re.nextRecordId());
				}

				rs.closeRecordStore();
			} catch (Exception ex) {

			}
		}
		return data;
	}

	/**
	 * Adds the record to an empty store and otherwise overwrites the first enumerated record, so
	 * the store holds a single index record.
	 */
	private static void writeRecord(byte[] data, String storeName) throws
			Exception {

		synchronized (RecordStorePool.lock) {
			try {
				RecordStore rs = RecordStore.openRecordStore(storeName, true);
				int n = rs.getNumRecords();
				if (n == 0) rs.addRecord(data, 0, data.length);

				else {
					RecordEnumeration re = rs.enumerateRecords(null, null,
							false);

					if (re.hasNextElement()) rs.setRecord(re.nextRecordId(),
							data, 0, data.length);
				}
				rs.closeRecordStore();
			} catch (Exception ex) {

			}
		}
	}

	public final void clear() {
		try {
			index.clear();
			records.reset();

			// The pool is reset in every case, but only a persistent cache deletes its saved index
			// store.
			if (!persistent)	return;

			synchronized (RecordStorePool.lock) {
				RecordStore.deleteRecordStore(storeName);
			}
		}
		catch (Exception ex) {}
	}

	public final int size() {
		return index.size();
	}

	public final boolean contains(Object key) {
		return index.containsKey(key);
	}

	public final byte[] read(Object key) {
        try {
            Long value;
            if ((value = (Long) index.get(key)) == null) return null;
            return records.readRecord(value);

        } catch (Exception ex) {
            return null;
        }
    }


	public final boolean write(Object key, byte[] data) {
		try {
			Long value = (Long) index.get(key);

			// The locator is stored again after an update because updateRecord returns the value
			// kept in the index.
			value = (value == null) ? new Long(records.addRecord(data)) : new
					Long(records.updateRecord(value.longValue(), data));

			index.put(key, value);

			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public final boolean remove(Object key) {
		try {
			Long value = (Long) index.get(key);
			// Deletes the stored data before dropping the key. A missing key still returns true.
			if (value != null) records.deleteRecord(value);
			index.remove(key);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Returns a new table mapping each key to its record size as reported by the pool. Keys whose
	 * lookup fails are skipped.
	 */
	public final synchronized Hashtable getSizes() {
		Hashtable result = new Hashtable();

		try {
			Enumeration keys = index.keys();
			Object key;

			while (keys.hasMoreElements()) {
				key = keys.nextElement();

				Long value = (Long) index.get(key);
				if (value == null) continue;
				int size = records.getRecordSize2(value.longValue());
				result.put(key, new Integer(size));
			}
		} catch (Exception ex) {}
		return result;
	}

}
