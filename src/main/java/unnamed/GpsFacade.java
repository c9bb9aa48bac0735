/*
 * A singleton ListMenu that passes each of its calls on to the source chosen by setIndex. Only
 * index 6 picks a source, the shared GpsReceiver. setIndex must succeed before any other method is
 * called, because the others dereference source directly.
 */
package unnamed;

import java.util.Vector;

public final class GpsFacade implements ListMenu {
    private static ListMenu instance = new GpsFacade();
    private ListMenu source;
    private static GpsReceiver defaultSource = new GpsReceiver();

    public static ListMenu getInstance() {
        return instance;
    }

    private GpsFacade() {}

    /**
     * Only the value 6 changes the source. Any other value leaves the earlier choice in place and
     * throws only if no source was ever set. For example, setIndex(6) followed by setIndex(3)
     * keeps the GpsReceiver and does not throw.
     */
    public final void setIndex(int value) throws Exception {
        switch (value) {
            case 6: source = defaultSource; break;
        }
        if (source == null) {
            throw new Exception("invalid gps source");
        }
    }

    public final Vector getItems(int type) {
        return source.getItems(type);
    }

    public final int getCount() {
        return source.getCount();
    }

    public final boolean isEmpty() {
        return source.isEmpty();
    }

    public final int getSelectedIndex() {
        return source.getSelectedIndex();
    }

    public final int getCursor() {
        return source.getCursor();
    }

    public final void moveUp() {
        source.moveUp();
    }

    public final void moveDown() {
        source.moveDown();
    }

    public final void confirm() {
        source.confirm();
    }

    public final void cancel() {
        source.cancel();
    }

    public final RouteCursor getOwner() {
        return source.getOwner();
    }

    public final boolean hasSelection() {
        return source.hasSelection();
    }

    public final boolean contains(TrafficSample value) {
        return source.contains(value);
    }

}
// end class Clock
