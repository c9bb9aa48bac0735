package unnamed;

/**
 * Factory creating component instances.
 */
public final class ComponentFactory {
    /**
     * Create bucket.
     * @return DefaultModel
     */
    public final Bucket createBucket() {
        // Each method builds a new instance on every call, and callers see only the base type.
        return new Marker();
    }

    /**
     * Create shape.
     * @param width Width
     * @param mask Mask
     * @return Beep
     */
    public final PathShape createPathShape(int width, byte mask) {
        return new Beep(width, mask);
    }

    /**
     * Create polyline.
     * @param size Size
     * @return Cue
     */
    public final Polyline createPolyline(byte size) {
        return new Cue(size);
    }

    /**
     * Create painter.
     * @return DefaultStore
     */
    public final Quad createQuad() {
        return new LoadingPainter();
    }
}
