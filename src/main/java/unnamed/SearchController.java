package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class SearchController extends ResponseHandler {
    
    public static final Object KEY_RESULTS;
    public static final Object KEY_TOTAL = new Object();
    public static final Object KEY_INDEX;
    public static final Object KEY_SOURCE;
    public static final Object KEY_QUERY;
    public static final Object KEY_HOST;
    public static final Object KEY_PAGE_COUNT = new Object();
    public static final Object KEY_POSITION;

    private RouteSession session;
    public Vector suggestions;
    public Object suggestionsLock = new Object();
    public boolean hasPendingReset;
    public static Hashtable resultCache = new Hashtable();
    private boolean skipNextEvent = false;
    
    static {
        KEY_RESULTS = new Object();
        KEY_INDEX = new Object();
        KEY_SOURCE = new Object();
        KEY_QUERY = new Object();
        KEY_HOST = new Object();
        KEY_POSITION = new Object();
    }
    
    public SearchController(BaseScreen base) {
        super(base);
        this.session = new RouteSession(this, AppInfo.getInstance());
        this.loadSuggestions();
    }
    
    public final void onFailure(TxNode resp, int error) {
        if (this.skipNextEvent) {
            this.skipNextEvent = false;
            return;
        }
        if (this.session.currentCode == 73 || this.session.currentCode == 64) {
            if (this.hasPendingReset) {
                this.reset();
                this.hasPendingReset = false;
            }
            if (this.session.lastCode == 407) {
                if (this.session.payload != null) {
                    Vector pages;
                    if ((pages = (Vector)this.load(KEY_RESULTS)) == null) {
                        pages = new Vector();
                    }
                    int pageSize = getPageSize();
                    int newPages = 0;
                    if (this.session.payload != null) {
                        int count = this.session.payload.getChildCount();
                        Vector places = new Vector(count);
                        for (int i = 0; i < count; ++i) {
                            PlaceRecord place;
                            place =
                            PlaceRecord.fromNode(this.session.payload.getChild(i));
                            places.addElement(place);
                        }
                        pages.addElement(places);
                        newPages = this.session.payload.getChildCount() / pageSize +
                        ((this.session.payload.getChildCount() % pageSize == 0) ?
                        0 : 1);
                        this.session.payload = null;
                    }
                    int pageCount = (int)this.load(KEY_PAGE_COUNT);
                    this.store(KEY_PAGE_COUNT, new Integer(pageCount+newPages));
                    this.store(KEY_RESULTS, pages);
                    this.store(KEY_TOTAL, new Integer(this.session.offsetX));
                    if (this.session.values != null &&
                     this.session.values.size() > 0) {
                        for (int i = 0; i < this.session.values.size(); ++i) {
                            RecordParser record;
                            record =
                            (RecordParser)this.session.values.elementAt(i);
                            SearchController.resultCache.put(new Long(record.timeMillis), (Object)record);
                        }
                        this.session.values.removeAllElements();
                    }
                    this.parent.onChildResult(this, 6);
                    if (this.parent instanceof SearchController2) {
                        SearchController2 screen;
                        screen = (SearchController2)this.parent;
                        if (this.session.offsetY > 0) {
                            screen.searchRadius = this.session.offsetY;
                        }
                    }
                } else {
                    this.store(SearchController2.messageKey,
                     "No matches found for your search criteria.");
                    this.parent.onChildResult(this, 16);
                }
            } else if (this.session.lastCode == 406) {
                this.store(SearchController.KEY_QUERY, this.session.result);
                this.parent.onChildResult(this, 30);
            } else if (this.session.lastCode == 410) {
                this.store(SearchController.KEY_INDEX, new Integer(this.session.state));
                final PlaceRecord item;
                item =
                (PlaceRecord)this.load(SearchController2.itemKey);
                item.timeMillis = this.session.state;
                this.parent.onChildResult(this, 31);
            } else if (this.session.lastCode == 408) {
                this.store(SearchController.KEY_HOST, this.session.entries2);
                this.parent.onChildResult(this, 32);
            } else if (this.session.lastCode == 409) {
                this.store(SearchController.KEY_SOURCE, this.session.reply);
                this.parent.onChildResult(this, 33);
            } else {
                if (this.session.lastCode == 417) {
                    this.parent.onChildResult(this, 35);
                }
            }
        } else {
            if (this.session.currentCode == 74) {
                this.store(SearchController2.messageKey,
                 "No matches found for your search criteria.");
                this.parent.onChildResult(this, 16);
            }
            else if (this.session.currentCode == 81) {
                this.parent.onChildResult(this, 5);
            }
        }
    }
    
    public final void search(final String text, final int type, final int subType, final Address address, final int x, final int y, final int start, final int limit, final int range, final int flags) {
        this.skipNextEvent = false;
        // a search starting at the first entry discards the previously collected pages
        this.hasPendingReset = (start == 0);
        this.session.sendRouteRequest(text, type, subType, address, x, y, start, limit, range, flags);
    }
    
    public final void fetchById(final long id, final int position) {
        this.store(SearchController.KEY_POSITION, new Integer(position));
        this.skipNextEvent = false;
        this.session.sendIndexed(id, position);
    }
    
    /** Asks for the rating summary of a place (406; see cancelById). */
    public final void fetchSummary(final long id) {
        cancelById(id);
    }

    /** Rates a place with 1-5 stars (410; see fetchById). */
    public final void submitRating(final long id, final int stars) {
        fetchById(id, stars);
    }

    public final void cancelById(final long id) {
        this.skipNextEvent = false;
        this.session.sendTimestamp(id);
    }
    
    public final void fetchRange(final long id, final int from, final int to) {
        this.skipNextEvent = false;
        this.session.sendRange(id, from, to);
    }
    
    public final void updateTarget(final long id, final int target) {
        this.skipNextEvent = false;
        this.session.sendPair(id, (long)target);
    }
    
    public final void suspend() {
        this.skipNextEvent = true;
        if (this.session != null) {
            AbstractServerRequest.flushPool();
        }
    }
    
    private static Vector filterContacts(final String s) {
        final Vector vector = new Vector();
        if (s == null || s.length() < 1) {
            return vector;
        }
        Vector loadSearchWords;
        if ((loadSearchWords = RecordCache.loadSearchWords()) != null &&
         loadSearchWords.size() > 0) {
            for (int i = 0; i < loadSearchWords.size(); ++i) {
                String string;
                int index;
                if ((index = (string = (String)loadSearchWords.elementAt(i)).indexOf('@')) == -1) {
                    if (string.toUpperCase().startsWith(s)) {
                        vector.addElement(string);
                    }
                }
            }
        }
        return vector;
    }
    
    public final void reset() {
        resultCache.clear();
        this.store(SearchController.KEY_PAGE_COUNT, new Integer(0));
        this.store(SearchController.KEY_RESULTS, new Vector());
    }
    
    public final Vector getPage(final int n) {
        return pageItems(n);
    }
    
    private Vector pageItems(final int n) {
        final Vector<Object> vector = new Vector<Object>();
        final int pageIndex;
        final Vector pages = (Vector)this.load(SearchController.KEY_RESULTS);
        final int pageSize = getPageSize();
        final Vector page = (Vector)pages.elementAt(pageIndex = n / SearchController2.cellSpan);
        final int start = pageSize * (n % SearchController2.cellSpan);
        for (int i = start; i < start + pageSize && i < page.size(); ++i) {
            vector.addElement(page.elementAt(i));
        }
        return vector;
    }
    
    public static int getPageSize() {
        return SearchController2.columnCount;
    }
    
    public final void resume() {
        if (this.session != null) {
            this.suspend();
        }
    }
    
    public final void close() {
        this.suspend();
        this.dropCaches();
        this.session.reset();
        if (this.session.items != null) {
            this.session.items.removeAllElements();
            this.session.items = null;
        }
        if (this.session.values != null) {
            this.session.values.removeAllElements();
            this.session.values = null;
        }
        if (this.session.entries2 != null) {
            this.session.entries2.removeAllElements();
            this.session.entries2 = null;
        }
    }
    
    public final Vector lookup(final String s, final int n) {
        final Vector filterContacts = filterContacts(s);
        if (filterContacts.size() >= n) {
            return filterContacts;
        }
        if (this.suggestions == null) {
            this.loadSuggestions();
        }
        for (int i = 0; i < this.suggestions.size(); ++i) {
            final String string = (String)this.suggestions.elementAt(i);
            if (string.startsWith(s)) {
                if (filterContacts.contains(string)) {
                    continue;
                }
                filterContacts.addElement(string);
            }
            if (filterContacts.size() >= n) {
                return filterContacts;
            }
        }
        return filterContacts;
    }
    
    private void loadSuggestions() {
        synchronized (this.suggestionsLock) {
            if (this.suggestions == null) {
                this.suggestions = new Vector();
                final TxNode cachedBrands = RecordCache.getBrandNames();
                this.suggestions = new Vector(cachedBrands.getChildCount());
                for (int i = 0; i < cachedBrands.getChildCount(); ++i) {
                    final TxNode child = cachedBrands.getChild(i);
                    this.suggestions.addElement(child.getMessage(0));
                }
            }
        }
    }
}
