/*
 * Collector that asks its painter to draw a scale bar on the given target, passing itself so the
 * painter can read padding and spacing.
 */
package unnamed;

public final class Button implements Collector {

  private OverlayPainter listener;
  public int padding = 10;
  public int spacing = 15;
  public boolean focused = false;

  public Button(OverlayPainter pl, int p, int s) {
    listener = pl;
    padding = p;
    spacing = s;
  }

  public final void add(Object dest) {
    if (listener != null) {
      listener.paintScaleBar(dest, this);
    }
  }

  public final int size() {
    return 0;
  }
}
