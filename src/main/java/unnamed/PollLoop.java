/*
 * A wait-and-dispatch loop run for a ServerTransport. setProgress keeps looping until the flag set
 * by start() is raised, and isFinished reports that flag. On each pass it sleeps on wakeLock until
 * a wake request or the nearest deadline, fires the due alarms from pendingAlarms, and, while
 * active and idle, arms an 8-second timeout alarm through the owner's connection pool. After
 * ConnectionManager.timeout ms without a wake, and with no alarms pending, it closes all
 * connections. wakeRequested is guarded by wakeLock and pendingAlarms by alarmLock. pendingAlarms
 * is treated as sorted by deadline.
 */
package unnamed;

import java.util.Vector;

public final class PollLoop implements TaskListener {
    public ServerTransport owner;
    public boolean wakeRequested = false;
    private boolean stopped = false;
    public Object wakeLock = new Object();
    public Vector pendingAlarms = new Vector();
    public Object alarmLock = new Object();
    public boolean active = false;
    private PendingRequest timeoutAlarm = null;

    /**
     * The transport is initialized as soon as the loop is built.
     */
    public PollLoop(ServerTransport owner) {
        this.owner = owner;
        this.owner.initialize();
    }

    public final void start() {
        stopped = true;
    }

    public final boolean isFinished() {
        return stopped;
    }

    public final void setProgress(int progress) {
        long now = System.currentTimeMillis();
        long lastWake = now;
        long sleepUntil = now + ConnectionManager.timeout;
        long nextDeadline = -1;
        while (!stopped) {
            try {
                long delta;
                // The next target is the earlier of the inactivity deadline and the first future
                // alarm, where -1 means no alarm. For example, with now=1000, sleepUntil=31000 and
                // nextDeadline=5000, the target is 5000 and the loop sleeps 4000 ms.
                delta = ((nextDeadline == -1) || (sleepUntil < nextDeadline))
                        ? sleepUntil
                        : nextDeadline;
                long sleepTime = delta - now;
                if (active) {
                    long sinceWake = now - lastWake;
                    // idle for a while: schedule the idle alarm
                    if ((owner.connectionPool.pending.size() == 0)
                            && (pendingAlarms.size() == 0)
                            && (sinceWake >= 8000L)) {
                        // With no pending requests, no alarms and at least 8 s since the last
                        // wake, the wait is capped at 8 s and the timeout alarm is armed.
                        if (sleepTime > 8000L) {
                            sleepTime = 8000L;
                        }

                        boolean arm = true;
                        // The alarm is built once: a TxNode holding a fixed value, this loop as
                        // listener, an 8000 ms deadline and the configured server host.
                        if (timeoutAlarm == null) {
                            TxNode addr = new TxNode();
                            addr.addValue(-123789L);

                            timeoutAlarm =
                                    new PendingRequest(
                                            addr,
                                            null,
                                            false,
                                            null,
                                            this,
                                            8000L,
                                            ConnectionManager.serverHost,
                                            -1);
                        } else {
                            // A reused alarm is re-armed only after it was cancelled. The flag is
                            // cleared, the deadline moves to 8 s from now and the alarm is queued
                            // again. If it is still live, it is not enqueued a second time.
                            if (timeoutAlarm.cancelled) {
                                timeoutAlarm.cancelled = false;
                                timeoutAlarm.deadline =
                                        System.currentTimeMillis() + 8000L;
                                synchronized (alarmLock) {
                                    pendingAlarms.addElement(timeoutAlarm);
                                }
                            } else {
                                arm = false;
                            }
                        }
                        if (arm) {
                            owner.connectionPool.enqueue(timeoutAlarm);
                        }
                    } else {
                        // When not idle, the wait ends by 8 s after the last wake, so the idle
                        // check runs on time. For example, sinceWake=3000 allows at most 5000 ms.
                        long adjusted = 8000L - sinceWake;
                        if (sleepTime > adjusted) {
                            sleepTime = adjusted;
                        }
                    }
                }
                // Every wait is at least 1000 ms plus a 100 ms margin, which also turns a past-due
                // or negative target into a short positive wait.
                if (sleepTime < 1000L) {
                    sleepTime = 1000L;
                }

                sleepTime += 100L;
                boolean wake;
                synchronized (wakeLock) {
                    // The wake flag is checked under the same lock used to wait, so a request made
                    // just before the wait is not missed. It is then read and cleared together.
                    if (!wakeRequested) {
                        if (sleepTime > 0) // don't wait for 0 or negative sleep time
                        {
                            wakeLock.wait(sleepTime);
                        }
                    }

                    wake = wakeRequested;
                    wakeRequested = false;
                }

                now = System.currentTimeMillis();
                Vector remind;

                remind = new Vector();
                nextDeadline = -1;

                // The scan stops at the first alarm not yet due and keeps its deadline for the
                // next pass. Due, uncancelled alarms are only collected here.
                synchronized (alarmLock) {
                    for (int i = 0; i < pendingAlarms.size(); i++) {
                        PendingRequest alarm = (PendingRequest) pendingAlarms.elementAt(i);
                        if (alarm.deadline <= now) {
                            if (!alarm.cancelled) {
                                remind.addElement(alarm);
                            }
                        } else {
                            nextDeadline = alarm.deadline;
                            break;
                        }
                    }
                }

                // Delivery happens after alarmLock is released, so deliver runs without holding
                // that lock.
                for (int i = 0; i < remind.size(); i++) {
                    PendingRequest alarm = (PendingRequest) remind.elementAt(i);
                    alarm.deliver(null, 2);
                }

                // A wake restarts the inactivity window. Without one, once the timeout has passed
                // and no alarms are pending, all connections close, and lastWake=-1 keeps this
                // from repeating until the next wake.
                if (wake) {
                    lastWake = now;
                    sleepUntil = now + ConnectionManager.timeout;
                } else {
                    if ((lastWake != -1)
                            && (now - lastWake > ConnectionManager.timeout)) {
                        synchronized (alarmLock) {
                            if (pendingAlarms.size() == 0) {
                                owner.closeAll();

                                lastWake = -1;
                                active = false;
                            }
                        }
                    }
                    sleepUntil = now + ConnectionManager.timeout;
                }
            } catch (Exception ex) {
            }
        }
    }
}
