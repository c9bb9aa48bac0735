package unnamed;

import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

/**
 * Job 18, key '1' on the map: the traffic overlay a 1242 reply stored (TileData keys cut with the overlay's
 * tile sizes, TimedBuffer.THRESHOLDS) is where the nearest incident is looked up.
 */
public class TrafficMapJobTest {

    @Test
    public void keyOneFindsTheIncidentOfTheStoredOverlay() throws Exception {
        EmulatorFixture.freshPhone();
        TxNode reply = new TxNode(); // [1242, latSW, lonSW, level] as the overlay comes back
        int level = 1;
        long lat = 3777600, lon = -12242100; // a point of the tile: the key is cut from it
        reply.addValue(1242);
        reply.addValue(lat);
        reply.addValue(lon);
        reply.addValue(level);
        TileData overlay = TileData.fromRecord(reply);
        TrafficEvent incident = new TrafficEvent();
        incident.latitude = 3777600;
        incident.longitude = -12242100;
        overlay.entries = new Vector();
        overlay.entries.addElement(incident);
        TileManager.putTimed(overlay);

        assertSame(incident, AppInfo.findNearestIncident(3777595, -12242120, level));
    }
}
