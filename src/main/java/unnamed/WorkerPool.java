/*
 * Runs queued TaskListener jobs on a fixed number of TaskWorker threads started by the
 * constructor. enqueue appends a job to the pending FIFO and wakes one idle worker, marking it
 * busy; workers take jobs with dequeue and list themselves again through markIdle. pendingLock and
 * idleLock guard the two vectors separately.
 */
package unnamed;

import java.util.Vector;

public final class WorkerPool {

    //#region fields
    // fields
    public Vector pending = new Vector();
    public Vector idle = new Vector();
    private Object pendingLock = new Object();
    private Object idleLock = new Object();
    private Vector workers = new Vector();
    private int workerCount;
    //#endregion

    //#region constructor
    // constructor
    public WorkerPool(int workerCount) {
        this.workerCount = workerCount;
        for (int i = 0; i < workerCount; i++) {
            TaskWorker t = new TaskWorker(this, i);
            this.workers.addElement(t);

            Thread n = new Thread(t);
            n.start();
        }
    }
    //#endregion

    //#region state
    // state
    public final boolean allIdle() {
        // True only when the queue is empty and at least workerCount workers are idle; with
        // workerCount 0 the idle list is empty, so the result is false.
        boolean idle = true;
        if (!this.pending.isEmpty()) {
            idle = false;
        }
        if (this.idle.isEmpty()) {
            idle = false;
        }
        if (this.idle.size() < this.workerCount) {
            idle = false;
        }
        return idle;
    }
    //#endregion

    //#region lifecycle
    // lifecycle
    public final void shutdown() {
        for (int i = 0; i < this.workers.size(); i++) {
            TaskWorker w = (TaskWorker) this.workers.elementAt(i);
            w.stop();
        }
    }

    public final void clearPending() {
        synchronized (this.pendingLock) {
            // Held under pendingLock so no dequeue runs in between; each worker is also asked to
            // cancel its current task.
            this.pending.removeAllElements();
            for (int i = 0; i < this.workers.size(); i++) {
                TaskWorker w = (TaskWorker) this.workers.elementAt(i);
                w.cancelTask();
            }
        }
    }
    //#endregion

    //#region enqueue
    // enqueue
    public final int enqueue(TaskListener r) {
        TaskWorker found = null;
        int size = 0;
        synchronized (this.pendingLock) {
            this.pending.addElement(r);
            // Returns the queue length after the add: 3 when two jobs were already waiting.
            size = this.pending.size();
        }

        // try to find idle worker
        synchronized (this.idleLock) {
            if (this.idle.size() > 0) {
                found = (TaskWorker) this.idle.elementAt(0);
            }
        }

        // notify found
        if (found != null) {
            synchronized (found.waitLock) {
                // The worker is marked busy while waitLock is held, so the next enqueue picks a
                // different idle worker; if none is idle, the job waits in the queue.
                found.waitLock.notify();
                this.markBusy(found);
            }
        }

        return size;
    }
    //#endregion

    //#region idle tracking
    // idle tracking
    public final void markIdle(TaskWorker r) {
        synchronized (this.idleLock) {
            // The contains check keeps each worker listed only once.
            if (!this.idle.contains(r)) {
                this.idle.addElement(r);
            }
        }
    }

    public final void markBusy(TaskWorker r) {
        synchronized (this.idleLock) {
            this.idle.removeElement(r);
        }
    }
    //#endregion

    //#region queue
    // queue
    public final TaskListener dequeue() {
        TaskListener nextListener = null;
        synchronized (this.pendingLock) {
            if (this.pending.size() > 0) {
                // Takes jobs first in, first out; returns null when the queue is empty.
                nextListener = (TaskListener) this.pending.elementAt(0);
                this.pending.removeElementAt(0);
            }
        }
        return nextListener;
    }
    //#endregion

}
