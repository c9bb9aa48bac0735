/*
 * Turns a caught throwable into a message the user sees, then acts on the user's answer.
 * handleThrowable takes one of three paths. An out-of-memory error or a full record store shows a
 * one-entry menu on the screen at the top of ScreenStack. A throwable whose message is exactly the
 * low-memory warning text builds and shows a new warning canvas. Any other throwable shows a
 * generic error menu. Each path registers this handler as the screen's listener, so the user's
 * choice comes back through onRecord. handle, log, logError and report all delegate to
 * handleThrowable.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Reports memory and storage errors to the user.
 */
public final class MemoryErrorHandler implements RecordHandler {

    /**
     * @return true if the error was reported to the user
     */
    public final boolean handleThrowable(Throwable throwable) {
        // Any throwable raised while building the message, including a failed cast of the top
        // screen, is caught at the end and makes the result false.
        try {
            if (throwable instanceof OutOfMemoryError || throwable instanceof RecordStoreFullException) {
                // Only the full-store case clears tiles and caches first; on out-of-memory the
                // menu is shown without freeing anything.
                if (throwable instanceof RecordStoreFullException) {
                    // Free stored data before reporting.
                    releaseResources();
                }
                int[] ids = new int[]{7};
                int[] labels = new int[]{1};
                // The cast assumes the top of the stack is a GameCanvas; an empty stack gives null
                // and a false result, meaning nothing was shown.
                GameCanvas screen = (GameCanvas) ScreenStack.peekScreen();
                if (screen == null) {
                    return false;
                } else {
                    // Registering this handler before the menu appears routes the user's pick to
                    // onRecord.
                    screen.listener = this;
                    screen.showSelectableMenu((throwable instanceof OutOfMemoryError)?
                        "Insufficient Memory. Please relaunch Wayfarer.":
                        "Record store full. Please relaunch Wayfarer.",
                        ids, labels, false);
                    return true;
                }
            } else if (("Not enough memory available. This may affect the performance " +
                    "and stability of Wayfarer. Press GO to continue and EXIT to exit Wayfarer.").equals(throwable.getMessage())) {
                // Reached only when the message equals the warning text character for character.
                // This branch builds its own canvas instead of reusing the top screen, with
                // command 7 on the left soft key and 4 on the right; onRecord maps these to
                // shutdown and to clearing the display.
                GameCanvas warningDialog = new GameCanvas(false, true, 3);
                warningDialog.setTitle("Warning");
                warningDialog.setLeftCommandId(7);
                warningDialog.setRightCommandId(4);
                warningDialog.listener = this;
                ContainerWidget container = warningDialog.softKeyLayer;
                ScrollingLabel memoryWarning = new ScrollingLabel("Not enough memory available. This may affect the performance " +
                        "and stability of Wayfarer. Press GO to continue and EXIT to exit Wayfarer.", 5, container.width);
                // White text, placed at the configured top margin inside the canvas's soft-key
                // layer.
                memoryWarning.disabledTextColor = 0x00ffffff;
                memoryWarning.alignment = 2;
                memoryWarning.x = 0;
                memoryWarning.y = Config.settings.topMargin;
                container.addChild(memoryWarning);
                // Shows the warning directly on the MIDlet's Display, replacing whatever screen
                // was current.
                Display.getDisplay(AppController.getInstance().midlet).setCurrent(warningDialog);
                return true;
            } else {
                // Any other throwable gets the same single-entry menu as the memory errors, with a
                // generic message.
                int[] ids = new int[]{7};
                int[] labels = new int[]{1};
                GameCanvas screen = (GameCanvas) ScreenStack.peekScreen();
                if (screen == null) {
                    return false;
                } else {
                    screen.listener = this;
                    screen.showSelectableMenu("Error:[2] Please exit and relaunch Wayfarer.",
                            ids, labels, false);
                    return true;
                }
            }
        } catch (Throwable anyException) {
            return false;
        }
    }

    /** Reports an error, as the catch blocks call it (see {@link #handleThrowable}). */
    public final boolean handle(Throwable throwable) {
        return handleThrowable(throwable);
    }

    /** Reports an error, as the catch blocks call it (see {@link #handleThrowable}). */
    public final boolean log(Throwable throwable) {
        return handleThrowable(throwable);
    }

    /** Reports an error, as the catch blocks call it (see {@link #handleThrowable}). */
    public final boolean logError(Throwable throwable) {
        return handleThrowable(throwable);
    }

    /** Reports an error, as the catch blocks call it (see {@link #handleThrowable}). */
    public final boolean report(Throwable throwable) {
        return handleThrowable(throwable);
    }

    /**
     * Codes 1 and 7 shut the application down, and code 4 sets the current displayable to null;
     * both set MainMenuScreen.ready first. Any other code is ignored.
     */
    public final void onRecord(GameCanvas screen, int eventCode) {
        if (eventCode == 1 || eventCode == 7) {
            MainMenuScreen.ready = true;
            AppController.getInstance().shutdown();
        } else if (eventCode == 4) {
            MainMenuScreen.ready = true;
            Display.getDisplay(AppController.getInstance().midlet).setCurrent(null);
        }
    }




    /**
     * Exceptions while clearing are swallowed, so the report of the original error still goes
     * ahead.
     */
    private static void releaseResources() {
        // Try clearing up some memory:
        try {
            TileManager.clearAll();
            PersistentCache.clearCaches();
        } catch (Exception ignored) {
        }
    }
}
