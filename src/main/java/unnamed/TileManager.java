/*
 * Caches map tiles and queues their network requests. A single instance runs a background thread
 * that hands batches of request nodes to a data handler or a renderer. Static caches keep parsed
 * TileGrid objects and empty-tile markers, keyed by the raw tile key. Three ObjectStore instances
 * keep raw bytes under a key that also encodes the level. Requests are filtered against what is
 * already held and against a 30-second record of recent requests. acknowledge resets that record
 * so a tile can be requested again. init must run first, because it supplies the stores and starts
 * the thread.
 */
package unnamed;

import java.util.Vector;

/**
 * Each request node starts with one of these codes; enqueue writes it, run routes a batch by the
 * code of its first node, and acknowledge reads it back.
 */
public final class TileManager implements Runnable {
    // TxNode identifier codes
    private static final int TILE_REQUEST_INLINE_TIME = 1240;
    private static final int TILE_REQUEST_BATCH_TIME = 1239;
    /**
     * Only acknowledge handles this code; enqueue queues nothing for it, because it matches
     * neither branch that records a request.
     */
    private static final int TILE_REQUEST_TIME = 1238;
    private static final int TILE_REQUEST = 1234;
    private static final int TILE_REQUEST_DELETE = 1235;
    private static final int TILE_REQUEST_SKIP = 1241;

    private static final int TILE_REQUEST_TIMESTAMP = 1242;

    /**
     * Five minutes in milliseconds; timed tile data older than this is no longer returned or held
     * back from requests.
     */
    public static int maxTileAge = 5 * 60 * 1000;

    /**
     * Read once, when timedTiles is created during class initialisation.
     */
    public static int cacheCapacity = 64;
    public static LruCache loadedTiles;
    public static LruCache emptyTiles;
    private LruCache requestTimes = new LruCache(256);  // request timestamps
    private LruCache batchTimes = new LruCache(128); // data block request timestamps
    /**
     * TileData keyed by TileGrid.offsetKey of key and level, so the same key at two levels is kept
     * as two entries.
     */
    public static LruCache timedTiles = new LruCache(cacheCapacity); // cached tile data

    /**
     * Store for tiles cached for good, filled by cacheTile when temporary is false.
     */
    public static ObjectStore memoryStore;
    /**
     * Store for tiles cached with temporary set; releasePreview empties it, and getTile reads it
     * before memoryStore.
     */
    public static ObjectStore pendingStore;
    /**
     * Store for TimedBuffer payloads, written by saveTileData and read by loadTileData.
     */
    public static ObjectStore tileStore;

    public static TileManager instance = new TileManager();
    /**
     * Replaced with a fresh Vector by run under queueLock, so producers must add only while
     * holding that lock, as enqueueRequests does.
     */
    private Vector queue = new Vector();
    private Object queueLock = new Object();

    // stored in emptyTiles for tiles that have no data
    private static Object emptyMarker = new Object();

    private TileManager() {
    }

    public static void init(ObjectStore memoryStore, ObjectStore pendingStore, ObjectStore tileStore) {
        initCaches();
        TileManager.memoryStore = memoryStore;
        TileManager.pendingStore = pendingStore;
        TileManager.tileStore = tileStore;

        Thread t = new Thread(instance);
        t.start();
    }

    public static void initCaches() {
        loadedTiles = new LruCache(16);
        emptyTiles = new LruCache(128);
    }

    /**
     * Drops the parsed tiles: they are keyed without their level, so they are stale once the level changes.
     * The empty tiles' marks stay: their stored data (one byte) is no tile getTile could parse.
     */
    public static void invalidate() {
        loadedTiles.clear();
    }

    public static void clearAll() {
        memoryStore.clear();
        pendingStore.clear();
        tileStore.clear();

        loadedTiles.clear();
        emptyTiles.clear();
    }

    /**
     * Folds the level into the key and boxes it, so the stores keep separate entries per level.
     */
    private static Object makeKey(long key, int level) {
        key = TileGrid.offsetKey(key, level);

        return new Long(key);
    }

    public static void saveTileData(TimedBuffer buffer) {
        // A TimedBuffer carries the tile origin in timestamp and the level in size, the same
        // layout loadTileData builds.
        Object key = makeKey(buffer.timestamp, buffer.size);

        // The first write for a key stays; later buffers for the same tile and level are dropped.
        if (!tileStore.contains(key)) {
            tileStore.write(key, buffer.data);
        }
    }

    public static void cacheTile(TileGrid raw, boolean temporary) {
        // A tile with no groups and at most one byte of raw data counts as empty. It is marked
        // under its raw origin, so the mark covers every level, and its bytes are still written to
        // a store below.
        if ((raw.groups == null || raw.groups.length == 0) && (raw.rawData == null || raw.rawData.length <= 1)) {
            // raw data is empty

            if (!emptyTiles.containsKey(raw.origin)) {
                emptyTiles.put(raw.origin, emptyMarker);
            }
        }

        Object key = makeKey(raw.origin, raw.scale);

        // A key already held in either store is not written again, so a tile cached for good is
        // never moved into pendingStore, and the other way round.
        if (!memoryStore.contains(key) && !pendingStore.contains(key)) {
            if (temporary) {
                pendingStore.write(key, raw.rawData);
            } else {
                memoryStore.write(key, raw.rawData);
            }
        }
    }

    /**
     * Replaces an existing entry for the same tile and level, otherwise adds one.
     */
    public static void putTimed(TileData data) {
        long key = TileGrid.offsetKey(data.key, data.level);

        if (timedTiles.containsKey(key)) {
            timedTiles.replace(key, data);
        } else {
            timedTiles.put(key, data);
        }
    }

    public static TileData getTimed(long key, int level) {
        key = TileGrid.offsetKey(key, level);
        TileData data;

        if ((data = (TileData)timedTiles.get(key)) != null) {
            // An entry at most maxTileAge old is returned. An older entry stays in the cache but
            // reads as null, which makes callers fetch it again.
            if (System.currentTimeMillis() - data.timestamp <= maxTileAge) {
                return data;
            }
        }
        return null;
    }

    public static void clearTimed() {
        timedTiles.clear();
    }

    /** Drops the tiles kept only for a while, such as those of the route preview. */
    public static void releasePreview() {
        pendingStore.clear();
    }

    /**
     * Returns a buffer even when the store has nothing, in which case data is null; the caller
     * must check it.
     */
    public static TimedBuffer loadTileData(long origin, int level) {
        Object key = makeKey(origin, level);
        byte[] data = tileStore.read(key);

        TimedBuffer timed = new TimedBuffer();
        timed.timestamp = origin;
        timed.size = level;
        timed.data = data;

        return timed;
    }

    /**
     * Returns the shared empty marker, a parsed TileGrid, or null when nothing is held. Checks go
     * in order: empty marks, parsed tiles, pendingStore, then memoryStore. Callers tell a real
     * tile from the marker with instanceof.
     */
    public static Object getTile(long key, int level) {
        Object loadedTile;

        if ((loadedTile = emptyTiles.get(key)) != null) {
            return loadedTile;
        }
        if ((loadedTile = (TileGrid)loadedTiles.get(key)) != null) {
            return loadedTile;
        }

        Object storeKey = makeKey(key, level);
        byte[] data;
        data = pendingStore.read(storeKey);

        if (data == null) {
            data = memoryStore.read(storeKey);
        }
        if (data != null) {
            // The parse is given the tile's centre, derived from the key, level and that level's
            // density, so the parsed TileGrid can place its contents.
            int density = TileGrid.scales[level];

            TileGrid tile = TileGrid.parse(data, (int)TileGrid.tileCenterX(key, level, density), (int)TileGrid.tileCenterY(key, level, density));
            tile.origin = key;
            tile.scale = level;
            // Cached under the raw key only, so the next getTile for this key returns it at any
            // level until invalidate clears it.
            loadedTiles.put(tile.origin, tile);
            return tile;
        }
        return null;
    }

    public final void enqueueRequests(long[] keys, int level, int code) {
        boolean hasQueued = false;

        // Keeps the lock for the whole batch, so run cannot swap the queue halfway through the
        // loop. The thread is woken only if at least one node was queued.
        synchronized (queueLock) {
            for (int i = 0; i < keys.length; ++i) {
                if (enqueue(keys[i], level, code)) {
                    hasQueued = true;
                }
            }
            if (hasQueued) {
                queueLock.notify(); // wake from sleep for new tile requests
            }
        }
    }

    public static boolean hasTile(long key, int level) {
        Object storeKey = makeKey(key, level);
        // A parsed tile counts for any level, while the stores are checked per level; empty marks
        // are not consulted.
        if (!loadedTiles.containsKey(key)) {
            if (!memoryStore.contains(storeKey) && !pendingStore.contains(storeKey)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Changes no state. Returns true when no request is needed, either because the tile is held
     * (checked only for the two plain request codes) or because it was requested within the last
     * 30 seconds.
     */
    public final boolean requestTile(long key, int level, int code) {
        Object storeKey = makeKey(key, level);

        if (code == TILE_REQUEST || code == TILE_REQUEST_DELETE) {
            if (emptyTiles.containsKey(key) || loadedTiles.containsKey(key) || memoryStore.contains(storeKey) || pendingStore.contains(storeKey))
            {
                return true;
            }
        }
        return isRecent(key, level, requestTimes);
    }

    /**
     * Returns true and appends a request node only when the tile is not already held and was not
     * asked for within 30 seconds. The check depends on the code: parsed tiles, empty marks and
     * both stores for plain requests, tileStore for batch requests, and a fresh timed entry for
     * timestamp requests.
     */
    private boolean enqueue(long key, int level, int code) {
        Object storeKey = makeKey(key, level);

        if (code == TILE_REQUEST || code == TILE_REQUEST_DELETE) {
            if (emptyTiles.containsKey(key) || loadedTiles.containsKey(key) || memoryStore.contains(storeKey) || pendingStore.contains(storeKey)) {
                return false;
            }
        }
        else if (code == TILE_REQUEST_BATCH_TIME) {
            if (tileStore.contains(storeKey)) {
                return false;
            }
        } else if (code == TILE_REQUEST_TIMESTAMP) { // handle request with timestamp
            long timedKey = TileGrid.offsetKey(key, level);

            TileData data;
            if ((data = (TileData)timedTiles.get(timedKey)) != null) {
                // Strictly less than maxTileAge, so an entry exactly that old is requested again.
                if (System.currentTimeMillis() - data.timestamp < maxTileAge) {
                    return false;
                }
            }
        }

        // skip keys that were requested within the last 30 seconds
        boolean requested = false;
        // Default grid size, used for coordinate codes unless the level's own THRESHOLDS entry
        // replaces it below.
        int threshold = 128;

        if (code == TILE_REQUEST || code == TILE_REQUEST_DELETE || code == TILE_REQUEST_INLINE_TIME || code == TILE_REQUEST_SKIP || code == TILE_REQUEST_TIMESTAMP) {
            // Batch requests keep their times in batchTimes and all other codes in requestTimes,
            // so each kind has its own 30-second window.
            requested = markRequested(key, level, requestTimes);
        }
        else if (code == TILE_REQUEST_BATCH_TIME) {
            threshold = TimedBuffer.THRESHOLDS[level];

            requested = markRequested(key, level, batchTimes);
        }

        // Covers both a recent request and any code outside the lists above.
        if (!requested) {
            return requested;
        }

        TxNode requestNode = new TxNode();
        requestNode.addValue(code);

        // Coordinate codes send x and y derived from the key at the threshold, giving a node of
        // code, x, y, level. Plain requests send code, key, level. acknowledge reads the values
        // back at the same positions.
        if (code == TILE_REQUEST_BATCH_TIME || code == TILE_REQUEST_INLINE_TIME || code == TILE_REQUEST_SKIP || code == TILE_REQUEST_TIMESTAMP) {
            if (code == TILE_REQUEST_INLINE_TIME || code == TILE_REQUEST_SKIP || code == TILE_REQUEST_TIMESTAMP) {
                threshold = TimedBuffer.THRESHOLDS[level];
            }

            long px2 = TileGrid.xFromKey(key, threshold);
            long py2 = TileGrid.yFromKey(key, threshold);
            // -- these are also the x and y values copied in TileManager.acknowledge() --
            requestNode.addValue(px2);
            requestNode.addValue(py2);
        } else {
            requestNode.addValue(key);
        }
        requestNode.addValue(level);

        queue.addElement(requestNode);
        return requested;
    }

    public final void run() {
        while (true) {
            try {
                Vector local = null;
                synchronized (queueLock) {
                   // wait for data to handle
                    if (queue.size() == 0) {
                        // Sleeps up to 30 seconds when idle; enqueueRequests wakes it early.
                        try {
                            queueLock.wait(30000);
                        } catch (InterruptedException iex) {
                        }
                    }
                    if (queue.size() > 0) {
                        // Takes the whole pending list and leaves an empty one, so new requests
                        // can queue while this batch is handled outside the lock.
                        local = queue;
                        queue = new Vector();
                    }
                }

                // process array
                if (local != null && local.size() > 0) {
                    // The first node's code routes the entire batch. Batch-time requests go to the
                    // shared context's handler, and everything else goes to the tile renderer. A
                    // batch whose handler is null is dropped.
                    TxNode request = (TxNode)local.firstElement();
                    long requestCode = request.getValue(0);

                    if (requestCode == TILE_REQUEST_BATCH_TIME) {
                        if (SharedContext.getInstance().handler != null) {
                            SharedContext.getInstance().handler.handle(local, 0);
                        }
                        continue;
                    }

                    if (MapDataLoader.getInstance().tileRenderer != null) {
                        MapDataLoader.getInstance().tileRenderer.handle(local, 0);
                    }
                }
            } catch (java.lang.Throwable e) {
                // Errors are reported and the loop goes on, so one bad batch does not stop the
                // thread.
                System.out.println("TileManager - run() - exc: " + e.getMessage());
                TaskWorker.errorHandler.handle(e);
            }
        }
    }

    // Decode raw tile data into loaded tiles, marking tiles without data as empty

    public static void decodeTiles(Vector tiles) throws Exception {
        for (int count = 0; count < tiles.size(); count++) {
            TileGrid tile = (TileGrid)tiles.elementAt(count);

            // Uses the same one-byte cutoff as cacheTile: longer data is parsed and cached,
            // anything else is marked empty so later requests skip it.
            if (tile.rawData != null && tile.rawData.length > 1) {
                int density = TileGrid.scales[tile.scale];

                TileGrid parsed = TileGrid.parse(tile.rawData, (int)TileGrid.tileCenterX(tile.origin, tile.scale, density), (int)TileGrid.tileCenterY(tile.origin, tile.scale, density));
                parsed.origin = tile.origin;
                parsed.scale = tile.scale;
                loadedTiles.put(parsed.origin, parsed);
            } else {
                // avoid further requests
                emptyTiles.put(tile.origin, emptyMarker);
            }
        }
    }

    // Collects level 1 tiles, falling back to level 0 when more of those are available
    public final Vector fetchTiles(long origin, long range, int level) {
        // Prefers level 1. When fewer than 9 tiles are found it also tries level 0 and keeps
        // whichever list is longer. Example: 4 at level 1 and 6 at level 0 returns the level 0
        // list. Each collectTiles call also queues the tiles missing at its level.
        Vector tiles = collectTiles(origin, range, 1);
        if (tiles.size() < 9) {
            Vector tiles2 = collectTiles(origin, range, 0);
            if (tiles2.size() > tiles.size()) {
                tiles = tiles2;
            }
        }
        return tiles;
    }

    private Vector collectTiles(long origin, long range, int level) {
        Vector tiles = new Vector(); // cached tiles

        try {
            // Only TileGrid results are collected, so empty markers and tiles not yet loaded are
            // left out.
            long[] neighbours = TileGrid.neighborTiles(origin, range, level);

            try {
                if (neighbours != null) {
                    for (int count = 0; count < neighbours.length; ++count) {
                        Object current;
                        if ((current = getTile(neighbours[count], level)) instanceof TileGrid) {
                            tiles.addElement(current);
                        }
                    }
                    // When any neighbour is missing the whole array is passed on, and enqueue
                    // skips the tiles already held.
                    if (tiles.size() != neighbours.length) {
                        enqueueRequests(neighbours, level, TILE_REQUEST);
                    }
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        return tiles;
    }

    /**
     * True only when the tile's last request time is within 30 seconds. A time reset to 0 by
     * acknowledge always reads as old.
     */
    private static boolean isRecent(long key, int level, LruCache map) {
        key = TileGrid.offsetKey(key, level);

        long time = System.currentTimeMillis();
        Long value;

        if ((value = (Long)map.get(key)) == null) {
            return false;
        }
        else if (time - value > 30000) { // 30 seconds
            return false;
        }
        return true;
    }

    /**
     * Records the current time and returns true when the tile has no entry or its entry is over 30
     * seconds old. Example: with entries at t=0, a call at t=10000 returns false and one at
     * t=40000 stores 40000 and returns true.
     */
    private static boolean markRequested(long key, int level, LruCache map) {
        key = TileGrid.offsetKey(key, level);

        long time = System.currentTimeMillis();
        Long value;

        if ((value = (Long)map.get(key)) == null) {
            map.put(key, new Long(time));
            return true;
        }

        else if (time - value > 30000) { // 30 seconds
            map.replace(key, new Long(time));
            return true;
        } else {
            return false;
        }
    }

    // Resets the request timestamps of acknowledged requests
    public final void acknowledge(TxNode message) {
        // Needs a first child holding the request blocks; an empty or missing list is ignored.
        if (message == null || message.getChildCount() == 0 || message.getChild(0).getChildCount() == 0) {
            return;
        }
        TxNode requests = message.getChild(0);
        TxNode block;

        for (int i = 0; i < requests.getChildCount(); i++) {
            // Each block is handled on its own, so a malformed block is skipped without stopping
            // the rest.
            try {
            block = requests.getChild(i);

            int type = (int)block.getValue(0);

            if (type == TILE_REQUEST_TIME || type == TILE_REQUEST) {
                long key = block.getValue(1);
                int level = (int)block.getValue(2);

                long timedKey = TileGrid.offsetKey(key, level);
                // A zero time makes isRecent and markRequested treat the tile as never requested,
                // so it can be queued again at once.
                requestTimes.replace(timedKey, new Long(0)); // clear request
            } else if (type == TILE_REQUEST_BATCH_TIME) {
                long px = block.getValue(1);
                long py = block.getValue(2);
                int level = (int)block.getValue(3);
                int threshold = TimedBuffer.THRESHOLDS[level];

                // Rebuilds the tile key from the coordinates enqueue sent, using the same
                // per-level threshold, so the reset hits the entry markRequested wrote.
                long key = TileGrid.tileKeyFor(px, py, level, threshold);
                long timedKey = TileGrid.offsetKey(key, level);

                batchTimes.replace(timedKey, new Long(0)); // clear request
            } else if (type == TILE_REQUEST_INLINE_TIME || type == TILE_REQUEST_SKIP || type == TILE_REQUEST_TIMESTAMP) {
                long px = block.getValue(1);
                long py = block.getValue(2);
                int level = (int)block.getValue(3);
                int threshold = TimedBuffer.THRESHOLDS[level];

                // These codes use the same per-level threshold as in enqueue but clear
                // requestTimes, where their requests were recorded.
                long key = TileGrid.tileKeyFor(px, py, level, threshold);
                long timedKey = TileGrid.offsetKey(key, level);

                requestTimes.replace(timedKey, new Long(0)); // clear request
            }
            } catch (Exception e) {
            }
        }
    }
}
