package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The visible area of the flat map, what falls outside it, and the shapes placed on it. */
public class MapClipTest {

    /** A shape that only collects its outline. */
    static final class Box extends CalloutItem {
        public void add(Object g) {
        }
    }

    @Before
    public void flatView() {
        Viewport.defaultWidth = 200;
        Viewport.defaultHeight = 100;
        Counters.requests = 0;
        Counters.failures = 0;
        Projector.ready = false;
        Projector.zoomLevel = 0;
        Projector.camera.setPosition(0, 0);     // on the equator
        ObjectPool.init(new ComponentFactory());
    }

    // the flat view around (0, 0) at 100 map units for 100 pixels: 100 units north-south, 200 east-west
    private static ViewRegion view() {
        return new ViewRegion(0, 0, Viewport.defaultWidth, Viewport.defaultHeight, 0);
    }

    private static Vector path(int[][] pts) {
        Vector v = new Vector();
        for (int i = 0; i < pts.length; i++) {
            v.addElement(pts[i]);
        }
        return v;
    }

    @Test
    public void pointsOutsideTheViewAreLeftOut() {
        ViewRegion view = view();
        assertFalse(view.isOutside(new int[] {0, 0}));
        assertFalse(view.isOutside(new int[] {49, 99}));
        assertTrue(view.isOutside(new int[] {51, 0}));
        assertTrue(view.isOutside(new int[] {0, -101}));
        // the tiles under the view: rows of columns
        assertTrue(view.firstRegion.count > 0);
    }

    @Test
    public void areaIsCutAtTheEdgeOfTheView() {
        TreeNode park = new TreeNode();
        park.kind = 13;
        park.children = path(new int[][] {{0, 0}, {0, 300}, {30, 300}, {30, 0}});
        Vector clipped = view().computeRegion(park, 0, 0, (byte) 2);
        int maxLon = Integer.MIN_VALUE;
        for (int i = 0; i < clipped.size(); i++) {
            maxLon = Math.max(maxLon, ((int[]) clipped.elementAt(i))[1]);
        }
        assertEquals(100, maxLon);
        assertTrue(clipped.size() >= 4);
    }

    @Test
    public void roadIsSplitIntoItsVisiblePieces() {
        TreeNode road = new TreeNode();
        road.kind = 2;
        road.label = "MAIN";
        // goes out of the view to the east and comes back
        road.children = path(new int[][] {{0, -50}, {0, 50}, {0, 500}, {10, 500}, {10, 50}, {10, -50}});
        Vector pieces = new Vector();
        view().collectSegments(road, pieces);
        assertEquals(2, pieces.size());
        TreeNode first = (TreeNode) pieces.elementAt(0);
        assertEquals("MAIN", first.label);
        assertArrayEquals(new int[] {0, 100}, copy2((int[]) first.children.lastElement()));
        TreeNode second = (TreeNode) pieces.elementAt(1);
        assertArrayEquals(new int[] {10, 100}, copy2((int[]) second.children.firstElement()));
    }

    private static int[] copy2(int[] p) {
        return new int[] {p[0], p[1]};
    }

    @Test
    public void shapeIsProjectedAgainForEachFrame() {
        Box box = new Box();
        box.points.addElement(new int[] {0, 0, 0});
        box.points.addElement(new int[] {20, 0, 0});
        box.updateBounds();
        assertEquals(2, box.points.size());
        assertArrayEquals(new int[] {100, 50, 0}, (int[]) box.points.elementAt(0));
        assertEquals(30, ((int[]) box.points.elementAt(1))[1]);
        assertEquals(-50, box.size());
        // the map moves: the same shape lands elsewhere
        Counters.requests = 10;
        box.updateBounds();
        assertEquals(110, ((int[]) box.points.elementAt(0))[0]);
        assertSame(box.points, box.screenPoints);
        assertFalse(box.isOutside(view()));
    }

    @Test
    public void directionArrowHasItsBaseAcrossTheHeading() {
        // heading east at 37 degrees north: the base runs north-south, half of it 12 / 2 / cos(37)
        TriangleShape arrow = new TriangleShape(3700000, -12200000, 3700100, -12200000, 3700000, -12200000, 90, 12);
        assertEquals(4, arrow.points.size());
        int[] left = (int[]) arrow.points.elementAt(2);
        int[] right = (int[]) arrow.points.elementAt(3);
        assertEquals(3700000, left[0]);
        assertEquals(3700000, right[0]);
        assertEquals(-12200000 + 7, left[1]);
        assertEquals(-12200000 - 7, right[1]);
    }
}
