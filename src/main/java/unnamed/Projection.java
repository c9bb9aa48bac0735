/*
 * Fixed-point perspective projection. Trig values are interpolated from a table scaled by 8192
 * (2^13), and unfixed shifts products back down by 13 bits. The setters only store values and mark
 * pitch or heading trig as stale. computeMatrix refreshes the stale parts through updateTrig, then
 * derives the camera origin and the 3x3 matrix from position, zoom, pitch and rotation. Set the
 * inputs first and call computeMatrix afterwards.
 */
package unnamed;

//3D Projection
public final class Projection {
    public long latitude = 0;
    public long longitude = 0;
    private int heading = 0;
    public int zoom = 50;
    public int scale;
    public int rotation = 270;
    public int pitch = 60;
    public long originX;
    public long originY;
    public long fixedLatitude = 0;
    public int cosScale;
    public int sinScale;
    public int cosPitch;
    public int sinPitch;
    private boolean pitchDirty = true;
    private boolean headingDirty = true;
    public int[][] matrix = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    // table values in steps of 4 degrees, scaled by 8192
    private static int[] SIN_TABLE = {
        8192, 8172, 8112, 8012, 7874, 7697, 7483, 7233, 6947, 6627, 6275, 5892,
        5481, 5043, 4580, 4096, 3591, 3068, 2531, 1981, 1422, 856, 285, -285
    };

    /**
     * Takes the absolute value, reduces it modulo 360 and folds it into 0..90. It then
     * interpolates linearly between entries 4 degrees apart. For example, 30 gives index 7 and
     * offset 2, so (2*7233 + 2*6947) >> 2 = 7090, and 0 returns 8192.
     */
    public static int sin(int degree) {
        degree = Math.abs(degree);
        int degree1 = degree % 360;

        // quadrant 4
        if (degree1 > 270) {
            return sin(360 - degree1);
        }
            // quadrant 3
        else if (degree1 > 180) {
            return -sin(degree1 - 180);
        }
            // quadrant 2
        else if (degree1 > 90) {
            return -sin(180 - degree1);
        }
            // quadrant 1 (0 - 90)
        else {
            int index = degree1 / 4;
            int offset = degree1 % 4; // 0 - 3
            int value1 =
                ((4 - offset) * SIN_TABLE[index]) + (offset * SIN_TABLE[index + 1]);
            value1 = value1 >> 2; // divide by 4

            return value1;
        }
    }

    public static int cos(int degree) {
        return sin(degree + 270);
    }

    /**
     * The integer division truncates, and the table value for that angle is cached to scale
     * longitude in computeMatrix.
     */
    public final void setPosition(long latitude, long longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        // cache the factor for the current latitude
        fixedLatitude = sin((int)(this.latitude / 100000));
    }

    public final void setPitch(int pitch) {
        this.pitch = pitch;
        this.pitchDirty = true;
    }

    public final void setZoom(int zoom) {
        this.zoom = zoom;
        this.pitchDirty = true;
    }

    public final void setHeading(int heading) {
        this.heading = heading;
        this.rotation = 270 - this.heading;
        this.headingDirty = true;
    }

    /**
     * Shifts the magnitude so the result rounds toward zero. For example, -8193 becomes -1, not
     * -2.
     */
    public static long unfixed(long val) {
        if (val < 0) {
            val = -val >> 13;
            return -val;
        } else {
            val = val >> 13;
            return val;
        }
    }

    //recompute the trig values for the perspective
    public final void updateTrig() {
        // With the default pitch 60, sinPitch is 4096 (index 15, offset 0), so scale = (50 << 13)
        // / 4096 = 100. A pitch of 90 makes sinPitch 0 and throws ArithmeticException.
        if (pitchDirty) {
            cosPitch = cos(pitch);
            sinPitch = sin(pitch);
            scale = (zoom << 13) / sinPitch;
            pitchDirty = false;
        }
        if (headingDirty) {
            cosScale = cos(this.rotation);
            sinScale = sin(this.rotation);
            headingDirty = false;
        }
    }

    public final void computeMatrix() {
        updateTrig();
        // Offsets the origin from the position along the rotation. With the defaults (scale 100,
        // cosPitch 7090, sinScale 0, cosScale -8192), dx is 0, and dy is unfixed(86 * -8192) =
        // -86.
        int dx = (int)unfixed((unfixed((long)(scale * cosPitch)) * sinScale));
        originX = unfixed(longitude * fixedLatitude) - dx;
        int dy = (int)unfixed(
            (unfixed((long)(scale * cosPitch)) * cosScale));
        originY = latitude - dy;
        // matrix[2][0] is never assigned, so it keeps its initial 0.
        matrix[0][0] = -cosScale;
        matrix[0][1] = -(int)unfixed((sinPitch * sinScale));
        matrix[0][2] = (int)unfixed((cosPitch * sinScale));
        matrix[1][0] = sinScale;
        matrix[1][1] = -(int)unfixed((sinPitch * cosScale));
        matrix[1][2] = (int)unfixed((cosPitch * cosScale));
        matrix[2][1] = cosPitch;
        matrix[2][2] = sinPitch;
    }
}
