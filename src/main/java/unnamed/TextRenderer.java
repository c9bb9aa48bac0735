/*
 * Draws a ChoiceItem one character at a time, taking each position and size index from the
 * matching int[] entry. drawChar is empty here, so only a subclass that overrides it draws
 * anything.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextRenderer {
  public static byte flags = 0;
  /** Glyphs advance by their own widths. */
  public static final byte PROPORTIONAL_SPACING = 1;
  public static String alphabet = "-/0123456789 ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  public static int xIndex = 0;
  public static int yIndex = 1;
  public static int sizeIndex = 2;
  public int x;
  public int y;

  public void drawChar(char c, int size, int charWidth, int lineHeight, Graphics g) {
  }

  /**
   * The first argument becomes x and the second y; the byte is unused.
   */
  public TextRenderer(int y1, int x1, byte b) {
    new Vector();
    x = y1;
    y = x1;
  }

  public final void drawItem(ChoiceItem item, Graphics g) {
    if (item != null && item.items != null) {
      for (int i = 0; i < item.items.size(); ++i) {
        int[] entry = (int[]) item.items.elementAt(i);
        int x = entry[xIndex];
        int y = entry[yIndex];
        int sizeIdx = entry[sizeIndex];
        // label needs at least as many characters as items has entries, or charAt throws.
        char c = item.label.charAt(i);
        drawChar(c, sizeIdx, x, y, g);
      }
    }
  }

  public final void resize(int x1, int y1) {
    x = x1;
    y = y1;
  }

}
