package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The traffic segments (55) and incidents (54) of a traffic reply, read through IncidentInfo and rated by Icons. */
public class TrafficSegmentTest {

    private static TxNode event(int type, int flags, int position, int level) {
        TxNode n = new TxNode();
        long[] v = { 54, type, flags, 0, 1000L, 3740000, -12200000, position, level };
        for (int i = 0; i < v.length; i++) {
            n.addValue(v[i]);
        }
        n.addMessage("Left lane blocked");
        n.addMessage("US-101 N");
        return n;
    }

    private static TxNode segment(int distance, int delay, TxNode[] events) {
        TxNode n = new TxNode();
        long[] v = { 55, 7, distance, delay, 600, 900, 1500, 0, 1234567890000L, 1234567950000L, 20, 35, 100, 1 };
        for (int i = 0; i < v.length; i++) {
            n.addValue(v[i]);
        }
        n.addMessage("US-101 N");
        n.addMessage("US-101");
        n.addMessage("Bayshore Fwy");
        for (int i = 0; i < events.length; i++) {
            n.addChild(events[i]);
        }
        return n;
    }

    @Test
    public void worstIncidentDecidesSeverityAndColour() {
        IncidentInfo quiet = IncidentInfo.fromRecord(segment(0, 0, new TxNode[0]));
        IncidentInfo busy = IncidentInfo.fromRecord(segment(100, 60, new TxNode[] { event(2, 0, 10, 3), event(1, 2, 20, 2) }));
        IncidentInfo unrated = IncidentInfo.fromRecord(segment(200, -1, new TxNode[] { event(6, 0, 30, 0) }));
        assertEquals(0, Icons.severityOf(quiet.points));
        assertEquals(-1, Icons.colorOf(quiet.points));
        assertEquals(2, Icons.severityOf(busy.points));
        assertSame(busy.points[1], Icons.worstOf(busy.points));
        assertEquals(Icons.severityColors[1], Icons.colorOf(busy.points));
        assertEquals(3, Icons.severityOf(unrated.points));   // unknown level counts as minor
        assertEquals(2, Icons.severityOf(new IncidentInfo[] { quiet, unrated, busy }));
        assertEquals(0, Icons.severityOf(new IncidentInfo[] { quiet }));
    }
}
