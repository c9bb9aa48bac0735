/*
 * Holds rows of inclusive x ranges on consecutive rows counted from a start row. expand turns
 * every covered cell into a TileGrid key of the set's kind.
 */
package unnamed;

import java.util.Vector;

public final class RangeSet {
    public int[][] ranges;
    public int start;
    public int count;
    public int zone;
    private int kind;

    /**
     * Each element is {row, x0, x1}, and only the first element's row is read. Row i is start + i.
     * For example, {5,2,4},{6,3,3} gives start 5 and count 4.
     */
    public RangeSet(Vector from, int zone, int kind) {
        this.kind = kind;
        this.zone = zone;
        this.count = 0;
        this.start = 0;
        this.ranges = new int[from.size()][2];
        for (int i = 0; i < from.size(); i++) {
            int[] range = (int[]) from.elementAt(i);
            if (i == 0) {
                this.start = range[0];
            }
            this.ranges[i][0] = range[1];
            this.ranges[i][1] = range[2];
            count += range[2] - range[1] + 1;
        }
    }

    /**
     * Keys are produced row by row, with x ascending within each row.
     */
    public final long[] expand() {
        long[] result = new long[count];
        int c = 0;
        for (int i = 0; i < ranges.length; i++) {
            for (int x = ranges[i][0]; x <= ranges[i][1]; x++) {
                int y = i + start;
                result[c++] = TileGrid.tileKeyOf(x, y, kind);
            }
        }
        return result;
    }
}
// end class RangeSet
