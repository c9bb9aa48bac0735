package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * Maps & Traffic (protocol 4.6): the server's reply to a tile batch (199) is stored in the tile cache and
 * becomes the map's data, and the map screen is told. No server runs: the reply is handed to the map
 * loader's own request (DataListener's BatchSender).
 */
public class MapsJobTest {

    /** The map screen (NavigationScreen stands here): what the loader reports to it. */
    private static final class Map extends BaseScreen {
        Vector codes = new Vector();
        Map() { super(null); }
        public Displayable createScreen(int id) { return null; }
        public void onCommand(Registry source, int code) { codes.addElement(new Integer(code)); }
    }

    private static TxNode tile(int type, long key, byte[] data) {
        TxNode n = new TxNode();
        n.addValue(type);
        n.addValue(key);
        n.addValue(0);
        n.binary = data;
        return n;
    }

    @Test
    public void tileReplyIsCachedAndBecomesTheMapsData() throws Exception {
        EmulatorFixture.freshPhone();
        ObjectStore[] stores = { TileManager.memoryStore, TileManager.pendingStore, TileManager.tileStore };
        LruCache loaded = TileManager.loadedTiles, empty = TileManager.emptyTiles;
        try {
            // the caches AppInfo.startApp hands TileManager (initializeMainScreen, without its request thread)
            TileManager.initCaches();
            TileManager.memoryStore = new TileCache(0, false, TileCache.mediumSize >> 1);
            TileManager.pendingStore = new TileCache(1, false, TileCache.largeSize >> 1);
            TileManager.tileStore = new TileCache(2, false, TileCache.smallSize >> 1);
            DataListener loader = new DataListener(null);
            Map map = new Map();
            loader.setListener(map); // as NavigationScreen does when it shows the map
            Field field = DataListener.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            BatchSender request = (BatchSender) field.get(loader);

            long key = TileGrid.tileKeyFor(3737000, -12203000, 0, TileGrid.scales[0]);
            long nothing = key + 1; // the next tile: no roads there
            TxNode batch = new TxNode();
            batch.addValue(199);
            batch.addChild(tile(1234, key, null));
            batch.addChild(tile(1234, nothing, null));
            TxNode sent = new TxNode();
            sent.addChild(batch);
            byte[] roads = { 2, 1, 3, 0, 0, 0, 0, 2, 10, 0, -20, -1, 44, 1, 40, 0, 1, 4, 'M', 'A', 'I', 'N', 0, 0 };
            TxNode reply = new TxNode(); // the tiles come back as root children, echoing the request
            reply.addChild(tile(1234, key, roads));
            reply.addChild(tile(1234, nothing, new byte[] { 0 }));

            request.processResponse(TxNode.parse(TxNode.serialize(reply), 0), sent, 0, true);

            assertTrue(TileManager.hasTile(key, 0));
            TileGrid grid = (TileGrid) TileManager.getTile(key, 0); // what MapDataLoader draws from
            assertEquals("MAIN", grid.groups[0].label);
            int x = (int) TileGrid.centerX(key, 0), y = (int) TileGrid.centerY(key, 0);
            assertArrayEquals(new int[] { x + 10, y - 20 }, (int[]) grid.groups[0].children.elementAt(0));
            assertArrayEquals(new int[] { x + 300, y + 40 }, (int[]) grid.groups[0].children.elementAt(1));
            assertTrue(!(TileManager.getTile(nothing, 0) instanceof TileGrid)); // known empty: not asked again
            assertTrue(TileManager.getTile(nothing, 0) != null);
            assertEquals(new Integer(1002), map.codes.firstElement()); // new tiles: the map redraws
        } finally {
            TileManager.memoryStore = stores[0];
            TileManager.pendingStore = stores[1];
            TileManager.tileStore = stores[2];
            TileManager.loadedTiles = loaded;
            TileManager.emptyTiles = empty;
        }
    }
}
