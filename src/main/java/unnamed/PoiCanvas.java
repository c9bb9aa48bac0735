/*
 * Screen that places the shared MapCanvas in its soft-key layer and sizes it to that layer.
 * refreshView re-attaches the map whenever another screen holds it, and key and command handling
 * turn soft keys and a few other keys into listener codes.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas screen hosting the display manager.
 */
public final class PoiCanvas extends GameCanvas {
    /** Width. */
    public int width = 100;
    /** Height. */
    public int height = 100;

    /**
     * Constructor.
     */
    public PoiCanvas() {
        super(true, false);
        drawBackground = false;

        ContainerWidget softKey = super.softKeyLayer;

        MapCanvas dm = MapCanvas.getInstance();
        dm.setRenderMode((byte) 1, MapCanvas.mode);
        // The layer's size replaces the 100 defaults and is kept for refreshView, which reuses it.
        width = softKey.width;
        height = softKey.height;
        dm.setBounds(0, 0, width, height);
        Viewport.defaultWidth = dm.width;
        Viewport.defaultHeight = dm.height;
        Counters.requests = (dm.width - Viewport.defaultWidth) >> 1;
        softKey.addChild(dm);
    }

    /**
     * On refresh view.
     */
    public final void refreshView() {
        MapCanvas mgr = MapCanvas.getInstance();

        // Only when the map is held by another screen are its bounds, the loader viewport and its
        // parent reset; the parent is assigned directly, without a call to addChild.
        if (mgr.getScreen() != this) {
            ContainerWidget softKey = super.softKeyLayer;

            mgr.setBounds(0, 0, width, height);
            MapDataLoader.setViewport(0, 0, width, height);
            ((Widget) mgr).parent = softKey;
        }
    }

    /** The navigation screen's name for {@link #refreshView}. */
    public final void buildUi() {
        refreshView();
    }

    /** Releases the map when the screen is left (see {@link GameCanvas#stop}). */
    public final void releaseMap() {
        stop();
    }

    /**
     * Paint content.
     * @param g Graphics
     */
    public final void paintContent(Graphics g) {
        // Any failure while painting is logged rather than thrown out of the paint call.
        try {
            super.paintContent(g);
            int textColor = Config.settings.textColor;
            g.setColor(textColor);
            super.drawTiledBackground(g);
        } catch (Throwable t) {
            TaskWorker.errorHandler.log(t);
        }
    }

    /**
     * Shows the dialog with id 0.
     */
    public final void showDefaultDialog() {
        super.showDialogById(0);
    }

    public final void resume() {
        super.resume();
        // Code 38 goes out only after the superclass has resumed, and only when a listener is set.
        if (super.listener != null) {
            super.listener.onRecord(this, 38);
        }
    }

    /**
     * Key pressed.
     * @param key Key code
     */
    public final void keyPressed(int key) {
        // Left and right soft keys do nothing when pressed directly; they are handled only through
        // their commands in commandAction.
        if (key == 49) {
            super.listener.onRecord(this, 6618);
        } else if (key == Config.settings.leftKey || key == Config.settings.rightKey) {
            // no-op
        } else if (key == Config.settings.backKey) {
            super.listener.onRecord(this, -116);
        } else {
            super.keyPressed(key);
        }
    }

    /**
     * Command action.
     * @param cmd Command
     * @param d Displayable
     */
    public final void commandAction(Command cmd, Displayable d) {
        int key = 0;
        
        if (cmd == super.leftCommand) {
            key = Config.settings.leftKey;
        } else if (cmd == super.rightCommand) {
            key = Config.settings.rightKey;
        } else {
            super.commandAction(cmd, d);
            return;
        }
        
        // Calling the superclass keyPressed skips this class's override, which would otherwise
        // discard these soft keys.
        super.keyPressed(key);
    }
}
