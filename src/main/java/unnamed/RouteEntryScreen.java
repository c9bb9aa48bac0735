/*
 * Runs a multi-step location picker. The mode passed to the constructor decides the first step: a
 * place search, a favorites chooser, a place task, or a menu of ways to give a location (GPS fix,
 * favorites, typed address, intersection, city, search, airport). Each step is a MenuScreen made
 * by createScreen under a screen id kept in pendingAction, and handleResult(GameCanvas,int)
 * dispatches its commands on that id. Look-ups run through the DataStore, a SearchThread for
 * type-ahead suggestions and an ActionWaiter for GPS, and their answers come back through
 * handleResult(Registry,int), process and onSuggestionsUpdated. Steps pass values to each other as
 * DataStore entries under the static key objects. A finished pick either starts a route request,
 * rebuilds the Directions summary, or goes to the parent as result 219 with pendingAddress and
 * pendingPlace set first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Receives callbacks from several sources: its own MenuScreens (handleResult), the call Form
 * (commandAction), the DataStore (onCommand), the SearchThread (onSuggestionsUpdated with a result
 * type), the GPS ActionWaiter (process(Vector), finish) and the alarm countdown (sleepFor, close).
 * Most of its state is instance fields that these callbacks read and change, so the order of
 * callbacks matters.
 */
public final class RouteEntryScreen extends BaseScreen implements CommandListener, Waiter, Task, ValueListener {
    /**
     * Sized to half the length of the table string, so each slot holds one two-letter code. The
     * static initializer fills it, and isValidState compares entries against it exactly.
     */
    public static String[] stateCodes = new String["ABBCMBNBNLNTNSNUONPEQCSKYTALAKAZARCACOCTDEDCFLGAHIIDILINIAKSKYLAMEMDMAMIMNMSMOMTNENVNHNJNMNYNCNDOHOKORPAPRRISCSDTNTXUTVIVTVAWAWVWIWY".length() / 2];
    /**
     * Indexed by mode. Gives the first index into RecordCache.menuNames that the -110 menu lists.
     * For example, mode 0 starts at 2, so menu names 0 and 1 are left out of that menu.
     */
    private byte[] menuOrder = {2, 1, 1, 0, 1, 1, 1};
    /**
     * Indexed by mode. Used as the title of the -110 menu and as the label of the mode's own
     * action entry on the confirm screen (20) and the detail screen (27).
     */
    public String[] menuTitles = {"Drive To", "Drive From", "Search Near", "Drive To", "Maps & Traffic", "Select Address", "Select Address"};
    /**
     * Indexed by mode, in step with menuTitles. Gives the command id of that action entry. Mode 0
     * gives 0xcf = 207 (drive to), mode 1 gives 0xd2 = 210 (set as origin), mode 2 and mode 6 give
     * 0xdb = 219 (hand to parent), and mode 4 gives 0xd1 = 209 (map). These are the ids that case
     * 20 and detailCommand handle.
     */
    public int[] menuCommandIds = {0xcf, 0xd2, 0xdb, 0xcf, 0xd1, 0, 0xdb, 0xcf};
    /**
     * These keys carry no data. Each is a distinct new Object, so it works as an identity key into
     * the DataStore. One step stores a value under a key, and a later step or a rebuilt screen
     * looks it up with the same key.
     */
    public static Object addressKey;
    public static Object cityKey;
    public static Object resultsKey;
    public static Object pendingKey;
    public static Object routeStyleKey;
    public static Object originKey;
    public static Object destinationKey;
    public static Object routeKey;
    public static Object routeDataKey;
    public static Object selectedKey;
    public static Object selectionListKey;
    public static Object selectionIndexKey;
    public static Object selectionCountKey;
    public static Object callNumberKey;
    public static Object messageKey;
    public static Object cityQueryKey;
    public static Object stateQueryKey;
    public static Object multipleCitiesKey;
    public static Object streetFieldKey;
    public static Object cityFieldKey;
    public static Object stateFieldKey;
    public static Object zipFieldKey;
    public static Object cityCheckKey;
    public static Object stateCheckKey;
    public static Object zipCheckKey;
    public static Object fieldFlagKey;
    public static Object intersectionStreet1Key;
    public static Object intersectionStreet2Key;
    public static Object intersectionCityKey;
    public static Object intersectionStateKey;
    public static Object intersectionZipKey;
    public static Object intersectionCityCheckKey;
    public static Object intersectionStateCheckKey;
    public static Object intersectionZipCheckKey;
    public static Object intersectionFlagKey;
    public static Object cityEntryKey;
    public static Object stateEntryKey;
    public static Object selectedPlaceKey;
    public static Object selectedPlaceAltKey;
    /**
     * Holds the FavoritesScreen that reported result 0. Delete confirmation (-112) in
     * detailCommand reports back to it with result 1, so it must be set before a favorite's detail
     * screen can delete.
     */
    public FavoritesScreen pendingChooser;
    /**
     * Each instance gets its own store. The Edit Route path copies the route entries into a
     * child's store one key at a time.
     */
    public DataStore dataStore;
    /**
     * True when the current pick is a PlaceRecord stored under selectedKey: a search result, or a
     * favorite of type 0 or 2. False for plain addresses. openSelected, openMap, detailCommand and
     * the call form all branch on it.
     */
    private boolean usingSavedPlace = false;
    /**
     * True only for mode 11. It hides the mode action entry on screen 20, and it sends favorites
     * straight to the map instead of through the mode switch.
     */
    private boolean intersectionMode = false;
    public int mode;
    /**
     * The Vector currently listed on screen 15, 18 or 33. A row with command id 100+i picks
     * element i.
     */
    private Vector resultList;
    public MenuScreen screen;
    /**
     * The latest suggestion list from the SearchThread. The city prompt holds Address elements and
     * the state prompt holds Strings. handleCityListCommand indexes it with the side bar's saved
     * cursor.
     */
    public Vector candidates;
    /**
     * A single search worker that is reused while it lives. It is stopped and set to null whenever
     * a prompt is left or an address is submitted, so a late suggestion does not land on the wrong
     * screen.
     */
    private SearchThread geocodeWorker;
    /**
     * The suggestion side bar of the prompt now shown. process writes suggestion lines into it.
     */
    private MessagePanel suggestionList;
    public int pendingStep;
    /**
     * The NavigationScreen of the latest route request. Result 67 forwards to it, and results 66
     * and 233 cancel it.
     */
    public NavigationScreen routeRequest;
    public PlaceTask placeTask;
    public SearchController2 reviewTask;
    public static Command callCommand;
    public static Command backCommand;
    /**
     * With pendingPlace, this is what the parent reads after result 219. Both must be set before
     * onChildResult(this,219) is called.
     */
    public Address pendingAddress = null;
    public Favorite pendingPlace = null;
    /**
     * Records whether the street text already holds a space, so the input mode is switched only
     * when that changes: mode 1 before the first space, mode 3 after it.
     */
    private boolean spaceInQuery;
    /**
     * Chooses the prompt title in showCityPrompt ("City" or "Address"). submitQuery sets it true
     * only from the city screen 13.
     */
    private boolean cityMode;
    /**
     * Carried from submitQuery into showCityPrompt. It tells whether suggestions were on for the
     * field that opened the prompt.
     */
    private boolean promptFlag;
    /**
     * The last whole second written into the countdown label. It keeps sleepFor from rebuilding
     * the label on every tick.
     */
    private int lastTickSecond;
    /**
     * The text last sent for suggestions. A text-change event (-100) whose text equals it is
     * ignored, so the same query is not repeated.
     */
    private String lastQuery;
    /**
     * Passed to dataStore.setFlag when an address is submitted. It is set true once a city came
     * from a list (screen 33 or a city suggestion) and false again after the user edits city or
     * state.
     */
    private boolean autoSelectOnly = false;
    public static String callMessage;
    /**
     * The cursor position for the prompt field. submitQuery sets it to the typed text's length on
     * 1008, or to the field cursor otherwise.
     */
    private int queryLength;
    /**
     * With currentQueryLength, this detects that the street text grew by exactly one character.
     * Completion runs only then, so deleting or pasting text does not trigger a suggestion.
     */
    private int lastQueryLength;
    private int currentQueryLength;
    /**
     * Does the same job as the two street lengths, but for the intersection street fields in
     * autoFillCity.
     */
    private int lastCityLength;
    private int currentCityLength;
    /**
     * Used on the airport screen. It is true after a suggestion was picked (-101), so Done
     * searches by code; typing sets it false, so Done fetches by the free text.
     */
    private boolean citySearchMode = false;
    /**
     * The GPS wait worker. Every exit path sets its cancelled flag and drops it, and the GPS
     * callbacks return at once when it is null, so a late fix after leaving is ignored.
     */
    private ActionWaiter gpsWorker;
    /**
     * Records how the detail screen (27) was reached. openSelected and detailCommand branch on it:
     * 0 is a search-result list with paging, 1 is a favorite opened from the chooser, 3 is an
     * airport or typed place. Values 2, 4, 5 and 6 are also handled there.
     */
    public int pickType = 3;

    static {
        // Slot i takes characters 2i and 2i+1, since i << 1 is 2*i. For example, i = 1 takes
        // characters 2 and 3, which are "BC".
        String stateCodeTable = "ABBCMBNBNLNTNSNUONPEQCSKYTALAKAZARCACOCTDEDCFLGAHIIDILINIAKSKYLAMEMDMAMIMNMSMOMTNENVNHNJNMNYNCNDOHOKORPAPRRISCSDTNTXUTVIVTVAWAWVWIWY";
        for (int i = 0; i < stateCodes.length; i++) {
            stateCodes[i] = stateCodeTable.substring(i << 1, (i << 1) + 2);
        }
        addressKey = new Object();
        cityKey = new Object();
        resultsKey = new Object();
        pendingKey = new Object();
        new Object();
        routeStyleKey = new Object();
        originKey = new Object();
        destinationKey = new Object();
        routeKey = new Object();
        routeDataKey = new Object();
        selectedKey = new Object();
        selectionListKey = new Object();
        selectionIndexKey = new Object();
        selectionCountKey = new Object();
        callNumberKey = new Object();
        new Object();
        messageKey = new Object();
        cityQueryKey = new Object();
        stateQueryKey = new Object();
        multipleCitiesKey = new Object();
        streetFieldKey = new Object();
        cityFieldKey = new Object();
        stateFieldKey = new Object();
        zipFieldKey = new Object();
        cityCheckKey = new Object();
        stateCheckKey = new Object();
        zipCheckKey = new Object();
        fieldFlagKey = new Object();
        intersectionStreet1Key = new Object();
        intersectionStreet2Key = new Object();
        intersectionCityKey = new Object();
        intersectionStateKey = new Object();
        intersectionZipKey = new Object();
        intersectionCityCheckKey = new Object();
        intersectionStateCheckKey = new Object();
        intersectionZipCheckKey = new Object();
        intersectionFlagKey = new Object();
        cityEntryKey = new Object();
        stateEntryKey = new Object();
        selectedPlaceKey = new Object();
        selectedPlaceAltKey = new Object();
        // Created once and shared by every call Form. commandAction compares incoming commands by
        // identity against these two.
        callCommand = Config.labelFor(2);
        backCommand = Config.commandFor(34);
        callMessage = null;
    }

    /**
     * Creates a DataStore that reports to this screen. Mode 11 is also remembered as
     * intersectionMode, which stays set even though open() may change mode later. markScreen
     * registers this screen with the ScreenStack so popToCaller can find its range later.
     */
    public RouteEntryScreen(BaseScreen parent, int mode) {
        super(parent);
        this.dataStore=new DataStore(this);
        this.mode=mode;
        this.intersectionMode = mode == 11;
        ScreenStack.markScreen(this);
    }

    /**
     * Picks the first step from mode. Modes 3, 9, 10 and 11 hand off to another task or chooser;
     * every other mode shows the -110 menu.
     */
    public final void open() {
        if (mode == 3) {
            reviewTask=null;
            reviewTask=new SearchController2(this,2);
            reviewTask.open();
            return;
        }
        if (mode == 9) {
            // Mode moves to 10 before the chooser opens, so when the pick returns, onChildResult
            // and openSelected already take the mode 10 branches.
            mode = 10;
            FavoritesScreen viewInit = new FavoritesScreen(this);
            viewInit.setState(4, (Object) null);
            return;
        }
        if (mode == 10) {
            FavoritesScreen viewEdit = new FavoritesScreen(this);
            viewEdit.setState(5, (Object) null);
            return;
        }
        if (mode == 11) {
            placeTask=null;
            placeTask=new PlaceTask(this,PlaceTask.MODE_PRIMARY);
            placeTask.open();
            return;
        }
        pushScreen(-110);
    }

    /**
     * Called with a screen id and returns a fresh screen. The id is stored in pendingAction, and
     * handleResult later reads it back to know which screen sent a command. Screens 9 and 11
     * replace the MenuScreen with buildAddressForm's own form, and screen 24 returns a Form
     * instead.
     */
    public final Displayable createScreen(int screenId) {
        screen=null;
        screen=new MenuScreen();
        ((GameCanvas) screen).listener=this;
        ((GameCanvas) screen).pendingAction=screenId;
        ((GameCanvas) screen).setLeftCommandId((screenId==-110&&mode==4)?26:2);
        ((GameCanvas) screen).setRightCommandId(4);
        switch(screenId) {
            // Builds the Directions summary. Rows 0 to 2 show origin, destination and route style,
            // row 3 is Get Route and row 4 is Edit Route. If no style is stored yet, the default
            // typeCodes[0] is stored, so startRouteRequest later finds it.
            case Integer.MIN_VALUE: {
                screen.setTitle("Directions");
                Address originAddr = (Address) dataStore.lookup(originKey);
                Address destAddr = (Address) dataStore.lookup(destinationKey);
                Integer savedStyle = (Integer) dataStore.lookup(routeStyleKey);
                int styleIdx;
                if(savedStyle != null) {
                    styleIdx = savedStyle.intValue();
                } else {
                    styleIdx = LookupTables.typeCodes[0];
                    dataStore.put(routeStyleKey, new Integer(styleIdx));
                }
                String originText = AppInfo.formatAddress(originAddr);
                screen.addSplitRow("Origin:", originText, 0x1f, 0xd4);
                String destText = AppInfo.formatAddress(destAddr);
                screen.addSplitRow("Destination:", destText, 0x1f, 0xd5);
                String styleName = RecordCache.getPrefStringByValue(LookupTables.indexOrder[0], styleIdx);
                screen.addSplitRow("Route:", styleName, 0x1f, 0xd6);
                screen.addColoredEntry("Get Route", 0x4, 0xd3);
                screen.addColoredEntry("Edit Route", 0x1f, 0xe9);
                // Focuses Get Route, which is row 3 after the three split rows. sleepFor relabels
                // this same row with the seconds left.
                screen.selectIndex(3);
                AppInfo.handleTipAction(6, "Select Traffic Optimized route style to minimize delays.", screen);
                // The countdown is cancelled by command 211 (Get Route pressed) and by -109 in
                // handleCommandOption.
                AlarmScheduler.getInstance().schedule(this, 6000L); // "Get Route <n>" counts down (sleepFor), then onTimerExpired
                break;
            }
            // Lists menu names from menuOrder[mode] to the end. Mode 2 leaves out name 7 and mode
            // 6 leaves out name 2. Each entry's id is 100 plus its menu id, which gives the 101 to
            // 108 cases handled below.
            case -110: {
                ConnectionManager.getInstance().refreshTimeout();
                MenuScreen menuFrame = screen;
                int menuIndex = mode;
                menuFrame.autoScroll=true;
                screen.setTitle(menuTitles[menuIndex]);
                for(int i = menuOrder[menuIndex]; i < RecordCache.menuNames.length; i++) {
                    if(menuIndex==2&&(i==7))continue;
                    if((menuIndex==6)&&(i==2))continue;
                    screen.addColoredEntry(RecordCache.menuNames[i], 0x4, 100 + RecordCache.menuIds[i]);
                }
                AppInfo.notifyAddressesShared(screen);
                break;
            }
            // Both choosers offer "Type It" (0xcc = 204), which opens form 9 or 11, and "Speak It"
            // (0xcd = 205), which opens the call form 24.
            case 3:
            case 12: {
                MenuScreen addressMenu = screen;
                addressMenu.setTitle(screenId == 3 ? "Address" : "Intersection");
                addressMenu.addColoredEntry("Type It", 4, 0xcc);
                addressMenu.addColoredEntry("Speak It", 4, 0xcd);
                break;
            }
            // Builds the airport prompt: entry 0 is the text field and entry 1 is Done (0xcb =
            // 203). DelayedTask.create(this,1) asks for event 1, which onValue turns into
            // DataStore.loadAirports. startGeocode("",4) starts a first suggestion search; process
            // receives its results as type 4.
            case 7: {
                DelayedTask.create(this,1);
                MenuScreen airportMenu = screen;
                airportMenu.setTitle("Airport");
                airportMenu.addLabelItem("3-Letter Code or Name:", "", 0x4, -1, true, 1001);
                airportMenu.getEntry(0).setSuppressed(true);
                airportMenu.getEntry(0).input.editable=true;
                airportMenu.getEntry(0).setSuggest(true);
                airportMenu.selectAbsoluteIndex(0);
                lastQuery = airportMenu.getEntryText(0);
                suggestionList = airportMenu.getSideBar();
                suggestionList.autoScroll=true;
                airportMenu.addColoredEntry("Done", 4, 0xcb);
                startGeocode("", 4);
                break;
            }
            case 9:
                // Gives the row layout of the address form: street 0, no second street (-1), city
                // 1, state 2, zip 3, Done 4. handleResult case 9 uses these same indices.
                screen=buildAddressForm(9, 0, -1, 1, 2, 3, 4);
                break;
            case 11:
                // Gives the row layout of the intersection form: street 1 at 0, street 2 at 1,
                // city 2, state 3, zip 4, Done 5. Every index is one higher than on the address
                // form.
                screen=buildAddressForm(11, 0, 1, 2, 3, 4, 5);
                break;
            case 13: {
                // Restores what was typed before. handleResult stores these two entries when the
                // user backs out of screen 13.
                String city = (String) dataStore.lookup(cityEntryKey);
                String state = (String) dataStore.lookup(stateEntryKey);
                screen.setTitle("City");
                screen.addInputRow("City", city, 4, -1);
                screen.addInputRow("State", state, 3, 2);
                screen.getEntry(0).input.editable=true;
                screen.getEntry(1).input.editable=true;
                screen.addColoredEntry("Done", 4, 0xcb);
                screen.getEntry(0).setHint("enter city");
                screen.getEntry(1).setHint("enter state");
                screen.getEntry(0).editable=true;
                screen.getEntry(1).editable=true;
                break;
            }
            case 15: {
                // Each row shows the distance from the current fix followed by the address. When
                // no fix exists, distText stays empty for every row. Row ids are 100+i, so case 15
                // can pick the list element back out.
                resultList=(Vector) dataStore.lookup(resultsKey);
                ((GameCanvas) screen).screenType=5;
                screen.setTitle("Airport");
                // Sets rows per page to usable height over row height. For example, a screen 320
                // high with a 20-pixel status bar and 30-pixel rows gives 300 / 30 = 10.
                int statusH = Config.layout.screenHeight - Config.layout.statusBarHeight;
                int rowH = statusH / Config.layout.rowHeight;
                screen.setRowStep(rowH);
                screen.autoScroll=true;
                String distText = "";
                TrafficSample currentFix = RecordCache.getCurrentFix();
                for(int i = 0; i < resultList.size(); i++) {
                    Address resultAddr = (Address) resultList.elementAt(i);
                    if(currentFix != null) {
                        int dist = FixedMath.distanceBetween(resultAddr.latitude, resultAddr.longitude, currentFix.stationId, currentFix.direction);
                        distText = DistanceFormat.format((long) dist);
                    }
                    screen.addMenuItem(new StringBuffer().append(distText).append(" ").append(AppInfo.formatAddress(resultAddr)).toString(), 4, 100 + i);
                }
                break;
            }
            case 18: {
                ((GameCanvas) screen).screenType=5;
                screen.setTitle("Address");
                int statusHeight2 = Config.layout.screenHeight - Config.layout.statusBarHeight;
                int rowStep = statusHeight2 / Config.layout.rowHeight;
                screen.setRowStep(rowStep);
                screen.autoScroll=true;
                resultList=(Vector) dataStore.lookup(resultsKey);
                for(int i = 0; i < resultList.size(); i++) {
                    Address cityHit = (Address) resultList.elementAt(i);
                    screen.addMenuItem(AppInfo.formatAddress(cityHit), 4, 100 + i);
                }
                break;
            }
            // Builds the confirm screen for one address. Row 0 is the address text, made inactive
            // below, so focus starts on row 1, the first action. Intersection mode has no mode
            // action here, and mode 0 gets no "Save To Favorites".
            case 20: {
                screen.setTitle("Address");
                Address targetAddr = (Address) dataStore.lookup(addressKey);
                screen.addSplitEntry2(null, AppInfo.formatAddress(targetAddr), 4, -1);
                if(!intersectionMode) {
                    screen.addColoredEntry(menuTitles[mode], 4, menuCommandIds[mode]);
                }
                screen.addColoredEntry("View Map", 4, 0xd1);
                if(mode != 0) {
                    screen.addColoredEntry("Save To Favorites", 4, 0xd0);
                }
                screen.getEntry(0).setActive(false);
                ((Widget) screen.getEntry(0)).active=false;
                screen.selectIndex(1);
                break;
            }
            // Lists the route styles with ids 100+i and focuses the one whose value equals the
            // saved default typeCodes[0]. If none matches, focus stays on row 0.
            case 21: {
                screen.setTitle("Route Style");
                String[] typeNames = RecordCache.getPrefStrings(LookupTables.indexOrder[0]);
                int[] typeCodesArr = RecordCache.getPrefValues(LookupTables.indexOrder[0]);
                int savedType = LookupTables.typeCodes[0];
                int activeIndex = 0;
                for(int i = 0; typeNames != null && i < typeNames.length; i++) {
                    screen.addColoredEntry(typeNames[i], 4, 100 + i);
                    if(savedType == typeCodesArr[i]) {
                        activeIndex = i;
                    }
                }
                screen.selectIndex(activeIndex);
                break;
            }
            // Chooses the number to call. A saved place uses the phone number openSelected stored
            // under callNumberKey. Otherwise it takes the name at index typeCodes[6] in the
            // preference list, or in RecordCache.appIds when that list is missing or empty.
            case 24: {
                String target;
                if(usingSavedPlace) {
                    target = (String) dataStore.lookup(callNumberKey);
                } else {
                    String[] appTypeNames = RecordCache.getPrefStrings(LookupTables.indexOrder[6]);
                    if(appTypeNames == null || appTypeNames.length == 0) {
                        appTypeNames = RecordCache.appIds;
                    }
                    target = appTypeNames[LookupTables.typeCodes[6]];
                }
                Form callForm = createCallForm(target);
                callForm.setCommandListener(this);
                return callForm;
            }
            // openSelected fills the fresh MenuScreen in place, so this screen is built from the
            // pick stored earlier rather than from arguments.
            case 27:
                openSelected();
                break;
            // The city prompt runs suggestion searches in mode 1, and the state prompt below runs
            // them in mode 5. Both take the text, the suggest flag and the cursor that submitQuery
            // saved.
            case 32:
                showCityPrompt("City", (String) dataStore.lookup(cityQueryKey), promptFlag, queryLength, 1);
                break;
            // Lists the cities of an ambiguous look-up. Picking row 100+i copies that city and
            // state onto the pending address.
            case 33: {
                screen.setTitle("Cities");
                resultList=(Vector) dataStore.lookup(resultsKey);
                for(int i = 0; i < resultList.size(); i++) {
                    Address cityAddr = (Address) resultList.elementAt(i);
                    screen.addRow(null, AppInfo.formatAddress(cityAddr), 4, 100 + i);
                }
                break;
            }
            case 34:
                showCityPrompt("State", (String) dataStore.lookup(stateQueryKey), promptFlag, queryLength, 5);
                break;
            default:
                break;
        }
        return screen;
    }

    /**
     * Keeps the number in the static callMessage, because commandAction receives only the command
     * and the Displayable.
     */
    public static Form createCallForm(String phoneNumber) {
        callMessage = phoneNumber;
        StringBuffer callText = new StringBuffer("Press CALL to call ");
        callText.append("or BACK to cancel.").append(" After call, relaunch RoadPilot.");
        Form callForm = new Form("Call");
        callForm.append(callText.toString());
        callForm.addCommand(callCommand);
        callForm.addCommand(backCommand);
        return callForm;
    }

    /**
     * The base handler runs first. Then a set of results with the same meaning on any screen is
     * checked (26, 2, 67, 3, 66/233, 69, 70, 212 to 214). Only after those does the switch on the
     * sending screen's id run, so a screen-specific case never sees those ids.
     */
    public final void handleResult(GameCanvas gameCanvas, int result) {
        super.handleResult(gameCanvas, result);
        int screenId = gameCanvas.pendingAction;
        if(gameCanvas instanceof MenuScreen) {
            screen=(MenuScreen) gameCanvas;
        }
        // Result 26 can only come from the left command that createScreen sets on the -110 menu in
        // mode 4. It tears everything down and reports -4, which onChildResult passes further up.
        if(result == 26 & screenId == -110) {
            shutdown();
            super.parent.onChildResult(this,-4);
            return;
        }
        // Back (2) from any screen except the two prompts, which handle back themselves in
        // handleCityListCommand. The form's texts, visible flags and Done state are saved under
        // the same keys that buildAddressForm reads, so reopening the form restores it.
        if(result == 2 && screenId != 32 && screenId != 34) {
            if(geocodeWorker != null) {
                geocodeWorker.requestStop();
                geocodeWorker=null;
            }
            if(screenId == 9) {
                dataStore.put(streetFieldKey, screen.getEntry(0).getText());
                dataStore.put(cityFieldKey, screen.getEntry(1).getText());
                dataStore.put(stateFieldKey, screen.getEntry(2).getText());
                dataStore.put(zipFieldKey, screen.getEntry(3).getText());
                dataStore.put(cityCheckKey, new Boolean(((Widget) screen.getEntry(1)).visible));
                dataStore.put(stateCheckKey, new Boolean(((Widget) screen.getEntry(2)).visible));
                dataStore.put(zipCheckKey, new Boolean(((Widget) screen.getEntry(3)).visible));
                dataStore.put(fieldFlagKey, new Boolean(((Widget) screen.getEntry(4)).enabled));
            } else if(screenId == 11) {
                dataStore.put(intersectionStreet1Key, screen.getEntry(0).getText());
                dataStore.put(intersectionStreet2Key, screen.getEntry(1).getText());
                dataStore.put(intersectionCityKey, screen.getEntry(2).getText());
                dataStore.put(intersectionStateKey, screen.getEntry(3).getText());
                dataStore.put(intersectionZipKey, screen.getEntry(4).getText());
                dataStore.put(intersectionCityCheckKey, new Boolean(((Widget) screen.getEntry(2)).visible));
                dataStore.put(intersectionStateCheckKey, new Boolean(((Widget) screen.getEntry(3)).visible));
                dataStore.put(intersectionZipCheckKey, new Boolean(((Widget) screen.getEntry(4)).visible));
                dataStore.put(intersectionFlagKey, new Boolean(((Widget) screen.getEntry(5)).enabled));
            } else if(screenId == 13) {
                dataStore.put(cityEntryKey, screen.getEntry(0).getText());
                dataStore.put(stateEntryKey, screen.getEntry(1).getText());
            }
            // After going back, a canvas owned by a FavoritesScreen is told -2, so that chooser
            // knows the user returned to it.
            goBack();
            Displayable current=ScreenStack.peekScreen();
            if (current instanceof GameCanvas) {
                GameCanvas canvas = (GameCanvas) current;
                if (canvas.listener != null && canvas.listener instanceof FavoritesScreen) {
                    ((FavoritesScreen) canvas.listener).onChildResult(this,-2);
                }
            }
            return;
        }
        // Result 67 is forwarded to the route request as 3, and any GPS wait is dropped.
        if(result == 67) {
            if(routeRequest != null) {
                routeRequest.handleResult(screen,3);
            }
            if(gpsWorker != null) {
                gpsWorker.cancelled=true;
                gpsWorker=null;
            }
            return;
        }
        if(result == 3) {
            if(gpsWorker != null) {
                gpsWorker.cancelled=true;
                gpsWorker=null;
            }
            dataStore.flush();
            BaseScreen.refreshScreen();
            return;
        }
        // Cancels the route and any GPS wait, then opens an "Edit Route" carousel. Its options map
        // to 212 to 214; its commands send 69 (activate) and 70 (choose the current option).
        if(result == 66 || result == 233) {
            if(routeRequest != null) {
                routeRequest.cancelRoute();
                routeRequest=null;
            }
            if(gpsWorker != null) {
                gpsWorker.cancelled=true;
                gpsWorker=null;
            }
            BaseScreen.refreshScreen();
            // Falls back to the top of the ScreenStack when no MenuScreen was seen, for example
            // when this call follows a route screen.
            GameCanvas routeCanvas = screen;
            if(routeCanvas == null) {
                routeCanvas=(GameCanvas)ScreenStack.peekScreen();
            }
            routeCanvas.listPanel = new CarouselPanel("Edit Route");
            String[] options = {"Origin", "Destination", "Route Style"};
            int[] optionIds = {212, 213, 214};
            routeCanvas.listPanel.setRightCommand(70);
            routeCanvas.listPanel.setLeftCommand(69);
            routeCanvas.listPanel.setOptionsIndexed(options, optionIds);
            routeCanvas.listPanel.owner = routeCanvas;
            routeCanvas.listPanel.show();
            return;
        }
        if(result == 69) {
            GameCanvas rightCanvas = screen;
            if(rightCanvas == null) {
                rightCanvas=(GameCanvas)ScreenStack.peekScreen();
            }
            if(rightCanvas != null && rightCanvas.listPanel != null) {
                rightCanvas.listPanel.activate();
            }
            return;
        }
        // Translates the carousel's current label into 212, 213 or 214 and then falls through to
        // the checks below without returning. For an unknown label, result stays 70 and reaches
        // the per-screen switch.
        if(result == 70) {
            GameCanvas leftCanvas = screen;
            if(leftCanvas == null) {
                leftCanvas=(GameCanvas)ScreenStack.peekScreen();
            }
            if(leftCanvas != null && leftCanvas.listPanel != null) {
                String current = leftCanvas.listPanel.currentOption();
                if(current.equals("Origin")) {
                    result=212;
                } else if(current.equals("Destination")) {
                    result=213;
                } else if(current.equals("Route Style")) {
                    result=214;
                }
            }
        }
        // Opens a child picker: 213 (Destination) gives mode 0 (Drive To) and 212 (Origin) gives
        // mode 1 (Drive From). The five route entries are copied into the child's store, so when
        // the child calls popToCaller it can rebuild the Directions summary from its own store.
        if(result == 212 || result == 213) {
            ScreenStack.markTop(this);
            int targetType = result == 213 ? 0 : 1;
            RouteEntryScreen entryScreen = new RouteEntryScreen(this,targetType);
            entryScreen.dataStore.put(originKey, dataStore.lookup(originKey));
            entryScreen.dataStore.put(destinationKey, dataStore.lookup(destinationKey));
            entryScreen.dataStore.put(routeKey, dataStore.lookup(routeKey));
            entryScreen.dataStore.put(routeDataKey, dataStore.lookup(routeDataKey));
            entryScreen.dataStore.put(routeStyleKey, dataStore.lookup(routeStyleKey));
            entryScreen.open();
            return;
        }
        if(result == 214) {
            pushScreen(21);
            return;
        }
        switch(screenId) {
            case Integer.MIN_VALUE:
                handleCommandOption(result);
                break;
            case -110:
                switch(result) {
                    // "Current location". Mode 4 starts a GPS wait whose answer comes through
                    // process(Vector) or finish. Mode 2 reports 219 with no address. Mode 1 clears
                    // the origin and goes straight to the summary. Mode 6 starts a GPS wait behind
                    // an info dialog.
                    case 101:
                        pendingStep=0;
                        if(mode == 4) {
                            pendingAddress=null;
                            ScreenStack.markTop(this);
                            BaseScreen.showTitle("Getting GPS");
                            gpsWorker=new ActionWaiter(this,1);
                        } else if(mode == 2) {
                            pendingAddress=null;
                            ScreenStack.markTop(this);
                            super.parent.onChildResult(this,219);
                        } else if(mode == 1) {
                            dataStore.remove(originKey);
                            dataStore.remove(routeKey);
                            popToCaller();
                            pushScreen(Integer.MIN_VALUE);
                        } else if(mode == 6) {
                            gpsWorker=new ActionWaiter(this,1);
                            ((GameCanvas) screen).showInfoDialog("Getting GPS");
                        }
                        break;
                    case 102: {
                        FavoritesScreen viewInit = new FavoritesScreen(this);
                        viewInit.setState(0, (Object) null);
                        break;
                    }
                    case 103: {
                        FavoritesScreen giftInit = new FavoritesScreen(this);
                        giftInit.setState(1, (Object) null);
                        break;
                    }
                    // Each menu choice opens its own screen: 104 the address chooser, 105 the
                    // intersection chooser, 106 the city form, 107 a place search, 108 the airport
                    // prompt.
                    case 104:
                        pendingStep=5;
                        pushScreen(3);
                        break;
                    case 105:
                        pendingStep=5;
                        pushScreen(12);
                        break;
                    case 106:
                        pendingStep=3;
                        pushScreen(13);
                        break;
                    case 107:
                        reviewTask=new SearchController2(this,2);
                        reviewTask.open();
                        break;
                    case 108:
                        pendingStep=2;
                        pushScreen(7);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                if(result == 204) {
                    pushScreen(9);
                } else if(result == 205) {
                    pushScreen(24);
                }
                break;
            case 7:
                // A suggestion was picked into the field. The next Done searches by airport code,
                // and focus moves to Done (row 1).
                if(result == -101) {
                    citySearchMode=true;
                    lastQuery=screen.getEntryText(0);
                    screen.getEntry(0).editable=true;
                    screen.selectIndex(1);
                    screen.getEntry(0).setCursor(0);
                } else if(result != 203 && result != 1008 && result != -106) {
                    // Only text changes (-100) go on from here. Every other result that is not a
                    // submit is ignored.
                    if(result != -100) {
                        break;
                    }
                    String currentText=screen.getEntryText(0);
                    // The case-insensitive compare stops a change of letter case alone from
                    // starting a new search.
                    if(currentText.equalsIgnoreCase(lastQuery)) {
                        return;
                    }
                    citySearchMode=false;
                    screen.getEntry(0).editable=false;
                    lastQuery=currentText;
                    suggestionList=screen.getSideBar();
                    // Reuses the worker when one exists, and restarts it in mode 4 only if it has
                    // stopped. A new worker is started before the first enqueue.
                    if(geocodeWorker == null) {
                        geocodeWorker=new SearchThread(this,dataStore,4);
                        geocodeWorker.running=true;
                        geocodeWorker.start();
                        geocodeWorker.enqueue(currentText);
                    } else {
                        if(!geocodeWorker.running) {
                            geocodeWorker.running=true;
                            geocodeWorker.mode=4;
                            if(!geocodeWorker.isAlive()) {
                                geocodeWorker.start();
                            }
                        }
                        geocodeWorker.enqueue(currentText);
                    }
                } else {
                    if(geocodeWorker != null) {
                        geocodeWorker.requestStop();
                        geocodeWorker=null;
                    }
                    ((GameCanvas) screen).infoPanel=null;
                    // Submitting needs at least three non-blank characters. For example, "SF" is
                    // refused and focus returns to the field.
                    if(screen.getEntryName(0).trim().length() < 3) {
                        ((GameCanvas) screen).showMessage("You must enter 3 or more letters.");
                        screen.selectIndex(0);
                        return;
                    }
                    usingSavedPlace=false;
                    String airportQuery=screen.getEntryName(0);
                    if(citySearchMode) {
                        // a picked suggestion reads "XXX:name"; keep only the code
                        if(airportQuery != null && airportQuery.length() > 3 && airportQuery.indexOf(':') == 3) {
                            dataStore.put(cityKey, airportQuery.substring(0, 3));
                        } else {
                            dataStore.put(cityKey, airportQuery);
                        }
                        // A picked suggestion is looked up by code with search(); free text goes
                        // through fetch() behind a "Getting Address" dialog. The answer comes back
                        // as DataStore result 10 (list) or 11 (single).
                        dataStore.search();
                    } else {
                        dataStore.put(cityKey, airportQuery);
                        ((GameCanvas) screen).showInfoDialog("Getting Address");
                        dataStore.fetch();
                    }
                }
                break;
            case 9:
                // Result 4 is the right command, which setCheckAndEnable turns on only while Done
                // is enabled, so it submits the same way Done does.
                if(result == 4 && ((Widget) screen.getEntry(4)).enabled) {
                    submitAddress(0, -1, 1, 2, 3, autoSelectOnly);
                    return;
                }
                if(result != 203 && result != -106) {
                    // -117 on the street row accepts the city/state or zip suggestion; -118 clears
                    // the suggestion fields. -104 on city or state resets autoSelectOnly, because
                    // the user is overriding a picked city.
                    if(result == -117 && screen.getSelectedIndex() == 0) {
                        mergeAndShowForm(9, 1, 2, 3, 4);
                        return;
                    }
                    if(result == -118 && screen.getSelectedIndex() == 0) {
                        updateFieldEnable(1, 2, 3);
                        clearFieldValues(1, 2, 3);
                        return;
                    }
                    if(result != -100 && result != 1008) {
                        if(result == -104 && (screen.getSelectedIndex() == 1 || screen.getSelectedIndex() == 2)) {
                            autoSelectOnly=false;
                            updateCheckState(9);
                            updateFieldEnable(1, 2, 3);
                            return;
                        }
                        break;
                    }
                    // A text change on the city row opens the city prompt (32) and one on the
                    // state row opens the state prompt (34). The street row runs completion
                    // instead.
                    if(screen.getSelectedIndex() == 1) {
                        submitQuery(1, cityQueryKey, 32, result, false);
                        return;
                    }
                    if(screen.getSelectedIndex() == 0) {
                        boolean extractedCity = false;
                        String currentQuery=screen.getEntryText(0);
                        currentQueryLength=currentQuery.length();
                        String streetNumber="";
                        Vector cachedAddrParts = null;
                        // complete only when exactly one character was typed
                        if(currentQueryLength == lastQueryLength + 1) {
                            // splitAddress returns a completion suffix at element 0, then city,
                            // state and zip at elements 1 to 3. When there is no suffix but a
                            // space exists, only the part after the first space is completed. For
                            // example, "12 Ma" completes "Ma".
                            cachedAddrParts=DataStore.splitAddress(currentQuery);
                            streetNumber=(String)cachedAddrParts.elementAt(0);
                            int spaceIdx = currentQuery.indexOf(' ');
                            if((streetNumber == null || streetNumber.length() == 0) && spaceIdx > 0) {
                                streetNumber = dataStore.completeAddress(currentQuery.substring(spaceIdx + 1));
                            } else if(streetNumber != null && streetNumber.length() > 0) {
                                extractedCity = true;
                            }
                        }
                        lastQueryLength=currentQueryLength;
                        if(currentQuery != null && currentQuery.length() > 0) {
                            // Switches the input mode only on the change: mode 3 once a space
                            // follows the house number, and back to mode 1 when the space is
                            // removed.
                            if(currentQuery.indexOf(" ") > 0 && !spaceInQuery) {
                                screen.getEntry(0).setInputMode(3);
                                spaceInQuery=true;
                            } else if(currentQuery.indexOf(" ") < 0 && spaceInQuery) {
                                screen.getEntry(0).setInputMode(1);
                                spaceInQuery=false;
                            }
                        }
                        if(streetNumber != null && streetNumber.length() > 0) {
                            // Appends the suffix to what was typed. City, state and zip are filled
                            // only when the suffix came from splitAddress itself.
                            screen.getEntry(0).setText(currentQuery + streetNumber);
                            if(extractedCity) {
                                String city = (String)cachedAddrParts.elementAt(1);
                                String state = (String)cachedAddrParts.elementAt(2);
                                String zip = (String)cachedAddrParts.elementAt(3);
                                // When the city row is visible, city and state are filled. When
                                // only the zip row is visible, the zip is filled if one is known;
                                // otherwise city and state are filled, made editable, and the zip
                                // row is locked.
                                if(((Widget) screen.getEntry(1)).visible) {
                                    screen.getEntry(1).input.setInputText(city);
                                    screen.getEntry(2).input.setInputText(state);
                                } else if(((Widget) screen.getEntry(3)).visible) {
                                    if(zip != null && zip.length() != 0) {
                                        screen.getEntry(3).input.setInputText(zip);
                                    } else {
                                        screen.getEntry(1).input.setInputText(city);
                                        screen.getEntry(2).input.setInputText(state);
                                        screen.getEntry(1).setEditable(true);
                                        screen.getEntry(2).setEditable(true);
                                        screen.getEntry(3).setEditable(false);
                                    }
                                }
                            }
                        }
                    } else if(screen.getSelectedIndex() == 2) {
                        submitQuery(2, stateQueryKey, 34, result, false);
                        return;
                    }
                    // After any edit, recomputes whether Done is allowed and which of city/state
                    // or zip is usable.
                    updateCheckState(9);
                    updateFieldEnable(1, 2, 3);
                    return;
                }
                submitAddress(0, -1, 1, 2, 3, autoSelectOnly);
                return;
            case 11:
                // Follows the address form logic with every index one higher because of the second
                // street row: Done at 5, city 2, state 3, zip 4.
                if(result == 4 && ((Widget) screen.getEntry(5)).enabled) {
                    submitAddress(0, 1, 2, 3, 4, autoSelectOnly);
                    return;
                }
                if(result != 203 && result != -106) {
                    if(result == -117 && (screen.getSelectedIndex() == 0 || screen.getSelectedIndex() == 1)) {
                        mergeAndShowForm(11, 2, 3, 4, 5);
                        return;
                    }
                    if(result == -118 && (screen.getSelectedIndex() == 0 || screen.getSelectedIndex() == 1)) {
                        clearFieldValues(2, 3, 4);
                        return;
                    }
                    if(result != -100 && result != 1008) {
                        if(result == -104 && (screen.getSelectedIndex() == 2 || screen.getSelectedIndex() == 3)) {
                            autoSelectOnly=false;
                            updateCheckState(11);
                            updateFieldEnable(2, 3, 4);
                            return;
                        }
                        break;
                    }
                    if(screen.getSelectedIndex() == 2) {
                        submitQuery(2, cityQueryKey, 32, result, false);
                        return;
                    }
                    if(screen.getSelectedIndex() == 3) {
                        submitQuery(3, stateQueryKey, 34, result, false);
                        return;
                    }
                    // Either street row can trigger city completion through autoFillCity.
                    if(screen.getSelectedIndex() == 0 || screen.getSelectedIndex() == 1) {
                        autoFillCity(screen.getSelectedIndex());
                    }
                    updateCheckState(11);
                    updateFieldEnable(2, 3, 4);
                    return;
                }
                submitAddress(0, 1, 2, 3, 4, autoSelectOnly);
                return;
            case 12:
                if(result == 204) {
                    pushScreen(11);
                } else if(result == 205) {
                    pushScreen(24);
                }
                break;
            case 13:
                // Submit needs both city and state, and the state must be one of stateCodes,
                // matched case-sensitively. The request is an Address of kind 5 with only city and
                // state set, geocoded behind a dialog.
                if(result == 203 || result == -106 || result == 4) {
                    if(screen.getEntryName(0).trim().length() == 0 || screen.getEntryName(1).trim().length() == 0) {
                        ((GameCanvas) screen).showMessage("You must enter city and state.");
                        return;
                    }
                    String state = screen.getEntryName(1);
                    if(!isValidState(state)) {
                        ((GameCanvas) screen).showMessage(new StringBuffer().append("Your entry \"").append(state).append("\" does not match any State.").toString());
                        return;
                    }
                    if(geocodeWorker != null) {
                        geocodeWorker.requestStop();
                        geocodeWorker=null;
                    }
                    Address addrRequest = new Address();
                    addrRequest.kind=5;
                    addrRequest.city=screen.getEntryName(0);
                    addrRequest.state=screen.getEntryName(1);
                    dataStore.put(addressKey, addrRequest);
                    ((GameCanvas) screen).showInfoDialog("Getting Address");
                    dataStore.geocode();
                } else if(screen.getSelectedIndex() == 0 && (result == -100 || result == 1008)) {
                    submitQuery(0, cityQueryKey, 32, result, true);
                } else if(screen.getSelectedIndex() == 1 && (result == -100 || result == 1008)) {
                    submitQuery(1, stateQueryKey, 34, result, false);
                }
                break;
            case 15:
                // Only ids 100 to 199 are list rows. The airport address is stored and then shown
                // through showPlace.
                if(result >= 100 && result < 200) {
                    Address airportResult = (Address)resultList.elementAt(result - 100);
                    dataStore.put(addressKey, airportResult);
                    showPlace(airportResult);
                }
                break;
            case 18:
                if(result >= 100) {
                    Address placeResult = (Address)resultList.elementAt(result - 100);
                    dataStore.put(addressKey, placeResult);
                    showPlaceCandidate(placeResult);
                }
                break;
            // favResult is built before the switch, whatever the result. Of the actions, 207
            // routes to the address, 208 saves it and opens the favorites editor, 209 maps it, 210
            // makes it the origin, and 219 hands it to the parent.
            case 20: {
                Address targetAddr = (Address)dataStore.lookup(addressKey);
                Favorite favResult = FavoritesManager.addFavorite(targetAddr, false);
                switch(result) {
                    case 207:
                        dataStore.put(destinationKey, targetAddr);
                        dataStore.put(routeDataKey, FavoritesManager.addFavorite(targetAddr, false));
                        startRouteRequest();
                        break;
                    case 208: {
                        FavoritesManager.saveFavorite(favResult);
                        FavoritesScreen favInit = new FavoritesScreen(this);
                        favInit.setState(2, targetAddr);
                        break;
                    }
                    case 209:
                        openMap(targetAddr);
                        break;
                    case 210:
                        dataStore.put(originKey, targetAddr);
                        dataStore.put(routeKey, FavoritesManager.addFavorite(targetAddr, false));
                        FavoritesManager.saveFavorite(favResult);
                        popToCaller();
                        pushScreen(Integer.MIN_VALUE);
                        break;
                    case 219:
                        pendingAddress=targetAddr;
                        ScreenStack.markTop(this);
                        super.parent.onChildResult(this,219);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 21:
                // Maps row 100+i back to the style value. If the Directions summary lies under
                // this list, the summary is popped and rebuilt so it shows the new style.
                // Otherwise the pick was asked for by startRouteRequest, which runs again now that
                // a style is stored.
                if(result >= 100 && result < 200) {
                    int[] typeCodes = RecordCache.getPrefValues(LookupTables.indexOrder[0]);
                    int selectedStyle=typeCodes[result - 100];
                    dataStore.put(routeStyleKey, new Integer(selectedStyle));
                    popScreen();
                    Displayable topScreen=ScreenStack.peekScreen();
                    if(topScreen instanceof GameCanvas && ((GameCanvas) topScreen).pendingAction == Integer.MIN_VALUE) {
                        popScreen();
                        pushScreen(Integer.MIN_VALUE);
                        return;
                    }
                    BaseScreen.syncDisplay();
                    startRouteRequest();
                }
                break;
            case 27:
                detailCommand(result);
                break;
            case 32:
                handleCityListCommand(32, result);
                break;
            case 33:
                // The chosen city and state are copied onto the pending address. autoSelectOnly is
                // turned on, and setFlag carries the look-up on.
                if(result >= 100 || result == -106) {
                    Address cityResult=(Address)resultList.elementAt(result - 100);
                    Address targetAddress=(Address)dataStore.lookup(addressKey);
                    targetAddress.city=cityResult.city;
                    targetAddress.state=cityResult.state;
                    autoSelectOnly=true;
                    dataStore.put(addressKey, targetAddress);
                    ((GameCanvas) screen).showInfoDialog("Getting Address");
                    dataStore.setFlag(autoSelectOnly);
                }
                break;
            case 34:
                handleCityListCommand(34, result);
                break;
            default:
                break;
        }
    }

    /**
     * The sending screen is whatever is displayed now, not the canvas that made the request.
     * screenId therefore says which step the result belongs to. Only DataStore results are
     * handled.
     */
    public final void handleResult(Registry source, int result) {
        Displayable current=BaseScreen.currentDisplayable();
        if(current instanceof MenuScreen) {
            screen=(MenuScreen)current;
        }
        int screenId=((GameCanvas) screen).pendingAction;
        if(source instanceof DataStore) {
            switch(result) {
                // Result -6 updates the dialog style with the store's pushCount.
                case -6:
                    if(screen != null) {
                        ((GameCanvas) screen).setDialogStyle(dataStore.pushCount);
                    }
                    break;
                case 6: {
                    String msg=(String)dataStore.lookup(messageKey);
                    ((GameCanvas) screen).showMessage(msg);
                    break;
                }
                // Several matches: the airport prompt shows the airport list. The address forms
                // show the city list when the store flagged multipleCitiesKey, and the address
                // list otherwise.
                case 10:
                    switch(screenId) {
                        case 7:
                            pushScreen(15);
                            break;
                        case 9:
                        case 11: {
                            Boolean multipleHits=(Boolean)dataStore.lookup(multipleCitiesKey);
                            boolean isMultiple = false;
                            if(multipleHits != null) {
                                isMultiple=multipleHits.booleanValue();
                            }
                            if(isMultiple) {
                                pushScreen(33);
                            } else {
                                pushScreen(18);
                            }
                            break;
                        }
                        case 13:
                            pushScreen(18);
                            break;
                        default:
                            break;
                    }
                    break;
                // One match: it is stored under addressKey. Airports get kind 4 and go to
                // showPlace; address, city and list picks go to showPlaceCandidate. A city-only
                // pick gets kind 5 and the city as its display name.
                case 11: {
                    usingSavedPlace=false;
                    Address addr = (Address)dataStore.lookup(addressKey);
                    switch(screenId) {
                        case 7:
                            addr.kind=4;
                            showPlace(addr);
                            break;
                        case 9:
                        case 11:
                        case 13:
                        case 33:
                            if(screenId == 13) {
                                addr.kind=5;
                                addr.displayName=addr.city;
                            }
                            showPlaceCandidate(addr);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Address results from the GPS location look-up; 111 and 112 also mark the address
                // kind 3. Only mode 6 acts on them, by naming the spot with the next mark name,
                // wrapping it as a favorite and handing both to the parent.
                case 110:
                case 111:
                case 112: {
                    BaseScreen.refreshScreen();
                    Address addressResult;
                    if(result != 110) {
                        addressResult = (Address)dataStore.lookup(addressKey);
                        addressResult.kind=3;
                    } else {
                        addressResult = (Address)dataStore.lookup(addressKey);
                    }
                    if(mode == 6) {
                        addressResult.displayName=FavoritesManager.nextMarkName();
                        Favorite favResult2 = FavoritesManager.addFavorite(addressResult, false);
                        favResult2.label=addressResult.displayName;
                        pendingAddress=addressResult;
                        pendingPlace=favResult2;
                        super.parent.onChildResult(this,219);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Result -4 means a child was torn down, and it is passed straight up.
     */
    public final void onChildResult(BaseScreen child, int result) {
        if(result == -4) {
            super.parent.onChildResult(this,-4);
            return;
        }
        if(child instanceof FavoritesScreen) {
            FavoritesScreen childScreen = (FavoritesScreen)child;
            // Result 3 pops the chooser's screen first. Result 0 keeps the chooser in
            // pendingChooser so the detail screen can later delete through it.
            if(result == 0 || result == 3) {
                if(result == 3) {
                    popScreen();
                } else {
                    pendingChooser=childScreen;
                }
                usingSavedPlace=false;
                Favorite selected;
                // An edit-mode chooser stores its pick under selectedPlaceKey, the one that
                // openSelected and detailCommand read for source 1. Other choosers store it under
                // selectedPlaceAltKey, read for source 2.
                if(childScreen.editMode) {
                    selected = (Favorite)childScreen.store.lookup(FavoritesScreen.FAVORITE_KEY);
                    dataStore.put(selectedPlaceKey, selected);
                } else {
                    selected = (Favorite)childScreen.store.lookup(FavoritesScreen.ENTRY_KEY);
                    dataStore.put(selectedPlaceAltKey, selected);
                }
                Address targetAddress=null;
                // Types 0 and 2 wrap a PlaceRecord, whose address is in its store info. Types 1
                // and 3 carry a plain Address in stop.
                if(selected.type == 0 || selected.type == 2) {
                    usingSavedPlace=true;
                    dataStore.put(selectedKey, selected.poi);
                    targetAddress=selected.poi.store.address;
                } else if(selected.type == 1 || selected.type == 3) {
                    usingSavedPlace=false;
                    dataStore.put(addressKey, selected.stop);
                    targetAddress=selected.stop;
                }
                if(intersectionMode) {
                    openPlaceMap(selected, targetAddress);
                    return;
                }
                switch(mode) {
                    case 0:
                        dataStore.put(destinationKey, targetAddress);
                        dataStore.put(routeDataKey, selected);
                        // A saved default equal to UiConstants.modeCode means no fixed style.
                        // Removing the stored style makes startRouteRequest ask for one.
                        if(LookupTables.typeCodes[0] == UiConstants.modeCode) {
                            dataStore.remove(routeStyleKey);
                        }
                        startRouteRequest();
                        break;
                    case 1:
                        dataStore.put(originKey, targetAddress);
                        dataStore.put(routeKey, selected);
                        popToCaller();
                        pushScreen(Integer.MIN_VALUE);
                        break;
                    case 2:
                        ScreenStack.markTop(this);
                        pendingStep=5;
                        pendingAddress=targetAddress;
                        super.parent.onChildResult(this,219);
                        break;
                    case 4:
                        System.out.println("set map anchor");
                        pendingAddress=targetAddress;
                        super.parent.onChildResult(this,219);
                        break;
                    case 6:
                        pendingAddress=targetAddress;
                        // pendingPlace is rebuilt from selected's serialized form before
                        // resetFavorite runs on it, so the reset is applied to the rebuilt object
                        // rather than to the one the chooser returned.
                        pendingPlace=Favorite.deserialize(selected.serialize());
                        pendingPlace= FavoritesManager.resetFavorite(pendingPlace);
                        super.parent.onChildResult(this,219);
                        break;
                    // Mode 10 (editing favorites) shows the pick's detail screen with pickType 1.
                    case 10:
                        dataStore.put(addressKey, targetAddress);
                        pickType=1;
                        pushScreen(27);
                        break;
                    default:
                        break;
                }
            }
        } else if(child instanceof SearchController2) {
            reviewTask=(SearchController2)child;
            usingSavedPlace = result == 0 || result == 1 || reviewTask.mode == 1; // a place was chosen, or its reviews (1) went back to it; not BACK (-2) out of the search
            // Result 0 marks the single picked place as selected, stores it and updates the saved
            // place. replaceScreen(1,27) then swaps the top screen for its details.
            if(result == 0) {
                PlaceRecord placeRecord=(PlaceRecord)reviewTask.controller.lookup(SearchController2.itemKey);
                placeRecord.selected=true;
                dataStore.put(selectedKey, placeRecord);
                FavoritesManager.updatePoi(placeRecord);
                replaceScreen(1,27);
            } else if(result == 1) {
                Vector placeList=reviewTask.resultItems;
                int selectedOffset=reviewTask.selectedIndex;
                PlaceRecord selectedRecord=(PlaceRecord)placeList.elementAt(selectedOffset);
                dataStore.put(selectionListKey, placeList);
                dataStore.put(selectedKey, selectedRecord);
                dataStore.put(selectionIndexKey, new Integer(selectedOffset));
                dataStore.put(selectionCountKey, new Integer(placeList.size()));
                pickType=0;
                if(mode == 4) {
                    pendingAddress=selectedRecord.store.address;
                    super.parent.onChildResult(this,219);
                } else {
                    pushScreen(27);
                }
            }
        } else {
            // Any other child: -5 tears everything down and -3 closes the open dialog.
            switch(result) {
                case -5:
                    shutdown();
                    break;
                case -3:
                    ((GameCanvas) screen).closeDialog();
                    BaseScreen.syncDisplay();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Acts on a resolved address by mode. Modes 2, 4 and 6 save it and hand it to the parent as
     * 219. Mode 1 makes it the origin and rebuilds the summary. Mode 11 maps it. Mode 0 shows
     * details, shows a confirm screen with a notice, or routes to it directly.
     */
    private void showAddress(Address address, boolean phoneEligible) {
        usingSavedPlace=false;
        Favorite favorite = FavoritesManager.addFavorite(address, false);
        if(mode == 2 || mode == 6 || mode == 4) {
            pendingAddress=(Address)dataStore.lookup(addressKey);
            pendingPlace=favorite;
            FavoritesManager.saveFavorite(pendingPlace);
            ScreenStack.markTop(this);
            super.parent.onChildResult(this,219);
        } else if(mode == 1) {
            dataStore.put(originKey, address);
            dataStore.put(routeKey, FavoritesManager.addFavorite(address, false));
            popToCaller();
            pushScreen(Integer.MIN_VALUE);
        } else if(mode == 0) {
            // When the response carries exactly one name, that name is shown as a notice over the
            // confirm screen rather than routing straight away.
            if(phoneEligible) {
                pickType=3;
                pushScreen(27);
            } else if(dataStore.response.names != null && dataStore.response.names.size() == 1) {
                pickType=3;
                pushScreen(20);
                BaseScreen.showNotice((String)dataStore.response.names.elementAt(0), 2);
            } else {
                dataStore.put(destinationKey, address);
                dataStore.put(routeDataKey, favorite);
                BaseScreen.refreshScreen();
                if(LookupTables.typeCodes[0] == UiConstants.modeCode) {
                    dataStore.remove(routeStyleKey);
                }
                startRouteRequest();
            }
        } else if(mode == 11) {
            openMap(address);
        }
    }

    private void showPlace(Address address) {
        showAddress(address, true);
    }

    private void showPlaceCandidate(Address address) {
        showAddress(address, false);
    }

    /**
     * Synchronized because the SearchThread calls it while the UI thread may be changing the
     * prompt. The new list is always kept in candidates, even when there is no side bar to show
     * it.
     */
    public final synchronized void process(Vector candidateList, int resultType) {
        if(resultType == 4) {
            candidates=candidateList;
            // Airport suggestions (type 4) are not drawn while a dialog is up.
            if(suggestionList == null || ((GameCanvas) screen).isDialogShowing()) {
                return;
            }
            suggestionList.setLines(candidateList);
        } else if(resultType == 5) {
            candidates=candidateList;
            if(suggestionList == null) {
                return;
            }
            suggestionList.setLines(candidateList);
        } else {
            if(resultType != 1) {
                return;
            }
            // City suggestions (type 1) are Addresses. The side bar shows "city,state" lines, for
            // example "Austin,TX", while candidates keeps the Addresses, so a picked line index
            // selects its Address.
            candidates=candidateList;
            Vector display = new Vector();
            if(candidateList != null && candidateList.size() > 0) {
                for(int i = 0; i < candidateList.size(); i++) {
                    String streetName = ((Address)candidateList.elementAt(i)).city;
                    String cityName = ((Address)candidateList.elementAt(i)).state;
                    display.addElement(new StringBuffer().append(streetName).append(",").append(cityName).toString());
                }
            }
            if(suggestionList == null) {
                return;
            }
            suggestionList.setLines(display);
        }
    }

    /**
     * Handles the call Form built by createCallForm. It compares the incoming command by identity
     * with the two shared static commands; the number it dials is callMessage.
     */
    public final void commandAction(Command command, Displayable displayable) {
        try {
            if(command == callCommand) {
                super.handleFormClosed(displayable);
                return;
            }
            if(command == backCommand) {
                AppController.getInstance().dial(callMessage);
            }
        } catch(Throwable throwable) {
        }
    }

    /**
     * Matches exactly and case-sensitively: "TX" passes and "tx" fails. Null or empty input is
     * refused before the loop.
     */
    private static boolean isValidState(String state) {
        if(state == null || state.length() == 0) {
            return false;
        }
        for(int i = 0; i < stateCodes.length; i++) {
            if(stateCodes[i].equals(state)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps city/state and zip mutually exclusive. While either city or state holds text, the zip
     * row is inactive. While the zip holds text, city and state are inactive. Clearing the field
     * in focus makes the other side active again. For example, on form 9 typing "Austin" in row 1
     * deactivates row 3.
     */
    private void updateFieldEnable(int fieldIdx1, int fieldIdx2, int fieldIdx3) {
        ItemScreen menu;
        boolean enable;
        // The rows outside the focused pair are left as they were. Only the opposite side is set.
        if(screen.getSelectedIndex() == fieldIdx1 || screen.getSelectedIndex() == fieldIdx2) {
            if((screen.getEntryName(fieldIdx2) != null && screen.getEntryName(fieldIdx2).length() > 0) || (screen.getEntryName(fieldIdx1) != null && screen.getEntryName(fieldIdx1).length() > 0)) {
                menu=screen.getEntry(fieldIdx3);
                enable=false;
            } else {
                menu=screen.getEntry(fieldIdx3);
                enable=true;
            }
        } else if(screen.getSelectedIndex() == fieldIdx3) {
            if(screen.getEntryName(fieldIdx3) != null && screen.getEntryName(fieldIdx3).length() > 0) {
                screen.getEntry(fieldIdx1).setActive(false);
                menu=screen.getEntry(fieldIdx2);
                enable=false;
            } else {
                screen.getEntry(fieldIdx1).setActive(true);
                menu=screen.getEntry(fieldIdx2);
                enable=true;
            }
        } else if((screen.getEntryName(fieldIdx2) != null && screen.getEntryName(fieldIdx2).length() > 0) || (screen.getEntryName(fieldIdx1) != null && screen.getEntryName(fieldIdx1).length() > 0)) {
            menu=screen.getEntry(fieldIdx3);
            enable=false;
        } else {
            menu=screen.getEntry(fieldIdx3);
            enable=true;
        }
        menu.setActive(enable);
    }

    /**
     * Changes Done only on a change of state. Becoming complete checks Done and sets right command
     * 4, which case 9 and case 11 treat as submit. Becoming incomplete clears Done and sets right
     * command -1. Any type other than 9 or 11 is ignored.
     */
    private void updateCheckState(int type) {
        if(type == 9) {
            if(hasRequiredFields(0, -1, 1, 2, 3)) {
                if(screen.getEntry(4) == null || ((Widget) screen.getEntry(4)).enabled) {
                    return;
                }
                setCheckAndEnable(4, 4, true);
            } else {
                if(screen.getEntry(4) == null || !((Widget) screen.getEntry(4)).enabled) {
                    return;
                }
                setCheckAndEnable(4, -1, false);
            }
        } else if(type != 11) {
            return;
        } else if(hasRequiredFields(0, 1, 2, 3, 4)) {
            if(screen.getEntry(5) == null || ((Widget) screen.getEntry(5)).enabled) {
                return;
            }
            setCheckAndEnable(5, 4, true);
        } else {
            if(screen.getEntry(5) == null || !((Widget) screen.getEntry(5)).enabled) {
                return;
            }
            setCheckAndEnable(5, -1, false);
        }
    }

    /**
     * Also sets the right command to the given id, so the soft key follows Done's state.
     */
    private void setCheckAndEnable(int menuIdx, int leftCmdId, boolean enable) {
        screen.getEntry(menuIdx).setChecked(enable);
        ((Widget) screen.getEntry(menuIdx)).active=enable;
        ((GameCanvas) screen).setRightCommandId(leftCmdId);
    }

    /**
     * Requires a non-blank street, plus the second street unless its index is -1. It also needs
     * either non-blank city and state with the city row visible, or a non-blank visible zip. For
     * example, street "1 Main St" with zip "94040" passes even with city empty.
     */
    private boolean hasRequiredFields(int field1, int field2, int field3, int field4, int field5) {
        if(screen.getEntryName(field1) == null || screen.getEntryName(field1).trim().length() == 0) {
            return false;
        } else if(field2 != -1 && (screen.getEntryName(field2) == null || screen.getEntryName(field2).trim().length() == 0)) {
            return false;
        } else {
            return (screen.getEntryName(field3) != null && screen.getEntryName(field3).trim().length() > 0 && screen.getEntryName(field4) != null && screen.getEntryName(field4).trim().length() > 0 && ((Widget) screen.getEntry(field3)).visible) || ((screen.getEntryName(field5) != null && screen.getEntryName(field5).trim().length() > 0 && ((Widget) screen.getEntry(field5)).visible));
        }
    }

    /**
     * Saves a favorite for the place before mapping: the saved PlaceRecord when one is in use,
     * else the address. Then a secondary-mode PlaceTask shows the address.
     */
    private void openMap(Address targetAddr) {
        Favorite livePlace;
        if(usingSavedPlace) {
            PlaceRecord cachedPlace = (PlaceRecord)dataStore.lookup(selectedKey);
            livePlace = FavoritesManager.addFavorite(cachedPlace, false);
        } else {
            livePlace=FavoritesManager.addFavorite(targetAddr,false);
        }
        FavoritesManager.saveFavorite(livePlace);
        placeTask=new PlaceTask(this,PlaceTask.MODE_SECONDARY);
        placeTask.run(targetAddr);
    }

    /**
     * Maps the favorite as given, with no new favorite built from the address.
     */
    private void openPlaceMap(Favorite favorite, Address address) {
        FavoritesManager.saveFavorite(favorite);
        placeTask=new PlaceTask(this,PlaceTask.MODE_SECONDARY);
        placeTask.run(address);
    }

    public final void onTimerExpired() throws Exception {
        startRouteRequest();
    }

    /**
     * The cast applies to ms before the division, so 4500 gives 4, and the label shows "<5>"
     * because of the +1. The label changes only when the whole second changes.
     */
    public final void sleepFor(long ms) throws Exception {
        int seconds = (int)ms / 1000;
        if(seconds != lastTickSecond) {
            lastTickSecond=seconds;
            screen.getEntry(3).setLabel(new StringBuffer().append("Get Route        <").append(seconds + 1).append(">").toString());
        }
    }

    /**
     * Needs a style before routing. When none is stored and the default equals
     * UiConstants.modeCode, the style list is shown, and picking a style there calls this method
     * again. Otherwise the default is stored first.
     */
    private void startRouteRequest() {
        Integer routeType = (Integer)dataStore.lookup(routeStyleKey);
        if(routeType == null) {
            int savedType;
            if((savedType=LookupTables.typeCodes[0])==UiConstants.modeCode) {
                pushScreen(21);
                return;
            }
            dataStore.put(routeStyleKey, new Integer(savedType));
        }
        ImageCache.clear();
        DataStore.refresh();
        Address originAddr = (Address)dataStore.lookup(originKey);
        Address destAddr = (Address)dataStore.lookup(destinationKey);
        routeRequest=null;
        routeRequest=new NavigationScreen(this);
        // Arguments go destination first, then origin. The origin may be missing, for example
        // after "current location" in mode 1 removed it.
        routeRequest.startRoute(destAddr, originAddr, ((Integer) dataStore.lookup(routeStyleKey)).intValue());
        NavigationScreen.routeNameSuffix=AppInfo.formatAddress(destAddr);
        // finalStep is set only when the destination has a non-blank label. Otherwise it is
        // cleared.
        RouteScreen.finalStep = destAddr.label != null && destAddr.label.trim().length() > 0 ? NavigationScreen.routeNameSuffix : null;
        Favorite favData = (Favorite)dataStore.lookup(routeDataKey);
        if (favData != null) {
            FavoritesManager.saveFavorite(favData);
        }
    }

    /**
     * Rebuilds form 9 or 11 from the values stored on back. When nothing is stored, city, state
     * and zip start active and Done starts unchecked. The index parameters must match the order
     * rows are added: street rows, then city, state, zip, Done.
     */
    private MenuScreen buildAddressForm(int screenId, int streetIdx, int street2Idx, int cityIdx, int stateIdx, int zipIdx, int checkIdx) {
        String streetVal = "";
        String street2Val = "";
        String cityVal = "";
        String stateVal = "";
        String zipVal = "";
        boolean cityActive = true;
        boolean stateActive = true;
        boolean zipActive = true;
        boolean flagEnabled = false;
        if(screenId == 9) {
            streetVal=(String)dataStore.lookup(streetFieldKey);
            cityVal=(String)dataStore.lookup(cityFieldKey);
            stateVal=(String)dataStore.lookup(stateFieldKey);
            zipVal=(String)dataStore.lookup(zipFieldKey);
            Boolean v = (Boolean)dataStore.lookup(cityCheckKey);
            if(v != null) {
                cityActive=v.booleanValue();
            }
            v=(Boolean)dataStore.lookup(stateCheckKey);
            if(v != null) {
                stateActive=v.booleanValue();
            }
            v=(Boolean)dataStore.lookup(zipCheckKey);
            if(v != null) {
                zipActive=v.booleanValue();
            }
            v=(Boolean)dataStore.lookup(fieldFlagKey);
            if(v != null) {
                flagEnabled=v.booleanValue();
            }
        } else if(screenId == 11) {
            streetVal=(String)dataStore.lookup(intersectionStreet1Key);
            street2Val=(String)dataStore.lookup(intersectionStreet2Key);
            cityVal=(String)dataStore.lookup(intersectionCityKey);
            stateVal=(String)dataStore.lookup(intersectionStateKey);
            zipVal=(String)dataStore.lookup(intersectionZipKey);
            Boolean v = (Boolean)dataStore.lookup(intersectionCityCheckKey);
            if(v != null) {
                cityActive=v.booleanValue();
            }
            v=(Boolean)dataStore.lookup(intersectionStateCheckKey);
            if(v != null) {
                stateActive=v.booleanValue();
            }
            v=(Boolean)dataStore.lookup(intersectionZipCheckKey);
            if(v != null) {
                zipActive=v.booleanValue();
            }
            v=(Boolean)dataStore.lookup(intersectionFlagKey);
            if(v != null) {
                flagEnabled=v.booleanValue();
            }
        }
        MenuScreen form=new MenuScreen();
        ((GameCanvas) form).listener=this;
        ((GameCanvas) form).pendingAction=screenId;
        ((GameCanvas) form).setLeftCommandId(2);
        if(screenId == 9) {
            form.setTitle("Address");
            form.addInputRow("Street:", streetVal, 4, 30);
            form.getEntry(streetIdx).input.editable=true;
            form.getEntry(streetIdx).setInputMode(1);
            form.getEntry(streetIdx).setHint("enter number & name");
            form.getEntry(streetIdx).setSuppressed(true);
            // Reset because the new street field starts in input mode 1, so the next space must
            // trigger the switch again.
            spaceInQuery=false;
        } else if(screenId == 11) {
            form.setTitle("Intersection");
            form.addInputRow("Street 1", streetVal, 4, 30);
            form.addInputRow("Street 2", street2Val, 4, 30);
            form.getEntry(streetIdx).input.editable=true;
            form.getEntry(street2Idx).input.editable=true;
            form.getEntry(streetIdx).setHint("example:  mary ave");
            form.getEntry(street2Idx).setHint("example: main st");
            form.getEntry(streetIdx).setSuppressed(true);
            form.getEntry(street2Idx).setSuppressed(true);
        }
        form.addFieldRow("City  :", cityVal, 4, -1);
        form.addFieldRow("State :", stateVal, 3, 2);
        form.addFieldRow("Or Zip:", zipVal, 4, 7);
        form.getEntry(zipIdx).setInputMode(1);
        form.addColoredEntry("Done", 4, 203);
        form.getEntry(cityIdx).input.editable=true;
        form.getEntry(stateIdx).input.editable=true;
        form.getEntry(zipIdx).input.editable=true;
        form.getEntry(cityIdx).editable=true;
        form.getEntry(stateIdx).editable=true;
        form.getEntry(checkIdx).setChecked(flagEnabled);
        ((Widget) form.getEntry(checkIdx)).active=flagEnabled;
        form.getEntry(cityIdx).setActive(cityActive);
        form.getEntry(stateIdx).setActive(stateActive);
        form.getEntry(zipIdx).setActive(zipActive);
        form.getEntry(cityIdx).setHint("enter city");
        form.getEntry(stateIdx).setHint("enter state");
        form.getEntry(zipIdx).setHint("enter zip");
        AppInfo.handleTipAction(1, UiStrings.streetHint, form);
        return form;
    }

    /**
     * Validates whichever side is active. Active state must be a known code. Otherwise an active
     * zip must be five digits ("94040") or seven characters with a space at index 3 ("K1A 0B1"). A
     * failure focuses the bad row (state 2 or 3, zip 3 or 4, depending on the form) and stops.
     */
    private void submitAddress(int streetIdx, int street2Idx, int cityIdx, int stateIdx, int zipIdx, boolean promptFlag2) {
        boolean validZip = false;
        if(((Widget) screen.getEntry(stateIdx)).active) {
            String state = screen.getEntryName(stateIdx);
            if(!isValidState(state)) {
                MenuScreen menu;
                int focusIdx;
                if(street2Idx == -1) {
                    menu = screen;
                    focusIdx=2;
                } else {
                    menu = screen;
                    focusIdx=3;
                }
                menu.selectIndex(focusIdx);
                ((GameCanvas) screen).showMessage(new StringBuffer().append("Your entry \"").append(state).append("\" does not match any State.").toString());
                return;
            }
        } else if(((Widget) screen.getEntry(zipIdx)).active) {
            String zip = screen.getEntryName(zipIdx).trim();
            // five-digit ZIP or "XXX XXX" postal code
            if(zip.trim().length() == 5) {
                validZip=true;
                for(int i = 0; i < 5; i++) {
                    char c = zip.charAt(i);
                    if(c < '0' || c > '9') {
                        validZip=false;
                        break;
                    }
                }
            } else if(zip.trim().length() == 7 && zip.charAt(3) == ' ') {
                validZip=true;
            }
            if(!validZip) {
                MenuScreen menu;
                int focusIdx;
                if(street2Idx == -1) {
                    menu = screen;
                    focusIdx=3;
                } else {
                    menu = screen;
                    focusIdx=4;
                }
                menu.selectIndex(focusIdx);
                ((GameCanvas) screen).showMessage("Invalid Zip or Postal code.");
                return;
            }
        }
        // The suggestion worker is stopped before the look-up, so no late suggestion lands over
        // the result.
        if(geocodeWorker != null) {
            geocodeWorker.requestStop();
            geocodeWorker=null;
        }
        Address addrRequest = new Address();
        String streetLabel;
        // Leading zeros are stripped and written back into the rows. An intersection label joins
        // both streets with " AT ", for example "MARY AVE AT MAIN ST".
        if(street2Idx == -1) {
            String street = stripLeadingZeros(screen.getEntryName(streetIdx));
            screen.setEntryName(streetIdx, street);
            streetLabel=street;
        } else {
            String street1 = stripLeadingZeros(screen.getEntryName(streetIdx));
            screen.setEntryName(streetIdx, street1);
            String street2 = stripLeadingZeros(screen.getEntryName(street2Idx));
            screen.setEntryName(street2Idx, street2);
            streetLabel=new StringBuffer().append(street1).append(" AT ").append(street2).toString();
        }
        addrRequest.label = streetLabel;
        // The request carries city and state when the city row is active, and only the zip
        // otherwise, matching the exclusion kept by updateFieldEnable.
        if(((Widget) screen.getEntry(cityIdx)).active) {
            addrRequest.city=screen.getEntryName(cityIdx);
            addrRequest.state=screen.getEntryName(stateIdx);
        } else {
            addrRequest.zip=screen.getEntryName(zipIdx);
        }
        dataStore.put(addressKey, addrRequest);
        ((GameCanvas) screen).showInfoDialog("Getting Address");
        dataStore.setFlag(promptFlag2);
    }

    /**
     * Fills the detail screen from the stored pick. A saved place takes its address and brand from
     * the store info, an airport is titled "Airport", and any other pick uses its display name,
     * falling back to its label. The title is then overridden by source, the address row is added,
     * and action entries follow.
     */
    private void openSelected() {
        Address addr;
        PlaceRecord place = null;
        StoreInfo info = null;
        String title;
        boolean fallback;
        int source = pickType;
        if(usingSavedPlace) {
            place = (PlaceRecord)dataStore.lookup(selectedKey);
            info = place.store;
            // A list pick gets paging hints with ids 229 and 230, plus the page count and position
            // from the stored selection.
            if(pickType == 0) {
                screen.enablePaging();
                screen.addHintEntryAt(2, 229);
                screen.addHintEntryAt(5, 230);
                Integer totalCount = (Integer)dataStore.lookup(selectionCountKey);
                int countValue=totalCount.intValue();
                screen.pageCount=countValue;
                Integer totalIndex = (Integer)dataStore.lookup(selectionIndexKey);
                int indexValue=totalIndex.intValue();
                screen.pageIndex=indexValue;
            }
            addr = info.address;
            dataStore.put(addressKey, addr);
            title = info.brand;
        } else if(pickType == 3) {
            title = "Airport";
            addr = (Address)dataStore.lookup(addressKey);
            addr.kind=4;
            addr.displayName=(String)dataStore.lookup(cityKey);
        } else {
            addr = (Address)dataStore.lookup(addressKey);
            if((addr.displayName == null || addr.displayName.trim().length() == 0) && addr.label != null) {
                addr.displayName = addr.label;
            }
            title = addr.displayName;
        }
        // without a street only the raw coordinates can be shown
        if(source != 5 && addr.street != null && addr.street.length() != 0) {
            fallback = false;
        } else {
            fallback = true;
        }
        if(source == 1) {
            Favorite favRecord = (Favorite)dataStore.lookup(selectedPlaceKey);
            title = favRecord.label;
        } else if(source == 6) {
            title = "Current Location";
        } else if(source == 2) {
            if(!usingSavedPlace) {
                addr = (Address)dataStore.lookup(addressKey);
                if(addr.kind == 4) {
                    title = "Airport";
                } else if(addr.kind == 5) {
                    title = addr.city;
                } else if(addr.kind == 0) {
                    title = "Address";
                }
            }
        } else if(source == 4 || source == 5) {
            title = "Cursor Address";
        }
        screen.setTitle(title);
        if(usingSavedPlace) {
            if(info != null) {
                // Extra info lines come from the url text split at each newline, for example
                // "a\nb" gives two lines.
                if((info.fax != null && info.fax.length() > 0) || (info.url != null && info.url.length() > 0)) {
                    Vector extra = new Vector();
                    if(info.url != null && info.url.length() > 0) {
                        String rest = info.url;
                        int nlIdx;
                        while((nlIdx = rest.indexOf("\n")) != -1) {
                            extra.addElement(rest.substring(0, nlIdx));
                            rest=rest.substring(nlIdx+1);
                        }
                        extra.addElement(rest);
                    }
                    screen.addFormattedEntry(null, AppInfo.formatAddress(addr), -1, -1, extra);
                } else if(info.distance > 0) {
                    screen.addSplitEntry2(null, AppInfo.formatAddress(addr), -1, -1);
                    // A nearby place with no display name takes the brand, and the address is
                    // stored again so later actions see that name.
                    if(addr.displayName == null || addr.displayName.length() == 0) {
                        addr.displayName=info.brand;
                        dataStore.put(addressKey, addr);
                    }
                } else {
                    screen.addSplitEntry2(null, AppInfo.formatAddress(addr), -1, -1);
                }
            }
        } else if(fallback) {
            String latText = FavoritesScreen.formatCoord(addr.latitude);
            String lonText = FavoritesScreen.formatCoord(addr.longitude);
            screen.addSplitEntry2(null, new StringBuffer().append("  Lat = ").append(latText).append("@").append("  Lon = ").append(lonText).toString(), -1, -1);
        } else {
            screen.addSplitEntry2(null, AppInfo.formatAddress(addr), -1, -1);
        }
        // The mode action is left out in mode 10. In mode 0 it is also left out when only
        // coordinates are shown or the source is 6.
        if(mode != 10 && (!fallback && source != 6 || mode != 0)) {
            String menuLabel = menuTitles[mode];
            if(mode == 4) {
                menuLabel="View Map";
            }
            if(mode == 6) {
                menuLabel="Save To Favorites";
            }
            // Appends the formatted distance in brackets only for list picks with a positive
            // distance, in mode 0, or in mode 3 when the search data changed.
            if((mode == 0 || mode == 3 && SearchController2.dataChanged) && usingSavedPlace && source == 0 && info != null && info.distance > 0) {
                menuLabel=new StringBuffer().append(menuLabel).append(" [").append(DistanceFormat.format((long) info.distance)).append("]").toString();
            }
            screen.addColoredEntry(menuLabel, 4, menuCommandIds[mode]);
        }
        // Storing the phone number here is what lets the call form (24) find it.
        if(usingSavedPlace && info.phoneNumber != null && info.phoneNumber.length() > 0) {
            dataStore.put(callNumberKey, info.phoneNumber);
            screen.addColoredEntry(new StringBuffer().append("Call ").append(info.phoneNumber).toString(), 4, 218);
        }
        // Map-centred and favorites-editing modes get their own "Drive To", which is id 207 like
        // the mode 0 action.
        if((intersectionMode || mode == 10 || mode == 4) && !fallback && source != 6) {
            screen.addColoredEntry("Drive To", 4, 207);
        }
        if(usingSavedPlace && place.hasRating) {
            if(place.reviewCount > 0) {
                screen.addLabeledEntry("View Reviews", place.reviewCount, 4, 225);
            } else {
                screen.addColoredEntry("View Reviews", 4, 225);
            }
        }
        if(mode != 11 && mode != 4) {
            screen.addColoredEntry("View Map", 4, 209);
        }
        if(mode != 0 && mode != 6) {
            // A favorite opened from the chooser (source 1) is already saved, so it gets "Edit"
            // instead of "Save To Favorites". Favorites picked from a chooser (sources 1 and 2)
            // can also be deleted.
            if(source != 1) {
                screen.addColoredEntry("Save To Favorites", 4, 208);
            } else {
                screen.addColoredEntry("Edit", 4, 231);
            }
        }
        if(source == 1 || source == 2) {
            screen.addColoredEntry("Delete", 4, 232);
        }
        // Row 0 is the address text, not an action. Focus starts on the first action.
        screen.getEntry(0).setActive(false);
        ((Widget) screen.getEntry(0)).active=false;
        screen.selectIndex(1);
    }

    /**
     * Handles commands from the Directions summary. 211 (Get Route) stops the countdown before
     * routing, so the timer cannot start a second request. 36 activates the Edit Route panel when
     * one is enabled; -107 is ignored.
     */
    private void handleCommandOption(int commandId) {
        switch(commandId) {
            case -109: // the focus left a row: the countdown stops
                AlarmScheduler.getInstance().cancel(this);
                return;
            case -107:
                return;
            case -106:
                onRecord(screen,211);
                break;
            case 36:
                if(((GameCanvas) screen).listPanel != null && ((Widget) ((GameCanvas) screen).listPanel).enabled) {
                    ((GameCanvas) screen).listPanel.activate();
                    return;
                }
                break;
            case 211:
                AlarmScheduler.getInstance().cancel(this);
                startRouteRequest();
                return;
            default:
                break;
        }
    }

    /**
     * Used when this picker was opened from another RouteEntryScreen by Edit Route. The parent's
     * screens, from its own index up to the top, are removed, and this picker takes the
     * grandparent as its parent. The summary pushed next is then built from this picker's store,
     * which holds the copied route plus the new pick.
     */
    private void popToCaller() {
        if(super.parent instanceof RouteEntryScreen) {
            BaseScreen caller=super.parent;
            int startIndex=ScreenStack.getScreenIndex(caller);
            int endIndex=ScreenStack.getTopIndex(caller);
            ScreenStack.popRange(startIndex, endIndex);
            super.parent=caller.parent;
        }
    }

    /**
     * Builds the favorite that the actions use: the chooser's favorite for sources 1 and 2, a
     * favorite from the saved PlaceRecord, or one from the plain address. -109 (focus leaving a
     * row) is ignored.
     */
    private void detailCommand(int result) {
        if(result == -109) {
            return;
        }
        int source=pickType;
        Address addr = (Address)dataStore.lookup(addressKey);
        Favorite fav;
        if(source == 1) {
            fav = (Favorite)dataStore.lookup(selectedPlaceKey);
        } else if(source == 2) {
            fav = (Favorite)dataStore.lookup(selectedPlaceAltKey);
        } else if(usingSavedPlace) {
            fav = FavoritesManager.addFavorite((PlaceRecord)dataStore.lookup(selectedKey), false);
        } else {
            fav = FavoritesManager.addFavorite(addr, false);
        }
        switch(result) {
            // Result -112 is the "yes" of the delete question raised by 232. The detail screen is
            // popped and the chooser is told 1.
            case -112:
                popScreen();
                pendingChooser.onChildResult(this,1);
                break;
            case 207:
                dataStore.put(destinationKey, addr);
                dataStore.put(routeDataKey, fav);
                FavoritesManager.saveFavorite(fav);
                if(LookupTables.typeCodes[0] == UiConstants.modeCode) {
                    dataStore.remove(routeStyleKey);
                }
                startRouteRequest();
                break;
            case 208: {
                FavoritesManager.saveFavorite(fav);
                FavoritesScreen favInit = new FavoritesScreen(this);
                // Reads as source == 0 || (source == 2 && usingSavedPlace). Only those cases save
                // the PlaceRecord; every other case saves the address.
                if(source == 0 || source == 2 && usingSavedPlace) {
                    favInit.setState(2, dataStore.lookup(selectedKey));
                } else {
                    favInit.setState(2, addr);
                }
                break;
            }
            case 209:
                openPlaceMap(fav, addr);
                break;
            case 210:
                dataStore.put(originKey, addr);
                dataStore.put(routeKey, fav);
                FavoritesManager.saveFavorite(fav);
                popToCaller();
                pushScreen(Integer.MIN_VALUE);
                break;
            case 218:
                FavoritesManager.saveFavorite(fav);
                pushScreen(24);
                break;
            case 219:
                pendingAddress=addr;
                pendingPlace=fav;
                ScreenStack.markTop(this);
                super.parent.onChildResult(this,219);
                break;
            case 225: {
                FavoritesManager.saveFavorite(fav);
                SearchController2 reviewInit = new SearchController2(this,1);
                reviewInit.showSummary(dataStore.lookup(selectedKey));
                break;
            }
            // Steps to the previous result and rebuilds the detail screen in place. At index 0
            // nothing happens.
            case 229: {
                int i = ((Integer)dataStore.lookup(selectionIndexKey)).intValue();
                Vector places = (Vector)dataStore.lookup(selectionListKey);
                if(i == 0) {
                    return;
                }
                i--;
                dataStore.put(selectionIndexKey, new Integer(i));
                dataStore.put(selectedKey, places.elementAt(i));
                replaceScreen(1, 27);
                break;
            }
            // Steps to the next result. At the last index nothing happens; for example, in a list
            // of 5, index 4 stays.
            case 230: {
                Vector places = (Vector)dataStore.lookup(selectionListKey);
                int i = ((Integer)dataStore.lookup(selectionIndexKey)).intValue();
                if(i == places.size() - 1) {
                    return;
                }
                i++;
                dataStore.put(selectionIndexKey, new Integer(i));
                dataStore.put(selectedKey, places.elementAt(i));
                replaceScreen(1, 27);
                break;
            }
            case 231: {
                FavoritesScreen favEdit = new FavoritesScreen(this);
                favEdit.setState(3, dataStore.lookup(selectedPlaceKey));
                break;
            }
            case 232:
                // Asks for confirmation. The answers come back as -112 (delete) and -114.
                BaseScreen.showPoints("Delete stop?", new int[]{64, 65}, new int[]{-112, -114}, false);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the city prompt (queryMode 1) or the state prompt. The prompt shows the saved text
     * with the cursor where it was in the form. A worker that found nothing is thrown away and a
     * fresh one started; one with results is reused and switched to this mode only if it had
     * stopped.
     */
    private void showCityPrompt(String title, String value, boolean visible, int cursorPos, int queryMode) {
        ((GameCanvas) screen).setLeftCommandId(2);
        screen.setTitle(cityMode ? "City" : "Address");
        if(queryMode == 1) {
            screen.addLabelItem(title, value, 3, -1, true, 100);
        } else {
            screen.addLabelItem(title, value, 3, 2, true, 100);
        }
        screen.getEntry(0).editable=true;
        screen.getEntry(0).setSuggest(visible);
        screen.getEntry(0).setSuppressed(true);
        screen.selectAbsoluteIndex(0);
        screen.getEntry(0).setCursor(cursorPos);
        lastQuery=screen.getEntryText(0);
        suggestionList=screen.getSideBar();
        suggestionList.autoScroll=true;
        // The value is stored under cityQueryKey even for the state prompt.
        dataStore.put(cityQueryKey, value);
        if(geocodeWorker != null && (geocodeWorker.results == null || geocodeWorker.results.size() == 0)) {
            geocodeWorker.running=false;
            geocodeWorker.requestStop();
            geocodeWorker=null;
        }
        if(geocodeWorker == null) {
            geocodeWorker=new SearchThread(this,dataStore,queryMode);
            geocodeWorker.running=true;
            geocodeWorker.start();
        } else if(!geocodeWorker.running) {
            geocodeWorker.running=true;
            geocodeWorker.mode=queryMode;
            if(!geocodeWorker.isAlive()) {
                geocodeWorker.start();
            }
        }
        geocodeWorker.enqueue(value);
    }

    /**
     * Runs completion for an intersection street row when its text grew by one character. The
     * completed street, together with the other street row's text (kept in stateName), is looked
     * up with findPlaces, and its city, state or zip fill rows 2 to 4 with the same visibility
     * rules as the address form.
     */
    private void autoFillCity(int fieldIdx) {
        String currentQuery = screen.getEntryText(fieldIdx);
        currentCityLength=currentQuery.length();
        String cityName = "";
        String stateName = "";
        if(currentCityLength == lastCityLength + 1) {
            cityName=dataStore.completeAddress(currentQuery);
        }
        lastCityLength=currentCityLength;
        if(cityName != null && cityName.length() > 0) {
            screen.getEntry(fieldIdx).setText(currentQuery + cityName);
            String fullCity = new StringBuffer().append(currentQuery).append(cityName).toString();
            if(fieldIdx == 0) {
                stateName = screen.getEntryText(1);
            } else if(fieldIdx == 1) {
                stateName = screen.getEntryText(0);
            }
            Vector suggestions = DataStore.findPlaces(fullCity, stateName);
            if(suggestions != null && suggestions.size() > 0) {
                String city = (String)suggestions.elementAt(0);
                String state = (String)suggestions.elementAt(1);
                String zip = (String)suggestions.elementAt(2);
                if(((Widget) screen.getEntry(2)).visible) {
                    screen.getEntry(2).input.setInputText(city);
                    screen.getEntry(3).input.setInputText(state);
                } else if(((Widget) screen.getEntry(4)).visible) {
                    if(zip == null || zip.length() == 0) {
                        screen.getEntry(2).input.setInputText(city);
                        screen.getEntry(3).input.setInputText(state);
                        screen.getEntry(2).setEditable(true);
                        screen.getEntry(3).setEditable(true);
                        screen.getEntry(4).setEditable(false);
                    } else {
                        screen.getEntry(4).input.setInputText(zip);
                    }
                }
            }
        }
    }

    /**
     * Writes a value picked in a prompt back into the form, turns suggestions off for that row,
     * and then recomputes Done and field enabling.
     */
    private void setFieldAndRefresh(int fieldIdx, String value, int formType, int fieldIdx1, int fieldIdx2, int fieldIdx3) {
        screen.setEntryName(fieldIdx, value);
        screen.getEntry(fieldIdx).setSuggest(false);
        updateCheckState(formType);
        updateFieldEnable(fieldIdx1, fieldIdx2, fieldIdx3);
    }

    /**
     * Handles commands from the city prompt (32) or state prompt (34). Select (4) picks the
     * focused suggestion; without side-bar focus it counts as back (2). -101 takes a suggestion,
     * -100 re-queries, and 1008 or 2 keep the typed text.
     */
    private void handleCityListCommand(int dataChoice, int command) {
        if(command == 4) {
            suggestionList=screen.getSideBar();
            if(suggestionList.hasFocus()) {
                suggestionList.handlesKey(Config.layout.selectKey);
                return;
            }
            command=2;
        }
        if(command != 1008 && command != 2) {
            if(command == -101) {
                if(geocodeWorker != null) {
                    geocodeWorker.requestStop();
                    geocodeWorker=null;
                }
                // The side bar's saved cursor indexes candidates. On the city prompt the element
                // is an Address, whose city and state are both used; on the state prompt it is the
                // state String.
                int selectedOffset = suggestionList.savedCursor;
                String cityName = null;
                String selection;
                if(dataChoice == 32) {
                    Address selectedAddress = (Address)candidates.elementAt(selectedOffset);
                    dataStore.put(addressKey, selectedAddress);
                    selection=selectedAddress.state;
                    cityName=selectedAddress.city;
                    autoSelectOnly=true;
                } else {
                    selection=(String)candidates.elementAt(selectedOffset);
                }
                // After the prompt is popped, screen points at the form underneath, and
                // pendingAction says which form it is and so which rows to fill.
                popScreen();
                screen=(MenuScreen)BaseScreen.currentDisplayable();
                if(((GameCanvas) screen).pendingAction == 13) {
                    if(dataChoice == 32) {
                        screen.setEntryName(0, cityName);
                    }
                    screen.setEntryName(1, selection);
                    screen.selectIndex(2);
                } else if(((GameCanvas) screen).pendingAction == 9) {
                    if(dataChoice == 32) {
                        screen.setEntryName(1, cityName);
                    }
                    screen.setEntryName(2, selection);
                    updateCheckState(9);
                    screen.getEntry(3).setActive(false);
                    if(((Widget) screen.getEntry(4)).enabled) {
                        screen.selectIndex(4);
                    }
                } else if(((GameCanvas) screen).pendingAction == 11) {
                    if(dataChoice == 32) {
                        screen.setEntryName(2, cityName);
                    }
                    screen.setEntryName(3, selection);
                    updateCheckState(11);
                    screen.getEntry(4).setActive(false);
                    if(((Widget) screen.getEntry(5)).enabled) {
                        screen.selectIndex(5);
                    }
                }
                BaseScreen.syncDisplay();
                // Submits at once when the form is complete: Done is enabled on form 9 or 11, or
                // on screen 13 a city was picked, or a state was picked and the city is filled.
                // The submit goes through handleResult with Done's id 203.
                if((((GameCanvas) screen).pendingAction == 9 && ((Widget) screen.getEntry(4)).enabled) || (((GameCanvas) screen).pendingAction == 11 && ((Widget) screen.getEntry(5)).enabled) || (((GameCanvas) screen).pendingAction == 13 && (dataChoice == 32 || screen.getEntry(0).getText().length() > 0 && dataChoice == 34))) {
                    handleResult(screen, 203);
                    return;
                }
            } else if(command == -100) {
                // Only a real change of text starts a search. City text is searched in mode 1 and
                // state text in mode 5.
                String cityQuery = screen.getEntryText(0);
                if(cityQuery.equals(lastQuery)) {
                    return;
                }
                lastQuery=cityQuery;
                suggestionList=screen.getSideBar();
                if(dataChoice == 32) {
                    dataStore.put(cityQueryKey, cityQuery);
                    startGeocode(cityQuery, 1);
                } else {
                    dataStore.put(stateQueryKey, cityQuery);
                    startGeocode(cityQuery, 5);
                }
            }
            return;
        }
        // Keeps the typed text as it is. On screen 13 the row is filled directly; on the forms
        // setFieldAndRefresh also updates Done and field enabling.
        if(geocodeWorker != null) {
            geocodeWorker.requestStop();
            geocodeWorker=null;
        }
        String cityName = screen.getEntryName(0);
        popScreen();
        screen=(MenuScreen)BaseScreen.currentDisplayable();
        autoSelectOnly=false;
        if(((GameCanvas) screen).pendingAction == 13) {
            int cityFieldIdx = dataChoice == 32 ? 0 : 1;
            screen.setEntryName(cityFieldIdx, cityName);
            screen.getEntry(cityFieldIdx).setSuggest(false);
        } else if(((GameCanvas) screen).pendingAction == 9) {
            int selectedFieldIdx = dataChoice == 32 ? 1 : 2;
            setFieldAndRefresh(selectedFieldIdx, cityName, 9, 1, 2, 3);
        } else if(((GameCanvas) screen).pendingAction == 11) {
            int selectedFieldIdx = dataChoice == 32 ? 2 : 3;
            setFieldAndRefresh(selectedFieldIdx, cityName, 11, 2, 3, 4);
        }
        BaseScreen.syncDisplay();
    }

    /**
     * Reuses a running worker as it is, and only switches the mode of a stopped one. A mode change
     * therefore does not reach a worker that is still running.
     */
    private void startGeocode(String queryText, int queryMode) {
        if(geocodeWorker == null) {
            geocodeWorker=new SearchThread(this,dataStore,queryMode);
            geocodeWorker.running=true;
            geocodeWorker.start();
        } else if(!geocodeWorker.running) {
            geocodeWorker.running=true;
            geocodeWorker.mode=queryMode;
            if(!geocodeWorker.isAlive()) {
                geocodeWorker.start();
            }
        }
        geocodeWorker.enqueue(queryText);
    }

    /**
     * Accepts the suggested city and state together, or else the suggested zip. Done and field
     * enabling are then recomputed, Done is focused when enabled, and the three rows' input texts
     * are reset the same way -118 does.
     */
    private void mergeAndShowForm(int formType, int cityIdx, int stateIdx, int zipIdx, int checkIdx) {
        String citySuggestion = screen.getEntry(cityIdx).input.suggestion;
        String stateSuggestion = screen.getEntry(stateIdx).input.suggestion;
        String zipSuggestion = screen.getEntry(zipIdx).input.suggestion;
        if(citySuggestion != null && citySuggestion.length() > 0 && stateSuggestion != null && stateSuggestion.length() > 0) {
            screen.getEntry(cityIdx).input.setText(citySuggestion);
            screen.getEntry(stateIdx).input.setText(stateSuggestion);
        } else if(zipSuggestion != null && zipSuggestion.length() > 0) {
            screen.getEntry(zipIdx).input.setText(zipSuggestion);
        }
        updateFieldEnable(cityIdx, stateIdx, zipIdx);
        updateCheckState(formType);
        if(((Widget) screen.getEntry(checkIdx)).enabled) {
            screen.selectIndex(checkIdx);
        }
        clearFieldValues(cityIdx, stateIdx, zipIdx);
    }

    private void clearFieldValues(int cityIdx, int stateIdx, int zipIdx) {
        screen.getEntry(cityIdx).input.setInputText("");
        screen.getEntry(stateIdx).input.setInputText("");
        screen.getEntry(zipIdx).input.setInputText("");
    }

    /**
     * Saves the field text under the given key and records the suggestion flag, the cursor
     * position (the typed text's length on 1008) and the prompt title for showCityPrompt. Then it
     * opens the prompt screen.
     */
    private void submitQuery(int fieldIdx, Object key, int screenId, int command, boolean exactMatch) {
        String queryText = screen.getEntryName(fieldIdx);
        dataStore.put(key, queryText);
        promptFlag=screen.getEntryInfo().isSuggestEnabled();
        if(command == 1008) {
            queryLength=screen.getEntryInfo().getText2().length();
        } else {
            queryLength=screen.getEntryInfo().getCursor();
        }
        cityMode=exactMatch;
        openScreen(screenId);
        BaseScreen.syncDisplay();
    }

    /**
     * A GPS answer. When the wait was already cancelled or timed out, it is dropped. Mode 4 only
     * reports 219. Otherwise the first fix's stationId and direction become the address latitude
     * and longitude, and locate receives them as decimal strings. The answer returns as DataStore
     * result 110, 111 or 112.
     */
    public final void onSuggestionsUpdated(Vector candidates) {
        if(gpsWorker == null) {
            return;
        }
        if(gpsWorker != null) {
            gpsWorker.cancelled=true;
            gpsWorker=null;
        }
        if(candidates != null && candidates.size() != 0) {
            if(mode == 4) {
                super.parent.onChildResult(this,219);
                return;
            }
            TrafficSample currentFix = (TrafficSample)candidates.firstElement();
            Address addr=new Address();
            addr.latitude=currentFix.stationId;
            addr.longitude=currentFix.direction;
            dataStore.put(addressKey,addr);
            dataStore.locate(new StringBuffer().append("").append(currentFix.stationId).toString(),new StringBuffer().append("").append(currentFix.direction).toString());
            return;
        }
        // No fix: the navigation controller is moved down and up, and then a weak-signal message
        // is shown.
        AppController.navigationController.moveDown();
        AppController.navigationController.moveUp();
        ((GameCanvas) screen).showMessage("GPS signal weak. Find better sky view.");
    }

    /**
     * Ignored once the wait was cancelled. Otherwise it stops waiting, still reports 219 in mode
     * 4, and shows the last display again.
     */
    public final void onGpsTimeout() {
        if(gpsWorker == null) {
            return;
        }
        if(gpsWorker != null) {
            gpsWorker.cancelled=true;
            gpsWorker=null;
        }
        AppController.navigationController.moveDown();
        AppController.navigationController.moveUp();
        if(mode == 4) {
            super.parent.onChildResult(this,219);
        }
        BaseScreen.showDisplay(BaseScreen.lastDisplay());
    }

    /**
     * Event 1 loads the airport table.
     */
    public final void onValue(int eventType) throws Exception {
        switch(eventType) {
            case 1:
                DataStore.loadAirports();
                break;
            default:
                break;
        }
    }

    /**
     * Empties the result and candidate Vectors in place, resets the side bar, stops both workers,
     * clears the store and drops the screen. A Vector taken from the store is emptied in place
     * too.
     */
    public final void onHidden() {
        if(resultList != null) {
            resultList.removeAllElements();
        }
        if(candidates != null) {
            candidates.removeAllElements();
        }
        if(suggestionList != null) {
            suggestionList.reset();
        }
        if(gpsWorker != null) {
            gpsWorker.cancelled=true;
            gpsWorker=null;
        }
        if(dataStore != null) {
            dataStore.clear();
        }
        if(geocodeWorker != null) {
            geocodeWorker.requestStop();
            geocodeWorker=null;
        }
        screen=null;
    }

    /**
     * Resets the ScreenStack and the push count, tears down this screen and any search or place
     * task, and drops the store. After this, dataStore is null.
     */
    public final void shutdown() {
        super.pushCount=0;
        ScreenStack.reset();
        onHidden();
        if(reviewTask != null) {
            reviewTask.onHidden();
            reviewTask=null;
        }
        if(placeTask != null) {
            placeTask.onHidden();
            placeTask=null;
        }
        dataStore=null;
        AppInfo.tryRunGc();
    }

    /**
     * Trims the text, then drops every leading "0". For example, " 0012 Main" gives "12 Main", and
     * "000" gives "". Null stays null.
     */
    private static String stripLeadingZeros(String input) {
        if(input == null) {
            return null;
        }
        String result=input.trim();
        String temp=result;
        while(temp.startsWith("0")) {
            temp=temp.substring(1);
            result=temp;
        }
        return result;
    }

    // the names the callers use for the handlers above

    /** The results of the address look-ups (DataStore). */
    public final void onCommand(Registry source, int result) {
        handleResult(source, result);
    }

    /** Suggestions from the SearchThread. */
    public final void onSuggestionsUpdated(Vector candidateList, int resultType) {
        process(candidateList, resultType);
    }

    /** A GPS fix came (ActionWaiter). */
    public final void process(Vector fixes) {
        onSuggestionsUpdated(fixes);
    }

    /** No GPS fix came in time (ActionWaiter). */
    public final void finish() {
        onGpsTimeout();
    }

    /** The countdown to the route request ran out. */
    public final void close() throws Exception {
        onTimerExpired();
    }

    /** Pops count screens, then shows the screen screenId. */
    private void replaceScreen(int count, int screenId) {
        popScreens(count, screenId);
    }
}
