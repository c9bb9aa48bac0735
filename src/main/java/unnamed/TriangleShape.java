/*
 * Marker whose model points are an end point, a tip and two base corners placed around a centre
 * from a bearing and a length. It draws a filled white triangle through the last three screen
 * points, but only when the triangle lies far enough above the anchor point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Triangle marker shape.
 * Builds 4 points: the anchor, the tip and the two base corners computed from the bearing and length.
 */
public final class TriangleShape extends CalloutItem implements Collector {
    private TriangleShape() {
    }

    public TriangleShape(final int cx, final int cy, final int mx, final int my, final int ex, final int ey, final int bearing, final int length) {
        int[] center = new int[]{cx, cy};
        // The bearing is shifted left by 8 before going to FixedMath. The x offset is the cosine
        // times the length, shifted right by 16.
        int angle = bearing << 8;
        int dx = FixedMath.cosine(angle) * length >> 16;
        int dy = length * FixedMath.sine(angle) / (2 * FixedMath.cosine((ex / 100000) << 8));
        super.points.addElement(new int[]{ex, ey});
        super.points.addElement(new int[]{mx, my});
        // The two base corners sit half the x offset either side of the centre and the full y
        // offset up and down, in opposite directions.
        super.points.addElement(new int[]{cx - dx / 2, cy + dy});
        super.points.addElement(new int[]{cx + dx / 2, cy - dy});
    }

    public final void add(final Object graphics) {
        if (graphics instanceof Graphics) {
            final Graphics g = (Graphics)graphics;
            // 16777215 is 0xFFFFFF, white.
            g.setColor(16777215);
            if (super.screenPoints != null && super.screenPoints.size() == 4) {
                final int[] anchor = (int[])super.screenPoints.elementAt(0);
                final int[] v1 = (int[])super.screenPoints.elementAt(1);
                final int[] v2 = (int[])super.screenPoints.elementAt(2);
                final int[] v3 = (int[])super.screenPoints.elementAt(3);
                // maxY is the lowest corner on screen. A corner y of 84 with an anchor y of 100
                // passes because 84 < 85, while 85 does not.
                int maxY = v1[1];
                if (v2[1] > maxY) {
                    maxY = v2[1];
                }
                if (v3[1] > maxY) {
                    maxY = v3[1];
                }
                // Only drawn when the triangle lies at least 15 pixels above the anchor
                if (!isBlocking() && !isBlocking() && !isBlocking() && maxY < anchor[1] - 15) {
                    g.fillTriangle(v1[0], v1[1], v2[0], v2[1], v3[0], v3[1]);
                }
            }
        }
    }

    private static boolean isBlocking() {
        return false;
    }

    public final int size() {
        // Always reports 0.
        return 0;
    }
}
