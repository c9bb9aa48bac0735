/*
 * Converts coordinates to tile indices and keys and back, and parses a binary tile format.
 * Coordinates are shifted by 9000000 and 18000000 so indices are non-negative, and a key is row
 * times the tiles per row (18000000 divided by the size) plus column. The parser reads a width
 * byte and a layer count, then layer records, a string table and an optional marker section,
 * finding each later section by skipping those before it.
 */
package unnamed;

import java.util.Vector;

public final class TileGrid {
   /**
    * Tile size per level; levels index this array, so only 0 to 3 are valid.
    */
   public static final int[] scales = new int[]{256, 512, 1024, 2048};
   public long origin;
   public int scale;
   public byte format;
   public TreeNode[] groups;
   public Placeholder[] markers;
   public byte[] rawData;

   public TileGrid() {
      this.groups = null;
      this.markers = null;
      this.rawData = null;
   }

   /**
    * Keys of the 3 by 3 block around the tile holding the point, ordered by dx then dy, so the
    * point's own tile is at index 4.
    */
   public static long[] neighborTiles(long latitude, long longitude, int level) {
      long[] keys = new long[9];
      // shift coordinates so they are never negative
      latitude += 9000000L;
      longitude += 18000000L;
      int column = (int)latitude / scales[level];
      int row = (int)longitude / scales[level];
      int count = 0;

      for(int dx = -1; dx <= 1; ++dx) {
         for(int dy = -1; dy <= 1; ++dy) {
            keys[count] = tileKey(column + dx, row + dy, level);
            ++count;
         }
      }

      return keys;
   }

   /**
    * With size 256 a row holds 70312 tiles, so row 2, column 5 gives key 140629.
    */
   private static long tileKey(int column, int row, int level) {
      return (long)row * (long)(18000000 / scales[level]) + (long)column;
   }

   public static long tileCenterX(long key, int level, int size) {
      return xFromKey(key, size) + (long)(size / 2);
   }

   public static long tileCenterY(long key, int level, int size) {
      return yFromKey(key, size) + (long)(size / 2);
   }

   public static long centerX(long key, int level) {
      return tileCenterX(key, level, scales[level]);
   }

   public static long centerY(long key, int level) {
      return tileCenterY(key, level, scales[level]);
   }

   public static int[] tileIndex(long latitude, long longitude, int size) {
      latitude += 9000000L;
      longitude += 18000000L;
      int column = (int)latitude / size;
      int row = (int)longitude / size;
      return new int[]{column, row};
   }

   /**
    * Lower corner of a tile in unshifted coordinates, the inverse of tileIndex.
    */
   public static int[] tileOrigin(int column, int row, int size) {
      return new int[]{column * size - 9000000, row * size - 18000000};
   }

   public static long tileKeyFor(long latitude, long longitude, int level, int size) {
      return tileKeyOf((int)(latitude + 9000000L) / size, (int)(longitude + 18000000L) / size, size);
   }

   public static long tileKeyOf(int column, int row, int size) {
      return (long)row * (long)(18000000 / size) + (long)column;
   }

   /**
    * Adds level times a fixed stride to a key; level 0 leaves the key unchanged.
    */
   public static long offsetKey(long key, int level) {
      return (long)level * 1104183296L + key;
   }

   /**
    * Inverse of the key formula: for size 256, key 140629 gives column 5 and row 2, so x is 1280 -
    * 9000000 and y is 512 - 18000000.
    */
   public static long xFromKey(long key, int size) {
      return (int)(key % (long)(18000000 / size)) * size - 9000000;
   }

   public static long yFromKey(long key, int size) {
      return (int)(key / (long)(18000000 / size)) * size - 18000000;
   }

   /**
    * Width 4 reads two little-endian ints, width 2 two signed little-endian shorts, and any other
    * width two signed bytes; both values are then shifted by the offsets.
    */
   private static Object readPair(byte[] data, int offset, int width, int offsetX, int offsetY) {
      int[] pair = new int[2];
      if (width == 4) {
         pair[0] = FixedMath.readIntLE(data, offset);
         pair[1] = FixedMath.readIntLE(data, offset + 4);
      } else if (width == 2) {
         pair[0] = (short)FixedMath.readShortLE(data, offset);
         pair[1] = (short)FixedMath.readShortLE(data, offset + 2);
      } else {
         pair[0] = data[offset];
         pair[1] = data[offset + 1];
      }

      pair[0] += offsetX;
      pair[1] += offsetY;
      return pair;
   }

   public static TileGrid parse(byte[] data, int offsetX, int offsetY) {
      return parseWith((String)null, data, offsetX, offsetY);
   }

   private static TileGrid parseWith(String encoding, byte[] data, int offsetX, int offsetY) {
      // Null when data has fewer than four bytes; counts are signed bytes, so at most 127.
      if (data != null && data.length > 3) {
         byte width = data[0];
         TileGrid grid;
         (grid = new TileGrid()).format = width;
         grid.groups = new TreeNode[data[1]];
         int position = 2;
         // Strings are read first because layers refer to them by index.
         Vector labels = readStrings(encoding, data);

         for(int index = 0; index < grid.groups.length; ++index) {
            grid.groups[index] = new TreeNode();
            position = readLayer(data, position, grid.groups[index], labels, width, offsetX, offsetY);
         }

         // The marker section is found by skipping from the start again rather than from the layer
         // loop's position.
         readMarkers(data, skipLayers(data), grid, offsetX, offsetY);
         return grid;
      } else {
         return null;
      }
   }

   /**
    * Without a marker section markers stays null; otherwise one byte is skipped, a count is read
    * and that many empty placeholders are made.
    */
   private static void readMarkers(byte[] data, int position, TileGrid grid, int offsetX, int offsetY) {
      if (position >= data.length) {
         return;
      }

      ++position;
      byte count = data[position++];
      grid.markers = new Placeholder[count];

      for(int index = 0; index < count; ++index) {
         grid.markers[index] = new Placeholder();
      }

   }

   // skips the layer records and the string table that follows them
   private static int skipLayers(byte[] data) {
      int position = skipHeader(data);
      byte count = data[position++];

      for(int index = 0; index < count; ++index) {
         byte length = data[position++];
         position += length;
      }

      return position;
   }

   // skips the format byte, the layer count and all layer records
   private static int skipHeader(byte[] data) {
      int position = 0;
      ++position;
      byte width = data[0];
      ++position;
      byte count = data[1];

      for(int index = 0; index < count; ++index) {
         position += 5;
         int size = width * data[position++] * 2;
         position += size;
      }

      return position;
   }

   /**
    * Uses the platform default charset when encoding is null; an encoding that fails gives an
    * empty string, but reading still moves past its bytes.
    */
   private static Vector readStrings(String encoding, byte[] data) {
      int position = skipHeader(data);
      byte count = data[position++];
      Vector strings = new Vector(count);

      for(int index = 0; index < count; ++index) {
         byte length = data[position++];
         String text;
         if (encoding == null) {
            text = new String(data, position, length);
         } else {
            try {
               text = new String(data, position, length, encoding);
            } catch (Exception e) {
               text = "";
            }
         }

         strings.addElement(text);
         position += length;
      }

      return strings;
   }

   /**
    * Reads the kind, skips three bytes, takes the label when its index is not -1 and within the
    * table, then reads the point pairs; returns the position after the record.
    */
   private static int readLayer(byte[] data, int position, TreeNode layer, Vector labels, int width, int offsetX, int offsetY) {
      layer.kind = data[position++];
      ++position;
      position += 2;
      byte labelIndex;
      if ((labelIndex = data[position++]) != -1 && labelIndex < labels.size()) {
         layer.label = (String)labels.elementAt(labelIndex);
      }

      byte count = data[position++];
      layer.children = new Vector(count);

      for(int index = 0; index < count; ++index) {
         layer.children.addElement(readPair(data, position, width, offsetX, offsetY));
         position += 2 * width;
      }

      return position;
   }
}
