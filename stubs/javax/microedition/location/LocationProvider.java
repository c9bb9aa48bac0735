/* Stand-in for JSR-179 (javax.microedition.location), which no registry serves: the GPS device.
 * It reports the positions of a plain text track file named by the system property
 * "routemate.gps.track", one line "latitude longitude [speed course]" (degrees, m/s) a second,
 * and starts over at the end. With no file set, or one that can't be read, it reports that it is
 * temporarily unavailable and gives no fix. */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

public class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private final Vector track;
    private LocationListener listener;
    private Thread reporter;

    private LocationProvider(Vector track) {
        this.track = track;
    }

    public static LocationProvider getInstance(Criteria criteria) {
        return new LocationProvider(readTrack(System.getProperty("routemate.gps.track")));
    }

    static Vector readTrack(String file) {
        Vector fixes = new Vector();
        if (file == null) {
            return fixes;
        }
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length < 2 || parts[0].length() == 0 || parts[0].startsWith("#")) {
                        continue;
                    }
                    float speed = parts.length > 2 ? Float.parseFloat(parts[2]) : Float.NaN;
                    float course = parts.length > 3 ? Float.parseFloat(parts[3]) : Float.NaN;
                    fixes.addElement(new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), speed, course });
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            fixes.removeAllElements();
        }
        return fixes;
    }

    /* interval: seconds between fixes, -1 for the default of one second. */
    public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        this.listener = listener;
        if (reporter != null) {
            reporter.interrupt();
            reporter = null;
        }
        if (listener == null) {
            return;
        }
        final long period = interval > 0 ? interval * 1000L : 1000L;
        reporter = new Thread() {
            public void run() {
                report(this, period);
            }
        };
        reporter.setDaemon(true);
        reporter.start();
    }

    private void report(Thread self, long period) {
        LocationListener to;
        synchronized (this) {
            to = listener;
        }
        if (to == null) {
            return;
        }
        if (track.isEmpty()) {
            to.providerStateChanged(this, TEMPORARILY_UNAVAILABLE);
            return;
        }
        to.providerStateChanged(this, AVAILABLE);
        for (int i = 0; ; i = (i + 1) % track.size()) {
            synchronized (this) {
                if (reporter != self) {
                    return;
                }
                to = listener;
            }
            double[] fix = (double[]) track.elementAt(i);
            to.locationUpdated(this, new Location(new QualifiedCoordinates(fix[0], fix[1], 10f),
                    System.currentTimeMillis(), (float) fix[2], (float) fix[3]));
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void reset() {
        if (reporter != null) {
            reporter.interrupt();
            reporter = null;
        }
    }
}
