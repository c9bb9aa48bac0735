/*
 * Abstract collector for a polyline of int[] points with a kind and a width. resolve turns it into
 * a Bucket whose two vectors hold the line offset to each side.
 */
package unnamed;

import java.util.Vector;

public abstract class PathShape implements Collector {
  public byte kind;
  public Vector points;
  public int width;

  public PathShape(int z, byte kind) {
    points = new Vector();
    this.kind = kind;
    // Kind 3 takes half the width of style 2 when z is above 100, else half of style 3; other
    // kinds take their style width less 2, kinds above 3 using style 0.
    if (kind == 3) {
      if (z > 100)
        width = RouteTuning.widthFor((byte) 2) >> 1;
      else
        width = RouteTuning.widthFor((byte) 3) >> 1;
    } else
      width = RouteTuning.widthFor(kind > 3 ? 0 : kind) - 2;
  }

  public final int size() {
    return kind;
  }

  public final Bucket resolve(ComponentFactory resolver) {
    Bucket home = null;
    // Exceptions are swallowed, so the result may be null or only partly filled.
    try {
      home = resolver.createBucket();
      home.dirty = false;
      home.state = kind;
      home.items = points;
      smoothPath(points, width, home.listeners, home.pending);
    } catch (Exception exception) {
    }
    return home;
  }

  public static void smoothPath(Vector pts, int width, Vector left, Vector right) {
    if (pts.size() < 2) return;

    // Duplicated end points let the ends use their single neighbouring segment as direction.
    pts.insertElementAt(pts.elementAt(0), 0);
    pts.addElement(pts.elementAt(pts.size() - 1));
    int n = pts.size();

    for (int i = 1; i < n - 1; i++) {
      int[] prev = (int[]) pts.elementAt(i - 1);
      int[] cur = (int[]) pts.elementAt(i);
      int[] next = (int[]) pts.elementAt(i + 1);

      int x0 = prev[0], y0 = prev[1];
      int x1 = cur[0], y1 = cur[1];
      int x2 = next[0], y2 = next[1];

      // Compute direction vector between prev and next
      int dx = x2 - x0;
      int dy = y2 - y0;

      // Normalize perpendicular direction
      int len = FixedMath.approxHypot(dx, dy);
      int nx, ny;
      if (len == 0) {
        nx = ny = 0;
      } else {
        nx = width * dx / len >> 1;
        ny = width * dy / len >> 1;
      }

      // Offset to left/right
      int lx = x1 + ny;
      int ly = y1 - nx;
      int rx = x1 - ny;
      int ry = y1 + nx;

      int[] lpt = {lx, ly};
      int[] rpt = {rx, ry};
      left.addElement(lpt);
      right.addElement(rpt);
    }

    // Remove padding
    pts.removeElementAt(0);
    pts.removeElementAt(pts.size() - 1);
  }

  public abstract void add(Object obj);

}
