package unnamed;

/**
 * A position on the route, given by segment, part, point index and offset.
 */
public final class RouteCursor {
    /**
     * stationId and direction hold the interpolated x and y (see set); tileX and tileY hold the
     * track along the segment.
     */
    public TrafficSample point;
    public int part;
    public int index;
    public SatelliteSource segments;
    public int segment;
    public int offset;
    public boolean pending;

    public RouteCursor() {
        this.point = new TrafficSample();
        this.pending = false;
    }

    public final Item currentSegment() {
        return this.segments.getSatellite(this.segment);
    }

    public final RouteData currentPart() {
        return this.currentSegment().parts[this.part];
    }

    public final void getCoords(int coords[]) {
        // Points are stored as interleaved x, y pairs, so point i sits at 2i and 2i+1.
        coords[0] = this.currentPart().points[(this.index << 1) + 0];
        coords[1] = this.currentPart().points[(this.index << 1) + 1];
    }

    public final int getX() {
        int result = this.currentPart().points[(this.index << 1) + 0];
        return result;
    }

    public final int getY() {
        int result = this.currentPart().points[(this.index << 1) + 1];
        return result;
    }

    public final void set(int segment, int part, int index, int offset, int x, int y, long id) {
        this.segment = segment;
        this.part = part;
        this.index = index;
        this.offset = offset;
        this.point.stationId = x;
        this.point.direction = y;
        this.point.id = id;
    }

    /**
     * Writes the coordinates of the next point; (0, 0) if there is no next point.
     *
     * @param coords
     */
    public final void peekNext(int coords[]) {
        // Works on copies, so the cursor itself does not move.
        int index = this.index + 1;
        int part = this.part;
        int segment = this.segment;
        if (index > this.currentPart().size() - 1) {
            index = 0;
            part++;
            if (part > this.currentSegment().parts.length - 1) {
                part = 0;
                segment++;
                if (segment > this.segments.getSatelliteCount() - 1) {
                    coords[1] = 0;
                    coords[0] = 0;
                    return;
                }
            }
        }
        coords[0] = this.segments.getSatellite(segment).parts[part].points[(index<<1) + 0];
        coords[1] = this.segments.getSatellite(segment).parts[part].points[(index<<1) + 1];
    }

    public final void advance() {
        // moveBy calls this only when not at the end. Past the end, it would land on the first
        // point of the last segment.
        this.index++;
        if (this.index >= this.currentPart().size()) {
            this.index = 0;
            this.part++;
            if (this.part > this.currentSegment().parts.length - 1) {
                this.part = 0;
                this.segment++;
                if (this.segment > this.segments.getSatelliteCount() - 1) {
                    this.segment = this.segments.getSatelliteCount() - 1;
                }
            }
        }
    }

    public final void retreat() {
        // moveBy calls this only when not at the start.
        this.index--;
        if (this.index < 0) {
            this.part--;
            if (this.part < 0) {
                this.segment--;
                if (this.segment < 0) {
                    this.segment = 0;
                    return;
                }
                this.part = this.currentSegment().parts.length - 1;
            }
            this.index = this.currentPart().size() - 1;
        }
    }

    /**
     * Copies the state of another cursor.
     *
     * @param other the cursor to copy; ignored if null
     */
    public final void copyFrom(RouteCursor other) {
        if (other == null) {
            return;
        }
        // segments is shared by reference, while point fields are copied into this cursor's own
        // sample.
        this.part = other.part;
        this.index = other.index;
        this.offset = other.offset;
        this.segments = other.segments;
        this.segment = other.segment;
        this.pending = other.pending;
        // With a null source point, only the position fields are copied.
        if (other.point == null) {
            return;
        }
        if (this.point == null) {
            this.point = new TrafficSample();
        }
        this.point.length = other.point.length;
        this.point.index = other.point.index;
        this.point.zoom = other.point.zoom;
        this.point.loaded = other.point.loaded;
        this.point.stationId = other.point.stationId;
        this.point.direction = other.point.direction;
        this.point.kind = other.point.kind;
        this.point.packedPos = other.point.packedPos;
        this.point.id = other.point.id;
        this.point.flags = other.point.flags;
        this.point.tileY = other.point.tileY;
        this.point.tileX = other.point.tileX;
    }

    public final void applyOffset() {
        moveBy(this.offset);
    }

    public final void moveBy(int offset) {
        this.pending = false;
        // make sure to not move beyond the limits:
        while (offset < 0) {
            if (!this.isAtStart()) {
                this.retreat();
                offset += this.currentSegmentLength();
            } else {
                offset = 0;
            }
        }
        // An offset beyond the current point's length rolls onto later points; at the end it
        // clamps to that length.
        while (offset > this.currentSegmentLength()) {
            if (!this.isAtEnd()) {
                offset -= this.currentSegmentLength();
                this.advance();
            } else {
                offset = this.currentSegmentLength();
            }
        }
        this.offset = offset;
        if (this.isAtEnd()) {
            // at the last point there is nothing to interpolate towards
            this.point.stationId = this.getX();
            this.point.direction = this.getY();
            return;
        } else {
            int[] coords = new int[2];
            this.peekNext(coords);
            int nextX = coords[0];
            int nextY = coords[1];
            this.getCoords(coords); // my current coordinates
            long diffx = nextX - coords[0];
            long diffy = nextY - coords[1];
            // Linear interpolation, x0 + offset * dx / len. Example: x0 100, next 200, offset 25
            // of length 100 gives 125.
            this.point.stationId = (int) (this.getX() + this.offset * diffx / this.currentSegmentLength());
            this.point.direction = (int) (this.getY() + diffy * this.offset / this.currentSegmentLength());
            // Also point the track along the current segment:
            this.point.tileX = (int) (this.point.packedPos * diffx / this.currentSegmentLength());
            this.point.tileY = ((int) (this.point.packedPos *
                    this.currentSegment().getSpeedFactor() * diffy / this.currentSegmentLength()));
            this.point.tileY >>= 13;
        }
    }

    public final boolean isAtEnd() {
        if (this.segment == this.segments.getSatelliteCount() - 1 &&
                (this.part == this.currentSegment().parts.length - 1 &&
                        this.index == this.currentPart().size() - 1)) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isAtStart() {
        if (this.segment == 0 && (this.part == 0 && this.index == 0)) {
            return true;
        } else {
            return false;
        }
    }

    private int getCoordinate(int lineIndex, int part, int index) {
        // Returns the length stored for the point, i.e. the step from it to the next point.
        int coordinate = this.segments.getSatellite(lineIndex).parts[part].segmentLengths[index];
        return coordinate;
    }

    public final int currentSegmentLength() {
        // The length of the current point's step, not of the whole segment.
        return this.getCoordinate(this.segment, this.part, this.index);
    }

    /**
     * @return the distance from the start of the route to the cursor
     */
    public final int totalDistance() {
        // Sums whole segments before the cursor, whole parts before it, point steps before it,
        // then the offset.
        int totalDistance = 0;
        for (int i = 0; i < this.segment; i++) {
            totalDistance += this.segments.getSatellite(i).length;
        }
        RouteData[] parts = this.segments.getSatellite(this.segment).parts;
        for (int i = 0; i < this.part; i++) {
            totalDistance += parts[i].totalLength;
        }
        for (int i = 0; i < this.index; i++) {
            totalDistance += this.getCoordinate(this.segment, this.part, i);
        }
        totalDistance += this.offset;
        return totalDistance;
    }

    /**
     * @return the length from the current point to the end of the current segment
     */
    public final int remainingInPart() {
        RouteData[] parts = this.currentSegment().parts;
        // Counted from the current point, ignoring offset, to the end of the whole segment.
        int loc = 0;
        for (int j = this.index; j < this.currentPart().size(); j++) {
            loc += this.getCoordinate(this.segment, this.part, j);
        }
        for (int j = this.part + 1; j < parts.length; j++) {
            loc += parts[j].totalLength;
        }
        return loc;
    }

    /**
     * Determines if a segment contains the given id.
     *
     * @param junctionId the id to look for.
     * @param segment    the segment to be checked.
     * @return true if the segment contains junctionId, false otherwise.
     */
    private static boolean segmentContains(int junctionId, Item segment) {
        Integer[] segmentIds = segment.ids;
        if(segmentIds == null) { return false; }
        for (int i = 0; i < segmentIds.length; i++) {
            if (segmentIds[i].intValue() == junctionId) {
                return true;
            }
        }
        return false;
    }

    /**
     * If the part with the given id lies ahead on the route, the distance to
     * its middle is returned. Otherwise, -1 is returned.
     *
     * @param junctionId the id of the part to search for.
     * @param radius how far ahead to check the route.
     * @return the distance to the part, or -1 if not found within the
     *         given limit.
     */
    public final int distanceTo(int junctionId, int radius) {
        // Starts at minus the offset so the result is measured from the cursor rather than the
        // current point.
        int total = - this.offset;
        for (int current = this.index;
             this.currentPart() != null && current < this.currentPart().size();
             current++) {
            total += this.getCoordinate(this.segment, this.part, current);
        }

        //now loop the rest of the route
        Item curSeg;
        RouteData[] parts;
        RouteData curPart;
        //first parts in this segment until end:
        if ((parts = this.segments.getSatellite(this.segment).parts) == null) { return total; }
        // Later parts of the current segment are matched by code; the current part is never
        // matched.
        for (int k = this.part + 1; k < parts.length; k++) {
            curPart = parts[k];
            if (curPart.code.intValue() == junctionId) {
                return total + (curPart.totalLength >> 1); //return the middle of this part.
            }
            //else
            total += curPart.totalLength;
            // Radius is checked only after a non-matching part is added.
            if (total > radius) {
                return -1;
            } //too far away to matter.
        }
        //now skip to new segments
        for (int i = this.segment + 1; i < this.segments.getSatelliteCount(); i++) {
            curSeg = this.segments.getSatellite(i);
            // Segment ids act as a filter; a segment without the id is skipped by its whole
            // length.
            if(segmentContains(junctionId, curSeg)) {
                // A matching segment with no parts gives the distance to its start, if within
                // radius.
                if (( parts = curSeg.parts) == null) {
                    if(total > radius){ return -1; } else { return total; }
                }
                for (int jj = 0; jj < parts.length; jj++) {
                    curPart = parts[jj];
                    if (curPart.code.intValue() == junctionId) {
                        return total + (curPart.totalLength >> 1); //return the middle of this part.
                    } else {
                        total += curPart.totalLength;
                        if(total > radius){ return -1; } //too far away to matter.
                    }
                }
            } else {
                total += curSeg.length; //skip to the end of this segment.
            }
        }
        return -1;
    }
}
