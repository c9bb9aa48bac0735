package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * Off-route detection of the guidance engine: RouteCalculator's on-route follower
 * (PageNavigator) matches each fix to the route, and its off-route follower (Navigator)
 * decides when a new route must be asked for.
 */
public class OffRouteTest {
    private RouteLeg leg;
    private RouteCalculator engine;
    private Vector fixes = new Vector();

    private ListMenu feed = new ListMenu() {
        public Vector getItems(int page) { return fixes; }
        public int getCount() { return fixes.size(); }
        public boolean isEmpty() { return fixes.isEmpty(); }
        public int getSelectedIndex() { return fixes.size(); }
        public int getCursor() { return 6; }
        public void moveUp() { }
        public void moveDown() { }
        public void confirm() { }
        public void cancel() { }
        public void setIndex(int index) { }
        public boolean hasSelection() { return false; }
        public boolean contains(TrafficSample t) { return false; }
        public RouteCursor getOwner() { return null; }
    };

    private static byte[] edge(int code, int[] points) {
        RouteData edge = new RouteData();
        edge.code = new Integer(code);
        edge.points = points;
        return edge.encode();
    }

    private static TxNode segment(int type, int length, int distance, int id) {
        TxNode node = new TxNode();
        long[] values = { type, 0, 12, length, distance, 30, 0, 0, 0, 0, 0, 0 };
        for (int i = 0; i < values.length; i++) {
            node.addValue(values[i]);
        }
        node.addMessage("Main St");
        node.binary = new byte[4];
        FixedMath.writeIntLE(node.binary, id, 0);
        return node;
    }

    /** A fix at (x, y) at 15 km/h with the given course. */
    private static TrafficSample fix(long time, int x, int y, int course) {
        return new TrafficSample(time, x, y, 9 * 15, course, 10, 10);
    }

    @Before
    public void loadRoute() {
        // a leg of two segments along x (course 0): 3750000..3750200, then ..3750400
        byte[] a = edge(201, new int[] { 3750000, -12225000, 3750100, -12225000, 3750200, -12225000 });
        byte[] b = edge(202, new int[] { 3750200, -12225000, 3750400, -12225000 });
        TxNode records = new TxNode();
        records.binary = new byte[a.length + b.length];
        System.arraycopy(a, 0, records.binary, 0, a.length);
        System.arraycopy(b, 0, records.binary, a.length, b.length);
        TxNode header = new TxNode();
        header.addChild(records);
        ProfileHolder profile = ProfileHolder.getInstance();
        profile.store = new MemoryStore();
        profile.idList = new int[40];
        profile.idList[30] = 1024;
        // matcher profile: headings within 64 degrees, distances within 128 units
        profile.indexList = new int[] { 0, 6, 7, 10, 10, 5, 5, 0, 20 };
        profile.load(header);
        TxNode route = new TxNode();
        long[] values = { 2, 55, 1000, 3, 400 };
        for (int i = 0; i < values.length; i++) {
            route.addValue(values[i]);
        }
        route.addChild(segment(1, 200, 400, 201));
        route.addChild(segment(4, 200, 200, 202));
        leg = RouteLeg.read(route);
        leg.prepare(profile);
        TileManager.initCaches();

        engine = new RouteCalculator(null, feed, TileManager.instance);
        engine.prepare(new RouteLeg[] { leg }, 55);
        engine.state.pages = new SatelliteSource[] { leg };
        engine.state.currentRoute = new RouteCursor();
        engine.state.currentRoute.segments = leg;
    }

    @Test
    public void fixNearTheRouteMovesTheCarAlongItAndOneFartherAwayIsOffTheRoute() {
        assertTrue(engine.state.tryAdvanceTo(fix(1, 3750250, -12225005, 0), false));
        assertEquals(1, engine.state.currentRoute.segment);
        assertEquals(3750250, engine.state.currentRoute.point.stationId);
        assertTrue(engine.state.tryAdvanceTo(fix(2, 3750300, -12225060, 0), false));
        assertEquals(3750300, engine.state.currentRoute.point.stationId);

        assertFalse(engine.state.tryAdvanceTo(fix(3, 3750350, -12225400, 0), false));
        assertFalse(engine.state.tryAdvanceTo(fix(4, 3750350, -12215000, 0), false));
        assertEquals("the car stays where it was last matched", 3750300, engine.state.currentRoute.point.stationId);
    }

    @Test
    public void drivingTheRouteTheWrongWayIsOffTheRoute() {
        assertFalse(engine.state.tryAdvanceTo(fix(1, 3750250, -12225005, 180), false));
    }

    @Test
    public void offTheRouteWithNoMapAroundTheCarANewRouteIsAskedFor() {
        fixes.addElement(fix(1, 3750250, -12215000, 0));
        assertEquals(1, engine.step());
    }
}
