/*
 * Runs startup and the top-level menu. waitForMemory blocks until ready is true, then schedules id
 * 1 for onValue. That call shows the splash (screen 1), starts a low-priority thread running
 * initData, keeps the splash up for at least 2.5 s and then hands off to a LoginController.
 * createScreen builds each screen from a numeric id. handleResult and onChildResult turn menu
 * picks and child-screen outcome codes into pushes, pops and stack resets. A typed key sequence
 * arms a one-shot debug mode in onIndexChanged. The pendingDialog, pendingTask and gpsTask fields
 * carry the active child flow between these callbacks.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainMenuScreen extends BaseScreen
        implements ValueListener, Navigable, Runnable, CommandListener, Task {

    /**
     * A shared static command, attached only to the fallback error form in createScreen case 3.
     * commandAction recognises it by reference identity.
     */
    public static Command exitCommand = Config.getCommand(7);

    /**
     * A static gate polled by waitForMemory. It is cleared when AppController.started is false,
     * and waitForMemory then spins until something sets it back to true.
     */
    public static boolean ready = true;
    /**
     * The route-entry flow that is open now. It is replaced on Drive To, Search and GPS
     * completion, and shut down and cleared on child results -2 and -4.
     */
    public RouteEntryScreen pendingDialog;
    public LoginController splash;
    /**
     * An UpgradeScreen created when a stored phone number or first entry exists. Result 3 exits
     * its commands.
     */
    public UpgradeScreen pendingTask;

    // Key sequence that unlocks the hidden debug menu
    private static final int[] keySequence = new int[] {
            Integer.valueOf('#').intValue(), Integer.valueOf('*').intValue(),
            Integer.valueOf('1').intValue(),
            Integer.valueOf('3').intValue()
    };

    /**
     * Read only by screen 11, to choose its message text. Here it is only ever assigned false.
     */
    private boolean hasLog;
    /**
     * How many keys of keySequence have been matched so far, from 0 up to its length.
     */
    private int keyIndex;
    /**
     * The time the first key of the sequence was matched; later keys must arrive within 3 s of it.
     */
    private long lastKeyTime;
    /**
     * Set once the whole sequence has been matched. The next key press consumes it.
     */
    private boolean secretUnlocked;
    /**
     * Receives the station and direction of the first position fix in onValue(2).
     */
    private PositionTask eventHandler;
    /**
     * Non-null only while a GPS wait started by Maps & Traffic is in progress. Cancel (result 3)
     * and finishGps both clear it.
     */
    private ActionWaiter gpsTask;

    public MainMenuScreen(BaseScreen owner) {
        super(owner);
        splash = null;
        pendingDialog = null;
        hasLog = false;

        eventHandler = new PositionTask(this);
    }

    /**
     * Busy-waits with Thread.yield instead of sleeping, so the calling thread keeps polling until
     * ready is true. Only after that does it schedule id 1, the case that onValue(1) handles.
     */
    public final void waitForMemory() {
        if (!AppController.started) {
            ready = false;
            TaskWorker.errorHandler.log(new Exception("Not enough memory available. This may affect the performance and stability of RouteMate. Press GO to continue and EXIT to exit RouteMate."));
        }
        while (!ready) {
            Thread.yield();
        }
        DelayedTask.create(this, 1);
    }

    /**
     * Returns null for any id not listed. It also returns null when building the main menu fails,
     * after putting an error form on the display itself.
     */
    public final Displayable createScreen(int id) {
        switch (id) {
        case 1:
            GameCanvas gameCanvas = new GameCanvas(false, false);
            // A splash image stored in the record cache takes precedence; the bundled resource is
            // the fallback.
            Image logoImage = RecordCache.loadSplashImage();
            if (logoImage == null) {
                logoImage = ImageCache.loadResource(Config.resources.splashImageId);
            }

            Widget logoWidget = new ScrollingLabel(logoImage);
            // A logo taller than the canvas gets a negative y so that its bottom lines up with the
            // canvas bottom. For example, height 400 on a 320-pixel canvas gives y = -80.
            if (logoWidget.height > gameCanvas.getHeight()) {
                logoWidget.y = (gameCanvas.getHeight() - logoWidget.height);
            }
            gameCanvas.softKeyLayer.addChild(logoWidget);
            return gameCanvas;

        case 2:
            return AppInfo.createMessageScreen(6, "Warning",
                                               "Do not maneuver this application while driving. You assume all risks of using this application in your vehicle.",
                                               4, 7,
                                               this, null);

        // The main menu. Its item ids 101 to 104 come back to handleResult as result codes.
        case 3:
            try {
                MenuScreen menuScreen =
                        new MenuScreen(true, 0);
                ((GameCanvas) menuScreen).setLeftCommandId(7);
                ((GameCanvas) menuScreen).setRightCommandId(4);

                ((GameCanvas) menuScreen).listener = this;
                Image headerImage = ImageCache.loadResource(Config.resources.driveToIconId);
                // Leaves room under the header for four menu rows plus the soft-key bar. For
                // example, 320 - 30 - 4*40 = 130.
                int topMargin = (menuScreen).getHeight() - Config.settings.softKeyBarHeight -
                                4 * Config.settings.menuRowHeight;
                menuScreen.setHeaderImage(headerImage, topMargin);

                int rowIndex = 0;
                int colorIndex = 0;
                int spacing = 0;
                long timeSpacing = 0L;
                menuScreen.addDelegatedItem(rowIndex++,
                                           "Drive To", 101, true,
                                           Config.resources.driveToIconId);
                menuScreen.addDelegatedItem(rowIndex++,
                                           "Search", 102, true,
                                           Config.resources.searchIconId);
                menuScreen.addDelegatedItem(rowIndex++,
                                           "Maps & Traffic", 103,
                                           true,
                                           Config.resources.mapsIconId);
                menuScreen.addDelegatedItem(rowIndex++,
                                           "Tools & Extras", 104,
                                           true,
                                           Config.
                                           resources.toolsIconId);
                AppInfo.showMenuScreen(menuScreen);
                return (Displayable) menuScreen;
            } catch (Throwable exc) {
                Form errorForm = new Form("Error");
                errorForm.append(
                        "Please uninstall current version and reinstall RouteMate.[3]");
                ((Displayable) errorForm).addCommand(exitCommand);
                ((Displayable) errorForm).setCommandListener(this);
                Display.getDisplay(AppController.getInstance().midlet).setCurrent((Displayable) errorForm);
                return null;
            }

        // The debug list of record stores. Each row shows size and name; a store that fails to
        // open shows its index, message and exception class instead.
        case 13:
            MenuScreen dbScreen = new MenuScreen();
            dbScreen.pendingAction = 9;
            ((GameCanvas) dbScreen).listener = this;
            ((GameCanvas) dbScreen).setLeftCommandId(2);
            String[] dbNames = javax.microedition.rms.RecordStore.
                                listRecordStores();
            if ((dbNames == null) || (dbNames.length == 0)) {
                dbScreen.addPlainRow(null, "no RMS store");
            } else {
                for (int i = 0; i < dbNames.length; i++) {
                    try {
                        // With createIfNecessary false, a store that has disappeared since the
                        // listing throws instead of being created.
                        RecordStore rms = RecordStore.openRecordStore(dbNames[i],
                                false);
                        dbScreen.addPlainRow(null,
                                             "" + rms.getSize() + "," +
                                             dbNames[i]);
                        rms.closeRecordStore();
                    } catch (Exception exc) {
                        dbScreen.addPlainRow(null,
                                             "" + i + "=" + exc.getMessage() + "," +
                                             exc.getClass().getName());
                    }
                }
            }

            return dbScreen;
        case 14:
            return AppInfo.createMessageScreen(10, "",
                                               "PTN can be typed in",
                                               18
                                               , -1,
                                               this, null);
        case 15:
            return AppInfo.createMessageScreen(11, "",
                                               "PTN type in change error",
                                               18
                                               , -1,
                                               this, null);
        // Exit confirmation. The screen's pendingAction is 1, which is not in handleResult's
        // go-back list for result 18, so 18 shuts down; 19 goes back.
        case 4:
            return AppInfo.createMessageScreen(1, "Confirm",
                                               "Exit RouteMate now?", 18,
                                               19, this,
                                               (Navigable) this);
        case 9:
            MenuScreen verScreen = new MenuScreen();
            verScreen.pendingAction = 5;
            ((GameCanvas) verScreen).listener = this;
            ((GameCanvas) verScreen).setRightCommandId(18);
            verScreen.addPlainRow(null, AppInfo.primaryValue);
            verScreen.addPlainRow(null, AppInfo.version + " " + AppInfo.carrier);
            return verScreen;

        // The server-address screen. Row 0 is the editable address field and rows 1 to 8 are
        // preset labels. A match with serverAddresses[i] selects row i+1, which handleResult maps
        // back to serverAddresses[i].
        case 6:
            String serverAddress = RecordCache.getServerAddress();
            if (serverAddress == null) {
                serverAddress = "";
            }
            MenuScreen ipScreen = new MenuScreen();
            ((GameCanvas) ipScreen).pendingAction = 2;

            ipScreen.listener = this;

            ipScreen.addSimpleEntry("IP", serverAddress, 4);
            (ipScreen).createMenu(0).inputField.editable =
                    true;

            ipScreen.addPlainRow(null, "production");
            ipScreen.addPlainRow(null, "F1");
            ipScreen.addPlainRow(null, "FeaturePool");
            ipScreen.addPlainRow(null, "QA-stage");
            ipScreen.addPlainRow(null, "dev-stage");
            ipScreen.addPlainRow(null, "load");
            ipScreen.addPlainRow(null, "CN Dev Internet");
            ipScreen.addPlainRow(null, "CN Dev Intranet");
            int serverIdx;
            for (serverIdx = 0;
                                serverIdx < RecordCache.serverAddresses.length; serverIdx++) {
                if (serverAddress.equals(RecordCache.serverAddresses[serverIdx])) {
                    ipScreen.
                                                        selectIndex(serverIdx + 1);
                    break;
                }
            }
            // The loop ran past the end, meaning no preset matched, so the stored address is shown
            // in the editable field.
            if (serverIdx >= RecordCache.serverAddresses.length) {
                (ipScreen).createMenu(0).
                                           setText(serverAddress);
            }

            ((GameCanvas) ipScreen).setRightCommandId(4);
            ((GameCanvas) ipScreen).setLeftCommandId(2);
            return ipScreen;
        case 7:
            return AppInfo.createMessageScreen(3, "", "Log out", 18, -1,
                                               this, null);
        case 8:
            return AppInfo.createMessageScreen(4, "", "RMS deleted", 18, -1,
                                               this, null);
        // The GPS mode list. In handleResult the selected row index becomes the saved mode, except
        // that index 4 is stored as 100.
        case 10:
            MenuScreen gpsModeScreen = new MenuScreen();
            gpsModeScreen.pendingAction = 10;
            ((GameCanvas) gpsModeScreen).listener = this;
            (gpsModeScreen).setTitle(
                    "Change Gps Mode");

            gpsModeScreen.addPlainRow(null, "1 NORTHWIND");
            gpsModeScreen.addPlainRow(null, "2 MVIEWER");
            gpsModeScreen.addPlainRow(null, "3 REALPLAY");
            gpsModeScreen.addPlainRow(null, "4 ALONGROUTE Form Jad");
            gpsModeScreen.addPlainRow(null,
                                      "5 ALongRoute From Top Favorite");
            ((GameCanvas) gpsModeScreen).setRightCommandId(4);
            ((GameCanvas) gpsModeScreen).setLeftCommandId(2);
            return gpsModeScreen;
        case 11:
            return AppInfo.createMessageScreen(7, "",hasLog?"Send log":"Has no log", 4, -1,
                                               this, null);
        }
        return null;
    }

    /**
     * Only the error form's exit command does anything here. Any Throwable from shutdown is
     * swallowed.
     */
    public final void commandAction(Command c, Displayable d) {
        try {
            if (c == exitCommand) {
                AppController.getInstance().shutdown();
            }
        } catch (Throwable exc) {
        }
    }

    /**
     * Result codes are either menu item ids (101 to 104) or soft-key command ids. For some codes
     * the meaning depends on the screen's pendingAction, so that value is read before the switch.
     */
    public final void handleResult(GameCanvas screen, int result) {
        super.handleResult(screen, result);
        int pendingAction = screen.pendingAction;

        switch (result) {
        // Drive To opens route entry in mode 0. Search (102) uses mode 3.
        case 101:

            pendingDialog = null;
            pendingDialog = new RouteEntryScreen(this, 0);
            pendingDialog.open();
            break;

        case 104:
            (new OptionsScreen((BaseScreen) this)).goBack2();
            break;

        // Maps & Traffic only starts a GPS wait here. Its completion arrives through process or
        // finish, and finishGps then opens route entry in mode 11.
        case 103:

            BaseScreen.showTitle("Getting GPS");

            gpsTask = new ActionWaiter(this, 1);
            break;

        case 102:

            pendingDialog = null;
            pendingDialog = new RouteEntryScreen(this, 3);
            pendingDialog.open();
            break;

        case 2:

        case 19:
            goBack();
            break;

        case 36:
            screen.closeMenu();
            break;

        // Cancels whichever flow is active: a pending GPS wait first, otherwise the upgrade task.
        // The exit confirmation is pushed only in the upgrade case.
        case 3:

            if (gpsTask != null) {
                gpsTask.cancelled = true;
                gpsTask = null;
                BaseScreen.refreshScreen();
            } else if (pendingTask != null) {
                AppController.simulating = false;
                pendingTask.commands.exit();
                BaseScreen.refreshScreen();

                pushScreen(4);
            }

            break;

        // Branches on which screen sent the result: 2 is the server screen, 10 is the GPS mode
        // screen, and anything else, such as the driving warning, continues startup.
        case 4:

            if (screen.pendingAction == 2) {
                MenuScreen ipMenu = (MenuScreen) screen;
                // Absolute index 0 is the typed field. Index n > 0 picks preset n-1; for example,
                // row 3 saves serverAddresses[2].
                int selectedIndex = ipMenu.getAbsoluteIndex();
                String newIp = null;

                if (selectedIndex == 0) {
                    ItemScreen dataScreen = ipMenu.createMenu(0);
                    newIp = dataScreen.getText();
                } else {
                    newIp = RecordCache.serverAddresses[selectedIndex - 1];
                }
                if (newIp != null) {
                    RecordCache.saveServerAddress(newIp);
                    AppInfo.openConnection(newIp);
                }

                goBack();
            } else if (screen.pendingAction == 10) {
                MenuScreen ipMenu = (MenuScreen) screen;
                int selectedIndex = ipMenu.getAbsoluteIndex();
                // The row index is saved directly as the mode byte. For example, row 2 saves 2,
                // while row 4 saves 100.
                byte selectedGpsMode = (byte) selectedIndex;
                if (selectedIndex == 4) {
                    selectedGpsMode = 100;
                }
                RecordCache.saveGpsMode(selectedGpsMode);

                // Pops the GPS list and syncs the display, then shows the notice on whatever
                // canvas is current now. The cast assumes that screen is a GameCanvas.
                popScreen();
                BaseScreen.syncDisplay();
                GameCanvas alert = (GameCanvas) BaseScreen.
                                   currentDisplayable();
                alert.showMessage(
                        "Exit app after changing gps mode");
            } else if (AppController.phoneNumber != null) {
                pendingTask = new UpgradeScreen(this);
                pendingTask.handleCommand(3);
            } else {
                resetStackTo(3);
                BaseScreen.syncDisplay();
            }
            break;

        case 7:
            pushScreen(4);
            break;

        // Only the listed pendingAction values go back. Any other screen that sends 18, such as
        // exit confirmation (1), shuts the app down.
        case 18:

            if ((pendingAction == 3) ||
                (pendingAction == 4) ||
                (pendingAction == 7) ||
                (pendingAction == 5) ||
                (pendingAction == 11) ||
                (pendingAction == 10)) {
                goBack();
            } else {
                AppController.getInstance().shutdown();
            }
            break;
        }
    }

    /**
     * Child flows report outcomes as action codes. Codes not listed are ignored.
     */
    public final void onChildResult(BaseScreen screen, int actionId) {
        switch (actionId) {
        case -1:
            AppController.getInstance().shutdown();
            break;

        default:
            break;

        // A full reset. Errors while detaching the map canvas and flushing the data store are
        // ignored so the reset still completes. The open dialog is shut down, the push count and
        // alarms are cleared, and the main menu is pushed.
        case -4:
            ScreenStack.reset();
            try {
                ((Widget)
                                                             MapCanvas.
                                                             getInstance()).parent =
                                                             null;
                DataStore.flush();
            } catch (Throwable exc) {}
            if (pendingDialog != null) {
                pendingDialog.shutdown();
                pendingDialog = null;
            }
            super.pushCount = 0;
            AlarmScheduler.getInstance().clear();
            pushScreen(3);
            break;

        // The same reset as -4, without the map detach and data flush. Here the dialog is shut
        // down before the stack is reset.
        case -2:

            if (pendingDialog != null) {
                pendingDialog.shutdown();
                pendingDialog = null;
            }
            ScreenStack.reset();
            AlarmScheduler.getInstance().clear();
            super.pushCount = 0;
            pushScreen(3);
            break;

        case -7:
            resetStackTo(4);
            BaseScreen.syncDisplay();
            break;

        // Schedules the first-fix update (onValue 2) on its own task, and when navigating reloads
        // cached menu, preference and help data and persists it. It then shows the driving warning
        // (screen 2), whose button 4 continues startup in handleResult.
        case 0:
            AppController.navigationController.moveDown();
            AppController.navigationController.moveUp();
            // the nearby-city update waits for the first fix (onValue 2)
            DelayedTask.create(this, 2);

            if (AppController.navigating) {

                RecordCache.loadMenuData();

                RecordCache.loadPrefConfig();
                RecordCache.loadHelpCounts();
                AppController.persistAll();
            }
            resetStackTo(2);
            BaseScreen.syncDisplay();
            break;

        case 100:

            resetStackTo(3);
            BaseScreen.syncDisplay();
        }
    }

    /**
     * Ids arrive here from DelayedTask.create: 1 from waitForMemory and 2 from onChildResult.
     */
    public final void onValue(int id) {
        switch (id) {
        case 1:

            resetStackTo(1);
            BaseScreen.syncDisplay();

            // Timed after the splash is displayed, so the 2.5 s minimum counts from when it became
            // visible.
            long startTime = System.currentTimeMillis();

            if ((!AppController.navigating) &&
                (AppInfo.getInstance().getFirstEntry() != null) &&
                (AppInfo.getInstance().getFirstEntry().length() != 0)) {
                pendingTask = new UpgradeScreen(this);
                pendingTask.handleCommand(2);
            }

            // initData runs at the lowest thread priority, in parallel with the splash delay
            // below.
            Thread initThread = new Thread(this);
            initThread.setPriority(1);
            initThread.start();

            // Keep the splash screen up for at least 2.5 seconds
            try {
                long elapsedTime;
                // For example, if 800 ms have passed, the thread sleeps for the remaining 1700 ms.
                // If 2.5 s have already passed, it does not sleep.
                if ((elapsedTime = System.currentTimeMillis() -
                                                         startTime) <
                    2500L) {
                    Thread.sleep(2500L - elapsedTime);
                }
            } catch (Exception exc) {}

            // Removes the splash before the login controller starts.
            popScreen();

            splash = new LoginController(this);
            splash.start();
            break;

        // Runs on the delayed task's thread and blocks, polling once a second, until the
        // navigation controller holds items. The first element of getItems(1) is then saved as the
        // latest fix and passed to eventHandler.
        case 2:

            splash = null;
            do {
                FixedMath.sleepQuietly(1000L);
            } while (AppController.navigationController.isEmpty());
            Vector results;
            if (!AppController.navigationController.isEmpty() &&
                (results = AppController.navigationController.getItems(1)) != null &&
                results.size() > 0) {
                TrafficSample position = (TrafficSample) results.firstElement();
                RecordCache.saveLatestFix(position);
                eventHandler.update(position.stationId, position.direction);
            }

            break;
        }
    }

    /**
     * Runs on the init thread. It sets phoneNumber, which handleResult result 4 checks, loads menu
     * data and then starts the app info.
     */
    private static void initData() {
        AppController.phoneNumber = RecordCache.getUpgradeVersion();

        RecordCache.loadMenuData();

        AppInfo.startApp();
    }

    /**
     * Receives key codes. Once armed, the very next key chooses one debug action and disarms,
     * whether or not it maps to an action.
     */
    public final void onIndexChanged(int index) {
        if (secretUnlocked) {
            secretUnlocked = false;

            // The debug keys map as follows: 1 opens the server screen, 2 clears login data, 3
            // wipes the caches and every record store, 4 shows the version, 5 opens the GPS mode
            // list, 7 lists the stores, and 9 opens screen 15.
            if (index == Integer.valueOf('1').intValue()) {
                addScreen(6);
                BaseScreen.syncDisplay();
            } else if (index == Integer.valueOf('2').intValue()) {
                RecordCache.clearLoginInfo();
                addScreen(7);
                BaseScreen.syncDisplay();
            } else if (index == Integer.valueOf('3').intValue()) {
                String[] store = RecordStore.listRecordStores();
                PersistentCache.audioCache.clear();
                Config.currentMenu.clear();
                // Each deletion failure is ignored on its own, so the remaining stores are still
                // deleted.
                for (int i = 0; (store != null) && (i < store.length); i++) {
                    try {
                        RecordStore.deleteRecordStore(store[i]);
                    } catch (Exception exc) {
                    }
                }
                addScreen(8);
                BaseScreen.syncDisplay();
            } else if (index == Integer.valueOf('4').intValue()) {
                addScreen(9);
                BaseScreen.syncDisplay();
            } else if (index == '5') {
                addScreen(10);
                BaseScreen.syncDisplay();
            } else if (index == '7') {
                addScreen(13);
                BaseScreen.syncDisplay();
            } else if (index == '9') {
                addScreen(15);
                BaseScreen.syncDisplay();
            }
        } else {
            // Only a key equal to the expected one changes keyIndex, and a non-matching key leaves
            // it as is. For example, # at 0 s, * at 1 s, 1 at 2 s and 3 at 2.5 s arm the mode. The
            // same 3 arriving at 3.2 s instead resets keyIndex to 0.
            if (index == keySequence[keyIndex]) {
                if (keyIndex == 0) {
                    lastKeyTime = System.currentTimeMillis();
                    keyIndex += 1;
                } else if (System.currentTimeMillis() -
                           lastKeyTime < 3000L) {
                    keyIndex += 1;
                } else {
                    keyIndex = 0;
                }
            }
            if (keyIndex >= keySequence.length) {
                keyIndex = 0;
                secretUnlocked = true;
            }
            return;
        }
    }

    public final void run() {
        initData();
    }

    /**
     * Does nothing if the wait was cancelled, because gpsTask is already null. Otherwise it opens
     * route entry in mode 11 and clears gpsTask, so a second callback does nothing.
     */
    private void finishGps() {
        if (gpsTask == null) {
            return;
        }

        BaseScreen.refreshScreen();
        pendingDialog = null;
        pendingDialog = new RouteEntryScreen(this, 11);
        pendingDialog.open();
        gpsTask = null;
    }

    /**
     * Both task callbacks lead to the same completion, and whichever arrives first wins.
     */
    public final void process(Vector entities) throws Exception {
        finishGps();
    }

    public final void finish() throws Exception {
        finishGps();
    }
}
