package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TileGridTest {

    /* Coordinates are in 1e-5 degrees: San Francisco. */
    private static final long LAT = 3777490L;
    private static final long LON = -12241940L;

    @Test
    public void tileKeyOfAPointAndTheBoundsOfThatTileContainIt() {
        int size = TileGrid.scales[0];
        long key = TileGrid.tileKeyFor(LAT, LON, 0, size);
        int[] index = TileGrid.tileIndex(LAT, LON, size);
        assertEquals((12777490 / 256), index[0]);
        assertEquals((5758060 / 256), index[1]);
        assertEquals(TileGrid.tileKeyOf(index[0], index[1], size), key);

        long x = TileGrid.xFromKey(key, size);
        long y = TileGrid.yFromKey(key, size);
        int[] origin = TileGrid.tileOrigin(index[0], index[1], size);
        assertEquals(origin[0], x);
        assertEquals(origin[1], y);
        assertEquals(true, x <= LAT && LAT < x + size);
        assertEquals(true, y <= LON && LON < y + size);
        assertEquals(x + size / 2, TileGrid.centerX(key, 0));
        assertEquals(y + size / 2, TileGrid.centerY(key, 0));
    }

    @Test
    public void neighbourTilesSurroundTheTileOfThePoint() {
        for (int level = 0; level < TileGrid.scales.length; level++) {
            int size = TileGrid.scales[level];
            long[] keys = TileGrid.neighborTiles(LAT, LON, level);
            assertEquals(9, keys.length);
            assertEquals(TileGrid.tileKeyFor(LAT, LON, level, size), keys[4]);
            long cx = TileGrid.xFromKey(keys[4], size);
            long cy = TileGrid.yFromKey(keys[4], size);
            assertEquals(cx - size, TileGrid.xFromKey(keys[0], size));
            assertEquals(cy - size, TileGrid.yFromKey(keys[0], size));
            assertEquals(cx + size, TileGrid.xFromKey(keys[8], size));
            assertEquals(cy + size, TileGrid.yFromKey(keys[8], size));
        }
    }
}
