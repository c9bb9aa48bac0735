/*
 * Runs a favorites and recent-places controller that builds menu panels on demand, takes their
 * commands and moves the user between category lists, a category-name form and a favorite
 * create/edit form. setState chooses a mode and pushes the first panel. createScreen builds a
 * MenuScreen for a panel id and stores that id in pendingAction. handleResult reads the id back
 * and passes the command to one handler per panel. The panels share values through the
 * SearchScreen store under the static identity keys, and through the fields favorites,
 * visibleItems and categoryNames. Sync results come back through onCommand, search text through
 * onValue, and child screens report through onChildResult.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class FavoritesScreen extends BaseScreen implements ValueListener
{
    /**
     * Store key for the Favorite being created, edited, opened or removed from a favorites or
     * category list.
     */
    public static Object FAVORITE_KEY = new Object ();
    /**
     * Store key for the StoredRecord category that is open or being renamed; it is removed before
     * panel 39 so the form opens blank for a new category.
     */
    public static Object CATEGORY_KEY = new Object ();

    static
    {
        // unused key object
        new Object ();
    }

    /**
     * Store key for the category name the user chose to remove from the favorite on the edit form.
     */
    public static Object LABEL_KEY = new Object ();
    /**
     * Store key for the label typed on the edit form, kept while the form is left and rebuilt;
     * when it is null, the form falls back to favorite.label.
     */
    public static Object ADDRESS_KEY = new Object ();
    /**
     * Store key for the Favorite picked from the recent-places list, kept apart from FAVORITE_KEY
     * so the two removal paths use different manager calls.
     */
    public static Object ENTRY_KEY = new Object ();
    /**
     * List entries get ids 100+index, and every handler treats only results in [100,
     * 100+MAX_ITEMS) as item picks, so an entry at index 500 or above is not handled as a pick.
     */
    public static int MAX_ITEMS = 500;
    public static String NO_RECENT_MSG = "There are no recent places stored.";
    public static String SYNC_FAILED_MSG = "Failed to synchronize with server.";
    public static String SAVED_MSG = "Address has been saved successfully.";
    /**
     * Parallel to ACTION_IDS: label i is shown with id i, and handleListCommand treats 1225 as
     * view, 1226 as rename and 1227 as delete of the selected category.
     */
    public static final String []ACTION_LABELS = { "View", "Rename", "Delete" };
    public static final int []ACTION_IDS = { 1225, 1226, 1227 };
    /**
     * Parallel to RECENT_IDS: 1234 opens a child FavoritesScreen in state 2 for the selected
     * place, and 1235 asks whether to remove it.
     */
    public static final String []RECENT_LABELS = { "Save To Favorites", "Delete" };
    public static final int []RECENT_IDS = { 1234, 1235 };

    /**
     * Holds the values passed between panels under the keys above; loadRoutes on it also starts a
     * sync.
     */
    public SearchScreen store;
    /**
     * True in states 0, 2, 3, 4 and 5. It picks panel 30 over 43 in showInitialList, the icons and
     * commands in appendItems, and which removal call onChildResult uses.
     */
    public boolean editMode;
    /**
     * Full list behind the current panel; onValue always filters from this one, so clearing the
     * Find text brings back every entry.
     */
    private Vector favorites;
    /**
     * List the current panel shows; an entry id minus 100 indexes into it, so it must be the same
     * vector that was passed to appendItems.
     */
    private Vector visibleItems;
    /**
     * Current menu panel, replaced on every createScreen and whenever handleResult receives a
     * MenuScreen.
     */
    private MenuScreen gui;

    /**
     * Cleared when the label field on the edit form changes (result -100); while false,
     * onChildResult 219 copies the edited label onto the place returned by RouteEntryScreen.
     */
    public boolean keepLabel = true;
    /**
     * Last value given to setState; it picks the create or edit path on the form and whether a
     * finished sync opens the received category.
     */
    public int state;
    /**
     * Category names assigned to the favorite being edited, loaded from getOtherLabels; panel 41
     * toggles entries in place and command 46 writes them to the favorite.
     */
    private Vector categoryNames;
    /**
     * Text from the Find field, reset to "" whenever a list is built, and read by onValue.
     */
    private String searchText;
    /**
     * visibleItems saved before a category opens, put back when the user returns from panel 38 to
     * panel 30 so ids match the parent list again.
     */
    private Vector previousItems;
    /**
     * Entry made for the received category by appendItems; result -124 compares the selected entry
     * to it.
     */
    private ItemScreen reference;

    /**
     * Creates its own store owned by this controller; no panel appears until setState is called.
     */
    public FavoritesScreen( BaseScreen parentScreen )
    {
        super( parentScreen );
        store = new SearchScreen( this );
    }

    /**
     * States 0, 1 and 5 show the starting list. State 2 wraps a PlaceRecord, Address or Favorite
     * into a new favorite and opens form 40. State 3 edits the given favorite on form 44. State 4
     * opens the received category, syncing first if needed. Any other state does nothing.
     */
    public final void setState( int st, Object context )
    {
        state = st;
        switch(st)
        {
            case 0:
            case 1:
                // State 0 gives the favorites list (editMode true), state 1 the recent-places list
                // (editMode false).
                editMode = st == 0;
                break;
            case 2:
            {
                editMode = true;
                Favorite favorite = null;
                if( context instanceof PlaceRecord )
                {
                    PlaceRecord place = (PlaceRecord)context;
                    favorite = FavoritesManager.newPoiFavorite( place, true );
                }
                else if( context instanceof Address )
                {
                    favorite = FavoritesManager.newStopFavorite( (Address)context, true );
                }
                else if( context instanceof Favorite )
                {
                    favorite = FavoritesManager.resetFavorite( (Favorite)context );
                }
                // The new favorite's labels are replaced so it starts out in the favorites
                // category only.
                favorite.labels = new Vector();
                favorite.labels.addElement( UiConstants.favoritesLabel );
                store.put( FAVORITE_KEY, favorite );
                pushScreen( 40 );
                return;
            }
            case 3:
                editMode = true;
                store.put( FAVORITE_KEY, context );
                pushScreen( 44 );
                return;
            case 4:
                editMode = true;

                // If the manager has not been synced, the category is not opened yet: onCommand
                // result 1 sets dirty and, because state is still 4, calls createNewFavorite then.
                if( !FavoritesManager.dirty )
                {
                    BaseScreen.showTitledImage( 0, "Syncing ", null );
                    store.loadRoutes();
                    return;
                }
                createNewFavorite();
                return;
            case 5:
                editMode = true;
                break;
            default:
                return;
        }
        // Only states 0, 1 and 5 reach this line; the other cases return after pushing their own
        // panel.
        showInitialList();
    }

    /**
     * Creates the view for this screen.
     *
     * @param panelId An ID identifying which panel/screen to show.
     * @return The panel.
     */

    public final Displayable createScreen( int panelId )
    {
        // These four panels are scrolling lists, paged by the number of rows that fit between the
        // top and bottom bars.
        if( panelId==30||panelId==41||panelId==38||panelId==43 )
        {
            gui = new MenuScreen( true, 4 );
            // Example: screenHeight 320, bars of 40 and 40, rowHeight 30 gives 240/30 = 8 rows per
            // step; integer division drops a partial row.
            int rh = Config.settings.screenHeight - Config.settings.topBarHeight - Config.settings.bottomBarHeight;
            int rows = rh/Config.settings.rowHeight;
            gui.setRowStep( rows );
        }
        else
        {
            gui = new MenuScreen();
        }
        gui.listener = this;
        // The panel id is stored on the screen so handleResult can read it from sc.pendingAction
        // and dispatch to the right handler.
        gui.pendingAction = panelId;
            // Left command 2 is the back action handled at the top of handleResult.
            gui.setLeftCommandId( 2 );

            // Panel 41 gets 46 (commit categories); panels 30 and 38, and 43 in edit mode, get 50
            // (remove); 43 outside edit mode and every other panel get 4. Panel 39 overrides this
            // below, and on forms 40 and 44 the 4 acts as save.
            gui.setRightCommandId( panelId==41 ? 46 : panelId!=30&&( !editMode||panelId!=43 )&&panelId!=38 ? 4 : 50 );
        switch( panelId )
        {
            case 30:
            {
                String title = "Favorites";
                boolean local = true;
                showFavorites( title, local );

                AppInfo.notifyAddressesShared( gui );

                break;
            }
            case 37:
                // The empty-category panel returns a separate message screen, so the gui built
                // above is not shown.
                return AppInfo.createMessageScreen( 37, ((StoredRecord)store.lookup( CATEGORY_KEY )).label, "There are no favorites saved in this category.", -1, 2, this, null );
            case 38:
                // local is false here, so showFavorites reads the category from CATEGORY_KEY and
                // adds sender lines if it is the received category.
                showFavorites( ((StoredRecord)store.lookup( CATEGORY_KEY )).label, false );
                break;
            case 39:
            {
                // Name form for a category: it starts blank for a new one (CATEGORY_KEY removed)
                // and holds the current label for a rename.
                String label = "";
                StoredRecord contact = (StoredRecord)store.lookup( CATEGORY_KEY );
                if( contact!=null )
                {
                    contact = (StoredRecord)store.lookup( CATEGORY_KEY );
                    label = contact.label;
                }
                gui.setTitle( "Category Name" );
                gui.setLeftCommandId( 3 );
                gui.setRightCommandId( 32 );
                gui.addEntryPair( "Category Name:", label, 4, 52 );

                gui.addColoredEntry( "Save", 32, 4 );
                break;
            }
            case 40:
            case 44:
            {
                // Forms 40 and 44 share this layout; state 2 or 5 means create, any other state
                // means edit.
                Favorite favorite = (Favorite)store.lookup( FAVORITE_KEY );
                String string = state==2||state==5 ? "Create Favorite" : "Edit Favorite";
                gui.setTitle( string );
                // The typed label survives trips to panel 41 or RouteEntryScreen and back; it is
                // seeded from favorite.label on the first build.
                String storedName = (String)store.lookup( ADDRESS_KEY );
                String name = storedName;
                if( storedName==null )
                {
                    name = favorite.label;
                    store.put( ADDRESS_KEY, name );
                }

                // Names are joined by commas with no spaces, e.g. Home and Work give "Home,Work";
                // an empty list gives "None".
                String names = "";
                categoryNames = FavoritesManager.getOtherLabels( favorite );
                if( categoryNames.size()==0 ) {
                    names = "None";
                }
                else
                {
                    for(int i=0;i<categoryNames.size();++i )
                    {
                        String categoryName = (String)categoryNames.elementAt( i );
                        names += categoryName;
                        //if there is another category name add comma, else not
                        if( i!=categoryNames.size()-1 )
                            names += ",";
                    }
                }

                Address address = null;

                // Types 0 and 2 take the address from the place's store record, types 1 and 3 from
                // the stop.
                if( favorite.type==0||favorite.type==2 )
                {
                    address = favorite.poi.store.address;
                }
                else if( favorite.type==1||favorite.type==3 )
                {
                    address = favorite.stop;
                }

                String addressTitle, addressValue, subtitle;
                // When city and state are both null or empty, coordinates are shown instead of a
                // street line; otherwise the subtitle is built as "city,state zip".
                if( !( address.city!=null&&address.city.length()!=0||address.state!=null&&address.state.length()!=0 ) )
                {

                    String lat = formatCoord( address.latitude );
                    String lon = formatCoord( address.longitude );
                    addressTitle = "Address:";
                    addressValue = lat + " , " + lon;
                    subtitle = "";
                }
                else
                {
                    addressTitle = "Address:";
                    addressValue = address.street;
                    subtitle = address.city + "," + address.state + " " + address.zip;
                }
                // Row order is address, category, label field, Save. Ids 1237 and 1236 lead
                // handleEditCommand to the route editor and to panel 41, and createMenu(2) below
                // is the label field.
                gui.addDetailedRow( addressTitle, addressValue, subtitle, 31, 1237 );
                if( panelId==44 )
                    gui.createMenu( 0 ).setActive( false );
                gui.addTitledRow( "Category:", names, 31, 1236 );
                String entryLabel = "Label:";
                gui.addEntryPair( entryLabel, name, 4, 52 );
                gui.createMenu( 2 ).inputField.enabled = true;
                gui.createMenu( 2 ).setSuppressed( true );
                gui.addToggleItem( "Save", 4, 32, false );
                // When a label already exists, focus moves straight to Save (index 3).
                if( name!=null&&name.length()>0 )
                    gui.selectIndex( 3 );


                break;
            }
            case 41:
            {
                store.lookup( FAVORITE_KEY );

                gui.setTitle( "Categories" );

                // Id 1229 leads to a blank panel 39 for a new category.
                gui.addSecondaryEntry( Config.icons.createIcon, Config.icons.createIcon, "Create New", 4, 1229 );

                // Each category gets id 100+i, matching its index in visibleItems, and starts
                // checked when its label equals, ignoring case, a name in categoryNames.
                favorites = FavoritesManager.getContacts();
                visibleItems = favorites;
                for( int i = 0; i<favorites.size(); i++ )
                {
                    StoredRecord contact = (StoredRecord)favorites.elementAt( i );
                    boolean checked = false;
                    for( int j = 0; j<categoryNames.size(); j++ )
                    {
                            String cName = (String)categoryNames.elementAt( j );
                            if (contact.label.equalsIgnoreCase( cName ))
                            {
                                checked = true;
                                break;
                            }
                    }
                    int checkBoxImId = checked ? Config.icons.checkedIcon : Config.icons.uncheckedIcon;
                    gui.addSecondaryEntry( checkBoxImId, checkBoxImId, contact.label, -1, 100+i );
                }

                // Text typed in this Find field comes back to handleResult as result -100, which
                // schedules onValue.
                gui.enterListMode( "Find:", "" );
                gui.setFocusedChecked( true );
                searchText = "";
                gui.selectAbsoluteIndex( 0 );
                break;
            }
            case 43:
                showRecentPlaces();

                AppInfo.notifyAddressesShared( gui );
                break;
        }
        return gui;
    }

    /**
     * Handles a command from a screen of this controller.
     *
     * @param sc    The panel that produced the command.
     * @param result An ID identifying the selected action.
     */

    public final void handleResult( GameCanvas sc, int result )
    {
        // The base class sees every result first; this method then adds panel-specific handling.
        super.handleResult( sc, result );
        int panelId = sc.pendingAction;
        if( sc instanceof MenuScreen )
            gui = (MenuScreen)sc;
        // These results belong to the parent controller and are passed on unchanged.
        if( result==66||result==233||result==212||result==213||result==214||result==67||result==69||result==70 )
        {
            parent.onRecord( sc, result );
            return;
        }
        // Find-field text on a list panel. The form panels 39, 40 and 44 are excluded because
        // their text fields also report -100. The filter runs later through DelayedTask, and
        // onValue handles ids 0 and 2 the same way.
        if( result==-100&&panelId!=39&&panelId!=40&&panelId!=44 )
        {
            String entryText = gui.getFocusedText();
            if( entryText==null )
                return;
            searchText = entryText;

            if( editMode )
                DelayedTask.create( this, 0 );
            else
                DelayedTask.create( this, 2 );
            return;
        }

        // Back. Leaving panel 41 reloads categoryNames from the saved favorite, dropping toggles
        // not committed with 46. If the screen now on top is one of this controller's lists, it is
        // rebuilt when RecordCache.dataChanged is set; otherwise the parent list is restored after
        // a category.
        if( result==2)
        {
            if( panelId==41 )
                categoryNames = FavoritesManager.getOtherLabels( (Favorite)store.lookup( FAVORITE_KEY ) );
            popScreen();


            Displayable screen = ScreenStack.peekScreen();

            if( screen instanceof MenuScreen )
            {
                MenuScreen fe = (MenuScreen)screen;
                int fePanelId = fe.pendingAction;
                if( fe.listener==this )
                {
                    if( RecordCache.dataChanged )
                    {
                        if( fePanelId==30||fePanelId==38||fePanelId==43 )
                            popScreens( 1, fePanelId );
                    }
                    else
                    {
                        if( panelId==38&&fePanelId==30 )
                        {
                            // Puts back the list saved by handleListCommand so ids on panel 30
                            // index the right items again.
                            visibleItems = previousItems;
                            favorites = FavoritesManager.getItemsByName( UiConstants.favoritesLabel );
                        }
                    }
                }
            }

            syncDisplay();
            return;
        }
        // Cancel: form 40 drops the typed label, clears the stack and reports 4 to the parent;
        // panel 39 just goes back; elsewhere the whole store is cleared and any dialog closed.
        if( result==3)
        {
            if( panelId==39||panelId==40 )
            {
                if( panelId==40 )
                {
                    store.remove( ADDRESS_KEY );
                    clearStack();
                    parent.onChildResult( this, 4 );
                }
                else
                {
                    goBack();
                    return;
                }
                syncDisplay();
                return;
            }
            store.clear();
            gui.closeDialog();
            syncDisplay();
            return;
        }

        // Flags 1 and 2 of the active menu are turned off when the received-category entry is
        // selected and on for any other entry; a failure here is printed and swallowed so the
        // dispatch below still runs.
        if( result==-124&&gui.getActiveMenu()!=null )
        {
            try
            {
                if( gui.getSelectedEntry()==reference )
                {
                    gui.getActiveMenu().setFlag( 1, false );
                    gui.getActiveMenu().setFlag( 2, false );
                    gui.getActiveMenu().clearPanel();
                }
                else
                {
                    gui.getActiveMenu().setFlag( 1, true );
                    gui.getActiveMenu().setFlag( 2, true );
                }
            }
            catch( Exception ex )
            {
                Exception e = ex;
                e.printStackTrace();
            }
        }

        // Per-panel dispatch, using the id createScreen stored on the screen.
        switch( panelId )
        {
            case 41:
                if( result==1229 )
                {
                    store.remove( CATEGORY_KEY );
                    pushScreen( 39 );
                    break;
                }
                else if( result>=100&&result<100+MAX_ITEMS )
                {



                    // Toggles membership only in categoryNames and the checkbox icon: a matching
                    // name (ignoring case) is removed, otherwise the contact's label is inserted
                    // in sorted order. Nothing reaches the favorite until 46.
                    StoredRecord contact = (StoredRecord)visibleItems.elementAt( result-100 );
                    boolean isInFavorites = false;
                    int cIndex = -1;
                    for( int i = 0; i<categoryNames.size(); i++ )
                    {
                        String cName = (String)categoryNames.elementAt( i );
                        if (cName.equalsIgnoreCase( contact.label ))
                        {
                            isInFavorites = true;
                            cIndex = i;
                            break;
                        }
                    }
                    ItemScreen entry = gui.getSelectedEntry();
                    if( isInFavorites )
                    {
                            categoryNames.removeElementAt( cIndex );
                            if( entry!=null )
                            {
                                entry.setLabelTexts( Config.icons.uncheckedIcon, Config.icons.uncheckedIcon );
                            }
                            break;
                    }
                    else
                    {
                        FavoritesManager.insertStringSorted( contact.label, categoryNames );
                        if( entry!=null )
                        {
                            entry.setLabelTexts( Config.icons.checkedIcon, Config.icons.checkedIcon );
                        }
                        break;
                    }

                }

                else if( result==46 )
                {
                    // Commit: the favorite takes the categoryNames vector itself, gets the
                    // favorites label inserted in order, and the stack is popped back to form 40.
                    Favorite favorite = (Favorite)store.lookup( FAVORITE_KEY );
                    favorite.labels = categoryNames;
                    FavoritesManager.insertStringSorted( UiConstants.favoritesLabel, favorite.labels );

                    popScreens( 2, 40 );

                }

                break;

            case 43:
            {
                // Recent places store the pick under ENTRY_KEY (sharedRecords false), and category
                // lists (panel 38) under FAVORITE_KEY.
                handleItemSelect( result, false );
            }
                break;
            case 39:
                handleCategoryCommand( result );
                break;
            case 40:
            case 44:
                handleEditCommand( result );
                break;
            case 30:
                handleListCommand( result );
                break;
            case 38:
            {
                handleItemSelect( result, true );
            }
            break;
        }
    }

    /**
     * Handles the outcome of a synchronization request.
     *
     * @param cmd The result that was reported.
     * @param registry The registry that reports the result.
     */

    public final void onCommand( Registry registry, int cmd )
    {
        // Result of a sync started with store.loadRoutes.
        switch(cmd)
        {
            // Failure: the progress screen is popped, the starting list shown again and an error
            // message displayed.
            case 2:
                popScreen();
                showInitialList();
                BaseScreen.showMessage( SYNC_FAILED_MSG );
                break;
            // Success marks the manager synced; in state 4 the received category opens over the
            // progress screen, otherwise the progress screen is popped and the starting list
            // shown.
            case 1:
                FavoritesManager.dirty = true;
                if( state==4 )
                {
                    createNewFavorite();
                    return;
                }
                popScreen();
                showInitialList();
                break;

        }
    }



    /**
     * In edit mode the favorites list opens; otherwise recent places open, with a notice when the
     * manager has none.
     */
    private void showInitialList()
    {
        if( editMode )
        {
            pushScreen( 30 );
            return;
        }
        Vector fav = FavoritesManager.getFavorites();
        pushScreen( 43 );
        if( fav.size()==0 )
            BaseScreen.showMessage( NO_RECENT_MSG );
    }

    // Opens the received-addresses category
    private void createNewFavorite()
    {
        // A temporary record carrying only the received label is enough, because showFavorites
        // looks categories up by label.
        StoredRecord recCtx = new StoredRecord();
        recCtx.label = UiConstants.receivedLabel;
        store.put( CATEGORY_KEY, recCtx );
        pushScreen( 38 );
    }

    /**
     * The refresh entry sits at index 0, and the items follow with ids 100+i by their index in
     * favorites.
     */
    private void showRecentPlaces()
    {
        gui.setTitle( "Recent Places" );
        favorites = FavoritesManager.getFavorites();
        visibleItems = favorites;
        gui.autoScroll = false;
        gui.addSecondaryEntry( Config.icons.refreshIcon, Config.icons.refreshFocusedIcon, "Refresh Recent Places", 4, 1233 );
        appendItems( gui, favorites, false );
        // forwardMenuCommands lets the banner ids 1234 and 1235 reach handleResult as results.
        for( int i = 0; i<RECENT_LABELS.length; i++ )
            gui.showBanner2( RECENT_LABELS[i], RECENT_IDS[i] );
        gui.forwardMenuCommands = true;
        gui.enterListMode( "Find:", "" );
        gui.setFocusedChecked( true );
        searchText = "";
        gui.selectAbsoluteIndex( 0 );
    }

    /**
     * With local true, the list holds everything labeled with the favorites label. Otherwise it
     * shows the category in CATEGORY_KEY, and the received category gets sender lines (central).
     */
    private void showFavorites( String title, boolean local )
    {
        boolean central = false;
        if( local )
        {
            visibleItems = FavoritesManager.getItemsByName( UiConstants.favoritesLabel );
        }
        else
        {
            StoredRecord context = (StoredRecord)store.lookup( CATEGORY_KEY );
            visibleItems = FavoritesManager.getItemsByName( context.label );
            if( context.label.equalsIgnoreCase( UiConstants.receivedLabel ) )
                central = true;
        }
        favorites = visibleItems;
        gui.autoScroll = false;
        gui.setTitle( title );
        // The fixed entries appear only on the main list; "Create New Favorite" appears only in
        // state 5.
        if( local )
        {
            if( state==5 )
                gui.addSecondaryEntry( Config.icons.createIcon, Config.icons.createIcon, "Create New Favorite", 4, 1238 );
            gui.addSecondaryEntry( Config.icons.refreshIcon, Config.icons.refreshFocusedIcon, "Refresh Favorites", 4, 1232 );
        }
        // The action banners are added only when there is something to act on.
        if( favorites!=null&&favorites.size()>0 )
        {
            appendItems( gui, favorites, central );
            for( int i = 0; i<ACTION_LABELS.length; i++ )
                gui.showBanner2( ACTION_LABELS[i], ACTION_IDS[i] );
            gui.forwardMenuCommands = true;
        }
        gui.enterListMode( "Find:", "" );
        gui.setFocusedChecked( true );
        searchText = "";
        gui.selectAbsoluteIndex( 0 );
    }

    /**
     * items may mix StoredRecord categories and Favorites; every entry gets id 100+i from its
     * index in items, so callers keep visibleItems as this same vector.
     */
    private void appendItems( MenuScreen list, Vector items, boolean fromSyncables )
    {
        for( int i = 0; i<items.size(); i++ )
        {
            Object o = items.elementAt( i );
            if( o instanceof StoredRecord )
            {
                StoredRecord category = (StoredRecord)o;
                // The received category always gets the plain category icon and command 1000,
                // whichever panel is being built, and is kept in reference for the -124 check.
                if( category.label.equalsIgnoreCase( UiConstants.receivedLabel ) )
                {
                    reference = list.addSecondaryEntry( Config.icons.categoryIcon, Config.icons.categoryIcon, "" + category.label + "%%", 1000, 100+i );
                    continue;
                }

                // On panel 41 categories show checkboxes from categoryNames; elsewhere they open
                // with command 44.
                if( ((GameCanvas)list).pendingAction==41 )
                {
                    boolean isOnCategory = false;
                    for( int j = 0; j<categoryNames.size(); j++ )
                    {
                        String cName = (String)categoryNames.elementAt( j );
                        if (category.label.equalsIgnoreCase( cName ))
                        {
                            isOnCategory = true;
                            break;
                        }
                    }
                    int ii = isOnCategory ? Config.icons.checkedIcon : Config.icons.uncheckedIcon;

                    list.addSecondaryEntry( ii, ii, "" + category.label + "%%", -1, 100+i );
                }
                else
                {
                    list.addSecondaryEntry( Config.icons.categoryIcon, Config.icons.categoryIcon, "" + category.label + "%%", 44, 100+i );
                }


            }
            else if( o instanceof Favorite )
            {
                // The shared icon appears only in edit mode, and command 44 only outside edit
                // mode.
                Favorite fav = (Favorite)o;
                String syncOwner = null;
                // A sender line is added only for received-category lists and a non-empty
                // sharedFromUser, e.g. "From " plus the user and sharedFromPtn.
                if( fromSyncables&&fav.sharedFromUser!=null&&!fav.sharedFromUser.equals( "" ) )
                    syncOwner = "From " + fav.sharedFromUser + " " + fav.sharedFromPtn;
                if( syncOwner!=null )
                    list.addLabeledEntry( editMode ? Config.icons.sharedIcon : -1, editMode ? Config.icons.sharedIcon : -1, "" + fav.label + "%% " + SearchScreen.locationLabel( fav ), editMode ? -1 : 44, 100+i, syncOwner );
                else
                    list.addSecondaryEntry( editMode ? Config.icons.sharedIcon : -1, editMode ? Config.icons.sharedIcon : -1, "" + fav.label + "%% " + SearchScreen.locationLabel( fav ), editMode ? -1 : 44, 100+i );
            }
        }
    }

    /**
     * Rebuilds the current panel from items after a filter or a removal; synchronized because
     * DelayedTask calls come through onValue while commands also call this.
     */
    private synchronized void refreshList( Vector items )
    {
        // idx counts the fixed entries at the top so the first real item gets focus; e.g. panel 30
        // in state 5 has create and refresh entries, so idx is 2.
        int idx = 0;
        StoredRecord category = (StoredRecord)store.lookup( CATEGORY_KEY );
        // central is true only when the open category is the received one, keeping sender lines
        // after a filter.
        boolean central = category!=null&&category.label.equalsIgnoreCase( UiConstants.receivedLabel );
        visibleItems = items;
        gui.resetLists();
        int id = ((GameCanvas)gui).pendingAction;
        ItemScreen refreshEntry = null;
        if( id==41 )
        {
            idx++;
            refreshEntry = gui.addEntry( Config.icons.createIcon, Config.icons.createIcon, "Create New", 4, 1229 );
        }
        else if( id==30 )
        {
            if( state==5 )
            {
                idx++;
                gui.addSecondaryEntry( Config.icons.createIcon, Config.icons.createIcon, "Create New Favorite", 4, 1238 );
            }
            idx++;
            refreshEntry = gui.addEntry( Config.icons.refreshIcon, Config.icons.refreshFocusedIcon, "Refresh Favorites", 4, 1232 );
        }
        else if( id==43 )
        {
            idx++;
            refreshEntry = gui.addEntry( Config.icons.refreshIcon, Config.icons.refreshFocusedIcon, "Refresh Recent Places", 4, 1233 );
        }
        // With items, the right command is 46 on panel 41 and 50 elsewhere; with none, it is 46 on
        // panel 41 and -1 (none) elsewhere.
        if( items!=null&&items.size()>0 )
        {
            appendItems( gui, items, central );
            ((GameCanvas)gui).setRightCommandId( id==41 ? 46 : 50 );
            gui.selectIndex( idx );
            if( refreshEntry!=null )
                refreshEntry.active = true;
        }
        else
        {
            // With no items, focus falls on the fixed entry if there is one; a panel without one,
            // such as 38, has its popup cleared instead.
            if( refreshEntry!=null )
            {
                refreshEntry.active = true;
                gui.selectIndex( 0 );
            }
            else
            {
                gui.clearPopup();
            }
            ((GameCanvas)gui).setRightCommandId( id==41 ? 46 : -1 );
        }
        gui.repaint();
    }

    /**
     * Splits the integer so its last five digits follow a decimal point, padding with zeros to at
     * least six digits.
     */
    static String formatCoord( int v )
    {
        String s = Integer.toString( Math.abs( v ) );
        while( s.length()<6 )
            s = "0" + s;
        // Example: -1234567 becomes "-12.34567", and 42 is padded to "000042" and gives "0.00042".
        return ( v<0 ? "-" : "" ) + s.substring( 0, s.length()-5 ) + "." + s.substring( s.length()-5 );
    }

    /**
     * sharedRecords is true for a category list (panel 38) and false for recent places (panel 43);
     * it picks the store key, the removal call and whether 50 asks for confirmation.
     */
    private void handleItemSelect( int result, boolean sharedRecords )
    {
        // An item pick stores the favorite, clears RecordCache.dataChanged so a later back does
        // not force a rebuild, and reports 0 to the parent.
        if( result>=100&&result<100+MAX_ITEMS )
        {
            // Select a favorite
            Favorite favorite = (Favorite)visibleItems.elementAt( result-100 );
            if( sharedRecords )
                store.put( FAVORITE_KEY, favorite );
            else
                store.put( ENTRY_KEY, favorite );
            RecordCache.dataChanged = false;
            parent.onChildResult( this, 0 );
            return;
        }
        else
        {
            // Refresh on recent places starts a sync; onCommand handles the result.
            if( result==1233 )
            {
                BaseScreen.showTitledImage( 0, "Syncing ", null );
                store.loadRoutes();
                return;
            }
            if( result==50&&sharedRecords )
            {
                confirmRemoveItem();
            }
            else
            {
                // -112 is the confirm answer from the removal prompt. The item leaves the manager,
                // both lists and the panel, and the highlight stays at the same row or moves up
                // one when that row is now past the end; e.g. pos 3 with 3 items left highlights
                // 2.
                if( result==-112 )
                {
                    Favorite poi = (Favorite)store.lookup( sharedRecords ? FAVORITE_KEY : ENTRY_KEY );
                    if( sharedRecords )
                        FavoritesManager.removeFavorite( poi );
                    else
                        FavoritesManager.removeMatchingFavorite( poi );
                    int pos = gui.getAbsoluteIndex();
                    favorites.removeElement( poi );
                    visibleItems.removeElement( poi );
                    refreshList( visibleItems );
                    if( visibleItems.size()>pos )
                        gui.highlightIndex( pos );
                    else
                        gui.highlightIndex( pos-1 );
                }
                else
                if( result==1234||result==1235 )
                {
                    // The banner acts on the focused entry, and only when its id maps to a
                    // Favorite in visibleItems.
                    ItemScreen entry = gui.getSelectedEntry();
                    if( entry==null )
                        return;
                    int id = entry.menuId;
                    int idx = id-100;
                    boolean valid = false;
                    Favorite poi = null;
                    if( idx>=0&&idx<visibleItems.size() )
                    {
                        Object ctx = visibleItems.elementAt( idx );
                        if( ctx instanceof Favorite )
                        {
                            poi = (Favorite)ctx;
                            store.put( ENTRY_KEY, poi );
                            valid = true;
                        }
                    }

                    if( !valid||poi==null )
                        return;
                    if( result==1234 )
                    {
                        // A child controller in state 2 runs the create-favorite form for this
                        // place and reports back to this controller.
                        FavoritesScreen fc = new FavoritesScreen( this );
                        fc.setState( 2, poi );
                    }
                    else if( result==1235 )
                    {
                        // Answers 64 and 65 return -112 (remove) or -114 to handleResult.
                        int[] options = { 64, 65 };
                        int[] cmds = { -112, -114 };
                        BaseScreen.showPoints( "Do you want to remove " + poi.label + "?", options, cmds, false );
                    }
                }
            }
        }
    }

    /**
     * Stores the focused favorite under FAVORITE_KEY and asks for confirmation; the -112 answer is
     * handled in handleListCommand or handleItemSelect.
     */
    private void confirmRemoveItem()
    {
        ItemScreen entry = gui.getSelectedEntry();
        if( entry==null )
            return;
        int idx = entry.menuId;
        int index = idx-100;
        boolean confirm = false;
        Favorite favorite = null;
        if( index>=0&&index<visibleItems.size() )
        {
            Object ctx = visibleItems.elementAt( index );
            if( ctx instanceof Favorite )
            {
                favorite = (Favorite)ctx;
                store.put( FAVORITE_KEY, favorite );
                confirm = true;
            }
        }

        if( !confirm||favorite==null )
            return;
        int[] options = { 64, 65 };
        int[] cmds = { -112, -114 };
        BaseScreen.showPoints( "Do you want to remove " + favorite.label + "?", options, cmds, false );
    }

    /**
     * Commands from the main favorites list (panel 30), whose entries may be categories or
     * favorites.
     */
    private void handleListCommand( int result )
    {
        if( result>=100&&result<100+MAX_ITEMS )
        {
            int idx = result-100;
            if( idx>=0&&idx<visibleItems.size() )
            {
                Object ctx = visibleItems.elementAt( idx );
                // A category opens as panel 38 when it has items, saving the current list to
                // restore on back, and as the empty-message panel 37 otherwise.
                if( ctx instanceof StoredRecord )
                {
                    store.put( CATEGORY_KEY, ctx );
                    RecordCache.dataChanged = false;
                    StoredRecord label = (StoredRecord)ctx;
                    Vector fav = FavoritesManager.getItemsByName( label.label );
                    if( fav.size()>0 )
                    {
                        previousItems = visibleItems;
                        pushScreen( 38 );
                        return;
                    }

                    pushScreen( 37 );
                    return;
                }
                // A favorite is handed to the parent with result 0, the same path as a pick from a
                // category list.
                if( ctx instanceof Favorite )
                {
                    Favorite poi = (Favorite)ctx;
                    store.put( FAVORITE_KEY, poi );
                    RecordCache.dataChanged = false;
                    parent.onChildResult( this, 0 );
                    return;
                }
            }
        }
        else
        {
            if( result==50 )
                confirmRemoveItem();
            else
            if( result==-112 )
            {
                // Confirmed removal; it uses the favorite stored by confirmRemoveItem and keeps
                // the highlight as in handleItemSelect.
                int pos = gui.getAbsoluteIndex();
                Favorite poi = (Favorite)store.lookup( FAVORITE_KEY );
                FavoritesManager.removeFavorite( poi );
                favorites.removeElement( poi );
                visibleItems.removeElement( poi );
                refreshList( visibleItems );
                if( visibleItems.size()>pos )
                    gui.highlightIndex( pos );
                else
                    gui.highlightIndex( pos-1 );
            }
            else
            if( result==1226||result==1227||result==1225 )
            {
                // View, rename and delete apply only when the focused entry is a category; the
                // list is saved as previousItems first so back can restore it.
                ItemScreen entry = gui.getSelectedEntry();
                if( entry==null )
                    return;
                previousItems = visibleItems;
                int id = entry.menuId;
                int idx = id-100;
                boolean valid = false;
                StoredRecord ctx = null;
                if( idx>=0&&idx<visibleItems.size() )
                {
                    Object item = visibleItems.elementAt( idx );
                    if( item instanceof StoredRecord )
                    {
                        ctx = (StoredRecord)item;
                        store.put( CATEGORY_KEY, ctx );
                        valid = true;
                    }
                }
                if( !valid||ctx==null )
                    return;
                if( result==1226 )
                {
                    pushScreen( 39 );
                    return;
                }
                // View rechecks the item count so an emptied category shows panel 37 instead of an
                // empty list.
                if( result==1225 )
                {
                    String basicName = ((StoredRecord)store.lookup( CATEGORY_KEY )).label;
                    Vector fav = FavoritesManager.getItemsByName( basicName );
                    if( fav.size()==0 )
                        pushScreen( 37 );
                    else
                        pushScreen( 38 );
                    return;
                }
                // Answer 1231 or 1230 comes back here with the category still in CATEGORY_KEY;
                // -107 is the remaining choice.
                if( result==1227 )
                {
                    int[] options = { 52, 53, 49 };
                    int[] cmds = { 1231, 1230, -107 };
                    String text = "What would you like to delete?";
                    BaseScreen.showPoints( "What would you like to delete?", options, cmds, false );
                }
            }
            else if( result==1231||result==1230 )
            {
                // 1231 calls markContactDeleted with false and 1230 with true; the category then
                // leaves both lists and the panel, and a notice follows.
                StoredRecord ctx2 = (StoredRecord)store.lookup( CATEGORY_KEY );
                FavoritesManager.markContactDeleted( ctx2, result==1231 ? false : true );
                int pos = gui.getAbsoluteIndex();
                favorites.removeElement( ctx2 );
                visibleItems.removeElement( ctx2 );
                refreshList( visibleItems );

                if( visibleItems.size()>pos )
                    gui.highlightIndex( pos );
                else
                    gui.highlightIndex( pos-1 );

                String text2 = "Successfully deleted.";
                BaseScreen.showNotice( text2, 2 );
            }
            else
            if( result==1232 )
            {
                BaseScreen.showTitledImage( 0, "Syncing ", null );
                store.loadRoutes();
            }
            else
            if( result==1238 )
            {
                // Clearing FAVORITE_KEY makes onChildResult 219 take its create branch, storing
                // the place from RouteEntryScreen and opening form 40.
                store.remove( FAVORITE_KEY );
                keepLabel = true;
                RouteEntryScreen vEdit = new RouteEntryScreen( this, 6 );
                vEdit.open();
            }
        }
    }

    /**
     * Commands from the create/edit form (panels 40 and 44); the label field is entry 2.
     */
    private void handleEditCommand( int cmd )
    {
        String nameVal = gui.getEntryName( 2 );
        if(nameVal!=null)
            nameVal = nameVal.trim();
        // The typed label is saved before any command that leaves or rebuilds the form, so the
        // form shows it again.
        if( cmd==1236||cmd==32||cmd==4||cmd==1237||cmd>=100&&cmd<100+MAX_ITEMS )
            store.put( ADDRESS_KEY, nameVal );


        // Opens category selection; categoryNames was loaded when the form was built.
        if( cmd==1236 )
        {
            pushScreen( 41 );
        }
        else if( cmd==32||cmd==4 )
        {
            // The label must not be blank. A new favorite needs a label not already in use. An
            // edit may keep its own label in a different case; e.g. renaming "home" to "Home"
            // passes.
            Favorite favorite = (Favorite)store.lookup( FAVORITE_KEY );
            if( nameVal.length()==0 )
            {
                gui.showMessage( "Name field cannot be blank." );
                return;
            }
            // Create: state 2 clears the stack and redraws, state 5 pops back to the favorites
            // list.
            if( state==2||state==5 )
            {
                // Create
                if( FavoritesManager.hasFavorite( nameVal ) )
                {
                    gui.showMessage( "This label is already in use. Please use another label." );
                    return;
                }

                favorite.label = nameVal;
                FavoritesManager.addFavorite( favorite );
                store.remove( ADDRESS_KEY );
                if( state==2 )
                {
                    clearStack();
                    syncDisplay();
                }
                else
                {
                    popScreens( 2, 30 );
                }
                BaseScreen.showNotice( SAVED_MSG, 2 );
            }
            else
            {
                // Edit
                if( !favorite.label.equalsIgnoreCase( nameVal )&&FavoritesManager.hasFavorite( nameVal ) )
                {
                    gui.showMessage( "This label is already in use. Please use another label." );
                    return;
                }
                else
                {
                    FavoritesManager.renameFavorite( favorite, nameVal );
                    store.remove( ADDRESS_KEY );
                    favorite.label = nameVal;

                    store.put( FAVORITE_KEY, favorite );
                    clearStack();
                    parent.onChildResult( this, 3 );
                    BaseScreen.showNotice( SAVED_MSG, 2 );
                    return;
                }
            }
        }
        else if( cmd>=100&&cmd<100+MAX_ITEMS )
        {
            // The id indexes categoryNames; the name is stored under LABEL_KEY and a prompt offers
            // 1217 or -107.
            String category = (String)categoryNames.elementAt( cmd-100 );
            store.put( LABEL_KEY, category );
            int[] options = { 61, 49 };
            int[] cmds = { 1217, -107 };
            String message = "Remove " + nameVal + " from " + category + " category?";
            BaseScreen.showPoints( message, options, cmds, false );
            return;
        }
        else
        {
            if( cmd==1237 )
            {
                RouteEntryScreen fEdit = new RouteEntryScreen( this, 6 );
                fEdit.open();
            }
            else if( cmd==-100)
            {
                // The label field changed: the favorite takes the text at once, and keepLabel
                // stops the route editor's place from overriding it.
                keepLabel = false;
                Favorite favorite = (Favorite)store.lookup( FAVORITE_KEY );
                favorite.label = nameVal;
            }
        }
    }

    /**
     * Only command 4 is handled: it saves the name typed on panel 39, creating a new category or
     * renaming the one in CATEGORY_KEY.
     */
    private void handleCategoryCommand( int cmd )
    {
        if( cmd==4 )
        {

            String nameVal = gui.getEntryName( 0 ).trim();
            if( nameVal.length()==0 )
            {
                gui.showMessage( "Name field cannot be blank." );
                return;
            }

            StoredRecord recCtx = (StoredRecord)store.lookup( CATEGORY_KEY );
            // Saving a rename with the same name, ignoring case, is a plain back.
            if( recCtx!=null&&recCtx.label.equalsIgnoreCase( nameVal ) )
            {
                goBack();
                return;
            }

            // Duplicate names are rejected case as hasContact decides; focus returns to the name
            // field.
            if( FavoritesManager.hasContact( nameVal ) )
            {
                gui.selectIndex( 0 );
                String text = "This label is already in use. Please use another label.";
                gui.showMessage( text );
            }
            else if( recCtx!=null )
            {
                // After a rename, the stack returns to panel 30 and the notice is shown on the
                // screen now on top.
                FavoritesManager.renameContact( recCtx, nameVal );

                popScreens( 2, 30 );
                gui = (MenuScreen)ScreenStack.peekScreen();
                String text = "Category renamed.";
                gui.showListMenu( text, 2 );
            }
            else
            {
                // A new category is added and inserted sorted into categoryNames, so it counts as
                // assigned to the favorite being edited when the stack returns to panel 41.
                StoredRecord category = new StoredRecord();
                category.label = nameVal;
                category.kind = 2;
                store.lookup( FAVORITE_KEY );
                FavoritesManager.addContact( category );
                FavoritesManager.insertStringSorted( category.label, categoryNames );
                popScreens( 2, 41 );
            }
        }
    }


    /**
     * Handle a quick search change.
     *
     * @param evId A message identifier.
     */

    public final void onValue( int evId ) throws Exception
    {
        // Ids 0 and 2 come from the DelayedTask created in handleResult; the filter runs over the
        // full favorites vector with searchText, and refreshList shows the result.
        if( evId==0||evId==2 )
        {
            Vector results = SearchScreen.search( searchText, favorites );
            refreshList( results );
        }
    }




    public final void onChildResult( BaseScreen screen, int result )
    {
        // Results reported by child screens.
        switch(result)
        {
            case -4:
                parent.onChildResult( this, -4 );
                return;

            case -2:
                // After the route editor changes data, the screen on top is rebuilt, but only if
                // it belongs to this controller.
                if( screen instanceof RouteEntryScreen&&RecordCache.dataChanged )
                    if( ScreenStack.peekScreen() instanceof GameCanvas&&((GameCanvas)ScreenStack.peekScreen()).listener==this )
                    {
                        int id = ((GameCanvas)ScreenStack.peekScreen()).pendingAction;
                        popScreens( 1, id );
                        return;
                    }
                break;

            // The child reported a removal: the favorite is removed by the call that matches the
            // list type, and the list screen is replaced so it is rebuilt without the favorite.
            case 1:
                if( editMode )
                    FavoritesManager.removeFavorite( (Favorite)store.lookup( FAVORITE_KEY ) );
                else
                    FavoritesManager.removeMatchingFavorite( (Favorite)store.lookup( ENTRY_KEY ) );
                if( editMode )
                    replaceScreen( 30 );
                else
                    replaceScreen( 43 );
                return;
            // Result 2 opens the create form over the current screen.
            case 2:
                pushScreen( 40 );
                return;

            case 219:
                // The route editor finished: it and every screen above it leave the stack, and the
                // held label is dropped so the form reloads it.
                if( screen instanceof RouteEntryScreen )
                {
                    int ri = ScreenStack.getScreenIndex( (RouteEntryScreen)screen );
                    ScreenStack.forget( (RouteEntryScreen)screen );
                    ScreenStack.popRange( ri, ScreenStack.screenCount()-1 );
                    Favorite poi1 = (Favorite)store.lookup( FAVORITE_KEY );
                    store.remove( ADDRESS_KEY );
                    // With no favorite held (creation from 1238), the returned place becomes the
                    // favorite and form 40 is pushed.
                    if( poi1==null )
                    {
                        Favorite poi2 = ((RouteEntryScreen)screen).pendingPlace;
                        store.put( FAVORITE_KEY, poi2 );
                        pushScreen( 40 );
                    }
                    else
                    {
                        Favorite poi2 = ((RouteEntryScreen)screen).pendingPlace;
                        // When editing, the returned place keeps the current category selection,
                        // and the edited label while keepLabel is false, before the stack returns
                        // to form 40.
                        if( categoryNames!=null)
                            poi2.labels = categoryNames;
                        if( !keepLabel )
                            poi2.label = poi1.label;
                        store.put( FAVORITE_KEY, poi2 );

                        popScreens( 1, 40 );
                    }
                    return;
                }
                else
                    return;

        }
    }
}
