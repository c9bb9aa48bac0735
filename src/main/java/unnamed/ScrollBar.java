/*
 * Paints a vertical scroll bar over the widget's width and height: a background fill, a square
 * beveled up button at the top, a beveled thumb trackOffset pixels below that button, and a square
 * beveled down button at the bottom. Each button gets a black triangle from drawArrow. Every
 * drawBevelBox call stores its box height in thumbSize, so after paint that field holds the down
 * button's height, which is the width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical scroll bar with an up button, a thumb and a down button.
 */
public final class ScrollBar extends Widget {

    /**
     * Offset of the thumb below the up button.
     */
    public int trackOffset;
    /**
     * Length of the thumb.
     */
    public int thumbPos;
    /**
     * Height of the last drawn box.
     */
    public int thumbSize;

    public ScrollBar(ContainerWidget parent, int width) {
        this.width = width;
        super.parent = parent;
        this.active = false;
    }

    public ScrollBar(ContainerWidget parent, int w, int trackSize) {
        this.width = w;
        super.parent = parent;
        this.active = false;
        this.thumbSize = trackSize;
    }

    public final void paint(Graphics g) {
        int c = 0xf0efec;
        if (super.parent == null) {
            // With no parent, the origin moves to this widget's x,y and is moved back at the end,
            // so all drawing below uses local coordinates.
            g.translate(x, y);
        }
        g.setColor(c);
        g.fillRect(0, 0, this.width, this.height);
        int centerX = this.width >> 1;
        int arrowH;
        // The arrow unit is one eighth of the width, but at least 1; for width 16, arrowH is 2, so
        // each arrow starts at x 4 and is 8 pixels wide.
        if ((arrowH = this.width >> 3) <= 0) {
            arrowH = 1;
        }
        // Draw up button
        drawBevelBox(g, 0, 0, this.width, this.width);
        drawArrow(g, centerX - 2 * arrowH, centerX + arrowH, 4 * arrowH, true);
        // Draw thumb, kept above the down button.
        int thumbHeight;
        // The thumb is thumbPos+1 tall, cut down so that it does not run into the down button; for
        // height 100, width 16, trackOffset 60 and thumbPos 29: 30+60+32 > 100, so the height
        // becomes 100-60-32 = 8.
        if ((thumbHeight = thumbPos + 1) + trackOffset + width + width > height) {
            thumbHeight = height - trackOffset - width - width;
        }
        drawBevelBox(g, 0, width + trackOffset, width, thumbHeight);
        // Draw down button.
        int downY = height - width;
        drawBevelBox(g, 0, downY, width, width);
        drawArrow(g, centerX - 2 * arrowH, centerX - arrowH + downY, 4 * arrowH, false);
        if (super.parent == null) {
            g.translate(-x, -y);
        }
    }

    /**
     * Fills the box light gray, draws a dark bottom and right edge, then steps one pixel inward
     * and adds a white top and left edge and a mid-gray inner bottom and right edge, giving a
     * raised look.
     */
    private void drawBevelBox(Graphics g, int x, int y, int width, int height) {
        int c1 = 0x404040,
                c2 = 0x808080,
                c3 = 0xffffff;
        int x1 = x,
                y1 = y,
                x2 = (x1 + width) - 1,
                y2 = (y1 + height) - 1;
        g.setColor(0xd4d0c8);
        g.fillRect(x1, y1, width, height);
        g.setColor(c1);
        g.drawLine(x1, y2, x2, y2);
        g.drawLine(x2, y1, x2, y2);
        x1++;
        y1++;
        x2--;
        y2--;
        g.setColor(c3);
        g.drawLine(x1, y1, x2, y1);
        g.drawLine(x1, y1, x1, y2);
        g.setColor(c2);
        g.drawLine(x2, y1, x2, y2);
        g.drawLine(x1, y2, x2, y2);
        thumbSize = height;
    }

    /**
     * Draws rows of lengths size-1, size-3 and so on, each shifted one pixel right and one pixel
     * up or down; for size 8 that gives four rows spanning 8, 6, 4 and 2 pixels. The widest row is
     * at the bottom for up and at the top for down.
     */
    private static void drawArrow(Graphics g, int x, int y, int size, boolean up) {
        int change = up ? -1 : 1;
        if (up) {
            y--;
        }
        g.setColor(0x000000);
        for (int end = size - 1; end > 0; end -= 2) {
            g.drawLine(x, y, x + end, y);
            x++;
            y += change;
        }
    }
}
