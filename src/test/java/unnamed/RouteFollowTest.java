package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** A route leg read from the server's node, its segments loaded from the profile, and a cursor on it. */
public class RouteFollowTest {
    private RouteLeg leg;
    private ProfileHolder profile;

    private static byte[] edge(int code, int nameId, int[] points) {
        RouteData edge = new RouteData();
        edge.code = new Integer(code);
        edge.lowCode = new Integer(nameId);
        edge.points = points;
        return edge.encode();
    }

    private static byte[] ints(int[] values) {
        byte[] data = new byte[values.length << 2];
        for (int i = 0; i < values.length; i++) {
            FixedMath.writeIntLE(data, values[i], i << 2);
        }
        return data;
    }

    private static TxNode segment(int type, int length, int distance, int duration, String name, int[] ids) {
        TxNode node = new TxNode();
        long[] values = { type, 0, 12, length, distance, duration, 0, 0, 0, 0, 0, 0 };
        for (int i = 0; i < values.length; i++) {
            node.addValue(values[i]);
        }
        node.addMessage(name);
        node.binary = ints(ids);
        return node;
    }

    @Before
    public void loadRoute() {
        // three edges going north, 100 units a step: 201 and 202 make the first segment
        byte[] a = edge(201, 7, new int[] { 3750000, -12225000, 3750100, -12225000 });
        byte[] b = edge(202, 7, new int[] { 3750100, -12225000, 3750200, -12225000, 3750300, -12225000 });
        byte[] c = edge(203, 8, new int[] { 3750300, -12225000, 3750400, -12225000 });
        TxNode records = new TxNode();
        records.binary = new byte[a.length + b.length + c.length];
        System.arraycopy(a, 0, records.binary, 0, a.length);
        System.arraycopy(b, 0, records.binary, a.length, b.length);
        System.arraycopy(c, 0, records.binary, a.length + b.length, c.length);
        TxNode names = new TxNode();
        names.binary = ints(new int[] { 7, 8 });
        names.addMessage("Main St");
        names.addMessage("Oak Ave");
        TxNode header = new TxNode();
        header.addChild(records);
        header.addChild(names);

        profile = ProfileHolder.getInstance();
        profile.store = new MemoryStore();
        profile.idList = new int[40];
        profile.load(header);

        TxNode route = new TxNode();
        long[] values = { 2, 55, 1000, 3, 400 };
        for (int i = 0; i < values.length; i++) {
            route.addValue(values[i]);
        }
        route.addChild(segment(1, 300, 400, 30, "Main St", new int[] { 201, 202 }));
        route.addChild(segment(4, 100, 100, 10, "Oak Ave", new int[] { 203 }));
        leg = RouteLeg.read(route);
        leg.prepare(profile);
    }

    @Test
    public void segmentsAreReadAndTheirEdgesLoadedWithRoadNames() {
        assertEquals(55, leg.getSignal());
        assertEquals(2, leg.getSatelliteCount());
        Item first = leg.getSatellite(0);
        assertEquals(1, first.type);
        assertEquals(12, first.turnCode);
        assertEquals(300, first.length);
        assertEquals(400, first.distance);
        assertEquals(30, first.duration);
        assertEquals("Main St", first.name);
        assertTrue(first.terminal);
        assertEquals(202, first.ids[1].intValue());
        assertEquals(2, first.parts.length);
        assertEquals(3, first.parts[1].size());
        assertEquals("Main St", first.parts[1].lowLabel);
        assertEquals("Oak Ave", leg.getSatellite(1).parts[0].lowLabel);
        assertSame(first.parts[1].segmentLengths, first.getHeadings(1));
        assertEquals(FixedMath.scaledSine(3750000), first.getScale());

        // the offsets count down to the end of the leg, which makes it complete
        assertEquals(400, first.offset);
        assertEquals(100, leg.getSatellite(1).offset);
        assertTrue(leg.isValid());
        assertEquals(1, leg.findEnd(0));

        first.release();
        assertNull(first.parts);
    }

    @Test
    public void cursorMovesAlongPartsAndSegmentsAndStopsAtTheEnd() {
        RouteCursor cursor = new RouteCursor();
        cursor.segments = leg;
        int step = cursor.currentSegmentLength();
        assertTrue(step > 0);

        cursor.moveBy(step / 2);
        assertEquals(0, cursor.part);
        assertEquals(3750000 + 100 * (step / 2) / step, cursor.point.stationId);
        assertEquals(-12225000, cursor.point.direction);

        cursor.moveBy(step + step / 2); // past the first edge: into the second part
        assertEquals(1, cursor.part);
        assertEquals(0, cursor.index);
        assertEquals(step + step / 2, cursor.totalDistance());
        assertEquals(2 * step, cursor.remainingInPart()); // from the point before the cursor

        cursor.moveBy(3 * step); // into the next segment
        assertEquals(1, cursor.segment);
        assertEquals(leg.getSatellite(1), cursor.currentSegment());

        cursor.moveBy(10 * step); // not beyond the end
        assertTrue(cursor.isAtEnd());
        assertEquals(3750400, cursor.point.stationId);
    }

    @Test
    public void distanceToAnEdgeAheadIsToItsMiddle() {
        RouteCursor cursor = new RouteCursor();
        cursor.segments = leg;
        int first = leg.getSatellite(0).parts[0].totalLength;
        int second = leg.getSatellite(0).parts[1].totalLength;
        assertEquals(first + (second >> 1), cursor.distanceTo(202, 100000));
        // in a later segment: its edges are searched, the segments before counted by length
        int third = leg.getSatellite(1).parts[0].totalLength;
        assertEquals(first + second + (third >> 1), cursor.distanceTo(203, 100000));
        assertEquals(-1, cursor.distanceTo(203, first + second - 1)); // too far ahead
        assertEquals(-1, cursor.distanceTo(999, 100000));
    }
}
