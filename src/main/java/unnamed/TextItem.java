/*
 * List row that paints its text at an indent, with an optional check icon when the style is 1.
 * When focused, it paints a black bar with white text and an arrow near the right edge. On show it
 * asks its parent Submenu to handle its vertical extent, and repaints only when the Submenu
 * declines.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sub-menu list item.
 */
public final class TextItem extends Widget {
    private int style = 0;
    public String text = null;
    public boolean selected = false;

    /**
     * Every item is 16 pixels tall.
     */
    public static int ITEM_HEIGHT = 0x10;

    public TextItem(final String _text, final int _font) {
        this.text = _text;
        super.layer = _font;
        super.height = ITEM_HEIGHT;
        super.width = Config.settings.screenWidth;
    }

    public final void setStyle(final int _s) {
        this.style = _s;
        super.width = Config.settings.screenWidth;
    }

    public final void paint(final Graphics g) {

        if (style == 1) {
            Image img;
            // selected chooses the checked or unchecked icon, drawn vertically centred at the left
            // edge.
            if ((img = ImageCache.loadResource(selected ? Config.images.checkedIcon : Config.images.uncheckedIcon)) != null) {
                g.drawImage(img, 0, super.height / 2, Graphics.VCENTER|Graphics.LEFT);
            }
        }

        // The text and the focus bar start 10 pixels past the configured left margin, leaving room
        // for the icon.
        int indentX = 0xA + Config.settings.leftMargin;

        final TextFont font = Config.getFont(super.layer);

        if (this.hasFocus()) {
            g.setColor(0);
            int parentOffset = 0;

            Widget node;
            // Sums the x of every ancestor. Subtracting that sum keeps the arrow 11 pixels from
            // the screen's right edge when the origin is shifted by those offsets.
            for(node = this; node.parent != null; node = (Widget)node.parent) {
                parentOffset += ((Widget)node.parent).x;
            }

            g.fillRect(indentX, 0, Config.settings.screenWidth, super.height);
            // -1 sets the lower 24 RGB bits all on, which is white.
            g.setColor(-1);
            Image img;
            if ((img = ImageCache.loadResource(Config.images.focusArrow)) != null) {
                // Minus binds tighter than the shift, so the arrow's top is (height - imageHeight)
                // >> 1; a 16-pixel row and an 8-pixel image give 4.
                g.drawImage(img, Config.settings.screenWidth - 11 - parentOffset, super.height - img.getHeight() >> 1, Graphics.TOP|Graphics.LEFT);
            }
        } else {
            g.setColor(0);
        }

        this.hasFocus();

        // The text takes the current colour, white on the focus bar and black otherwise, and is
        // centred vertically.
        font.drawText(g, indentX, (super.height - font.lineHeight) / 2, text, g.getColor(), Graphics.TOP|Graphics.LEFT);
    }

    public final void onShow() {
        if (!this.hitTest(this.y, this.height)) {
            this.repaint2();
        }

    }

    private boolean hitTest(final int _top, final int _height) {
        // The parent must be a Submenu; the cast fails for any other parent.
        return ((Submenu)super.parent).handlePointer(_top, _height);
    }
}
