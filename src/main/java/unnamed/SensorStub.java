package unnamed;

import java.util.Vector;

/**
 * Street names of the flat (2D) map: MapDataLoader's label placer uses it in place of
 * RouteGuide when the map is drawn flat. Each road handed over is projected and given
 * to a RoadLabeler, which lays the name along the road where it overlaps no other name.
 */
public final class SensorStub implements RecordHandler2 {
    private RoadLabeler labeler = new RoadLabeler();
    private OverlayPainter painter;
    private Vector placed = new Vector();

    public final void deliver(NavState state, OverlayPainter painter) {
        this.painter = painter;
        labeler.reset(Viewport.defaultWidth, Viewport.defaultHeight, painter);
        placed.removeAllElements();
    }

    public final void accept(Object o) {
        if (o instanceof TreeNode) {
            TreeNode node = (TreeNode) o;
            if (node.label != null && node.children != null && node.children.size() > 1) {
                ChoiceItem item = new ChoiceItem(node.label, node.kind, node.children, painter);
                // the labeler trims the outline, so it gets its own copy of the road's points
                Vector way = new Vector(node.children.size());
                for (int i = 0; i < node.children.size(); i++) {
                    way.addElement(node.children.elementAt(i));
                }
                item.points = way;
                item.updateBounds();
                labeler.placeLabel(item);
                if (item.expanded) {
                    placed.addElement(item);
                }
            }
        }
    }

    public final Vector convert(Object source, OverlayPainter painter) {
        Vector result = placed;
        placed = new Vector();
        return result;
    }
}
