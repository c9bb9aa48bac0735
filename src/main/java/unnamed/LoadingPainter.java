/*
 * Paints a loading placeholder over a quad: the outline is drawn in grey by joining the four
 * corners in order, and "Loading" is placed at the midpoint of corners 0 and 2. When font 3 is not
 * available, only the outline is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LoadingPainter extends Quad {

  public final void add(Object object) {
    Graphics g = (Graphics) object;
    g.setColor(0x787878);
    for (int i = 0; i < 4; i++) {
      // The modulo wraps corner 3 back to corner 0, which closes the outline.
      g.drawLine(this.corners[i][0], this.corners[i][1], this.corners[(i + 1) % 4][0], this.corners[(i + 1) % 4][1]);
    }
    int centerX = (this.corners[0][0] + this.corners[2][0]) / 2;
    int centerY = (this.corners[0][1] + this.corners[2][1]) / 2;
    Font font2 = (Font) OverlayPainter.getInstance().getFont(3);
    String s = "Loading";
    if (font2 != null) {
      g.setFont(font2);
      // Anchor 0x11 is HCENTER|TOP. Lifting the top by half the font height centres the text
      // vertically on the midpoint.
      g.drawString(s, centerX, centerY - (font2.getHeight() / 2), 0x11);
    }
  }

}
