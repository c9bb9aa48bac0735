package unnamed;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public final class GpsReceiver extends SampleCollector implements LocationListener {
    private LocationProvider provider = null;

    private Location lastLocation = null;
    private Object lock = new Object();
    public boolean started = false;

    private boolean needsRecreate = false;

    private void start() {
        if (started) {
            return;
        }

        startUpdates(createCriteria(), SampleCollector.weights[0], SampleCollector.weights[1], SampleCollector.weights[2]);
    }

    private synchronized void startUpdates(Criteria criteria, int interval, int timeout, int age) {
        try {
            if (provider == null || needsRecreate) {
                provider = LocationProvider.getInstance(criteria);
                needsRecreate = false;
            }
        } catch (Error | Exception e) {
            totalCount = 23;
        }

        if (provider != null) {
            try {
                provider.setLocationListener(this, interval, timeout, age);
            } catch (Exception e) {

            }
            started = true;
        }
    }

    private TrafficSample[] readFix() {
        TrafficSample[] samples = null;

        if (lastLocation == null || !lastLocation.isValid()) {
            failureCount++;
            totalCount = 31;
        } else {
            try {
                samples = parseLocation(lastLocation);
                samplesTaken++;

                totalCount = 0;
                System.currentTimeMillis();
            } catch (Exception e) {
                failureCount++;
                totalCount = 31;
            }
        }
        lastLocation = null;
        return samples;
    }

    public final TrafficSample[] fetchSamples() throws Exception {
        start();
        synchronized (lock) {
            if (lastLocation == null) {
                try {
                    lock.wait();
                } catch (Exception e) {

                }
            }
        }
        return readFix();
    }

    private TrafficSample[] parseLocation(Location loc) throws Exception {
        TrafficSample[] samples = null;

        if (loc != null && loc.isValid()) {
            QualifiedCoordinates qc = loc.getQualifiedCoordinates();

            int kbit = 0;
            long timestamp = loc.getTimestamp() / 10;
            int lat = (int) (qc.getLatitude() * 100000.0);
            int lon = (int) (qc.getLongitude() * 100000.0);
            int speed = (int) loc.getSpeed();
            int direction = (int) loc.getCourse();

            int radius = 30;
            float accuracy = qc.getHorizontalAccuracy();
            if (!Float.isNaN(accuracy)) {
                radius = (int) accuracy * 7358 >> 13;
            }

            String extraInfo;
            byte kind = 0;
            extraInfo = loc.getExtraInfo("application/X-jsr179-location-nmea");
            kind = parseFixQuality(extractGgaSentence(extraInfo));

            TrafficSample fix = new TrafficSample(
                    timestamp,
                    lat, lon,
                    speed * 9, direction,
                    kbit, radius);

            fix.kind = kind;
            fix.timestamp = System.currentTimeMillis();

            samples = new TrafficSample[] { fix, null };

            if (speed * 9 > SampleCollector.historyLimit) {
                lastIndex = direction;
            }
        }
        return samples;
    }

    private static String extractGgaSentence(String data) {
        String result = null;

        int i = 0;
        if (data != null && data.length() > 0 && data.startsWith("$GPGGA")) {
            i = data.indexOf("$GPGLL");
            if (i > 0) {
                result = data.substring(0, i);
            }
        }
        return result;
    }

    private static byte parseFixQuality(String msg) {
        byte code = 0;

        if (msg != null && msg.length() > 0) {
            try {
                int i;
                int idx = msg.indexOf(',');
                if (idx != -1) {
                    msg = msg.substring(idx + 1);
                }
                String[] parts = new String[15];
                int j = 0;
                while (msg != null && j < parts.length && (i = msg.indexOf(',')) != -1) {
                    parts[j] = msg.substring(0, i).trim();
                    msg = msg.substring(i + 1);
                    ++j;
                }
                code = Byte.parseByte(parts[6]);
            } catch (Exception e) {
                code = 0;
            }
        }
        return code;
    }

    public final void locationUpdated(LocationProvider provider, Location location) {
        lastLocation = location;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public final void providerStateChanged(LocationProvider provider, int newState) {
        if (totalCount == 23) {
            return;
        }
        if (newState == LocationProvider.OUT_OF_SERVICE) {
            totalCount = 34;
        } else if (newState == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            totalCount = 15;
        } else if (newState == LocationProvider.AVAILABLE) {
            totalCount = 0;
        }
    }

    public final void moveUp() {
        if (!started) {
            super.moveUp();
        }
    }

    public final void moveDown() {
        super.moveDown();
        synchronized (lock) {
            lock.notifyAll();
        }
        if (provider != null) {
            provider.reset();
            provider.setLocationListener(null, -1, -1, -1);
            provider = null;
        }
        started = false;
    }

    public final void confirm() {
        super.confirm();
        synchronized (lock) {
            lock.notifyAll();
        }
        if (provider != null) {
            provider.reset();
            provider.setLocationListener(null, -1, -1, -1);
            provider = null;
        }
        started = false;
    }

    public final void cancel() {
        if (provider == null) {
            started = false;
        }
        super.cancel();
    }

    public final int getCursor() {
        return 6;
    }

    private static Criteria createCriteria() {
        Criteria criteria = new Criteria();
        criteria.setPreferredResponseTime((int) SampleCollector.intervalMs);
        criteria.setSpeedAndCourseRequired(true);
        return criteria;
    }
}
