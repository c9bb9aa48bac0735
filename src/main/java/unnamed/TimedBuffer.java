/*
 * Holds a timestamp, size, count, flags and bytes, with a threshold table where each value doubles
 * the one before.
 */
package unnamed;

public final class TimedBuffer {
    public static final int[] THRESHOLDS = new int[]{100, 200, 400, 800, 1600, 3200, 6400, 12800, 25600};
    public long timestamp;
    public int size;
    public int count;
    public int flags;
    public byte[] data;

    public TimedBuffer() {
        System.currentTimeMillis();
        data = null;
    }
}
