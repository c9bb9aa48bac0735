/*
 * Bucket that draws its region through LogWriter. add uses the text color when dirty, otherwise
 * the fill for its state, capped at 5, and ignores drawing errors. paintBack uses the back color.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Referenced classes of package unnamed:
//            AbstractFeed, RenderStyles, PolygonFiller

public final class Marker extends Bucket {

    public final void add(Object dest) {
        Graphics out = (Graphics) dest;
        out.setColor(dirty ? RouteTuning.textColor : RouteTuning.fillFor(state <= 5 ? state : 5));
        try {
            LogWriter.getInstance().drawRegion(this, out, false);
        } catch (Exception exception) {
        }
    }

    public final void paintBack(Object dest) {
        Graphics vg = (Graphics) dest;
        vg.setColor(RouteTuning.backColor);
        LogWriter.getInstance().drawRegion(this, vg, true);
    }

    public Marker() {
    }
}
