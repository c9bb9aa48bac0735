package unnamed;

import java.util.Vector;

/**
 * A two-point line whose collected objects are passed on to its handler.
 */
public final class RouteLine extends CalloutItem implements Collector {
    private OverlayPainter handler;

    private RouteLine() {
    }

    /**
     * Constructs a RouteLine with the given (x, y) coordinates.
     *
     * @param handler the handler
     * @param x1      The x coordinate of the first point.
     * @param y1      The y coordinate of the first point.
     * @param x2      The x coordinate of the second point.
     * @param y2      The y coordinate of the second point.
     */
    public RouteLine(OverlayPainter handler, int x1, int y1, int x2, int y2) {
        this.handler = handler;
        int[] start = {x1, y1};
        // Each point is stored as {x, y, 0}.
        super.points = new Vector();
        // Add the first sample.
        super.points.addElement(new int[]{x1, y1, 0});
        // Add the second sample.
        super.points.addElement(new int[]{x2, y2, 0});
    }

    public final void add(Object obj) {
        // Collected objects go straight to the handler with this line; without a handler they are
        // dropped.
        if (this.handler != null) {
            this.handler.paintPolyline(obj, this);
        }
    }
}
