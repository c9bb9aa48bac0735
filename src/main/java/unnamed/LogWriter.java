package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scan-line polygon filler kept as one shared instance. Vertices are stored as fixed point with 8
 * fraction bits. Each scan line keeps a sorted list of edge crossings built from a reusable node
 * pool. All of this state lives in fields, so draw calls must not overlap.
 */
public final class LogWriter {
    private static LogWriter instance = new LogWriter();
    public int width;
    public int height;

    /**
     * Index into each int[] vertex: XY selects x and YX selects y.
     */
    public static int XY = 0;
    public static int YX = 1;

    public Point[] points = null;
    public int pointCapacity = 400;        // initial points capacity

    public int nodeCapacity = 400;            // initial record capacity
    public static int NODE_GROWTH = 200;    // how much to grow when we need more

    public EdgeNode[] nodePool = null;

    public int nodeCount = 0;

    // left points of all polygon edges intersecting a scan line, indexed by scan line number
    public EdgeNode[] edgeTable = null;

    public Point scanStart = new Point();
    public Point scanEnd = new Point();

    private LogWriter() {
        initBuffers();
    }

    private void initBuffers() {
        // allocate the points array
        points = new Point[pointCapacity];
        for (int i = 0 ; i < pointCapacity; i++) points[i] = new Point();

        // allocate the memory pool of edge nodes
        nodePool = new EdgeNode[nodeCapacity];
        for (int i = 0 ; i < nodeCapacity; i++) nodePool[i] = new EdgeNode();
    }


    /**
     * Buffers are rebuilt only when one of them has been set to null; otherwise the existing
     * arrays are reused.
     */
    public static synchronized LogWriter getInstance() {
        // rebuild the buffers if they have been released
        if ((instance.points == null) || (instance.nodePool == null))
            instance.initBuffers();

        return instance;
    }

    // set the drawing buffer size
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;

        // Must run before any draw call, with height of at least 1. The edge table has one slot
        // per scan line, and clearing it always writes slot 0.
        edgeTable = new EdgeNode[height];
    }

    // polyline - a list of two dimensional X, Y points that define the poly line to draw
    // graphics - a graphics context to draw the poly line on
    public final void drawPolyline(Polyline polyline, Graphics graphics, boolean draw) {
        if ((polyline == null) || (graphics == null)) return;
        if (polyline.points == null) return;
        if (polyline.points.size() == 0) return;

        // One extra slot repeats the first vertex to close the shape, so 4 vertices give 5 points
        // and 4 edges.
        int len = polyline.points.size() + 1;

        // re-allocate the points array if the incoming polyline is too big.
        ensurePointCapacity(len);

        int c = 0;
        int[] pt;
        for (int i = 0; i < polyline.points.size(); i++) {
            pt = (int[]) polyline.points.elementAt(i);
            // Shift into fixed point, so x 5 becomes 1280; fillEdges shifts back by 8 before use.
            this.points[c].x = pt[XY] << 8;
            this.points[c].y = pt[YX] << 8;
            c++;
        }

        // enclose the polygon by adding the end point as the start point of the incoming list
        pt = (int[]) polyline.points.elementAt(0);
        this.points[c].x = pt[XY] << 8;
        this.points[c].y = pt[YX] << 8;

        // fill edges
        fillEdges(len, graphics, draw);

        // draw the outline
        if (draw) {
            // Connects consecutive input points only; this loop does not draw the closing segment.
            for (int i = 0; i < polyline.points.size() - 1; i++) {
                int[] pt1 = (int[]) polyline.points.elementAt(i);
                int[] pt2 = (int[]) polyline.points.elementAt(i + 1);
                graphics.drawLine(pt1[XY], pt1[YX], pt2[XY], pt2[YX]);
            }
        }
    }

    // fill edges
    private void fillEdges(int len, Graphics graphics, boolean draw) {
        // set each entry point in the edge table to NULL - i.e. NULL the linked list of records on each scan line
        clearRange(edgeTable, 0, height);
        // Resetting the counter hands the same pool nodes out again, so nodes from the previous
        // fill are overwritten.
        nodeCount = 0;

        // for each point on the polygon
        for (int i = 0; i < len - 1; i++) {
            // ensure that the first point in our line has the smallest Y value
            // if the y value of the current point is greater than the y value of the next point - swap them
            if (points[i].y < points[i + 1].y) {
                scanStart.x = points[i].x >> 8;
                scanStart.y = points[i].y >> 8;
                scanEnd.x = points[i + 1].x >> 8;
                scanEnd.y = points[i + 1].y >> 8;
            } else {
                scanStart.x = points[i + 1].x >> 8;
                scanStart.y = points[i + 1].y >> 8;
                scanEnd.x = points[i].x >> 8;
                scanEnd.y = points[i].y >> 8;
            }

            // draw the line if needed
            if (draw) graphics.drawLine(scanStart.x, scanStart.y, scanEnd.x, scanEnd.y);

            // only add edge that are not horizontal
            if (scanStart.y != scanEnd.y) {
                // Each edge covers scan lines from its top y up to, but not including, its bottom
                // y. A vertex where one edge ends and the next starts is counted once, which keeps
                // crossings in pairs.
                addEdgePoint(scanStart.x, scanStart.y);

                // x and the slope share 8 fraction bits. For dx 10 over dy 4, m is 640, which is
                // 2.5 pixels per line; the division truncates toward zero.
                int xVal = (scanStart.x << 8);
                // calculate the change in x divided by the change in y
                int m = ((scanEnd.x - scanStart.x) << 8) / (scanEnd.y - scanStart.y);

                // for each scan line in between the first and last point of the line
                for (int y = (scanStart.y + 1); ((y < height) && (y < scanEnd.y)); y++) {
                    // Stepped before use, so the row after the top row gets top x plus m.
                    xVal += m; // increment current x of the line in line with the end point

                    addEdgePoint(xVal >> 8, y);
                }
            }
        }

        drawSpans(graphics, draw);
    }

    /**
     * Inserts x into the row's list in ascending order. Equal values are kept, so a vertex added
     * by two edges yields a zero-width pair.
     */
    private void addEdgePoint(int x, int y) {
        // Rows outside 0 to height - 1 are ignored.
        if ((y >= 0) && (y < height)) {
            EdgeNode node;

            // scan through the linked list looking for the correct place to insert the point
            // if null set the first point
            if (edgeTable[y] == null) {
                node = allocNode();
                node.count = x;
                edgeTable[y] = node;
            } else {
                // if less than current start - this becomes start
                EdgeNode current = edgeTable[y];
                if (x < current.count) {// lt start
                    node = allocNode();
                    node.count = x;
                    node.next = current;

                    edgeTable[y] = node;
                } else { // else walk the list...
                    // find insert point or end of nodes (tail)
                    while ((current.next != null) && (x > current.next.count))
                        current = current.next;

                    // special case - if we're first point, will set to tail
                    if (current.next == null) {
                        node = allocNode();
                        node.count = x;
                    } else {
                        node = allocNode();
                        node.count = x;
                        node.next = current.next;
                    }

                    // attach to list
                    current.next = node;
                }
            }
        }
    }

    private void drawSpans(Graphics graphics, boolean draw) {
        // draw spans left to right, top to bottom
        for (int y = 0; y < height; y++) {
            // Crossings pair up as first-second, third-fourth and so on, so a row needs at least
            // two.
            if ((edgeTable[y] != null) && (edgeTable[y].next
                    != null)) { // if this line has at least a pair of intersection points
                EdgeNode p = edgeTable[y];

                // draw lines from whatever the current point is to whatever the "counter point" is
                while ((p.next != null) && (p.count < width)) {
                    // Spans ending at or left of x 0 are skipped. The start is clamped to 0 and
                    // the end to width - 1.
                    if (p.next.count > 0) {    // if the 'to' point is on screen
                        // deal with the 'from' point - if it is less than 0 (offscreen) set it to 0
                        int x1 = (p.count < 0) ? 0 : p.count;

                        // deal with the 'to' point - if it is >= width set it to width -1
                        int x2 = p.next.count;
                        if (x2 >= width) x2 = width - 1;

                        // draw the line
                        if (draw) {
                            // With draw set, each span is thickened: the rows above and below are
                            // drawn, and this row is widened by one pixel on each side. Without
                            // it, only the row itself is filled.
                            graphics.drawLine(x1, y - 1, x2, y - 1);
                            graphics.drawLine(x1 - 1, y, x2 + 1, y);

                            graphics.drawLine(x1, y + 1, x2, y + 1);
                        } else {
                            graphics.drawLine(x1, y, x2, y);
                        }

                    }
                    // Step two nodes to the next pair; an unpaired last crossing is ignored.
                    p = p.next;
                    if (p.next != null) {
                        p = p.next;    // line is filled between an 'on' and 'off'
                    } else {
                        break;
                    }
                }    // end next row processing
            }
        }

    }
    // end fill edges

    public final void drawRegion(Bucket region, Graphics graphics, boolean draw) {
        if ((region == null) || (graphics == null)) return;
        if (region.listeners == null) return;
        if (region.pending == null) return;
        if (region.listeners.size() == 0) return;
        if (region.pending.size() == 0) return;

        // Ring order is listeners forward, then pending backward, then the first listener again. 3
        // listeners and 2 pending give L0 L1 L2 P1 P0 L0, so len is 6.
        int len = region.listeners.size() + region.pending.size() + 1;

        // re-allocate the points array if the incoming polyline is too big.
        ensurePointCapacity(len);

        int c = 0;
        int[] pt;
        for (int i = 0; i < region.listeners.size(); i++) {
            pt = (int[]) region.listeners.elementAt(i);
            this.points[c].x = pt[XY] << 8;
            this.points[c].y = pt[YX] << 8;
            c++;
        }

        for (int i = region.pending.size() - 1; i >= 0; i--) {
            pt = (int[]) region.pending.elementAt(i);
            this.points[c].x = pt[XY] << 8;
            this.points[c].y = pt[YX] << 8;
            c++;
        }

        // enclose the polygon by adding the end point as the start point of the incoming list
        pt = (int[]) region.listeners.elementAt(0);
        this.points[c].x = pt[XY] << 8;
        this.points[c].y = pt[YX] << 8;

        // fill edges
        fillEdges(len, graphics, draw);
    }

    private void ensurePointCapacity(int len) {
        // Grows in steps of 200 and never shrinks. Capacity 400 with len 650 becomes 800. Existing
        // Point objects are kept and only the new slots are filled.
        if (len > pointCapacity) {
            int lastLen;

            lastLen = pointCapacity;

            // find out how much we need to grow by
            while (len > pointCapacity)
                pointCapacity += 200;

            // allocate array and copy
            Point[] growArray = new Point[pointCapacity];
            System.arraycopy(points, 0, growArray, 0, lastLen);

            this.points = growArray;

            // allocate remainder
            for (int i = lastLen; i < pointCapacity; i++)
                points[i] = new Point();
        }
    }

    // sets len entries from ofs to null, doubling the copied block each pass
    private static void clearRange(EdgeNode[] dest, int ofs, int len) {
        // Copies an ever larger cleared block: for len 5 it copies 1, then 2, then 1 entry. Slot
        // ofs is written even when len is 0.
        dest[ofs] = null;
        for (int d = 1; d < len; ) {
            int count = Math.min(d + d, len);
            System.arraycopy(dest, ofs, dest, ofs + d, count - d);
            d = count;
        }
    }

    /**
     * Hands out the next pooled node with count and next reset, so no stale link survives. Growing
     * copies the references, so nodes already linked into the edge table stay valid.
     */
    private EdgeNode allocNode() {
        // allocate more nodes if we have met the capacity
        if (nodeCount >= nodeCapacity) {
            // copy our existing pool to a new array
            EdgeNode[] growArray = new EdgeNode[nodeCapacity + NODE_GROWTH];
            System.arraycopy(nodePool, 0, growArray, 0, nodeCapacity);

            // allocate new ones
            for (int ii = nodeCapacity; ii < (nodeCapacity + NODE_GROWTH); ++ii)
                growArray[ii] = new EdgeNode();

            // indicate we've got NODE_GROWTH more nodes
            nodeCapacity += NODE_GROWTH;

            // swap arrays.
            nodePool = null;
            nodePool = growArray;
        }

        // reset and return the next node
        nodePool[nodeCount].count = 0;
        nodePool[nodeCount].next = null;

        return nodePool[nodeCount++];
    }
}
// end class LogWriter
