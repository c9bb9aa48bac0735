/*
 * Turns a camera view into a four-cornered polygon on the map grid and uses it to decide what is
 * visible. Either constructor fills the corner arrays. The projection-based one also sets originX
 * and originY, which transformPoints needs before it runs. buildRegion then rasterizes a corner
 * polygon into a RangeSet of tile column spans. The clipping methods trim point lists and
 * polylines against cornersFirst through clipSegment, and groupChains or collectSegments rejoin
 * the surviving pieces into connected runs, while splitSegments offsets a polyline sideways to
 * give one point on each side per vertex.
 */
package unnamed;

import java.util.Vector;

public final class ViewRegion {

    /**
     * Map-space point that transformPoints adds to every rotated corner; only the projection-based
     * constructor assigns it, so the rectangle constructor leaves it at zero.
     */
    public long originX;

    /**
     * Counterpart of originX for the [1] coordinate, taken from the projection longitude minus
     * kyScaled.
     */
    public long originY;

    /**
     * Outline used by every clipping method and by isOutside, as [0],[1] pairs in winding order; a
     * point is on the inner side of an edge when cross gives a non-negative value.
     */
    public int[][] cornersFirst = new int[4][2];

    /**
     * Corners that firstRegion is built from; the rectangle constructor gives them the same values
     * as cornersFirst, the projection constructor limits their -x8 edge to at most twice the depth
     * y.
     */
    public int[][] cornersSecond = new int[4][2];

    /**
     * Corners for secondRegion, filled only by the projection constructor.
     */
    public int[][] cornersThird = new int[4][2];

    public RangeSet firstRegion;

    /**
     * Stays null after the rectangle constructor.
     */
    public RangeSet secondRegion;

    /**
     * Scratch list reused by collectSegments to gather one connected run at a time; cleared before
     * each use.
     */
    public Vector chain = new Vector();

    /**
     * Scratch list of clipped segments stored as consecutive start/end pairs; clipPolyline and
     * collectSegments clear and refill it on every call, and the runs clipPolyline returns hold
     * the same point arrays.
     */
    public Vector segments = new Vector();

    /**
     * Builds a rectangle centered on (x, y). The height is shifted left 13 and divided by the
     * camera's fixedLatitude, then both sides are scaled by THRESHOLDS[zoomIndex] percent and
     * halved; width 200 at a threshold of 150 gives 200 * 150 / 100 >> 1 = 150, so x spans x - 150
     * to x + 150.
     */
    public ViewRegion(int x, int y, int height, int width, int zoomIndex) {
        int scaledHeight = (int) ((height << 13) / Projector.camera.fixedLatitude);
        int halfHeight = scaledHeight * TimedBuffer.THRESHOLDS[zoomIndex] / 100 >> 1;
        int halfWidth = width * TimedBuffer.THRESHOLDS[zoomIndex] / 100 >> 1;
        // Corners are listed in winding order so each consecutive pair, plus the closing pair from
        // 3 back to 0, forms one side; both arrays get identical values.
        cornersSecond[0][1] = cornersFirst[0][1] = y - halfHeight;
        cornersSecond[0][0] = cornersFirst[0][0] = x - halfWidth;
        cornersSecond[1][1] = cornersFirst[1][1] = y + halfHeight;
        cornersSecond[1][0] = cornersFirst[1][0] = x - halfWidth;
        cornersSecond[2][1] = cornersFirst[2][1] = y + halfHeight;
        cornersSecond[2][0] = cornersFirst[2][0] = x + halfWidth;
        cornersSecond[3][1] = cornersFirst[3][1] = y - halfHeight;
        cornersSecond[3][0] = cornersFirst[3][0] = x + halfWidth;
        // Only cornersSecond is rasterized here, so secondRegion stays null.
        firstRegion = buildRegion(cornersSecond, zoomIndex, TimedBuffer.THRESHOLDS[zoomIndex]);
    }

    /**
     * Builds a trapezoid from the camera: maxDistance is applied as an angle offset on both sides
     * of the pitch, and zoom * cos / sin of each angle gives a ground distance along the view. One
     * edge sits at local depth y with half-width x2, the other at depth -x8 with half-width y6 (x5
     * for the second polygon), and transformPoints then rotates and moves them onto the map.
     */
    public ViewRegion(Projection projection, int maxDistance, int numChars, int regionHeight, int zoomIndex) {
        System.currentTimeMillis();
        projection.updateTrig();
        long distSeg1 = Projection.cos(projection.pitch - maxDistance);
        long cs1 = Projection.sin(projection.pitch - maxDistance);
        int p3;
        if ((p3 = projection.pitch + maxDistance) > 89) {
            p3 = 89;
        }
        long distSeg2 = Projection.cos(p3);
        long cs2 = Projection.sin(p3);
        long distSeg3 = Projection.cos(maxDistance);
        long cs3 = Projection.sin(maxDistance);
        long seg2XScaled = (long) projection.zoom * projection.cosPitch / projection.sinPitch;
        long seg3XScaled = projection.zoom * distSeg2 / cs2;
        long seg1XScaled;
        long seg1Total = FixedMath.hypot((int) (seg1XScaled = projection.zoom * distSeg1 / cs1), projection.zoom);
        // seg1Total has already been taken from the full value, so halving here only shortens the
        // depth y.
        if (projection.pitch - maxDistance > 0) {
            seg1XScaled >>= 1;
        }
        // For positive values the +1 makes up for the truncation of the cast, so each extent is at
        // least the computed distance.
        int y = (int) (seg2XScaled - seg1XScaled) + 1;
        int x2 = (int) (seg1Total * distSeg3 / cs3) + 1;
        int x8 = (int) (seg3XScaled - seg2XScaled) + 1;
        // The distance from camera to the pitch point is split by cosScale and sinScale; the [1]
        // share is also divided by fixedLatitude, the same treatment transformPoints gives that
        // axis.
        long distXScaled = (long) projection.zoom * projection.cosPitch * projection.cosScale / projection.sinPitch;
        long kyScaled = (long) projection.zoom * projection.cosPitch * projection.sinScale / projection.sinPitch / projection.fixedLatitude;
        originX = projection.latitude - Projection.unfixed(distXScaled);
        originY = projection.longitude - kyScaled;
        int y6 = (int) (FixedMath.hypot((int) seg3XScaled, projection.zoom) * distSeg3 / cs3) + 1;
        // With Projector.enabled the angle-based extents are replaced by half the default viewport
        // size scaled by zoomScales over stepSizes, the depth also shifted left 13 and divided by
        // sinPitch.
        if (Projector.enabled) {
            x2 = y6 = Viewport.defaultWidth * Projector.zoomScales[zoomIndex] / Projector.stepSizes[zoomIndex] / 2;
            y = x8 = (Viewport.defaultHeight * Projector.zoomScales[zoomIndex] / Projector.stepSizes[zoomIndex] / 2 << 13) / projection.sinPitch;
        }
        // In local terms [0] runs across the view and [1] along it; corners 0 and 1 form the -x8
        // edge, corners 2 and 3 the y edge.
        cornersFirst[0][0] = y6;
        cornersFirst[0][1] = -x8;
        cornersFirst[1][0] = -y6;
        cornersFirst[1][1] = -x8;
        cornersFirst[2][0] = -x2;
        cornersFirst[2][1] = y;
        cornersFirst[3][0] = x2;
        cornersFirst[3][1] = y;
        transformPoints(cornersFirst, projection);
        // Capping x8 at twice y and moving seg3XScaled to match means x5 comes from the capped
        // depth, while cornersFirst keeps the uncapped shape; y 100 with x8 350 gives x8 200.
        if (x8 > 2 * y) {
            x8 = 2 * y;
            seg3XScaled = seg2XScaled + x8;
        }
        int x5 = (int) (FixedMath.hypot((int) seg3XScaled, projection.zoom) * distSeg3 / cs3) + 1;
        if (Projector.enabled) {
            x2 = x5 = Viewport.defaultWidth * Projector.zoomScales[zoomIndex] / Projector.stepSizes[zoomIndex] / 2;
            y = x8 = (Viewport.defaultHeight * Projector.zoomScales[zoomIndex] / Projector.stepSizes[zoomIndex] / 2 << 13) / projection.sinPitch;
        }
        cornersSecond[0][0] = x5;
        cornersSecond[0][1] = -x8;
        cornersSecond[1][0] = -x5;
        cornersSecond[1][1] = -x8;
        cornersSecond[2][0] = -x2;
        cornersSecond[2][1] = y;
        cornersSecond[3][0] = x2;
        cornersSecond[3][1] = y;
        transformPoints(cornersSecond, projection);
        System.currentTimeMillis();
        firstRegion = buildRegion(cornersSecond, numChars, regionHeight);
        System.currentTimeMillis();
        // With clipped at 0, midPoint works out to x2 + (x5 - x2) = x5, and with Projector.enabled
        // x2 already equals x5, so cornersThird gets the same local corners as cornersSecond.
        int clipped = 0;
        int segLen = x8 + y;
        int midPoint = x2 + (x5 - x2) * (segLen + clipped) / segLen;
        if (Projector.enabled) {
            midPoint = x2;
        }
        cornersThird[0][0] = midPoint;
        cornersThird[0][1] = -(x8 + clipped);
        cornersThird[1][0] = -midPoint;
        cornersThird[1][1] = -(x8 + clipped);
        cornersThird[2][0] = -x2;
        cornersThird[2][1] = y;
        cornersThird[3][0] = x2;
        cornersThird[3][1] = y;
        transformPoints(cornersThird, projection);
        System.currentTimeMillis();
        secondRegion = buildRegion(cornersThird, numChars, regionHeight);
        System.currentTimeMillis();
    }

    /**
     * Rotates each local point by the angle given by sinScale and cosScale and adds the origin,
     * overwriting the array in place. The [0] result leaves fixed point through Projection.unfixed
     * while the [1] result is divided by fixedLatitude, so the axes are scaled differently;
     * originX and originY must be set first.
     */
    private void transformPoints(int[][] screen, Projection projection) {
        int screenDX = 0;
        int screenDY = 0;
        for (int index = 0; index < screen.length; index++) {
            screenDY = screen[index][1] * projection.sinScale - screen[index][0] * projection.cosScale;
            screenDX = screen[index][1] * projection.cosScale + screen[index][0] * projection.sinScale;
            screenDX = (int) Projection.unfixed((long) screenDX);
            screenDY = (int) (screenDY / projection.fixedLatitude);
            screen[index][1] = (int) (originY + screenDY);
            screen[index][0] = (int) (originX + screenDX);
        }
    }

    /**
     * Each entry of points is [tile[1], lowest tile[0], highest tile[0]], kept sorted by tile[1]
     * by addScanPoint, which is the form handed to RangeSet.
     */
    public static RangeSet buildRegion(int[][] P, int numChars, int regionHeight) {
        Vector points = new Vector();
        for (int i = 0; i < P.length; i++) {
            int[] A = P[i];
            int[] B = i == P.length - 1 ? P[0] : P[i + 1];
            splitEdge(A, B, numChars, points, 0, regionHeight);
        }
        return new RangeSet(points, numChars, regionHeight);
    }

    /**
     * Rasterizes one side by bisection. Ends in one cell add that cell; ends more than one cell
     * apart on either axis are split at the integer midpoint (the shift rounds toward negative
     * infinity) and each half is handled recursively; otherwise the cells are neighbours and both
     * are added.
     */
    private static void splitEdge(int[] A, int[] B, int numChars, Vector points, int depth, int regionHeight) {
        int[] tileA = TileGrid.tileIndex(A[0], A[1], regionHeight);
        int[] tileB = TileGrid.tileIndex(B[0], B[1], regionHeight);
        if (tileA[1] == tileB[1] && tileA[0] == tileB[0]) {
            addScanPoint(tileA, points);
            return;
        }
        if (Math.abs(tileB[1] - tileA[1]) > 1 || Math.abs(tileB[0] - tileA[0]) > 1) {
            int[] mid = new int[2];
            mid[1] = A[1] + B[1] >> 1;
            mid[0] = A[0] + B[0] >> 1;
            splitEdge(A, mid, numChars, points, depth + 1, regionHeight);
            splitEdge(mid, B, numChars, points, depth + 1, regionHeight);
            return;
        }
        addScanPoint(tileA, points);
        addScanPoint(tileB, points);
        // Neighbours in the same row or column share a side, so nothing lies between them;
        // diagonal neighbours meet at one corner, and the side crosses one of the two other cells
        // there unless it hits that corner exactly.
        if (tileA[1] == tileB[1] || tileA[0] == tileB[0]) {
            return;
        }
        // The shared corner is the origin of the cell with the larger index on both axes; the ends
        // are swapped so addCrossing always gets A in the cell with the smaller tile[1].
        int[] corner = TileGrid.tileOrigin(Math.max(tileA[0], tileB[0]), Math.max(tileA[1], tileB[1]), regionHeight);
        if (tileA[1] < tileB[1]) {
            addCrossing(A, B, corner, tileA, tileB, points);
        } else {
            addCrossing(B, A, corner, tileB, tileA, points);
        }
    }

    /**
     * The side of line A-B on which corner C falls picks the extra cell; flipping the sign when
     * cellA has the larger tile[0] keeps one rule for both directions, and a zero result adds
     * nothing because the line runs through C itself.
     */
    private static void addCrossing(int[] A, int[] B, int[] C, int[] cellA, int[] cellB, Vector points) {
        long turn = cross(A, B, C);
        if (cellA[0] > cellB[0]) {
            turn = -turn;
        }
        if (turn > 0L) {
            addScanPoint(new int[] { cellA[0], cellB[1] }, points);
        } else if (turn < 0L) {
            addScanPoint(new int[] { cellB[0], cellA[1] }, points);
        }
    }

    /**
     * Merges one cell into the sorted span list by linear scan: a matching tile[1] widens that
     * span, otherwise a one-cell span goes before the first larger tile[1]. With [[3,5,5]], adding
     * (7,3) gives [3,5,7] and adding (2,1) inserts [1,2,2] in front; a duplicate cell changes
     * nothing.
     */
    private static void addScanPoint(int[] pt, Vector points) {
        int idx;
        for (idx = 0; idx < points.size(); idx++) {
            int[] entry = (int[]) points.elementAt(idx);
            if (entry[0] == pt[1]) {
                if (pt[0] < entry[1]) {
                    entry[1] = pt[0];
                }
                if (pt[0] > entry[2]) {
                    entry[2] = pt[0];
                }
                break;
            }
            if (entry[0] > pt[1]) {
                points.insertElementAt(new int[] {
                    pt[1], pt[0], pt[0]
                }, idx);
                break;
            }
        }
        // idx equals the size only when the scan ran off the end without a break, which includes
        // an empty list.
        if (idx == points.size()) {
            points.addElement(new int[] {
                pt[1], pt[0], pt[0]
            });
        }
    }

    /**
     * Clips the node's points against cornersFirst when there are at least three; otherwise the
     * node's list is replaced by an empty one and an empty result comes back. The last three
     * parameters are not read.
     */
    public final Vector computeRegion(TreeNode node, int setting10, int maxSpeed, byte zoom) {
        Vector prev;
        if (node.children != null && node.children.size() >= 3) {
            prev = node.children;
        } else {
            node.children = new Vector();
            prev = new Vector();
        }
        return clipPoints(prev);
    }

    private Vector clipPoints(Vector points) {
        Vector cur = new Vector();
        int i = 0;
        for (int count = points.size(); i < count; i++) {
            // Copying into fresh pairs keeps the caller's arrays from being altered by
            // clipSegment, which writes intersections into the points it is given.
            int[] save = new int[2];
            int[] r = (int[]) points.elementAt(i);
            save[1] = r[1];
            save[0] = r[0];
            cur.addElement(save);
        }
        Vector prev;
        int[] lastCln = null;
        int[][] verts = cornersFirst;
        int countVert = verts.length;
        // Each pass clips the closed ring against one side and feeds its output to the next pass,
        // so after all four sides the ring lies on the inner side of each.
        for (i = 0; i < verts.length; i++) {
            int[] A1 = verts[i];
            int[] B1 = i == countVert - 1 ? verts[0] : verts[i + 1];
            prev = cur;
            cur = new Vector();
            for (int k = 0; k < prev.size(); k++) {
                // The ring wraps, so the last point pairs with the first; both ends are copied
                // again because clipSegment may move either.
                int[] next = prev.size() - 1 == k ? (int[]) prev.elementAt(0) : (int[]) prev.elementAt(k + 1);
                int[] a = (int[]) prev.elementAt(k);
                int[] b = {
                    a[0], a[1]
                };
                a = new int[] {
                    next[0], next[1]
                };
                if (clipSegment(b, a, A1, B1)) {
                    continue;
                }
                // A start equal to the previous kept end is skipped so shared vertices appear
                // once.
                if (lastCln == null || lastCln[0] != b[0] || lastCln[1] != b[1]) {
                    cur.addElement(b);
                }
                cur.addElement(a);
                lastCln = a;
            }
        }
        return cur;
    }

    // Signed area of the triangle A, B, P; negative means P lies outside edge A-B.
    private static long cross(int[] A, int[] B, int[] P) {
        return ((long) B[1] - A[1]) * (P[0] - A[0]) - ((long) P[1] - A[1]) * (B[0] - A[0]);
    }

    /**
     * A point lying exactly on a side counts as inside; only a strictly negative cross value on
     * some side makes it outside.
     */
    public final boolean isOutside(int[] pt) {
        for (int i = 0; i < cornersFirst.length; i++) {
            int[] A = cornersFirst[i];
            int[] B = i == cornersFirst.length - 1 ? cornersFirst[0] : cornersFirst[i + 1];
            long d = cross(A, B, pt);
            if (d < 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each vertex, with the missing neighbour null at either end, tries an offset at +dist
     * and, if that works, one at -dist, so output gains the +dist point then the -dist point in
     * vertex order. A vertex whose +dist try fails adds nothing and recycleIntArray is called
     * instead; lists under two points add nothing.
     */
    public static void splitSegments(Vector list, int dist, Vector output) {
        int[] prev = null;
        int[] folPoint = null;
        if (list.size() < 2) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                prev = null;
                folPoint = (int[]) list.elementAt(i + 1);
            } else if (i == list.size() - 1) {
                prev = (int[]) list.elementAt(i - 1);
                folPoint = null;
            } else {
                prev = (int[]) list.elementAt(i - 1);
                folPoint = (int[]) list.elementAt(i + 1);
            }
            int[] pt = (int[]) list.elementAt(i);
            int[] m = ObjectPool.getIntArray();
            boolean p = offsetEdge(prev, pt, folPoint, dist, true, m);
            if (p) {
                output.addElement(m);
                m = ObjectPool.getIntArray();
                // The zero-length checks in offsetEdge do not depend on the sign of dist.
                offsetEdge(prev, pt, folPoint, -dist, true, m);
                output.addElement(m);
                continue;
            }
            ObjectPool.recycleIntArray();
        }
    }

    /**
     * Clips each consecutive pair of the flat array ([0] at even index, [1] at odd) against
     * cornersFirst and groups survivors into runs; returns null for null data or when no segment
     * survives.
     */
    public final Vector clipPolyline(RouteData data) {
        if (data == null) {
            return null;
        }
        segments.removeAllElements();
        int j = data.size();
        int[] points = data.points;
        // pt and adv are scratch pairs reloaded each step because crossesPolygon clips them in
        // place; survivors are copied into new pooled arrays before storing.
        int[] pt = ObjectPool.getIntArray();
        int[] adv = ObjectPool.getIntArray();
        for (int i = 0; i < j - 1; i++) {
            pt[0] = points[2 * i];
            pt[1] = points[2 * i + 1];
            adv[0] = points[2 * (i + 1)];
            adv[1] = points[2 * (i + 1) + 1];
            if (crossesPolygon(pt, adv, cornersFirst)) {
                continue;
            }
            int[] p = ObjectPool.getIntArray();
            int[] a = ObjectPool.getIntArray();
            p[0] = pt[0];
            p[1] = pt[1];
            a[0] = adv[0];
            a[1] = adv[1];
            segments.addElement(p);
            segments.addElement(a);
        }
        if (segments.size() < 2) {
            return null;
        }
        Vector out = groupChains(segments);
        return out;
    }

    /**
     * Same clipping as clipPolyline but reads lastPt.children and puts each run into a TreeNode
     * from ObjectPool.takeList appended to output; needs at least two points, and a discarded
     * segment's two arrays get two recycleIntArray calls.
     */
    public final void collectSegments(TreeNode lastPt, Vector output) {
        int[] pt;
        int[] adv;
        if (lastPt == null || lastPt.children == null || lastPt.children.size() < 2) {
            return;
        }
        segments.removeAllElements();
        int j = lastPt.children.size();
        for (int i = 0; i < j - 1; i++) {
            pt = ObjectPool.getIntArray();
            adv = ObjectPool.getIntArray();
            int[] point1 = (int[]) lastPt.children.elementAt(i);
            int[] point2 = (int[]) lastPt.children.elementAt(i + 1);
            pt[1] = point1[1];
            pt[0] = point1[0];
            adv[1] = point2[1];
            adv[0] = point2[0];
            if (crossesPolygon(pt, adv, cornersFirst)) {
                ObjectPool.recycleIntArray();
                ObjectPool.recycleIntArray();
                continue;
            }
            segments.addElement(pt);
            segments.addElement(adv);
        }
        if (segments.size() < 2) {
            return;
        }
        chain.removeAllElements();
        chain.addElement(segments.elementAt(0));
        int i = 2;
        pt = (int[]) segments.elementAt(1);
        chain.addElement(pt);
        // A new run starts when a segment's start differs by value from the previous end, which
        // happens where clipping moved an endpoint or dropped segments in between.
        for (; i + 1 < segments.size(); i += 2) {
            adv = (int[]) segments.elementAt(i);
            if (adv[0] != pt[0] || adv[1] != pt[1]) {
                TreeNode saveChild = ObjectPool.takeList(lastPt, chain.size());
                for (int c = 0; c < chain.size(); c++) {
                    saveChild.children.addElement(chain.elementAt(c));
                }
                output.addElement(saveChild);
                chain.removeAllElements();
                chain.addElement(adv);
            }
            pt = (int[]) segments.elementAt(i + 1);
            chain.addElement(pt);
        }
        // chain holds at least the last two points here, so the final run is emitted.
        if (chain.size() > 0) {
            TreeNode saveChild = ObjectPool.takeList(lastPt, chain.size());
            for (int c = 0; c < chain.size(); c++) {
                saveChild.children.addElement(chain.elementAt(c));
            }
            output.addElement(saveChild);
        }
    }

    /**
     * Splits start/end pairs into runs joined where a start equals the previous end by value; pts
     * needs at least two entries. Segments (A,B), (B,C), (D,E) give [[A,B,C],[D,E]].
     */
    private static Vector groupChains(Vector pts) {
        Vector out = new Vector();
        Vector candid = new Vector();
        out.addElement(candid);
        candid.addElement(pts.elementAt(0));
        int[] pt = (int[]) pts.elementAt(1);
        candid.addElement(pt);
        for (int i = 2; i + 1 < pts.size(); i += 2) {
            int[] adv = (int[]) pts.elementAt(i);
            if (adv[0] != pt[0] || adv[1] != pt[1]) {
                candid = new Vector();
                out.addElement(candid);
                candid.addElement(adv);
            }
            pt = (int[]) pts.elementAt(i + 1);
            candid.addElement(pt);
        }
        return out;
    }

    /**
     * Each side clips the already clipped endpoints, so on false the segment lies on the inner
     * side of every side; true comes as soon as one side leaves nothing.
     */
    private boolean crossesPolygon(int[] p1, int[] p2, int[][] polys) {
        for (int i = 0; i < polys.length; i++) {
            int[] e1 = polys[i];
            int[] e2 = i == polys.length - 1 ? polys[0] : polys[i + 1];
            if (clipSegment(p1, p2, e1, e2)) {
                return true;
            }
        }
        return false;
    }

    // Trims segment a-b to the inner side of edge q-w; true means nothing usable remains.
    private static boolean clipSegment(int[] a, int[] b, int[] q, int[] w) {
        long aEval = cross(q, w, a);
        long bEval = cross(q, w, b);
        // Both ends outside discards the segment; both on or inside keeps it unchanged.
        if (aEval < 0L && bEval < 0L) {
            return true;
        }
        if (aEval >= 0L && bEval >= 0L) {
            return false;
        }
        // One end outside and the other exactly on the line would leave a single point, so the
        // segment is discarded.
        if (aEval == 0L || bEval == 0L) {
            return true;
        }
        // The sign change lies at t = aEval / (aEval - bEval); aEval 30 and bEval -10 give 0.75,
        // so the outside end b becomes a + 0.75 (b - a). Both coordinates are computed before
        // either write.
        long denominator = aEval - bEval;
        if (denominator == 0L) {
            return true;
        }
        int yi = (int) (a[1] + aEval * (long) (b[1] - a[1]) / denominator);
        int xi = (int) (a[0] + aEval * (long) (b[0] - a[0]) / denominator);
        (aEval < 0L ? a : b)[1] = yi;
        (aEval < 0L ? a : b)[0] = xi;
        return false;
    }

    // Divides by 100, rounding halves away from zero for negatives.
    private static int roundDiv100(long v) {
        if (v > 0L) {
            return (int) (Math.abs(v) % 100L <= 50 ? v / 100L : v / 100L + 1L);
        } else {
            return (int) (Math.abs(v) % 100L < 50 ? v / 100L : v / 100L - 1L);
        }
    }

    /**
     * Writes into out a point shifted sideways from middle by inflate. The [1] differences are
     * scaled by 8192 / fixedLatitude and all differences by 100 first. Returns false for a
     * zero-length edge or when a sharp turn pushes the offset past 20 times |inflate|.
     */
    private static boolean offsetEdge(int[] fst, int[] middle, int[] sec, long inflate, boolean range, int[] out) {
        int distFX;
        int distLX;
        int distFY;
        int distLY;
        // At the first vertex the point is also pushed back |inflate| against the direction to
        // sec, extending the line; with range false that push is zero.
        if (fst == null) {
            distFX = sec[1] - middle[1];
            distFX = distFX * 8192 / (int) Projector.camera.fixedLatitude;
            distFY = sec[0] - middle[0];
            distLX = distFX * 100;
            distLY = distFY * 100;
            int distHPL;
            if ((distHPL = FixedMath.hypot(distLX, distLY)) == 0) {
                return false;
            }
            int s = 0;
            if (range) {
                s = (int) Math.abs(inflate);
            }
            int distX = roundDiv100((s * distLX + inflate * distLY) * 100L / distHPL);
            int distY = roundDiv100((s * distLY - inflate * distLX) * 100L / distHPL);
            out[1] = middle[1] - distX;
            out[0] = middle[0] - distY;
        } else if (sec == null) {
            distFX = middle[1] - fst[1];
            distFX = distFX * 8192 / (int) Projector.camera.fixedLatitude;
            distFY = middle[0] - fst[0];
            distLX = distFX * 100;
            distLY = distFY * 100;
            int distHPL;
            if ((distHPL = FixedMath.hypot(distLX, distLY)) == 0) {
                return false;
            }
            int s = 0;
            if (range) {
                s = (int) Math.abs(inflate);
            }
            int distX = roundDiv100((s * distLX - inflate * distLY) * 100L / distHPL);
            int distY = roundDiv100((s * distLY + inflate * distLX) * 100L / distHPL);
            out[1] = middle[1] + distX;
            out[0] = middle[0] + distY;
        } else {
            // An inner vertex uses both edges: the result is where the two lines shifted by
            // inflate meet, solved through detM, the determinant of the edge vectors.
            distFX = middle[1] - fst[1];
            distFX = distFX * 8192 / (int) Projector.camera.fixedLatitude;
            distFY = middle[0] - fst[0];
            distLX = sec[1] - middle[1];
            distLX = distLX * 8192 / (int) Projector.camera.fixedLatitude;
            distLY = sec[0] - middle[0];
            distFX *= 100;
            distFY *= 100;
            distLX *= 100;
            distLY *= 100;
            int detM = distLX * distFY - distFX * distLY;
            int distHPF = FixedMath.hypot(distFX, distFY);
            // Parallel or reversed edges have no single meeting point, so the offset is taken
            // perpendicular to the incoming edge alone, on the same side as the end cases.
            if (detM == 0) {
                if (distHPF == 0) {
                    return false;
                }
                int distX = roundDiv100(inflate * distFY * 100L / distHPF);
                int distY = roundDiv100(inflate * distFX * 100L / distHPF);
                out[1] = middle[1] - distX;
                out[0] = middle[0] + distY;
            } else {
                int distHPL = FixedMath.hypot(distLX, distLY);
                int distX = roundDiv100(inflate * (distFX * distHPL - distLX * distHPF) * 100L / detM);
                int distY = roundDiv100(inflate * (distFY * distHPL - distLY * distHPF) * 100L / detM);
                int sol = FixedMath.hypot(distX, distY);
                // Sharp turns push the meeting point far out; beyond 20 times |inflate| the vertex
                // is rejected.
                if (sol > Math.abs(inflate * 20L)) {
                    return false;
                }
                out[1] = middle[1] + distX;
                out[0] = middle[0] + distY;
            }
        }
        return true;
    }
}
