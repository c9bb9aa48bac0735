/*
 * Runs one background thread that serves Waiter objects, each with an absolute deadline. schedule
 * and cancel change the pending and deadlines vectors under monitor and wake the thread. Each pass
 * copies both vectors under the lock, then works outside it: waiters past their deadline are
 * removed and closed, and the rest get sleepFor with the milliseconds left. A 300 ms pause ends
 * each pass, and stop ends the loop.
 */
package unnamed;

import java.util.Vector;

public final class AlarmScheduler
        implements Runnable {
    private AlarmScheduler() {
        pending = new Vector();
        deadlines = new Vector();
        running = false;
        monitor = new Object();
        running = true;
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Double-checked lazy creation; the first call also starts the worker thread.
     */
    public static AlarmScheduler getInstance() {
        if (instance == null)
            synchronized (lock) {
                if (instance == null)
                    instance = new AlarmScheduler();
            }
        return instance;
    }

    public final void clear() {
        synchronized (monitor) {
            pending.removeAllElements();
            deadlines.removeAllElements();
            monitor.notify();
        }
    }

    public final void stop() {
        running = false;
        synchronized (monitor) {
            monitor.notify();
        }
    }

    /**
     * A waiter that is already pending keeps its first deadline; scheduling it again only wakes
     * the thread.
     */
    public final void schedule(Waiter waiter, long delay) {
        long when = System.currentTimeMillis() + delay;
        synchronized (monitor) {
            if (!pending.contains(waiter)) {
                pending.addElement(waiter);
                deadlines.addElement(new Long(when));
            }
            monitor.notify();
        }
    }

    public final void cancel(Waiter waiter) {
        synchronized (monitor) {
            int index = pending.indexOf(waiter);
            if (index >= 0) {
                pending.removeElementAt(index);
                deadlines.removeElementAt(index);
            }
        }
    }

    public final void run() {
        try {
            System.currentTimeMillis();
            Vector pendingCopy = new Vector();
            Vector deadlinesCopy = new Vector();
            while (running) {
                synchronized (monitor) {
                    // Sleeps while nothing is pending; a notify from schedule, clear or stop wakes
                    // it, and a stopped scheduler leaves both loops.
                    while (pending.size() == 0) {
                        try {
                            monitor.wait();
                        } catch (InterruptedException interruptedexception) {
                        }
                        if (!running)
                            break;
                    }
                    if (!running)
                        break;
                    // The snapshot lets waiters run without holding monitor, so schedule and
                    // cancel are not blocked meanwhile.
                    pendingCopy.removeAllElements();
                    deadlinesCopy.removeAllElements();
                    for (int i = 0; i < pending.size(); i++) {
                        pendingCopy.addElement(pending.elementAt(i));
                        deadlinesCopy.addElement(deadlines.elementAt(i));
                    }

                }
                for (int i = 0; i < pendingCopy.size(); i++)
                    try {
                        Waiter waiter = (Waiter) pendingCopy.elementAt(i);
                        long when = ((Long) deadlinesCopy.elementAt(i)).longValue();
                        long mscheduled = when - System.currentTimeMillis();
                        if (mscheduled < 0L) {
                            synchronized (monitor) {
                                // indexOf copes with a waiter that cancel already removed after
                                // the snapshot.
                                int index = pending.indexOf(waiter);
                                if (index >= 0) {
                                    pending.removeElementAt(index);
                                    deadlines.removeElementAt(index);
                                }
                            }
                            waiter.close();
                            continue;
                        }
                        waiter.sleepFor(mscheduled);
                    } catch (Exception exception) {
                        continue;
                    }

                pendingCopy.removeAllElements();
                deadlinesCopy.removeAllElements();
                FixedMath.sleepQuietly(300);
            }
            return;
        } catch (Throwable t) {
            TaskWorker.errorHandler.log(t);
        }
    }

    /**
     * Parallel to deadlines: the same index names a waiter and its deadline in epoch milliseconds.
     */
    private Vector pending;
    private Vector deadlines;
    private boolean running;
    private static AlarmScheduler instance = null;
    private static Object lock = new Object();
    private Object monitor;

}
