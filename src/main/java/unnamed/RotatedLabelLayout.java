/*
 * Builds the outline of a callout as a list of {x, 0, y} points whose shape depends on an angle.
 * It draws the outline by passing itself to an OverlayPainter when add is called. The angle is
 * folded into 0..180 and picks one of several fixed shapes, which is mirrored in x for positive
 * angles.
 */
package unnamed;

import java.util.Vector;

public final class RotatedLabelLayout extends CalloutItem implements Collector {

   private OverlayPainter painter;

   private RotatedLabelLayout() {}

   public RotatedLabelLayout(int angle, OverlayPainter painterRef) {
      this.painter = painterRef;
      this.points = new Vector();

      boolean isNeg = angle > 0;
      int mag;
      // Folding maps an angle of -200 to 160, so magnitudes past 180 reuse the shape of 360 minus
      // that magnitude.
      if((mag = Math.abs(angle)) > 180) {
         mag = 360 - mag;
      }

      // Point k of the outline is (xk, 0, yk); points 1 and 2 have fixed heights 0 and 18
      int x1 = 4;
      int x2 = 4;
      int x3, x4, x5, x6, x7, x8, x9;
      int y3, y4, y5, y6, y7, y8, y9;

      if(mag == 0) {
         x3 = 4; x4 = 8; x5 = 0; x6 = -8; x7 = -4; x8 = -4; x9 = -4;
         y3 = 21; y4 = 21; y6 = 21; y7 = 21; y5 = 30; y8 = 18; y9 = 0;
      } else if(mag < 30) {
         x3 = 7; x4 = 11; x5 = 3; x7 = -1; x6 = -5; x8 = -4; x9 = -4;
         y3 = 24; y4 = 24; y6 = 24; y7 = 24; y5 = 33; y8 = 18; y9 = 0;
      } else if(mag < 45) {
         x3 = 10; x7 = 10; x6 = 10; x4 = 10; x5 = 19; x8 = -4; x9 = -4;
         y3 = 24; y4 = 20; y5 = 28; y7 = 32; y6 = 36; y8 = 18; y9 = 0;
      } else if(mag < 60) {
         x3 = 10; x7 = 10; x6 = 10; x4 = 10; x5 = 19; x8 = -4; x9 = -4;
         y3 = 21; y4 = 17; y5 = 25; y7 = 29; y6 = 33; y8 = 22; y9 = 0;
      } else if(mag < 150) {
         x3 = 10; x4 = 10; x7 = 10; x6 = 10; x5 = 19; x8 = -4; x9 = -4;
         // Between 60 and 150 only y3 and y8 are chosen, and the rest follow from y3. For mag 100,
         // y3 = 18 gives y4 14, y5 22, y7 26 and y6 30, with y8 26.
         if(mag < 120) {
            y3 = 18; y8 = 26;
         } else if(mag < 135) {
            y3 = 15; y8 = 30;
         } else {
            y3 = 12; y8 = 34;
         }
         y4 = y3 - 4;
         y5 = y3 + 4;
         y7 = y3 + 8;
         y6 = y7 + 4;
         y9 = 0;
      } else {
         x3 = 7; x4 = 3; x5 = 11; x7 = 15; x6 = 19; x8 = 4; x9 = -4;
         y3 = 12; y7 = 12; y6 = 12; y4 = 12; y5 = 3; y8 = 34; y9 = 34;
      }

      // x9 is set to 4 rather than negated; since every branch sets x9 to -4, the result is the
      // same.
      if(isNeg) {
         x1 = -4;
         x2 = -4;
         x3 = -x3;
         x4 = -x4;
         x5 = -x5;
         x6 = -x6;
         x7 = -x7;
         x8 = -x8;
         x9 = 4;
      }

      this.points.addElement(new int[]{x1, 0, 0});
      this.points.addElement(new int[]{x2, 0, 18});
      this.points.addElement(new int[]{x3, 0, y3});
      this.points.addElement(new int[]{x4, 0, y4});
      this.points.addElement(new int[]{x5, 0, y5});
      this.points.addElement(new int[]{x6, 0, y6});
      this.points.addElement(new int[]{x7, 0, y7});
      this.points.addElement(new int[]{x8, 0, y8});
      this.points.addElement(new int[]{x9, 0, y9});
      // Only the 150..180 shape lifts point 9 off zero, so an extra point at (x9, 0, 0) brings the
      // outline back to the baseline.
      if(y9 != 0) {
         this.points.addElement(new int[]{x9, 0, 0});
      }
   }

   public final void add(Object context) {
      // With no painter, nothing is drawn.
      if(painter != null) {
         painter.paintPolygon(context, this);
      }
   }
}
