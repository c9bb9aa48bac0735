package unnamed;

import java.util.Vector;

/**
 * A filled area of the map (park, water, built-up area, the route band): a closed
 * outline of screen points, drawn by the scan-line filler.
 */
public abstract class Polyline implements Collector {
    public byte kind;
    public Vector points = new Vector();

    public Polyline(byte kind) {
        this.kind = kind;
    }

    public final int size() {
        return kind;
    }

    public abstract void add(Object g);
}
