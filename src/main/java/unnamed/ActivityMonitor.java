/*
 * A single shared monitor that records the time of the last interaction and, on its own thread
 * started by start2, checks that time every pollInterval ms. When more than idleLimit ms have
 * passed and keep-alive is off, it flips the active flag off, which shortens the connection
 * timeout. touch and setKeepAlive record activity and flip the flag back on. stop ends the loop by
 * clearing running and waking the waiting thread.
 */
package unnamed;

/**
 * Tracks user interaction. Once no activity has been seen for longer than
 * idleLimit (and keep-alive is off), the connection timeout is set to
 * 60 seconds. Activity marks the monitor active again.
 */
public final class ActivityMonitor implements Runnable {

    public static long pollInterval = 60000;
    public static long idleLimit = 120000;

    private static ActivityMonitor instance = new ActivityMonitor();

    private long lastActivity = System.currentTimeMillis();
    private boolean running = false;
    private Object lock = new Object();
    private boolean keepAlive = false;
    private boolean active = true;

    private ActivityMonitor() {}

    public static ActivityMonitor getInstance() {
        return instance;
    }

    public final void touch() {
        lastActivity = System.currentTimeMillis();
        setActive(true);
    }

    public final void setKeepAlive(boolean on) {
        keepAlive = on;
        touch();
    }

    /**
     * Acts only on a change of state, so the timeout is set once per drop to idle, not on every
     * poll; becoming active again does not touch the timeout here.
     */
    private synchronized void setActive(boolean on) {
        if (on == active) {
            return;
        }
        active = on;
        if (!active) {
            ConnectionManager.setTimeout(60000);
        }
    }

    public final void run() {
        try {
            while (running) {
                synchronized (lock) {
                    lock.wait(pollInterval);
                }
                long now = System.currentTimeMillis();
                // Polls are timed from thread start, not from the last touch, so with the defaults
                // the drop comes at the first poll where more than 120000 ms have passed, up to
                // one pollInterval later.
                if ((now - lastActivity) > idleLimit && !keepAlive) {
                    setActive(false);
                }
            }
        } catch (Throwable e) {
            TaskWorker.errorHandler.handle(e);
        }
    }

    /**
     * Repeated calls while running do nothing; after stop, each call starts a new thread.
     */
    public final synchronized void start2() {
        if (running) {
            return;
        }
        running = true;
        Thread t = new Thread(this);
        t.start();
    }

    public final synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        // The notify wakes the loop at once, so it sees running false without waiting out
        // pollInterval.
        synchronized (lock) {
            lock.notify();
        }
    }
}
