package unnamed;

import java.util.Vector;

/**
 * Base of the outline shapes placed on the map (labels, turn arrows, the line to the route).
 * A shape is built as a list of points in map coordinates, each {x, y} or {x, y, height};
 * updateBounds() projects them onto the screen, and the painters then draw the projected points.
 */
public abstract class CalloutItem implements Collector {
    /** The outline: map coordinates until updateBounds(), screen coordinates after it. */
    public Vector points = new Vector();
    /** The projected outline (the same list as points after updateBounds()). */
    public Vector screenPoints;
    /** The projected outline, as the labels read it. */
    public Vector bounds;
    /** Extra values of the shape (the glyph positions of a road name). */
    public Vector values;
    /** Screen y of the shape's anchor; shapes lower on the screen are painted later. */
    public int centerY;
    // the outline in map coordinates, kept so the shape can be projected again for the next frame
    private Vector mapPoints;

    /** True when the anchor (first point) of the shape lies outside the visible area. */
    public boolean isOutside(ViewRegion view) {
        Vector v = (mapPoints != null) ? mapPoints : points;
        if (v == null || v.size() == 0) {
            return true;
        }
        return view.isOutside((int[]) v.elementAt(0));
    }

    /** Projects the outline onto the screen; an outline with a point behind the camera is left empty. */
    public void updateBounds() {
        if (mapPoints == null) {
            mapPoints = points;
        }
        Vector projected = new Vector(mapPoints.size());
        for (int i = 0; i < mapPoints.size(); i++) {
            int[] p = (int[]) mapPoints.elementAt(i);
            int[] s = Projector.project(p, p.length > 2 ? p[2] : 0);
            if (s == null) {
                projected.removeAllElements();
                break;
            }
            projected.addElement(s);
        }
        points = projected;
        screenPoints = projected;
        bounds = projected;
        if (projected.size() > 0) {
            centerY = ((int[]) projected.elementAt(0))[1];
        }
    }

    /** Paint order key: shapes higher on the screen (farther away) come first. */
    public int size() {
        return -centerY;
    }

    public abstract void add(Object g);
}
