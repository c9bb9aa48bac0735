/*
 * Polls samples on a background thread every intervalMs and keeps them in two fixed-size ring
 * buffers: the first element of each fetch goes to the live buffer, which getItems reads newest
 * first, and the second goes to a pending buffer. Subclasses supply fetchSamples. moveUp starts
 * the worker after waiting for any earlier one to finish, moveDown stops it, and confirm and
 * cancel pause and resume it. sampleLock guards the buffers between the worker and readers.
 */
package unnamed;

import java.util.Vector;

public abstract class SampleCollector implements Runnable, ListMenu {

    //#region constants
    // constants
    public static long intervalMs = 1000L;
    public static int historyLimit = 30;
    public int totalCount;
    public int samplesTaken = 0;
    public int failureCount = 0;

    /**
     * Volatile so the worker loop sees moveDown's change.
     */
    public volatile boolean running = false;
    /**
     * True while no worker loop is running; moveUp waits on it before starting a new thread.
     */
    public boolean stopped = true;
    
    /**
     * Capacity of both rings; the arrays are sized when an instance is created, so changing this
     * static later does not resize them.
     */
    public static int bufferSize = 5;
    public TrafficSample[] liveSamples = new TrafficSample[bufferSize];
    public TrafficSample[] pendingSamples = new TrafficSample[bufferSize];
    
    /**
     * Next slot to write in the live ring; liveFull becomes true after the first wrap.
     */
    public int liveIndex = 0;
    public boolean liveFull = false;
    public int pendingIndex = 0; 
    
    public Object sampleLock = new Object();
    /**
     * Static, so shared by all instances; set once any instance stores a sample with non-zero
     * stationId and direction, and never cleared here.
     */
    private static boolean hasData = false;
    private Object pauseLock = new Object();
    private boolean paused = false;
    //#endregion

    //#region fields
    // fields
    public int lastIndex = -1;
    private Object stopLock = new Object();
    private Thread worker;
    private Object startLock = new Object();
    //#endregion
    
    //#region data
    // data
    public static boolean timestamped = false;
    public static int[] weights = { 1, 1, 1 };
    //#endregion

    //#region collection
    // collection
    public abstract TrafficSample[] fetchSamples() throws Exception;
    //#endregion

    //#region lifecycle
    // lifecycle
    public void moveUp() {
        if (!this.running) {
            // Checks every second until the old worker's finally block sets stopped or clears
            // worker.
            while (!this.stopped && this.worker != null) {
                try {
                    synchronized (this.stopLock) {
                        this.stopLock.wait(1000);
                    }
                } catch (Exception e) {
                }
            }

            if (this.worker == null) {
                // Checked again under startLock so two callers cannot both start a thread.
                synchronized (this.startLock) {
                    if (this.worker == null) {
                        this.running = true;
                        this.worker = new Thread(this);
                        this.worker.start();
                    }
                }
            }
        }
    }

    public void moveDown() {
        // Clearing paused and notifying wakes a paused worker, so it sees running false and exits.
        this.running = false;
        synchronized (this.pauseLock) {
            this.paused = false;
            this.pauseLock.notifyAll();
        }
    }
    //#endregion

    //#region list
    // list
    public final Vector getItems(int n) {
        // n == 1 asks only for the newest loaded sample
        boolean single = (n == 1) ? true : false;
        Vector results = new Vector();

        synchronized (this.sampleLock) {
            // Reads newest to oldest: with bufferSize 5 and liveIndex 2 after a wrap, the slot
            // order is 1, 0, 4, 3, 2. Unloaded samples are skipped, and n == 1 returns after the
            // first loaded one.
            for (int i = this.liveIndex - 1; i >= 0; i--) {
                TrafficSample placemarkRecord = this.liveSamples[i];
                if (!placemarkRecord.loaded) {
                    continue;
                }

                results.addElement(placemarkRecord);
                if (single) {
                    return results;
                }
            }

            if (this.liveFull) {
                for (int i = bufferSize - 1; i >= this.liveIndex; i--) {
                    TrafficSample placemarkRecord = this.liveSamples[i];
                    if (!placemarkRecord.loaded) {
                        continue;
                    }

                    results.addElement(placemarkRecord);
                    if (single) {
                        return results;
                    }
                }
            }
        }

        return results;
    }
    //#endregion

    //#region worker
    // worker
    public void run() {
        long delta = 0;
        try {
            this.stopped = false;

            while (this.running) {
                synchronized (this.pauseLock) {
                    // The loop waits again after any wake-up while paused is still set by confirm.
                    while (this.paused) {
                        try {
                            this.pauseLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // Checked again after a pause, because moveDown may have run meanwhile.
                if (!this.running) {
                    break;
                }

                // An exception anywhere in a cycle skips the rest of that cycle, including its
                // sleep, and the loop continues.
                try {
                    // timestamp
                    long start = System.currentTimeMillis();
                    TrafficSample placemarkRecord = null;
                    TrafficSample placemarkRecordNext = null;

                    // fetch
                    TrafficSample[] responses = this.fetchSamples();

                    // use
                    if (responses != null) {
                        // A non-null result is read as at least two entries: the live sample
                        // first, then the pending one.
                        placemarkRecord = responses[0];
                        placemarkRecordNext = responses[1];
                    }

                    // store
                    if (placemarkRecordNext != null) {
                        synchronized (this.sampleLock) {
                            // The pending ring overwrites its oldest slot and keeps no full flag.
                            this.pendingSamples[this.pendingIndex++] = placemarkRecordNext;
                            if (this.pendingIndex >= bufferSize) {
                                this.pendingIndex = 0;
                            }
                        }
                    }

                    if (placemarkRecord != null) {
                        synchronized (this.sampleLock) {
                            this.addSample(placemarkRecord);
                        }
                    }

                    // sleep
                    delta = System.currentTimeMillis() - start;
                    // A fetch that took 300 ms leaves a sleep of 700 ms; one that took 1000 ms or
                    // more starts the next fetch at once.
                    long wait = (delta < intervalMs) ? intervalMs - delta : 0;

                    if (wait > 0) {
                        FixedMath.sleepQuietly(wait);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs on every exit: it clears worker, marks stopped and wakes moveUp callers waiting
            // on stopLock.
            this.worker = null;
            this.stopped = true;

            synchronized (this.stopLock) {
                this.stopLock.notifyAll();
            }
        }
    }
    //#endregion

    //#region add
    // add
    public final void addSample(TrafficSample s) {
        if (timestamped) {
            // In timestamp mode the id is replaced by the current time in tens of milliseconds,
            // minus 5.
            s.id = (System.currentTimeMillis() / 10) - 5;
        }

        // The previous slot wraps, so liveIndex 0 reads slot bufferSize-1. A sample is stored only
        // if its id is strictly greater than that slot's; an equal or older one is dropped and the
        // index does not move.
        TrafficSample last = this.liveSamples[((this.liveIndex == 0) ? bufferSize : this.liveIndex) - 1];
        if (last == null || s.id > last.id) {
            this.liveSamples[this.liveIndex] = s;

            this.liveIndex += 1;
            // Wraps back to slot 0 after the last slot is written.
            if (this.liveIndex >= bufferSize) {
                this.liveFull = true;
                this.liveIndex = 0;
            }

            if (!hasData && s.stationId != 0 && s.direction != 0) {
                hasData = true;
            }
        }
    }
    //#endregion

    //#region accessors
    // accessors
    public final int getCount() {
        return this.lastIndex;
    }

    public final boolean contains(TrafficSample s) {
        return false;
    }

    public final int getSelectedIndex() {
        return this.samplesTaken;
    }

    public final void setIndex(int n) {
    }

    public final RouteCursor getOwner() {
        return null;
    }
    //#endregion

    //#region commit
    // commit
    public void confirm() {
        // The pause takes effect at the top of the worker's next loop, not during a fetch.
        synchronized (this.pauseLock) {
            this.paused = true;
        }
    }

    public void cancel() {
        synchronized (this.pauseLock) {
            this.paused = false;
            this.pauseLock.notifyAll();
        }
    }
    //#endregion

    //#region state
    // state
    public final boolean hasSelection() {
        return false;
    }

    public final boolean isEmpty() {
        if (!hasData) {
            return true;
        }

        return false;
    }
    //#endregion

    //#region container
    // container
    public abstract int getCursor();
    //#endregion

}
