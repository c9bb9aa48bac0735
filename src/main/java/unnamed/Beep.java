package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shape drawn as thick line segments between its points.
 */
public final class Beep extends PathShape {
    /**
     * Constructor.
     * @param width Width
     * @param mask Mask bitfield
     */
    public Beep(int width, byte mask) {
        super(width, mask);
    }

    /**
     * Draw on graphics.
     * @param g Graphics
     */
    public final void add(Object g) {
        Graphics graphics = (Graphics) g;

        // Each pair of consecutive points is one segment, so fewer than two points draws nothing.
        for (int i = 0; i < points.size() - 1; i++) {
            drawSegment(graphics, (int[]) points.elementAt(i),
                (int[]) points.elementAt(i + 1), width);
        }
    }

    /**
     * Draw a thick segment as parallel lines.
     * @param g Graphics
     * @param start Start point
     * @param end End point
     * @param width Width
     */
    private static void drawSegment(Graphics g, int[] start, int[] end, int width) {
        // Steep segments are thickened by shifting copies sideways, flatter ones by shifting them
        // up and down. With width 5 the offsets run from -2 to +2; with width 4, from -2 to +1.
        if (java.lang.Math.abs(end[1] - start[1]) > java.lang.Math.abs(end[0] - start[0])) {
            int x1 = start[0] - width / 2;
            int x2 = end[0] - width / 2;

            for (int i = 0; i < width; i++) {
                g.drawLine(x1 + i, start[1], x2 + i, end[1]);
            }
        } else {
            int y1 = start[1] - width / 2;
            int y2 = end[1] - width / 2;

            for (int i = 0; i < width; i++) {
                g.drawLine(start[0], y1 + i, end[0], y2 + i);
            }
        }
    }
}
