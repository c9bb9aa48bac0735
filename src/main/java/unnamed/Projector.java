/*
 * Projects a point given as {latitude, longitude} plus a height z onto the screen, using static
 * camera, lens and zoom tables. project wraps projectInto and returns null for a rejected point.
 */
package unnamed;

public final class Projector {
  public static boolean enabled = false;
  public static int zoomLevel = 0;
  public static Projection camera = new Projection();
  public static Viewport lens = new Viewport();
  public static int[] zoomScales;
  public static int[] stepSizes;
  public static boolean ready;

  static {
    new Counters();
    zoomScales = new int[]{100, 200, 400, 800, 1600, 3200, 6400, 12800, 25600, 51200, 102400, 204800, 409600, 819200, 1638400};
    stepSizes = new int[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    ready = true;
  }

  public static boolean projectInto(int[] p, int z, int[] out) {
    // Flat path: offsets from the camera are scaled by the zoom table, and out[2] is left
    // untouched.
    if (!ready) {
      int lonOffset = p[1] - (int) camera.longitude;
      int latOffset = p[0] - (int) camera.latitude;
      long cosLat = Projection.unfixed(camera.fixedLatitude * 100L);
      int scaledLon = lonOffset * (int) cosLat;
      int xOffset = scaledLon / zoomScales[zoomLevel];
      int yOffset = 100 * latOffset / zoomScales[zoomLevel];
      int halfWidth = Viewport.defaultWidth >> 1;
      int halfHeight = Viewport.defaultHeight >> 1;
      out[0] = Counters.requests + halfWidth + xOffset;
      out[1] = Counters.failures + halfHeight - yOffset;
      return true;
    }
    out[0] = (int) (Projection.unfixed(p[1] * camera.fixedLatitude) - camera.originX);
    out[1] = (int) (p[0] - camera.originY);
    out[2] = z;
    int[] scratch = new int[3];
    // Multiplies the point as a row vector by camera.matrix to reach camera space.
    for (int col = 0; col < 3; ++col) {
      int sum = 0;
      for (int row = 0; row < 3; ++row)
        sum += out[row] * camera.matrix[row][col];
      scratch[col] = sum;
    }
    int perspective = camera.scale << 13;
    scratch[2] = scratch[2] - perspective;
    for (int i = 0; i < 3; ++i)
      scratch[i] = (int) Projection.unfixed((long) scratch[i]);
    if (enabled) {
      // Orthographic mode: all steps are 100, so level 0 keeps the value and level 1 halves it
      // (100 / 200).
      out[0] = scratch[0] * stepSizes[zoomLevel] / zoomScales[zoomLevel];
      out[1] = scratch[1] * stepSizes[zoomLevel] / zoomScales[zoomLevel];
    } else {
      // The focal factors are rebuilt only when lens.dirty is set, from the tangent of each lens
      // angle.
      if (lens.dirty) {
        lens.x = Viewport.defaultWidth * Projection.sin(lens.width) / Projection.cos(lens.width) / 2;
        lens.y = Viewport.defaultHeight * Projection.sin(lens.height) / Projection.cos(lens.height) / 2;
        lens.dirty = false;
      }
      // Perspective divides by -scratch[2], so a depth of zero or more returns false and project
      // returns null.
      if (scratch[2] >= 0)
        return false;
      out[0] = -lens.x * scratch[0] / scratch[2];
      out[1] = -lens.y * scratch[1] / scratch[2];
      out[2] = -scratch[2];
    }
    if (out != null) {
      int halfWidth = Viewport.defaultWidth / 2;
      int halfHeight = Viewport.defaultHeight / 2;
      // Moves the point to the screen centre plus the Counters offsets; y is subtracted so that it
      // grows downward.
      out[0] = Counters.requests + halfWidth + out[0];
      out[1] = Counters.failures + halfHeight - out[1];
    }
    return true;
  }

  public static int[] project(int[] p, int z) {
    int[] out = new int[3];
    if (projectInto(p, z, out))
      return out;
    return null;
  }
}
