package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Base class for navigable screens.  Provides the navigation operations (push, replace,
 * goBack, popScreens) that drive the application's screen stack.
 *
 * <p>A static lock object ({@code lock}) guards the stack manipulation done by addScreen(),
 * resetStackTo(), clearStack() and popScreen().
 */
public abstract class BaseScreen implements RecordHandler, Navigable {
    /** The parent screen that created this one. */
    public BaseScreen parent;
    /** Number of screens this instance has pushed onto the stack. */
    public int pushCount;
    /**
     * The lock is static, so stack changes made through any BaseScreen instance are serialized
     * against each other, not only those of one screen.
     */
    private static Object lock = new Object();

    /**
     * Constructs a BaseScreen with the given parent.
     *
     * @param parent the parent screen
     */
    public BaseScreen(BaseScreen parent)
    {
        pushCount = 0;
        this.parent = parent;
    }

    /**
     * Syncs the display to the top of the ScreenStack.
     */
    public static void syncDisplay()
    {
        ScreenStack.syncCurrent();
    }

    /**
     * Pushes a new screen on top of the stack and shows it.
     *
     * @param screenId the screen ID to push
     */
    public final void pushScreen(int screenId)
    {
        // The push comes before the sync so the display switches to the new top; if createScreen
        // returns null nothing is pushed and the sync leaves the current top showing.
        addScreen(screenId);
        syncDisplay();
    }

    /** Same as {@link #pushScreen(int)}, as the controllers call it. */
    public final void openScreen(int screenId)
    {
        pushScreen(screenId);
    }

    /**
     * Pops all screens pushed by this instance, pushes the given one and shows it.
     *
     * @param screenId the screen ID to show
     */
    public final void replaceScreen(int screenId)
    {
        resetStackTo(screenId);
        syncDisplay();
    }

    /**
     * Pops one screen pushed by this instance.  If the stack becomes empty, the parent is
     * notified with result -4; otherwise the new top of the stack is shown.
     */
    public final void goBack()
    {
        popScreen();
        // When the stack is left empty, popScreen sent no -2 notice because peekScreen gave null,
        // so -4 is the only result the parent sees.
        if (ScreenStack.screenCount() == 0) {
            parent.onChildResult(this, -4);
        } else {
            syncDisplay();
        }
    }

    /**
     * Pops up to {@code count} screens pushed by this instance, then pushes a new screen.
     *
     * @param count the number of screens to pop before pushing the new one
     * @param screenId the screen ID to push after popping
     */
    public final void popScreens(int count, int screenId)
    {
        // A count below 1 returns before anything is popped or pushed, so popScreens(0, id) does
        // not push id either.
        if (count < 1) {
            return;
        }
        // The loop decrements pushCount, so its starting value is kept as the bound; this instance
        // never pops more screens than it pushed. Example: pushCount 2 and count 5 give two pops,
        // then one push, leaving pushCount 1.
        int popped = pushCount;
        for (int i = 0; i < count && i < popped; i++) {
            if (ScreenStack.screenCount() > 0) {
                ScreenStack.pop();
                pushCount--;
            }
        }
        addScreen(screenId);
        syncDisplay();
    }

    /**
     * Returns the current top-of-stack Displayable screen.
     *
     * @return the top of the ScreenStack, or null if the stack is empty
     */
    public static Displayable currentDisplayable()
    {
        return ScreenStack.peekScreen();
    }

    /**
     * Checks whether the display's current screen differs from the top of the ScreenStack.
     *
     * @return {@code true} if the display's current screen is not the top of the stack
     */
    public static boolean isDisplayMismatched()
    {
        // Identity comparison; with an empty stack this is true whenever the display shows any
        // screen, since peekScreen gives null.
        return ScreenStack.getDisplay().getCurrent() != ScreenStack.peekScreen();
    }

    /**
     * Pops all screens pushed by this instance, then creates and pushes the given screen.
     * Does not sync the display.
     *
     * @param screenId the screen ID to create and push
     */
    public final void resetStackTo(int screenId)
    {
        // Afterwards this instance owns at most one screen: pushCount is 1 if createScreen
        // returned a screen, 0 if it returned null.
        clearStack();
        synchronized (lock) {
            Displayable screen = createScreen(screenId);
            if (screen != null) {
                ScreenStack.push(screen);
                pushCount++;
            }
        }
    }

    /**
     * Pops all screens pushed by this instance from the stack.
     * Does not sync the display; the caller is responsible for that.
     */
    public final void clearStack()
    {
        synchronized (lock) {
            // pushCount always reaches 0 even if the stack held fewer screens than counted; the
            // size check keeps Stack.pop from throwing on an empty stack.
            while (pushCount > 0) {
                if (ScreenStack.screenCount() > 0) {
                    ScreenStack.pop();
                }
                pushCount--;
            }
        }
    }

    /**
     * Pops one screen pushed by this instance.
     *
     * <p>If this was the last screen pushed by this instance and the new top-of-stack screen
     * has a listener other than this screen, this screen is hidden and that listener is
     * notified via {@link #onChildResult(BaseScreen, int)} with result -2.
     */
    public final void popScreen()
    {
        synchronized (lock) {
            // With pushCount at 0 this does nothing, so an instance never pops more screens than
            // it counted as its own.
            if (pushCount > 0) {
                if (ScreenStack.screenCount() > 0) {
                    ScreenStack.pop();
                }
                pushCount--;
                Displayable topScreen;
                GameCanvas appScreen;
                // Control is handed back only when the last own screen is gone; onHidden runs
                // before the listener gets -2, and a top screen whose listener is this instance
                // gets no notice.
                if (pushCount == 0 && (topScreen = ScreenStack.peekScreen()) instanceof GameCanvas
                        && (appScreen = (GameCanvas) topScreen).listener != null && appScreen.listener != this) {
                    onHidden();
                    ((BaseScreen) appScreen.listener).onChildResult(this, -2);
                }
            }
        }
    }

    /**
     * Creates a screen via {@link #createScreen(int)}, pushes it onto the ScreenStack and
     * increments pushCount.  Does not sync the display.
     *
     * @param screenId the screen ID to create and push
     */
    public final void addScreen(int screenId)
    {
        synchronized (lock) {
            Displayable newScreen;
            // A null from createScreen leaves both the stack and pushCount unchanged.
            if ((newScreen = createScreen(screenId)) != null) {
                ScreenStack.push(newScreen);
                pushCount++;
            }
        }
    }

    /**
     * Shows the messages contained in a server response.
     *
     * <p>Iterates over the response's message rows and shows the first text of each
     * via {@link #showMessage(String)}.  Malformed responses are ignored.
     *
     * @param response the server response to process
     * @return {@code false} if the response is null or any row has the code 47,
     *         {@code true} otherwise
     */
    public static boolean handleResponse(ResponseHandler response)
    {
        // A null response shows nothing and reports failure.
        if (response == null) {
            return false;
        }
        boolean isSuccess = true;

        try {
            // Any exception while reading the rows ends the loop quietly; rows already shown stay
            // shown and isSuccess keeps its value so far.
            Vector messages = (Vector) response.lookup(ResponseHandler.DEFAULT_CODE);
            for (int index = 0; index < messages.size(); index++)
            {
                TxNode node = (TxNode) messages.elementAt(index);
                // Once a row with code 47 is seen the result stays false, but the later rows are
                // still shown.
                isSuccess = isSuccess && node.getSecondValue() != 47;
                showMessage(node.getMessage(0));
            }
        }
        catch (Exception e) {}

        return isSuccess;
    }

    /**
     * Shows a message on the top screen, if it is an {@link AppScreen}.
     *
     * @param message the message text to display
     */
    public static void showMessage(String message)
    {
        Displayable topOfStack;
        // Nothing is shown when the stack is empty or its top is not a GameCanvas.
        if ((topOfStack = ScreenStack.peekScreen()) instanceof GameCanvas) {
            ((GameCanvas)topOfStack).showMessage(message);
        }
    }

    /**
     * Passes the given values to the top screen's points display, if it is an {@link AppScreen}.
     *
     * @param pageName the page name
     * @param params   the first int array
     * @param values   the second int array
     * @param editable the flag passed through
     */
    public static void showPoints(String pageName, int[] params, int[] values, boolean editable)
    {
        Displayable topOfStack;
        if ((topOfStack = ScreenStack.peekScreen()) instanceof GameCanvas) {
            ((GameCanvas)topOfStack).showSelectableMenu(pageName, params, values, editable);
        }
    }

    /**
     * Shows a notice with the given number on the top screen, if it is an {@link AppScreen}.
     */
    public static void showNotice(String text, int lines)
    {
        Displayable displayable;

        if ((displayable = ScreenStack.peekScreen()) instanceof GameCanvas) {
            ((GameCanvas)displayable).showNotice(text, lines);
        }
    }

    /**
     * Called when a child screen returns a result.  The base implementation does nothing.
     *
     * @param child the child screen that sent the result
     * @param result the result code
     */
    public void onChildResult(BaseScreen child, int result)
    {
    }

    /**
     * A request handler of this screen reports a result: handed on as its command
     * (see {@link #onCommand(Registry, int)}).
     */
    public void onChildResult(Registry child, int result)
    {
        // The request handler's result is passed on as the command value.
        onCommand(child, result);
    }

    /**
     * The base implementation does nothing.
     *
     * @param currentPage the new page index
     */
    public void onIndexChanged(int currentPage)
    {
    }

    /**
     * Called for a command.  The base implementation does nothing.
     *
     * @param uiNode the selected node, or null
     * @param page the command value
     */
    public void onCommand(Registry uiNode, int page)
    {
    }

    /**
     * A request of this screen failed: handed on as the command {@code code}
     * of that request (see {@link #onCommand(Registry, int)}).
     *
     * @param source the failed request
     * @param code the failure code
     */
    public void notifyFailure(ResponseHandler source, int code)
    {
        onCommand(source, code);
    }

    /**
     * A child screen ended with a failure code; handed on as its result
     * (see {@link #onChildResult(BaseScreen, int)}).
     *
     * @param child the child screen
     * @param code the failure code
     */
    public void onFailure(BaseScreen child, int code)
    {
        // The base onChildResult does nothing, so failures are dropped unless a subclass overrides
        // it.
        onChildResult(child, code);
    }

    /**
     * Closes the screens this instance pushed (see {@link #clearStack()}).
     */
    public void onHide()
    {
        // Only this instance's screens are closed, and the display is not synced here.
        clearStack();
    }

    /**
     * Shows a message on the top screen (see {@link #showMessage(String)}).
     */
    public static void showAlertMessage(String message)
    {
        showMessage(message);
    }

    /**
     * @return the top of the ScreenStack, the screen last shown by the stack
     */
    public static Displayable lastDisplay()
    {
        return currentDisplayable();
    }

    /**
     * Puts the given screen on the display.
     */
    public static void showDisplay(Displayable displayable)
    {
        // A null screen is ignored, so the display keeps what it shows.
        if (displayable != null) {
            ScreenStack.getDisplay().setCurrent(displayable);
        }
    }

    /**
     * Creates the Displayable for the given screen ID.
     *
     * <p>Called by {@link #addScreen(int)} and {@link #resetStackTo(int)}.
     *
     * @param screenId the screen ID to create
     * @return the new Displayable, or null if none is created
     */
    public abstract Displayable createScreen(int screenId);

    /**
     * If the closed Displayable is a Form, pops a screen via {@link #popScreen()}
     * and syncs the display.
     *
     * @param closedScreen the Displayable that was closed
     */
    public final void handleFormClosed(Displayable closedScreen)
    {
        // Other kinds of Displayable are ignored: nothing is popped and the display is not synced.
        if (closedScreen instanceof Form) {
            popScreen();
            syncDisplay();
        }
    }

    /**
     * Delegates to {@link #updateScreen(int)} with 0.
     */
    public static void resetScreen()
    {
        updateScreen(0);
    }

    /**
     * Shows the dialog with the given ID on the top screen.
     *
     * @param row the dialog ID
     */
    public static void updateScreen(int row)
    {
        GameCanvas displayable;
        // These dialog helpers do nothing when the stack is empty or its top is not a GameCanvas.
        if ((displayable = topCanvas()) != null) {
            displayable.showDialogById(row);
        }
    }

    /**
     * Delegates to {@link #showImageAt(int, Image)} with 0.
     *
     * @param image the image to display
     */
    public static void showImage(Image image)
    {
        showImageAt(0, image);
    }

    /**
     * Passes the given values to {@link AppScreen#showImageDialogFull} of the top screen.
     */
    public static void showItem(int imageId, String text,
                                  Image image, String caption,
                                  int textId, int arg1, int arg2)
    {
        GameCanvas displayable;
        if ((displayable = topCanvas()) != null) {
            displayable.showImageDialogFull(imageId, text, image, caption,
                                           textId, arg1, arg2);
        }
    }

    /**
     * Passes the given values to {@link AppScreen#showDialogFull} of the top screen.
     */
    public static void showInfo(int style, String pageName,
                                 String pageValue, String title,
                                 String message, int param0, int value0,
                                 int param1)
    {
        GameCanvas displayable;
        if ((displayable = topCanvas()) != null) {
            displayable.showDialogFull(style, pageName, pageValue,
                                        title, message, param0, value0,
                                        param1);
        }
    }

    /**
     * Shows an image dialog with a title on the top GameCanvas; does nothing otherwise.
     */
    public static void showTitledImage(int rowIndex, String title, Image itemImage)
    {
        GameCanvas displayable;
        if ((displayable = topCanvas()) != null) {
            displayable.showImageDialog(rowIndex, title, itemImage);
        }
    }

    /**
     * Calls {@link AppScreen#showImageDialog(int, String,
     * javax.microedition.lcdui.Image)} of the top screen with a null caption.
     *
     * @param row   the row index to place the image at
     * @param image the image to display
     */
    public static void showImageAt(int row, Image image)
    {
        GameCanvas topOfStack;
        if ((topOfStack = topCanvas()) != null) {
            topOfStack.showImageDialog(row, null, image);
        }
    }

    /**
     * Calls {@link AppScreen#showInfoDialog(String)} of the top screen.
     *
     * @param text the text to display
     */
    public static void showTitle(String text)
    {
        GameCanvas topOfStack;
        if ((topOfStack = topCanvas()) != null) {
            topOfStack.showInfoDialog(text);
        }
    }

    /**
     * Calls {@link AppScreen#closeDialog()} of the top screen.
     */
    public static void refreshScreen()
    {
        GameCanvas topOfStack;
        if ((topOfStack = topCanvas()) != null) {
            topOfStack.closeDialog();
        }
    }

    /**
     * @return the top of the ScreenStack if it is a GameCanvas, otherwise null
     */
    private static GameCanvas topCanvas()
    {
        Displayable top = currentDisplayable();
        // An empty stack gives null here, since null is never an instance of GameCanvas.
        return top instanceof GameCanvas ? (GameCanvas) top : null;
    }

    /**
     * Dispatches a result from an {@link AppScreen}.
     *
     * <p>Records user activity and, unless the display is out of sync with the stack,
     * delegates to {@link #handleResult}.
     *
     * @param screen the screen that produced the result
     * @param result the result code
     */
    public final void onRecord(GameCanvas screen, int result)
    {
        // Activity is recorded even when the result is then dropped.
        ActivityMonitor.getInstance().touch();
        // Results that arrive while the display shows something other than the top of the stack
        // are ignored.
        if (isDisplayMismatched()) {
            return;
        }
        handleResult(screen, result);
    }




    /**
     * Processes results for subclasses.  The base implementation handles the codes
     * 10001 and 10002; subclasses override to add their own handling.
     *
     * @param screen the screen that produced the result
     * @param result the result code
     */
    public void handleResult(GameCanvas screen, int result)
    {
        if (result == 10001) {
            // Overlays are hidden before the route entry screen is opened with this screen as its
            // parent.
            screen.hideOverlays();
            RouteEntryScreen routeScr = new RouteEntryScreen(this, 9);
            routeScr.open();
        }
        else if (result == 10002) {
            // 2 is passed as the lines argument of showNotice.
            showNotice("These addresses can be found later under Favorites > Received Addresses.", 2);
        }
    }

    /**
     * Called by popScreen() before notifying another listener.  The base implementation does nothing.
     */
    public void onHidden()
    {
    }

    /**
     * Returns the standard weak GPS signal message text.
     */
    public static String gpsWeakMessage()
    {
        return "GPS signal weak. Find better sky view.";
    }
}
