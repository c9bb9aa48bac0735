package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Area filled in the colour of its kind.
 */
public final class Cue extends Polyline {

    public Cue(byte kind) {
        super(kind);
    }

    public final void add(Object g) {
        Graphics graphics = (Graphics) g;
        graphics.setColor(RouteTuning.colorFor(kind));
        LogWriter.getInstance().drawPolyline(this, graphics, false);
    }
}
