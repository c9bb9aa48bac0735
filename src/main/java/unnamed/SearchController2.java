/*
 * Runs a search session on a small screen through numbered screens. Screen 43 is the search form
 * (keyword, category, location) and 44 edits the keyword while a background thread offers
 * suggestions. Screens 0 and 4 walk a category tree, 8 and 18 list paged results, and 39, 38, 40
 * and 41 show a place summary, a rating form, a review list and one review. createScreen builds
 * each screen from values kept in the SearchController under the static key objects. onChildResult
 * turns screen commands into stored values and screen pushes or pops, and onCommand reacts to
 * numbered events such as showing the results list (6) or a submitted rating (31). searchPage
 * starts a query, and when no position is stored it first waits on an ActionWaiter whose outcome
 * arrives in process or finish.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Fields hold screen state between createScreen calls, while most user input is kept in the
 * controller's key-value store so rebuilt screens can read it back.
 */
public final class SearchController2 extends BaseScreen implements Task, Waiter {
    /**
     * Non-null only while searchPage waits for a position; process and finish do nothing when it
     * is null, and command 3 marks it cancelled and drops it.
     */
    private ActionWaiter        waiter;
    /**
     * Result offset handed to the search; onCommand 6 advances it by pageCapacity for screen 8 or
     * by pageCapacity minus cellSpan for screen 18.
     */
    private int                 pageIndex;
    /**
     * Start of the next review range: reset to 0 by "More Reviews" (1229) and advanced by pageSize
     * on -115 from screen 40.
     */
    private int                 reviewOffset;
    /**
     * Created in the constructor and shared with the suggestion thread; every key object below is
     * used to store and read values through it.
     */
    public SearchController    controller;
    /**
     * Page fetched by buildResultsList with controller.getPage(pageNumber); emptied and dropped by
     * clearAll.
     */
    private Vector              pageItems;
    /**
     * Review headers listed on screen 40; a row's command id minus 100 indexes this vector.
     */
    private Vector              reviews;
    /**
     * Most recently built or reporting screen; many paths cast it to MenuScreen, so it must be one
     * whenever those commands arrive.
     */
    public GameCanvas           screen;
    /**
     * Last suggestion vector delivered with mode 10.
     */
    public Vector               suggestions;
    /**
     * Set when the form (43) is built and cleared when a category leaf is chosen; onCommand 6 on
     * screen 43 records the query as a search word only while it is true.
     */
    private boolean             searchPending;
    /**
     * Zero-based results page on show; -119/-120 step it back, and next-page commands step it
     * forward or trigger a new search past the last page.
     */
    private int                 pageNumber;
    /**
     * sleepFor relabels the Search row only when the quotient period/1000 differs from this value.
     */
    private int                 lastMinute;
    /**
     * Integer math: 3162 * 228661 = 723,026,082, which fits in an int, and dividing by 100000
     * gives 7230. Every new search resets it to this same expression.
     */
    public int                  searchRadius = 3162 * 228661 / 100000;

    /**
     * Category tree, loaded lazily the first time screen 0 is built and dropped by clearAll.
     */
    public RouteNode            rootCategory = null;
    /**
     * Titles chosen so far, joined with '>'. It is trimmed on back from screen 4 and emptied once
     * a leaf has pushed the form.
     */
    private String              categoryPath = "";
    /**
     * Top element is read on back from screen 0 and duplicated when a location result (219)
     * arrives; clearAll sets it to null.
     */
    private Stack               history = new Stack();
    /**
     * Copied from sortByPopularityKey (false when missing) and sent to the search as 1 or 0.
     */
    public boolean              sortByPopularity;
    /**
     * Each tip flag lets its hint show once per list. Pushing a new list from screen 43 resets the
     * flag.
     */
    private boolean             mostPopularShown;
    private boolean             ratingHintShown;
    /**
     * Carried from form row 0 into screen 44: whether the entry is editable and where its caret
     * starts.
     */
    private boolean             editable;
    private int                 queryLength;
    /**
     * Entry text at the last suggestion request; a -100 event with the same text, ignoring case,
     * starts no new request.
     */
    private String              lastQuery;
    /**
     * Set by searchPage to the negation of the search location's resolved flag.
     */
    public static boolean       dataChanged = false;

    /**
     * Path shown as screen 4's title; it also prefixes the keys buildCategoryMenu writes into
     * categoryLabelMap.
     */
    private String              breadcrumb = "";
    /**
     * Maps a leaf's full path string to its Long key; choosing a leaf stores the looked-up value
     * under distanceKey, which is null when the path was never recorded.
     */
    private Hashtable           categoryLabelMap = new Hashtable();
    /**
     * Defaults before the first constructor call: columnCount and rowCount are rows per results
     * and review page, so pageCapacity = 7 * 3 = 21 and pageSize = 7 * 3 = 21.
     */
    public static int           columnCount = 7;
    public static int           rowCount = 7;
    public static int           cellSpan = 3;
    public static int           pageCapacity = columnCount * cellSpan;
    public static int           gridStep = 3;
    public static int           pageSize = rowCount * gridStep;
    /**
     * Static, so the sizes are derived from Config only on the first construction in the class's
     * lifetime.
     */
    private static boolean      sizeComputed = false;

    /**
     * Side bar of screen 44; receiveSuggestions appends lines to it while it is set and the screen
     * is visible.
     */
    private MessagePanel        suggestionList;
    /**
     * Single worker reused across edits; cancelled and cleared whenever screen 44 is left.
     */
    private SearchThread        suggestionThread;

    /**
     * Plain Object instances used as identity keys into the controller; each is distinct from
     * every other key.
     */
    public static final Object  locationKey = new Object();
    public static final Object  messageKey = new Object();
    public static final Object  categoryKey = new Object();
    public static final Object  distanceKey = new Object();
    public static final Object  itemKey = new Object();
    public static final Object  pageOffsetKey = new Object();
    public static final Object  orderKey = new Object();
    public static final Object  sortModeKey = new Object();
    public static final Object  pageIndexKey = new Object();
    public static final Object  reviewIndexKey = new Object();
    public static final Object  reviewListKey = new Object();
    public static final Object  lastLocationKey = new Object();
    public static final Object  allCategoriesKey = new Object();
    public static final Object  queryKey = new Object();
    public static final Object  sortByPopularityKey = new Object();
    /**
     * Row command ids run from 100 to 100 + maxResults - 1, that is 100 to 599.
     */
    public static int           maxResults = 500;
    /**
     * Filled by loadPage just before the parent is notified with code 1: the accumulated results,
     * the chosen index into them, and the last known location.
     */
    public Address              location;
    public Vector               resultItems;
    public int                  selectedIndex;

    public static String        mapResultsLabel = "Map Results";
    public static String        sortByPopularityLabel = "Sort By Popularity";
    public static String        sortByDistanceLabel = "Sort By Distance";
    public static String        sortByRatingLabel = "Sort By Rating";
    /**
     * The label arrays and command arrays are parallel. Index 0 (map, 1300) is always shown, and
     * the sort entries are shown only when buildResultsList decides allCategories is true.
     */
    public static String        []mostPopularLabels = new String[] {mapResultsLabel, sortByPopularityLabel, sortByDistanceLabel};
    /**
     * 1301 selects popularity sort (mode 0), 1302 distance (mode 1) and 1303 rating (mode 2), as
     * handled for screens 8 and 18.
     */
    public static int           []mostPopularCommands = new int[] {1300, 1301, 1302};
    public static String        []sortLabels = new String[] {mapResultsLabel, sortByDistanceLabel, sortByRatingLabel};
    public static int           sortCommands[] = new int[] {1300, 1302, 1303};
    public static String        whatLabel = "What:";

    /**
     * Cleared when that screen reports -2, and hidden and dropped by clearAll.
     */
    public RouteEntryScreen    routeScreen;
    /**
     * Only mode 1 makes showSummary act.
     */
    public int                 mode;


    /**
     * Builds its own SearchController bound to this instance. Example sizing: screenHeight 320,
     * headerHeight 40, rowHeight 40 give columnCount 7 and pageCapacity 21.
     */
    public SearchController2(BaseScreen parent, int mode) {
        super(parent);
        controller = new SearchController(this);
        this.mode = mode;
        if (!sizeComputed) {
            columnCount = (Config.settings.screenHeight-Config.settings.headerHeight)/Config.settings.rowHeight;
            pageCapacity = columnCount * cellSpan;
            rowCount = (Config.settings.screenHeight-Config.settings.headerHeight)/Config.settings.reviewRowHeight;
            pageSize = rowCount * gridStep;
            sizeComputed = true;
        }
    }

    /**
     * Stores the place as itemKey. When SearchController.resultCache already has a summary for its
     * id, it is reused as KEY_QUERY and screen 39 opens at once; otherwise a title is shown and
     * the summary is fetched.
     */
    public final void showSummary(Object stateInfo) {
        if (mode == 1) {
            PlaceRecord record = (PlaceRecord)stateInfo;
            controller.put(itemKey, record);
            Long key = new Long(record.id);
            Object entry = SearchController.resultCache.get(key);
            if (entry != null) {
                controller.put(SearchController.KEY_QUERY, entry);
                pushScreen(39);
            } else {
                showTitle("Getting Summary");
                controller.fetchSummary(record.id);
            }
        }
    }

    /**
     * Clears the controller's state, then shows the search form.
     */
    public final void open() {
        controller.reset();
        pushScreen(43);
    }

    /**
     * Title for the place screens is the selected place's store name, or empty without one. Cases
     * 0, 4 and 43 return their own screen; the rest fall through to the shared command setup at
     * the end.
     */
    public final Displayable createScreen(int screenId) {
        String title;
        PlaceRecord place = (PlaceRecord)controller.get(itemKey);
        if (place != null) {
            title = place.store.name;
        } else {
            title = "";
        }
        switch (screenId) {
        case 0: {
            // The tree is read once and kept until clearAll.
            if (rootCategory == null) {
                rootCategory = RecordCache.loadCatTree();
            }
            screen = buildCategoryMenu(rootCategory, "");
            screen.setLeftCommandId(2);
            screen.setRightCommandId(4);
            screen.pendingAction = screenId;
            screen.setTitle("Search");
            screen.listener = this;
            AppInfo.notifyAddressesShared(screen);
            return screen;
        }
        case 4:
        {
            // Rebuilds the submenu by walking breadcrumb from the root. A "Complete List>" prefix
            // is hidden in the title, so "Complete List>Food" shows as "Food".
            screen = buildCategoryMenu(rootCategory, breadcrumb);
            screen.setLeftCommandId(2);
            screen.setRightCommandId(4);
            screen.pendingAction = 4;
            if(breadcrumb.startsWith("Complete List>")) {
                screen.setTitle(breadcrumb.substring("Complete List>".length()));
            } else {
                screen.setTitle(breadcrumb);
            }
            screen.listener = this;
            return screen;
        }
        case 8: {
            screen = buildResultsList(8);
            // Shows the popularity tip only on the first list built since the form last pushed
            // screen 8.
            if (!mostPopularShown) {
                screen.setLeftCommandId(2);
                AppInfo.handleTipAction(12, "Displays items that are frequently given high star ratings.", screen);
                mostPopularShown = true;
            }
            break;
        }
        case 18: {
            screen = buildResultsList(18);
            boolean flag = false;
            // allCategoriesKey was just written by buildResultsList on the line above, so the flag
            // reflects this page.
            Boolean b = (Boolean) controller.get(allCategoriesKey);
            if (b != null) {
                flag = b.booleanValue();
            }
            if (!ratingHintShown && flag) {
                screen.setLeftCommandId(2);
                AppInfo.handleTipAction(13, "You may sort results by distance or star rating.", screen);
                ratingHintShown = true;
            }
            break;
        }
        case 38: {
            RecordParser summary = (RecordParser) controller.get(SearchController.KEY_QUERY);
            screen = new RatingForm();
            // Preselects the user's earlier rating when one exists (above 0).
            if (summary.userRating > 0) {
                ((RatingForm) screen).moveToIndex(summary.userRating);
            }
            screen.setTitle(title);
            break;
        }
        case 39: {
            ConnectionManager.getInstance().refreshTimeout();
            MenuScreen menu = new MenuScreen();
            menu.setTitle(title);
            RecordParser results = (RecordParser) controller.get(SearchController.KEY_QUERY);
            Widget firstLink = menu.addLine("Rate This", 4, 1228);
            // "More Reviews" appears only when the summary reports more than one review; "Rate
            // This" takes focus.
            if (results.reviewCount > 1) {
                menu.addLine("More Reviews", 4, 1229);
            }
            menu.addColumnRow(results.averageRating, (int) results.ratingCount, results.subtitle, results.url, results.title);
            firstLink.requestFocus();
            screen = menu;
            break;
        }
        case 40: {
            MenuScreen menu = new MenuScreen(true, 6);
            // Each review row sends 100 + its index. wrapForward is set only when there are more
            // reviews than fit a page, so paging forward can produce -115 and load more.
            menu.setRowStep(rowCount);
            reviews = (Vector) controller.get(SearchController.KEY_HOST);
            for (int i = 0; i < reviews.size(); i++) {
                RecordHeader header = (RecordHeader) reviews.elementAt(i);
                menu.addTitledRow(header.label, header.title, 4, 100+i);
            }
            menu.wrapForward = reviews.size() > rowCount;
            menu.setTitle(title);
            screen = menu;
            break;
        }
        case 41: {
            MenuScreen menu = new MenuScreen();
            // Keys 2 and 5 send 1232 and 1233, which onChildResult handles as previous and next
            // review.
            menu.mapKey(2, 1232);
            menu.mapKey(5, 1233);
            Vector reviews = (Vector) controller.get(reviewListKey);
            int reviewCount = reviews.size();
            menu.pageCount = reviewCount;
            int index = ((Integer) controller.get(reviewIndexKey)).intValue();
            menu.pageIndex = index;
            Review detail = (Review) controller.get(SearchController.KEY_SOURCE);
            menu.addLinkRow(detail.rating, detail.detail, detail.reviewTime, detail.reviewerName);
            menu.enablePaging();
            // Index is zero-based, so index 2 of 10 gives a title such as "Name (3 of 10)".
            menu.setTitle(new StringBuffer().append(title).append(" (").append(index+1).append(" of ").append(reviewCount).append(")").toString());
            screen = menu;
            break;
        }
        case 43: {
            // Marks the next search as user-entered so its keyword is saved as a search word.
            searchPending = true;
            screen = new MenuScreen();
            screen.setTitle("Search");
            screen.listener = this;
            screen.pendingAction = screenId;
            screen.setLeftCommandId(2);
            screen.setRightCommandId(31);
            String kwdSaved = (String)controller.get(queryKey);  // cached query
            if (kwdSaved == null) {
                kwdSaved = "";
            }
            ((MenuScreen)screen).addEntryPair(whatLabel, kwdSaved, 4, 52);
            ((MenuScreen)screen).createMenu(0).textField.enabled = true;
            // kwdSaved is never null here after the default above; an empty keyword only gets the
            // "Optional" hint.
            if (kwdSaved == null || kwdSaved.equals("")) {
                ((MenuScreen)screen).createMenu(0).setHint("Optional");
            }
            ((MenuScreen)screen).createMenu(0).setActive(true);

            String categorySaved = (String) controller.get(categoryKey);
            // Without a saved category the form shows "All Categories" and stores distance 50000,
            // the same value buildResultsList treats as all categories.
            if (categorySaved == null) {
                categorySaved = "All Categories";
                controller.put(distanceKey, new Long(50000));
            }
            ((MenuScreen)screen).addTitledRow("Category:", categorySaved, 31, 1208);
            Address location = (Address) controller.get(locationKey);
            if (location == null) {
                location = new Address();
            }
            // A default Address or one with an empty street shows as "Current Location"; otherwise
            // the label plus street, city and state is shown.
            if (location.street.equals("")) {
                ((MenuScreen)screen).addTitledRow("Where:", "Current Location", 31, 1218);
            } else {
                ((MenuScreen)screen).addAddressEntry("Where:", location.label, location.street+","+location.city+" "+location.state, 31, 1218);
            }
            ((MenuScreen)screen).addLine("Search", 4, 1202);
            // With a saved keyword the selection moves to index 3, the Search line, which is the
            // fourth row added.
            if(kwdSaved != null && !kwdSaved.equals(""))
                 ((MenuScreen)screen).selectIndex(3);
            return screen;
        }
        case 44: {
            // showQueryForm fills this screen, so screen must be assigned before the call.
            screen = new MenuScreen();
            screen.listener = this;
            screen.pendingAction = screenId;
            String message = (String) controller.get(queryKey);
            showQueryForm("Name or keyword:", message, editable, 10);
            break;
        }
        default:
            break;
        }
        // Shared setup: screen 41 gets no right command (-1), screen 38 keeps whatever RatingForm
        // set, and all others get command 4.
        screen.pendingAction = screenId;
        screen.setLeftCommandId(2);
        if (screenId == 41) {
            screen.setRightCommandId(-1);
        }
        else if (screenId != 38) {
            screen.setRightCommandId(4);
        }
        screen.listener = this;
        return screen;
    }

    /**
     * Requires screen to be the MenuScreen just built for 44. The caret goes to queryLength saved
     * by saveFieldValue, and lastQuery starts as the shown text. Suggestions run with style 10,
     * the only mode receiveSuggestions accepts.
     */
    private void showQueryForm(String heading, String value, boolean editable, int style) {
        screen.setLeftCommandId(2);
        screen.setRightCommandId(4);
        screen.setTitle("Search");
        MenuScreen menu = (MenuScreen) screen;
        menu.addFormattedEntry(heading, value, 4, -1, true, 50);
        menu.createMenu(0).editing = true;
        menu.createMenu(0).setEditable(editable);
        menu.createMenu(0).setActive(true);
        menu.selectAbsoluteIndex(0);
        menu.createMenu(0).setCursorPosition(queryLength);
        menu.addLine("Done", 4, 1240);
        lastQuery = menu.getEntryText(0);
        menu.createMenu(0).setSuggest(true);
        suggestionList = menu.getSideBar();
        suggestionList.visible = true;
        controller.put(queryKey, value);
        startSuggestions(value, style);
    }

    /**
     * Saves the entry text under dataKey and remembers editability and caret, then opens
     * nextScreen. With command 1008 the caret goes to the end of the text; otherwise it stays
     * where the user left it.
     */
    private void saveFieldValue(int menuIndex, Object dataKey, int nextScreen, int commandId) {
        MenuScreen menu = (MenuScreen) screen;
        String value = menu.getEntryValue(menuIndex);
        controller.put(dataKey, value);
        editable = menu.getSelectedEntry().isEditable();
        queryLength = (commandId == 1008) ? menu.getSelectedEntry().getText().length() : menu.getSelectedEntry().getCursor();
        openScreen(nextScreen);
        syncDisplay();
    }

    /**
     * Creates the worker on first use. Later it is restarted only when not running, and start is
     * called again only if the thread is no longer alive. The hint is queued in every case.
     */
    private void startSuggestions(String hint, int type) {
        if (suggestionThread == null) {
            suggestionThread = new SearchThread(this, controller, type);
            suggestionThread.running = true;
            suggestionThread.start();
        } else {
            if (!suggestionThread.running) {
                suggestionThread.running = true;
                suggestionThread.mode = type;
                if (!suggestionThread.isAlive()) {
                    suggestionThread.start();
                }
            }
        }
        suggestionThread.enqueue(hint);
    }

    /**
     * Early checks run in this order: back (2) except on screen 44, cancel (3), previous page
     * (-119/-120), then the keyword-entry shortcuts. Everything else is handled by the per-screen
     * switch below.
     */
    public final void onChildResult(GameCanvas child, int commandId) {
        super.handleResult(child, commandId);
        screen = child;
        int scrId = child.pendingAction;
        // Screen 44 is excluded because it handles 2 in its own case, where it commits the typed
        // text.
        if ((commandId == 2) && (scrId != 44) ){
            if (scrId == 39) {
                ConnectionManager.disableSweep();
            }
            if (scrId == 8 || scrId == 18) {
                // Leaving a results list drops cached summaries.
                SearchController.resultCache.clear();
            } else if(scrId == 0){
                if (history.size() > 0) {
                    categoryPath = (String)history.peek();
                    storeValue(categoryPath);
                }
            } else if(scrId == 4) {
                // Back from a submenu drops the last path segment: "Food>Asian>Thai" becomes
                // "Food>Asian", and "Food" becomes "".
                int index = categoryPath.lastIndexOf('>');
                String lblPath = "";
                if (index > 0) {
                    lblPath = categoryPath.substring(0, index);
                }
                categoryPath = lblPath;
            }
            goBack();
            return;
        }
        else if ( commandId == 3 ) {
            if (scrId == 38) {
                this.controller.suspend();
                goBack();
                return;
            }
            else {
                // Cancel during a position wait marks the waiter cancelled so its later callbacks
                // are ignored, then suspends the controller and closes the dialog.
                if (waiter != null) {
                    waiter.cancelled = true;
                    waiter = null;
                }
                this.controller.suspend();
                screen.closeDialog();
                BaseScreen.syncDisplay();
                return ;
            }
        }
        else if (commandId == -119) {
            // previous page, first row selected
            if (pageNumber > 0) {
                // pageIndexKey picks the row to reselect when the list is rebuilt: 0 here, and the
                // last row (columnCount - 1) for -120.
                pageNumber--;
                controller.put(pageIndexKey, new Integer(0));
                popScreens(1, scrId);
            }
            return;
        }
        else if (commandId == -120) {
            // previous page, last row selected
            if (pageNumber > 0) {
                pageNumber--;
                controller.put(pageIndexKey, new Integer(columnCount-1));
                popScreens(1, scrId);
            }
            return;
        }
        else if (commandId != -100 && commandId != 1008) {
            if (commandId == 4 && scrId == 43 && ((MenuScreen) screen).getAbsoluteIndex() == 0) {
                saveFieldValue(0, queryKey, 44, commandId);
                return;
            }
        }
        else if (scrId == 44) {
            // 1008 on screen 44 commits the text exactly as the case 44 branch below does.
            if (commandId == 1008) {
                if (suggestionThread != null) {
                    suggestionThread.cancel();
                    suggestionThread = null;
                }
                screen.infoPanel = null;
                String option = ((MenuScreen) screen).getEntryValue(0);
                if (option != null) {
                    controller.put(queryKey, option.trim());
                }
                clearStack();
                pushScreen(43);
                return;
            }
        }
        else if (scrId == 43 && ((MenuScreen) screen).getAbsoluteIndex() == 0) {
            saveFieldValue(0, queryKey, 44, commandId);
            return;
        }


        switch (scrId)  {
        case 0: {
            // Menu rows carry ids 100 and up; ids outside 100 to 200 are ignored.
            if (commandId < 100 || commandId > 200) {
                return;
            }
            String menuItem = ((MenuScreen) screen).getSelectedEntry().label;
            // A "+" entry opens a submenu named by the title without the "+"; any other entry is a
            // leaf.
            if (menuItem.startsWith("+")) {
                breadcrumb = menuItem.substring(1);
                categoryPath = breadcrumb;
                pushScreen(4);
            }else{
                categoryPath = new StringBuffer().append(categoryPath).append(menuItem).toString();
                searchPending = false;
                // The lookup key must match the one buildCategoryMenu stored for this leaf; the
                // form is pushed before categoryPath is emptied.
                controller.put(distanceKey, categoryLabelMap.get(categoryPath));

                controller.put(categoryKey, menuItem);
                clearStack();
                pushScreen(43);
                categoryPath = "";
            }
            return;
        }
        case 4: {
            if (commandId < 100 || commandId > 200) {
                return;
            }
            int selIndex = ((MenuScreen) screen).getAbsoluteIndex();
            String menuItem = ((MenuScreen) screen).getSelectedEntry().label;
            if (menuItem.startsWith("+")) {
                breadcrumb = menuItem.substring(1);
                // Example: categoryPath "Food" plus "+Asian" gives "Food>Asian", which also
                // becomes breadcrumb so screen 4 rebuilds that level.
                categoryPath = new StringBuffer().append(categoryPath).append(">").append(breadcrumb).toString();
                breadcrumb = categoryPath;
                pushScreen(4);
            }else{
                categoryPath = new StringBuffer().append(categoryPath).append(">").append(menuItem).toString();
                searchPending = false;
                controller.put(distanceKey, categoryLabelMap.get(categoryPath));
                // A leaf titled "Most Popular" (any case) sets the popularity flag read by the
                // form's search.
                if ( menuItem.equalsIgnoreCase("Most Popular"))
                	controller.put(sortByPopularityKey, Boolean.TRUE);
                else
                	controller.put(sortByPopularityKey, Boolean.FALSE);
                // The stored category drops a leading "Complete List>" so the form shows the plain
                // path.
                if(categoryPath.startsWith("Complete List>" )) {
                    controller.put(categoryKey, categoryPath.substring("Complete List>".length()));
                } else {
                    controller.put(categoryKey, categoryPath);
                }
                clearStack();
                pushScreen(43);
                categoryPath = "";
            }
            return;
        }
        case 8:
        case 18: {
            // Row commands open the item at that position in the page.
            if (commandId >= 100 && commandId < 100+maxResults) {
                openItem(commandId-100);
            }
            else if (commandId == -115 || commandId == -106) {
                // Next page: past the last cached page a new search runs from the stored offset;
                // otherwise the next cached page is shown from its first row.
                int pageCount = ((Integer) controller.get(SearchController.KEY_PAGE_COUNT)).intValue();
                if (pageNumber >= pageCount-1) {
                    pageIndex = ((Integer) controller.get(pageOffsetKey)).intValue();
                    searchPage(pageIndex);
                } else {
                    pageNumber++;
                    controller.put(pageIndexKey, new Integer(0));
                    popScreens(1, scrId);
                }
            }
            else if (commandId == 1300) {
                openSelected();
            }
            else if (commandId == 1302) {
                // Each sort choice stores its mode, resets the radius and searches again from
                // offset 0.
                controller.put(sortModeKey, new Integer(1));
                searchRadius = 3162 * 228661 / 100000;
                searchPage(0);
            }
            else if (scrId == 8 && commandId == 1301) {
                controller.put(sortModeKey, new Integer(0));
                searchRadius = 3162 * 228661 / 100000;
                searchPage(0);
            }
            else if (scrId == 18 && commandId == 1303) {
                controller.put(sortModeKey, new Integer(2));
                searchRadius = 3162 * 228661 / 100000;
                searchPage(0);
            }
            else if (scrId == 18 && commandId == 36) {
                screen.closeMenu();
            }
            return;
        }
        case 39: {
            // 1229 loads the first pageSize reviews starting at offset 0.
            if (commandId == 1229) {
                PlaceRecord place = (PlaceRecord) controller.get(itemKey);
                reviewOffset = 0;
                showTitle("Getting More");
                controller.fetchRange(place.id, reviewOffset, pageSize);
            }
            else if (commandId == 1228) {
                pushScreen(38);
            }
            return;
        }
        case 40: {
            // Stores the whole list and the chosen index so screen 41 can step through it, then
            // asks for that review by its header timestamp.
            if (commandId >= 100 && commandId < 100+maxResults) {
                int index = commandId-100;
                RecordHeader header = (RecordHeader) reviews.elementAt(index);
                controller.put(reviewListKey, reviews);
                controller.put(reviewIndexKey, new Integer(index));
                PlaceRecord place = (PlaceRecord) controller.get(itemKey);
                showTitle("Getting Reviews");
                controller.updateTarget(place.id, (int) header.timestamp);
            }
            else if (commandId == -115) {
                PlaceRecord place = (PlaceRecord) controller.get(itemKey);
                reviewOffset = reviewOffset+pageSize;
                showTitle("Getting More");
                controller.fetchRange(place.id, reviewOffset, pageSize);
            }
            return;
        }
        case 38: {
            // Records the rating on the cached summary so command 31 can fold it into the average.
            if (commandId == 1227) {
                int position = ((RatingForm) screen).rating;
                PlaceRecord place = (PlaceRecord) controller.get(itemKey);
                RecordParser summary = (RecordParser) controller.get(SearchController.KEY_QUERY);
                summary.userRating = position;
                controller.submitRating(place.id, position);
                showTitledImage(0, "Submit Rating ", null);
            }
            return;
        }
        case 41: {
            // Stops at the first review; 1233 below stops at the last one.
            if (commandId == 1232) {
                Vector reviews = (Vector) controller.get(reviewListKey);
                int index = ((Integer) controller.get(reviewIndexKey)).intValue();
                if (index == 0) {
                    return;
                }
                index--;
                controller.put(reviewIndexKey, new Integer(index));
                RecordHeader header = (RecordHeader) reviews.elementAt(index);
                PlaceRecord place = (PlaceRecord) controller.get(itemKey);
                showTitle("Getting Detail");
                controller.updateTarget(place.id, (int) header.timestamp);
            }
            else if (commandId == 1233) {
                Vector reviews = (Vector) controller.get(reviewListKey);
                int index = ((Integer) controller.get(reviewIndexKey)).intValue();
                if (index == reviews.size()-1) {
                    return;
                }
                index++;
                controller.put(reviewIndexKey, new Integer(index));
                RecordHeader header = (RecordHeader) reviews.elementAt(index);
                PlaceRecord place = (PlaceRecord) controller.get(itemKey);
                showTitle("Getting Detail");
                controller.updateTarget(place.id, (int) header.timestamp);
            }
            return;
        }
        case 44: {
            // Any of these leaves the editor: it stops suggestions, stores the trimmed text and
            // rebuilds the form as the only screen.
            if (commandId == 1240 || commandId == 1008 || commandId == -106
                           || commandId == 2 || commandId == -101 || commandId == 4) {
                if (suggestionThread != null) {
                    suggestionThread.cancel();
                    suggestionThread = null;
                }
                screen.infoPanel = null;
                String option = ((MenuScreen) screen).getEntryValue(0);
                if (option != null) {
                    controller.put(queryKey, option.trim());
                }
                clearStack();
                pushScreen(43);
            }

            else if (commandId == -100) {
                // Text changed: a new suggestion request is made only when it differs from
                // lastQuery, ignoring case.
                String query = ((MenuScreen) screen).getEntryText(0);
                if (query.toLowerCase().equals(lastQuery.toLowerCase())) {
                    return;
                }
                lastQuery = query;
                suggestionList = ((MenuScreen)screen).getSideBar();
                startSuggestions(query, 10);
            }
            return;
        }
        case 43: {

            // A search needs either a stored category distance or a non-blank keyword. Popularity
            // sort sends mode 0; otherwise mode 1 (distance) is used.
            if (commandId == 1202 || commandId == -106) {
                Long storedDistance = (Long) controller.get(distanceKey);
                long distance = -1;
                if (storedDistance != null) {
                    distance = storedDistance.longValue();
                }
                String query = (String) controller.get(queryKey);
                if (distance == -1 && (query == null || query.trim().length() == 0)) {
                    screen.showMessage("Error encountered in Search");
                    return;
                }
                Boolean sb = (Boolean) controller.get(sortByPopularityKey);
                sortByPopularity=((sb) != null) ? (Boolean) controller.get(sortByPopularityKey) : false;
                int sortMode=!sortByPopularity? 1 : 0;

                controller.put(sortModeKey, new Integer(sortMode));
                resetSearch();
            }
            else if (commandId == 1208) {
                pushScreen(0);
            }
            else if(commandId == 1218) {
                // The chosen location returns through onFailure with code 219.
                RouteEntryScreen wrsMove = new RouteEntryScreen(this, 2);
                wrsMove.open();
            }
            return;
        }
        default:
            return;
        }
    }

    /**
     * screenId comes from the screen last shown, or -1 before any has been built.
     */
    public final void onCommand(final Registry session, int command) {
        int screenId = (screen == null) ? -1 : screen.pendingAction;
        switch (command) {
        case 5: {
            popScreens(2, 0);
            screen.showMessage("Update poi catogary");
            return;
        }
        case 6: {
            switch (screenId) {
            // An offset of 0 means the first results, so pageNumber restarts at 0. The offset then
            // grows by pageCapacity, for example 0 to 21 with defaults.
            case 8: {
                pageNumber++;
                pageIndex = ((Integer) controller.get(pageOffsetKey)).intValue();
                if (pageIndex == 0) {
                    pageNumber = 0;
                }

                pageIndex += pageCapacity;
                controller.put(pageOffsetKey, new Integer(pageIndex));
                controller.put(pageIndexKey, new Integer(0));
                popScreens(1, 8);
                return;
            }
            case 18: {
                pageNumber++;
                pageIndex = ((Integer) controller.get(pageOffsetKey)).intValue();
                if (pageIndex == 0) {
                    pageNumber = 0;
                }
                // Screen 18 steps by pageCapacity - cellSpan, for example 21 - 3 = 18.
                pageIndex += pageCapacity - cellSpan;
                controller.put(pageOffsetKey, new Integer(pageIndex));
                controller.put(pageIndexKey, new Integer(0));
                popScreens(1, 18);
                return;
            }
            // Builds "category@distance" (category "Food" with distance 5 gives "Food@5"). When it
            // contains "most" in any case, screen 8 is shown; otherwise, including when no
            // distance is stored, screen 18 is shown.
            case 43: {
                String keyword = null;
                String category = (String)controller.get(categoryKey);
                String query = (String)controller.get(queryKey);
                if (searchPending) {
                    RecordCache.addSearchWord(query);
                }
                if(controller.get(distanceKey) != null)
                   keyword = category+'@'+((Long)controller.get(distanceKey)).toString() ;

                pageIndex = ((Integer) controller.get(pageOffsetKey)).intValue();
                pageNumber = 0;
                controller.put(pageIndexKey, new Integer(0));
                if (keyword != null && keyword.toLowerCase().indexOf("most") != -1) {
                    pageIndex += pageCapacity;
                    mostPopularShown = false;
                    pushScreen(8);
                }
                else {
                    pageIndex += pageCapacity - cellSpan;
                    ratingHintShown = false;
                    pushScreen(18);
                }
                controller.put(pageOffsetKey, new Integer(pageIndex));
                return;
            }
            default:
                return;
            }
        }
        case 16: {
            String message = (String) controller.get(messageKey);
            screen.showMessage(message);
            return;
        }
        case 30: {
            pushScreen(39);
            return;
        }
        // Records the place as rated. New average = (userRating + average * count) / (count + 1);
        // for example (50 + 40 * 3) / 4 = 42. The long cast keeps the product from overflowing,
        // and count grows only for places not rated before.
        case 31:
        {
            clearStack();
            PlaceRecord place = (PlaceRecord)controller.get(itemKey);
            RecordCache.addRatedPoi(place);
            RecordParser summary = (RecordParser) SearchController.resultCache.get(new Long(place.id));
            if (summary != null) {
                summary.averageRating = (int) ((summary.userRating + ((long) summary.averageRating)*summary.ratingCount)/(summary.ratingCount+1));
                if (!place.alreadyRated) {
                    summary.ratingCount += 1;
                }
            }
            parent.onFailure(this, 0);
            int rate = ((Integer) controller.get(SearchController.KEY_POSITION)).intValue();
            // KEY_POSITION is in tenths: 10 gives "1 star", and 35 gives "3 stars" after integer
            // division.
            if (rate / 10 == 1) {
                showNotice(new StringBuffer().append(rate / 10).append(" star successfully submitted.").toString(), 2);
            }
            else {
                showNotice(new StringBuffer().append(rate / 10).append(" stars successfully submitted.").toString(), 2);
            }
            return;
        }
        case 32: {
            pushScreen(40);
            return;
        }
        case 33: {
            // From the review list this opens the detail; on the detail it rebuilds screen 41 in
            // place for the new index.
            if (screenId == 40) {
                pushScreen(41);
            }
            else if (screenId == 41) {
                popScreens(1, 41);
            }
            return;
        }
        default:
            return;
        }
    }

    /** The results of this controller's screens (see onChildResult(GameCanvas, int)). */
    public final void handleResult(GameCanvas child, int commandId) {
        onChildResult(child, commandId);
    }

    /** The results of the child controllers (see onFailure(BaseScreen, int)). */
    public final void onChildResult(BaseScreen child, int code) {
        // Child controllers report through the same code switch as onFailure.
        onFailure(child, code);
    }

    public final void onFailure(final BaseScreen child, int code) {
        switch (code)  {
        // -4 clears cache and state, then reports -4 to the parent.
        case -4: {
            SearchController.resultCache.clear();
            clearAll();
            parent.onFailure(this, -4);
            return;
        }
        case -3: {
            BaseScreen.syncDisplay();
            return;
        }
        case -2: {
            if (child == routeScreen) {
                ScreenStack.forget(child);
                routeScreen = null;
                return;
            }
            break;
        }
        // Route entry result: stores or removes the location and its step index. Top-of-history
        // duplication is skipped when peek throws on an empty or null stack. Screens from the
        // route screen upward are popped and the form is rebuilt.
        case 219: {
            RouteEntryScreen wrsMove = (RouteEntryScreen) child;
            Address location = wrsMove.pendingAddress;
            int routeIndex = wrsMove.pendingStep;
            if (location == null) {
                controller.remove(SearchController2.locationKey);
            } else {
                controller.put(SearchController2.locationKey, location);
            }
            controller.put(SearchController2.orderKey, new Integer(routeIndex));
            try {
                this.history.push(this.history.peek());
            } catch (Exception e) {}
            int screenIndex = ScreenStack.getScreenIndex(child);
            ScreenStack.popRange(screenIndex, ScreenStack.screenCount()-1);
            ScreenStack.forget(child);

            replaceScreen(43);
            break;
        }
        default:
            break;
        }
    }

    /**
     * With no stored order, order 0 is used and the location is dropped, which forces a position
     * wait. A missing location or one at exactly 0,0 also waits.
     */
    private void searchPage(int offset) {
        Integer order = (Integer) controller.get(orderKey);
        if (order == null) {
            order = new Integer(0);
            controller.remove(locationKey);
        }
        Address location = (Address) controller.get(locationKey);
        if (location == null || location.latitude == 0 && location.longitude == 0) {
            // no position yet: wait for a GPS fix first
            waiter = new ActionWaiter(this, 1);
            controller.put(SearchController2.orderKey, new Integer(0));
            screen.showDialog();
        } else {
            // Otherwise all stored inputs go to one search call: radius -1 when no distance is
            // stored, sort mode 1 by default, and a page of pageCapacity rows.
            Long storedRadius = (Long) controller.get(distanceKey);
            long radius = -1;
            if (storedRadius != null) {
                radius = storedRadius.longValue();
            }
            Object category = null;
            String query = (String) controller.get(queryKey);
            Boolean sb = (Boolean) controller.get(sortByPopularityKey);
            sortByPopularity=((sb) != null) ? (Boolean) controller.get(sortByPopularityKey) : false;

            pageIndex = offset;
            int count = pageCapacity;
            controller.put(pageOffsetKey, new Integer(pageIndex));
            int sortMode = 1;
            Integer modeKey = (Integer) controller.get(SearchController2.sortModeKey);
            if (modeKey != null) {
                sortMode = modeKey.intValue();
            }
            BaseScreen.resetScreen();
            dataChanged = !location.resolved;
            controller.search(query, (int) radius, searchRadius, location, order.intValue(), count, pageIndex, cellSpan, sortByPopularity ? 1 : 0, sortMode);
        }
    }

    /**
     * Ignored unless a wait is active. An empty or null result closes the dialog and shows the
     * weak-signal message. Otherwise the first sample's stationId and direction become latitude
     * and longitude, stored as both current and last location before a fresh search.
     */
    public final void process(Vector items) {
        if (waiter == null) {
            return;
        }
        if (items == null || items.size() == 0) {
            screen.closeDialog();
            AppController.navigationController.moveDown();
            AppController.navigationController.moveUp();
            screen.showMessage("GPS signal weak. Find better sky view.");
            return;
        }
        TrafficSample site = (TrafficSample) items.firstElement();
        Address origin = new Address();
        origin.latitude = site.stationId;
        origin.longitude = site.direction;
        controller.put(locationKey, origin);
        controller.put(lastLocationKey, origin);
        searchRadius = 3162 * 228661 / 100000;
        searchPage(0);
    }

    /**
     * Runs only while a wait is active: it closes the dialog and shows BaseScreen's weak-signal
     * text.
     */
    public final void finish() {
        if (waiter == null) {
            return;
        }
        screen.closeDialog();
        AppController.navigationController.moveDown();
        AppController.navigationController.moveUp();
        String message = BaseScreen.gpsWeakMessage();
        screen.showMessage(message);
    }

    public final void close() throws Exception {
        resetSearch();
    }

    /**
     * (int) applies before the division, so period 4500 gives 4 and a label ending "<5>"; the
     * third menu entry (index 2) is changed only when that value changes.
     */
    public final void sleepFor(long period) throws Exception {
        int minute = (int) period / 1000;
        if (minute != lastMinute) {
            lastMinute = minute;
            ((MenuScreen)screen).createMenu(2).setLabel(new StringBuffer().append("Search        <").append(minute+1).append(">").toString());
        }
    }

    /**
     * Each fresh search restores the default radius and starts at offset 0.
     */
    private void resetSearch() {
        searchRadius = 3162 * 228661 / 100000;
        searchPage(0);
    }

    /**
     * Only a Long changes the controller, stored under distanceKey.
     */
    private void storeValue(Object storedObj) {
        if (storedObj instanceof Long) {
            controller.put(distanceKey, storedObj);
        }
        else if (storedObj instanceof String) {
            String junction = (String)storedObj;
            junction.indexOf('@');
        }
    }

    /**
     * The list uses columnCount rows per page, numbering rows from pageNumber times the
     * controller's page size. Rows send 100 + index and show a right-side text chosen by screen
     * and sort mode.
     */
    private MenuScreen buildResultsList(int screenId) {
        MenuScreen menu = new MenuScreen(true, 5);
        menu.setTitle("Results");
        menu.setRowStep(columnCount);
        menu.autoScroll = true;
        pageItems = controller.getPage(pageNumber);
        boolean showPopularity = screenId == 8;
        menu.setPageStep(pageNumber* SearchController.getPageSize());
        boolean noZip = false;
        boolean anySponsor = true;
        for (int index = 0; index < pageItems.size(); index++) {
            PlaceRecord record = (PlaceRecord) pageItems.elementAt(index);
            StoreInfo result = record.store;
            // noZip becomes true if any item has a non-empty tag; anySponsor becomes false if any
            // item hasRating.
            if (result.tag != null && result.tag.length() > 0) {
                noZip = true;
            }
            if (record.hasRating) {
                anySponsor = false;
            }
            String itemLabel = formatItem(record, showPopularity);
            int sortMode = 1;
            Integer sortValue = (Integer) controller.get(sortModeKey);
            if (sortValue != null) {
                sortMode = sortValue.intValue();
            }
            String uiFeature = null;
            if (screenId == 8) {
                if (sortMode == 1) {
                    // Points are in tenths: 15 gives "1pt", and 27 gives "2pts".
                    int points = record.points/10;
                    if (points == 1) {
                        uiFeature = new StringBuffer().append(record.points/10)
                                       .append("pt").append(" ").append(formatStars(record.rating, true)).toString();
                    }
                    else {
                        uiFeature = new StringBuffer().append(record.points/10)
                                       .append("pts").append(" ").append(formatStars(record.rating, true)).toString();
                    }
                }
                else {
                    if (result.distance < 0) {
                        uiFeature = new StringBuffer().append("N/A ").append(formatStars(record.rating, true)).toString();
                    }
                    else {
                        uiFeature = new StringBuffer().append(DistanceFormat.format((long) result.distance)).append(" ").append(formatStars(record.rating, true)).toString();
                    }
                }
            }
            else if (screenId == 18) {
                if (sortMode == 2){
                   if (result.distance < 0) {
                      uiFeature = "N/A";
                   } else {
                      uiFeature = DistanceFormat.format((long) result.distance);
                   }
                } else if (record.hasRating) {
                    uiFeature = formatStars(record.rating, true);
                }
            }
            menu.addLabelItem(itemLabel, 44, 100+index, uiFeature);
        }
        // Sort banners appear when no item has a tag and at least one is rated, or when distance
        // is 50000. distanceKey must hold a Long at this point.
        boolean allCategories = !noZip && !anySponsor;
        long distance = ((Long) controller.get(distanceKey)).longValue();
        if (distance == 50000) {
            allCategories = true;
        }
        controller.put(allCategoriesKey, new Boolean(allCategories));
        if (screenId == 8) {
            menu.setTitle("Most Popular");
            for (int i = 0; i < mostPopularLabels.length; i++) {
                // This condition reduces to allCategories || i == 0, so the map entry always
                // shows.
                if (allCategories || !allCategories && i == 0) {
                    menu.showBanner2(mostPopularLabels[i], mostPopularCommands[i]);
                }
            }
        }
        else if (screenId == 18) {
            for (int i = 0; i < sortLabels.length; i++) {
                if (allCategories || !allCategories && i == 0) {
                    menu.showBanner2(sortLabels[i], sortCommands[i]);
                }
            }
        }
        menu.forwardMenuCommands = true;
        Integer i = (Integer) controller.get(SearchController.KEY_TOTAL);
        int total = 0;
        if (i != null) {
            total = i.intValue();
        }
        int pageCount = ((Integer) controller.get(SearchController.KEY_PAGE_COUNT)).intValue();
        // Forward paging is offered when a total is known above 0 or more cached pages remain;
        // backward paging only after the first page.
        menu.wrapForward = total > 0 || pageNumber < pageCount-1;
        menu.wrapBackward = pageNumber > 0;
        menu.selectIndex((Integer) controller.get(pageIndexKey));
        return menu;
    }

    // rating is in tenths of a star; rounds to the nearest half star
    private static String formatStars(int rating, boolean alt) {
        // Remainder 3 to 7 adds a half, 0 to 2 rounds down and 8 or 9 rounds up: 43 gives "4.5
        // Stars", 48 gives "5 Stars", 12 gives "1 Star". A rating of 0 gives "Not rated" or "N/A".
        int hundredths = rating%10;
        int stars = 0;
        boolean hasHalf = false;
        if (hundredths >= 3 && hundredths <= 7) {
            stars = rating/10;
            hasHalf = true;
        }
        else if (hundredths < 3) {
            stars = rating/10;
        }
        else {
            stars = rating/10+1;
        }
        if (rating == 0) {
            return alt ? "Not rated" : "N/A";
        }
        if (stars == 1 && !hasHalf) {
            return new StringBuffer().append(stars).append(" Star").toString();
        }
        return new StringBuffer().append(stars).append(hasHalf ? ".5" : "").append(" Stars").toString();
    }

    /**
     * Labels use "[prefix]% name". Popularity mode 0 gives "[2 pts]% Name". Distance mode shows
     * the formatted distance when positive, otherwise the name and address label. A non-empty tag
     * takes the place of distance on screen 18, and rating mode shows stars.
     */
    private String formatItem(PlaceRecord place, boolean showPopularity) {
        StoreInfo result = place.store;
        StringBuffer buf = new StringBuffer();
        int sortMode = 1;
        Integer sortValue = (Integer) controller.get(sortModeKey);
        if (sortValue != null) {
            sortMode = sortValue.intValue();
        }
        if (showPopularity) {
            if (sortMode == 0) {
                buf.append("[");
                int points = place.points/10;
                buf.append(place.points/10);
                if (points == 1) {
                    buf.append(" pt]% ");
                }
                else {
                    buf.append(" pts]% ");
                }
                buf.append(result.name);
            }
            else if (sortMode == 1) {
                if (result.distance > 0) {
                    buf.append("[");
                    buf.append(DistanceFormat.format((long) result.distance));
                    buf.append("]% ");
                    buf.append(result.name);
                }
                else {
                   buf.append(result.name).append(" ");
                   buf.append(result.address.label);
                }
            }
        }
        else if (result.tag != null && result.tag.length() != 0) {
            buf.append("[");
            buf.append(result.tag);
            buf.append("]% ");
            buf.append(result.name);
        }
        else if (sortMode ==1) {
            if (result.distance > 0) {
              buf.append("[");
              buf.append(DistanceFormat.format((long) result.distance));
              buf.append("]% ");
              buf.append(result.name);
            } else {
                buf.append(result.name).append(" ");
                buf.append(result.address.label);
            }
        }
        else if (sortMode == 2){
          buf.append("[");
          buf.append(formatStars(place.rating, false));
          buf.append("]% ");
          buf.append(result.name);
        }
        return buf.toString();
    }

    /**
     * Gathers the block of cellSpan pages that holds pageNumber and computes the row's index
     * within it. Example: pageNumber 4 with cellSpan 3 gives offset 3 and pages 3 to 5 (capped by
     * page count), so selectedIndex = 1 * columnCount + row. This assumes each page holds
     * columnCount items.
     */
    private boolean loadPage(int row) {
        Vector vector = new Vector();
        int offset = pageNumber/cellSpan*cellSpan;
        int total = ((Integer) controller.get(SearchController.KEY_PAGE_COUNT)).intValue();
        for (int i = offset; i < offset+cellSpan && i < total; i++) {
            Vector items = controller.getPage(i);
            for (int index = 0; index < items.size(); index++) {
                vector.addElement(items.elementAt(index));
            }
        }
        resultItems = vector;
        selectedIndex = (pageNumber-offset)*columnCount+row;
        location = (Address) controller.get(lastLocationKey);
        controller.get(locationKey);
        return true;
    }

    /**
     * row is zero-based within the page; the parent is told with code 1 after the public result
     * fields are filled.
     */
    private void openItem(int row) {
        boolean success = loadPage(row);
        if (!success) {
            return;
        }
        parent.onFailure(this, 1);
    }

    private void openSelected() {
        // menuId carries the 100-based row id, so 100 is subtracted before the lookup; the chosen
        // place's address opens in PlaceTask's FOR_VIEW mode.
        int row = ((MenuScreen)screen).getSelectedEntry().menuId;
        boolean success = loadPage(row-100);
        if (!success) {
            return;
        }
        PlaceTask mapper = new PlaceTask(parent, PlaceTask.FOR_VIEW);
        PlaceRecord place = (PlaceRecord) resultItems.elementAt(selectedIndex);
        mapper.start(place.store.address);
    }

    /**
     * Synchronized because the suggestion thread delivers results; only mode 10 is kept and shown.
     */
    public final synchronized void receiveSuggestions(Vector results, int mode) {
        if (mode == 10) {
            this.suggestions = results;
            if (suggestionList != null && !screen.isHidden()) {
                suggestionList.appendLine(results);
            }
        }
    }

    /**
     * Walks the tree by the first '>' segment, recursing until no path is left, then lists that
     * node's children. "+" marks branches; leaves get ids 100 + i, and their Long keys are
     * recorded under breadcrumb + title (under a "Directory" node) or breadcrumb + ">" + title.
     * Returns null when a segment matches no child or a node has no children.
     */
    private MenuScreen buildCategoryMenu(RouteNode parent, String categoryPath) {
        if (categoryPath == null || categoryPath.equals("") || categoryPath.length() == 0)
        {
            boolean complete = false;
            if( parent != null && "Directory".equals(parent.getTitle().trim())) {
                 complete = true;
            }

            MenuScreen menu = new MenuScreen();
            if (parent == null || parent.getChildren() == null || parent.getChildren().size() ==0) {
                return menu;
            }
            for(int i = 0, n= parent.getChildren().size(); i< n ;i++) {
                RouteNode child = (RouteNode) parent.getChildren().elementAt(i);
                if (child.getChildren() == null) {
                    menu.addLine(child.getTitle(), 4, 100 + i);
                    if (complete) {
                        categoryLabelMap.put(new StringBuffer().append(breadcrumb).append(child.getTitle()).toString(),
                                new Long(child.getKey()));
                    } else {
                        categoryLabelMap.put(new StringBuffer().append(breadcrumb).append(">").append(child.getTitle()).toString(),
                                new Long(child.getKey()));
                    }
                }else {
                    // "+" marks an entry that opens a submenu
                    menu.addLine("+"+child.getTitle(), 4, 100 + i);
                }
            }
            return menu;
        }

        // A '>' at position 0 is not treated as a separator, so the whole string is matched as one
        // title.
        int index = categoryPath.indexOf('>');
        if(index >0) {
            String subMenu = categoryPath.substring(0,index);
            categoryPath = categoryPath.substring(index+1);
            if (parent == null || parent.getChildren() == null|| parent.getChildren().size() ==0) {
                return null;
            }
            for(int i = 0, n = parent.getChildren().size(); i<n;i++) {
                RouteNode catItem = (RouteNode) parent.getChildren().elementAt(i);
                if (subMenu.equals(catItem.getTitle())) {
                     return buildCategoryMenu(catItem,categoryPath);
                }
            }
        }else{
            if (parent == null || parent.getChildren() == null || parent.getChildren().size() ==0) {
                return null;
            }
            for(int i = 0, n = parent.getChildren().size(); i<n;i++) {
                RouteNode catItem = (RouteNode) parent.getChildren().elementAt(i);
                if (categoryPath.equals(catItem.getTitle())) {
                     return buildCategoryMenu(catItem, null);
                }
            }
        }
        return null;
    }

    /**
     * Leaving this controller drops all session state and cached summaries.
     */
    public final void onHidden() {
        clearAll();
        SearchController.resultCache.clear();
    }

    /**
     * Empties shared vectors before dropping them, so any other holder of the same Vector also
     * sees it empty. history and categoryLabelMap end up null, and the suggestion thread is
     * cancelled.
     */
    public final void clearAll() {
        controller.close();
        if (resultItems != null) resultItems.removeAllElements();
        resultItems = null;
        selectedIndex = 0;
        location = null;
        if(routeScreen != null) {
            routeScreen.onHidden();
        }
        routeScreen = null;
        waiter = null;
        controller.clear();
        if (controller.suggestions != null) controller.suggestions.removeAllElements();
        controller.suggestions = null;
        if (pageItems!= null) pageItems.removeAllElements();
        pageItems = null;
        if (reviews != null) reviews.removeAllElements();
        reviews = null;
        screen = null;
        if (suggestions != null) suggestions.removeAllElements();
        suggestions = null;
        rootCategory = null;
        categoryPath = "";
        if (history != null) history.removeAllElements();
        history = null;
        sortByPopularity = false;
        mostPopularShown = false;
        ratingHintShown = false;
        editable = false;
        queryLength = 0;
        suggestionList = null;
        if (suggestionThread != null) {
            suggestionThread.cancel();
            suggestionThread = null;
        }
        if (categoryLabelMap != null) categoryLabelMap.clear();
        categoryLabelMap = null;
    }
}
