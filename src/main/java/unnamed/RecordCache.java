/*
 * Keeps the application's saved data, with each value stored as the only record of a named RMS
 * record store and mirrored in an in-memory Hashtable so repeat reads can skip storage. Most
 * setters build a TxNode tree, serialize it to bytes and pass them to writeRecord, which either
 * overwrites the store's first record or adds one, and then put a value in the cache. Getters call
 * readRecord, parse the bytes with TxNode.parse and rebuild objects, and some of them cache the
 * result. Cache updates that pair a storage write with a cache put run inside synchronized(cache).
 * Loader methods such as loadConfig, loadColors, loadTrafficRules and loadMenuData fill the public
 * static fields that the rest of the program reads.
 */
package unnamed;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Every member is static, so the class acts as one process-wide store.
 */
public final class RecordCache {
	/**
	 * Maps a store name to its last written or decoded value. The value type depends on the key
	 * (Vector, byte[], String, TxNode or RouteNode), so a reader must cast to the type that the
	 * matching writer put.
	 */
	private static Hashtable cache = new Hashtable();
	public static final String[] appIds = new String[] {
		"8005550100", "8005550101"
	};
	/**
	 * Set by loadDateKey from the stored time base, and reset to 1 when the stored day is not
	 * today.
	 */
	public static int dateSequence = 0;
	public static String[] categoryNames;
	public static int[] categoryIds;
	public static String version;
	public static TxNode categories;
	public static String airportName = "";
	public static String brandName = "";
	/**
	 * Holds the "<month>-<day>" part of the time base and stays null until loadDateKey runs.
	 */
	public static String dateKey = null;
	public static String colorRoad;
	public static String colorPolygon;
	public static String colorOthers;
	public static String[] categoryLabels;
	public static String[][] categoryKeywords;
	/**
	 * After loadHelpCounts this holds at least 19 bytes, and saveHelpCounts writes the array back
	 * unchanged.
	 */
	public static byte[] helpCounts = null;
	/**
	 * Set to true by writes to favorites, recent stops, favorite categories and rated POIs, and
	 * never cleared in this class.
	 */
	public static boolean dataChanged = false;
	public static String trafficRuleName;
	public static String[] menuNames;
	public static int[] menuIds;
	/**
	 * Child 0 of the stored "trafficRules" tree, filled lazily by the traffic rule getters.
	 */
	public static TxNode trafficRuleData;
	/**
	 * Each entry is a host followed by three colon-separated port numbers; this class never reads
	 * the array.
	 */
	public static String[] serverAddresses = new String[] {
		"host1.example:44003:44002:44001",
		"host2.example:44003:44002:44001",
		"host3.example:44003:44002:44001",
		"host4.example:44003:44002:44001",
		"host5.example:44003:44002:44001",
		"host6.example:44003:44002:44001",
		"203.0.113.10:8105:8104:8103",
		"172.16.100.39:46003:46002:46001"
	};

	/**
	 * Returns the cached Vector object itself once it has been loaded, so changes a caller makes
	 * to it also change what later calls return.
	 */
	public static Vector getFavorites() {
		return loadPlaceList("favorites");
	}

	public static Vector getRecentStops() {
		return loadPlaceList("recentstops");
	}

	/**
	 * saveFavoriteList caches this same Vector, so the next getFavorites returns it without
	 * parsing storage again.
	 */
	public static void setFavorites(Vector var0) {
		dataChanged = true;
		saveFavoriteList("favorites", var0);
	}

	public static void setRecentStops(Vector var0) {
		dataChanged = true;
		saveFavoriteList("recentstops", var0);
	}

	/**
	 * Writes to storage only, with no cache entry, so loadLatestFix reads storage each time.
	 */
	public static void saveLatestFix(TrafficSample var0) {
		saveBlob("Latest Fix", TrafficSample.toStream(var0));
	}

	/**
	 * Returns null when the store has no record.
	 */
	private static TrafficSample loadLatestFix() {
		TrafficSample var1 = null;
		byte[] var0;
		if((var0 = readRecord("Latest Fix")) != null) {
			var1 = TrafficSample.fromStream(TxNode.parse(var0, 0));
		}

		return var1;
	}

	/**
	 * When the record is missing or parses to a tree with no children, the default list is written
	 * back and a separate default Vector is returned. Each call parses storage, because
	 * setFavCategories caches bytes that this method never reads.
	 */
	public static Vector getFavCategories() {
		byte[] var0;
		if((var0 = readRecord("favCategories")) == null) {
			initFavCategories();
			return defaultFavCategories();
		} else {
			TxNode var1;
			int var3;
			if((var3 = (var1 = TxNode.parse(var0, 0)).getChildCount()) == 0) {
				initFavCategories();
				return defaultFavCategories();
			} else {
				Vector var4 = new Vector(var3);

				for(int var2 = 0; var2 < var3; ++var2) {
					var4.addElement(StoredRecord.deserialize(var1.getChild(var2)));
				}

				return var4;
			}
		}
	}

	/**
	 * The cache receives the serialized bytes, not the Vector, under the same "favCategories" key.
	 */
	public static void setFavCategories(Vector var0) {
		TxNode var1 = new TxNode();

		for(int var2 = 0; var2 < var0.size(); ++var2) {
			var1.addChild(((StoredRecord)var0.elementAt(var2)).serialize());
		}

		saveBytesCached("favCategories", TxNode.serialize(var1));
		dataChanged = true;
	}

	private static void initFavCategories() {
		setFavCategories(defaultFavCategories());
	}

	/**
	 * Builds a single StoredRecord with kind 1, timestamp 0 and the label from
	 * UiConstants.receivedLabel.
	 */
	private static Vector defaultFavCategories() {
		Vector var0 = new Vector(1);
		StoredRecord var1;
		(var1 = new StoredRecord()).timestamp = 0L;
		var1.kind = 1;
		var1.label = UiConstants.receivedLabel;
		var0.addElement(var1);
		return var0;
	}

	/**
	 * Every element must be a Favorite, or the cast throws ClassCastException. The Vector becomes
	 * the cached value, not a copy.
	 */
	private static void saveFavoriteList(String var0, Vector var1) {
		TxNode var2 = new TxNode();

		for(int var3 = 0; var3 < var1.size(); ++var3) {
			var2.addChild(((Favorite)var1.elementAt(var3)).serialize());
		}

		saveWithCache(var0, var2, var1);
	}

	/**
	 * The first successful load caches the parsed Vector. When no record exists, a new empty
	 * Vector is returned and not cached, so elements added to it are invisible to later calls
	 * until a setter saves.
	 */
	private static Vector loadPlaceList(String var0) {
		Vector var1;
		if((var1 = (Vector)cache.get(var0)) != null) {
			return var1;
		} else {
			byte[] var3;
			if((var3 = readRecord(var0)) == null) {
				return new Vector();
			} else {
				TxNode var4;
				int var6 = (var4 = TxNode.parse(var3, 0)).getChildCount();
				Vector var5 = new Vector(var6);

				for(int var2 = 0; var2 < var6; ++var2) {
					var5.addElement(Favorite.deserialize(var4.getChild(var2)));
				}

				cache.put(var0, var5);
				return var5;
			}
		}
	}

	/**
	 * Elements must be PlaceRecord. The cache gets bytes, but loadRecentList reads storage
	 * directly on every call.
	 */
	private static void saveRecentList(String var0, Vector var1) {
		TxNode var2 = new TxNode();

		for(int var3 = 0; var3 < var1.size(); ++var3) {
			var2.addChild(((PlaceRecord)var1.elementAt(var3)).serialize());
		}

		saveBytesCached(var0, TxNode.serialize(var2));
	}

	private static Vector loadRecentList(String var0) {
		byte[] var2;
		if((var2 = readRecord(var0)) == null) {
			return new Vector();
		} else {
			TxNode var3;
			int var5 = (var3 = TxNode.parse(var2, 0)).getChildCount();
			Vector var4 = new Vector(var5);

			for(int var1 = 0; var1 < var5; ++var1) {
				var4.addElement(PlaceRecord.deserialize(var3.getChild(var1)));
			}

			return var4;
		}
	}

	/**
	 * Returns the first record of the named store, or null when the store does not exist, holds no
	 * records or fails to open. The finally block destroys the enumeration and closes the store on
	 * every path, including the early return in the catch.
	 */
	private static byte[] readRecord(String var0) {
		RecordStore var1 = null;
		byte[] var2 = null;
		RecordEnumeration var3 = null;

		try {
			// Opening with createIfNecessary false means a read never creates an empty store.
			if((var3 = (var1 = RecordStore.openRecordStore(var0, false)).enumerateRecords(null, null, false)).hasNextElement()) {
				var2 = var3.nextRecord();
			}
		} catch (RecordStoreException var1013) {
			return null;
		} finally {
			if(var3 != null) {
				var3.destroy();
			}

			if(var1 != null) {
				try {
					var1.closeRecordStore();
				} catch (RecordStoreException var94) {
				}
			}

		}

		return var2;
	}

	/**
	 * A null name or null data does nothing. Because the code overwrites the first enumerated
	 * record when one exists and adds a record only when the store is empty, each store keeps a
	 * single record.
	 */
	private static void writeRecord(String var0, byte[] var1) {
		if(var0 != null && var1 != null) {
			RecordStore var2 = null;
			RecordEnumeration var3 = null;

			try {
				if((var3 = (var2 = RecordStore.openRecordStore(var0, true)).enumerateRecords(null, null, false)).hasNextElement()) {
					var2.setRecord(var3.nextRecordId(), var1, 0, var1.length);
				} else {
					var2.addRecord(var1, 0, var1.length);
				}
			} catch (RecordStoreException var8) {
				RecordStoreException var1001;
				// When storage is full, the code clears MainMenuScreen.ready, passes the exception
				// to TaskWorker.errorHandler and yields in a loop until other code sets ready
				// again, so the calling thread blocks. Other store errors are dropped silently.
				if((var1001 = var8) instanceof RecordStoreFullException) {
					// report the full storage and wait until the user has dismissed the notice
					MainMenuScreen.ready = false;
					TaskWorker.errorHandler.handle(var1001);

					while(!MainMenuScreen.ready) {
						Thread.yield();
					}

					return;
				}

				return;
			} finally {
				if(var3 != null) {
					var3.destroy();
				}

				if(var2 != null) {
					try {
						var2.closeRecordStore();
					} catch (RecordStoreException var90) {
					}
				}
			}

		}
	}

	/**
	 * Removes the cache entry and the whole store under the cache lock. Failing to delete, for
	 * example because the store is missing, is ignored.
	 */
	private static void deleteStore(String var0) {
		if(var0 == null) {
			return;
		} else {
			synchronized(cache) {
				cache.remove(var0);

				try {
					RecordStore.deleteRecordStore(var0);
				} catch (RecordStoreException var2) {
				}

			}
		}
	}

	private static void saveBlob(String var0, TxNode var1) {
		if(var0 != null && var1 != null) {
			writeRecord(var0, TxNode.serialize(var1));
		}
	}

	/**
	 * Both helpers pass null through unchanged. Otherwise the int array travels as the node's
	 * binary field through FixedMath.
	 */
	private static int[] decodeIntArray(TxNode var0) {
		if(var0 == null) {
			return null;
		} else {
			return FixedMath.bytesToInts(var0.binary);
		}
	}

	private static TxNode encodeIntArray(int[] var0) {
		if(var0 == null) {
			return null;
		} else {
			TxNode var1;
			(var1 = new TxNode()).binary = FixedMath.intsToBytes(var0);
			return var1;
		}
	}

	/**
	 * Writes at most the first 100 elements but caches the full Vector. For example, a 120-element
	 * Vector stores 100 entries while the cache holds all 120.
	 */
	private static void saveCappedList(String var0, Vector var1) {
		TxNode var2 = new TxNode();

		for(int var3 = 0; var3 < var1.size() && var3 < 100; ++var3) {
			var2.addChild(((Address)var1.elementAt(var3)).serialize());
		}

		saveWithCache(var0, var2, var1);
	}

	/**
	 * The storage write happens before the cache put inside one lock. Readers that take the lock
	 * on a cache miss therefore see either both or neither.
	 */
	private static void saveWithCache(String var0, TxNode var1, Object var2) {
		synchronized(cache) {
			saveBlob(var0, var1);
			cache.put(var0, var2);
		}
	}

	/**
	 * The cache holds the same byte array that was written, not a copy.
	 */
	private static void saveBytesCached(String var0, byte[] var1) {
		synchronized(cache) {
			writeRecord(var0, var1);
			cache.put(var0, var1);
		}
	}

	/**
	 * The fast path reads the cache without locking. On a miss, storage is read under the lock and
	 * the decoded string is cached. A missing record returns null without caching, so the next
	 * call reads storage again.
	 */
	private static String readString(String var0) {
		if(var0 == null) {
			return null;
		} else {
			String var1;
			if((var1 = (String)cache.get(var0)) != null) {
				return var1;
			} else {
				synchronized(cache) {
					byte[] var2;
					if((var2 = readRecord(var0)) != null) {
						// Decodes with the platform default encoding, which matches
						// String.getBytes in saveString.
						var1 = new String(var2);
						cache.put(var0, var1);
					}

					return var1;
				}
			}
		}
	}

	public static void setUpgradeUrl(String var0) {
		saveString("Upgrade url", var0);
	}

	public static void setUpgradeVersion(String var0) {
		saveString("Upgrade version", var0);
	}

	public static String getUpgradeVersion() {
		return readString("Upgrade version");
	}

	private static void saveString(String var0, String var1) {
		if(var0 != null && var1 != null) {
			synchronized(cache) {
				writeRecord(var0, var1.getBytes());
				cache.put(var0, var1);
			}
		}
	}

	/**
	 * true selects favorites and false selects recent stops. Each Favorite is mapped through
	 * resolvePlace and entries that resolve to null are dropped, so the result is always a new
	 * Vector and never the cached one.
	 */
	public static Vector loadSavedPlaces(boolean var0) {
		Vector var1 = null;
		String var2 = var0?"favorites":"recentstops";
		if((var1 = loadPlaceList(var2)) != null && var1.size() > 0) {
			int var4 = var1.size();
			Vector var5 = new Vector(var4);

			for(int var3 = 0; var3 < var4; ++var3) {
				Address var6;
				if((var6 = resolvePlace((Favorite)var1.elementAt(var3))) != null) {
					var5.addElement(var6);
				}
			}

			return var5;
		} else {
			return new Vector();
		}
	}

	/**
	 * A null Favorite or one with state 2 gives null. Type 0 or 2 returns poi.store.address, and
	 * any other type returns stop. For example, type 1 returns the stop field.
	 */
	private static Address resolvePlace(Favorite var0) {
		if(var0 != null && var0.state != 2) {
			Address var1;
			return (var1 = var0.type != 0 && var0.type != 2?var0.stop:var0.poi.store.address) == null?null:var1;
		} else {
			return null;
		}
	}

	private static void saveColorRoad(byte[] var0) {
		saveBytesCached("colorroad", var0);
	}

	private static void saveColorPolygon(byte[] var0) {
		saveBytesCached("colorpolygon", var0);
	}

	private static void saveColorOthers(byte[] var0) {
		saveBytesCached("colorothers", var0);
	}

	/**
	 * Returns the cached byte array when present. Otherwise it reads storage under the lock and
	 * caches a non-null result.
	 */
	private static byte[] loadBytes(String var0) {
		byte[] var1 = null;
		if((var1 = (byte[])cache.get(var0)) != null) {
			return var1;
		} else {
			synchronized(cache) {
				if((var1 = readRecord(var0)) != null) {
					cache.put(var0, var1);
				}

				return var1;
			}
		}
	}

	private static void savePrefData(TxNode var0) {
		saveWithCache("prefdata", var0, var0);
	}

	/**
	 * Returns the shared cached TxNode, so callers such as updatePref change this same tree in
	 * place before saving it.
	 */
	public static TxNode loadPrefData() {
		TxNode var0;
		if((var0 = (TxNode)cache.get("prefdata")) == null) {
			synchronized(cache) {
				byte[] var3;
				if((var3 = readRecord("prefdata")) != null) {
					var0 = TxNode.parse(var3, 0);
					cache.put("prefdata", var0);
				}
			}
		}

		return var0;
	}

	private static void saveFeedback(byte[] var0) {
		saveBytesCached("feedback", var0);
	}

	private static byte[] getFeedback() {
		return loadCachedBytes("feedback");
	}

	private static byte[] loadCachedBytes(String var0) {
		byte[] var1 = null;
		if((var1 = (byte[])cache.get(var0)) != null) {
			return var1;
		} else {
			synchronized(cache) {
				if((var1 = readRecord(var0)) != null) {
					cache.put(var0, var1);
				}

				return var1;
			}
		}
	}

	/**
	 * Each login entry is a four-element Vector: three caller strings followed by a creation time
	 * in milliseconds as a string. The time comes from the existing entry when there is one, so it
	 * survives later saves, and is taken from the current clock only on the first save.
	 */
	public static void saveLoginInfo(String var0, String var1, String var2) {
		String var4 = null;
		Vector var5;
		if((var5 = loadLoginInfo()) == null || var5.elementAt(3) == null) {
			var4 = "" + System.currentTimeMillis();
		} else {
			var4 = (String)var5.elementAt(3);
		}

		// The stored tree keeps the four messages in the same order as the cached Vector, which is
		// what loadLoginInfo reads back by index.
		TxNode var6;
		(var6 = new TxNode()).addMessage(var0);
		var6.addMessage(var1);
		var6.addMessage(var2);
		var6.addMessage(var4);
		(var5 = new Vector()).addElement(var0);
		var5.addElement(var1);
		var5.addElement(var2);
		var5.addElement(var4);
		saveWithCache("logininfo", var6, var5);
	}

	/**
	 * A null name keeps the stored name. When no login info exists, nothing is written, but
	 * AppInfo.primaryValue still gets the argument, even if it is null.
	 */
	public static void saveLoginName(String var0) {
		Vector var1;
		if((var1 = loadLoginInfo()) != null) {
			String var2 = var0 == null?(String)var1.elementAt(0):var0;
			String var3 = (String)var1.elementAt(1);
			String var4 = (String)var1.elementAt(2);
			saveLoginInfo(var2, var3, var4);
		}

		AppInfo.primaryValue = var0;
	}

	/**
	 * Deleting the store also removes the cached Vector, so loadLoginInfo returns null afterwards.
	 */
	public static void clearLoginInfo() {
		deleteStore("logininfo");
		AppInfo.primaryValue = "";
	}

	/**
	 * Returns null when no record exists. Otherwise it caches a Vector of messages 0 to 3 in
	 * stored order.
	 */
	public static Vector loadLoginInfo() {
		Object var0 = null;
		if((var0 = (Vector)cache.get("logininfo")) != null) {
			return (Vector)var0;
		} else {
			synchronized(cache) {
				TxNode var4 = null;
				Vector var5;
				byte[] var6;
				if((var6 = readRecord("logininfo")) != null) {
					var4 = TxNode.parse(var6, 0);
				}

				if(var4 != null) {
					(var5 = new Vector()).addElement(var4.getMessage(0));
					var5.addElement(var4.getMessage(1));
					var5.addElement(var4.getMessage(2));
					var5.addElement(var4.getMessage(3));
					cache.put("logininfo", var5);
					var0 = var5;
				}

				return (Vector)var0;
			}
		}
	}

	public static void saveEntitlement(byte[] var0) {
		if(var0 == null) {
			return;
		} else {
			saveBytesCached("entitlement", var0);
		}
	}

	/**
	 * In prefdata, each child is one preference with value 0 as its id. A negative index, missing
	 * data or an index past the last child gives -1.
	 */
	public static int getPrefIdAt(int var0) {
		if(var0 < 0) {
			return -1;
		} else {
			TxNode var1;
			if((var1 = loadPrefData()) != null && var0 < var1.getChildCount()) {
				TxNode var2;
				int var3 = (int)(var2 = var1.getChild(var0)).getValue(0);
				return var3;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Finds the first child whose value 0 equals the id and returns its message 0, or "" when no
	 * child matches.
	 */
	public static String getPrefNameById(int var0) {
		TxNode var1;
		if((var1 = loadPrefData()) != null) {
			for(int var2 = 0; var2 < var1.getChildCount(); ++var2) {
				TxNode var3;
				if((var3 = var1.getChild(var2)).getValue(0) == (long)var0) {
					return var3.getMessage(0);
				}
			}
		}

		return "";
	}

	/**
	 * Returns values 1 onward of the first matching child. For example, a child with values {7,
	 * 10, 20} gives {10, 20} for id 7. Returns null when nothing matches.
	 */
	public static int[] getPrefValues(int var0) {
		TxNode var1;
		if((var1 = loadPrefData()) != null) {
			for(int var3 = 0; var3 < var1.getChildCount(); ++var3) {
				TxNode var2;
				if((var2 = var1.getChild(var3)).getValue(0) == (long)var0) {
					int[] var4 = new int[var2.getValueCount() - 1];

					for(var3 = 1; var3 < var2.getValueCount(); ++var3) {
						var4[var3 - 1] = (int)var2.getValue(var3);
					}

					return var4;
				}
			}
		}

		return null;
	}

	/**
	 * Pairs message indexes with value indexes, so a matching child with three values returns its
	 * messages 1 and 2 and skips the name in message 0.
	 */
	public static String[] getPrefStrings(int var0) {
		TxNode var1;
		if((var1 = loadPrefData()) != null) {
			for(int var3 = 0; var3 < var1.getChildCount(); ++var3) {
				TxNode var2;
				if((var2 = var1.getChild(var3)).getValue(0) == (long)var0) {
					String[] var4 = new String[var2.getValueCount() - 1];

					for(var3 = 1; var3 < var2.getValueCount(); ++var3) {
						var4[var3 - 1] = var2.getMessage(var3);
					}

					return var4;
				}
			}
		}

		return null;
	}

	/**
	 * Replaces every child whose id matches, not just the first. The whole tree is saved even when
	 * nothing matched, and nothing happens when no prefdata exists.
	 */
	public static void updatePref(int var0, TxNode var1) {
		TxNode var2;
		if((var2 = loadPrefData()) != null) {
			for(int var4 = 0; var4 < var2.getChildCount(); ++var4) {
				TxNode var3;
				if((var3 = var2.getChild(var4)).getValue(0) == (long)var0) {
					var2.setChild(var1, var4);
				}
			}

			savePrefData(var2);
		}

	}

	/**
	 * Searches from value 1, so the id in value 0 is never matched, and returns the message at the
	 * same index as the matching value. Returns "" when no match is found.
	 */
	public static String getPrefStringByValue(int var0, int var1) {
		TxNode var2;
		if((var2 = loadPrefData()) != null) {
			for(int var3 = 0; var3 < var2.getChildCount(); ++var3) {
				TxNode var4;
				if((var4 = var2.getChild(var3)).getValue(0) == (long)var0) {
					for(int var5 = 1; var5 < var4.getValueCount(); ++var5) {
						if(var4.getValue(var5) == (long)var1) {
							return var4.getMessage(var5);
						}
					}
				}
			}
		}

		return "";
	}

	private static void iterateEntries(TxNode var0) {
		if(var0 == null) {
			return;
		} else {
			int var1 = var0.getChildCount();

			for(int var2 = 0; var2 < var1; ++var2) {
				var0.getChild(var2);
			}

		}
	}

	/**
	 * Any exception is swallowed, so a failed save leaves no signal for the caller.
	 */
	public static void saveAllPrefs(TxNode var0) {
		try {
			synchronized(cache) {
				iterateEntries(var0);
				savePrefData(var0);
			}
		} catch (Exception var3) {
		}
	}

	/**
	 * The road style map goes to RouteTuning before the tree is persisted under "colorroad". A
	 * storage error is ignored, so the map still applies for this run.
	 */
	public static void saveRoadColorData(String var0, TxNode var1) {
		synchronized(cache) {
			colorRoad = var0;
			RouteTuning.applyLongStyles(toRoadColorMap(var1));
			try {
				saveFavCategoriesData(var1);
			} catch (Exception var4) {
			}
		}
	}

	public static void savePolygonColorData(String var0, TxNode var1) {
		synchronized(cache) {
			colorPolygon = var0;
			RouteTuning.applyColorOverrides(toPolygonColorMap(var1));
			try {
				savePolygonColorBlob(var1);
			} catch (Exception var4) {
			}
		}
	}

	public static void saveOthersColorData(String var0, TxNode var1) {
		synchronized(cache) {
			colorOthers = var0;
			RouteTuning.applyColorSettings(toOthersColorMap(var1));
			try {
				saveOthersColorBlob(var1);
			} catch (Exception var4) {
			}
		}
	}

	/**
	 * Copies the request's group fields into the static category fields and clears categoryLabels.
	 * This makes saveCategoryKeywords rebuild the labels from the first keyword of each group
	 * before storing the tree under "feedback".
	 */
	public static void applyServerConfig(AbstractServerRequest var0){
		synchronized(cache) {
			version = var0.groupName;
			categoryIds = var0.groupIds;
			categoryNames = var0.groupTitles;
			categories = var0.groupNode;
			categoryKeywords = var0.groupItems;
			categoryLabels = null;
			try {
				saveCategoryKeywords(categories);
			} catch (Exception var4) {
			}
		}
	}

	/**
	 * Message 0 of the tree becomes airportName, and the whole tree is stored under "airport".
	 */
	public static void saveAirport(TxNode var0) {
		synchronized(cache) {
			airportName = var0.getMessage(0);
			try {
				saveAirportData(var0);
			} catch (Exception var4) {
			}
		}
	}

	public static void saveBrandNames(TxNode var0) {
		synchronized(cache) {
			brandName = var0.getMessage(0);
			try {
				saveBrandNamesData(var0);
			} catch (Exception var4) {
			}
		}
	}

	public static void saveTrafficRuleName(String var0, TxNode var1) {
		try {
			synchronized(cache) {
				trafficRuleName = var0;
				saveTrafficRulesData(var1);
			}
		} catch (Exception var4) {
		}

	}

	/**
	 * The rules Vector layout is: 0 String, 1 int[], 2 int[], 3 byte[], 4 int[][], 5 int[]. It is
	 * stored as message 0 plus children 0 to 4 in that order, with child 3 holding one child per
	 * row of the int[][].
	 */
	public static void saveRules(Vector var0) {
		String var1 = (String)var0.elementAt(0);
		int[] var2 = (int[])var0.elementAt(1);
		int[] var3 = (int[])var0.elementAt(2);
		byte[] var4 = (byte[])var0.elementAt(3);
		int[][] var5 = (int[][])var0.elementAt(4);
		int[] var6 = (int[])var0.elementAt(5);
		TxNode var7;
		(var7 = new TxNode()).addMessage(var1);
		var7.addChild(encodeIntArray(var2));
		var7.addChild(encodeIntArray(var3));
		TxNode var8;
		(var8 = new TxNode()).binary = var4;
		var7.addChild(var8);
		var8 = new TxNode();

		for(int var9 = 0; var9 < var5.length; ++var9) {
			var8.addChild(encodeIntArray(var5[var9]));
		}

		var7.addChild(var8);
		var7.addChild(encodeIntArray(var6));
		saveWithCache("rules", var7, var0);
	}

	/**
	 * Rebuilds the same six-element layout that saveRules takes, where child 3's child count gives
	 * the number of rows. The result is cached only when a record exists, and null is returned
	 * otherwise.
	 */
	public static Vector loadRules() {
		Object var0 = null;
		if((var0 = (Vector)cache.get("rules")) != null) {
			return (Vector)var0;
		} else {
			synchronized(cache) {
				TxNode var4 = null;
				Vector var5;
				byte[] var6;
				if((var6 = readRecord("rules")) != null) {
					var4 = TxNode.parse(var6, 0);
				}

				if(var4 != null) {
					(var5 = new Vector()).addElement(var4.getMessage(0));
					var5.addElement(decodeIntArray(var4.getChild(0)));
					var5.addElement(decodeIntArray(var4.getChild(1)));
					var5.addElement(var4.getChild(2).binary);
					TxNode var7 = var4.getChild(3);
					int var2 = 0;
					if(var7.getChildCount() > 0) {
						var2 = var7.getChildCount();
					}

					int[][] var3 = new int[var2][];

					for(int var8 = 0; var8 < var2; ++var8) {
						var3[var8] = decodeIntArray(var7.getChild(var8));
					}

					var5.addElement(var3);
					var5.addElement(decodeIntArray(var4.getChild(4)));
					cache.put("rules", var5);
					var0 = var5;
				}

				return (Vector)var0;
			}
		}
	}

	public static void setCatTreeVersion(String var0) {
		saveString("cattreeversion", var0);
	}

	public static String getCatTreeVersion() {
		return readString("cattreeversion");
	}

	/**
	 * Caches a RouteNode, but loadCatTree always parses storage and builds a new RouteNode.
	 */
	public static void saveCatTree(TxNode var0) {
		saveWithCache("cattree", var0, new RouteNode(var0));
	}

	public static RouteNode loadCatTree() {
		byte[] var0;
		if((var0 = readRecord("cattree")) != null) {
			TxNode var1 = TxNode.parse(var0, 0);
			RouteNode var2 = new RouteNode(var1);
			return var2;
		} else {
			return null;
		}
	}

	public static String getAudioInventory() {
		return readString("audioinventory");
	}

	public static void setAudioInventory(String var0) {
		saveString("audioinventory", var0);
	}

	public static String getImageInventory() {
		return readString("imageinventory");
	}

	public static void setImageInventory(String var0) {
		saveString("imageinventory", var0);
	}

	/**
	 * Returns the stored messages in order, which addSearchWord keeps newest first. A missing
	 * record gives an empty Vector.
	 */
	public static Vector loadSearchWords() {
		Vector var0 = new Vector();
		TxNode var1 = null;
		byte[] var3;
		if((var3 = readRecord("searchwords")) != null) {
			var1 = TxNode.parse(var3, 0);
		}

		if(var1 != null && var1.getMessageCount() > 0) {
			for(int var2 = 0; var2 < var1.getMessageCount(); ++var2) {
				var0.addElement(var1.getMessage(var2));
			}
		}

		return var0;
	}

	/**
	 * Moves an existing word to the front or inserts a new one there. For example, ["a","b","c"]
	 * plus "b" becomes ["b","a","c"]. The list has no size limit, and the result is written to
	 * storage only.
	 */
	public static void addSearchWord(String var0) {
		if(var0 == null) {
			return;
		} else {
			Vector var1 = loadSearchWords();

			for(int var2 = 0; var2 < var1.size(); ++var2) {
				String var3;
				if((var3 = (String)var1.elementAt(var2)).equals(var0)) {
					var1.removeElementAt(var2);
					break;
				}
			}

			var1.insertElementAt(var0, 0);
			TxNode var4 = new TxNode();

			for(int var6 = 0; var6 < var1.size(); ++var6) {
				var4.addMessage((String)var1.elementAt(var6));
			}

			saveBlob("searchwords", var4);
		}
	}

	/**
	 * The cache is used only when it holds a non-empty Vector, so an empty result causes a storage
	 * read on every call. saveCities writes storage only, so a Vector already cached keeps being
	 * returned.
	 */
	public static Vector loadCities() {
		Vector var0;
		if((var0 = (Vector)cache.get("cities")) != null && var0.size() > 0) {
			return var0;
		} else {
			var0 = new Vector();
			byte[] var1 = readRecord("cities");
			parseRecords(var1, var0);
			synchronized(cache) {
				cache.put("cities", var0);
			}

			return var0;
		}
	}

	public static void saveCities(byte[] var0) {
		writeRecord("cities", var0);
	}

	public static void saveCitiesVersion(int[] var0) {
		writeRecord("citiesversion", FixedMath.intsToBytes(var0));
	}

	public static int[] loadCitiesVersion() {
		return FixedMath.bytesToInts(readRecord("citiesversion"));
	}

	/**
	 * A null or empty time base is ignored.
	 */
	public static void saveTimeBase(String var0) {
		if(var0 != null && var0.length() != 0) {
			writeRecord("timebase", var0.getBytes());
		}
	}

	private static String loadTimeBase() {
		byte[] var0;
		return (var0 = readRecord("timebase")) == null?null:new String(var0);
	}

	public static void saveServerAddress(String var0) {
		if(var0 == null) {
			return;
		} else {
			writeRecord("serveraddress", var0.getBytes());
		}
	}

	public static String getServerAddress() {
		byte[] var0;
		return (var0 = readRecord("serveraddress")) == null?null:new String(var0);
	}

	/**
	 * true selects the "Last Name" store and false selects "First Name".
	 */
	public static void saveName(String var0, boolean var1) {
		if(var0 == null) {
			return;
		} else {
			writeRecord(var1?"Last Name":"First Name", var0.getBytes());
		}
	}

	/**
	 * Returns "" for a missing record or any throwable.
	 */
	public static String loadName(boolean var0) {
		try {
			byte[] var2;
			return (var2 = readRecord(var0?"Last Name":"First Name")) == null?"":new String(var2);
		} catch (Throwable var3) {
			return "";
		}
	}

	public static void setMenuVersion(String var0) {
		saveString("menuversion", var0);
	}

	public static String getMenuVersion() {
		return readString("menuversion");
	}

	public static void saveMenuData(TxNode var0) {
		saveBlob("menudata", var0);
	}

	/**
	 * Pairs value i with message i. When no record exists, menuNames and menuIds keep their
	 * previous contents.
	 */
	public static void loadMenuData() {
		byte[] var0;
		if((var0 = readRecord("menudata")) != null) {
			TxNode var1;
			int var2 = (var1 = TxNode.parse(var0, 0)).getMessageCount();
			menuNames = new String[var2];
			menuIds = new int[var2];

			for(int var3 = 0; var3 < var2; ++var3) {
				menuIds[var3] = (int)var1.getValue(var3);
				menuNames[var3] = var1.getMessage(var3);
			}
		}

	}

	private static void saveAirportData(TxNode var0) {
		saveBytesCached("airport", TxNode.serialize(var0));
	}

	public static TxNode getAirport() {
		return TxNode.parse(loadCachedBytes("airport"), 0);
	}

	private static void saveBrandNamesData(TxNode var0) {
		saveBytesCached("brand names", TxNode.serialize(var0));
	}

	public static TxNode getBrandNames() {
		return TxNode.parse(loadCachedBytes("brand names"), 0);
	}

	/**
	 * The cache entry that saveBytesCached creates is removed right away, so the image bytes stay
	 * only in storage.
	 */
	public static void saveSplashImage(TxNode var0) {
		if(var0 == null) {
			return;
		} else {
			saveBytesCached("splashimage", var0.binary);
			cache.remove("splashimage");
		}
	}

	/**
	 * loadCachedBytes caches the bytes, which are then removed from the cache. Any failure,
	 * including one that Image.createImage raises while decoding, returns null.
	 */
	public static Image loadSplashImage() {
		try {
			byte[] var0;
			if((var0 = loadCachedBytes("splashimage")) == null) {
				return null;
			}

			cache.remove("splashimage");
			return Image.createImage(var0, 0, var0.length);
		} catch (Throwable var1) {
			return null;
		}
	}

	public static void setSplashVersion(String var0) {
		saveString("SPLASH_SCREEN_VERSION", var0);
	}

	public static String getSplashVersion() {
		return readString("SPLASH_SCREEN_VERSION");
	}

	private static void saveTrafficRulesData(TxNode var0) {
		saveBytesCached("trafficRules", TxNode.serialize(var0));
	}

	// each entry: 2-byte state, 5-byte zip, latitude and longitude as 4-byte ints, a length byte and the city name
	private static void parseRecords(byte[] var0, Vector var1) {
		if(var0 != null && var0.length > 0) {
			int var2 = 0;

			do {
				byte var3 = 0;
				String var4 = new String(var0, var2, 2);
				var2 += 2;
				String var5 = new String(var0, var2, 5);
				var2 += 5;
				int var6 = FixedMath.readIntLE(var0, var2);
				var2 += 4;
				int var7 = FixedMath.readIntLE(var0, var2);
				var2 += 4;
				var3 = var0[var2++];
				String var8 = new String(var0, var2, var3);
				var2 += var3;
				Address var9;
				(var9 = new Address()).state = var4;
				var9.name = var8;
				var9.city = var8;
				var9.latitude = var6;
				var9.longitude = var7;
				var9.zip = var5;
				var1.addElement(var9);
			} while(var2 < var0.length - 1);

		}
	}

	/**
	 * Matches by id only and reads storage on every call.
	 */
	public static boolean containsRatedPoi(PlaceRecord var0) {
		Vector var1 = loadRatedPois();
		int var2 = var1.size();

		for(int var3 = 0; var3 < var2; ++var3) {
			long var4;
			if((var4 = ((PlaceRecord)var1.elementAt(var3)).id) == var0.id) {
				return true;
			}
		}

		return false;
	}

	/**
	 * dataChanged is set even when the POI is already present and nothing is written.
	 */
	public static void addRatedPoi(PlaceRecord var0) {
		dataChanged = true;
		if(containsRatedPoi(var0)) {
			return;
		} else {
			Vector var1;
			(var1 = loadRatedPois()).addElement(var0);
			saveRecentList("Rated POIs", var1);
		}
	}

	public static Vector loadRatedPois() {
		return loadRecentList("Rated POIs");
	}

	/**
	 * The int is widened to a long and stored as 8 bytes. getForceUpgrade accepts only an 8-byte
	 * record, narrows it back to int and otherwise returns -1.
	 */
	public static void setForceUpgrade(int var0) {
		byte[] var1 = FixedMath.longToBytes(var0);
		writeRecord("Force upgrade", var1);
	}

	public static int getForceUpgrade() {
		byte[] var0 = null;
		if((var0 = readRecord("Force upgrade")) != null && var0.length == 8) {
			int var1 = (int)FixedMath.readLongLE(var0);
			return var1;
		} else {
			return -1;
		}
	}

	/**
	 * Negative times are ignored, which lets loadTime use -1 to mean that nothing is stored. true
	 * writes "time2" and false writes "time1".
	 */
	public static void saveTime(long var0, boolean var2) {
		if(var0 < 0L) {
			return;
		} else {
			int var3 = var2?2:1;
			byte[] var4 = FixedMath.longToBytes(var0);
			writeRecord(var3 == 2?"time2":"time1", var4);
		}
	}

	public static String getAudioFormat() {
		return readString("Audio format");
	}

	/**
	 * Only formats that audioMimeType recognizes are saved, and anything else leaves the stored
	 * value unchanged.
	 */
	public static void setAudioFormat(String var0) {
		String var1;
		if((var1 = audioMimeType(var0)) == null) {
			return;
		} else {
			saveString("Audio format", var1);
		}
	}

	public static String getAttributions() {
		return readString("Attributions");
	}

	public static void setAttributions(String var0) {
		saveString("Attributions", var0);
	}

	/**
	 * Matching ignores case, so "MP3" gives "audio/mpeg". Unknown names give null.
	 */
	private static String audioMimeType(String var0) {
		return var0.toLowerCase().equals("amr")?"audio/amr":(var0.toLowerCase().equals("qcp")?"audio/vnd.qcelp":(var0.toLowerCase().equals("mp3")?"audio/mpeg":null));
	}

	/**
	 * Returns -1 when the record is missing or its length is not exactly 8 bytes.
	 */
	public static long loadTime(boolean var0) {
		byte[] var1 = null;
		int var2 = var0?2:1;
		if((var1 = readRecord(var2 == 2?"time2":"time1")) != null && var1.length == 8) {
			long var3 = 0L;
			var3 = FixedMath.readLongLE(var1);
			return var3;
		} else {
			return -1L;
		}
	}

	/**
	 * Prefers the first item from navigationController.getItems(1) and falls back to the stored
	 * sample. Returns null when neither exists.
	 */
	public static TrafficSample getCurrentFix() {
		Object var0 = null;
		Vector var1 = AppController.navigationController.getItems(1);
		if(var1 != null && var1.size() > 0) {
			var0 = (TrafficSample)var1.elementAt(0);
		}

		if(var0 == null) {
			var0 = loadLatestFix();
		}

		return (TrafficSample)var0;
	}

	/**
	 * Reads the "feedback" tree, where message 0 is the version, every child except the last is
	 * one category (value 0 id, message 0 name, messages 1 onward keywords), and the last child
	 * holds the labels. For example, 4 children give 3 categories plus a label node. A null
	 * version leaves the arrays unchanged.
	 */
	public static void loadConfig() {
		categories = TxNode.parse(getFeedback(), 0);
		if(categories != null) {
			version = categories.getMessage(0);
			if(version == null) {
				return;
			}

			int var0 = categories.getChildCount() - 1;
			categoryIds = new int[var0];
			categoryNames = new String[var0];
			categoryKeywords = new String[var0][];

			int var2;
			TxNode var3;
			for(int var1 = 0; var1 < var0; ++var1) {
				var3 = categories.getChild(var1);
				categoryIds[var1] = (int)var3.getValue(0);
				categoryNames[var1] = var3.getMessage(0);
				var2 = var3.getMessageCount() - 1;
				categoryKeywords[var1] = new String[var2];

				for(int var4 = 1; var4 <= var2; ++var4) {
					categoryKeywords[var1][var4 - 1] = var3.getMessage(var4);
				}
			}

			var3 = categories.getChild(categories.getChildCount() - 1);
			var2 = var3.getMessageCount();
			categoryLabels = new String[var2];

			for(var0 = 0; var0 < var2; ++var0) {
				categoryLabels[var0] = var3.getMessage(var0);
			}

		}
	}

	public static void saveFeatureControl(TxNode var0){
		if(var0 != null) {
			saveBytesCached("FEATURE_CONTROL", TxNode.serialize(var0));
		}
	}

	/**
	 * With no labels but keywords present, label i becomes keyword 0 of group i. Otherwise the old
	 * label node, which is the last child, is removed and rebuilt from categoryLabels. In both
	 * cases the label node is appended last, which is the layout loadConfig expects.
	 */
	public static void saveCategoryKeywords(TxNode var0) {
		TxNode var1 = new TxNode();
		if(var0 != null){
			if(null == categoryLabels &&  categoryKeywords != null){
				categoryLabels=new String[categoryKeywords.length];
				for(int i=0,j=categoryLabels.length;i<j;i++){
					categoryLabels[i]=categoryKeywords[i][0];
					var1.addMessage(categoryLabels[i]);
				}
			}
			else{
				var0.removeChild(var0.getChildCount() - 1);
				for(int i=0,j=categoryLabels.length;i<j;i++){
					var1.addMessage(categoryLabels[i]);
				}
			}
			var0.addChild(var1);
			saveFeedback(TxNode.serialize(var0));
		}
	}

	/**
	 * The three color trees load in a chain, so polygon colors apply only after road colors loaded
	 * and "others" only after polygon. In each tree, message 0 is the name and the children are
	 * the entries.
	 */
	public static void loadColors() {
		TxNode var0 = TxNode.parse(loadBytes("colorroad"), 0);
		if(null != var0 && var0.getMessageCount() > 0) {
			colorRoad = var0.getMessage(0);
			RouteTuning.applyLongStyles(toRoadColorMap(var0));
			var0 = TxNode.parse(loadBytes("colorpolygon"), 0);
			if(null != var0 && var0.getMessageCount() > 0) {
				colorPolygon = var0.getMessage(0);
				RouteTuning.applyColorOverrides(toPolygonColorMap(var0));
				var0 = TxNode.parse(loadBytes("colorothers"), 0);
				if(null != var0 && var0.getMessageCount() > 0) {
					colorOthers = var0.getMessage(0);
					RouteTuning.applyColorSettings(toOthersColorMap(var0));
				}
			}
		}
	}

	/**
	 * Reads message 0 as the rule name and child 0 as the rule values. A missing record leaves
	 * both fields unchanged.
	 */
	public static void loadTrafficRules() {
		TxNode var0;
		if((var0 = TxNode.parse(loadBytes("trafficRules"), 0)) != null) {
			trafficRuleName = var0.getMessage(0);
			trafficRuleData = var0.getChild(0);
		}
	}

	/**
	 * Keys each child by value 0 and maps it to a long[] of values 1 and 2.
	 */
	private static Hashtable toRoadColorMap(TxNode var0) {
		Hashtable var1 = new Hashtable();
		if(var0 != null) {
			for(int var2 = 0; var2 < var0.getChildCount(); ++var2) {
				long[] var4 = new long[2];
				TxNode var3 = var0.getChild(var2);
				var4[0] = var3.getValue(1);
				var4[1] = var3.getValue(2);
				var1.put(new Integer((int)var3.getValue(0)), var4);
			}
		}

		return var1;
	}

	/**
	 * Keys each child by value 0 and maps it to a Long of value 1.
	 */
	private static Hashtable toPolygonColorMap(TxNode var0) {
		Hashtable var1 = new Hashtable();
		if(var0 != null) {
			for(int var2 = 0; var2 < var0.getChildCount(); ++var2) {
				TxNode var3;
				var1.put(new Integer((int)(var3 = var0.getChild(var2)).getValue(0)), new Long(var3.getValue(1)));
			}
		}

		return var1;
	}

	private static Hashtable toOthersColorMap(TxNode var0) {
		Hashtable var1 = new Hashtable();
		if(var0 != null) {
			for(int var2 = 0; var2 < var0.getChildCount(); ++var2) {
				TxNode var3;
				var1.put(new Integer((int)(var3 = var0.getChild(var2)).getValue(0)), new Long(var3.getValue(1)));
			}
		}

		return var1;
	}

	/**
	 * LookupTables.typeCodes and LookupTables.values become the same array object, so writing
	 * through either one changes both. A missing record or a tree with no values leaves them
	 * unchanged.
	 */
	public static void loadPrefConfig() {
		byte[] var0;
		if((var0 = readRecord("prefconfig")) == null) {
			return;
		} else {
			TxNode var1;
			if((var1 = TxNode.parse(var0, 0)).getValueCount() == 0) {
				return;
			} else {
				LookupTables.typeCodes = new int[var1.getValueCount()];
				LookupTables.values = LookupTables.typeCodes;

				for(int var2 = 0; var2 < LookupTables.typeCodes.length; ++var2) {
					LookupTables.typeCodes[var2] = (int)var1.getValue(var2);
				}

				iterateEntries(loadPrefData());
			}
		}
	}

	/**
	 * This is the inverse of loadPrefConfig: each type code is stored as one value.
	 */
	public static void savePrefConfig() throws Exception {
		TxNode var0 = new TxNode();

		for(int var1 = 0; var1 < LookupTables.typeCodes.length; ++var1) {
			var0.addValue((long)LookupTables.typeCodes[var1]);
		}

		saveBytesCached("prefconfig", TxNode.serialize(var0));
	}

	private static void saveFavCategoriesData(TxNode var0) throws Exception {
		saveColorRoad(TxNode.serialize(var0));
	}

	private static void savePolygonColorBlob(TxNode var0) throws Exception {
		saveColorPolygon(TxNode.serialize(var0));
	}

	private static void saveOthersColorBlob(TxNode var0) throws Exception {
		saveColorOthers(TxNode.serialize(var0));
	}

	/**
	 * Restores only airportName, brandName, categories and version. The per-category arrays are
	 * filled by loadConfig.
	 */
	public static void loadSavedState() {
		TxNode var0;
		if((var0 = getAirport()) != null && var0.getMessageCount() > 0) {
			airportName = var0.getMessage(0);
		}

		if((var0 = getBrandNames()) != null && var0.getMessageCount() > 0) {
			brandName = var0.getMessage(0);
		}

		categories = TxNode.parse(getFeedback(), 0);
		if(categories != null && categories.getMessageCount() > 0) {
			version = categories.getMessage(0);
		}

	}

	// the stored time base is "<month>-<day>-<sequence>"; the sequence restarts at 1 on another day
	public static void loadDateKey() {
		// The time base is split at its last '-'. For example, a stored value ending in "-3" whose
		// prefix equals today's key, ignoring case, keeps sequence 3. Calendar fields 2 and 5 are
		// MONTH and DAY_OF_MONTH.
		String var1 = loadTimeBase();
		String var2;
		if(var1 != null && var1.length() != 0) {
			int var0 = var1.lastIndexOf(45);
			dateKey = var1.substring(0, var0);
			var2 = AppInfo.getMonthName(Calendar.getInstance().get(2)) + "-" + AppInfo.padTwoDigits(Calendar.getInstance().get(5));
			dateSequence = Integer.parseInt(var1.substring(var0 + 1));
			if(dateKey.equalsIgnoreCase(var2)) {
				return;
			}
		} else {
			var2 = AppInfo.getMonthName(Calendar.getInstance().get(2)) + "-" + AppInfo.padTwoDigits(Calendar.getInstance().get(5));
		}

		dateKey = var2;
		dateSequence = 1;
	}

	/**
	 * Stores the two strings as messages 0 and 1 and caches the tree itself.
	 */
	public static void savePdeServer(String var0, String var1) {
		TxNode var2;
		(var2 = new TxNode()).addMessage(var0);
		var2.addMessage(var1);
		saveWithCache("pdeserver", var2, var2);
	}

	/**
	 * A missing or shorter record is replaced by 19 zero bytes, so any shorter stored counts are
	 * discarded.
	 */
	public static void loadHelpCounts() {
		helpCounts = readRecord("helpcount");
		if(helpCounts == null || helpCounts.length < 19) {
			helpCounts = new byte[19];
		}

	}

	public static void saveHelpCounts() {
		writeRecord("helpcount", helpCounts);
	}

	/**
	 * Passing false does not clear an earlier true.
	 */
	public static void setReferralCode(boolean var0) {
		if(var0) {
			writeRecord("referralcode", new byte[]{1});
		}

	}

	public static boolean hasReferralCode() {
		byte[] var0;
		if((var0 = readRecord("referralcode")) != null && var0.length == 1 && var0[0] == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A city whose name is already present is ignored. Otherwise it is appended and, past 50
	 * entries, the oldest is removed: 50 plus one new city gives 51, and removing index 0 leaves
	 * 50. The 100 limit in saveCappedList is therefore never reached here.
	 */
	public static void addCityToCache(Address var0) {
		Vector var1 = getCityCache();

		for(int var2 = 0; var2 < var1.size(); ++var2) {
			Address var3;
			if((var3 = (Address)var1.elementAt(var2)).name.equals(var0.name)) {
				return;
			}
		}

		var1.addElement(var0);
		if(var1.size() > 50) {
			var1.removeElementAt(0);
		}

		saveCappedList("citiescache", var1);
	}

	public static Vector getCityCache() {
		return loadPlaceVector("citiescache");
	}

	private static Vector loadPlaceVector(String var0) {
		byte[] var2;
		if((var2 = readRecord(var0)) == null) {
			return new Vector();
		} else {
			TxNode var3;
			int var5 = (var3 = TxNode.parse(var2, 0)).getChildCount();
			Vector var4 = new Vector(var5);

			for(int var1 = 0; var1 < var5; ++var1) {
				var4.addElement(Address.deserialize(var3.getChild(var1)));
			}

			return var4;
		}
	}

	public static void saveGpsMode(byte var0) {
		byte[] var1;
		(var1 = new byte[1])[0] = var0;
		writeRecord("gpsMode", var1);
	}

	/**
	 * Returns -1 when the record is missing or not exactly one byte long.
	 */
	public static byte getGpsMode() {
		byte[] var0;
		return (var0 = readRecord("gpsMode")) != null && var0.length == 1?var0[0]:-1;
	}

	/**
	 * Loads the rules on first use and returns 0 when no rule data exists or the index is past the
	 * value count.
	 */
	public static int getTrafficRuleValue(byte var0) {
		if(trafficRuleData == null) {
			loadTrafficRules();
		}

		return trafficRuleData != null && trafficRuleData.getValueCount() >= var0?(int)trafficRuleData.getValue(var0):0;
	}

	/**
	 * Returns null when no rule data is stored, even after a load attempt.
	 */
	public static int[] getTrafficRuleValues() {
		if(trafficRuleData == null) {
			loadTrafficRules();
		}

		if(trafficRuleData == null) {
			return null;
		} else {
			int var0 = trafficRuleData.getValueCount();
			int[] var1 = new int[var0];

			for(int var2 = 0; var2 < var0; ++var2) {
				var1[var2] = (int)trafficRuleData.getValue(var2);
			}

			return var1;
		}
	}

	public static void saveNameChanged(boolean var0) {
		try {
			if(var0) {
				writeRecord("Name changed", (new String("1")).getBytes());
			} else {
				writeRecord("Name changed", (new String("0")).getBytes());
			}
		} catch (Throwable var3) {
		}

	}

	/**
	 * Returns the stored flag and then writes "0", so a "1" is reported only once. A missing or
	 * unreadable record gives "0".
	 */
	public static String isNameChanged() {
		String var0 = "0";

		try {
			byte[] var1;
			if((var1 = readRecord("Name changed")) != null) {
				var0 = new String(var1);
			}
		} catch (Throwable var2) {
			var0 = "0";
		}

		saveNameChanged(false);
		return var0;
	}
}
