/*
 * Wraps one MIDP Font taken by index from Config.settings.fonts. Its lineHeight is the font height
 * plus 1, and it passes width measurement and text drawing through to the font.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFont {
    public static int LEFT = 0;
    public static int CENTER = 1;
    public static int RIGHT = 2;

    public int lineHeight;
    public Font font;

    public TextFont(int type) {
        lineHeight = 12;
        font = null;
        font = Config.settings.fonts[type];
        lineHeight = (font.getHeight() + 1);
    }

    public final int charWidth(char c) {
        return font.charWidth(c);
    }

    /**
     * g must be a Graphics. The color and font set here remain set on it afterwards, and align is
     * passed to drawChars as its anchor.
     */
    public final void drawText(Object g, int x, int y, String text, int color,
                         int align) {
        ((Graphics) g).setColor(color);
        ((Graphics) g).setFont(font);
        ((Graphics) g).drawChars(text.toCharArray(), 0,
                                 text.length(), x, y, align);
    }

    public final int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * Measures the first len characters of c, starting at index 0.
     */
    public final int charsWidth(char[] c, int len) {
        return font.charsWidth(c, 0, len);
    }
}
