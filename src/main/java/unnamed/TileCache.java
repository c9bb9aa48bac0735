/*
 * Stores byte arrays keyed by Long through an LruCache index. In non-persistent mode the cache
 * holds the bytes themselves. In persistent mode it holds record IDs of a RecordStorePool, and a
 * write reuses the record whose ID the cache reports as oldest before adding a new one. Failures
 * come back as false, null or 0 rather than exceptions, apart from the Long key cast, which runs
 * outside every try.
 */
package unnamed;

public final class TileCache implements ObjectStore {
	public static int largeSize=512, mediumSize=256, smallSize=128;
	
	private RecordStorePool recordStore;
	private LruCache memoryIndex;
	private boolean persistent=true;
	
	/**
	 * Counts writes that passed the duplicate check, including ones that then failed to store.
	 */
	public static int putCount=0;
	
	// ******* allocate record store and memory index *******************************************************************************
	
	public TileCache(int storeID, boolean persistent, int memSlots) {
		super();
		
		this.persistent=persistent;
		String storeName;
		
		if (this.persistent) {
			storeName="rms_tiles_"+storeID+"_";
			memoryIndex=new LruCache(memSlots);
			
			recordStore=new RecordStorePool(storeName, true);
				
			// The record store is reset on every construction, the same call clear() makes.
			recordStore.reset();
		}
		else memoryIndex=new LruCache(memSlots);
	}
	
	public final boolean contains(Object key) {
		// A key that is not a Long throws here, outside the try.
		long objid=((Long)key).longValue();
		
		try {return memoryIndex.containsKey(objid);}
		catch (Exception e) {return false;}
	}
	
	public final boolean write(Object key, byte[] image) {
		long objid=((Long)key).longValue();
			
		try {
			long recid;
			Object point;
			
			// create or reuse a slot
			
			if (memoryIndex.containsKey(objid))
				return false;  //obj already stored
			
			++putCount;
	
			// save image to slot
			
			if (!persistent) {
				memoryIndex.put(objid, image);
				return true;
			}
			
			// If the oldest cache entry holds a Long, that value is taken as a record ID and
			// overwritten with the new image, and the new key is mapped to the ID updateRecord
			// returns.
			if ((point=memoryIndex.peekOldest()) instanceof Long) {
				long altid=((Long)point).longValue();
				
				try {
					// A negative record ID is treated as failure.
					if ((recid=recordStore.updateRecord(altid, image))<0)
						return false;
					
					memoryIndex.put(objid, Long.valueOf(recid));
					return true;
				}
				catch (Exception e) {
					return false;
				}
			}

			// Reached when the cache reports no oldest Long, e.g. when it is empty; the image goes
			// into a new record.
			try {
				if ((recid=recordStore.addRecord(image))<0)
					return false;
				
				memoryIndex.put(objid, Long.valueOf(recid));
				return true;
			}
			catch (Exception e) {}
		}
		catch (Exception e) {}
		return false;
	}
	
	public final byte[] read(Object key) {
		Object point=null;
		long objid=((Long)key).longValue();
		
		try {
			long recid;
			// get image at slot
			
			point=memoryIndex.get(objid);
			
			if (persistent) {
				// A missing key gives a non-Long value and returns null.
				if (!(point instanceof Long))
					return null;
				
				recid=((Long)point).longValue();
				return recordStore.readRecord(recid);
			}
			
			// In memory mode a missing key gives null through the cast.
			return ((byte[])point);
		}
		catch (Exception e) {return null;}
	}
	
	public final boolean remove(Object key) {
		// Entries cannot be removed individually; only clear() empties the store.
		return false;
	}
	
	public final int size() {
		try {return memoryIndex.size();}
		catch (Exception e) {return 0;}
	}
	
	public final void clear() {
		try {
			if (persistent)
				recordStore.reset();
			
			if (memoryIndex!=null)
				memoryIndex.clear();		// release space
		}
		catch (Exception e) {}
	}
	
}
