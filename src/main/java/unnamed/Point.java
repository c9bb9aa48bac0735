package unnamed;

/**
 * A mutable vertex of the polygon filler (LogWriter): x and y, in pixels or in 24.8 fixed point.
 */
public final class Point {
  public int x;
  public int y;
}
