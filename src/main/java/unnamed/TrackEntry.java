/*
 * Wraps a TrafficEvent with selected and outdated flags. Both constructors ignore their arguments
 * and leave every field at its default.
 */
package unnamed;

public final class TrackEntry {

    public boolean selected;

    public boolean outdated;

    public TrafficEvent point;

    private TrackEntry(TrackSelector selector) {
    }

    public TrackEntry(TrackSelector selector, TrackSelector$2 access) {
        this(selector);
    }

}
