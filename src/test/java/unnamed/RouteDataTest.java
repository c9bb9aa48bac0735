package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RouteDataTest {

    @Test
    public void edgeRecordEncodedAndDecodedBackIsTheSame() {
        RouteData edge = new RouteData();
        edge.code = new Integer(70000);
        edge.setLow(new Integer(12), "Main St");
        edge.scale = 300;
        edge.flags = 5;
        // deltas of one, two and three bytes, both signs
        int[] points = { 3777490, -12241940, 3777500, -12241970, 3778500, -12243970, 3878500, -12143970 };
        edge.points = (int[]) points.clone();

        byte[] data = edge.encode();
        assertArrayEquals("encode leaves the points absolute", points, edge.points);

        RouteData back = new RouteData();
        assertEquals(data.length, back.decode(data, 0));
        assertEquals(70000, back.code.intValue());
        assertEquals(12, back.lowCode.intValue());
        assertNull(back.highCode);
        assertEquals(300, back.scale);
        assertEquals(5, back.flags);
        assertArrayEquals(points, back.points);
        assertEquals(4, back.size());
        assertEquals(back.segmentLengths[0] + back.segmentLengths[1] + back.segmentLengths[2], back.totalLength);
        assertEquals(0, back.segmentLengths[3]);
    }
}
