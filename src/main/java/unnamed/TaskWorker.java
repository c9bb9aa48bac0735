/*
 * A pooled worker that takes tasks from a WorkerPool and passes each unfinished one its priority
 * through setProgress. When the queue is empty it parks on waitLock and tells the pool when it
 * goes idle and busy again. The running flag is static, so stop on any worker ends every worker's
 * loop at its next check. A Throwable escaping the loop goes to errorHandler, which must be set
 * beforehand.
 */
package unnamed;

public final class TaskWorker
implements Runnable {
    public static MemoryErrorHandler errorHandler;
    private static boolean running;
    public static long waitTimeout;
    private static int instanceCount;
    /**
     * waitLock guards idle waiting and wake-up; taskLock guards changes to currentTask.
     */
    public Object waitLock = new Object();
    public Object taskLock = new Object();
    private WorkerPool queue;
    public int priority = 0;
    public TaskListener currentTask;

    static {
        running = true;
        waitTimeout = 600000;
        instanceCount = 0;
    }

    public TaskWorker(WorkerPool workerPool, int n) {
        this.queue = workerPool;
        ++instanceCount;
        this.priority = n;
    }

    public final void stop() {
        this.cancelTask();
        running = false;
        Object object = this.waitLock;
        synchronized (object) {
            this.waitLock.notify();
        }
    }

    public final void cancelTask() {
        if (this.currentTask != null) {
            Object object = this.taskLock;
            synchronized (object) {
                // Checked again inside the lock because run may replace currentTask after the
                // first check.
                if (this.currentTask != null) {
                    this.currentTask.start();
                }
            }
        }
    }

    public final void run() {
        try {
            while (running) {
                try {
                    TaskListener taskListener = this.queue.dequeue();
                    Object object = this.taskLock;
                    synchronized (object) {
                        this.currentTask = taskListener;
                    }
                    if (this.currentTask == null) {
                        object = this.waitLock;
                        synchronized (object) {
                            this.queue.markIdle(this);
                            long l = System.currentTimeMillis();
                            try {
                                // The wait ends on notify, interrupt or timeout. Only an interrupt
                                // or a full-length wait calls markBusy here.
                                this.waitLock.wait(waitTimeout);
                            }
                            catch (InterruptedException interruptedException) {
                                this.queue.markBusy(this);
                            }
                            if (!running) {
                                return;
                            }
                            l = System.currentTimeMillis() - l;
                            if (l >= waitTimeout) {
                                this.queue.markBusy(this);
                            }
                        }
                    }
                    if (!running) continue;
                    // After waking, the worker tries the queue once more; with still no task, it
                    // loops back to wait.
                    if (this.currentTask == null) {
                        taskListener = this.queue.dequeue();
                        object = this.taskLock;
                        synchronized (object) {
                            this.currentTask = taskListener;
                        }
                    }
                    if (this.currentTask == null || this.currentTask.isFinished()) continue;
                    this.currentTask.setProgress(this.priority);
                    continue;
                }
                catch (Exception exception) {}
                continue;
            }
        }
        catch (Throwable throwable) {
            errorHandler.handleThrowable(throwable);
        }
    }

}
