/*
 * Static integer-only helpers whose only state is three lookup tables that are read but never
 * written. Angles use 256 units per step and 92160 units per turn. A quarter-turn table with
 * symmetry folding gives sine and cosine, and a second table maps ratios back to angles. Table and
 * Newton magnitudes feed the bearing, heading and distance routines. The rest packs integers
 * little-endian in fixed, compact or tag-prefixed widths, and tests points, segments and polylines
 * against boxes.
 */
package unnamed;

import java.util.Vector;

public final class FixedMath {

    /**
     * Quarter-turn table read by sine: 91 entries, one per 256 angle units, in 16.16 fixed point,
     * so the last entry, 65536, stands for 1.0.
     */
    private static final int[] sineTable = {
            0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742, 15854, 16961,
            18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696, 28729, 29752, 30767, 31772,
            32767, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695,
            45525, 46340, 47142, 47929, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963,
            55577, 56175, 56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965,
            62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286,
            65376, 65446, 65496, 65526, 65536
    };

    /**
     * Angle offsets in 256-per-step units, indexed by the 16.16 ratio of smaller to larger
     * coordinate shifted right 10, so the 65 entries cover ratios 0 to 1.
     */
    private static final int[] cosDeltaTable;

    static {
        cosDeltaTable = new int[]{
                0, 0, 256, 512, 768, 1024, 1280, 1536, 1792, 2048, 2048, 2304, 2560, 2816, 3072,
                3328, 3584, 3584, 3840, 4096, 4352, 4608, 4608, 4864, 5120, 5376, 5632,
                5632, 5888, 6144, 6400, 6400, 6656, 6912, 6912, 7168, 7424, 7680,
                7680, 7936, 8192, 8192, 8448, 8448, 8704, 8960, 8960, 9216, 9216,
                9472, 9472, 9728, 9984, 9984, 10240, 10240, 10496, 10496, 10752,
                10752, 11008, 11008, 11264, 11264, 0x00002C00
        };
    }

    /**
     * Magnitude factors indexed like cosDeltaTable, scaled so entry 0 is 1 << 30; the repeated
     * last entry gives index 64 a neighbour at 65 for interpolation.
     */
    private static final int[] ratioTable = {
            1073741824, 1073872888, 1074265984, 1074920825, 1075836932, 1077013639, 1078450093,
            1080145258, 1082097918, 1084306681, 1086769986, 1089486107, 1092453157, 1095669100, 1099131748,
            1102838780, 1106787739, 1110976045, 1115401003, 1120059807, 1124949552, 1130067241, 1135409791,
            1140974043, 1146756771, 1152754686, 1158964447, 1165382668, 1172005924, 1178830760, 1185853694,
            1193071229, 1200479854, 1208076055, 1215856315, 1223817123, 1231954981, 1240266402, 1248747921,
            1257396097, 1266207514, 1275178788, 1284306569, 1293587545, 1303018442, 1312596028, 1322317116,
            1332178565, 1342177280, 1352310217, 1362574382, 1372966831, 1383484673, 1394125071, 1404885240,
            1415762448, 1426754019, 1437857331, 1449069814, 1460388955, 1471812291, 1483337417, 1494961978,
            1506683672, 1518500250, 1518500250
    };


    /**
     * Rounds by adding half a unit (0x8000) before the shift; e.g. mulFixed(3, 65536) is 3.
     */
    private static int mulFixed(int a, int b) {
        return (int) ((((long) a * b) + 0x00008000) >> 16);
    }

    /**
     * The shift happens in long, so the 16 extra bits survive until the division; a zero divisor
     * throws ArithmeticException.
     */
    private static int divFixed(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    public static final int approxHypot(int a, int b) {
        int value1 = Math.abs(a);
        int value2 = Math.abs(b);
        // Making value2 the larger keeps the ratio within 0 to 65536 and the table index within 0
        // to 64.
        if (value1 > value2) {
            int swap = value1;
            value1 = value2;
            value2 = swap;
        }
        // Both inputs are zero, and returning here also keeps divFixed from dividing by zero.
        if (value2 == 0) {
            return 0;
        }
        int ratio = divFixed(value1, value2);
        // The top bits pick the table slot, and the low 10 bits become a 16-bit fraction for
        // linear interpolation toward the next slot.
        int index = ratio >> 10;
        int frac = (ratio & 1023) << 6;
        int interpolation = mulFixed(65536 - frac, ratioTable[index]) + mulFixed(frac, ratioTable[index + 1]);
        // The interpolated factor is on the 1 << 30 scale, and >> 14 turns it into 16.16. Example
        // a = 0, b = 3: ratio 0, factor 65536, result 3.
        return mulFixed(value2, interpolation >> 14);
    }


    /**
     * Folds the angle into the first quarter turn: negation with a sign flag, a period of 92160, a
     * sign flip past the half turn, and a mirror past the quarter turn. The table is then read at
     * angle >> 8 without interpolation.
     */
    public static int sine(int angle) {
        boolean negative = false;
        if (angle < 0) {
            angle = -angle;
            negative = true;
        }

        // Exactly 92160 is left as is; the half-turn step below then maps it to 0.
        if (angle > 92160) {
            while (angle > 92160) {
                angle -= 92160;
            }
        }

        if (angle > 46080) {
            angle = 92160 - angle;
            negative = !negative;
        }

        if (angle > 23040) {
            angle = 46080 - angle;
        }

        // The angle now lies in 0 to 23040, so the index is 0 to 90; 23040 reads 65536.
        int index = angle >> 8;
        int sine = sineTable[index];
        return negative ? -sine : sine;
    }

    public static int cosine(int angle) {
        return sine(23040 - angle);
    }

    /**
     * Returns the angle of (x, y) in 256-per-step units, 0 along positive y and 23040 along
     * positive x. It rotates each quadrant onto the first, so the lookup only sees non-negative a
     * and b.
     */
    public static int angleOf(int x, int y) {
        int offset = 0;
        int a;
        int b;
        if ((y > 0) && (x >= 0)) {
            a = x;
            b = y;
        } else if ((y <= 0) && (x > 0)) {
            a = -y;
            b = x;
            offset = 23040;
        } else if ((y < 0) && (x <= 0)) {
            a = -x;
            b = -y;
            offset = 46080;
        } else if ((y < 0) || (x >= 0)) {
            return 0;
        } else {
            a = y;
            b = -x;
            offset = 69120;
        }

        // b is zero here only when a is too, which happens only at the origin, so the division
        // never sees zero. Otherwise the ratio is inverted and the angle is measured back from the
        // quarter turn. Example x = 5, y = 0: a = 0, b = 5, result 23040.
        if (b >= a) {
            int ratio = divFixed(a, b) >> 10;
            return offset + cosDeltaTable[ratio];
        } else { // a > b
            int ratio = divFixed(b, a) >> 10;
            return offset + 23040 - cosDeltaTable[ratio];
        }
    }

    /**
     * angle is in whole steps, 360 per turn, and << 8 converts it to the units sine uses. The
     * product is rounded by adding just under half a unit.
     */
    public static long scaleByCosine(long a, int angle) {
        long product = a * cosine(angle << 8);
        return (product + 0x00007FFF) >> 16;
    }

    /**
     * cos(t + 270) equals sin t when a turn is 360 steps.
     */
    public static long scaleBySine(long a, int angle) {
        return scaleByCosine(a, angle + 270);
    }

    /**
     * Newton square root of a² + b², started from the larger magnitude plus half the smaller. When
     * both inputs are zero it returns 0 before dividing by big.
     */
    public static long hypotLong(long a, long b) {
        long a1 = Math.abs(a);
        long b1 = Math.abs(b);
        long square = a * a + b * b;
        long big;
        long small;
        if (a1 > b1) {
            small = b1 / 2;
            big = a1;
        } else {
            small = a1 / 2;
            big = b1;
        }

        if ((big += small) == 0) {
            return 0;
        }

        // The start is never below the true root, since max + min/2 squared is at least max² +
        // min²; four steps run with no convergence test.
        for (int i = 0; i < 4; i++) {
            big = (big + (square / big)) >> 1;
        }
        return big;
    }

    public static int hypot(int a, int b) {
        return approxHypot(a, b);
    }

    public static int bearing(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        // The multiplication binds first: 21 * (toX + fromX) is computed, then shifted right 22 to
        // give a step angle for scaling dy.
        int dXScaled = (int) scaleByCosine(dy, 21 * (toX + fromX) >> 22);
        return solveAngle(dx, dXScaled);
    }

    public static int headingBetween(int fromX, int fromY, int toX, int toY) {
        // The subtraction binds before << 8, so the differences are scaled. angleOf's result is
        // shifted back to whole steps, negated, and wrapped into 0 to 359.
        int angle = -(angleOf(toX - fromX << 8, toY - fromY << 8) >> 8);
        while (angle < 0) {
            angle += 360;
        }
        while (angle >= 360) {
            angle -= 360;
        }
        return angle;
    }

    /**
     * Binary search over 0 to 180 steps for the angle whose cosine times the magnitude of (range,
     * adjacent) meets range. Cosine falls over this span, so a larger range means a smaller angle.
     * The search stops once max - min is 4 or less and returns that interval's midpoint. A
     * non-positive adjacent gives 360 - average.
     */
    private static int solveAngle(int range, int adjacent) {
        long hypot = hypot(range, adjacent);
        int min = 0;
        int max = 180;

        int average;
        for (average = 90; min < max - 4; average = (min + max) >> 1) {
            if (range > scaleByCosine(hypot, average)) {
                max = average;
            } else {
                min = average;
            }
        }

        return adjacent > 0 ? average : 360 - average;
    }

    /**
     * Moves B halfway toward A while the second-coordinate span is 122070 or more, then multiplies
     * the shortened distance by 2 per halving. Example: a span of 300000 becomes 150000, then
     * 75000, so shift is 2 and the result is multiplied by 4. Midpoints floor through >> 1.
     */
    public static int distanceBetween(int lonA, int latA, int lonB, int latB) {
        int lon2 = lonB;
        int lat2 = latB;
        int shift = 0;
        int lat = Math.abs(latA - lat2);
        while (lat >= 122070) { // halve the span until it is small enough, then scale the result back up
            lon2 = (lonA + lon2) >> 1;
            lat2 = (latA + lat2) >> 1;
            shift++;
            lat = Math.abs(latA - lat2);
        }
        return distanceWithScale(lonA, latA, lon2, lat2, scaledSine((lonA + lon2) >> 1)) << shift;
    }

    public static int distanceWithScale(int x1, int y1, int x2, int y2, int scale) {
        return normalizeScale(x1 - x2, y1 - y2, scale);
    }

    public static int normalizeScale(int dX, int dY, int scale) {
        // scale 8192 means 1.0, since dY times 8192 shifted right 13 is dY. The product is cast to
        // int before the shift.
        int value = hypot(dX, (int) ((long) dY * scale) >> 13);
        // A zero distance is returned as 1.
        if (value == 0) {
            value = 1;
        }
        return value;
    }


    /**
     * Any exception, an interrupt included, ends the sleep early and is swallowed. Thread.sleep
     * clears the interrupted flag when it throws, and nothing sets it again.
     */
    public static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * Callers must keep the returned array, which is new after growth. Example: length 4 with
     * index 9 grows to 8, then to 16. A zero-length array never grows, so the array needs at least
     * one element.
     */
    public static byte[] setByteExpanding(byte[] arr, byte b, int index) {
        byte[] newArr = arr;
        while (index >= newArr.length) {
            byte[] doubled = new byte[2 * newArr.length];
            for (int i = 0; i < newArr.length; i++) {
                doubled[i] = newArr[i];
            }
            newArr = doubled;
        }
        newArr[index] = b;
        return newArr;
    }

    public static byte[] intsToBytes(int[] arr) {
        if (arr == null) {
            return null;
        }
        byte[] out = new byte[arr.length << 2];
        for (int i = 0; i < arr.length; ++i) {
            writeIntLE(out, arr[i], i << 2);
        }
        return out;
    }

    /**
     * One to three trailing bytes past a multiple of four are ignored.
     */
    public static int[] bytesToInts(byte[] arr) {
        if (arr == null) {
            return null;
        }
        int[] out = new int[arr.length >> 2];
        for (int i = 0; i < out.length; ++i) {
            out[i] = readIntLE(arr, i << 2);
        }
        return out;
    }

    /**
     * The width is not stored in the bytes, so the caller supplies the count writeCompactInt
     * returned. The top byte stays signed in every width, so results are sign-extended, and any
     * other size throws.
     */
    public static int readIntSized(byte[] buf, int offset, int size) {
        if (size == 1) {
            return buf[offset];
        } else if (size == 2) {
            return readShortLE(buf, offset);
        } else if (size == 3) {
            return (buf[offset] & 0x000000FF) +
                    ((buf[offset + 1] & 0x000000FF) << 8) +
                    (buf[offset + 2] << 16);
        } else if (size == 4) {
            return readIntLE(buf, offset);
        }
        throw new RuntimeException("unsupported number " + size);
    }

    /**
     * Picks the narrowest signed width and returns its byte count. Example: -200 needs two bytes,
     * 38 FF, which readShortLE reads back as 56 - 256 = -200.
     */
    public static int writeCompactInt(byte[] buf, int value, int offset) {
        if (value >= -0x00000080 && value <= 0x0000007F) {
            buf[offset] = (byte) (value);
            return 1;
        } else if (value >= -0x00008000 && value <= 0x00007FFF) {
            writeShortLE(buf, value, offset);
            return 2;
        } else if (value >= -0x00800000 && value <= 0x007FFFFF) {
            buf[offset] = (byte) (value & 0x000000FF);
            value >>= 8;
            buf[offset + 1] = (byte) (value & 0x000000FF);
            value >>= 8;
            buf[offset + 2] = (byte) (value & 0x000000FF);
            return 3;
        } else {
            writeIntLE(buf, value, offset);
            return 4;
        }
    }

    /**
     * The lower three bytes are masked to unsigned. The top byte's sign-extension bits shift out
     * past bit 31, so + combines the bytes like OR.
     */
    public static int readIntLE(final byte[] buf, final int offset) {
        return (buf[offset] & 0x000000FF) +
                ((buf[offset + 1] & 0x000000FF) << 8) +
                ((buf[offset + 2] & 0x000000FF) << 16) +
                (buf[offset + 3] << 24);
    }

    public static void writeIntLE(byte[] buf, int value, int offset) {
        buf[offset] = (byte) (value & 0x000000FF);
        value >>= 8;
        buf[offset + 1] = (byte) (value & 0x000000FF);
        value >>= 8;
        buf[offset + 2] = (byte) (value & 0x000000FF);
        value >>= 8;
        buf[offset + 3] = (byte) (value & 0x000000FF);
    }

    /**
     * The top byte stays signed, so results lie in -32768 to 32767.
     */
    public static int readShortLE(final byte[] buf, final int offset) {
        return (buf[offset] & 0x000000FF) +
                (buf[offset + 1] << 8);
    }

    public static void writeShortLE(byte[] buf, int value, int offset) {
        buf[offset] = (byte) (value & 0x000000FF);
        value >>= 8;
        buf[offset + 1] = (byte) (value & 0x000000FF);
    }

    /**
     * Long arithmetic that truncates toward zero; the first term reduces to va·vb / base. A zero
     * base returns 1 instead of dividing. Example: va 2, vb 3, base 6, wa 0 gives 1.
     */
    public static int blendValues(int va, int wa, int base, int vb, int wb, int noScale) {
        if (base == 0) {
            return 1;
        }
        return (int) ((va * 8192L * vb * 8192L + (long) noScale * wa * noScale * wb) / (base * 8192L * 8192L));
    }

    public static int weightedDelta(int va, int wa, int base, int v, int w, int noScale) {
        if (base == 0) {
            return 1;
        }
        // One 8192 factor cancels, leaving (va·w − wa·v)·noScale / (base·8192).
        return (int) ((((long) va * w) - ((long) wa * v)) * 8192L * noScale / (base * 8192L * 8192L));
    }

    /**
     * 8192 times the cosine of (21·|angle|) >> 21 steps, so the sign of angle does not matter;
     * distanceBetween passes it to normalizeScale.
     */
    public static int scaledSine(int angle) {
        return (int) scaleByCosine(8192, 21 * Math.abs(angle) >> 21);
    }

    public static long readLongLE(byte[] buf) {
        long value = 0;
        long mask = 0x00000000000000FFL;
        for (int i = 0; i < 8; ++i) {
            // The long mask keeps each byte unsigned before the shift; only the first eight bytes
            // are read.
            value += (buf[i] & mask) << (8 * i);
        }
        return value;
    }


    /**
     * The arithmetic shift keeps the sign, but only low bytes are stored, so readLongLE restores
     * negative values too.
     */
    public static byte[] longToBytes(long n) {
        byte[] buf = new byte[8];
        for (int i = 0; i < 8; i++) {
            buf[i] = (byte) (n & 0x00000000000000FFL);
            n >>= 8;
        }
        return buf;
    }

    public static boolean inBounds(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Sign of the cross product of AB and AC, 0 when collinear; A(0,0), B(1,0), C(0,1) gives 1.
     */
    public static int orientation(int ax, int ay, int bx, int by, int cx, int cy) {
        int cross = (bx - ax) * (cy - ay) - (cx - ax) * (by - ay);
        if (cross == 0) {
            return 0;
        } else if (cross > 0) {
            return 1;
        } else {
            return -1;
        }
    }

    public static boolean segmentsIntersect(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        bx -= ax;
        by -= ay;
        cx -= ax;
        cy -= ay;
        dx -= ax;
        dy -= ay;

        // Without this box test, collinear but disjoint segments would pass, since all their
        // orientations are 0.
        if (Math.min(0, bx) > Math.max(cx, dx) || Math.min(cx, dx) > Math.max(0, bx) ||
                Math.min(0, by) > Math.max(cy, dy) || Math.min(cy, dy) > Math.max(0, by)) {
            return false;
        }

        // Each segment's ends must lie on opposite sides of the other's line or on it, so touching
        // counts as intersecting.
        return (orientation(0, 0, cx, cy, dx, dy) * orientation(bx, by, cx, cy, dx, dy)) <= 0 &&
                (orientation(cx, cy, 0, 0, bx, by) * orientation(dx, dy, 0, 0, bx, by)) <= 0;
    }

    /**
     * points holds int[] {x, y}. Checks each consecutive segment against the square of half-width
     * half centred on (cx, cy); fewer than two points give false.
     */
    public static boolean polylineHitsBox(Vector points, int cx, int cy, int half) {
        int[] t = new int[4]; // segment ends relative to the centre: x1, y1, x2, y2
        int[] box = new int[4]; // tl:y,x, br:y,x
        int[] overlap = new int[4]; // tl:y,x, br:y,x
        box[0] = box[1] = -half;
        box[3] = half;
        box[2] = half;
        int i = 0;
        while (i < points.size() - 1) {
            int[] p1 = (int[]) points.elementAt(i);
            int[] p2 = (int[]) points.elementAt(i + 1);
            t[0] = p1[0] - cx;
            t[1] = p1[1] - cy;
            t[2] = p2[0] - cx;
            t[3] = p2[1] - cy;
            overlap[0] = Math.min(t[1], t[3]);
            overlap[2] = Math.max(t[1], t[3]);
            overlap[1] = Math.min(t[0], t[2]);
            overlap[3] = Math.max(t[0], t[2]);
            // The comparisons are strict, so a segment whose bounds only touch the square's edge
            // is skipped.
            if (box[0] >= overlap[2] || box[2] <= overlap[0] ||
                    box[1] >= overlap[3] || box[3] <= overlap[1]) {
                i += 1;
                continue;
            }
            // Within its own bounds a segment coincides with its line, so after clipping, the line
            // meeting this rectangle means the segment does.
            overlap[0] = Math.max(overlap[0], box[0]);
            overlap[2] = Math.min(overlap[2], box[2]);
            overlap[1] = Math.max(overlap[1], box[1]);
            overlap[3] = Math.min(overlap[3], box[3]);
            // A hit is when either diagonal's ends straddle or touch the line. Passing (y, x)
            // mirrors every point and flips each sign alike, so the products are unchanged.
            if ((orientation(t[1], t[0], t[3], t[2], overlap[0], overlap[3]) *
                    orientation(t[1], t[0], t[3], t[2], overlap[2], overlap[1])) <= 0 ||
                    (orientation(t[1], t[0], t[3], t[2], overlap[0], overlap[1]) *
                            orientation(t[1], t[0], t[3], t[2], overlap[2], overlap[3])) <= 0) {
                return true;
            }
            i += 1;
        }
        return false;
    }

    /**
     * refOffset[0] is an in/out cursor. The count of low one bits in the first byte sets the
     * width: none is 1 byte, one is 2, two to four are 3 to 5, five is 6, six is 7, and seven or
     * more mean a marker byte and a raw long. Sign-extended reads shifted right drop the tag.
     */
    public static long readVarLong(byte[] buf, int[] refOffset) {
        long x;
        int pos = refOffset[0];
        byte prefix = buf[pos];
        if ((prefix & 1) == 0) {
            x = prefix >> 1;
            refOffset[0] = pos + 1;
        } else if ((prefix & 2) == 0) {
            x = readLongBytes(buf, refOffset[0], 2) >> 2;
            refOffset[0] = pos + 2;
        } else if ((prefix & 31) != 31) {
            if ((prefix & 4) == 0) {
                x = readLongBytes(buf, refOffset[0], 3) >> 3;
                refOffset[0] = pos + 3;
            } else if ((prefix & 8) == 0) {
                x = readLongBytes(buf, refOffset[0], 4) >> 4;
                refOffset[0] = pos + 4;
            } else {
                x = readLongBytes(buf, refOffset[0], 5) >> 5;
                refOffset[0] = pos + 5;
            }
        } else if ((prefix & 32) == 0) {
            x = readLongBytes(buf, refOffset[0], 6) >> 6;
            refOffset[0] = pos + 6;
        } else if ((prefix & 64) == 0) {
            x = readLongBytes(buf, refOffset[0], 7) >> 7;
            refOffset[0] = pos + 7;
        } else {
            x = readLongBytes(buf, pos + 1, 8);
            refOffset[0] = pos + 9;
        }
        return x;
    }

    /**
     * Example: 100 is too big for one byte, so (100 << 2) | 1 = 401 is written as 91 01, and
     * reading shifts it back to 100. -1 is the single byte FE.
     */
    public static int writeVarLong(byte[] buf, long x, int offset) {
        int pos = offset;
        if (x >= -0x00000040 && x <= 0x0000003F) {
            buf[pos] = (byte) (x << 1);
            pos += 1;
        } else if (x >= -0x00002000 && x <= 0x00001FFF) {
            writeLongBytes(buf, pos, 2, (x << 2) | 0x01);
            pos += 2;
        } else if (x >= -0x400000000L && x <= 0x3FFFFFFFFL) {
            if (x >= -0x00100000 && x <= 0x000FFFFF) {
                writeLongBytes(buf, pos, 3, (x << 3) | 0x03);
                pos += 3;
            } else if (x >= -0x08000000 && x <= 0x07FFFFFF) {
                writeLongBytes(buf, pos, 4, (x << 4) | 0x07);
                pos += 4;
            } else {
                writeLongBytes(buf, pos, 5, (x << 5) | 0x0F);
                pos += 5;
            }
        } else if (x >= -0x0000020000000000L && x <= 0x000001FFFFFFFFFFL) {
            writeLongBytes(buf, pos, 6, (x << 6) | 0x1F);
            pos += 6;
        } else if (x >= -0x0001000000000000L && x <= 0x0000FFFFFFFFFFFFL) {
            writeLongBytes(buf, pos, 7, (x << 7) | 0x3F);
            pos += 7;
        } else {
            buf[pos] = -1;
            writeLongBytes(buf, pos + 1, 8, x);
            pos += 9;
        }
        return pos - offset;
    }

    /**
     * Must keep exactly the ranges of writeVarLong, or precomputed sizes will not match the bytes
     * written.
     */
    public static int varLongSize(long x) {
        if (x >= -0x00000040 && x <= 0x0000003F) {
            return 1;
        } else if (x >= -0x00002000 && x <= 0x00001FFF) {
            return 2;
        } else if (x >= -0x400000000L && x <= 0x3FFFFFFFFL) {
            if (x >= -0x00100000 && x <= 0x000FFFFF) {
                return 3;
            } else if (x >= -0x08000000 && x <= 0x07FFFFFF) {
                return 4;
            } else {
                return 5;
            }
        } else if (x >= -0x0000020000000000L && x <= 0x000001FFFFFFFFFFL) {
            return 6;
        } else if (x >= -0x0001000000000000L && x <= 0x0000FFFFFFFFFFFFL) {
            return 7;
        } else {
            return 9;
        }
    }

    /**
     * Every byte but the last is masked unsigned, and the last stays signed, so the result is
     * sign-extended from the top byte.
     */
    private static long readLongBytes(byte[] buf, int offset, int count) {
        long value = 0;
        for (int i = 0; i < count - 1; ++i) {
            value += (0x00000000000000FFL & (long) buf[offset + i]) << (i * 8);
        }
        return value + ((long) buf[offset + count - 1] << ((count - 1) * 8));
    }

    private static void writeLongBytes(byte[] buf, int offset, int count, long value) {
        for (int i = 0; i < count; i++) {
            buf[offset + i] = (byte) (value & 0x00000000000000FFL);
            value >>= 8;
        }
    }

}
