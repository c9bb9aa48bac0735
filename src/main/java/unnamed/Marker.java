package unnamed;

import javax.microedition.lcdui.Graphics;

// Referenced classes of package unnamed:
//            AbstractFeed, RenderStyles, PolygonFiller

public final class Marker extends AbstractFeed {

    public final void add(Object dest) {
        Graphics out = (Graphics) dest;
        out.setColor(dirty ? RenderStyles.textColor : RenderStyles.fillFor(state <= 5 ? state : 5));
        try {
            PolygonFiller.getInstance().drawRegion(this, out, false);
        } catch (Exception exception) {
        }
    }

    public final void paintSelected(Object dest) {
        Graphics vg = (Graphics) dest;
        vg.setColor(RenderStyles.backColor);
        PolygonFiller.getInstance().drawRegion(this, vg, true);
    }

    public Marker() {
    }
}
