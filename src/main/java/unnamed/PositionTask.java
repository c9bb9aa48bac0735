package unnamed;

/**
    Extends ResponseHandler to track a point on the map.
 */
public final class PositionTask extends ResponseHandler {
    private DeviceCommand tracker;

    public PositionTask(BaseScreen screen) {
        super(screen);
    }

    public final void onFailure(TxNode node, int statusCode) {
        if (this.tracker.commandId == 22 && statusCode == 64) {
            if (tracker.cachedInts != null && tracker.cachedBytes != null) {
                RecordCache.saveCitiesVersion(this.tracker.cachedInts);
                RecordCache.saveCities(this.tracker.cachedBytes);
            }
        }
        tracker.cachedInts = null;
        tracker.cachedBytes = null;
        tracker = null;
    }

    public final long onRequestError(TxNode node, int statusCode) {
        return -1L;
    }

    public final void update(int x, int y) {
        int[] data = RecordCache.loadCitiesVersion();

        if (data == null || data.length != 3) {
            trackPoint(x, y);
            return;
        }

        boolean inRange;

        int cx = data[0];
        int cy = data[1];
        int radius = data[2];

        int dx = Math.abs(x - cx);
        int dy = Math.abs(y - cy);

        int r = FixedMath.approxHypot(dx, dy);

        inRange = r <= radius;
        if (inRange) {
            return;
        }

        trackPoint(x, y);
    }

    private void trackPoint(int x, int y) {
        if (tracker == null) {
            tracker = new DeviceCommand(this, AppInfo.getInstance());
        }
        this.tracker.sendPair(x, y);
    }
}
