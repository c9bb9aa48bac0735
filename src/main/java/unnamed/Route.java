/*
 * Decodes bytes into one leg holding one point track and exposes it through SatelliteSource; the
 * status getters return fixed values. Layout: start east and north as little-endian ints, a signed
 * 16-bit multiplier, then signed byte pairs of deltas.
 */
package unnamed;

public final class Route implements SatelliteSource {
    public Item[] legs;

    public static Route fromBytes(byte[] input) {
        Route route = new Route();
        route.legs = new Item[1];
        Item item = new Item();
        route.legs[0] = item;

        // One point for the start plus one per delta pair, with an odd trailing byte dropped; 14
        // bytes give 3 points.
        int count = (input.length - 8 - 2) / 2 + 1;
        RouteData track = new RouteData();
        track.points = new int[count << 1];
        item.parts = new RouteData[1];
        item.parts[0] = track;

        int east = FixedMath.readIntLE(input, 0);
        int north = FixedMath.readIntLE(input, 4);
        int mrad = FixedMath.readShortLE(input, 8);
        for (int i = 0; i < count; i++) {
            int cursor = i << 1;
            track.points[cursor + 0] = east;
            track.points[cursor + 1] = north;
            if (i != count - 1) {
                // Each delta byte is signed, so a step is -128 to 127 times mrad.
                int dE = input[10 + cursor + 0] * mrad;
                int dN = input[10 + cursor + 1] * mrad;
                east += dE;
                north += dN;
            }
        }
        return route;
    }

    public final Item getSatellite(int index) {
        return legs[index];
    }

    public final int getSatelliteCount() {
        return legs.length;
    }

    public final boolean isValid() {
        return false;
    }

    public final int getFixType() {
        return 0;
    }

    public final int getAccuracy() {
        return 0;
    }

    public final int getHeading() {
        return 0;
    }

    public final int getSignal() {
        return 0;
    }

    public final long getTime() {
        return 0L;
    }
}
