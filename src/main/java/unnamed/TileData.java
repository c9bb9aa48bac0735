/*
 * Builds a tile from a TxNode: values 1 and 2 and the level give the key through TileGrid, and
 * each child becomes a TrafficEvent.
 */
package unnamed;

import java.util.Vector;

public final class TileData {
  public byte[] bytes;
  public int level;
  public long key;
  public Vector entries;
  public long timestamp = System.currentTimeMillis();

  public static TileData fromRecord(TxNode root) {
    try {
      TileData td = new TileData();
      long ctr_x = root.getValue(1);
      long ctr_y = root.getValue(2);
      td.level = (int) root.getValue(3);
      td.key = TileGrid.tileKeyFor(ctr_x, ctr_y, td.level, TimedBuffer.THRESHOLDS[td.level]);
      td.bytes = root.binary;
      td.entries = new Vector(root.getChildCount());
      for (int i = 0; i < root.getChildCount(); i++)
        td.entries.addElement(TrafficEvent.fromRecord(root.getChild(i)));
      return td;
    } catch (Exception e) {
      return null;
    }
  }
}
