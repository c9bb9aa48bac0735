/*
 * Prefetches map tiles along a multi-part route, ahead of the caller's position, and hands batches
 * of tile keys to a single worker thread. setData rewinds the scan, and findFirstTile marks the
 * first 200 length units as already covered. Each updateRange call scans forward from the furthest
 * scanned point and queues unseen tile keys per scale. Once more than 200 keys are collected, or
 * the route end is reached, it hands the queues to the worker. The worker requests keys in chunks,
 * waits, and re-queues those still missing until all of them arrive or newer data replaces the
 * batch. All state passed between the caller and the worker goes through lock.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class TileFetcher implements Runnable {

    /**
     * The largest number of tile keys sent in one enqueueRequests call.
     */
    public static int MIN_BATCH = 20;
    /**
     * Milliseconds the worker waits on lock after each chunk. A notify from updateRange ends the
     * wait early.
     */
    public static int WAIT_MILLIS = 30000;

    /**
     * Created when the class loads, so the worker thread starts at that point.
     */
    private static TileFetcher instance = new TileFetcher();

    private Object lock;
    private SatelliteSource currentData;

    /**
     * Position where the next scanTiles begins, as (item, part, point). updateRange copies it from
     * end* before each scan.
     */
    private int startIndex;
    private int startTile;
    private int startPoint;

    /**
     * updateRange ignores caller positions before this point. It is taken from resume* at each
     * hand-off.
     */
    private int doneIndex;
    private int doneTile;
    private int donePoint;

    /**
     * Point where the current batch's running key count first passed the threshold, or end* if it
     * never did.
     */
    private int resumeIndex;
    private int resumeTile;
    private int resumePoint;

    /**
     * The furthest point scanned so far. The next scan starts here unless the caller is already
     * past it.
     */
    private int endIndex;
    private int endTile;
    private int endPoint;

    /**
     * Keys queued in the batch still being filled. Zero means the next updateRange starts with
     * fresh queues.
     */
    private int queuedCount;
    /**
     * Per-scale queues being filled. After a hand-off, readyQueues refers to the same array.
     * seenTiles holds the keys already queued per scale in this batch.
     */
    private Vector[] pendingQueues;
    private Hashtable[] seenTiles;
    private Vector[] readyQueues;
    /**
     * Four corner points, reused and returned by every computeTilePoints call.
     */
    public int[][] scratchPoints;

    public static TileFetcher getInstance() {
        return instance;
    }

    private TileFetcher() {
        lock = new Object();
        currentData = null;
        startIndex = 0;
        startTile = 0;
        startPoint = 0;
        doneIndex = 0;
        doneTile = 0;
        donePoint = 0;
        resumeIndex = 0;
        resumeTile = 0;
        resumePoint = 0;
        endIndex = 0;
        endTile = 0;
        endPoint = 0;
        queuedCount = 0;
        scratchPoints = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
        // The worker starts at once and waits in run until a batch is handed over.
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Walks the segments from the route start, skipping repeated points and summing their lengths.
     * When the sum passes 200, done and end are both set to the point after that segment: segments
     * of 120 and 90 in the first part stop it at point 2. A null item, a null parts array, a null
     * first part or a part with no points ends the walk, as does the route end, and both positions
     * then become (i, 0, 0).
     */
    private void findFirstTile() {
        int totalLen = 0;
        int i = 0;
        label20:
        while (i < currentData.getSatelliteCount()) {
            Item item = currentData.getSatellite(i);
            if (item != null && item.parts != null) {
                if (item.parts[0] == null) {
                    break;
                }
                int k = 0;
                while (true) {
                    if (k < item.parts.length) {
                        RouteData part = item.parts[k];
                        if (part == null) {
                            k++;
                            continue;
                        }
                        int pointCount = part.size();
                        int m = 0;
                        while (m < pointCount - 1) {
                            if (part.getX(m) == part.getX(m + 1) && part.getY(m) == part.getY(m + 1)) {
                                m++;
                                continue;
                            } else {
                                totalLen += FixedMath.hypot((part.getX(m) - part.getX(m + 1)), (part.getY(m) - part.getY(m + 1)));
                                if (totalLen > 200) {
                                    doneIndex = endIndex = i;
                                    doneTile = endTile = k;
                                    endPoint = donePoint = m + 1;
                                    return;
                                }
                                m++;
                            }
                        }
                        if (m != pointCount - 1) {
                            break label20;
                        }
                        k++;
                        continue;
                    }
                    break;
                }
                if (k != item.parts.length) {
                    break;
                }
                i++;
            } else {
                break;
            }
        }
        endIndex = doneIndex = i;
        endTile = doneTile = 0;
        endPoint = donePoint = 0;
    }

    /**
     * Scans forward from start*, summing segment lengths. Every 100 units, or at a part's last
     * segment, it draws a box around the stretch since the previous box point and expands the box
     * into tile keys at the part's scale. It queues each key not yet seen for which requestTile
     * returns false. Nothing is scanned when start* does not name an existing part.
     */
    private void scanTiles(int quota, int batchThreshold) {
        System.currentTimeMillis();
        // If the batch already exceeds batchThreshold, the resume point from an earlier call is
        // kept.
        boolean reachedMin = queuedCount > batchThreshold;
        int queued = 0;
        Hashtable[] seen = seenTiles;
        Vector[] queues = pendingQueues;
        int i = startIndex;
        if (startIndex < 0) {
            return;
        }
        if (startIndex >= currentData.getSatelliteCount()) {
            return;
        }
        if (currentData.getSatellite(startIndex) == null || currentData.getSatellite(startIndex).parts == null) {
            return;
        }
        if (startTile < 0 || startTile >= currentData.getSatellite(startIndex).parts.length) {
            return;
        }
        if (currentData.getSatellite(startIndex).parts[startTile] == null) {
            return;
        }
        // The box chain starts at the start point. cx and cy then move to the end of each boxed
        // stretch.
        int cx = currentData.getSatellite(startIndex).parts[startTile].getX(startPoint);
        int cy = currentData.getSatellite(startIndex).parts[startTile].getY(startPoint);
        int accumulated = 0;
        while (i < currentData.getSatelliteCount()) {
            Item item = currentData.getSatellite(i);
            if (item != null && item.parts != null && item.parts[0] != null) {
                int partIndex;
                for (partIndex = (i == startIndex) ? startTile : 0; partIndex < item.parts.length; partIndex++) {
                    RouteData part = item.parts[partIndex];
                    if (part == null) {
                        continue;
                    }
                    int pi = 0;
                    if (i == startIndex && partIndex == startTile) {
                        pi = startPoint;
                    }
                    byte flags = part.flags;
                    int ptCount = part.size();
                    for (; pi < ptCount - 1; pi++) {
                        if (part.getX(pi) != part.getX(pi + 1) || part.getY(pi) != part.getY(pi + 1)) {
                            int scale = RouteTuning.sizeStepFor(flags);
                            int halfWidth = RouteTuning.tertiaryFor((int) flags);
                            int startExtension = RouteTuning.lengthFor((int) flags);
                            int endExtension = RouteTuning.secondaryFor((int) flags);
                            accumulated += FixedMath.hypot(part.getX(pi) - part.getX(pi + 1), part.getY(pi) - part.getY(pi + 1));
                            // Request tiles once enough length has built up, or at the last segment of a part
                            if (accumulated >= 100 || pi == ptCount - 2) {
                                accumulated = 0;
                                int[][] corners = computeTilePoints(halfWidth, startExtension, endExtension, cx, cy, part.getX(pi + 1), part.getY(pi + 1));
                                cx = part.getX(pi + 1);
                                cy = part.getY(pi + 1);
                                long[] keys = ViewRegion.buildRegion(corners, scale, TileGrid.scales[scale]).expand();
                                for (int k = 0; k < keys.length; k++) {
                                    Long key = new Long(keys[k]);
                                    // seenTiles stops a key from being queued twice in one batch.
                                    // Each node carries 1235, the key and the scale, and
                                    // flushQueues reads the key back at index 1.
                                    if (!seen[scale].contains(key) && !TileManager.instance.requestTile(keys[k], scale, 1235)) {
                                        seen[scale].put(key, key);
                                        TxNode node = new TxNode();
                                        node.addValue(1235L);
                                        node.addValue(keys[k]);
                                        node.addValue((long) scale);
                                        queues[scale].addElement(node);
                                        queued++;
                                    }
                                }
                                // Records where the batch first passes batchThreshold. With
                                // threshold 100, queuedCount 90 and 15 new keys, resume becomes
                                // the point after this segment.
                                if (queuedCount + queued > batchThreshold && !reachedMin) {
                                    resumeIndex = i;
                                    resumeTile = partIndex;
                                    resumePoint = pi + 1;
                                    reachedMin = true;
                                }
                                // Stops once more than quota new keys are queued in this call.
                                // end* points just past this segment, so the next scan resumes
                                // there.
                                if (queued > quota) {
                                    endIndex = i;
                                    endTile = partIndex;
                                    endPoint = pi + 1;
                                    break;
                                }
                            }
                        }
                    }
                    // pi falls short of the last point only after the quota break or on a part
                    // with no points, so this check and the one below leave every loop.
                    if (pi != ptCount - 1) {
                        break;
                    }
                }
                if (partIndex != item.parts.length) {
                    break;
                }
                i++;
                continue;
            }
            // An invalid item stops the scan, and end moves to that item's start.
            endIndex = i;
            endTile = 0;
            endPoint = 0;
            if (!reachedMin) {
                resumeIndex = i;
                resumeTile = 0;
                resumePoint = 0;
            }
            break;
        }
        // The whole route has been scanned. end and resume both mark the route end, which makes
        // updateRange hand the batch off.
        if (i == currentData.getSatelliteCount()) {
            endIndex = i;
            resumeIndex = i;
            endTile = 0;
            resumeTile = 0;
            endPoint = 0;
            resumePoint = 0;
        }
        queuedCount += queued;
    }

    // Corners of a rectangle around the segment, extended past both ends and widened to either side
    private int[][] computeTilePoints(int outerLength, int tipEvasion, int wingspan, int fromX, int fromY, int toX, int toY) {
        // The back edge sits tipEvasion behind from and the front edge wingspan past to, both
        // along the segment. dX and dY are the unit direction scaled to outerLength, and the
        // corners lie that far to each side of the two edge points. The result is the shared
        // scratchPoints array, which the next call overwrites.
        int len = FixedMath.hypot(fromX - toX, fromY - toY);
        int cy = fromY + (fromY - toY) * tipEvasion / len;
        int cx = fromX + (fromX - toX) * tipEvasion / len;
        int perpY = toY + (toY - fromY) * wingspan / len;
        int perpX = toX + (toX - fromX) * wingspan / len;
        int span = FixedMath.hypot(perpX - cx, perpY - cy);
        int dX = outerLength * (perpX - cx) / span;
        int dY = outerLength * (perpY - cy) / span;
        scratchPoints[0][1] = perpY + dX;
        scratchPoints[0][0] = perpX - dY;
        scratchPoints[1][1] = perpY - dX;
        scratchPoints[1][0] = perpX + dY;
        scratchPoints[2][1] = cy - dX;
        scratchPoints[2][0] = cx + dY;
        scratchPoints[3][1] = cy + dX;
        scratchPoints[3][0] = cx - dY;
        return scratchPoints;
    }

    public final void setData(SatelliteSource data) {
        // Rewinds the scan to the route start and clears the queued count. Replacing currentData
        // also makes the worker abandon its current batch.
        synchronized (lock) {
            startIndex = 0;
            startTile = 0;
            startPoint = 0;
            doneIndex = 0;
            doneTile = 0;
            donePoint = 0;
            currentData = data;
            queuedCount = 0;
            if (data != null) {
                findFirstTile();
            }
        }
    }

    public final void updateRange(SatelliteSource data, int satelliteIndex, int tileIndex, int pointIndex) {
        synchronized (lock) {
            // Only positions at or after done* count, compared by item, then part, then point.
            // With done at (2,0,5), the call accepts (2,1,0) and ignores (2,0,4).
            if (satelliteIndex > doneIndex || (satelliteIndex == doneIndex && tileIndex > doneTile) || (satelliteIndex == doneIndex && tileIndex == doneTile && pointIndex >= donePoint)) {
                // end* only moves forward: the caller's position replaces it only when it is
                // further along.
                if (satelliteIndex > endIndex || (satelliteIndex == endIndex && tileIndex > endTile) || (satelliteIndex == endIndex && tileIndex == endTile && pointIndex >= endPoint)) {
                    endIndex = satelliteIndex;
                    endTile = tileIndex;
                    endPoint = pointIndex;
                }
                startIndex = endIndex;
                startTile = endTile;
                startPoint = endPoint;
                currentData = data;
                // Each batch starts with fresh queues. If the current arrays were handed to the
                // worker, new ones are made so that its batch is not emptied under it; otherwise
                // they are cleared for reuse.
                if (queuedCount == 0) {
                    if (pendingQueues == null || pendingQueues == readyQueues) {
                        pendingQueues = new Vector[TileGrid.scales.length];
                        seenTiles = new Hashtable[TileGrid.scales.length];
                        for (int i = 0; i < TileGrid.scales.length; i++) {
                            pendingQueues[i] = new Vector();
                            seenTiles[i] = new Hashtable();
                        }
                    } else {
                        for (int i = 0; i < TileGrid.scales.length; i++) {
                            pendingQueues[i].removeAllElements();
                            seenTiles[i].clear();
                        }
                    }
                }
                // Scans until more than 50 new keys are queued in this call, and records resume
                // where the batch passes 100 keys.
                scanTiles(50, 100);
                // Hand-off happens once more than 200 keys are collected or the route end is
                // reached, and data must be non-null here. done* moves to resume so that later
                // calls before it are ignored, and notify wakes the worker.
                if (queuedCount > 200 || endIndex == data.getSatelliteCount()) {
                    doneIndex = resumeIndex;
                    doneTile = resumeTile;
                    donePoint = resumePoint;
                    queuedCount = 0;
                    readyQueues = pendingQueues;
                    lock.notify();
                }
            }
        }
    }

    /** The navigator's names: the guided leg (null stops), the cursor on it, and dropping the queues. */
    public final void setSegment(SatelliteSource leg) {
        setData(leg);
    }

    public final void update(SatelliteSource leg, int segment, int part, int point) {
        updateRange(leg, segment, part, point);
    }

    public final void reset() {
        clearQueues();
    }

    /**
     * Empties the queues and seen tables in place. Positions, queuedCount and currentData are left
     * unchanged.
     */
    public final void clearQueues() {
        if (pendingQueues != null) {
            for (int i = 0; i < TileGrid.scales.length; i++) {
                pendingQueues[i].removeAllElements();
                seenTiles[i].clear();
            }
        }
        if (readyQueues != null) {
            for (int i = 0; i < readyQueues.length; i++) {
                if (readyQueues[i] != null) {
                    readyQueues[i].removeAllElements();
                }
            }
        }
    }

    /**
     * Worker loop. Under lock it snapshots the data and the ready batch, then flushes until every
     * tile has arrived or setData or updateRange replaced either one. Afterwards it clears
     * whichever is still the snapshot, so the loop waits for the next hand-off. Any Throwable goes
     * to TaskWorker.errorHandler; if it is not handled, sleepQuietly(5000) runs before the loop
     * continues.
     */
    public final void run() {
        do {
            try {
                SatelliteSource data;
                Vector[] batches;
                synchronized (lock) {
                    while (currentData == null || readyQueues == null) {
                        try {
                            lock.wait();
                        } catch (Exception e) {
                        }
                    }
                    data = currentData;
                    batches = readyQueues;
                }
                if (data == null || batches == null) {
                    continue;
                }
                // fetched holds, per scale, the nodes already requested. It is kept across
                // flushQueues calls.
                Vector[] fetched = new Vector[batches.length];
                while (data == currentData && batches == readyQueues) {
                    int remaining = flushQueues(data, batches, fetched);
                    if (remaining == 0) {
                        break;
                    }
                }
                synchronized (lock) {
                    if (currentData == data) {
                        currentData = null;
                    }
                    if (readyQueues == batches) {
                        readyQueues = null;
                    }
                }
            } catch (Throwable t) {
                boolean handled = TaskWorker.errorHandler.handle(t);
                if (!handled) {
                    FixedMath.sleepQuietly(5000L);
                }
            }
        } while (true);
    }

    /**
     * For each scale, sends the queued keys in chunks of up to MIN_BATCH, moving their nodes to
     * fetched and waiting on lock after each chunk, so 45 keys go out as 20, 20 and 5. Every
     * fetched node whose tile hasTile still reports missing then goes back into its batch queue.
     * The count of those is returned, so 0 means everything arrived. The method stops early when
     * data or batches are replaced.
     */
    private int flushQueues(SatelliteSource data, Vector[] batches, Vector[] fetched) {
        for (int i = 0; i < batches.length; i++) {
            if (currentData != data || readyQueues != batches) {
                return 0;
            }
            if (fetched[i] == null) {
                fetched[i] = new Vector();
            }
            while (batches[i] != null && batches[i].size() > 0) {
                int n;
                if (data != currentData || batches != readyQueues) {
                    break;
                }
                if (batches[i].size() < MIN_BATCH) {
                    n = batches[i].size();
                } else {
                    n = MIN_BATCH;
                }
                long[] tiles = new long[n];
                int tileScale = i;
                for (int j = 0; j < tiles.length; j++) {
                    // Nodes are taken from the front, so keys go out in queue order.
                    TxNode node = (TxNode) batches[i].elementAt(0);
                    tiles[j] = node.getValue(1);
                    batches[i].removeElementAt(0);
                    fetched[i].addElement(node);
                }
                TileManager.instance.enqueueRequests(tiles, tileScale, 1235);
                synchronized (lock) {
                    // Waits only while this batch is still current.
                    if (currentData == data && batches == readyQueues) {
                        try {
                            lock.wait(WAIT_MILLIS);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        int pending = 0;
        for (int i = 0; i < fetched.length; i++) {
            int scale = i;
            while (fetched[i] != null && fetched[i].size() > 0) {
                TxNode node = (TxNode) fetched[i].elementAt(0);
                long key = node.getValue(1);
                if (!TileManager.hasTile(key, scale)) {
                    pending++;
                    batches[i].addElement(node);
                }
                fetched[i].removeElementAt(0);
            }
        }
        return pending;
    }
}
