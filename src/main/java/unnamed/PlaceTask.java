package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * The Maps &amp; Traffic controller: shows the map screen (KeyNavScreen with the shared MapCanvas)
 * around the current location, following the GPS (MODE_PRIMARY), or around a chosen place
 * (MODE_SECONDARY, FOR_VIEW for a search result). A GpsTracker moves the map; the arrow keys
 * pan, '*' and '#' zoom, '1' shows the traffic incident nearest the map's centre. GO picks
 * another place to show (RouteEntryScreen mode 4).
 */
public final class PlaceTask extends BaseScreen {

    public static final int MODE_PRIMARY = 0;
    public static final int MODE_SECONDARY = 1;
    public static final int FOR_VIEW = 2;

    /** Shows the raster map (with traffic) instead of the drawn one while following the GPS. */
    public static boolean useFallback = false;

    /** Whether the map screen is shown: the tracker refreshes the map only then. */
    public boolean navigating;
    /** When the user last moved the map; the tracker goes back to the GPS 15 s later. */
    public long lastUpdate;

    private int mode;
    private GpsTracker tracker;
    private TrafficEvent incident;
    private RouteEntryScreen chooser;

    public PlaceTask(BaseScreen parent, int mode) {
        super(parent);
        this.mode = mode;
    }

    /** Shows the map around the current location and follows the GPS. */
    public final void open() {
        TrafficSample fix = RecordCache.getCurrentFix();
        stopTracker();
        if (fix != null) {
            tracker = new GpsTracker(this, fix.stationId, fix.direction, GpsTracker.MODE_TRACK);
        } else {
            tracker = new GpsTracker(this, 0, 0, GpsTracker.MODE_TRACK);
        }
        showMap();
        if (fix == null) {
            BaseScreen.showMessage(BaseScreen.gpsWeakMessage());
        }
    }

    /** Shows the map around the place. */
    public final void run(Address place) {
        stopTracker();
        tracker = new GpsTracker(this, place, place.latitude, place.longitude);
        showMap();
    }

    /** Shows the map around a search result. */
    public final void start(Address place) {
        run(place);
    }

    private void showMap() {
        navigating = true;
        if (ScreenStack.peekScreen() instanceof KeyNavScreen && pushCount > 0) {
            syncDisplay();
        } else {
            pushScreen(1);
        }
        tracker.sendUpdate();
    }

    private void stopTracker() {
        if (tracker != null) {
            tracker.stop();
            tracker = null;
        }
    }

    public final Displayable createScreen(int screenId) {
        GameCanvas screen = null;
        switch (screenId) {
            case 1: {
                MapDataLoader.getInstance().start();
                KeyNavScreen map = new KeyNavScreen();
                map.setTitle("Maps & Traffic");
                map.setLeftCommandId(mode == MODE_PRIMARY ? 26 : 2);
                map.setRightCommandId(mode == FOR_VIEW ? -1 : 4);
                map.setCursorVisible(true);
                screen = map;
                break;
            }
            case 2:
                screen = AppInfo.createIncidentDetailScreen(incident);
                screen.setLeftCommandId(2);
                break;
            default:
                return null;
        }
        screen.listener = this;
        screen.pendingAction = screenId;
        return screen;
    }

    public final void handleResult(GameCanvas screen, int result) {
        super.handleResult(screen, result);
        if (screen.pendingAction == 2) {
            if (result == 2) {
                goBack();
            }
            return;
        }
        if (result >= 5611 && result <= 5614) { // the user moves the map
            lastUpdate = System.currentTimeMillis();
        }
        switch (result) {
            case 26:
                shutdown();
                parent.onChildResult(this, -4);
                break;
            case 2:
                if (mode == MODE_PRIMARY) {
                    shutdown();
                    parent.onChildResult(this, -4);
                } else {
                    stopTracker();
                    navigating = false;
                    goBack();
                }
                break;
            case 4:
                navigating = false;
                chooser = new RouteEntryScreen(this, 4);
                chooser.open();
                break;
            case 5611:
                tracker.moveNorth();
                break;
            case 5612:
                tracker.moveSouth();
                break;
            case 5613:
                tracker.moveWest();
                break;
            case 5614:
                tracker.moveEast();
                break;
            // '*' zooms in: the tracker's zoomOut lowers its zoom level (a smaller map scale)
            case 5601:
                tracker.zoomOut();
                break;
            case 5602:
                tracker.zoomIn();
                break;
            case 101:
                incident = tracker.getPositionRecord();
                if (incident != null) {
                    pushScreen(2);
                } else {
                    screen.showMessage("No traffic incident in this area. Try zooming out by pressing '#'.");
                }
                break;
            default:
                break;
        }
    }

    public final void onChildResult(BaseScreen child, int result) {
        if (child == tracker) {
            // the GPS was lost (1) or is back (2)
            GameCanvas map = (GameCanvas) ScreenStack.peekScreen();
            if (result == 1 && map instanceof KeyNavScreen) {
                map.showMessage(BaseScreen.gpsWeakMessage());
            } else if (result == 2 && map instanceof KeyNavScreen) {
                map.closeMenu();
            }
            return;
        }
        if (result == -4) {
            shutdown();
            parent.onChildResult(this, -4);
            return;
        }
        if (result == 219 && child == chooser) {
            // another place was picked; none means the current location
            Address place = chooser.pendingAddress;
            ScreenStack.popRange(ScreenStack.getScreenIndex(chooser), ScreenStack.screenCount() - 1);
            ScreenStack.forget(chooser);
            chooser.onHidden();
            chooser = null;
            if (place == null) {
                mode = MODE_PRIMARY;
                open();
            } else {
                if (mode == MODE_PRIMARY) {
                    mode = MODE_SECONDARY;
                }
                run(place);
            }
        } else if (result == -2) {
            navigating = true;
        }
    }

    /** Stops following the GPS and clears the map. */
    public final void onHidden() {
        navigating = false;
        stopTracker();
        MapCanvas.getInstance().clearLayers();
    }

    private void shutdown() {
        onHidden();
        clearStack();
    }
}
