package unnamed;

import java.util.Vector;

/**
 * Background thread that queues records and sends them in batches with request code 199.
 * After sending a batch, waits for a response or a timeout before sending the next batch.
 * Entries beyond MAX_QUEUE are handed to the TileManager.
 */
public final class BatchSender extends AbstractServerRequest implements Runnable {
    public static int BATCH_SIZE = 30;
    public static int MAX_SKIPS = 9;
    public static int MAX_QUEUE = 40;

    // Entries parsed from a server response, available while it is dispatched
    public Vector pendingEntries = new Vector();
    public Vector pendingTypes = new Vector();

    // Send queue
    private Vector queue = new Vector();
    private Object queueLock = new Object();
    private Object wakeLock = new Object();
    private Object sendLock = new Object();
    private boolean running = false;

    public BatchSender(final ResponseHandler _callback, final AppInfo _serverUrl) {
        super(_callback, _serverUrl);
        this.running = true;
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Main loop: drain the queue in batches and send each batch.
     */
    public final void run() {
        try {
            while (running) {
                // Wait for items
                while (queue.size() == 0 && running) {
                    try {
                        synchronized (queueLock) {
                            if (queue.size() == 0) queueLock.wait();
                        }
                    } catch (Exception ex) { }
                }

                // Drain batch
                while (queue.size() > 0 && running) {
                    // Collect batch entries
                    Vector batch = new Vector();
                    int extra = 0;
                    int added = 0;

                    synchronized (queueLock) {
                        try {
                            int toTake = queue.size() > BATCH_SIZE ? BATCH_SIZE : queue.size();
                            for (int i = toTake - 1; i >= 0; i--) {
                                TxNode entry = (TxNode) queue.lastElement();
                                long type = entry.getValue(0);

                                // Entries of types 1239, 1241 and 1242 are only batched with each other
                                if (type == 1239L || type == 1241L || type == 1242L) {
                                    if (i == toTake - 1) {
                                        extra = 1;
                                    } else if (extra == 0 || added > MAX_SKIPS) {
                                        break;
                                    }
                                    added++;
                                } else {
                                    if (extra != 0) break;
                                }
                                batch.addElement(entry);
                                queue.removeElementAt(queue.size() - 1);
                            }
                        } catch (Exception ex) { }
                    }

                    if (!running) break;

                    try {
                        TxNode[] reqData = new TxNode[batch.size()];
                        for (int i = 0; i < batch.size(); i++) {
                            reqData[i] = (TxNode) batch.elementAt(i);
                        }
                        sendRequestFull(199, null, reqData, null, 0);
                    } catch (Exception ex) { }

                    if (!running) break;

                    // Wait for a response or timeout
                    synchronized (wakeLock) {
                        try { wakeLock.wait(10000L); } catch (Exception ex) { }
                    }
                }
            }
        } catch (Throwable e) {
            TaskWorker.errorHandler.handle(e);
        }
    }

    /**
     * Add entries to the send queue.
     */
    private void enqueue(final Vector entries) {
        if (entries == null || entries.size() == 0) return;
        TxNode overflow = null;

        synchronized (queueLock) {
            for (int i = 0; i < entries.size(); i++) {
                queue.addElement(entries.elementAt(i));
            }
            int size = queue.size();
            if (size > MAX_QUEUE) {
                // Remove the oldest entries beyond the limit
                overflow = new TxNode();
                int toRemove = size - MAX_QUEUE;
                for (int i = 0; i < toRemove; i++) {
                    overflow.addChild((TxNode) queue.elementAt(0));
                    queue.removeElementAt(0);
                }
            }
        }

        if (overflow != null) {
            TileManager.instance.acknowledge(overflow);
        }

        // Wake up the send thread
        synchronized (queueLock) {
            queueLock.notify();
        }
    }

    /**
     * Handle a completed batch response from the server.
     * Parses the response entries and dispatches them via the callback.
     */
    public final int handleResponse(final TxNode response, final TxNode originalRequest) throws Exception {
        synchronized (sendLock) {
            pendingEntries.removeAllElements();
            pendingTypes.removeAllElements();

            for (int i = 0; i < response.getChildCount(); i++) {
                TxNode entry = response.getChild(i);
                int type = (int) entry.getValue(0);

                if (type == 1239 || type == 1241 || type == 1242) {
                    long val1 = entry.getValue(1);
                    long val2 = entry.getValue(2);
                    int val3 = (int) entry.getValue(3);

                    if (type == 1239 || type == 1241) {
                        TimedBuffer buf = new TimedBuffer();
                        buf.timestamp = TileGrid.tileKeyFor(val1, val2, val3,
                            TimedBuffer.THRESHOLDS[val3]);
                        buf.size = val3;
                        buf.data = entry.binary;
                        pendingEntries.addElement(buf);
                    } else if (type == 1242) {
                        TileData zone = TileData.fromRecord(entry);
                        pendingEntries.addElement(zone);
                    }
                } else {
                    TileGrid tile = new TileGrid();
                    tile.origin = entry.getValue(1);
                    tile.scale = (int) entry.getValue(2);
                    tile.rawData = entry.binary;
                    pendingEntries.addElement(tile);
                }

                pendingTypes.addElement(new Integer(type));
            }

            // Dispatch parsed entries via callback
            super.callback.onFailure(originalRequest, 0);

            // Clear dispatch lists
            pendingEntries.removeAllElements();
            pendingTypes.removeAllElements();
        }
        return 0;
    }

    /**
     * Public entry point for enqueueing.
     */
    public final void enqueueAll(final Vector entries) {
        this.enqueue(entries);
    }

    /**
     * Drain the pending queue: move all queued entries into
     * a new TxNode and clear the queue. Returns null if empty.
     * The node is also handed to the TileManager.
     */
    public final TxNode drainQueue() {
        TxNode batch = null;
        synchronized (queueLock) {
            if (queue.size() == 0) return null;
            batch = new TxNode();
            for (int i = 0; i < queue.size(); i++) {
                batch.addChild((TxNode) queue.elementAt(i));
            }
            queue.removeAllElements();
        }
        TileManager.instance.acknowledge(batch);
        return batch;
    }

    /**
     * Processes the response, hands a valid request to the TileManager
     * and wakes the send thread.
     */
    public final void processResponse(final TxNode response, final TxNode request, final int code, final boolean valid) throws Exception {
        super.processResponse(response, request, code, valid);

        if (request != null && valid) {
            TileManager.instance.acknowledge(request);
        }

        // Signal the send thread to continue
        synchronized (wakeLock) {
            wakeLock.notify();
        }
    }
}
