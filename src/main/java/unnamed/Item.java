package unnamed;

/**
 * One segment (maneuver) of a route leg: the road edges it runs along, its turn,
 * length, travel time and road names.
 *
 * Its TxNode form (a child of the route node 2, see RouteLeg.read):
 *   values   [type, subtype, turnCode, length, distance, duration, mode, category,
 *             variant, textIndex, flags (1 = skippable), timestamp]
 *   messages [name, altName, label]
 *   binary   the edge ids, 4 bytes each (little endian); none while the segment is
 *            still to be fetched (then it is not terminal).
 * Lengths and distances are in metres, durations in seconds.
 */
public final class Item {
    /** The turn type (0 straight, 4 destination, 0x14/0x15/0x33/0x34 ramps and exits). */
    public byte type;
    public byte subtype;
    /** The turn icon shown in the route steps. */
    public int turnCode;
    /** The length of this segment. */
    public int length;
    /** The distance from the start of this segment to the end of the route. */
    public int distance;
    /** The travel time of this segment. */
    public int duration;
    /** 1 where the car is not followed along the road (e.g. a ferry). */
    public int mode;
    public byte category;
    public byte variant;
    /** The spoken text of this segment (500 + textIndex), 0 for none. */
    public int textIndex;
    /** A short segment that is merged with the next one when preloading. */
    public boolean skippable;
    /** The segment's edges were sent (the leg is complete up to here). */
    public boolean terminal;
    /** The time before the first segment (start of the travel time). */
    public long timestamp;

    public String name = "";
    public String altName = "";
    public String label = "";

    /** The edge ids, one per part. */
    public Integer[] ids;
    /** The edges' geometry, loaded by {@link #prepare}; null while not loaded. */
    public RouteData[] parts;

    /** Computed by RouteLeg.prepare: the distance from here to the end of the leg. */
    public int offset;
    /** Computed by RouteLeg.prepare: the extra cost of turning into this segment. */
    public int transition;
    /** The speed limit and its distance cost at the last fix on this segment. */
    public int timeCost;
    public int pixelCost;

    /** Bounds of the points, once computed by the route preview. */
    public boolean boundsCached;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    /** Scale of the east-west distances at this latitude, 8192 = 1. */
    private int scale = 8192;

    public static Item fromNode(TxNode node) {
        Item item = new Item();
        int count = node.getValueCount();
        long[] v = new long[12];
        for (int i = 0; i < count && i < v.length; i++) {
            v[i] = node.getValue(i);
        }
        item.type = (byte) v[0];
        item.subtype = (byte) v[1];
        item.turnCode = (int) v[2];
        item.length = (int) v[3];
        item.distance = (int) v[4];
        item.duration = (int) v[5];
        item.mode = (int) v[6];
        item.category = (byte) v[7];
        item.variant = (byte) v[8];
        item.textIndex = (int) v[9];
        item.skippable = (v[10] & 1) != 0;
        item.timestamp = v[11];
        if (node.getMessageCount() > 0) {
            item.name = node.getMessage(0);
        }
        if (node.getMessageCount() > 1) {
            item.altName = node.getMessage(1);
        }
        if (node.getMessageCount() > 2) {
            item.label = node.getMessage(2);
        }
        byte[] data = node.binary;
        if (data != null) {
            item.ids = new Integer[data.length >> 2];
            for (int i = 0; i < item.ids.length; i++) {
                item.ids[i] = new Integer(FixedMath.readIntLE(data, i << 2));
            }
            item.terminal = true;
        }
        return item;
    }

    /**
     * Loads the geometry of the segment's edges from the route profile, with their road names.
     *
     * @param last true for the last segment of the route (this layout needs no special case)
     */
    public final void prepare(ProfileHolder cache, boolean last) {
        if (ids == null) {
            return;
        }
        RouteData[] loaded = new RouteData[ids.length];
        for (int i = 0; i < ids.length; i++) {
            RouteData part = cache.getRecord(ids[i]);
            if (part == null) {
                continue;
            }
            part.setLow(part.lowCode, nameOf(cache, part.lowCode));
            part.setHigh(part.highCode, nameOf(cache, part.highCode));
            loaded[i] = part;
        }
        if (loaded.length > 0 && loaded[0] != null && loaded[0].size() > 0) {
            scale = FixedMath.scaledSine(loaded[0].getX(0));
        }
        parts = loaded;
    }

    private static String nameOf(ProfileHolder cache, Integer code) {
        String text = code == null ? null : cache.getName(code);
        return text == null ? "" : text;
    }

    /** Drops the loaded geometry (the car has left this segment well behind). */
    public final void release() {
        parts = null;
        boundsCached = false;
    }

    /** @return the lengths of the steps between the points of part {@code index} */
    public final int[] getHeadings(int index) {
        return parts[index].segmentLengths;
    }

    public final int[] linkAt(int index) {
        return getHeadings(index);
    }

    /** @return the scale of east-west distances here, 8192 = 1 */
    public final int getScale() {
        return scale;
    }

    public final int linkCount() {
        return getScale();
    }

    public final int getSpeedFactor() {
        return getScale();
    }
}
