package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import javax.microedition.location.Location;
import javax.microedition.location.QualifiedCoordinates;

import org.junit.After;
import org.junit.Test;

/** The position feed: JSR-179 fixes through GpsReceiver, chosen by GpsFacade. */
public class GpsFeedTest {

    @After
    public void noTrack() {
        System.clearProperty("routemate.gps.track");
    }

    private static Vector waitForFixes(ListMenu feed) throws InterruptedException {
        Vector fixes = feed.getItems(1);
        for (int i = 0; i < 150 && fixes.size() == 0; i++) {
            Thread.sleep(100);
            fixes = feed.getItems(1);
        }
        return fixes;
    }

    @Test
    public void jsr179SourceDeliversTheTrackFixes() throws Exception {
        File track = File.createTempFile("track", ".txt");
        track.deleteOnExit();
        FileWriter out = new FileWriter(track);
        out.write("# lat lon speed course\n37.5 -122.25 10 90\n");
        out.close();
        System.setProperty("routemate.gps.track", track.getPath());

        ListMenu feed = GpsFacade.getInstance();
        feed.setIndex(6);
        assertEquals(6, feed.getCursor());
        feed.moveUp();
        try {
            Vector fixes = waitForFixes(feed);
            assertEquals(1, fixes.size());
            TrafficSample fix = (TrafficSample) fixes.elementAt(0);
            assertEquals(3750000, fix.stationId);
            assertEquals(-12225000, fix.direction);
            assertEquals(90, fix.packedPos); // speed x 9
            assertEquals(90, fix.zoom); // course
            assertTrue(fix.loaded);
            assertTrue(feed.getSelectedIndex() > 0);
            assertTrue(!feed.isEmpty());
        } finally {
            feed.moveDown();
        }
    }

    @Test
    public void locationBecomesAFixAndAnInvalidOneIsCounted() throws Exception {
        GpsReceiver receiver = new GpsReceiver();
        try {
            receiver.locationUpdated(null, new Location(new QualifiedCoordinates(37.5, -122.25, 16f), 1234560L, 10f, 270f));
            TrafficSample fix = receiver.fetchSamples()[0];
            assertEquals(123456L, fix.id); // the time in hundredths of a second
            assertEquals(3750000, fix.stationId);
            assertEquals(-12225000, fix.direction);
            assertEquals(270, fix.zoom);
            assertEquals(16 * 7358 >> 13, fix.index); // accuracy radius
            assertEquals(270, receiver.getCount()); // moving: the last course

            receiver.locationUpdated(null, new Location(null, 1234570L, 0f, 0f));
            assertNull(receiver.fetchSamples());
            assertEquals(1, receiver.failureCount);
        } finally {
            receiver.moveDown();
        }
    }

    private static TrafficSample fixWithId(long id) {
        return new TrafficSample(id, 3750000, -12225000, 0, 0, 0, 30);
    }

    @Test
    public void newestFixesComeFirstAndOlderOnesAreDropped() {
        GpsReceiver receiver = new GpsReceiver();
        for (int id = 1; id <= 7; id++) {
            receiver.addSample(fixWithId(id));
        }
        receiver.addSample(fixWithId(3)); // older than the newest: ignored
        Vector fixes = receiver.getItems(SampleCollector.bufferSize);
        assertEquals(SampleCollector.bufferSize, fixes.size());
        for (int i = 0; i < fixes.size(); i++) {
            assertEquals(7 - i, ((TrafficSample) fixes.elementAt(i)).id);
        }
        assertEquals(7L, ((TrafficSample) receiver.getItems(1).elementAt(0)).id);
    }
}
