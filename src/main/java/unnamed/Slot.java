package unnamed;

public final class Slot implements Collector {

    public OverlayPainter dispatcher;
    public int value;
    public int index;

    public static byte STATE_OFF = 0x0;

    public static byte STATE_ON = 0x1;

    public String label;
    public int count;
    public byte state = Slot.STATE_OFF;

    /**
     * Forwards the object to the dispatcher together with this slot.
     */
    public final void add(Object o) {
        // Nothing is kept here, so size always reports 0.
        this.dispatcher.paintCallout(o, this);
    }

    public final int size() {
        return 0;
    }
}
