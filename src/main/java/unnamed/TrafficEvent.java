package unnamed;

/**
 * Traffic incident event read from a record of type 54.
 */
public final class TrafficEvent {
    public byte type;           // index into TYPE_NAMES
    public byte flags;
    public byte subtype;
    public long timestamp;
    public int severity;
    public int level;           // 1 severe, 2 moderate, 3 minor (Icons)
    public int position;        // where the event lies on the route (as severity, which TrackSelector reads)
    public int latitude;
    public int longitude;
    public String description;
    public String roadName;
    public TxNode endPoint;    // second child, if present
    public TxNode startPoint;  // first child, if present

    public static final String[] TYPE_NAMES = {
        "", "Accident", "Congestion", "Construction", "Disabled Car", "Event", "Misc"
    };

    public String typeName() {
        // Only 1 to 6 have names; 0 and anything else give "Unknown", so the empty entry is never
        // returned.
        if (type > 0 && type <= 6) return TYPE_NAMES[type];
        return "Unknown";
    }

    /**
     * Reads an event from a record; returns null if the record is null or not of type 54.
     */
    public static TrafficEvent fromRecord(final TxNode node) {
        TrafficEvent event = null;
        if (node == null) return event;
        if ((int)node.getValue(0) != 54) return event;

        event = new TrafficEvent();
        // Narrowed to byte, so values above 127 wrap negative and typeName reports them as
        // "Unknown".
        event.type = (byte)(int)node.getValue(1);
        event.flags = (byte)(int)node.getValue(2);
        event.subtype = (byte)(int)node.getValue(3);
        event.timestamp = node.getValue(4);
        event.latitude = (int)node.getValue(5);
        event.longitude = (int)node.getValue(6);
        event.severity = (int)node.getValue(7);
        // position copies severity.
        event.position = event.severity;
        event.level = (int)node.getValue(8);
        event.description = node.getMessage(0);
        event.roadName = node.getMessage(1);
        node.getMessage(2);

        // With two or more children only the first two are used.
        if (node.getChildCount() >= 2) {
            event.startPoint = node.getChild(0);
            event.endPoint = node.getChild(1);
        } else if (node.getChildCount() == 1) {
            event.startPoint = node.getChild(0);
        }

        return event;
    }
}
