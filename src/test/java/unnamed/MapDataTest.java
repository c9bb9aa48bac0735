package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The map's tiles (vector 1234/1235, traffic 1242), the tile cover of the view and the projection. */
public class MapDataTest {

    /* A vector tile: 2-byte coordinates, one road layer "MAIN" with two points, two markers. */
    private static byte[] vectorTile() {
        return new byte[] {
            2, 1,                       // coordinate width, layer count
            3, 0, 0, 0, 0, 2,           // kind 3, three bytes not read, label 0, 2 points
            10, 0, -20, -1,             // (10, -20), little-endian shorts
            44, 1, 40, 0,               // (300, 40)
            1, 4, 'M', 'A', 'I', 'N',   // string table
            0, 2                        // markers
        };
    }

    @Test
    public void vectorTileParsesIntoLayersPlacedAroundTheTileCentre() {
        TileGrid grid = TileGrid.parse(vectorTile(), 1000, 5000);
        assertEquals(2, grid.format);
        assertEquals(1, grid.groups.length);
        TreeNode road = grid.groups[0];
        assertEquals(3, road.kind);
        assertEquals("MAIN", road.label);
        assertEquals(2, road.children.size());
        assertArrayEquals(new int[] {1010, 4980}, (int[]) road.children.elementAt(0));
        assertArrayEquals(new int[] {1300, 5040}, (int[]) road.children.elementAt(1));
        assertEquals(2, grid.markers.length);

        assertNull(TileGrid.parse(new byte[] {2, 0, 0}, 0, 0));
        assertNull(TileGrid.parse(null, 0, 0));
    }

    @Test
    public void trafficTileAnswerFindsTheKeyOfItsRequest() {
        // TileManager asks for a traffic tile by its corner; the answer carries the corner back
        int level = 3;
        int size = TimedBuffer.THRESHOLDS[level];
        long key = TileGrid.tileKeyFor(3777490L, -12241940L, level, size);
        TxNode answer = new TxNode();
        answer.addValue(1242);
        answer.addValue(TileGrid.xFromKey(key, size));
        answer.addValue(TileGrid.yFromKey(key, size));
        answer.addValue(level);
        TxNode incident = new TxNode();
        incident.addValue(54);
        incident.addValue(1);
        answer.addChild(incident);

        TileData tile = TileData.fromRecord(answer);
        assertEquals(key, tile.key);
        assertEquals(level, tile.level);
        assertEquals(1, tile.entries.size());
        assertEquals("Accident", ((TrafficEvent) tile.entries.elementAt(0)).typeName());
        assertTrue(TileGrid.offsetKey(key, level) != TileGrid.offsetKey(key, level + 1));
    }

    @Test
    public void tileCoverListsTheKeysOfEachRowOfTiles() {
        Vector rows = new Vector();
        rows.addElement(new int[] {7, 2, 4});   // row 7: columns 2..4
        rows.addElement(new int[] {8, 3, 3});   // row 8: column 3
        RangeSet cover = new RangeSet(rows, 0, 512);
        assertEquals(7, cover.start);
        assertEquals(4, cover.count);
        long[] keys = cover.expand();
        assertEquals(4, keys.length);
        assertEquals(TileGrid.tileKeyOf(2, 7, 512), keys[0]);
        assertEquals(TileGrid.tileKeyOf(4, 7, 512), keys[2]);
        assertEquals(TileGrid.tileKeyOf(3, 8, 512), keys[3]);
    }

    @Test
    public void flatProjectionScalesAroundTheViewportCentre() {
        boolean ready = Projector.ready;
        try {
            Viewport.defaultWidth = 200;
            Viewport.defaultHeight = 100;
            Counters.requests = 0;
            Counters.failures = 0;
            Projector.ready = false;
            Projector.zoomLevel = 1;                     // 200 map units for 100 pixels
            Projector.camera.setPosition(0, 1000);       // on the equator: no east-west shrinking
            assertArrayEquals(new int[] {100, 50, 0}, Projector.project(new int[] {0, 1000}, 0));
            // north is up, east is right
            int[] p = Projector.project(new int[] {100, 1400}, 0);
            assertEquals(100 + 400 * 100 / 200, p[0]);
            assertEquals(50 - 100 * 100 / 200, p[1]);
        } finally {
            Projector.ready = ready;
            Projector.zoomLevel = 0;
        }
    }

    @Test
    public void perspectiveProjectionDropsPointsBehindTheCamera() {
        boolean enabled = Projector.enabled;
        try {
            Viewport.defaultWidth = 200;
            Viewport.defaultHeight = 200;
            Projector.ready = true;
            Projector.enabled = false;
            Projection camera = Projector.camera;
            camera.setZoom(200);
            camera.setPitch(60);
            camera.setHeading(0);                         // heading north
            camera.setPosition(0, 0);
            camera.computeMatrix();
            int[] near = Projector.project(new int[] {100, 0}, 0);
            int[] far = Projector.project(new int[] {2000, 0}, 0);
            assertTrue(near != null && far != null);
            assertTrue(far[1] < near[1]);                  // farther ahead is higher on the screen
            assertEquals(near[0], far[0]);                  // straight ahead stays on the centre line
            assertNull(Projector.project(new int[] {-5000, 0}, 0));
        } finally {
            Projector.enabled = enabled;
        }
    }
}
