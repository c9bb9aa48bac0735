/*
 * Holds a route polyline with its codes, labels, scale, flags, bounds and per-segment lengths.
 * decode reads a compact byte form and then rebuilds absolute coordinates, bounds and distances.
 * encode turns the points into deltas in place, measures and writes them, and then restores
 * absolute points, so the points hold deltas while encode runs.
 */
package unnamed;

public final class RouteData {
	public Integer code;
    /**
     * Interleaved coordinates: point i has x at index 2i and y at index 2i+1.
     */
    public int[] points;
    public byte flags;
    public int minY;
    public int minX;
    public int maxY;
    public int maxX;
    public Integer lowCode;
    public String lowLabel;
    public Integer highCode;
    public String highLabel;
    /**
     * Travels in one byte as scale/2-128 and is read back as (b+128)*2. A byte of -28 gives 200,
     * and the range is 0 to 510 in even steps.
     */
    public short scale;
    /**
     * Entry i is the length from point i to point i+1, and the last entry is always 0.
     */
    public int[] segmentLengths;
    public int totalLength;

    public final int getX(final int i) {
        return this.points[(i << 1) + 0];
    }

    public final int getY(final int i) {
        return this.points[(i << 1) + 1];
    }

    public final int size() {
        if (this.points == null) {
            return 0;
        }
        return this.points.length >> 1;
    }
    
    public final void setLow(final Integer primary, final String description) {
        this.lowCode = primary;
        this.lowLabel = description;
    }

    public final void setHigh(final Integer primary, final String description) {
        this.highLabel = description;
        this.highCode = primary;
    }
    
    /**
     * Needs at least one point. A segment whose scaled distance comes out 0 uses the Manhattan
     * distance instead, so (0,0) to (1,2) counts 3.
     */
    private void computeDistances() {
        int adjustment = FixedMath.scaledSine(this.points[0]);
        int dist = 0;
        int routeLength = this.size();
        this.segmentLengths = new int[routeLength];
        for (int idx = 1; idx < routeLength; ++idx) {
            int x2 = this.points[(idx << 1) + 0];
            int y2 = this.points[(idx << 1) + 1];
            int x1 = this.points[(idx - 1 << 1) + 0];
            int y1 = this.points[(idx - 1 << 1) + 1];
            this.segmentLengths[idx - 1] = FixedMath.distanceWithScale(x2, y2, x1, y1, adjustment);
            if (this.segmentLengths[idx - 1] == 0) this.segmentLengths[idx - 1] = Math.abs(x1 - x2) + Math.abs(y1 - y2);
            dist += this.segmentLengths[idx - 1];
        }
        this.segmentLengths[this.size() - 1] = 0;
        this.totalLength = dist;
    }

    /**
     * Header bits 7-6, 5-4, 3-2 and 1-0 each hold a byte width minus one, for the code, low code,
     * high code and point count. For example, 0x41 means a 2-byte code, 1-byte low and high codes,
     * and a 2-byte count. Returns the number of bytes consumed.
     */
    public final int decode(final byte[] data, final int srcPos) {
        int pos = srcPos;
        byte encodedHeader = data[pos++];
        int codeBytes = (0xFF & encodedHeader) >> 6;
        ++codeBytes;
        this.code = new Integer(FixedMath.readIntSized(data, pos, codeBytes));
        pos += codeBytes;
        int lowDescriptionBytes = ((0xFF & encodedHeader) >> 4) & 3;
        ++lowDescriptionBytes;
        int lowCode = FixedMath.readIntSized(data, pos, lowDescriptionBytes);
        pos += lowDescriptionBytes;
        // -1 marks an absent code, and the field is then left unchanged.
        if (lowCode != -1) {
            this.lowCode = new Integer(lowCode);
        }
        int highDescBytes = ((0xFF & encodedHeader) >> 2) & 3;
        ++highDescBytes;
        int highCode = FixedMath.readIntSized(data, pos, highDescBytes);
        pos += highDescBytes;
        if (highCode != -1) {
            this.highCode = new Integer(highCode);
        }
        this.scale = (short)((data[pos++] + 128) << 1);
        this.flags = data[pos++];
        int pointCount = (0xFF & encodedHeader) & 3;
        ++pointCount;
        // The stored count is the number of points minus one, so the array holds size+1 points.
        // Note that size + 1 << 1 parses as (size+1)*2.
        int size = FixedMath.readIntSized(data, pos, pointCount);
        pos += pointCount;
        this.points = new int[size + 1 << 1];
        this.points[0] = FixedMath.readIntLE(data, pos);
        pos += 4;
        this.points[1] = FixedMath.readIntLE(data, pos);
        pos += 4;
        int idx = 2;
        while (idx < size + 1 << 1) {
            int[] points;
            int byteCount;
            // The low bits of the first byte tag each delta. Bit 0 clear means a 1-byte value
            // shifted right by 1. Bits 01 mean 2 bytes and 11 mean 3 bytes, both shifted right by
            // 2.
            int flag = data[pos] & 1;
            if (flag == 0) {
                byteCount = 1;
                this.points[idx] = FixedMath.readIntSized(data, pos, byteCount);
                points = this.points;
                flag = idx;
                points[flag] = points[flag] >> 1;
            } else {
                byteCount = data[pos] & 3;
                byteCount = (byteCount == 1) ? 2 : 3;
                this.points[idx] = FixedMath.readIntSized(data, pos, byteCount);
                points = this.points;
                flag = idx;
                points[flag] = points[flag] >> 2;
            }
            pos += byteCount;
            ++idx;
        }
        // Distances need absolute coordinates, so toAbsolute, which also sets the bounds, must run
        // first.
        this.toAbsolute();
        this.computeDistances();
        return pos - srcPos;
    }

    /**
     * The first pass only sizes the buffer, and the second pass writes the same fields in the same
     * order. An exception in between leaves points holding deltas.
     */
    public final byte[] encode() {
        int codeId;
        this.toDeltas();
        byte[] encodedData = null;
        int buffPos = 0;
        int encodedHeader = 0;
        int codeBytes = RouteData.encodedIntSize(this.code);
        encodedHeader = (byte)(encodedHeader | codeBytes - 1 << 6);
        buffPos += 1 + codeBytes;
        int lowDescriptionBytes = RouteData.encodedIntSize(this.lowCode != null ? this.lowCode : -1);
        encodedHeader = (byte)(encodedHeader | lowDescriptionBytes - 1 << 4);
        buffPos += lowDescriptionBytes;
        int highDescBytes = RouteData.encodedIntSize(this.highCode != null ? (int)this.highCode : -1);
        encodedHeader = (byte)(encodedHeader | highDescBytes - 1 << 2);
        buffPos += highDescBytes;
        // One byte for scale, one for flags, and eight for the first point's x and y as
        // little-endian ints.
        ++buffPos;
        ++buffPos;
        buffPos += 8;
        int pointCount = RouteData.encodedIntSize(this.size() - 1);
        encodedHeader = (byte)(encodedHeader | pointCount - 1);
        buffPos += pointCount;
        int pointIdx = 2;
        while (pointIdx < this.points.length) {
            buffPos = (codeId = RouteData.encodedDeltaSize(this.points[pointIdx])) == 1 ? ++buffPos : buffPos + codeId;
            ++pointIdx;
        }
        encodedData = new byte[buffPos];
        encodedData[0] = (byte)encodedHeader;
        buffPos = 0 + 1;
        buffPos += FixedMath.writeCompactInt(encodedData, this.code, buffPos);
        buffPos += FixedMath.writeCompactInt(encodedData, this.lowCode != null ? this.lowCode : -1, buffPos);
        buffPos += FixedMath.writeCompactInt(encodedData, this.highCode != null ? (int)this.highCode : -1, buffPos);
        // Inverse of the decode mapping, so scale 200 is written as -28. An odd scale loses its
        // low bit.
        encodedData[buffPos++] = (byte)((this.scale >> 1) - 128);
        encodedData[buffPos++] = this.flags;
        buffPos += FixedMath.writeCompactInt(encodedData, this.size() - 1, buffPos);
        FixedMath.writeIntLE(encodedData, this.points[0], buffPos);
        buffPos += 4;
        FixedMath.writeIntLE(encodedData, this.points[1], buffPos);
        buffPos += 4;
        pointIdx = 2;
        while (pointIdx < this.points.length) {
            int value2write = this.points[pointIdx];
            codeId = RouteData.encodedDeltaSize(value2write);
            // Tags match decode. For example, -3 is written as -6 in one byte, 1000 as 4001 in two
            // bytes, and 10000 as 40003 in three bytes.
            int formattedValue = codeId == 1 ? value2write << 1 : (codeId == 2 ? value2write << 2 | 1 : value2write << 2 | 3);
            buffPos += FixedMath.writeCompactInt(encodedData, formattedValue, buffPos);
            ++pointIdx;
        }
        this.toAbsolute();
        return encodedData;
    }

    /**
     * Smallest signed width in bytes, from 1 to 4, that holds the value.
     */
    private static int encodedIntSize(final int value) {
        if (value >= -128 && value <= 127) {
            return 1;
        }
        if (value >= -32768 && value <= 32767) {
            return 2;
        }
        if (value >= -8388608 && value <= 8388607) {
            return 3;
        }
        return 4;
    }

    /**
     * The ranges leave room for the tag bits: 7 value bits in one byte, 14 in two, and 22 in
     * three.
     */
    private static int encodedDeltaSize(final int value) {
        if (value >= -64 && value <= 63) {
            return 1;
        }
        if (value >= -8192 && value <= 8191) {
            return 2;
        }
        return 3;
    }

    /**
     * Runs from last to first so each subtraction still sees an absolute previous point. For
     * example, (10,20),(13,25),(12,25) becomes (10,20),(3,5),(-1,0).
     */
    private void toDeltas() {
        int idx = this.size() - 1;
        while (idx > 0) {
            this.points[(idx << 1) + 0] = this.points[(idx << 1) + 0] - this.points[(idx - 1 << 1) + 0];
            this.points[(idx << 1) + 1] = this.points[(idx << 1) + 1] - this.points[(idx - 1 << 1) + 1];
            --idx;
        }
    }

    /**
     * Runs forward so each previous point is already absolute, which undoes toDeltas exactly. It
     * then refreshes the bounds.
     */
    private void toAbsolute() {
        int pointIdx = 1;
        while (pointIdx < this.size()) {
            this.points[(pointIdx << 1) + 0] = this.points[(pointIdx << 1) + 0] + this.points[(pointIdx - 1 << 1) + 0];
            this.points[(pointIdx << 1) + 1] = this.points[(pointIdx << 1) + 1] + this.points[(pointIdx - 1 << 1) + 1];
            ++pointIdx;
        }
        this.computeBounds();
    }

    /**
     * Seeds the bounds from the first point, so the points array must not be empty.
     */
    private void computeBounds() {
        this.maxY = this.minY = this.points[1];
        this.maxX = this.minX = this.points[0];
        int idx = 1;
        while (idx < this.points.length >> 1) {
            if (this.minY > this.points[(idx << 1) + 1]) {
                this.minY = this.points[(idx << 1) + 1];
            }
            if (this.maxY < this.points[(idx << 1) + 1]) {
                this.maxY = this.points[(idx << 1) + 1];
            }
            if (this.minX > this.points[(idx << 1) + 0]) {
                this.minX = this.points[(idx << 1) + 0];
            }
            if (this.maxX < this.points[(idx << 1) + 0]) {
                this.maxX = this.points[(idx << 1) + 0];
            }
            ++idx;
        }
    }

}
