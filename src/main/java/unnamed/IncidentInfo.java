package unnamed;

/**
 * Incident info.
 */
public final class IncidentInfo {
    /** Incident ID. */
    public int id;
    /** Distance from the start of the route to the segment (map units). */
    public int distance;
    /** Delay on the segment in seconds, -1 when unknown. */
    public int delay;
    /** Longest delay of the route in seconds (scale of the delay colours). */
    public int maxDelay;
    /** Travel time through the segment in seconds. */
    public int travelTime;
    /** Length of the segment (map units). */
    public int count;
    /** Flags. */
    public int flags;
    /** Timestamp. */
    public long timestamp;
    /** Title. */
    public String title;
    /** Tags. */
    public String[] tags;
    /** Points. */
    public TrafficEvent[] points;
    /** When the traffic data was last updated (ms). */
    public long updatedAt;
    /** Slowest and average speed on the segment, and the top of the speed scale (km/h); avgSpeed -1 when unknown. */
    public int slowestSpeed;
    public int avgSpeed;
    public int length;
    /** Speed trend: above 0 rising, below 0 falling. */
    public int trend;
    /** The same name, road names and incidents under the names the screens use. */
    public String description;
    public String[] roadNames;
    public TrafficEvent[] incidents;

    /**
     * Default constructor.
     */
    public IncidentInfo() {
    }

    /**
     * Create from record.
     * @param record Record
     * @return IncidentInfo
     */
    public static IncidentInfo parse(TxNode record) {
        return fromRecord(record);
    }

    public static IncidentInfo fromRecord(TxNode record) {
        IncidentInfo info = null;

        // Only a record whose value 0 is 55 is read. For a null record or any other value, the
        // result is null.
        if (record != null && (int) record.getValue(0) == 55) {
            info = new IncidentInfo();
            // Values are read as long and cut to int, except timestamp and updatedAt.
            info.id = (int) record.getValue(1);
            info.distance = (int) record.getValue(2);
            info.delay = (int) record.getValue(3);
            info.maxDelay = (int) record.getValue(4);
            info.travelTime = (int) record.getValue(5);
            info.count = (int) record.getValue(6);
            info.flags = (int) record.getValue(7);
            info.timestamp = record.getValue(8);
            info.updatedAt = record.getValue(9);
            info.slowestSpeed = (int) record.getValue(10);
            info.avgSpeed = (int) record.getValue(11);
            info.length = (int) record.getValue(12);
            info.trend = (int) record.getValue(13);

            info.title = record.getMessage(0);

            // Message 0 is the title and the rest are tags. With one message or none, tags stays
            // null rather than an empty array.
            int tagCount = record.getMessageCount() - 1;
            if (tagCount > 0) {
                info.tags = new String[tagCount];

                for (int i = 0; i < tagCount; ++i) {
                    info.tags[i] = record.getMessage(i + 1);
                }
            }

            // points is never null for a parsed record; with no children it is empty.
            info.points = new TrafficEvent[record.getChildCount()];

            for (int i = 0; i < info.points.length; ++i) {
                info.points[i] = TrafficEvent.fromRecord(record.getChild(i));
            }
            // These fields point at the same string and arrays, so changing an element through one
            // shows through the other.
            info.description = info.title;
            info.roadNames = info.tags;
            info.incidents = info.points;
        }

        return info;
    }
}
