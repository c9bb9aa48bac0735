/*
 * Draws map overlays onto a Graphics object that each call receives as an Object: filled and
 * outlined polygons, callout labels whose point lists are reshaped in place, two-point route
 * segments, type icons, a scale bar and a popup hint bubble. A single shared instance holds two
 * pieces of state. One is a SpriteFont layer created by updateLayer; until updateLayer runs,
 * paintLayer draws nothing and charWidth returns 0. The other is an optional clip rectangle that
 * makes paintLabel skip callouts overlapping it. The four shared fonts run from medium to small,
 * so index 3, the small plain font, is the default.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OverlayPainter {

	private SpriteFont labelLayer;
	/**
	 * Proportional fonts in the order medium bold, medium plain, small bold, small plain. findFont
	 * scans them in this order, so it prefers the larger ones, and getDefaultFont takes the last.
	 */
	public static Font[] fonts = new Font[] {
		Font.getFont(64, 1, Font.SIZE_MEDIUM),
		Font.getFont(64, 0, Font.SIZE_MEDIUM),
		Font.getFont(64, 1, Font.SIZE_SMALL),
		Font.getFont(64, 0, Font.SIZE_SMALL)
	};

	private static OverlayPainter instance = new OverlayPainter();

    /**
     * Set through setClipRect. paintLabel compares its four ints as left, top, right and bottom;
     * null turns that test off.
     */
    public int[] clipRect = null;

	/**
	 * Returns one of the shared fonts typed as Object; an index outside 0..3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final Object getFont(int n) {
		return fonts[n];
	}

	public static OverlayPainter getInstance() {
		return instance;
	}

	private OverlayPainter() {
	}

	public final void paintPolygon(Object obj, RotatedLabelLayout gl1) {
		Vector v = gl1.points;
        Graphics g;
		int c = (g = (Graphics) obj).getColor();

        // Any point count other than 9 or 10 returns here, before the color is changed, so nothing
        // is drawn.
        if (v.size() != 9 && v.size() != 10) return;
        g.setColor(0x3399FF);

        final int[] v1 = (int[])v.elementAt(0);
        final int[] v2 = (int[])v.elementAt(1);
        final int[] v3 = (int[])v.elementAt(2);
        final int[] v4 = (int[])v.elementAt(3);
        final int[] v5 = (int[])v.elementAt(4);
        final int[] v6 = (int[])v.elementAt(5);
        final int[] v7 = (int[])v.elementAt(6);
        final int[] v8 = (int[])v.elementAt(7);
        final int[] v9 = (int[])v.elementAt(8);
        final int[] v10 = (v.size() == 10) ? (int[])v.elementAt(9) : null;

        // The shape is drawn only when the first point's y is greater than a quarter of the
        // default viewport width; otherwise the caller's color is left untouched.
        if (v1[1] <= Viewport.defaultWidth>>2) {} else {
            // With a tenth point the first band is the quad 1-8-9-10; with nine points it is
            // 1-2-8-9, so the fill follows the extra vertex.
            if (v10 != null) {

                fillTwoTriangles(g, v1, v8, v9, v10);
            } else {

                fillTwoTriangles(g, v1, v2, v8, v9);
            }
            // Fills the middle band 2-3-7-8 and then the tip triangle 4-5-6, covering the
            // remaining area of the ring.
            fillTwoTriangles(g, v2, v3, v7, v8);
            g.fillTriangle(v4[0], v4[1], v5[0], v5[1], v6[0], v6[1]);


            g.setColor(0);

            // Each point is joined to the next, and the index wraps from the last point back to 0,
            // so the outline is closed.
            for (int i = 0; i < v.size(); i++) {
                int p1[] = (int[])v.elementAt(i);
                int p2[] = (int[])v.elementAt(i < v.size()-1 ? i+1 : 0);
                g.drawLine(p1[0], p1[1], p2[0], p2[1]);
            }
            // Restores the color read at the start, which was saved before any drawing.
            g.setColor(c);
        }
	}

    public final void paintLabel(Object obj, LabelShape ar1) {
        Graphics g = (Graphics) obj;
        
        // A selected label becomes a centered bar along the canvas bottom. Any other label must be
        // a CalloutItem and is drawn as a small stem plus a text box, built from its eight points.
        if (ar1.selected) {
            int scw = ((Widget) MapCanvas.getInstance()).width;
            int sch = ((Widget) MapCanvas.getInstance()).height;
            Font currentFont;
            int fontHeight = (currentFont = getDefaultFont()).getHeight();
            int stringWidth;
            // When the text is wider than the canvas plus 4, it is cut once at its last space. The
            // cut is written back into labelText, so repeated paints shorten it a word at a time
            // until it fits or has no space left.
            if ((stringWidth = currentFont.stringWidth(ar1.labelText)) > scw + 4) {
				int lastSpaceIndex = ar1.labelText.lastIndexOf(' ');
				if (lastSpaceIndex != -1) {
                    ar1.labelText = ar1.labelText.substring(0, lastSpaceIndex);
                    stringWidth = currentFont.stringWidth(ar1.labelText);
                }
			}
            // The bar is one font line tall and sits 2 pixels above the canvas bottom.
            int y = sch - 2 - fontHeight;
			int[] array = new int[fontHeight];
			for (int i = 0; i < fontHeight; i++) array[i] = 0x9292AA;
			// Builds a one-pixel-wide column of the background color with alpha enabled and stamps
			// it stringWidth+4 times side by side. For example, text 100 pixels wide gets 104
			// stamps starting 2 pixels left of the text.
			Image image = Image.createRGBImage(array, 1, fontHeight, true);
			for (int i = 0; i < stringWidth + 4; i++)
				g.drawImage(image, ((scw - stringWidth)  >> 1) - 2 + i, y, Graphics.TOP |
                                                                      Graphics.LEFT);
			g.setColor(0);
			g.drawRect(((scw - stringWidth) >> 1) - 2,
					   y,
					   stringWidth + 4, currentFont.getHeight());
			g.setFont(currentFont);
            g.drawString(ar1.labelText, (scw - stringWidth) >> 1,
                         y, Graphics.TOP | Graphics.LEFT);
        } else {
            // Non-selected labels must be CalloutItem, or this cast throws ClassCastException.
            Vector v = ((CalloutItem)ar1).points;
            int c = g.getColor();
            Font f = g.getFont();
            // Any count other than eight points draws nothing and leaves the font and color
            // unchanged.
            if (v.size() != 8) {} else {

                String s = ar1.labelText;
                final int[] v1 = (int[])v.elementAt(0);
                final int[] v2 = (int[])v.elementAt(1);
                final int[] v3 = (int[])v.elementAt(2);
                final int[] v4 = (int[])v.elementAt(3);
                final int[] v5 = (int[])v.elementAt(4);
                final int[] v6 = (int[])v.elementAt(5);
                final int[] v7 = (int[])v.elementAt(6);
                final int[] v8 = (int[])v.elementAt(7);
                // The stem anchor x,y is the midpoint of the first two points. h is the horizontal
                // gap between points 6 and 5 plus 2, and findFont uses it as the width limit for
                // the text.
                final int x = (v1[0] + v2[0]) / 2;
                final int y = (v1[1] + v2[1]) / 2;
                final int h = Math.abs(v6[0] - v5[0]) + 2;
                Font font = findFont(h, s);
                if (font == null) font = getDefaultFont();
                g.setFont(font);

                // Rewrites the shared point arrays in place. Points 1, 2, 3 and 8 become a stem 4
                // wide and 4 high centered on x, and the box bottom is set 4 above y. Later paints
                // start from these reshaped points.
                v1[1] = v2[1] = y;
                v1[0] = x - 2;
                v8[0] = v1[0];
                v2[0] = x + 2;
                v3[0] = v2[0];
                v8[1] = v1[1] - 4;
                v7[1] = v8[1];
                v3[1] = v8[1];
                v4[1] = v8[1];

                final int textLen = font.stringWidth(s);
                // A box near the left edge and too wide to center is pinned at x=2, a box near the
                // right edge is pinned to the right edge, and any other box is centered on x. For
                // example, with a default width of 240, x=10 and a text width of 40: 10<120 and
                // 10<22, so the box spans 2 to 44.
                if (x < Viewport.defaultWidth / 2 && x < 2 + textLen / 2) {
                    v7[0] = v6[0] = 2;
                    v4[0] = v5[0] = 2 + textLen + 2;
                } else if (x > Viewport.defaultWidth / 2 &&
                           2 + textLen / 2 > Viewport.defaultWidth - x) {
                    v7[0] = v6[0] = Viewport.defaultWidth - (2 + textLen + 2);
                    v4[0] = v5[0] = Viewport.defaultWidth - 2;
                } else {
                	int x3 = x - textLen / 2 - 2;
                	v4[0] = v5[0] = x + textLen / 2 + 2;
                	v6[0] = v7[0] = x3;
                }

                // The box top is its bottom minus the font height, so the box is exactly one text
                // line tall.
                v6[1] = v5[1] = v4[1] - font.getHeight();

                // The callout is skipped when its box overlaps the clip rectangle on both axes.
                // The caller's font and color are restored before returning.
                if (clipRect != null) {
                    final boolean isCompletelyCovered =
                        (v4[0] >= clipRect[0] &&
                         v6[0] <= clipRect[2] &&
                         v4[1] >= clipRect[1] &&
                         v5[1] <= clipRect[3]);
                    if (isCompletelyCovered) {
						g.setFont(f);
						g.setColor(c);
						return;
					}
                }

                g.setColor(0xFFFFCC);
                // fillQuad fills bounding rectangles, so the stem and the box are each filled as
                // an axis-aligned rectangle.
                fillQuad(g, v1, v2, v3, v8);
                fillQuad(g, v4, v5, v6, v7);

                g.setColor(0);

                for (int i = 0; i < v.size(); i++) {
                    final int[] p = (int[])v.elementAt(i);
                    final int[] p2 = (int[])v.elementAt(i < v.size()-1 ? i+1 : 0);
                    g.drawLine(p[0], p[1], p2[0], p2[1]);
                }

                // The text starts 2 pixels inside the box's left edge, with its top on the box
                // top.
                g.drawString(s, v6[0] + 2,
                             v5[1], Graphics.TOP | Graphics.LEFT);
                g.setFont(f);
                g.setColor(c);
            }
        }
    }

    private static Font getDefaultFont() {
        return fonts[fonts.length-1];
    }

    /**
     * Returns the first font, in array order, whose width for s is strictly less than h. Returns
     * null when even the smallest font is too wide, and the caller then falls back to the default
     * font.
     */
    private static Font findFont(int h, String s)
    {
        for (int i = 0; i < fonts.length; i++)
            if (fonts[i].stringWidth(s) < h) return fonts[i];

        return null;
    }

    /**
     * Fills the axis-aligned bounding box of the four points. Width and height are max minus min,
     * so points that all share an x or a y give a zero-size rectangle, which MIDP does not draw.
     */
    private static void fillQuad(final Graphics g,
								 final int[] v1,
								 final int[] v2,
								 final int[] v3,
								 final int[] v4) {
        int minX = Math.min(Math.min(v1[0], v2[0]), Math.min(v3[0], v4[0]));
        int maxX = Math.max(Math.max(v1[0], v2[0]), Math.max(v3[0], v4[0]));
        int minY = Math.min(Math.min(v1[1], v2[1]), Math.min(v3[1], v4[1]));
        int maxY = Math.max(Math.max(v1[1], v2[1]), Math.max(v3[1], v4[1]));

        g.fillRect(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Splits the quad along the v1-v3 diagonal into triangles v1-v2-v3 and v3-v4-v1, which
     * together cover it when the points run in order around a convex outline.
     */
    private static void
    fillTwoTriangles(final Graphics g,
                     final int[] v1,
                     final int[] v2,
                     final int[] v3,
                     final int[] v4)
    {
        g.fillTriangle(v1[0], v1[1], v2[0], v2[1], v3[0], v3[1]);
        g.fillTriangle(v3[0], v3[1], v4[0], v4[1], v1[0], v1[1]);
    }

	public final void paintPolyline(Object obj, RouteLine dw1) {
		// Only a point list of exactly two points is drawn, as a single segment. A null list or
		// any other count returns before the color is set.
		if (dw1.points == null || dw1.points.size() != 2) return;
        Graphics g;
		int[] i = (int[])dw1.points.elementAt(0);
        int[] j;
		g = (Graphics) obj;
		g.setColor(0xFF0000);
		g.drawLine(i[0], i[1], (j = (int[])dw1.points.elementAt(1))[0], j[1]);
	}

	public final void paintIcon(Object obj, IconShape ft1) {
		Image image = null;

		// The image is chosen by type index, and index 5 is built by Icons from the count. Indexes
		// with no case, such as 9 or 10, leave the image null, so nothing is drawn.
		switch (ft1.index) {
			case 0:
				image = ImageCache.loadResource(Config.resources.typeIcon0);
				break;
			case 1:
				image = ImageCache.loadResource(Config.resources.typeIcon1);
				break;
			case 2:
				Object str = null;
				image = ImageCache.loadResource(Config.resources.typeIcon2);
				break;
			case 3:
				image = ImageCache.loadResource(Config.resources.typeIcon3);
				break;
			case 4:
				image = ImageCache.loadResource(Config.resources.typeIcon4);
				break;
			case 5:
				image = Icons.getIcon(ft1.count, false);
				break;
			case 6:
				image = ImageCache.loadResource(Config.resources.typeIcon6);
				break;
			case 7:
				image = ImageCache.loadResource(Config.resources.typeIcon7);
				break;
			case 8:
				image = ImageCache.loadResource(Config.resources.typeIcon8);
				break;
			case 11:
				image = ImageCache.loadResource(Config.resources.typeIcon11);
				break;
		}

        Graphics g = (Graphics) obj;
		// Draws at values[0], values[1], with priority used as the anchor flags for drawImage.
		if (image != null && ft1.values != null &&
          ft1.values.length >= 2) {
			g.drawImage(image,
                        ft1.values[0],
                        ft1.values[1],
                        ft1.priority);
		}
	}

	public final void paintLayer(Object obj, ChoiceItem fz1) {
		// Does nothing until updateLayer has created the layer.
		if (labelLayer != null) labelLayer.drawItem(fz1, (Graphics)obj);
	}

	public final int charWidth(char c) {
		return (labelLayer != null) ? labelLayer.charWidth(c) : 0;
	}



	public final void paintScaleBar(Object obj, Button p1) {
		final int sch = ((Widget) MapCanvas.getInstance()).height;
		Graphics g = (Graphics) obj;
		
		g.setColor(0);
		
		// Selects the unit system from the lookup table. The raw bar length is spacing times the
		// unit scale, shifted right by 13 (divided by 8192).
		final int m = LookupTables.typeCodes[1];
		final int padding = 15;

		int length = p1.spacing * DistanceFormat.unitScale[m] >> 13;
		String s = DistanceFormat.smallUnits[m];
		final int lengthTemp = length;
		int cntrPadding;
		
		if(m == 0){
			// Metric lengths round to the next step: a raw 75 becomes 100 and 900 becomes 2000.
			// The pixel span cntrPadding scales by the same ratio, so a padding of 60 with a raw
			// 75 gives 80 pixels.
			length = (lengthTemp < 30) ? 20 : (lengthTemp < 50) ? 50 : (lengthTemp < 100) ? 100 : (lengthTemp < 200) ? 200 : (lengthTemp < 400) ? 400 : (lengthTemp < 800) ? 1000 : (lengthTemp < 1500) ? 2000 : (lengthTemp < 3000) ? 3000 : 5000;
			cntrPadding = p1.padding * length / lengthTemp;
			// Lengths of 1000 or more switch to the large unit, so 2000 is shown as "2" followed
			// by the large-unit text.
			if (length >= 1000) {
				length /= 1000;
				s = DistanceFormat.largeUnits[m];
			}
		}else{
			// In the other system, a raw 2500 becomes 2640. That is over 2000, so integer division
			// by 5280 gives 0 and the label becomes ".5" plus the large unit. Raw values of 200000
			// or more keep their raw length.
			length = (lengthTemp < 100) ? 50 : (lengthTemp < 200) ? 100 : (lengthTemp < 500) ? 200 : (lengthTemp < 1000) ? 500 : (lengthTemp < 2000) ? 1000 : (lengthTemp < 3000) ? 2640 : (lengthTemp < 5000) ? 5280 : (lengthTemp < 10000) ? 10560 : (lengthTemp < 200000) ? 21120 : length; 
			cntrPadding = p1.padding * length / lengthTemp;
			if (length > 2000) {
				length /= 5280;
				s = DistanceFormat.largeUnits[m];
				if (length == 0) s = ".5" + s;
			}
		}
		
		s = length + s;
		
		Font defaultFont = (Font)getFont(3);
		defaultFont.stringWidth(s);
		// The bar baseline is 7 pixels above the canvas bottom, and it is raised by the softkey
		// bar height when the button is focused.
		int _y = sch - 7;
		if(p1.focused) _y = _y - Config.settings.softkeyBarHeight;
		int edge = padding + cntrPadding;
		
		final int _y2 = _y;
		
		// Draws end ticks 3 pixels high at both ends and a bar two lines thick from padding to
		// edge. The label starts 3 pixels right of the bar's end.
		g.drawLine(padding, _y - 3, padding, _y);
		g.drawLine(edge, _y - 3, edge, _y);
		g.drawLine(padding, _y, edge, _y2);
		g.drawLine(padding, _y + 1, edge, _y2 + 1);

		Font f = g.getFont();
		g.setFont(defaultFont);
		g.drawString(s, edge + 3, _y - defaultFont.getHeight(), Graphics.TOP | Graphics.LEFT);
		g.setFont(f);
	}

	/**
	 * Creates the layer on first use and resizes it to the current canvas size on every call, so
	 * calling it again after a size change keeps the layer in step.
	 */
	public final void updateLayer() {
        if (labelLayer == null)
            labelLayer = new SpriteFont(((Widget) MapCanvas.getInstance()).width,
                                       ((Widget) MapCanvas.getInstance()).height);
        
        labelLayer.resize(((Widget) MapCanvas.getInstance()).width,
                     ((Widget) MapCanvas.getInstance()).height);
	}

    public final void setClipRect(int[] vec) {
		// Any array that is not exactly four long clears the clip. Otherwise the same array is
		// kept, so later changes to it affect paintLabel.
		if (vec == null || vec.length != 4) clipRect = null;
		else clipRect = vec;
	}

	/**
	 * Draws a white rounded bubble centered horizontally on ee1.index, with a tail pointing down
	 * to the point ee1.index, ee1.count. The first row holds the label, and the second row reads
	 * "Press", then the key icon with ee1.value on it, then the options or details hint.
	 */
	public final void paintCallout(Object obj, Slot ee1) {
		Graphics g;
		(g = (Graphics)obj).setFont(fonts[3]);
		String s = "Press ";
        String s2 = (ee1.state == Slot.STATE_OFF) ? "for options." :
                                                    "for details.";

		final Image keyOverlayLeft = ImageCache.loadResource(Config.resources.keyIcon);
		final int key_h = keyOverlayLeft.getHeight();
		final int key_w = keyOverlayLeft.getWidth();

		final int offsetX = 3;
		final int d1 = fonts[2].stringWidth(ee1.label) + 4;
		// d2 is the width of the hint row, and the box takes the wider of the title width and d2.
		final int d2 = fonts[3].stringWidth(s) + key_w + offsetX +
                       fonts[3].stringWidth(s2) + 4;
        int w = (d1 >= d2) ? d1 : d2;
        String s_ = ee1.label;
        // When the box is wider than 2*index-20, the loop measures the label up to each successive
        // space. At the first prefix that is too wide, it cuts at the start of the previous word
        // and appends "..". For example, if "North Main" is too wide, the label "North Main
        // Street" becomes "North ..". If the first word is already too wide, last_ is 0 and the
        // label is kept whole.
        if (w > ee1.index * 2 - 20) {
            int i = 0;
            int last_ = 0;
            while (i != -1) {
                last_ = i;
                i = ee1.label.indexOf(' ', i);
				if (fonts[2].stringWidth(ee1.label.substring(0, i == -1 ? ee1.label.length() : i)) > (ee1.index * 2 - 20)) {
					if (last_ > 0) {
					s_ = ee1.label.substring(0, last_) + "..";
                    w = fonts[2].stringWidth(s_) + 6;
					if (w < d2) w = d2;
					}
					break;
				}
				if (i == -1) break;
				i++;
			}
        }
		final int h1 = keyOverlayLeft.getHeight();
		final int h2 = fonts[2].getHeight();
		final int h = (h1 > fonts[2].getHeight()) ? h1 : fonts[2].getHeight();
		// h is the taller of the key icon and the title font. The box is h+h2+2+6 tall and placed
		// so its bottom lands exactly 8 pixels above ee1.count, which leaves room for the tail.
		final int opt1Y = ee1.count - 8 - 1 * (h2+2) - h;
		final int boxX = ee1.index - w/2;
		final int boxY = opt1Y - 6;
		g.setColor(0xFFFFFF);
		g.fillRoundRect(boxX, boxY, w, h + 1 * (h2+2) + 6, 6, 6);

		// The tail triangle runs from the anchor to the box bottom between x+6 and x+16. The white
		// line drawn after the border erases the border across the tail's base, so the tail joins
		// the box.
		g.fillTriangle(ee1.index, ee1.count,
                       ee1.index + 6, boxY + 1 * (h2+2) + h + 6,
                       ee1.index + 16, boxY + 1 * (h2+2) + h + 6);
		g.setColor(0x202020);

		g.drawRoundRect(boxX, boxY, w, h + 1 * (h2+2) + 6, 6, 6);
		g.setColor(0xFFFFFF);
		g.drawLine(ee1.index + 16, boxY + 1 * (h2+2) + h + 6, ee1.index + 6,
				   boxY + 1 * (h2+2) + h + 6);

		// Gray shadow lines along the right side and under the box leave a gap at the tail. The
		// tail's dark edges are then drawn over the shadow.
		g.setColor(0x505050);

		g.drawLine(boxX + w + 1, boxY + 3, boxX + w + 1,
                   boxY + 1 * (h2+2) + h + 3);
        g.drawLine(boxX + 3, boxY + 1 * (h2+2) + h + 7,
                   ee1.index + 6, boxY + 1 * (h2+2) + h + 7);
		g.drawLine(boxX + w - 3, boxY + 1 * (h2+2) + h + 7,
                   ee1.index + 16, boxY + 1 * (h2+2) + h + 7);

            g.setColor(0x505050);
            g.drawLine(ee1.index + 1, ee1.count,
                       ee1.index + 17, boxY + 1 * (h2+2) + h + 7);

            g.setColor(0x202020);

                g.drawLine(ee1.index, ee1.count,
                           ee1.index + 16, boxY + 1 * (h2+2) + h + 6);
                g.drawLine(ee1.index, ee1.count,
                           ee1.index + 6, boxY + 1 * (h2+2) + h + 6);

		g.setColor(0);
        g.setFont(fonts[2]);

        g.drawString(s_, boxX + w/2, boxY + 2, Graphics.HCENTER | Graphics.TOP);

		// The hint row is centered horizontally in the box, one title line plus 6 pixels below the
		// box top, and each part is vertically centered within h.
		final int opt2X = boxX + ((w - d2) >> 1)+ 2;
		final int opt2Y = boxY + h2 + 6;

		g.setFont(fonts[3]);
		g.setColor(0);

		g.drawString(s, opt2X, opt2Y + ((h - fonts[3].getHeight()) >> 1),
                     Graphics.TOP | Graphics.LEFT);

		g.drawImage(keyOverlayLeft, opt2X + fonts[3].stringWidth(s),
                    opt2Y + ((h - key_h) >> 1), Graphics.TOP | Graphics.LEFT);

		g.setColor(0xFFFFFF);

		// The key's number is drawn in white, centered over the key icon.
		g.drawString(ee1.value + "", opt2X + fonts[3].stringWidth(s) + key_w /
                     2, opt2Y + ((h - fonts[3].getHeight()) >> 1),
                     Graphics.HCENTER | Graphics.TOP);

		g.setColor(0);

		g.drawString(s2, opt2X + fonts[3].stringWidth(s) + key_w + offsetX,
                     opt2Y + ((h - fonts[3].getHeight()) >> 1),
                     Graphics.TOP | Graphics.LEFT);
	}
}
