package unnamed;

// text label with bounding box rendering
// width is dynamic based on text length
public final class LabelShape extends CalloutItem implements Collector {

    // text to display
    public String labelText;
    // icon filename
    public String iconPath;
    // painter object
    public OverlayPainter owner;
    // slot index
    public int slotIndex;
    // selected state
    public boolean selected = false;
    // rank among the street labels: its screen height, lower labels (nearer the car) rank higher
    public int priority;

    private LabelShape() {
    }

    // create label with dynamic width based on text length
    // larger layer index = wider label
    public LabelShape(String text, String iconName, OverlayPainter parent,
            int layer) {
        owner = parent;
        // strip anything after backslash
        int backslash = text.indexOf("\\");
        if (backslash != -1) {
            text = text.substring(0, backslash);
        }
        labelText = text;
        iconPath = iconName;

        // calculate base width: 6 pixels per character, minimum 30
        int baseWidth = labelText.length() * 6;
        if (baseWidth < 30) {
            baseWidth = 30;
        }

        // scale width by layer (below 1 = narrower, above 1 = wider)
        if (layer - 1 < 0) {
            // layers below 1 halve the width per step
            for (int i = 0; i < 1 - layer; i++) {
                baseWidth = (baseWidth * 1) / 2;
            }
        } else {
            // layers above 1 grow the width by 5/4 per step
            for (int i = 0; i < layer - 1; i++) {
                baseWidth = baseWidth * 5 / 4;
            }
        }

        // build 8-point shape: pole + box on top
        // pole x=-2..2 from z=0 to z=4
        // label box: top edge z=14, left edge x=-width/2
        int[] shape_p1 = new int[]{-2, 0, 0};
        int[] shape_p2 = new int[]{2, 0, 0};
        int[] shape_p3 = new int[]{2, 0, 4};
        int[] shape_p4 = new int[]{baseWidth / 2, 0, 4};
        int[] shape_p5 = new int[]{baseWidth / 2, 0, 14};
        int[] shape_p6 = new int[]{-baseWidth / 2, 0, 14};
        int[] shape_p7 = new int[]{-baseWidth / 2, 0, 4};
        int[] shape_p8 = new int[]{-2, 0, 4};

        super.points.addElement(shape_p1);
        super.points.addElement(shape_p2);
        super.points.addElement(shape_p3);
        super.points.addElement(shape_p4);
        super.points.addElement(shape_p5);
        super.points.addElement(shape_p6);
        super.points.addElement(shape_p7);
        super.points.addElement(shape_p8);
    }

    public final void add(Object cp) {
        if (owner != null) {
            owner.paintLabel(cp, this);
        }
    }

    /**
     * Labels are never culled by the clip region.
     */
    public final boolean isOutside(ViewRegion clip) {
        return false;
    }

    public final void transformPoints(int[] offset) {
        // rotate each point and add the offset
        for (int i = 0; i < super.points.size(); i++) {
            int[] point = (int[]) super.points.elementAt(i);
            rotatePoint(point, offset);
        }
    }

    public final void updateBounds() {
        super.updateBounds();
        // recalculate center Y as the midpoint of the first two bound points
        if (super.bounds.size() == 8) {
            int[] bbLeft = (int[]) super.bounds.elementAt(0);
            int[] bbRight = (int[]) super.bounds.elementAt(1);
            centerY = (bbLeft[1] + bbRight[1]) / 2;
        }
        priority = centerY;
    }

    // rotate a point by the camera and add the offset
    private static void rotatePoint(int[] point, int[] offset) {
        // The point is changed in place, so calling transformPoints twice rotates and offsets
        // twice.
        int rz = point[1] * Projector.camera.sinScale
                - point[0] * Projector.camera.cosScale;
        int rx = (int) Projection.unfixed((long) (point[1]
                * Projector.camera.cosScale + point[0]
                * Projector.camera.sinScale));
        point[1] = (int) (rz / Projector.camera.fixedLatitude) + offset[1];
        point[0] = rx + offset[0];
    }
}
