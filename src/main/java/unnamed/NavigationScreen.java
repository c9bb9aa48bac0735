/*
 * Runs a navigation session's screens around one RouteNavigator. The session's screens are built
 * lazily and each is tagged with a pendingAction code, which handleResult later reads to tell
 * which screen a command came from. Commands arrive through handleResult from the screens and
 * through onCommand from the navigator, or from the tile renderer when the source is a
 * DataListener. Most branches change shared fields (routeMode, navigating, trafficShown,
 * zoomLevel, mapFollowing) and then rebuild a screen or enqueue a NavState on MapDataLoader. Two
 * Timer pairs run beside the UI: one re-applies the backlight every 30 s, the other asks the
 * navigator for refreshes at a server-given period. exitNavigation releases everything and leaves
 * navigationController null, so the methods that dereference it must not run on this instance
 * afterwards.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class NavigationScreen extends BaseScreen implements Navigable, Waiter {

    /**
     * Public menu labels. The menuLabels arrays copy these references when the constructor runs,
     * so reassigning a label later does not change the menus already built from the arrays.
     */
    public String label3D;
    public String routeSummaryLabel;
    public String mapSummaryLabel;
    public String trafficSummaryLabel;
    public String navigateGpsLabel;
    /**
     * True until the first enterNavigation. While it is true, enterNavigation collapses the parent
     * chain and requests the TALK-key tip, so both of those happen once per instance.
     */
    private boolean autoRouteEnabled;
    /**
     * Holds the result of the zoom tip request in handleResult; once it is true, the tip is not
     * asked for again on later zoom commands.
     */
    private boolean hintShown;
    /**
     * Parallel arrays: label i goes with command i. populateMenu uses menuLabels and menuCommands
     * normally, and the Alt pair when routeSelectedMode is set; all four arrays have four entries.
     */
    private String[] menuLabels;
    private String[] menuLabelsAlt;
    private int[] menuCommands;
    private int[] menuCommandsAlt;
    private String showTrafficLabel;
    private String hideTrafficLabel;
    private String zoomInLabel;
    private String zoomOutLabel;
    private static String gettingRouteText;
    /**
     * Together with lastKeyTime, keySequenceIndex and keySequenceMatched, this tracks progress
     * through the key sequence in onKeyPressed.
     */
    private static int[] keyCodeSequence;
    private long lastKeyTime;
    private int keySequenceIndex;
    private boolean keySequenceMatched;
    /**
     * Set by onCommand 11 and cleared by onCommand 12. While it is set, the option toggle and
     * right soft key of the current screen are hidden, and command 38 on the guidance screen shows
     * the alert instead of resuming.
     */
    private boolean cancelPending;
    /**
     * Cleared by onCommand -8. The next command 27 then exits navigation and sets this back to
     * true; without that, command 27 only sends the queued update.
     */
    private boolean menuVisible;
    /**
     * Offsets passed to gpsForm.updateLine as routeEndOffset + rerouteOffset and routeStartOffset;
     * rerouteOffset is reset to 0 after onCommand 16 or 18.
     */
    public int routeStartOffset;
    public int routeEndOffset;
    public int rerouteOffset;
    /**
     * Lazily built screens, cached until set to null. Nulling one forces the next getter call to
     * rebuild it from the navigator's current data.
     */
    private RouteScreen navigationForm;
    private TrafficInfoForm avoidForm;
    private PoiCanvas trafficForm;
    private SuggestedRouteScreen incidentForm;
    private StatusScreen gpsForm;
    /**
     * Which view guidance returns to. beginRouting(true) sets 3 and shows screen 4,
     * beginRouting(false) sets 2 and shows screen 3, and openRouteSummary sets 4. restartRouting
     * switches on this value, and updateRouteProgress feeds the status screen only in modes 2 and
     * 3.
     */
    private byte routeMode;
    public RouteNavigator navigationController;
    /**
     * mapSettings describes the followed map view. mapSettingsCopy is the panned view, snapshotted
     * by copyMapSettings when panning starts and used while mapFollowing is false.
     */
    public NavState mapSettings;
    public NavState mapSettingsCopy;
    /**
     * Their sum is the zoom step of the guidance map. Commands 5601 and 5602 keep it within 0..4,
     * and it is used both as the scaleFor argument and as the shift of the pan distance.
     */
    public int zoomBase;
    public int zoomOffset;
    /**
     * True while the traffic map canvas is up (set by showTrafficMap, cleared on its back command
     * and by restartRouting). While true, the zoom and pan commands act on zoomLevel and
     * mapCenterX/Y instead of the NavState pair.
     */
    public boolean navigating;
    public boolean trafficShown;
    /**
     * Zoom of the traffic map, starting at RouteTuning.minZoomLevel. requestTrafficMap also uses
     * it to choose the map source.
     */
    public int zoomLevel;
    /**
     * Centre of the traffic map; each pan command moves it by 10 << zoomLevel.
     */
    public int mapCenterX;
    public int mapCenterY;
    /**
     * Set when the renderer reports event 1007 while the traffic map shows. Once set, turning
     * traffic on no longer opens the edit-route form.
     */
    public boolean rerouteRequested;
    /**
     * Lets the no-incident alert appear at most once: handleMapEvent clears it after showing the
     * alert on 1008, or silently on 1009.
     */
    private boolean noIncidentWarningPending;
    /**
     * Incident picked by command 6618, read by createScreen(11) to build the detail screen.
     */
    public TrafficEvent pendingRouteForm;
    /**
     * Appended to every RouteScreen destination text in getNavigationForm; empty unless assigned
     * elsewhere.
     */
    public static String routeNameSuffix;
    public boolean mapFollowing;
    /**
     * True when startRoute got a destination. It selects the alternate menu, shifts the menu index
     * down by one, and sends reroute and avoid requests through handleMatch or sendStatus instead
     * of the guidance paths.
     */
    public boolean routeSelectedMode;
    public long lastInteractionTime;
    /** The guidance page the route calculator shows (RouteNavigator.setDisplayMode). */
    public int displayMode;
    /**
     * Owned by scheduleRefresh, which always cancels both before deciding whether to start new
     * ones.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;
    /**
     * Owned by setBacklightTimer; exitNavigation also cancels them directly.
     */
    private Timer lightTimer;
    private TimerTask lightTask;
    
    static {
        gettingRouteText = "Getting New Route";
        keyCodeSequence = new int[] { 56, 53, 56 };
        routeNameSuffix = "";
    }

    public NavigationScreen(final BaseScreen parent) {
        super(parent);
        label3D = "3D Map";
        routeSummaryLabel = "Route Summary";
        mapSummaryLabel = "Map Summary";
        trafficSummaryLabel = "Traffic Summary";
        navigateGpsLabel = "Navigate With GPS";
        autoRouteEnabled = true;
        hintShown = false;
        // Built after the label fields are assigned; with the order reversed, these arrays would
        // hold nulls.
        menuLabels = new String[] { this.label3D, this.routeSummaryLabel, this.mapSummaryLabel, this.trafficSummaryLabel };
        menuLabelsAlt = new String[] { this.routeSummaryLabel, this.mapSummaryLabel, this.navigateGpsLabel, this.trafficSummaryLabel };
        menuCommands = new int[] { 114, 115, 116, 119 };
        menuCommandsAlt = new int[] { 115, 116, 118, 119 };
        showTrafficLabel = "Show Traffic";
        hideTrafficLabel = "Hide Traffic";
        zoomInLabel = "Zoom In";
        zoomOutLabel = "Zoom Out";
        menuVisible = true;
        rerouteOffset = 0;
        routeMode = 3;
        mapSettings = new NavState();
        mapSettingsCopy = new NavState();
        zoomBase = 0;
        zoomOffset = 0;
        navigating = false;
        trafficShown = false;
        // The traffic map starts at the closest allowed zoom; rebuildMenu and the 5601 branch
        // treat minZoomLevel as the lower bound outside preview.
        zoomLevel = RouteTuning.minZoomLevel;
        rerouteRequested = false;
        noIncidentWarningPending = true;
        mapFollowing = true;
        routeSelectedMode = false;
        lastInteractionTime = System.currentTimeMillis();
        lightTimer = null;
        lightTask = null;
        refreshTimer = null;
        refreshTask = null;
            
        // The navigator is created last and receives this screen, so it can report back through
        // onCommand, handleResult and the Waiter methods.
        this.navigationController = new RouteNavigator(this);
        TileManager.clearTimed();
    }

    /**
     * Sets routeSelectedMode from whether an end address exists. It clears the map layers and
     * registers with the renderer before the navigator starts, so the first map events already
     * reach this screen; it then turns on the backlight timer.
     */
    public final void startRoute(final Address start, final Address end, final int i) {
        this.routeSelectedMode = (end != null);
        MapCanvas.getInstance().clearLayers();
        attachRenderer();
        this.navigationController.start(start, end, i);
        setBacklightTimer(true);
    }

    /**
     * Snapshots the followed view into the pan copy. The targets start at the current offsets, so
     * the first refreshMap after the snapshot leaves the view where it was. recenter is cleared on
     * the copy because only the followed view is recentred, by resumeFollowing.
     */
    private void copyMapSettings() {
        mapSettingsCopy.paused = true;
        mapSettingsCopy.gridStep = mapSettings.gridStep;
        mapSettingsCopy.cursor = mapSettings.cursor;
        mapSettingsCopy.ready = true;
        mapSettingsCopy.targetX = mapSettings.offsetX;
        mapSettingsCopy.targetY = mapSettings.offsetY;
        mapSettingsCopy.enabled = mapSettings.enabled;
        mapSettingsCopy.left = mapSettings.left;
        mapSettingsCopy.level = mapSettings.level;
        mapSettingsCopy.offsetX = mapSettings.offsetX;
        mapSettingsCopy.offsetY = mapSettings.offsetY;
        mapSettingsCopy.originX = mapSettings.originX;
        mapSettingsCopy.originY = mapSettings.originY;
        mapSettingsCopy.title = mapSettings.title;
        mapSettingsCopy.heading = mapSettings.heading;
        mapSettingsCopy.height = mapSettings.height;
        mapSettingsCopy.route = mapSettings.route;
        mapSettingsCopy.source = mapSettings.source;
        mapSettingsCopy.entries = mapSettings.entries;
        mapSettingsCopy.selected = mapSettings.selected;
        mapSettingsCopy.retries = mapSettings.retries;
        mapSettingsCopy.recenter = false;
    }

    /**
     * Despite its name, this returns true only when the screen stack is in sync and its top is a
     * StatusScreen, which is the guidance screen built by createScreen(4).
     */
    public static boolean isTrafficFormShowing() {
        if (ScreenStack.isOutOfSync()) {
            return false;
        } else {
            final GameCanvas screen = (GameCanvas)ScreenStack.peekScreen();
            if (screen instanceof StatusScreen) {
                return true;
            }
        }
        return false;
    }

    public static boolean isIncidentFormShowing() {
        if (ScreenStack.isOutOfSync()) {
            return false;
        } else {
            final GameCanvas screen = (GameCanvas)ScreenStack.peekScreen();
            if (screen.pendingAction == 0x6B) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the top screen when it is the StatusScreen or carries code 105, 106 or 108 (0x69,
     * 0x6A, 0x6C): the route summary, traffic map and traffic list.
     */
    public final void refreshCurrentMenu() {
        final GameCanvas screen = (GameCanvas)ScreenStack.peekScreen();
        if (isTrafficFormShowing() || screen.pendingAction == 0x69 || screen.pendingAction == 0x6A || screen.pendingAction == 0x6C) {
            screen.close();
        }
    }

    public final void showMessage() {
        showForm(false, null, null);
    }

    public final void showNotice(final String s) {
        showForm(false, s, null);
    }

    /**
     * The only wrapper that forces the form, so it still appears while the screen stack is out of
     * sync.
     */
    private void showAlert(final boolean b) {
        showForm(b, null, null);
    }

    /**
     * When the stack is out of sync, the titled image is shown only if forced; otherwise the call
     * does nothing.
     */
    private static void showForm(final boolean b, final String s, final Image image) {
        if (ScreenStack.isOutOfSync() && !b) {
            return;
        }
        BaseScreen.showTitledImage(1, s, image);
    }

    private static void showFormFull(final boolean b, final String s, final Image image, final String s2, final int n, final int n2, final int n3) {
        if (ScreenStack.isOutOfSync() && !b) {
            return;
        }
        BaseScreen.showItem(1, s, image, s2, n, n2, n3);
    }

    /**
     * Picks the text from traffic rule 4: a positive value shows the loading icon with "Loading",
     * anything else shows "Checking Traffic" without an image. The form is forced only when a
     * detail string is given, and openEditRoute passes null, so from there it appears only while
     * the stack is in sync.
     */
    private void showTrafficStatus(final String s, final int n, final int n2, final int n3) {
        final int intValue = RecordCache.getTrafficRuleValue((byte)4);
        final boolean b = s != null;
        boolean b2 = false;
        String s2;
        Image image;
        if (intValue > 0) {
            image = ImageCache.loadResource(Config.resources.loadingIcon);
            s2 = "Loading";
            b2 = b;
        } else {
            s2 = "Checking Traffic";
            image = null;
            b2 = b;
        }

        showFormFull(b2, s2, image, s, n, n2, n3);
    }

    /**
     * When the top screen is a GameCanvas owned by another listener and shows no dialog, this
     * shows the "Going To" info for the start address with an Edit Route option. If a dialog is up
     * it does nothing. In every other case, including this screen's own canvases, it shows the
     * traffic status form instead.
     */
    public final void openEditRoute() {
        final Displayable peekScreen;
        if ((peekScreen = ScreenStack.peekScreen()) instanceof GameCanvas && ((GameCanvas)peekScreen).listener != this) {
            if (((GameCanvas)peekScreen).isDialogShowing()) {
                return;
            }
            String formatAddress;
            final int index;
            // "name@place" is shown as "name, place"
            if ((index = (formatAddress = AppInfo.formatAddress(this.navigationController.startPoint)).indexOf(64)) > 0 && index < formatAddress.length() - 1) {
                formatAddress = String.valueOf(formatAddress.substring(0, index)) + ", " + formatAddress.substring(index + 1);
            }
            BaseScreen.showInfo(1, "Loading", "Going To", formatAddress, "Edit Route", 233, 67, 66);
            return;
        }
        showTrafficStatus(null, -1, -1, -1);
    }

    /**
     * Both helpers act on the current displayable cast to GameCanvas; when nothing is current they
     * do nothing.
     */
    public static void sendCommandToCurrent(final int n) {
        final GameCanvas gameCanvas;
        if ((gameCanvas = (GameCanvas)BaseScreen.currentDisplayable()) != null) {
            gameCanvas.setDialogStyle(n);
        }
    }

    public static void sendDefaultCommandToCurrent() {
        final GameCanvas gameCanvas;
        if ((gameCanvas = (GameCanvas)BaseScreen.currentDisplayable()) != null) {
            gameCanvas.closeDialog();
        }
    }

    /**
     * Factory for screen ids 4 to 11. Each built screen gets pendingAction 100 + id (for example,
     * 5 becomes 105), which handleResult and onCommand read back to know which screen a command
     * came from. Any other id returns null.
     */
    public final Displayable createScreen(final int pendingAction) {
        GameCanvas gameCanvas = null;
        switch (pendingAction) {
            case 9: {
                // Builds the incident detail only when the avoid list's selection indexes into the
                // traffic vector; otherwise control falls into the guidance case below.
                final int selectedIndex = ((PagedListScreen)this.avoidForm).selectedIndex;
                final Vector vector = (Vector)this.navigationController.lookup(RouteNavigator.trafficKey);
                if (selectedIndex >= 0 && vector != null && selectedIndex < vector.size()) {
                    final IncidentScreen incidentScreen = new IncidentScreen();
                    incidentScreen.listener = this;
                    incidentScreen.setLeftCommandId(2);
                    incidentScreen.setRightCommandId(41);
                    incidentScreen.showIncident((IncidentInfo)vector.elementAt(selectedIndex));
                    incidentScreen.pendingAction = 109;
                    AppInfo.handleTipAction(3, "Click Avoid to find a new route that avoids this segment.", incidentScreen);
                    gameCanvas = incidentScreen;
                    break;
                }
            }
            // no valid segment selected: falls through to the route view
            case 4: {
                final StatusScreen statusScreen = this.getGpsForm();
                statusScreen.relayout();
                statusScreen.pendingAction = 104;
                statusScreen.listener = this;
                // Index 0 selects the guidance entry in the plain menu; populateMenu shifts it for
                // the alternate menu.
                this.populateMenu(statusScreen, 0);
                statusScreen.gpsForm.closeOnSelect = true;
                gameCanvas = statusScreen;
                break;
            }
            case 5: {
                final RouteScreen routeScreen = this.getNavigationForm();
                this.populateMenu(routeScreen, 1);
                routeScreen.gpsForm.closeOnSelect = true;
                routeScreen.pendingAction = 105;
                AppInfo.handleTipAction(8, "Press TALK key to hear directions for selected turn.", routeScreen);
                gameCanvas = routeScreen;
                break;
            }
            case 6: {
                final PoiCanvas poiCanvas = this.getTrafficForm();
                poiCanvas.buildUi();
                poiCanvas.gpsForm.clearMenu();
                poiCanvas.setLeftCommandId(2);
                poiCanvas.gpsForm.addMenuItem(this.zoomInLabel, 150);
                poiCanvas.gpsForm.addMenuItem(this.zoomOutLabel, 151);
                // Command 120 toggles traffic, so the label shows the action the next press will
                // take.
                if (!this.trafficShown) {
                    poiCanvas.gpsForm.addMenuItem(this.showTrafficLabel, 120);
                }
                else {
                    poiCanvas.gpsForm.addMenuItem(this.hideTrafficLabel, 120);
                }
                poiCanvas.setRightCommandId(44);
                poiCanvas.gpsForm.defaultIndex = 44;
                // At zoomLevel 0 the first entry (zoom in) has its checked state cleared, and at
                // maxZoomLevel the second (zoom out). rebuildMenu handles the same limits by
                // leaving the entries out.
                if (this.zoomLevel == 0) {
                    poiCanvas.gpsForm.menu.setChecked(0, false);
                }
                if (this.zoomLevel == RouteTuning.maxZoomLevel) {
                    poiCanvas.gpsForm.menu.setChecked(1, false);
                }
                poiCanvas.gpsForm.closeOnSelect = true;
                poiCanvas.pendingAction = 106;
                AppInfo.handleTipAction(4, "View traffic by clicking Options > Show Traffic.", poiCanvas);
                gameCanvas = poiCanvas;
                break;
            }
            case 7: {
                final MenuScreen menuScreen;
                (menuScreen = new MenuScreen()).pendingAction = 107;
                menuScreen.setTitle("I found you on");
                menuScreen.listener = this;
                // One plain row per string under locationsKey. The loop needs this vector to be
                // present when screen 7 is requested, which happens on onCommand 10.
                final Vector vector = (Vector)this.navigationController.lookup(RouteNavigator.locationsKey);
                for (int i = 0; i < vector.size(); ++i) {
                    menuScreen.addPlainRow((String)null, (String)vector.elementAt(i));
                }
                menuScreen.setRightCommandId(4);
                menuScreen.setLeftCommandId(26);
                gameCanvas = menuScreen;
                break;
            }
            case 8: {
                final TrafficInfoForm trafficInfoForm = this.getAvoidForm();
                trafficInfoForm.setLeftCommandId(2);
                trafficInfoForm.setRightCommandId(41);
                trafficInfoForm.pendingAction = 108;
                AppInfo.handleTipAction(9, "Press TALK key to hear incidents for selected segment.", trafficInfoForm);
                gameCanvas = trafficInfoForm;
                break;
            }
            case 10: {
                final SuggestedRouteScreen suggestedRouteScreen = this.getIncidentForm();
                suggestedRouteScreen.setLeftCommandId(43);
                suggestedRouteScreen.setRightCommandId(42);
                suggestedRouteScreen.pendingAction = 110;
                gameCanvas = suggestedRouteScreen;
                break;
            }
            case 11: {
                final GameCanvas detailScreen;
                (detailScreen = AppInfo.createIncidentDetailScreen(this.pendingRouteForm)).pendingAction = 111;
                detailScreen.listener = this;
                gameCanvas = detailScreen;
                break;
            }
            default:
                return gameCanvas;
        }
        return gameCanvas;
    }

    /**
     * With an existing menu, only the selection and page step move; otherwise the menu is built.
     * In routeSelectedMode the index drops by one because the alternate list starts at Route
     * Summary: asking for Route Summary (n = 1) selects index 0. Command 119 is left out when
     * routeType is 7; since it is last in both lists, the other indexes do not shift.
     */
    private void populateMenu(final GameCanvas gameCanvas, final int n) {
        int n2 = n;
        if (this.routeSelectedMode) {
            n2 = n - 1;
        }

        if (gameCanvas.gpsForm.menu != null) {
            gameCanvas.gpsForm.menu.setSelectedIndex(n2);
            gameCanvas.gpsForm.menu.setPageStep(n2);
        } else {
            gameCanvas.gpsForm.clearMenu();
            gameCanvas.setLeftCommandId(26);
            int n3;
            if (this.routeSelectedMode) {
                for (int n4 = 0; n4 < this.menuLabelsAlt.length; ++n4) {
                    n3 = this.menuCommandsAlt[n4];
                    if (this.navigationController.routeType != 7 || n3 != 119) {
                        gameCanvas.gpsForm.addMenuItem(this.menuLabelsAlt[n4], this.menuCommandsAlt[n4]);
                    }
                }
            } else {
                for (int n5 = 0; n5 < 4; ++n5) {
                    n3 = this.menuCommands[n5];
                    if (this.navigationController.routeType != 7 || n3 != 119) {
                        gameCanvas.gpsForm.addMenuItem(this.menuLabels[n5], this.menuCommands[n5]);
                    }
                }
            }
            gameCanvas.gpsForm.menu.setSelectedIndex(n2);
            gameCanvas.gpsForm.menu.setPageStep(n2);
            gameCanvas.setRightCommandId(9);
        }
    }

    /**
     * Rebuilds the traffic map menu for the current zoom. Zoom in is left out at the lower bound,
     * which is minZoomLevel outside preview and defaultZoomLevel in preview. For example, outside
     * preview at minZoomLevel the first condition fails and zoom in is omitted. Zoom out is left
     * out at maxZoomLevel.
     */
    private void rebuildMenu() {
        final PoiCanvas poiCanvas;
        (poiCanvas = this.getTrafficForm()).gpsForm.clearMenu();
        if ((this.navigationController.previewMode || this.zoomLevel != RouteTuning.minZoomLevel) && (!this.navigationController.previewMode || this.zoomLevel != RouteTuning.defaultZoomLevel)) {
            poiCanvas.gpsForm.addMenuItem(this.zoomInLabel, 150);
        }
        if (this.zoomLevel != RouteTuning.maxZoomLevel) {
            poiCanvas.gpsForm.addMenuItem(this.zoomOutLabel, 151);
        }
        if (this.trafficShown) {
            poiCanvas.gpsForm.addMenuItem(this.hideTrafficLabel, 120);
        } else {
            poiCanvas.gpsForm.addMenuItem(this.showTrafficLabel, 120);
        }
    }

    /**
     * gameCanvas is the screen that raised the command; its pendingAction, copied below,
     * identifies which screen it is. The parameter named pendingAction is the command id being
     * dispatched.
     */
    public final void handleResult(final GameCanvas gameCanvas, final int pendingAction) {
        final int pendingAction2 = gameCanvas.pendingAction;
        this.lastInteractionTime = System.currentTimeMillis();
        // Command 38 on the guidance screen resumes listening unless a cancel is pending. On the
        // route summary, traffic map or traffic list while a cancel is pending, it instead hides
        // the toggle and the right soft key.
        if (pendingAction == 38) {
            if (pendingAction2 == 104) {
                if (this.cancelPending) {
                    this.showAlert(true);
                    return;
                }
                if (!this.navigationController.listening) {
                    this.navigationController.listening = true;
                    this.setBacklightTimer(true);
                    if (pendingAction2 != 102) {
                        MapCanvas.getInstance().clearLayers();
                        this.resumeFollowing();
                        this.navigationController.sendDisplayState();
                        this.attachRenderer();
                        if (MapCanvas.getInstance().getOverlay() != this.gpsForm) {
                            this.gpsForm.relayout();
                            this.navigationController.getTrafficDisplay().listener = this.navigationController;
                        }
                    }
                    // A route calculator that was switched off is reactivated here, and that path
                    // returns early.
                    if (this.navigationController.routeCalculator != null && !this.navigationController.routeCalculator.isActive()) {
                        this.navigationController.routeCalculator.setActive(true);
                        return;
                    }
                }
            } else if ((gameCanvas.pendingAction == 105 || gameCanvas.pendingAction == 106 || gameCanvas.pendingAction == 108) && this.cancelPending && gameCanvas.gpsForm != null) {
                gameCanvas.gpsForm.setToggleVisible(false);
                gameCanvas.setRightCommandId(-1);
            }
            return;
        }
        // Every command except 38 drops the route bytes under routeKey, so getIncidentForm can
        // only build a suggested-route screen from a route the navigator stores afterwards.
        if (this.navigationController != null && this.navigationController.lookup(RouteNavigator.routeKey) != null) {
            this.navigationController.remove(RouteNavigator.routeKey);
        }
        // Results from the suggested-route screen: commands 42 or 4 accept the new route and 43
        // refuses it. The screen cache is cleared first either way.
        if (gameCanvas.pendingAction == 110) {
            this.incidentForm = null;
            if (pendingAction == 42 || pendingAction == 4) {
                this.stopNavigation();
                this.navigationController.wakeWaiters();
                this.navigationController.resetPending();
                final Displayable peekScreen;
                if ((peekScreen = ScreenStack.peekScreen()) instanceof GameCanvas) {
                    ((GameCanvas)peekScreen).showDialogIcon = false;
                }
                if (this.routeSelectedMode) {
                    this.navigationController.sendStatus(1); // the preview: the server's route around it, from the preview's origin (206, shown as 68)
                    return;
                }
                this.navigationController.onStatusChange(1);
                this.navigationController.listening = true; // the new route's first fix takes the screens off for guidance (enterNavigation)
                this.routeMode = getDefaultRouteMode(); // also when AVOID came from Route Summary (4), as a new route after a reroute (16, 18)
            } else if (pendingAction == 43) {
                this.navigationController.clearReroute(); // the suggested route is refused: guidance goes on
                this.navigationController.sendQueuedUpdate();
                this.popScreen();
                BaseScreen.syncDisplay();
            }
        }
        switch (pendingAction) {
            // TALK key: plays the selected turn on the route summary, the selected segment on the
            // traffic list or incident screen, and the current instruction anywhere else.
            case -116:
                if (pendingAction2 == 105) {
                    this.navigationController.playSegment(pendingAction2, ((PagedListScreen)this.navigationForm).selectedIndex);
                    return;
                }
                if (pendingAction2 != 108 && pendingAction2 != 109) {
                    this.navigationController.playCurrent();
                    return;
                }
                this.navigationController.playSegment(pendingAction2, ((PagedListScreen)this.avoidForm).selectedIndex);
                return;
            case -114:
            // Resumes listening only while the navigator's mode is 1, 2 or 3.
            case -107:
                if (this.navigationController.mode != 1 && this.navigationController.mode != 2 && this.navigationController.mode != 3) {
                    return;
                }
                this.navigationController.listening = true;
                return;
            // -112 and -114 are the two answers of the exit prompt raised by command 26: the first
            // exits the session, the second falls into the resume path above.
            case -112:
                this.exitNavigation();
                return;
            // Cancels the timeout that onCommand 10 scheduled for the location list, so close()
            // will not pick a road by itself.
            case -109:
                AlarmScheduler.getInstance().cancel(this);
                return;
            case -106:
                this.navigationController.retryRequest();
                return;
            // Back command. On the traffic map and the traffic list, the break leads to
            // restartRouting, but only outside routeSelectedMode; other screens return directly.
            case 2:
                switch (pendingAction2) {
                    case 103:
                    case 104:
                        this.resumeFollowing();
                        return;
                    case 106:
                        this.navigating = false;
                        this.navigationController.clearPreview();
                        this.trafficShown = false;
                        this.goBack();
                        if (!this.routeSelectedMode) {
                            break;
                        }
                        return;
                    case 107:
                        this.parent.onChildResult(this, -2);
                        return;
                    case 108:
                        this.goBack();
                        if (!this.routeSelectedMode) {
                            break;
                        }
                        return;
                    case 109:
                    case 111:
                        this.goBack();
                        BaseScreen.syncDisplay();
                        return;
                    default:
                        return;
                }
                this.restartRouting();
                return;
            case 3: {
                if (pendingAction2 == 107) {
                    return;
                }
                // Traffic on the traffic map is switched off and redrawn before anything else, so
                // the map does not stay in traffic mode.
                if (this.navigating && this.trafficShown) {
                    this.trafficShown = false;
                    TileManager.clearTimed();
                    this.rebuildMenu();
                    this.requestTrafficMap(this.trafficShown);
                }
                if (this.navigationController.finished) {
                    this.exitNavigation();
                    return;
                }
                // After the navigator dispatches its pending work, the new top screen decides the
                // outcome. Integer.MIN_VALUE cancels the route and reports -3 to the parent. The
                // guidance screen outside routeSelectedMode resumes listening. The traffic list
                // sends the queued update. Any other screen cancels the route.
                this.navigationController.dispatchPending();
                final Displayable peekScreen2;
                if ((peekScreen2 = ScreenStack.peekScreen()) instanceof GameCanvas) {
                    final int pendingAction3;
                    if ((pendingAction3 = ((GameCanvas)peekScreen2).pendingAction) == Integer.MIN_VALUE) {
                        this.cancelRoute();
                        this.parent.onChildResult(this, -3);
                        return;
                    }
                    if (pendingAction3 == 104 && !this.routeSelectedMode) {
                        this.navigationController.listening = true;
                        return;
                    }
                    if (pendingAction3 == 108) {
                        this.navigationController.sendQueuedUpdate();
                        return;
                    }
                    this.cancelRoute();
                    return;
                }
                return;
            }
            case 4:
                switch (pendingAction2) {
                    case 105:
                        if (gameCanvas instanceof RouteScreen) {
                            ((RouteScreen)gameCanvas).openMenu();
                        }
                        break;
                    case 107: {
                        AlarmScheduler.getInstance().cancel(this);
                        final MenuScreen menuScreen;
                        // The absolute index of the chosen row is stored under indexKey before
                        // resumeRoute reads it, the same as in submitSelectedIndex.
                        final int absoluteIndex = (menuScreen = (MenuScreen)gameCanvas).getAbsoluteIndex();
                        this.navigationController.put(RouteNavigator.indexKey, new Integer(absoluteIndex));
                        this.navigationController.resumeRoute();
                        return;
                    }
                    case 108:
                        this.showSegmentDetails();
                        return;
                    default:
                        break;
                }
                return;
            case 13:
                this.resumeFollowing();
                return;
            case 26:
                // Choices 18 and 19 map to commands -112 (exit) and -114 (resume), which come back
                // through this method.
                BaseScreen.showPoints("Exit navigation session?", new int[] { 18, 19 }, new int[] { -112, -114 }, false);
                return;
            case 27:
                if (!this.menuVisible) {
                    this.menuVisible = true;
                    this.exitNavigation();
                    return;
                }
                this.navigationController.sendQueuedUpdate();
                return;
            case 36:
                // Command 36 dismisses an open carousel panel first and closes the menu only when
                // no panel is showing.
                if (gameCanvas.listPanel != null && gameCanvas.listPanel.shown) {
                    gameCanvas.listPanel.dismiss();
                    return;
                }
                gameCanvas.closeMenu();
                return;
            case 41: {
                gameCanvas.listPanel = new CarouselPanel("How to reroute?");
                String[] array;
                int[] array2;
                int n;
                // "Avoid Selected" is offered only for a segment ahead of the current one. With
                // selection 5 and current segment 3, the ids are {121, 122}; with selection 2,
                // only {122}, placed at index 0.
                if (((PagedListScreen)this.avoidForm).selectedIndex > this.navigationController.currentSegmentIndex()) {
                    array = new String[] { "Avoid Selected", "Minimize All Delay" };
                    array2 = new int[2];
                    array2[0] = 121;
                    n = 1;
                }
                else {
                    array = new String[] { "Minimize All Delay" };
                    array2 = new int[1];
                    n = 0;
                }
                array2[n] = 122;
                gameCanvas.listPanel.setOptionsIndexed(array, array2);
                gameCanvas.listPanel.listener = gameCanvas;
                gameCanvas.listPanel.show();
                return;
            }
            // Menu commands 114 to 119 each open their view only if that view is not already the
            // caller (104, 105, 106 or 108). The backlight timer is turned on for guidance and off
            // for the summaries.
            case 114:
                if (pendingAction2 != 104) {
                    beginRouting(true);
                }
                this.setBacklightTimer(true);
                return;
            case 115:
                if (pendingAction2 != 105) {
                    openRouteSummary();
                }
                this.setBacklightTimer(false);
                return;
            case 116:
                if (pendingAction2 != 106) {
                    openMapSummary();
                }
                this.setBacklightTimer(false);
                return;
            // Only the alternate menu carries 118; it switches routeMode back to guidance before
            // restarting.
            case 118:
                this.routeMode = getDefaultRouteMode();
                this.restartRouting();
                return;
            case 119:
                if (pendingAction2 != 108) {
                    openTrafficSummary();
                }
                this.setBacklightTimer(false);
                return;
            case 120:
                this.trafficShown = !this.trafficShown;
                this.rebuildMenu();
                this.requestTrafficMap(this.trafficShown);
                // After turning traffic on in the traffic map, the edit-route form appears only if
                // tip 5 was not shown and no reroute has been reported.
                if (this.navigating && this.trafficShown && !AppInfo.handleTipAction(5, null, this.getTrafficForm()) && !this.rerouteRequested) {
                    this.openEditRoute();
                    return;
                }
                return;
            // Avoids the selected segment's road names. In routeSelectedMode the request goes
            // through handleMatch, otherwise through sendTrafficReport. An out-of-range selection
            // does nothing.
            case 121: {
                final int selectedIndex = ((PagedListScreen)this.avoidForm).selectedIndex;
                final Vector vector = (Vector)this.navigationController.lookup(RouteNavigator.trafficKey);
                if (selectedIndex >= 0 && vector != null && selectedIndex < vector.size()) {
                    final IncidentInfo segment = (IncidentInfo)vector.elementAt(selectedIndex);
                    if (this.routeSelectedMode) {
                        this.navigationController.handleMatch(segment.roadNames, gettingRouteText);
                        return;
                    }
                    this.navigationController.sendTrafficReport(true, segment.roadNames, gettingRouteText);
                    return;
                }
                return;
            }
            // Same two paths as 121 but with no road names, so delay is minimised over the whole
            // route; 123 always uses the guidance path.
            case 122:
                if (this.routeSelectedMode) {
                    this.navigationController.handleMatch(null, gettingRouteText);
                    return;
                }
                this.navigationController.sendTrafficReport(true, null, gettingRouteText);
                return;
            case 123:
                this.navigationController.sendTrafficReport(true, null, gettingRouteText);
                return;
            case 150:
                // After the tip check, 150 falls through to 5601, so the menu entry and the key
                // share one zoom-in step.
                if (!this.hintShown) {
                    this.hintShown = AppInfo.handleTipAction(10, "Press '*' to zoom in and '#' to zoom out.", gameCanvas);
                }
            case 5601:
                if (this.navigating) {
                    // On the traffic map the zoom-in step lowers zoomLevel until the bound that
                    // rebuildMenu uses, then rebuilds the menu and redraws.
                    if ((!this.navigationController.previewMode && this.zoomLevel > RouteTuning.minZoomLevel) || (this.navigationController.previewMode && this.zoomLevel > RouteTuning.defaultZoomLevel)) {
                        --this.zoomLevel;
                        this.rebuildMenu();
                        this.requestTrafficMap(this.trafficShown);
                        return;
                    }
                    return;
                }
                else if (this.zoomOffset + this.zoomBase > 0) {
                    --this.zoomOffset;
                    NavState navState;
                    if (this.mapFollowing) {
                        navState = this.mapSettings;
                    } else {
                        navState = this.mapSettingsCopy;
                    }
                    navState.height = RouteTuning.scaleFor(this.zoomBase + this.zoomOffset);
                    if (this.routeMode == 2) {
                        navState.left = this.zoomBase + this.zoomOffset;
                    }
                    this.refreshMap();
                    return;
                }
                return;
            case 151:
                if (!this.hintShown) {
                    this.hintShown = AppInfo.handleTipAction(10, "Press '*' to zoom in and '#' to zoom out.", gameCanvas);
                }
            // 151 falls through the same way into the zoom-out step.
            case 5602:
                if (this.navigating) {
                    if (this.zoomLevel < RouteTuning.maxZoomLevel) {
                        ++this.zoomLevel;
                        this.rebuildMenu();
                        this.requestTrafficMap(this.trafficShown);
                        return;
                    }
                    return;
                }
                else if (this.zoomOffset + this.zoomBase < 4) {
                    ++this.zoomOffset;
                    NavState navState;
                    if (this.mapFollowing) {
                        navState = this.mapSettings;
                    } else {
                        navState = this.mapSettingsCopy;
                    }
                    navState.height = RouteTuning.scaleFor(this.zoomBase + this.zoomOffset);
                    if (this.routeMode == 2) {
                        navState.left = this.zoomBase + this.zoomOffset;
                    }
                    this.refreshMap();
                    return;
                }
                return;
            case 5611: {
                // On the traffic map a pan moves the centre by 10 << zoomLevel units; zoomLevel 3
                // moves 80.
                if (this.navigating) {
                    this.mapCenterX += 10 << this.zoomLevel;
                    this.requestTrafficMap(this.trafficShown);
                    return;
                }
                // On the guidance map the first pan detaches from following. The step is 10 <<
                // (zoomBase + zoomOffset), since shift binds looser than +; with a sum of 2 it is
                // 40, rotated by the current heading through the fixed-point sine and cosine.
                this.startPanning();
                final int heading = this.mapSettingsCopy.heading;
                this.mapSettingsCopy.targetY += (int)FixedMath.scaleBySine(10L << this.zoomBase + this.zoomOffset, heading);
                this.mapSettingsCopy.targetX += (int)FixedMath.scaleByCosine(10L << this.zoomBase + this.zoomOffset, heading);
                this.refreshMap();
                return;
            }
            case 5612: {
                if (this.navigating) {
                    this.mapCenterX -= 10 << this.zoomLevel;
                    this.requestTrafficMap(this.trafficShown);
                    return;
                }
                this.startPanning();
                final int heading = this.mapSettingsCopy.heading;
                this.mapSettingsCopy.targetY -= (int)FixedMath.scaleBySine(10L << this.zoomBase + this.zoomOffset, heading);
                this.mapSettingsCopy.targetX -= (int)FixedMath.scaleByCosine(10L << this.zoomBase + this.zoomOffset, heading);
                this.refreshMap();
                return;
            }
            // 5613 and 5614 move perpendicular to 5611 and 5612: the sine and cosine swap roles,
            // with one sign flipped.
            case 5613: {
                if (this.navigating) {
                    this.mapCenterY -= 10 << this.zoomLevel;
                    this.requestTrafficMap(this.trafficShown);
                    return;
                }
                this.startPanning();
                final int heading = this.mapSettingsCopy.heading;
                this.mapSettingsCopy.targetY -= (int)FixedMath.scaleByCosine(10L << this.zoomBase + this.zoomOffset, heading);
                this.mapSettingsCopy.targetX += (int)FixedMath.scaleBySine(10L << this.zoomBase + this.zoomOffset, heading);
                this.refreshMap();
                return;
            }
            case 5614: {
                if (this.navigating) {
                    this.mapCenterY += 10 << this.zoomLevel;
                    this.requestTrafficMap(this.trafficShown);
                    return;
                }
                this.startPanning();
                final int heading = this.mapSettingsCopy.heading;
                this.mapSettingsCopy.targetY += (int)FixedMath.scaleByCosine(10L << this.zoomBase + this.zoomOffset, heading);
                this.mapSettingsCopy.targetX -= (int)FixedMath.scaleBySine(10L << this.zoomBase + this.zoomOffset, heading);
                this.refreshMap();
                return;
            }
            case 6618: {
                TrafficEvent pendingRouteForm2;
                // Picks the incident nearest the traffic map centre at the current zoom. It opens
                // screen 11 only while traffic is shown and an incident is found.
                if (this.navigating && this.trafficShown && (pendingRouteForm2 = AppInfo.findNearestIncident(this.mapCenterX, this.mapCenterY, this.zoomLevel)) != null) {
                    this.pendingRouteForm = pendingRouteForm2;
                    this.openScreen(11);
                    return;
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Handles events from the tile renderer. 1002 re-enqueues the panned copy while not following,
     * and 1004 does the same unless the traffic map is up. 1005 and 1007 redraw the traffic map,
     * and 1007 also records a reroute. 1008 shows the no-incident alert once, while 1009 only
     * suppresses it; both reach the final statement.
     */
    private void handleMapEvent(final int n) {
        switch (n) {
            case 1000:
                return;
            case 1001:
                if (!this.mapFollowing) {
                    return;
                }
                return;
            case 1002: {
                if (this.mapFollowing) {
                    return;
                }
                MapDataLoader.getInstance().enqueueTask(this.mapSettingsCopy);
                return;
            }
            case 1003:
                return;
            case 1004:
                if (!this.mapFollowing && !this.navigating) {
                    MapDataLoader.getInstance().enqueueTask(this.mapSettingsCopy);
                    return;
                }
                return;
            case 1005:
            case 1007:
                if (this.navigating && n == 1007) {
                    BaseScreen.refreshScreen();
                    this.rerouteRequested = true;
                }
                if (this.navigating) {
                    this.requestTrafficMap(this.trafficShown);
                    return;
                }
                return;
            case 1006:
                return;
            case 1008:
                if (this.navigating && this.trafficShown && this.noIncidentWarningPending) {
                    BaseScreen.showAlertMessage("No traffic incident in this area. Try zooming out by pressing '#'.");
                    break;
                }
                return;
            case 1009:
                if (this.noIncidentWarningPending) {
                    break;
                }
                return;
            default:
                return;
        }
        this.noIncidentWarningPending = false;
    }

    /** The results of the navigator come in as commands. */
    public void handleResult(final Registry source, final int result) {
        this.onCommand(source, result);
    }

    public final void onCommand(final Registry registry, final int n) {
        // A DataListener source means the event came from the tile renderer; every other registry,
        // including null, is treated as a navigator status code.
        if (registry != null && registry instanceof DataListener) {
            this.handleMapEvent(n);
            return;
        }
        switch (n) {
            case -8:
                this.menuVisible = false;
                break;
            case 1: {
                String s;
                // A missing message, or one shorter than 10 characters after trimming, is replaced
                // by the generic text.
                if ((s = (String)this.navigationController.lookup(RouteNavigator.errorMessageKey)) == null || s.trim().length() < 10) {
                    s = "RouteMate cannot generate route at this time. Please try again.[0]";
                }
                BaseScreen.showAlertMessage(s);
                return;
            }
            case 5:
                return;
            case 6:
                this.openEditRoute();
                return;
            case 7:
                this.createScreenAndShow(6);
                BaseScreen.syncDisplay();
                return;
            case 8:
                this.openRouteSummary();
                return;
            case 9: {
                // The weak-signal alert pops up only when the guidance screen is not on top, but
                // the status flag is set on the guidance screen whenever it exists.
                if (!(ScreenStack.peekScreen() instanceof StatusScreen)) {
                    BaseScreen.showAlertMessage("GPS signal weak. Find better sky view.");
                }
                if (this.gpsForm != null) {
                    this.gpsForm.showSignalStatus(true);
                    return;
                }
                break;
            }
            case 10:
                // An open location list is replaced by a new one. The 6000 ms alarm later calls
                // close(), which submits whatever row is selected unless command -109 or a
                // selection cancels it first.
                if (isIncidentFormShowing()) {
                    this.popScreen();
                }
                this.createScreenAndShow(7);
                BaseScreen.syncDisplay();
                AlarmScheduler.getInstance().schedule(this, 6000L);
                return;
            case 11: {
                this.cancelPending = true;
                final GameCanvas screen;
                if ((screen = (GameCanvas)ScreenStack.peekScreen()).gpsForm != null) {
                    screen.gpsForm.setToggleVisible(false);
                    // While a cancel is pending, the right soft key is removed on this screen's
                    // own views; it stays on any other screen.
                    if (screen.pendingAction == 108 || screen.pendingAction == 109 || screen.pendingAction == 106 || screen.pendingAction == 103 || screen.pendingAction == 104 || screen.pendingAction == 105 || screen.pendingAction == 102) {
                        screen.setRightCommandId(-1);
                        return;
                    }
                    break;
                }
                break;
            }
            case 12: {
                this.cancelPending = false;
                final GameCanvas screen;
                (screen = (GameCanvas)ScreenStack.peekScreen()).closeDialog();
                if (screen.gpsForm != null) {
                    screen.gpsForm.setToggleVisible(true);
                    // Restores the right soft key each view had when built: 41 on the traffic
                    // lists, 44 on the traffic map, 9 on the menu-bearing views.
                    if (screen.pendingAction == 108 || screen.pendingAction == 109) {
                        screen.setRightCommandId(41);
                        return;
                    }
                    if (screen.pendingAction == 106) {
                        screen.setRightCommandId(44);
                        return;
                    }
                    if (screen.pendingAction == 103 || screen.pendingAction == 104 || screen.pendingAction == 105 || screen.pendingAction == 102) {
                        screen.setRightCommandId(9);
                        return;
                    }
                    break;
                }
                break;
            }
            case 13:
                if (this.gpsForm != null) {
                    this.gpsForm.showSignalStatus(false);
                    return;
                }
                break;
            case 15:
                this.createScreenAndShow(8);
                BaseScreen.syncDisplay();
                return;
            case 16:
            case 18:
                // A new route arrived. In routeSelectedMode it is shown as a fresh route summary.
                // Otherwise the two screens above guidance are popped and guidance restarts on the
                // new route.
                if (this.routeSelectedMode) {
                    this.navigationForm = null;
                    this.openRouteSummary();
                } else {
                    this.navigationController.listening = true;
                    this.popScreen();
                    this.popScreen();
                    this.routeMode = getDefaultRouteMode();
                    this.restartRouting();
                    this.enterNavigation();
                }
                this.rerouteOffset = 0;
                return;
            case 17:
                BaseScreen.refreshScreen();
                this.createScreenAndShow(10);
                BaseScreen.syncDisplay();
                return;
            case 19:
                BaseScreen.showAlertMessage("RouteMate cannot generate route at this time. Please try again.[1]");
                return;
            case 20:
                this.parent.onChildResult(this, -5);
                this.enterNavigation();
                return;
            default:
                break;
        }
    }

    private void enterNavigation() {
        this.navigationForm = null;
        if (this.autoRouteEnabled) {
            // On the first entry only, the stack indexes are cleared and this screen is
            // re-parented to the nearest MainMenuScreen ancestor (or null), so later onChildResult
            // calls skip the closed screens.
            ScreenStack.clearIndexes();
            // close every screen above the main menu
            while (this.parent != null && !(this.parent instanceof MainMenuScreen)) {
                this.parent.onHide();
                this.parent = this.parent.parent;
            }
        }
        // Only guidance mode 3 resets the stack to the guidance screen; other modes keep the
        // current screens.
        if (this.routeMode == 3) {
            showScreen(4);
        }
        if (this.autoRouteEnabled) {
            AppInfo.handleTipAction(7, "Press TALK key to replay audio.", (GameCanvas)ScreenStack.peekScreen());
            this.autoRouteEnabled = false;
        }
        BaseScreen.syncDisplay();
    }

    /**
     * Lazily builds the guidance screen, starting the map loader with blend weight 1 and relinking
     * the traffic display to the navigator. Exceptions are swallowed, so callers can get null
     * back.
     */
    public final synchronized StatusScreen getGpsForm() {
        if (this.gpsForm == null) {
            try {
                MapDataLoader.getInstance().blendWeight = 1;
                MapDataLoader.getInstance().start();
                this.gpsForm = new StatusScreen();
                this.gpsForm.listener = this;
                this.gpsForm.keyHandler = this;
                this.navigationController.getTrafficDisplay().listener = this.navigationController;
            }
            catch (Exception ex) {}
        }
        return this.gpsForm;
    }

    /**
     * The map loader is started before the traffic map canvas exists. The pendingAction of 6 set
     * here is replaced by 106 in createScreen.
     */
    private synchronized PoiCanvas getTrafficForm() {
        if (this.trafficForm == null) {
            MapDataLoader.getInstance().start();
            this.trafficForm = new PoiCanvas();
            this.trafficForm.listener = this;
            this.trafficForm.pendingAction = 6;
        }
        return this.trafficForm;
    }

    /**
     * Builds a new suggested-route screen on every call in which route bytes exist. Without them
     * it returns whatever was cached, which handleResult nulls after each use.
     */
    private synchronized SuggestedRouteScreen getIncidentForm() {
        final byte[] array = (byte[])this.navigationController.lookup(RouteNavigator.routeKey);
        final int intValue = ((Integer)this.navigationController.lookup(RouteNavigator.distanceKey)).intValue();
        final int[] array2 = (int[])this.navigationController.lookup(RouteNavigator.offsetsKey);
        final TrackSelector trafficDisplay;
        final TrafficEvent[] points = (trafficDisplay = this.navigationController.getTrafficDisplay()).getPoints();
        if (array != null) {
            this.incidentForm = new SuggestedRouteScreen(intValue, array, points, array2);
            this.incidentForm.listener = this;
            this.incidentForm.pendingAction = 10;
        }
        return this.incidentForm;
    }

    /**
     * Copies the traffic vector into an array once. The list stays cached until openTrafficSummary
     * or exitNavigation nulls it, and stays null while no traffic vector exists.
     */
    private synchronized TrafficInfoForm getAvoidForm() {
        final Vector vector;
        if (this.avoidForm == null && (vector = (Vector)this.navigationController.lookup(RouteNavigator.trafficKey)) != null) {
            final IncidentInfo[] array = new IncidentInfo[vector.size()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = (IncidentInfo)vector.elementAt(i);
            }
            this.avoidForm = new TrafficInfoForm(array);
            this.avoidForm.buildItems2();
            this.avoidForm.listener = this;
            this.avoidForm.pendingAction = 8;
        }
        return this.avoidForm;
    }

    /**
     * Returns null when the navigator has no current segment. Travel time comes from the route
     * calculator's transitionCost when a request and a current route exist, and from
     * computeRouteScore otherwise; the same condition supplies the segment index the screen starts
     * on.
     */
    private synchronized RouteScreen getNavigationForm() {
        if (this.navigationForm == null) {
            final RouteLeg currentSegment;
            if ((currentSegment = this.navigationController.getCurrentSegment()) != null) {
                int n = 0;
                if (this.navigationController != null && this.navigationController.routeCalculator != null && this.navigationController.routeCalculator.request != null && this.navigationController.routeCalculator.state.currentRoute != null){
                    n = this.navigationController.routeCalculator.state.currentRoute.segment;
                }

                this.navigationForm = new RouteScreen(currentSegment.segments, n);
                if (this.navigationController.routeCalculator != null && this.navigationController.routeCalculator.request != null && this.navigationController.routeCalculator.state.currentRoute != null) {
                    this.navigationForm.travelTime = this.navigationController.routeCalculator.transitionCost(currentSegment, this.navigationController.routeCalculator.state.currentRoute);
                }
                else {
                    this.navigationForm.travelTime = this.navigationController.computeRouteScore(currentSegment);
                }
                final RouteScreen navigationForm = this.navigationForm;
                navigationForm.destination = String.valueOf(navigationForm.destination) + NavigationScreen.routeNameSuffix;
                this.navigationForm.layoutRoute();
                this.navigationForm.listener = this;
                this.navigationForm.pendingAction = 5;
            }
        }
        return this.navigationForm;
    }

    /**
     * Called with each guidance update. In modes 2 and 3 the line is pushed to the guidance
     * screen, which is created if missing. When mustShow is set, guidance is entered unless the
     * guidance screen is already on top.
     */
    public final void updateRouteProgress(final String text, final String text2, final int distance, final int upcoming, final long n, final String name, final int value, final boolean mustShow, final boolean canShow) {
        this.navigationController.getTrafficDisplay().setDistanceMetric(this.navigationController.routeCalculator.state.currentRoute);
        if (this.routeMode == 2 || this.routeMode == 3) {
            if (this.gpsForm == null) {
                this.getGpsForm();
            }
            this.gpsForm.updateLine(text, name, distance, upcoming, n, this.routeEndOffset + this.rerouteOffset, this.routeStartOffset);
        }
        if (mustShow) {
            final Displayable peekScreen;
            if ((peekScreen = ScreenStack.peekScreen()) instanceof GameCanvas && ((GameCanvas)peekScreen).pendingAction == 104) {
                return;
            }
            this.enterNavigation();
        }
    }

    /**
     * Without a current segment, the top screen only shows a status text. Otherwise listening
     * stops, the mode becomes 4 and the summary is rebuilt from scratch.
     */
    private void openRouteSummary() {
        if (this.navigationController.getCurrentSegment() != null) {
            this.navigationController.listening = false;
            this.routeMode = 4;
            navigationForm = null;
            showRouteSummaryScreen();
        } else {
            final GameCanvas gameCanvas;
            if ((gameCanvas = (GameCanvas)ScreenStack.peekScreen()) != null) {
                gameCanvas.showStatusText("Sorry, can not get the route, please try later.");
            }
        }
    }

    /**
     * Releases the view-specific resources of each known screen type; any other GameCanvas is
     * closed instead.
     */
    private static void stopScreen(final GameCanvas gameCanvas) {
        if (gameCanvas != null) {
            if (gameCanvas instanceof StatusScreen) {
                ((StatusScreen)gameCanvas).stopUpdates();
            }
            else if (gameCanvas instanceof RouteScreen) {
                ((RouteScreen)gameCanvas).releaseRoute();
            }
            else if (gameCanvas instanceof PoiCanvas) {
                ((PoiCanvas)gameCanvas).releaseMap();
            }
            else if (gameCanvas instanceof TrafficInfoForm) {
                ((TrafficInfoForm)gameCanvas).releaseList();
            }
            else {
                gameCanvas.close();
            }
        }
    }

    /**
     * The first request passes the value navigating had before this call as the traffic flag, so
     * entering from guidance draws the map without traffic; only then does navigating become true
     * and the canvas appear.
     */
    public final void showTrafficMap() {
        MapCanvas.getInstance().clearLayers();
        requestTrafficMap(navigating);
        navigating = true;
        createScreenAndShow(6);
        BaseScreen.syncDisplay();
    }

    /**
     * Centres on the destination in routeSelectedMode and on the followed view otherwise. It
     * starts at maximum zoom, stops the current screen, then pauses navigation and shows the
     * preview.
     */
    private void openMapSummary() {
        attachRenderer();
        this.navigationController.listening = false;
        if (this.routeSelectedMode) {
            mapCenterX = this.navigationController.endPoint.latitude;
            mapCenterY = this.navigationController.endPoint.longitude;
        } else {
            mapCenterX = this.mapSettings.offsetX;
            mapCenterY = this.mapSettings.offsetY;
        }
        zoomLevel = RouteTuning.maxZoomLevel;
        stopScreen((GameCanvas)BaseScreen.currentDisplayable());
        this.navigationController.pauseNavigation();
        this.navigationController.showPreview();
    }

    /**
     * The cached list is dropped so the next summary is built from the data this request brings.
     */
    private void openTrafficSummary() {
        this.navigationController.listening = false;
        avoidForm = null;
        this.navigationController.requestTrafficSummary(this.routeSelectedMode);
    }

    private void showSegmentDetails() {
        createScreenAndShow(9);
        BaseScreen.syncDisplay();
    }

    private void showRouteSummaryScreen() {
        this.navigationController.resetPending();
        showScreen(5);
        BaseScreen.syncDisplay();
    }

    /**
     * Only the first pan after following snapshots the view, sets the left soft key to 13 (which
     * returns to following) and pauses the menu session.
     */
    private void startPanning() {
        navigationForm = null;
        if (mapFollowing) {
            mapFollowing = false;
            copyMapSettings();
            ((GameCanvas)getGpsForm()).setLeftCommandId(13);
            if (((GameCanvas)getGpsForm()).gpsForm != null) {
                ((GameCanvas)getGpsForm()).gpsForm.pauseSession();
            }
        }
    }

    /**
     * Reverses startPanning: the left key goes back to 26 (the exit prompt) and the followed view
     * is flagged to recenter.
     */
    public final void resumeFollowing() {
        if (!this.mapFollowing) {
            this.mapFollowing = true;
            ((GameCanvas)this.getGpsForm()).setLeftCommandId(26);
            if (((GameCanvas)this.getGpsForm()).gpsForm != null) {
                ((GameCanvas)this.getGpsForm()).gpsForm.pauseSession();
            }
            this.mapSettings.recenter = true;
        }
    }

    /**
     * true selects guidance mode 3 with screen 4, false mode 2 with screen 3. zoomOffset returns
     * to 0 each time. If the navigator has no route for that mode, the current screen is stopped
     * and nothing is shown.
     */
    private void beginRouting(final boolean b) {
        this.navigationController.listening = true;
        resumeFollowing();
        routeMode = (byte)(b ? 3 : 2);
        zoomOffset = 0;
        if (this.navigationController.isRouteAvailable(b)) {
            this.navigationForm = null;
            showScreen(b ? 4 : 3);
            BaseScreen.syncDisplay();
        }
        else {
            stopScreen((GameCanvas)BaseScreen.currentDisplayable());
        }
    }

    /** Navigable: the keys pressed on the guidance screen (see onKeyPressed). */
    public final void onIndexChanged(final int keyCode) {
        onKeyPressed(keyCode);
    }

    public final void onKeyPressed(final int keyCode) {
        // Key code 48 selects an alternative route only when the navigator has one; the key still
        // goes on into the sequence check.
        if (keyCode == 48 && this.navigationController.hasAlternativeRoutes()) {
            this.navigationController.selectAlternative(false, null);
        }
        // the key following the sequence 8-5-8 triggers one extra action
        if (this.keySequenceMatched) {
            this.keySequenceMatched = false;
            // After a match, 53 switches the route calculator off and reports status 1, and 56
            // toggles its labels. Any other key, or a missing calculator, only consumes the match.
            if (keyCode == 53) {
                if (this.navigationController.routeCalculator != null) {
                    this.navigationController.routeCalculator.setActive(false);
                    this.navigationController.notifyStatus(1);
                    return;
                }
            }
            else if (keyCode == 56 && this.navigationController.routeCalculator != null) {
                this.navigationController.routeCalculator.labelsEnabled = !this.navigationController.routeCalculator.labelsEnabled;
            }
            return;
        }
        int nextIndex;
        // The 3000 ms window is measured from the first key of the sequence, not the previous one:
        // 8 at 0 s, 5 at 1 s and 8 at 2.5 s match, but a final 8 at 3.5 s resets the index. A
        // wrong key resets to 0 without being tried as a new start, so 8, 8, 5, 8 does not match.
        if (keyCode == NavigationScreen.keyCodeSequence[this.keySequenceIndex]) {
            if (this.keySequenceIndex == 0) {
                this.lastKeyTime = System.currentTimeMillis();
                nextIndex = this.keySequenceIndex + 1;
            }
            else if (System.currentTimeMillis() - this.lastKeyTime <= 3000L) {
                nextIndex = this.keySequenceIndex + 1;
            }
            else {
                nextIndex = 0;
            }
        }
        else {
            nextIndex = 0;
        }
        this.keySequenceIndex = nextIndex;
        if (this.keySequenceIndex >= NavigationScreen.keyCodeSequence.length) {
            this.keySequenceIndex = 0;
            this.keySequenceMatched = true;
        }
    }

    /**
     * Becomes the tile renderer's listener when the renderer is a DataListener, so its events
     * reach handleMapEvent; other renderer types are left alone.
     */
    private void attachRenderer() {
        if (MapDataLoader.getInstance().tileRenderer instanceof DataListener) {
            final DataListener dataListener;
            (dataListener = (DataListener)MapDataLoader.getInstance().tileRenderer).setListener(this);
        }
    }

    /**
     * Unregisters from the renderer and releases it; stopNavigation and exitNavigation call this
     * before stopping the navigator.
     */
    private static void detachRenderer() {
        if (MapDataLoader.getInstance().tileRenderer instanceof DataListener) {
            final DataListener dataListener;
            (dataListener = (DataListener)MapDataLoader.getInstance().tileRenderer).setListener((BaseScreen)null);
            dataListener.release();
        }
    }

    /**
     * The source is the preview segment in preview mode, otherwise the current segment below zoom
     * 7 and the guidance source from 7 up. zoomLevel 5 outside preview draws the current segment.
     */
    public final void requestTrafficMap(final boolean b) {
        enqueueRoute(navigationController.previewMode ? navigationController.previewSegment
                     : (zoomLevel < 7 ? navigationController.currentSegment : navigationController.guidance), b);
    }

    /**
     * Each call enqueues a new north-up NavState centred on mapCenterX/Y. Its targets equal its
     * offsets, so the view jumps rather than moving. loaded carries the traffic flag, and locked
     * follows preview mode.
     */
    private void enqueueRoute(final SatelliteSource source, final boolean dirty) {
        final NavState navState = new NavState();
        navState.left = zoomLevel;
        navState.level = 10;
        navState.originX = navigationController.startPoint.latitude;
        navState.originY = navigationController.startPoint.longitude;
        navState.heading = 0;
        navState.source = source;
        navState.retries = mapSettings.retries;
        navState.offsetX = mapCenterX;
        navState.offsetY = mapCenterY;
        navState.ready = true;
        navState.targetX = navState.offsetX;
        navState.targetY = navState.offsetY;
        if (this.mapSettings != null) {
            navState.paused = true;
            navState.gridStep = this.mapSettings.gridStep;
            navState.cursor = this.mapSettings.cursor;
        }
        navState.enabled = false;
        navState.dirty = true;
        navState.loaded = dirty;
        navState.locked = this.navigationController.previewMode;
        MapDataLoader.getInstance().enqueueTask(navState);
    }

    /**
     * Redraws in three ways: the traffic map while navigating, the followed view while following,
     * and otherwise the panned copy moved to its targets. Exceptions from the loader are
     * swallowed.
     */
    private void refreshMap() {
        try {
            if (this.navigating) {
                this.requestTrafficMap(this.navigating);
            } else if (this.mapFollowing) {
                MapDataLoader.getInstance().enqueueTask(this.mapSettings);
            } else {
                this.mapSettingsCopy.paused = true;
                this.mapSettingsCopy.gridStep = this.mapSettings.gridStep;
                this.mapSettingsCopy.cursor = this.mapSettings.cursor;
                this.mapSettingsCopy.offsetX = this.mapSettingsCopy.targetX;
                this.mapSettingsCopy.offsetY = this.mapSettingsCopy.targetY;
                MapDataLoader.getInstance().enqueueTask(this.mapSettingsCopy);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Acts only when a MenuScreen is on top; the chosen absolute row goes under indexKey before
     * resumeRoute reads it.
     */
    public final void submitSelectedIndex() {
        final GameCanvas gameCanvas;
        if ((gameCanvas = (GameCanvas)ScreenStack.peekScreen()) instanceof MenuScreen) {
            this.navigationController.put(RouteNavigator.indexKey, new Integer(((MenuScreen)gameCanvas).getAbsoluteIndex()));
            this.navigationController.resumeRoute();
        }
    }

    /**
     * Stops guidance but keeps the navigator and the cached screens, so routing can restart;
     * exitNavigation goes further.
     */
    public final void stopNavigation() {
        ActivityMonitor.getInstance().setKeepAlive(false);
        setBacklightTimer(false);
        scheduleRefresh(-1, -1);
        detachRenderer();
        this.navigationController.stop();
    }

    /**
     * Final teardown: the navigator is woken, stopped and released, then nulled along with every
     * cached screen and both timer pairs, and the parent gets -4.
     */
    private void exitNavigation() {
        ActivityMonitor.getInstance().setKeepAlive(false);
        setBacklightTimer(false);
        scheduleRefresh(-1, -1);
        detachRenderer();
        this.navigationController.wakeWaiters();
        this.navigationController.stop();
        ProfileHolder.getInstance().clear();
        this.navigationController.stopRouteUpdater();
        this.navigationController.release();
        this.navigationController = null;
        this.navigationForm = null;
        this.avoidForm = null;
        this.trafficForm = null;
        this.incidentForm = null;
        this.gpsForm = null;
        if (this.lightTimer != null) {
            this.lightTimer.cancel();
            this.lightTimer = null;
        }
        if (this.lightTask != null) {
            this.lightTask.cancel();
            this.lightTask = null;
        }
        MapCanvas.getInstance().clearLayers();
        this.parent.onChildResult(this, -4);
    }

    public final void onTick(final long n) {
    }

    /** Waiter: the "I found you on" list timed out, so the road selected in it is taken. */
    public final void close() {
        submitSelectedIndex();
    }

    public final void sleepFor(final long n) {
        onTick(n);
    }

    /** Traffic rule values from the server: refresh period and first delay, in seconds. They come with a new route
     *  (RouteNavigator.applyRouteResult) at the same time as the route engine of the first route is made in another
     *  task (toggleRetry2); the refresh is for that engine: it is waited for. */
    public final void setTrafficRules(final int period, final int delay) {
        // scheduleRefresh returns without a route calculator, so this polls up to 50 times at 100
        // ms, about 5 s, for the calculator built by the other task.
        for (int i = 0; i < 50 && this.navigationController.routeCalculator == null; i++) {
            FixedMath.sleepQuietly(100);
        }
        scheduleRefresh(period, delay);
    }

    /** Called in turn by the route updater while the traffic map shows: redraws it with and without traffic. */
    public final void setRetryEnabled(final boolean withTraffic) {
        requestTrafficMap(withTraffic);
    }

    private void createScreenAndShow(final int screenId) {
        addScreen(screenId);
    }

    private void showScreen(final int screenId) {
        resetStackTo(screenId);
    }

    /**
     * Always cancels the previous timer and task first. When b is true, the task runs now and then
     * every 30000 ms, each time setting light 0 to level 90 through DeviceControl. Any Throwable
     * leaves both fields null, so the next call starts clean.
     */
    private synchronized void setBacklightTimer(final boolean b) {
        try {
            if (this.lightTask != null) {
                this.lightTask.cancel();
            }
            if (this.lightTimer != null) {
                this.lightTimer.cancel();
            }
            this.lightTask = null;
            this.lightTimer = null;
            if (b) {
                this.lightTimer = new Timer();
                this.lightTask = new TimerTask() {
                    {
                        GpsFacade.getInstance();
                    }

                    public final void run() {
                        DeviceControl.setLights(0, 90);
                    }
                };
                this.lightTimer.schedule(this.lightTask, new Date(), 30000L);
            }
        }
        catch (Throwable t) {
            this.lightTask = null;
            this.lightTimer = null;
        }
    }

    /**
     * n is the period and n2 the first delay, both in seconds: (60, 10) runs the first refresh
     * after 10000 ms, then every 60000 ms. Cancelling comes before the calculator check, so (-1,
     * -1) always stops the timer. The traffic display is reset only when the calculator is active
     * and n <= 0.
     */
    public final synchronized void scheduleRefresh(final int n, final int n2) {
        try {
            if (this.refreshTask != null) {
                this.refreshTask.cancel();
            }
            if (this.refreshTimer != null) {
                this.refreshTimer.cancel();
            }
            this.refreshTask = null;
            this.refreshTimer = null;
            if (this.navigationController.routeCalculator == null || !this.navigationController.routeCalculator.isActive()) {
                return;
            }
            if (n <= 0) {
                this.navigationController.getTrafficDisplay().reset();
                return;
            }
            this.refreshTimer = new Timer();
            this.refreshTask = new TimerTask() {
                public final void run() {
                    NavigationScreen.this.navigationController.requestRefresh();
                }
            };
            this.refreshTimer.schedule(this.refreshTask, n2 * 1000, n * 1000);
        }
        catch (Throwable t) {
            this.refreshTask = null;
            this.refreshTimer = null;
        }
    }

    private void restartRouting() {
        this.navigating = false;
        // The route summary mode reopens the summary and skips the renderer, backlight and
        // listening steps below.
        if (this.routeMode == 4) {
            this.openRouteSummary();
            return;
        }
        this.attachRenderer();
        switch (this.routeMode) {
            case 2: {
                this.beginRouting(false);
                break;
            }
            case 3: {
                this.beginRouting(true);
                break;
            }
            default:
                break;
        }
        this.setBacklightTimer(true);
        this.navigationController.listening = true;
    }

    /**
     * suppressUpdate is set before stopping, and routeSelectedMode is cleared; the navigator and
     * screens are kept for reuse.
     */
    public final void cancelRoute() {
        this.navigationController.suppressUpdate = true;
        this.routeSelectedMode = false;
        this.stopNavigation();
        this.navigationController.stopRouteUpdater();
    }

    /**
     * Guidance mode 3 is the mode every restart path in this class returns to.
     */
    private static byte getDefaultRouteMode() {
        return 3;
    }
}
