/*
 * A route leg of Item segments, built from a TxNode by read and exposed through SatelliteSource,
 * whose getters return the leg's own fields under other names. prepare must run before the segment
 * offsets, transitions and threshold are used.
 */
package unnamed;

public final class RouteLeg implements SatelliteSource {
   public Item[] segments;
   public int version;
   public int length;
   public long timestamp;
   public int threshold;
   public int offset;

   public final Item getSatellite(int index) {
      // Returns null when segments is null; an index out of range throws.
      return this.segments == null ? null : this.segments[index];
   }

   public final int getSatelliteCount() {
      return this.segments == null ? 0 : this.segments.length;
   }

   public final Item getItem(int index) {
      return this.getSatellite(index);
   }

   public final int size() {
      return this.getSatelliteCount();
   }

   public final int getSignal() {
      return this.offset;
   }

   public final long getTime() {
      return this.timestamp;
   }

   public final int getFixType() {
      return this.version;
   }

   public final int getHeading() {
      return this.length;
   }

   public final int getAccuracy() {
      return this.threshold;
   }

   /**
    * Requires non-null segments and a ProfileHolder whose idList has at least 22 entries.
    */
   public final void prepare(ProfileHolder cache) {
      int index;
      for(index = 0; index < this.segments.length; ++index) {
         this.segments[index].prepare(cache, index == this.segments.length - 1);
      }

      // each segment's offset is the remaining length from it to the end
      int total = 0;

      // For segment lengths 5, 3 and 2 the offsets become 10, 5 and 2.
      for(index = this.segments.length - 1; index >= 0; --index) {
         total += this.segments[index].length;
         this.segments[index].offset = total;
      }

      // The first segment gets no transition; each later one is costed against its predecessor.
      for(index = 1; index < this.segments.length; ++index) {
         this.segments[index].transition = transitionCost(this.segments[index], this.segments[index - 1]);
      }

      this.threshold = cache.idList[21];
   }

   /**
    * Returns the index just before the first non-terminal segment at or after start, or the last
    * index if there is none; with flags terminal, terminal, non-terminal and start 0 it returns 1.
    */
   public final int findEnd(int start) {
      if (this.segments == null) {
         return -1;
      } else {
         for(int index = start; index < this.segments.length; ++index) {
            if (!this.segments[index].terminal) {
               return index - 1;
            }
         }

         return this.segments.length - 1;
      }
   }

   public static RouteLeg read(TxNode node) {
      if (null == node) {
         return null;
      } else {
         // Only nodes whose first value is 2 are read; each child becomes one segment.
         if (2 != (int)node.getValue(0)) {
            return null;
         } else {
            RouteLeg route;
            (route = new RouteLeg()).offset = (int)node.getValue(1);
            route.timestamp = node.getValue(2);
            route.version = (int)node.getValue(3);
            route.length = (int)node.getValue(4);
            int count;
            route.segments = new Item[count = node.getChildCount()];

            for(int index = 0; index < count; ++index) {
               route.segments[index] = Item.fromNode(node.getChild(index));
            }

            return route;
         }
      }
   }

   public final boolean isValid() {
      Item last;
      // Right after prepare the last offset equals its own length; an empty segment array throws.
      return (last = this.segments[this.segments.length - 1]).offset == last.length;
   }

   /**
    * Zero when both types are 1 or 2. Otherwise type 3 after a subtype-4 segment costs its length
    * plus one; else a length above idList[11] costs idList[16], and one above idList[16] costs
    * idList[17].
    */
   private static int transitionCost(Item current, Item previous) {
      byte currentType = current.type;
      byte previousType = previous.type;
      int[] ids = ProfileHolder.getInstance().idList;
      if (previousType != 1 && previousType != 2 || currentType != 1 && currentType != 2) {
         if (currentType == 3 && previous.subtype == 4) {
            return current.length + 1;
         }

         if (current.length > ids[11]) {
            return ids[16];
         }

         return current.length > ids[16] ? ids[17] : 0;
      } else {
         return 0;
      }
   }
}
