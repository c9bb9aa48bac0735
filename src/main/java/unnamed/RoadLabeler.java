package unnamed;

import java.util.Vector;

// Decides where a road name can be drawn so it does not overlap another name.
// The label is laid out along a road's polyline and the glyph anchors are
// stored on the item that is drawn.
public final class RoadLabeler {

    // Indexes of the x, y and angle values inside each stored point array.
    public static int x = 0;
    public static int y = 1;
    public static int w = 2;

    /**
     * Grid size in cells; reset replaces it and sizes used to width*height.
     */
    public int width = 100;
    public int height = 100;
    /**
     * Row-major occupancy grid indexed py*width+px. It is null until reset runs, so reset must
     * come before any placement.
     */
    public boolean[] used = null;

    // Supplies the character widths of the label font
    private OverlayPainter labelStore;
    /**
     * Original labels already placed. They are matched case-insensitively, so each name is drawn
     * at most once per reset.
     */
    public Vector done = new Vector();
    
    // Space kept free around each placed glyph anchor
    private final static int minSpace = 6;

    // Entry point. Defers to tryPlace for the actual layout attempt.
    public final void placeLabel(ChoiceItem toDraw) {
        // id keeps the original label while s may be shortened on retry, so a success is always
        // recorded under the name as given.
        tryPlace(toDraw.label, toDraw.label, toDraw.points, toDraw);
    }

    // Tries to place the text along the road. Pulled out from placeLabel so long
    // road names can be retried with the road type suffix (" AVE", " RD", and so on)
    // removed, which is sometimes enough to make the text fit a short way.
    private void tryPlace(String id, String s, Vector way, ChoiceItem toDraw) {
        if (s == null || way == null || way.size() <= 1) {
            return;
        }
        // don't draw labels twice
        for (int i=0; i < done.size(); i++) {
            if (id.equalsIgnoreCase((String)done.elementAt(i))) return;
        }
       // trim the way where it has spike
        removeNearPoints(way);
        trimSpikes(way);
        if (way.size() < 1) {
            return;
        }
        int roadLength = pathLength(way);
        int fontWidth = textWidth(s);
        // orient the way consistently before placing glyphs
        orientForward(way);
        // Strictly shorter: text exactly as long as the road is not placed but goes to the suffix
        // retry.
        if (fontWidth < roadLength) {
            // text fits, so place it
            if (placeGlyphs(s, way, roadLength, fontWidth, toDraw)) {
                done.addElement(id);
            }
        } else {
            // make a last ditch effort to display the name by removing the
            // modifier words like AVE, RD, ST
            String ns;
            // The retry text is the upper-cased name, so a shortened label is drawn in capitals.
            // One suffix is dropped per call and the recursive call may drop another: "A RD ST"
            // becomes "A RD", then "A".
            if ((ns = s.toUpperCase()).endsWith(" AVE")) {
                tryPlace(id, ns.substring(0, ns.lastIndexOf(' ')), way, toDraw);
            } else if (ns.endsWith(" RD")) {
                tryPlace(id, ns.substring(0, ns.lastIndexOf(' ')), way, toDraw);
            } else if (ns.endsWith(" ST")) {
                tryPlace(id, ns.substring(0, ns.lastIndexOf(' ')), way, toDraw);
            } else if (ns.endsWith(" LN")) {
                tryPlace(id, ns.substring(0, ns.lastIndexOf(' ')), way, toDraw);
            } else if (ns.endsWith(" WAY")) {
                tryPlace(id, ns.substring(0, ns.lastIndexOf(' ')), way, toDraw);
            }
        }
    }

    // Remove the parts of the way around sharp backward turns
    private void trimSpikes(Vector way) {
        if (way.size() <= 2) return;
        int startX = 0, startY = 0;
        int endX = 0, endY = 0;
        int lastTray = 0;
        int lastLength = 0;
        int lastW = 0;
        int keepFrom = 0;
        int keepTo = 0;
        int[] point; 
        boolean found = false;
        for (int i = 1; i < way.size() - 1; i++) {
            point   = (int[])way.elementAt(i);
            startX  = point[x];
            startY  = point[y];
            point = (int[])way.elementAt(i+1);
            endX = point[x];
            endY = point[y];
            int tray = FixedMath.headingBetween(startX, startY, endX, endY);
            // The first segment has no predecessor in the loop, so its heading and length seed
            // lastTray and lastLength here.
            if (i == 1) {
                // heading and length of the first segment
                point = (int[])way.elementAt(i-1);
                lastTray = FixedMath.headingBetween(point[x], point[y], startX, startY);
                lastLength += FixedMath.hypot(point[x]-startX, point[y]-startY);                
            }
            // at a backward turn keep the stretch before it, if it has any length
            if (isBackward(lastTray, tray)) {
                // keepFrom..keepTo becomes the latest stretch with length that ends at a backward
                // turn. lastW marks where the next stretch starts.
                if (lastLength > 0) {
                    keepFrom = lastW;
                    keepTo = i;
                }
                lastW = i+1;
                lastLength = 0;
                found = true;
            } else {
                lastLength += FixedMath.hypot(startX-endX, startY-endY);
            }
            lastTray = tray;
        }
        // remove extra points
        if (found) {
            // Trim the tail before the head, because dropping head points first would shift the
            // index keepTo refers to. With 6 points, keepFrom 2 and keepTo 4, points 2, 3 and 4
            // remain.
            for (int i=way.size()-1; i > keepTo; i--) {
                way.removeElementAt(i);
            }
            for (int i=0; i < keepFrom; i++) {
                way.removeElementAt(0);
            }
        }
    }
    // true if heading a points roughly opposite to heading b
    private static boolean isBackward(int a, int b) {
        // Backward means a lies strictly within 100 degrees of the direction opposite b, wrapping
        // at 360. For b = 90 the window is 170..370, so a counts when it is above 170 or below 10.
        int cmin = ((b + 180) - 100);
        int cmax = ((b + 180) + 100);
        if (cmin >= 360) {
            if ((a + 360) > cmin && (a + 360) < cmax) {
                return true;
            }
        } else if (cmax < 360) {
            if (a > cmin && a < cmax) {
                return true;
            }
        } else {
            if (a > cmin || a < cmax - 360) {
                return true;
            }
        }
        return false;
    }

    // removes the points which are too close to the last point
    // to avoid backward spike
    private static void removeNearPoints(Vector way) {
        int[] point1; int[] point2; 
        for (int i=0; i < way.size() - 1; i++) {
            point1 = (int[])way.elementAt(i);
            point2 = (int[])way.elementAt(i+1);
            // When both offsets are under 5 the following point is dropped. i-- compares the new
            // neighbour with the same kept point, so a cluster collapses to its first point.
            if (Math.abs(point1[x] - point2[x]) < 5 && Math.abs(point1[y] - point2[y]) < 5) {
               way.removeElementAt(i+1); 
               i--;
            }
        }
    }

    // Reverses the way when its overall heading lies between 165 and 345 degrees.
    private static void orientForward(Vector way) {
        int dX = 0;
        int dY = 0;
        int[] point1 = (int[])way.elementAt(0);
        for (int i = 1; i < way.size(); i++) {
            int[] point2 = (int[])way.elementAt(i);
            // The sum telescopes to first point minus last point, so only the endpoints decide
            // whether the way is reversed.
            dX += (point1[x] - point2[x]);
            dY += (point1[y] - point2[y]);
            point1 = point2;
        }
        int angle = FixedMath.headingBetween(0, 0, dX, dY);
        if (angle > 165 && angle < 345) {
            // Moving each element to the front in turn reverses the vector: [A,B,C] becomes
            // [B,A,C], then [C,B,A].
            for (int i = 1; i < way.size(); i++) {
                point1 = (int[])way.elementAt(i);
                way.removeElementAt(i);
                way.insertElementAt(point1, 0);
            }
        }
    }

    // Walk along the way and stash one glyph anchor for each character.
    private boolean placeGlyphs(String s, Vector way, int roadLength, int fontWidth, ChoiceItem toDraw) {
        int fragLen = 0;
        int nextChar = 0;
        // Centre the text on the road: a road of 100 and text of 40 leave 30 before it. Anchors
        // sit at character centres, so the first stop adds half the first width.
        int baseL = (roadLength - fontWidth) / 2;
        int nextStop = baseL + labelStore.charWidth(s.charAt(0)) / 2;
        Vector stash = new Vector();
        for (int i = 0; i < way.size() - 1; i++) {
            int[] point1 = (int[])way.elementAt(i);
            int[] point2 = (int[])way.elementAt(i + 1);
            int segLen = FixedMath.hypot(point1[x] - point2[x], point1[y] - point2[y]);
            // position on the current line segment
            int at = nextStop - fragLen;
            while (fragLen + segLen > nextStop) {
                int px = point1[x] + ((point2[x] - point1[x]) * at) / segLen;
                int py = point1[y] + ((point2[y] - point1[y]) * at) / segLen;
                int angle = FixedMath.headingBetween(point1[x], point1[y], point2[x], point2[y]);
                angle = (angle + 90) % 360;
                int[] previous = ObjectPool.takeIntArray();
                previous[x] = px;
                previous[y] = py;
                previous[w] = angle;
                stash.addElement(previous);
                // last character placed
                if (nextChar == s.length() - 1) {
                    nextChar++;
                    break;
                }
                // Distances restart from the anchor just placed. The gap to the next one is half
                // of each neighbouring width, so widths 6 and 8 give 7.
                fragLen -= nextStop;
                int desiredGoto = (labelStore.charWidth(s.charAt(nextChar + 1)) + labelStore.charWidth(s.charAt(nextChar))) / 2;
                nextStop = desiredGoto;
                at += nextStop;
                nextChar++;
            }
            if (nextChar == s.length()) {
                break;
            }
            fragLen += segLen;
        }
        // only label if no collision occurs
        if (!collidesWithOccupied(stash)) {
            markOccupied(stash);
            toDraw.items = stash;
            toDraw.expanded = true;
            return true;
        }
        return false;
    }

    private void markOccupied(Vector stash) {
        for (int i = 0; i < stash.size(); i++) {
            int[] coord = (int[]) stash.elementAt(i);
            int tx = coord[x];
            int ty = coord[y];
            // mark only coordinates inside the grid
            if (!isOutOfBounds(tx, ty)) {
                // Box of minSpace cells on each side, clamped to the grid: tx = 3 in a grid 100
                // wide covers columns 0 to 9.
                int minx = (tx - minSpace > 0) ? tx - minSpace : 0;
                int maxx = (tx + minSpace < width) ? tx + minSpace : width-1;
                int miny = (ty - minSpace > 0) ? ty - minSpace : 0;
                int maxy = (ty + minSpace < height) ? ty + minSpace : height-1;
                for (int px = minx; px <= maxx; px++) {
                    for (int py = miny; py <= maxy; py++) {
                        used[py*width+px] = true;
                    }
                }
            }
        }
    }

    private static int pathLength(Vector way) {
        int total = 0;
        for (int i = 0; i < way.size() - 1; i++) {
            int[] point1 = (int[]) way.elementAt(i);
            int[] point2 = (int[]) way.elementAt(i + 1);
            int segLen = FixedMath.hypot(point1[0] - point2[0], point1[1] - point2[1]);
            total += segLen;
        }
        return total;
    }

    private int textWidth(String text) {
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            total += labelStore.charWidth(text.charAt(i));
        }
        return total;
    }

    private boolean collidesWithOccupied(Vector stash) {
        // iterate stash coordinates to see if they collide with occupied cells
        for (int i = 0; i < stash.size(); i++) {
            int[] coord = (int[]) stash.elementAt(i);
            int tx = coord[x];
            int ty = coord[y];
            // skip points outside the grid
            if (!isOutOfBounds(tx, ty)) {
                // Same clamped box as markOccupied; the two must agree or placed labels would not
                // block later ones.
                int minx = (tx - minSpace > 0) ? tx - minSpace : 0;
                int maxx = (tx + minSpace < width) ? tx + minSpace : width-1;
                int miny = (ty - minSpace > 0) ? ty - minSpace : 0;
                int maxy = (ty + minSpace < height) ? ty + minSpace : height-1;

                for (int px = minx; px <= maxx; px++) {
                    for (int py = miny; py <= maxy; py++) {
                        if (used[py*width+px]) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    // Check if the point is out of bounds
    private boolean isOutOfBounds(int tx, int ty) {
        if (tx >= width || tx < 0 || ty < 0 || ty >= height) {
            return true;
        }
        return false;
    }

    // Resizes and clears the occupancy grid, sets the source of character
    // widths and forgets the labels placed so far.
    public final void reset(int tilesW, int tilesH, OverlayPainter s) {
        // resize the grid when the area size changes
        if (null == used || tilesW != width || tilesH != height) {
            width = tilesW;
            height = tilesH;
            used = new boolean[tilesW*tilesH];
        }
        // clear the used flags
        int gridW = width*height;
        for (int i = 0; i < gridW; i++) {
            used[i] = false;
        }
        labelStore = s;
        done.removeAllElements();
    }

}
