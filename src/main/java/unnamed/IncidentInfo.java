package unnamed;

/**
 * Incident info.
 */
public final class IncidentInfo {
    /** Incident ID. */
    public int id;
    /** Category. */
    public int category;
    /** Status. */
    public int status;
    /** Priority. */
    public int priority;
    /** Level. */
    public int level;
    /** Count. */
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
    public static IncidentInfo fromRecord(TxNode record) {
        IncidentInfo info = null;

        if (record != null && (int) record.getValue(0) == 55) {
            info = new IncidentInfo();
            info.id = (int) record.getValue(1);
            info.category = (int) record.getValue(2);
            info.status = (int) record.getValue(3);
            info.priority = (int) record.getValue(4);
            info.level = (int) record.getValue(5);
            info.count = (int) record.getValue(6);
            info.flags = (int) record.getValue(7);
            info.timestamp = record.getValue(8);

            info.title = record.getMessage(0);

            int tagCount = record.getMessageCount() - 1;
            if (tagCount > 0) {
                info.tags = new String[tagCount];

                for (int i = 0; i < tagCount; ++i) {
                    info.tags[i] = record.getMessage(i + 1);
                }
            }

            info.points = new TrafficEvent[record.getChildCount()];

            for (int i = 0; i < info.points.length; ++i) {
                info.points[i] = TrafficEvent.fromRecord(record.getChild(i));
            }
        }

        return info;
    }
}
