/*
 * Abstract collector with four corners of two ints each; size is always Integer.MIN_VALUE + 1.
 */
package unnamed;

public abstract class Quad implements Collector {
  public int[][] corners = new int[4][2];

  public final int size() {
    return -2147483647;
  }

  public abstract void add(Object obj);

}
