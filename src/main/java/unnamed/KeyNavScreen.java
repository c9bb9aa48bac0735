/*
 * Shows the shared map view on the soft-key layer, with a cursor image at a fixed corner that
 * starts hidden. Key presses are filtered before they reach the base canvas: the '1' key is also
 * reported to the listener as code 101, and soft keys reach the base handler only through
 * commands. Repeats of the soft, select and clear keys are dropped; other repeats behave like
 * fresh presses.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

// ========================================================================
// SECTION: UI (MIDP)
// ========================================================================

/**
 * Screen showing the shared map view with a cursor icon.
 * Digit keys are passed to the listener as codes starting at 100.
 */
public final class KeyNavScreen extends GameCanvas {
    public MapCanvas view;
    private ScrollingLabel cursor;
    private boolean digitMode = false;

    public KeyNavScreen(boolean flag) {
        super(true, false);
        super.drawBackground = false;
        ContainerWidget layer;
        layer = super.softKeyLayer;
        view = MapCanvas.getInstance(); // shared map view
        // The map view is one shared instance, so its render mode and bounds set here also hold on
        // any other screen that uses it.
        view.setRenderMode((byte) 1, MapCanvas.mode);

        view.setBounds(0, 0, layer.width, Config.settings.mapHeight);

        Viewport.defaultWidth = view.width;
        Viewport.defaultHeight = view.height;
        // The defaults were just set equal to the view size, so this stores (width - width) >> 1,
        // which is 0.
        Counters.requests = view.width - Viewport.defaultWidth >> 1;

        layer.addChild(view);
        Image image = ImageCache.loadResource(Config.resources.sprite714);
        cursor = new ScrollingLabel(image);
        // The cursor starts hidden; setCursorVisible is the only method here that enables it.
        cursor.setEnabled(false);
        cursor.x = 5;
        cursor.y = 4;
        layer.addChild(cursor);
    }

    public KeyNavScreen() {
        this(false);
    }

    public final void setCursorVisible(boolean v) { // 'v' — visible flag
        cursor.setEnabled(v);
    }

    public final void stop() {
    }

    public final void pause() {
    }

    public final void keyRepeated(int keyCode) { // 'keyCode' — key code
        // Without this return, a held soft, select or clear key would fire its action again on
        // each repeat.
        if (keyCode == Config.settings.leftSoftKey || keyCode == Config.settings.rightSoftKey || keyCode == Config.settings.selectKey || keyCode == Config.settings.clearKey) {
            return;
        }
        keyPressed(keyCode);
    }

    public final void keyPressed(int keyCode) { // 'keyCode' — key code
        // Listener codes are 100 plus the digit, so '1' (49) gives 100 + 49 - 48 = 101. This
        // branch does not return, so the key still goes on to the base handler below.
        if (!digitMode && keyCode == 49/*'1'*/) {
            super.listener.onRecord(this, 100 + keyCode - 48);
        } else {
            if (digitMode && keyCode >= '0' && keyCode <= '9') {
                super.listener.onRecord(this, 100 + keyCode - 48);
                return;
            }
        }

        // Soft-key presses stop here; commandAction reaches super.keyPressed directly, so soft-key
        // actions still run when they come in as commands.
        if (keyCode == Config.settings.leftSoftKey || keyCode == Config.settings.rightSoftKey) {
            return;
        }
        super.keyPressed(keyCode);
    }

    public final void commandAction(Command cmd, Displayable d) { // 'cmd' - command
        try {
            if (cmd == super.leftCommand) {
                super.keyPressed(Config.settings.leftSoftKey);
                return;
            } else {
                if (cmd == super.rightCommand) {
                    super.keyPressed(Config.settings.rightSoftKey);
                    return;
                }
            }
            super.commandAction(cmd, d);
        } catch (Throwable ignored) {
        }
    }
}
