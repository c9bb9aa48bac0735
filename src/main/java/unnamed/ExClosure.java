/*
 * Runs a background loop that, while the screen is navigating with traffic shown, calls
 * RouteNavigator.toggleRetryStatus once per retry interval; startUpdates launches the thread and
 * stopUpdates ends it.
 */
package unnamed;

public final class ExClosure extends Thread {
    // Whether the update loop keeps running
    public boolean running = false;

    private Object lock = new Object();  // Used to wake the thread
    private NavigationScreen screen;
    private RouteNavigator routeNavigator;

    public ExClosure(RouteNavigator outer, RouteNavigator navigator, NavigationScreen screen) {
        this.screen = screen;
        this.routeNavigator = navigator;
    }

    public final void startUpdates() {
        if (!running) {
            running = true;
            start();
        }
    }

    public final void stopUpdates() {
        if (running) {
            running = false;
            // Notifying the lock wakes the timed wait in run, so the loop sees running as false at
            // once instead of sleeping out the interval.
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    public final void run() {
        while (running) {
            try {
                if (screen.navigating && screen.trafficShown) {
                    RouteNavigator.toggleRetryStatus(routeNavigator);
                }
                // The wait lasts up to getRetryInterval() milliseconds; any exception,
                // interruption included, is swallowed and the loop goes on.
                synchronized (lock) {
                    lock.wait(RouteNavigator.getRetryInterval());
                }
            } catch (Exception ex) {
                // Ignore and keep looping
            }
        }
    }
}
