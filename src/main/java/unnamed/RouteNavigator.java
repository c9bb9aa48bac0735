/*
 * Runs one navigation session against a NavigationScreen: it takes the start and end addresses,
 * sends route requests through a RouteCalculatorTask and traffic requests through a TrafficTask,
 * and sorts every reply in onResponse by the request's commandId and status. Results reach the
 * screen as numbered handleResult codes, with values left in the inherited store under the static
 * keys. Once a route's legs are installed, numbered DelayedTask actions come back through onValue
 * to run the RouteCalculator, fetch further segments and fill the segment cache. Location and
 * progress callbacks then build NavState map updates for MapDataLoader and drive the voice player.
 * skipNextEvent, nextState and the two wait locks tie cancellation, retry and wake-up together.
 */
package unnamed;

import java.util.Vector;

/**
 * Owns the navigation session state: the current route, the path to it, and
 * the asynchronous requests made against it. Location and progress updates
 * are turned into voice prompts and map updates.
 */
public final class RouteNavigator extends ResponseHandler implements Task, ValueListener, RenderListener {

    /**
     * Read once when the class loads; sendEvent refreshes it before each send, while sendEvents
     * uses whatever value was last stored.
     */
    private static String token = AppInfo.getInstance().getAudioMimeType();

    /** Keys under which this screen stores its working values. */
    public static Object warningsKey = new Object();
    /**
     * resumeRoute unboxes the Integer stored here, so a value must be put under this key before
     * resumeRoute runs; the status-72 and showRouteError paths store 0 first.
     */
    public static Object indexKey = new Object();
    /**
     * Holds the Vector of IncidentInfo from a traffic reply with status 64; findWaypointIndex and
     * the 108/109 segment actions read it back.
     */
    public static Object trafficKey = new Object();
    /**
     * Receives routeTask.payload when an alternative-route request succeeds, alongside distanceKey
     * and routeListKey, before the screen is told with result 17.
     */
    public static Object routeKey = new Object();
    public static Object distanceKey = new Object();
    /**
     * Stores an int[4] in the order stepValue, offsetValue, minValue, maxValue.
     */
    public static Object routeListKey = new Object();
    /**
     * Receives routeTask.text on a status-69 reply, just before result 1 is sent to the screen.
     */
    public static Object stepKey = new Object();
    /** The names the screens read the same values under. */
    public static Object locationsKey = warningsKey;
    /**
     * Each alias is the same object as its source key, so a value put under one name is read back
     * under the other.
     */
    public static Object errorMessageKey = stepKey;
    public static Object offsetsKey = routeListKey;

    /**
     * Consumed once: the next process or finish call clears it and returns early, without matching
     * fixes or showing the GPS message.
     */
    public boolean suppressUpdate;

    /** Where the journey starts and ends as the user entered them. */
    public Address startPoint;

    /**
     * A null end point makes start report that no route exists instead of sending a pair request.
     */
    public Address endPoint;

    /**
     * Type 7 caps the calculator at 10 segments and sets the scoring limit; type 8 switches the
     * route-ready event from 196 to 663; any type other than 7 also schedules action 5 when a
     * route arrives.
     */
    public int routeType;

    /**
     * Created lazily by whichever request method runs first, and reused afterwards; onResponse
     * reads its commandId to learn which request a reply answers.
     */
    private RouteCalculatorTask routeTask;

    /**
     * Separate request object for the traffic commands 200 and 201, which onResponse handles in
     * its else branch.
     */
    private TrafficTask trafficTask;

    /**
     * Created lazily in toggleRetry2, showRouteView2 and ensureRoute; its state.currentRoute is
     * the cursor most methods here read the position from.
     */
    public RouteCalculator routeCalculator;

    /**
     * Built on the first getTrafficDisplay call; sendQueuedUpdate reads this field directly rather
     * than through the getter.
     */
    public TrackSelector trafficDisplay;

    /** Session mode: 1, 2 or 3 while guiding, 4 when parked. */
    public int mode = 1;

    /**
     * Set when a route is installed or calculation starts, passed to updateRouteProgress, then
     * cleared after each location or progress update, so it marks only the first update after
     * that.
     */
    private boolean routeReady;

    /**
     * Cleared by stop and wakeWaiters; waitAndRoute, onValue(3) and restartRouteTimer check it
     * after waking so they send nothing once the session has stopped.
     */
    private boolean running;

    /** Set when the pending request was cancelled and its response is to be ignored. */
    private boolean skipNextEvent;

    /**
     * Written by advanceSegment and read when action 3 sends its delayed route query.
     */
    private int nextSegmentIndex;

    /**
     * The constructor assigns the same screen to owner2 and to context.
     */
    private NavigationScreen owner2;

    /**
     * Set by recalculate and cleared when a route is installed; while it is set, advanceSegment
     * and the waiting loops stop.
     */
    public boolean finished;

    /**
     * True while a traffic or alternative-route request is outstanding; onStatusChange then parks
     * statuses 1 and 4 in pendingReroute until clearReroute runs.
     */
    private boolean waitingTraffic = false;

    private boolean pendingReroute = false;

    /**
     * Legs of the last route reply; segmentIndex selects the one being driven, and recalculate
     * nulls the array until a new reply arrives.
     */
    public RouteLeg[] segments;

    public int segmentIndex;

    /**
     * The leg whose further segments advanceSegment and action 3 fetch, fixed when a route is
     * installed even if segmentIndex later moves.
     */
    private int lastSegmentIndex;

    /** Segment index reported by the last route query; -1 when none is. */
    private int pendingSegmentIndex;

    /**
     * The thinned copy of the previewed leg built by computePreviewBounds; clearPreview drops it.
     */
    public RouteLeg previewSegment;

    /**
     * Decoded from a command-202 reply; showPreview sets it to null to force a new request for a
     * leg.
     */
    public Route guidance;

    /**
     * True while the previewed leg had unloaded parts and its points were requested.
     */
    public boolean previewMode = false;

    public int previewIndex = 0;

    /**
     * The leg last previewed; showPreview compares it by identity to avoid asking again for the
     * same leg.
     */
    public RouteLeg currentSegment;

    /**
     * Counts 0, 1, 2: toggleRetry enables retry on the first two calls, then disables it and
     * starts again at 0 on the third.
     */
    private int retryCount = 0;

    private ExClosure routeUpdater;

    private static int retryIntervalMs = 1000;

    /**
     * onValue(3) sleeps on this lock; notifyNoRoute stores pendingDialog under it, and process and
     * finish read pendingDialog under it.
     */
    private Object waitLock = new Object();

    /**
     * waitAndRoute sleeps on this lock; wakeWaiters and recalculate notify it so that a session
     * ending does not have to wait out the delay.
     */
    private Object navigationLock = new Object();

    /**
     * Scratch cursor that onProgressUpdate overwrites with copyFrom before each look-ahead and
     * each arrow walk.
     */
    private RouteCursor routeCursor = new RouteCursor();

    /**
     * Snapshot of the position taken when traffic was requested for the rest of the route;
     * computeCursorDistance measures the distance driven since then from it.
     */
    private RouteCursor progressTracker = new RouteCursor();

    public boolean voiceEnabled = true;

    public TileFetcher voicePlayer = TileFetcher.getInstance();

    /**
     * Time of the last event 664 sent by requestRefresh, used to throttle that event.
     */
    private long lastRerouteTime = 0L;

    /**
     * The three filters are built in the constructor and set to null by release.
     */
    private TxNode trafficFilter = null;

    private TxNode alertFilter = null;

    private TxNode speedFilter = null;

    /**
     * The last queueQuery arguments are kept in these fields so sendQueuedUpdate can replay them;
     * it does nothing while queuedFilter is null.
     */
    private TxNode queuedFilter;

    private byte queuedType;

    private Item queuedSegment;

    private Item queuedPrev;

    private Item queuedNext;

    /**
     * While false, location and progress updates are dropped; a failed traffic-list reply sets it
     * to the opposite of routeSelectedMode.
     */
    public boolean listening = true;

    /**
     * Tracks the on/off-route state so commands 13 and 9 reach the screen only when the state
     * changes.
     */
    private boolean offRoute = false;

    private boolean hasAlternatives = false;

    /** Request to repeat when {@link #dispatchPending()} is called. */
    private int nextState;

    /**
     * Refreshed by every markOnRoute call, so markOffRoute's 30-second retry counts from the last
     * time the car was on route.
     */
    private long lastActivityTime = 0L;

    /**
     * The waiter created by notifyNoRoute; process and finish do nothing while it is null, and
     * cancelPending marks it cancelled and drops it.
     */
    private ActionWaiter pendingDialog;

    /**
     * Static, so the class and icon preloading in startRouting happens once for all navigators,
     * not once per session.
     */
    public static boolean firstRun = true;

    /** The screen that is told the results. */
    private NavigationScreen context;

    /**
     * Starts the session in mode 3 with running set, even though the mode field is initialised to
     * 1.
     */
    public RouteNavigator(NavigationScreen owner2) {
        super(owner2);
        trafficFilter = new TxNode();
        trafficFilter.addValue(33L);
        trafficFilter.addValue(193L);
        alertFilter = new TxNode();
        alertFilter.addValue(33L);
        alertFilter.addValue(194L);
        speedFilter = new TxNode();
        speedFilter.addValue(33L);
        speedFilter.addValue(195L);
        running = true;
        this.owner2 = owner2;
        this.context = owner2;
        mode = 3;
    }

    /**
     * Thin wrappers over the store inherited from ResponseHandler, which holds the values the
     * screens read under the static keys.
     */
    private Object getProp(Object key) {
        return lookup(key);
    }

    private void putProp(Object key, Object value) {
        put(key, value);
    }

    private void close() {
        clear();
    }

    /**
     * The order matters: the calculator is stopped and voice cleared, then cancelPending sets
     * skipNextEvent so a reply already in flight is dropped, and only then is the preferences
     * queue cleared; failures while clearing are ignored.
     */
    public final void stop() {
        running = false;
        if (routeCalculator != null) {
            routeCalculator.setRunning(false);
        }
        if (voiceEnabled) {
            try {
                voicePlayer.setSegment(null);
            } catch (Exception ex) {
            }
        }
        cancelPending();
        waitingTraffic = false;
        try {
            AppController.preferences.clear();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * After release the cursors and filters are null, so no location, progress or traffic call may
     * reach this navigator again.
     */
    public final void release() {
        stop();
        voicePlayer.reset();
        if (routeTask != null) {
            routeTask.clearResponseState();
            routeTask = null;
        }
        if (trafficTask != null) {
            trafficTask.reset();
            trafficTask = null;
        }
        PersistentCache.primaryCache.clear();
        TileManager.clearAll();
        currentSegment = null;
        routeCursor = null;
        progressTracker = null;
        trafficFilter = null;
        alertFilter = null;
        speedFilter = null;
        queuedSegment = null;
        queuedPrev = null;
        queuedNext = null;
        close();
    }

    /**
     * running is cleared before notifying, so threads woken from either lock see it false and skip
     * their follow-up request.
     */
    public final void wakeWaiters() {
        running = false;
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
        synchronized (navigationLock) {
            navigationLock.notifyAll();
        }
    }

    /**
     * Re-arms the navigator after a cancel: replies are handled again and the running checks pass.
     */
    public final void resetPending() {
        skipNextEvent = false;
        running = true;
    }

    /**
     * The route updater is started before the end point is checked, so updates run even when no
     * destination was given.
     */
    public final void start(Address startPoint, Address endPoint, int routeType) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.routeType = routeType;
        startRouteUpdater();
        if (endPoint == null) {
            notifyNoRoute();
            return;
        }
        beginRoute();
    }

    /**
     * @return true if at least three routes are available.
     */
    private static boolean hasMultipleRoutes() {
        Vector routes;
        if ((routes = AppController.navigationController.getItems(3)) != null && routes.size() >= 3) {
            return true;
        }
        return false;
    }

    /**
     * Shows the edit-route box, posts event 664 and asks for a route from the start point alone;
     * nextState 33 lets dispatchPending repeat this request.
     */
    private void startRouting() {
        owner2.openEditRoute();
        sendEvent(664, true);
        // Clearing skipNextEvent lets the reply to this request through after an earlier cancel.
        skipNextEvent = false;
        if (routeTask == null) {
            routeTask = new RouteCalculatorTask(this, AppInfo.getInstance(), PersistentCache.primaryCache);
        }
        AbstractServerRequest.flushPool();
        nextState = 33;
        routeTask.sendRecordUpdate(startPoint, routeType, AppController.navigationController, 3);
        // Preloading is limited to guided modes 2 and 3, and happens only while the static
        // firstRun flag is still set.
        if ((mode == 2 || mode == 3) && firstRun) {
            // Loads these classes and icons once ahead of guidance.
            new RouteLine(null, 0, 0, 0, 0);
            new Marker();
            new IconShape(null, 0);
            new RotatedLabelLayout(0, null);
            new RouteGuide();
            new Cue((byte) 0);
            new Beep(0, (byte) 0);
            ImageCache.loadResource(Config.resources.iconSign);
            ImageCache.loadResource(Config.resources.iconBranch);
            ImageCache.loadResource(Config.resources.iconBusStop);
            ImageCache.loadResource(Config.resources.iconBusTerminal);
            firstRun = false;
        }
    }

    /**
     * Requires routeTask to exist and an Integer under indexKey; it sends that index with the GPS
     * source, and nextState 32 marks it for retry.
     */
    public final void resumeRoute() {
        if (NavigationScreen.isTrafficFormShowing() || NavigationScreen.isIncidentFormShowing()) {
            owner2.showMessage();
        }
        skipNextEvent = false;
        int index = (Integer) getProp(indexKey);
        nextState = 32;
        routeTask.sendRecordCommand(index, GpsFacade.getInstance(), 3);
    }

    /**
     * Tells the screen 11, marks the session finished, cancels the pending request and wakes both
     * sleepers so they see finished. It then reads the cursor's segment, part and index and the
     * current page's signal before clearing segments and pages, because those values are what the
     * new request is built from.
     */
    private void recalculate() {
        context.handleResult(this, 11);
        finished = true;
        cancelPending();
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
        synchronized (navigationLock) {
            navigationLock.notifyAll();
        }
        // cancelPending has just set skipNextEvent; clearing it lets the reply to the record-set
        // request below through.
        skipNextEvent = false;
        // All four values stay 0 when no calculator exists, so the request then starts from the
        // beginning.
        int left = 0;
        int right = 0;
        int top = 0;
        int signal = 0;
        if (routeCalculator != null) {
            left = routeCalculator.state.currentRoute.segment;
            right = routeCalculator.state.currentRoute.part;
            top = routeCalculator.state.currentRoute.index;
            if (routeCalculator.state.pages != null) {
                signal = routeCalculator.state.pages[segmentIndex].getSignal();
            }
        }
        if (routeTask == null) {
            routeTask = new RouteCalculatorTask(this, AppInfo.getInstance(), PersistentCache.primaryCache);
        }
        // nextState 31 also tells cancelPending and the status-64 and status-72 replies to send
        // result 12 to the screen.
        nextState = 31;
        routeTask.sendRecordSet(left, right, top, signal, AppController.navigationController, 5);
        owner2.refreshCurrentMenu();
        segments = null;
        routeCalculator.state.pages = null;
        ProfileHolder.getInstance().clear();
    }

    /**
     * Reuses the route task after a reset, or creates one, then asks for a route between the two
     * entered addresses; nextState 34 marks it for retry.
     */
    private void beginRoute() {
        cancelPending();
        skipNextEvent = false;
        if (routeTask == null) {
            routeTask = new RouteCalculatorTask(this, AppInfo.getInstance(), PersistentCache.primaryCache);
        } else {
            routeTask.reset();
        }
        nextState = 34;
        owner2.openEditRoute();
        sendEvent(664, true);
        routeTask.sendPairRequest(startPoint, endPoint, routeType); // after the box, as startRouting: the answer closes it
    }

    /**
     * When wholeRoute is true, segment and part stay 0; otherwise they come from the live cursor,
     * which is also copied into progressTracker so later distances are measured from this point.
     */
    public final void requestTrafficInfo(boolean wholeRoute) {
        if (trafficTask == null) {
            trafficTask = new TrafficTask(this, AppInfo.getInstance());
        }
        nextState = 200;
        int offset = segments[segmentIndex].offset;
        int segment = 0;
        int part = 0;
        if (!wholeRoute) {
            RouteCursor cursor;
            part = (cursor = routeCalculator.state.currentRoute).part;
            segment = cursor.segment;
            progressTracker.copyFrom(cursor);
        }
        // A reroute status that arrives before the reply is deferred; the 200 reply calls
        // clearReroute in its finally block, which ends the wait.
        waitingTraffic = true;
        owner2.openEditRoute();
        trafficTask.reportStatus(offset, segment, part, null); // after the box, as startRouting: the answer closes it
    }

    /**
     * Returns 0 when there is no calculator, state or cursor. Otherwise it measures from the
     * progressTracker snapshot to the code of the cursor's current part, passing 10000 as the
     * second argument to distanceTo.
     */
    private int computeCursorDistance() {
        if (routeCalculator != null && routeCalculator.state != null && routeCalculator.state.currentRoute != null) {
            RouteCursor cursor;
            RouteData part;
            int position = (part = (cursor = routeCalculator.state.currentRoute).currentPart()).code.intValue();
            return progressTracker.distanceTo(position, 10000);
        }
        return 0;
    }

    /**
     * @return index of the first traffic entry that lies beyond the travelled distance
     */
    public final int findWaypointIndex() {
        // Adds up each entry's count until the sum passes the distance driven. Example: counts 3,
        // 5 and 4 with 7 travelled give sums 3 and then 8, so the result is 1. Having travelled 12
        // or more passes the end and returns 0, the same as having no list.
        Vector entries;
        if ((entries = (Vector) getProp(trafficKey)) != null) {
            int travelled = computeCursorDistance();
            int sum = 0;
            for (int i = 0; i < entries.size(); i++) {
                if ((sum += ((IncidentInfo) entries.elementAt(i)).count) > travelled) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Repeats the request recorded in nextState; the traffic request takes routeSelectedMode as
     * its wholeRoute flag.
     */
    public final void dispatchPending() {
        if (nextState == 33) {
            startRouting();
            return;
        }
        if (nextState == 32) {
            resumeRoute();
            return;
        }
        if (nextState == 31) {
            recalculate();
            return;
        }
        if (nextState == 34) {
            beginRoute();
            return;
        }
        if (nextState == 200) {
            requestTrafficInfo(owner2.routeSelectedMode);
        }
    }

    /**
     * Example: with five segments in the leg and pendingSegmentIndex 2, nextSegmentIndex becomes 3
     * and action 3 is scheduled; with 4 the leg is complete and nothing happens. Each command-38
     * reply calls this again, so segments are fetched one after another until the end of the leg.
     */
    private void advanceSegment() {
        if (finished) {
            return;
        }
        int last;
        if ((last = pendingSegmentIndex == -1 ? segments[lastSegmentIndex].findEnd(0) : pendingSegmentIndex)
                < segments[lastSegmentIndex].segments.length - 1) {
            nextSegmentIndex = last + 1;
            DelayedTask.create(this, 3);
        }
    }

    /**
     * Runs only when LookupTables.values[3] is 3. It first sleeps routeTask.mode seconds on
     * navigationLock, unless the session finishes or something notifies the lock, and then asks
     * for the uncached range of the current leg.
     */
    private void waitAndRoute() {
        if (LookupTables.values[3] != 3) {
            return;
        }
        int delay;
        if ((delay = routeTask.mode) > 0) {
            synchronized (navigationLock) {
                if (!finished) {
                    try {
                        navigationLock.wait(delay * 1000);
                    } catch (Exception ex) {
                    }
                }
            }
        }
        if (!finished && running) {
            int cached = PersistentCache.primaryCache.size();
            int count = segments[segmentIndex].segments.length;
            int first = cached;
            int last = count;
            boolean missingFound = false;
            // Narrows the request to the first run of segments missing from the cache.
            if (cached != 0) {
                for (int i = 0; i < count - 1; i++) {
                    Integer id = segments[segmentIndex].segments[i].ids[0];
                    if (PersistentCache.primaryCache.read(id) == null) {
                        if (!missingFound) {
                            first = i;
                            missingFound = true;
                        }
                    } else if (missingFound) {
                        last = i + 1;
                        break;
                    }
                }
            }
            skipNextEvent = false;
            if (routeTask == null) {
                routeTask = new RouteCalculatorTask(this, AppInfo.getInstance(), PersistentCache.primaryCache);
            }
            // Sends the leg's item count, the first and last index of the range, and the leg
            // offset, followed by two zeros.
            routeTask.sendSixValues(segments[segmentIndex].segments.length, first, last, segments[segmentIndex].offset, 0, 0);
            return;
        }
    }

    /**
     * Sets skipNextEvent so the next reply is discarded in onResponse. Result 12 is sent only when
     * the cancelled request was a recalculation, which matches what a reply to that request would
     * have done.
     */
    public final void cancelPending() {
        if (pendingDialog != null) {
            pendingDialog.cancelled = true;
            pendingDialog = null;
        }
        if (MapDataLoader.getInstance().currentTask instanceof PlaybackTask) {
            ((PlaybackTask) MapDataLoader.getInstance().currentTask).cancel();
        }
        skipNextEvent = true;
        if (routeTask != null) {
            AbstractServerRequest.flushPool();
        }
        NavigationScreen.sendDefaultCommandToCurrent();
        if (nextState == 31) {
            context.handleResult(this, 12);
        }
    }

    /**
     * Installs the route held by routeTask: tiles are decoded with any failure ignored, the legs
     * and leg index are taken, the next-segment marker is reset to -1, and the profile is loaded
     * and applied to each leg. The follow-up steps below run only if no cancel arrived meanwhile.
     */
    private void applyRouteResult() {
        try {
            TileManager.decodeTiles(routeTask.segments);
        } catch (Exception ex) {
        }
        segments = routeTask.entries4;
        segmentIndex = routeTask.entryIndex;
        lastSegmentIndex = segmentIndex;
        pendingSegmentIndex = -1;
        ProfileHolder profile;
        (profile = ProfileHolder.getInstance()).clear();
        if (routeTask.header != null) {
            profile.load(routeTask.header);
        }
        for (int i = 0; segments != null && i < segments.length; i++) {
            segments[i].prepare(profile);
        }
        finished = false;
        routeReady = true;
        // When a cancel arrived meanwhile, the route data stays installed but no calculation,
        // segment fetch, voice or event is started.
        if (skipNextEvent) {
            skipNextEvent = false;
            return;
        }
        // Action 1 starts the calculator unless it is already running; action 5 loads the traffic
        // rules for every route type except 7.
        if (routeCalculator == null || !routeCalculator.state.running) {
            DelayedTask.create(this, 1);
        }
        if (routeType != 7) {
            DelayedTask.create(this, 5);
        }
        owner2.routeSelectedMode = false;
        advanceSegment();
        if (segments != null && segments[segmentIndex] != null) {
            if (voiceEnabled) {
                try {
                    voicePlayer.setSegment(segments[segmentIndex]);
                } catch (Exception ex) {
                }
            }
            // Event 663 is used for route type 8 and event 196 for any other type.
            sendEvent(routeType != 8 ? 196 : 663, true);
        }
        showAlternatives();
        getTrafficDisplay().reset();
    }

    /**
     * Posts a single record whose index is the event code, and only while the app is not visible
     * and LookupTables.values[3] is nonzero; any failure is ignored.
     */
    private static void sendEvent(int code, boolean clearFirst) {
        if (!AppController.visible && LookupTables.values[3] != 0) {
            try {
                if (clearFirst) {
                    AppController.preferences.clear();
                }
                DataRecord[] records;
                (records = new DataRecord[]{new DataRecord()})[0].index = code;
                token = AppInfo.getInstance().getAudioMimeType();
                AppController.preferences.send(records, token);
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Inserts a header record with the code at position 0 of the caller's Vector, which changes
     * that Vector, and sends every element as a batch; a null Vector sends nothing.
     */
    private static void sendEvents(Vector events, int code) {
        if (!AppController.visible && LookupTables.values[3] != 0) {
            if (events != null) {
                try {
                    DataRecord header;
                    (header = new DataRecord()).index = code;
                    events.insertElementAt(header, 0);
                    DataRecord[] records = new DataRecord[events.size()];
                    for (int i = 0; i < events.size(); i++) {
                        records[i] = (DataRecord) events.elementAt(i);
                    }
                    AppController.preferences.send(records, token);
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
            return;
        }
    }

    /** The request classes hand every reply to onFailure, as to the other handlers. */
    public final void onFailure(TxNode response, int status) {
        onResponse(response, status);
    }

    /**
     * The reply's first value separates traffic replies (200 or 201) from route replies, and route
     * replies are then sorted by the commandId of routeTask rather than by the reply. After a
     * cancel, the reply is dropped and the task reset before anything else runs.
     */
    public final void onResponse(TxNode response, int status) {
        if (skipNextEvent) {
            AbstractServerRequest.flushPool();
            routeTask.reset();
            skipNextEvent = false;
            return;
        }
        boolean rerouted = false;
        int command;
        if ((command = (int) response.getChild(0).getValue(0)) != 200 && command != 201) {
            // Commands 203, 204, 205, 207 and 208 come from sendTrafficReportWithText and
            // reportRouteIssue. Status 90 ends the wait and reports that no better route exists;
            // status 64 either installs a new route (204) or stores the alternative's values;
            // routeTask is reset whatever the status.
            if (routeTask != null && (((AbstractServerRequest) routeTask).commandId == 205 || ((AbstractServerRequest) routeTask).commandId == 203
                    || ((AbstractServerRequest) routeTask).commandId == 207 || ((AbstractServerRequest) routeTask).commandId == 208
                    || ((AbstractServerRequest) routeTask).commandId == 204)) {
                if (status == 90) {
                    clearReroute(); // no new route comes: the wait for one ends, a reroute noted meanwhile goes out
                    NavigationScreen.sendDefaultCommandToCurrent();
                    if (((AbstractServerRequest) routeTask).commandId == 204) {
                        sendEvent(658, true);
                    } else {
                        ((GameCanvas) ScreenStack.peekScreen()).showMessage("No Better Route.");
                    }
                } else if (status == 64) {
                    // For 204 the current guidance is stopped and the new route installed through
                    // applyRouteResult; without a payload, the other commands fall back to
                    // sendStatus(1).
                    if (((AbstractServerRequest) routeTask).commandId == 204) {
                        owner2.stopNavigation();
                        resetPending();
                        applyRouteResult();
                    } else if (routeTask.payload != null) {
                        putProp(routeKey, routeTask.payload);
                        putProp(distanceKey, new Integer(routeTask.baseValue));
                        int[] values = {routeTask.stepValue, routeTask.offsetValue, routeTask.minValue, routeTask.maxValue};
                        putProp(routeListKey, values);
                        context.handleResult(this, 17);
                    } else {
                        sendStatus(1);
                    }
                }
                routeTask.reset();
                return;
            }
            // These commands all return a full route. A 206 reply while routeSelectedMode is set
            // goes down the status-68 path, which installs the legs without starting guidance, and
            // is then reported to the screen as result 18.
            if (((AbstractServerRequest) routeTask).commandId == 33 || ((AbstractServerRequest) routeTask).commandId == 32
                    || ((AbstractServerRequest) routeTask).commandId == 31 || ((AbstractServerRequest) routeTask).commandId == 34
                    || ((AbstractServerRequest) routeTask).commandId == 206) {
                if (((AbstractServerRequest) routeTask).commandId == 206 && status == 64 && owner2.routeSelectedMode) {
                    status = 68;
                    resetPending();
                    rerouted = true;
                }
                // Status -1 returns without notifying the screen and without resetting the task.
                switch (status) {
                    case -1:
                        return;
                    case 64: {
                        GameCanvas screen = (GameCanvas) ScreenStack.peekScreen();
                        if (((AbstractServerRequest) routeTask).commandId == 33 || ((AbstractServerRequest) routeTask).commandId == 32) {
                            screen.setDialogVisible(false);
                        }
                        // Result 12 goes to the screen after a recalculation, or when the owner
                        // screen is on top with neither form showing; otherwise the screen gets
                        // result 20.
                        if (nextState == 31 || (screen.listener == owner2 && !NavigationScreen.isTrafficFormShowing()
                                && !NavigationScreen.isIncidentFormShowing())) {
                            context.handleResult(this, 12);
                        } else {
                            context.handleResult(this, 20);
                        }
                        if (((AbstractServerRequest) routeTask).commandId == 206) {
                            context.handleResult(this, 18);
                            resetPending();
                        }
                        applyRouteResult();
                        return;
                    }
                    // Installs the legs and profile without decoding tiles or scheduling guidance,
                    // and leaves finished and pendingSegmentIndex as they were; the screen gets 18
                    // for a rerouted 206 reply and 8 otherwise.
                    case 68: {
                        ProfileHolder profile;
                        (profile = ProfileHolder.getInstance()).clear();
                        if (routeTask.header != null) {
                            profile.load(routeTask.header);
                        }
                        segments = routeTask.entries4;
                        segmentIndex = routeTask.entryIndex;
                        lastSegmentIndex = segmentIndex;
                        for (int i = 0; segments != null && i < segments.length; i++) {
                            segments[i].prepare(profile);
                        }
                        if (skipNextEvent) {
                            skipNextEvent = false;
                            return;
                        }
                        showAlternatives();
                        if (rerouted) {
                            context.handleResult(this, 18);
                            return;
                        }
                        context.handleResult(this, 8);
                        return;
                    }
                    case 69:
                        if (skipNextEvent) {
                            skipNextEvent = false;
                            return;
                        }
                        putProp(stepKey, routeTask.text);
                        context.handleResult(this, 1);
                        return;
                    // A pending action on the top screen, with neither form showing, restarts the
                    // route at index 0; otherwise a recalculation is closed with result 12 and the
                    // error list is shown.
                    case 72: {
                        GameCanvas screen = (GameCanvas) ScreenStack.peekScreen();
                        if (screen.pendingAction != Integer.MIN_VALUE && !NavigationScreen.isTrafficFormShowing()
                                && !NavigationScreen.isIncidentFormShowing()) {
                            putProp(indexKey, new Integer(0));
                            resumeRoute();
                            return;
                        }
                        if (nextState == 31) {
                            context.handleResult(this, 12);
                        }
                        if (skipNextEvent) {
                            skipNextEvent = false;
                            return;
                        }
                        showRouteError();
                        return;
                    }
                    default:
                        NavigationScreen.sendDefaultCommandToCurrent();
                        return;
                }
            }
            // Replies to the delayed segment query are ignored once the session finished or
            // stopped. Status 64 records the returned segment index before falling through; status
            // 65 just moves on to the next index.
            if (((AbstractServerRequest) routeTask).commandId == 38) {
                if (!finished && running) {
                    switch (status) {
                        case 64:
                            ProfileHolder.getInstance().load(routeTask.header);
                            pendingSegmentIndex = routeTask.routeId;
                            // falls through to request the next segment
                        case 65:
                            advanceSegment();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            }
            // A cache-fill reply starts another check, so filling continues until
            // hasSegmentsToCheck finds nothing missing.
            if (((AbstractServerRequest) routeTask).commandId == 35) {
                showAlternatives();
                return;
            }
            if (((AbstractServerRequest) routeTask).commandId == 103) {
                return;
            }
            if (((AbstractServerRequest) routeTask).commandId == 202) {
                guidance = Route.fromBytes(routeTask.extra);
                owner2.showTrafficMap();
            }
        } else {
            // The finally block runs clearReroute on every outcome, including a Throwable, so a
            // reroute deferred during the request is never left waiting.
            if (trafficTask != null && ((AbstractServerRequest) trafficTask).commandId == 200) {
                try {
                    if (trafficTask.status == 64) {
                        putProp(trafficKey, trafficTask.entries5);
                        context.handleResult(this, 15);
                    } else {
                        BaseScreen.showMessage("No Traffic Information Available.");
                        listening = !owner2.routeSelectedMode; // no traffic list comes: guidance follows the car again
                    }
                    trafficTask.reset();
                } catch (Throwable ex) {
                    return;
                } finally {
                    clearReroute();
                }
                return;
            }
            if (trafficTask != null && ((AbstractServerRequest) trafficTask).commandId == 201) {
                if (trafficTask.status == 64) {
                    TrackSelector display;
                    if ((display = getTrafficDisplay()) != null) {
                        display.update(trafficTask.records);
                    }
                    // The traffic-shown flag follows resultCode: any nonzero value means shown.
                    owner2.trafficShown = trafficTask.resultCode != 0;
                }
                trafficTask.reset();
                return;
            }
        }
    }

    /**
     * Outside guided modes 1 to 3 an error restarts the route at index 0 without telling the user;
     * inside them the screen gets result 10 only when the task returned at least one name.
     */
    private void showRouteError() {
        if (mode != 1 && mode != 3 && mode != 2) {
            putProp(indexKey, new Integer(0));
            resumeRoute();
            return;
        }
        if (routeTask.names != null && routeTask.names.size() > 0) {
            putProp(warningsKey, routeTask.names);
            context.handleResult(this, 10);
        }
    }

    /**
     * Schedules action 4, which is waitAndRoute, only when some segment of the current leg still
     * has to be fetched.
     */
    private void showAlternatives() {
        if (hasSegmentsToCheck()) {
            DelayedTask.create(this, 4);
        }
    }

    /**
     * Applies only when LookupTables.values[3] is 3. With an empty cache, any leg with more than
     * one item needs fetching; otherwise the first id of each item except the last is looked up.
     * Example: four items whose first three ids are cached returns false.
     */
    private boolean hasSegmentsToCheck() {
        boolean result = false;
        if (LookupTables.values[3] == 3) {
            if (PersistentCache.primaryCache.size() == 0) {
                if (segments != null && segments[segmentIndex] != null && segments[segmentIndex].segments.length > 1) {
                    result = true;
                } else {
                    result = false;
                }
            } else if (segments != null && segments[segmentIndex] != null) {
                Item[] items;
                int count = (items = segments[segmentIndex].segments).length;
                for (int i = 0; i < count - 1; i++) {
                    if (!PersistentCache.primaryCache.contains(items[i].ids[0])) {
                        return true;
                    }
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Sorts by the request's first value: 38 keeps the segment chain going, 35 and 201 fail
     * silently, 31 and 206 send -8 and then 19, and anything else shows the error text unless a
     * cancel is pending. A request without children goes to the inherited handler instead.
     */
    public final long onRequestError(TxNode request, int code) {
        NavigationScreen.sendDefaultCommandToCurrent();
        if (request != null && request.getChildCount() > 0) {
            if (request.getChild(0).getFirstValue() == 38) {
                advanceSegment();
            } else if (request.getChild(0).getFirstValue() != 35 && request.getChild(0).getFirstValue() != 201) {
                if (request.getChild(0).getFirstValue() != 31 && request.getChild(0).getFirstValue() != 206) {
                    if (!skipNextEvent) {
                        BaseScreen.showMessage(errorMessage(code));
                    }
                } else {
                    context.handleResult(this, -8);
                    context.handleResult(this, 19);
                }
            }
        } else if (!skipNextEvent) {
            super.onRequestError(request, code);
        }
        return -1L;
    }

    public final void onProgress(int command) {
        NavigationScreen.sendCommandToCurrent(command);
    }

    /**
     * Replays the last queued query only while the app is hidden and the preferences queue is
     * idle, then announces the traffic display's best point if there is one.
     */
    public final void sendQueuedUpdate() {
        if (AppController.visible) {
            return;
        }
        if (!AppController.preferences.isBusy() && queuedFilter != null) {
            try {
                queueQuery(queuedFilter, queuedType, routeCalculator.timeLimit, queuedSegment, queuedPrev, queuedNext);
                TrafficEvent best;
                if ((best = trafficDisplay.getBestPoint()) != null) {
                    onEvent(best, trafficDisplay.getBestDistance());
                }
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * With pages loaded, the last fix either advances the calculator, which updates the leg index,
     * schedules action 2, notifies the screen and fills the cache if the leg changed, or triggers
     * a full recalculation. Without pages it starts routing from scratch.
     */
    private void handleMatch(Vector fixes) {
        if (routeCalculator != null && routeCalculator.state.pages != null && routeCalculator.state.pages[this.segmentIndex] != null) {
            boolean matched = routeCalculator.state.tryAdvanceTo((TrafficSample) fixes.lastElement(), false);
            int previousIndex = this.segmentIndex;
            if (matched) {
                this.segmentIndex = routeCalculator.state.indexOfPage(routeCalculator.state.currentRoute.segments.getSignal());
                DelayedTask.create(this, 2);
                context.handleResult(this, 2);
                if (previousIndex != this.segmentIndex) {
                    showAlternatives();
                    return;
                }
            } else {
                cancelPending();
                recalculate();
            }
            return;
        }
        startRouting();
    }

    /**
     * Action 1. The calculator is prepared once, then calculate runs; a result of 1 means more
     * work is due, so step runs, and the loop repeats while step returns 0. A throw from calculate
     * counts as 1, and a throw from step leaves stepResult at 1, which ends the loop. The last
     * result goes to onStatusChange.
     */
    private void toggleRetry2() {
        if (routeCalculator != null && routeCalculator.state.running) {
            return;
        }
        ActivityMonitor.getInstance().setKeepAlive(true);
        if (routeCalculator == null) {
            routeCalculator = new RouteCalculator(this, AppController.navigationController, TileManager.instance);
            if (routeType == 7) {
                routeCalculator.maxSegments = 10;
            }
        }
        routeReady = true;
        boolean prepared = false;
        byte result;
        byte stepResult;
        do {
            if (!prepared) {
                routeCalculator.prepare(segments, segments[segmentIndex].offset);
                prepared = true;
            }
            try {
                result = routeCalculator.calculate(segments, segments[segmentIndex].offset, startPoint.kind);
            } catch (Throwable ex) {
                ex.printStackTrace();
                result = 1;
            }
            if (result != 1) {
                break;
            }
            stepResult = 1;
            try {
                stepResult = routeCalculator.step();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        } while (stepResult == 0);
        onStatusChange(result);
    }

    /**
     * Action 2: drives the calculator's own loop in the same way, repeating while runLoop returns
     * 1 and step returns 0, then reports the last result.
     */
    private void showRouteView2() {
        if (routeCalculator == null) {
            routeCalculator = new RouteCalculator(this, AppController.navigationController, TileManager.instance);
            if (routeType == 7) {
                routeCalculator.maxSegments = 10;
            }
        }
        byte result;
        while ((result = routeCalculator.state.runLoop()) == 1 && routeCalculator.step() == 0) {
        }
        onStatusChange(result);
    }

    /**
     * running is checked again after the pool is flushed, since stop may have run meanwhile; only
     * then is a recalculation started.
     */
    private void restartRouteTimer() {
        if (!running) {
            return;
        }
        if (voiceEnabled) {
            try {
                voicePlayer.setSegment(null);
            } catch (Exception ex) {
            }
        }
        AbstractServerRequest.flushPool();
        if (!running) {
            return;
        }
        recalculate();
    }

    /**
     * Statuses 2 and 3 send command 9 and status 5 is ignored. Statuses 1 and 4 are parked while a
     * traffic request is outstanding. Every other status, and 1 or 4 outside a traffic wait,
     * restarts the route.
     */
    public final void onStatusChange(int status) {
        if (status != 1 && status != 4) {
            if (status == 2 || status == 3) {
                context.onCommand((Registry) null, 9);
                return;
            }
            if (status == 5) {
                return;
            }
        } else if (waitingTraffic) {
            pendingReroute = true;
            return;
        }
        restartRouteTimer();
    }

    /**
     * Dispatches the DelayedTask actions: 1 runs the calculator, 2 its loop, 3 the delayed segment
     * query, 4 the cache fill and 5 the traffic-rule update.
     */
    public final void onValue(int action) {
        switch (action) {
            case 1:
                toggleRetry2();
                return;
            case 2:
                showRouteView2();
                return;
            case 3:
                synchronized (waitLock) {
                    try {
                        // Waits the refresh interval in seconds; wakeWaiters or recalculate can
                        // end the wait early, and the checks below then stop the query.
                        waitLock.wait(AppInfo.refreshIntervalSeconds * 1000);
                    } catch (InterruptedException ex) {
                    }
                }
                if (!finished && running) {
                    if (routeTask == null) {
                        routeTask = new RouteCalculatorTask(this, AppInfo.getInstance(), PersistentCache.primaryCache);
                    }
                    routeTask.sendRouteQuery(segments[lastSegmentIndex].offset, nextSegmentIndex);
                    return;
                }
                return;
            case 4:
                waitAndRoute();
                return;
            case 5:
                owner2.setTrafficRules(RecordCache.getTrafficRuleValue((byte) 0), RecordCache.getTrafficRuleValue((byte) 1));
                break;
            default:
                break;
        }
    }

    /**
     * Dropped while not listening or outside modes 1 to 3. It switches legs when the cursor's leg
     * signal differs from the current leg's offset, updates the progress display, and redraws the
     * map only while it follows the car.
     */
    public final void onLocationUpdate(TrafficSample fix, RouteCursor cursor, String instruction, String label, int distance, int direction,
            int duration, long elapsed, String detail, int speed, int heading) {
        if (!listening) {
            return;
        }
        if (mode != 1 && mode != 3 && mode != 2) {
            routeReady = false;
            return;
        }
        boolean showLabels = false;
        if (routeCalculator != null && routeCalculator.labelsEnabled) {
            showLabels = true;
        }
        if (segments[segmentIndex].offset != cursor.segments.getSignal()) {
            selectSegment(cursor.segments.getSignal(), false);
        }
        // The leg's total distance is taken from its first item's distance.
        long totalDistance = segments[segmentIndex].segments[0].distance;
        owner2.updateRouteProgress(instruction, label, distance, duration, totalDistance, detail, heading, routeReady, showLabels);
        // Map following resumes 15 seconds after the user last touched the map.
        if (!owner2.mapFollowing && System.currentTimeMillis() - owner2.lastInteractionTime > 15000L) {
            owner2.resumeFollowing();
        }
        if (!owner2.mapFollowing) {
            return;
        }
        if (mode == 1 && owner2.mapSettings != null) {
            owner2.mapSettings.offsetX = fix.stationId;
            owner2.mapSettings.offsetY = fix.direction;
        }
        // In modes 2 and 3 a new NavState is built at zoom 2 plus the user's offset, carrying the
        // position marker and the part under the cursor when its segment and part indices are in
        // range. Any failure skips the map update but keeps the rest.
        if (mode == 3 || mode == 2) {
            try {
                NavState update;
                (update = new NavState()).originX = startPoint.latitude;
                update.originY = startPoint.longitude;
                update.enabled = mode == 3;
                update.level = 10;
                update.ready = true;
                update.gridStep = fix.stationId;
                update.cursor = fix.direction;
                update.lastTime = fix.id;
                update.heading = heading;
                update.tracking = true;
                update.offsetX = fix.stationId;
                update.offsetY = fix.direction;
                update.hidden = false;
                update.showPosition = true;
                update.subtitle = routeCalculator.labelsEnabled ? label : null;
                update.height = RouteTuning.scaleFor(2 + owner2.zoomOffset);
                owner2.zoomBase = 2;
                update.left = 2 + owner2.zoomOffset;
                update.entries = new Vector();
                RouteLine point = new RouteLine(OverlayPainter.getInstance(), cursor.getX(), cursor.getY(), update.offsetX, update.offsetY);
                update.entries.addElement(point);
                Vector parts = new Vector();
                if (segments != null && segmentIndex < segments.length && segments[segmentIndex] != null) {
                    RouteLeg leg = segments[segmentIndex];
                    int segment = cursor.segment;
                    int part = cursor.part;
                    if (segment < leg.segments.length && part < leg.segments[segment].parts.length) {
                        update.route = leg.segments[segment].parts[part];
                    }
                    for (int i = 0; i < leg.segments.length; i++) {
                        Item item;
                        if ((item = leg.segments[i]) != null && item.parts != null) {
                            for (int k = 0; k < item.parts.length; k++) {
                                RouteData points;
                                if ((points = item.parts[k]) != null) {
                                    parts.addElement(points);
                                }
                            }
                        }
                    }
                }
                if (segments != null && segmentIndex >= 0 && segmentIndex < segments.length) {
                    update.source = segments[segmentIndex];
                }
                owner2.mapSettings = update;
                MapDataLoader.getInstance().enqueueTask(update);
            } catch (Exception ex) {
            }
        }
        routeReady = false;
    }

    /**
     * Like onLocationUpdate, but the position comes from the calculator's cursor. Mode 1 only
     * moves the map offset; modes 2 and 3 update the voice, look ahead, build a NavState with
     * arrows in mode 3, and compute the zoom and heading.
     */
    public final void onProgressUpdate(String instruction, String label, int distance, int direction, int duration,
            long remaining, String detail, int speed, int heading) {
        if (!listening) {
            return;
        }
        if (mode != 1 && mode != 3 && mode != 2) {
            routeReady = false;
            return;
        }
        // A negative remaining distance is shown as 0.
        if (remaining < 0L) {
            remaining = 0L;
        }
        boolean showLabels = false;
        if (routeCalculator != null && routeCalculator.labelsEnabled) {
            showLabels = true;
        }
        if (!owner2.mapFollowing && System.currentTimeMillis() - owner2.lastInteractionTime > 15000L) {
            owner2.resumeFollowing();
        }
        if (mode == 1) {
            if (owner2.mapSettings != null && routeCalculator.state.currentRoute != null) {
                owner2.mapSettings.offsetX = routeCalculator.state.currentRoute.getX();
                owner2.mapSettings.offsetY = routeCalculator.state.currentRoute.getY();
            }
        } else if ((mode == 2 || mode == 3) && routeCalculator != null && routeCalculator.state != null
                && routeCalculator.state.currentRoute != null) {
            if (AppController.navigationController.getCursor() == 3 && AppController.navigationController.getOwner() == null) {
                RouteCursor copy;
                (copy = new RouteCursor()).copyFrom(routeCalculator.state.currentRoute);
            }
            if (voiceEnabled) {
                try {
                    voicePlayer.update(segments[this.segmentIndex], routeCalculator.state.currentRoute.segment,
                            routeCalculator.state.currentRoute.part, routeCalculator.state.currentRoute.index);
                } catch (Exception ex) {
                }
            }
            try {
                // Looks a third of the current point's length ahead of the actual position.
                routeCursor.copyFrom(routeCalculator.state.currentRoute);
                // Example: at offset 100 on a point of length 90, the cursor moves to offset 130.
                routeCursor.moveBy(routeCursor.offset + routeCursor.point.length / 3);
                if (owner2.mapSettings != null) {
                    owner2.mapSettings.gridStep = routeCursor.point.stationId;
                    owner2.mapSettings.cursor = routeCursor.point.direction;
                }
                if (owner2.mapFollowing) {
                    NavState update;
                    (update = new NavState()).entries = new Vector();
                    update.originX = startPoint.latitude;
                    update.originY = startPoint.longitude;
                    update.enabled = mode == 3;
                    update.level = 2;
                    update.ready = true;
                    update.retries = routeCursor.segment;
                    update.route = routeCursor.currentPart();
                    update.detail = detail;
                    update.title = instruction;
                    update.priority = routeCursor.remainingInPart();
                    update.lastTime = System.currentTimeMillis();
                    update.source = routeCalculator.state.currentRoute.segments;
                    update.subtitle = routeCalculator.labelsEnabled ? label : null;
                    update.gridStep = routeCursor.point.stationId;
                    update.cursor = routeCursor.point.direction;
                    update.lastTime = routeCursor.point.id;
                    update.tracking = true;
                    update.offsetX = update.gridStep;
                    update.offsetY = update.cursor;
                    update.hidden = false;
                    if (mode == 3) {
                        // sameEnd holds when the current segment has type 4 and the next segment
                        // ends at the same point; the arrows are then kept within the starting
                        // segment.
                        boolean sameEnd = false;
                        Item next;
                        if (routeCursor.currentSegment().type == 4 && routeCursor.segments.getSatelliteCount() > routeCursor.segment + 1
                                && (next = routeCursor.segments.getSatellite(routeCursor.segment + 1)) != null
                                && next.parts != null && next.parts[next.parts.length - 1] != null) {
                            RouteData nextEnd = next.parts[next.parts.length - 1];
                            Item current;
                            RouteData currentEnd = (current = routeCursor.currentSegment()).parts[current.parts.length - 1];
                            if (nextEnd != null && currentEnd != null) {
                                int nextX = nextEnd.getX(nextEnd.size() - 1);
                                int nextY = nextEnd.getY(nextEnd.size() - 1);
                                int currentX = currentEnd.getX(currentEnd.size() - 1);
                                int currentY = currentEnd.getY(currentEnd.size() - 1);
                                sameEnd = nextX == currentX && nextY == currentY;
                            }
                        }
                        Item startItem = routeCursor.currentSegment();
                        // Adds up to 15 arrows along the route ahead.
                        for (int i = 0; i < 15 && (!sameEnd || routeCursor.currentSegment() == startItem); i++) {
                            routeCursor.moveBy(routeCursor.offset + 16);
                            int fromX = routeCursor.point.stationId;
                            int fromY = routeCursor.point.direction;
                            routeCursor.moveBy(routeCursor.offset + 16);
                            int toX = routeCursor.point.stationId;
                            int toY = routeCursor.point.direction;
                            int bearing = FixedMath.bearing(fromX, fromY, toX, toY);
                            TriangleShape arrow = new TriangleShape(fromX, fromY, toX, toY, update.gridStep, update.cursor, bearing, 12);
                            update.entries.addElement(arrow);
                        }
                    }
                    // The arrow walk moved the cursor, so the look-ahead point is rebuilt before
                    // the zoom and heading are computed from it.
                    routeCursor.copyFrom(routeCalculator.state.currentRoute);
                    routeCursor.moveBy(routeCursor.offset + routeCursor.point.length / 3);
                    int level = RouteTuning.levelFor(routeCursor.currentPart().flags, update.priority, update.enabled,
                            update.source.getSatellite(update.retries).mode == 1);
                    owner2.zoomBase = level;
                    update.height = RouteTuning.scaleFor(level + owner2.zoomOffset);
                    // In overview mode (enabled) the left value is not set on the update.
                    if (!update.enabled) {
                        update.left = level + owner2.zoomOffset;
                    }
                    int fromX;
                    int fromY;
                    int toX;
                    int toY;
                    // The heading runs from the look-ahead point to the next one. When they lie
                    // less than 6 apart (|dx|+|dy|), one more point is used if it is in the same
                    // segment; for example, (100,100) to (103,102) is 5 apart. At the end of the
                    // route the previous point is used as the start instead.
                    if (!routeCursor.isAtEnd()) {
                        int x = routeCursor.getX();
                        int y = routeCursor.getY();
                        routeCursor.advance();
                        int nextX = routeCursor.getX();
                        int nextY = routeCursor.getY();
                        if (Math.abs(x - nextX) + Math.abs(y - nextY) < 6 && !routeCursor.isAtEnd()) {
                            int segment = routeCursor.segment;
                            routeCursor.advance();
                            if (segment == routeCursor.segment) {
                                nextX = routeCursor.getX();
                                nextY = routeCursor.getY();
                            }
                        }
                        fromX = x;
                        fromY = y;
                        toX = nextX;
                        toY = nextY;
                    } else {
                        int x = routeCursor.getX();
                        int y = routeCursor.getY();
                        routeCursor.retreat();
                        int previousX = routeCursor.getX();
                        int previousY = routeCursor.getY();
                        if (Math.abs(previousX - x) + Math.abs(previousY - y) < 6 && !routeCursor.isAtStart()) {
                            int segment = routeCursor.segment;
                            routeCursor.retreat();
                            if (segment == routeCursor.segment) {
                                x = routeCursor.getX();
                                y = routeCursor.getY();
                            }
                        }
                        fromX = previousX;
                        fromY = previousY;
                        toX = x;
                        toY = y;
                    }
                    update.heading = FixedMath.bearing(fromX, fromY, toX, toY);
                    owner2.mapSettings = update;
                    MapDataLoader.getInstance().enqueueTask(update);
                }
            } catch (Exception ex) {
            }
        }
        // Progress text is updated even if building the map update failed.
        owner2.updateRouteProgress(instruction, label, distance, duration, remaining, detail, heading, routeReady, showLabels);
        routeReady = false;
    }

    public final void setDisplayMode(int displayMode) {
        owner2.displayMode = displayMode;
    }

    /**
     * The arguments are stored before the enabled check, so sendQueuedUpdate can replay them
     * later. Type 0 maps to code 194, type 1 to 193, and 2 or any other type to 195. A type-4
     * segment whose next item lasts longer than the limit sends event 665 instead.
     */
    public final void queueQuery(TxNode filter, byte type, long limit, Item segment, Item previous, Item next) {
        try {
            this.queuedFilter = filter;
            this.queuedType = type;
            this.queuedSegment = segment;
            this.queuedPrev = previous;
            this.queuedNext = next;
            if (LookupTables.values[3] == 0) {
                return;
            }
            int code = 195;
            switch (type) {
                case 0:
                    code = 194;
                    break;
                case 1:
                    code = 193;
                    break;
                case 2:
                    code = 195;
                    break;
                default:
                    break;
            }
            boolean blocked = false;
            if (segment.type == 4 && next != null && limit < next.duration) {
                blocked = true;
            }
            if (blocked) {
                sendEvent(665, true);
                return;
            }
            sendEvents(AppController.preferences.encodeItems(segment, previous, next, type, limit, LookupTables.values[1]), code);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void setNightMode(int offset) {
        owner2.routeEndOffset = offset;
    }

    /**
     * The leg index and voice are changed only in modes 1 to 3 with a calculator; the announcement
     * and the cache check run in any mode.
     */
    public final void selectSegment(int signal, boolean announce) {
        if ((mode == 1 || mode == 3 || mode == 2) && routeCalculator != null && routeCalculator.state != null) {
            segmentIndex = routeCalculator.state.indexOfPage(signal);
            if (voiceEnabled) {
                try {
                    voicePlayer.setSegment(segments[segmentIndex]);
                } catch (Exception ex) {
                }
            }
        }
        if (announce) {
            sendEvent(196, true);
        }
        showAlternatives();
    }

    public final RouteLeg getCurrentSegment() {
        if (segments == null) {
            return null;
        }
        return segments[segmentIndex];
    }

    /**
     * Runs only while the app is hidden and announcements are on. Action 105 announces the
     * maneuver before item index, with distance previous minus current (900 and 600 give 300), or
     * the previous item's full distance past the last item. Index 0 sends nothing, and a type-4
     * maneuver sends event 665 instead.
     */
    public final void onSegmentAction(int action, int index) {
        if (!AppController.visible && LookupTables.values[3] != 0) {
            try {
                switch (action) {
                    case 105: {
                        RouteLeg leg;
                        if ((leg = getCurrentSegment()) == null) {
                            return;
                        }
                        Item current = null;
                        Item following = null;
                        if (index == 0) {
                            return;
                        }
                        Item previous = leg.getItem(index - 1);
                        if (index < leg.size()) {
                            current = leg.getItem(index);
                        }
                        if (index < leg.size() - 1) {
                            following = leg.getItem(index + 1);
                        }
                        long distance = current == null ? previous.distance : previous.distance - current.distance;
                        if (previous.type == 4) {
                            sendEvent(665, true);
                            break;
                        }
                        sendEvents(AppController.preferences.encodeItems(previous, current, following, (byte) 0, distance, LookupTables.values[1]), 194);
                        break;
                    }
                    case 108:
                    case 109: {
                        // Actions 108 and 109 announce each point of the indexed incident with its
                        // distance from the cursor, or event 662 if the incident has no points.
                        // Without a calculator, distances are measured from the start of the
                        // current leg.
                        Vector incidents = (Vector) getProp(trafficKey);
                        RouteCursor cursor;
                        if (routeCalculator != null && routeCalculator.state != null) {
                            cursor = routeCalculator.state.currentRoute;
                        } else {
                            (cursor = new RouteCursor()).segments = getCurrentSegment();
                            cursor.set(0, 0, 0, 0, 0, 0, 0L);
                        }
                        if (index >= 0 && incidents != null && index < incidents.size()) {
                            IncidentInfo info;
                            if ((info = (IncidentInfo) incidents.elementAt(index)).points != null && info.points.length > 0) {
                                for (int i = 0; i < info.points.length; i++) {
                                    TrafficEvent point = info.points[i];
                                    int pointDistance = cursor.distanceTo(point.position, 200000);
                                    sendEvents(AppController.preferences.encodeIncident(point.type, point.startPoint, point.endPoint,
                                            point.description, pointDistance, LookupTables.values[1], false), 194);
                                }
                                return;
                            }
                            sendEvent(662, true);
                        }
                        return;
                    }
                    default:
                        return;
                }
            } catch (Throwable ex) {
            }
            return;
        }
    }

    /**
     * Records which leg the cursor is on before switching to parked mode 4, so that guidance later
     * resumes on the same leg.
     */
    public final void pause() {
        if (routeCalculator != null && routeCalculator.state != null && routeCalculator.state.running
                && routeCalculator.state.currentRoute != null && routeCalculator.state.currentRoute.segments != null) {
            segmentIndex = routeCalculator.state.indexOfPage(routeCalculator.state.currentRoute.segments.getSignal());
        }
        mode = 4;
    }

    public final boolean beginNavigation(boolean overview) {
        mode = overview ? 3 : 2;
        owner2.mapFollowing = true;
        sendDisplayState();
        return ensureRoute();
    }

    /**
     * Sends whichever map state the screen is showing, with enabled set only for overview mode 3.
     */
    public final void sendDisplayState() {
        try {
            if (owner2.mapFollowing) {
                owner2.mapSettings.enabled = mode == 3;
                MapDataLoader.getInstance().enqueueTask(owner2.mapSettings);
                return;
            }
            owner2.mapSettingsCopy.enabled = mode == 3;
            MapDataLoader.getInstance().enqueueTask(owner2.mapSettingsCopy);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Gives the calculator the current legs as pages, draws a frame and resets it. In
     * route-selected mode it keeps existing data and returns true; otherwise it starts routing
     * when at least three routes exist, or reports that there is none, and returns false.
     */
    private boolean ensureRoute() {
        if (routeCalculator == null) {
            routeCalculator = new RouteCalculator(this, AppController.navigationController, TileManager.instance);
            if (routeType == 7) {
                routeCalculator.maxSegments = 10;
            }
        }
        routeCalculator.state.pages = segments;
        if (routeCalculator.request.running && routeCalculator.request.routes != null
                || routeCalculator.state.running && routeCalculator.state.pages != null) {
            routeCalculator.drawFrame(routeCalculator.state.pages[segmentIndex], routeCalculator.state.currentRoute, 0, null);
        }
        routeCalculator.resetState();
        if (owner2.routeSelectedMode) {
            if (routeCalculator.request.running && routeCalculator.request.routes != null
                    || routeCalculator.state.running && routeCalculator.state.pages != null) {
                owner2.routeSelectedMode = false;
                routeReady = true;
                return true;
            }
            if (hasMultipleRoutes()) {
                startRouting();
            } else {
                notifyNoRoute();
            }
            return false;
        }
        return true;
    }

    private void notifyNoRoute() {
        // Result 6 goes to the screen, and an ActionWaiter waits for its answer; process and
        // finish only act while that waiter is stored.
        context.handleResult(this, 6);
        synchronized (waitLock) { // the waiter may answer (process, finish) before it is stored: they wait for it
            pendingDialog = new ActionWaiter(this, 3);
        }
    }

    /**
     * Fixes matter only while a no-route waiter is pending; suppressUpdate swallows one call.
     */
    public final void process(Vector fixes) {
        synchronized (waitLock) {
            if (pendingDialog == null) {
                return;
            }
        }
        if (suppressUpdate) {
            suppressUpdate = false;
            return;
        }
        handleMatch(fixes);
    }

    public final void finish() {
        synchronized (waitLock) {
            if (pendingDialog == null) {
                return;
            }
        }
        // The navigation controller is moved down and up before the suppression check, so this
        // happens even when the message is skipped.
        AppController.navigationController.moveDown();
        AppController.navigationController.moveUp();
        if (suppressUpdate) {
            suppressUpdate = false;
            return;
        }
        BaseScreen.showMessage(BaseScreen.gpsWeakMessage());
    }

    /**
     * Route type 7 scores with a limit of 10; any other type passes -1 with the limit flag off.
     */
    public final int computeRouteScore(SatelliteSource query) {
        int limit = -1;
        if (routeType == 7) {
            limit = 10;
        }
        return RouteCalculator.scoreRoute(query, 0, query.getSatellite(0).timestamp, limit > 0, limit);
    }

    public final void markOnRoute() {
        if (offRoute) {
            offRoute = false;
            context.onCommand((Registry) null, 13);
        }
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Example: off route from t=5s after an on-route mark at t=0 sends command 9 once; after t=30s
     * the controller is nudged and an unfinished calculator is restarted through showRouteView2,
     * then again every 30 seconds.
     */
    public final void markOffRoute() {
        if (!offRoute) {
            offRoute = true;
            context.onCommand((Registry) null, 9);
        }
        long now;
        if ((now = System.currentTimeMillis()) - lastActivityTime > 30000L) {
            lastActivityTime = now;
            AppController.navigationController.moveDown();
            AppController.navigationController.moveUp();
            if (routeCalculator != null && !routeCalculator.isFinished()) {
                routeCalculator.setRunning(true);
                showRouteView2();
            }
        }
    }

    /**
     * Needs a calculator with a cursor and a current leg. Event 664 is throttled to once per 1.5
     * traffic-rule intervals: a rule of 60 gives 60000 ms, and (60000 × 3) >> 1 is 90000 ms. It is
     * skipped when LookupTables.values[0] is 7.
     */
    public final void requestRefresh() {
        skipNextEvent = false;
        int offset = segments[segmentIndex].offset;
        RouteCursor cursor;
        int segment = (cursor = routeCalculator.state.currentRoute).segment;
        int part = cursor.part;
        if (trafficTask == null) {
            trafficTask = new TrafficTask(this, AppInfo.getInstance());
        }
        trafficTask.reportStatusTo(offset, segment, part, null, AppController.navigationController, 3);
        long now = System.currentTimeMillis();
        long interval = RecordCache.getTrafficRuleValue((byte) 0) * 1000;
        if (now - lastRerouteTime > interval * 3L >> 1 && LookupTables.values[0] != 7) {
            lastRerouteTime = now;
            sendEvent(664, false);
        }
    }

    public final TrackSelector getTrafficDisplay() {
        if (trafficDisplay == null) {
            trafficDisplay = new TrackSelector(RecordCache.getTrafficRuleValues());
        }
        return trafficDisplay;
    }

    public final void onEvent(TrafficEvent point, int distance) {
        if (AppController.visible) {
            return;
        }
        try {
            sendEvents(AppController.preferences.encodeIncident(point.type, point.startPoint, point.endPoint, point.description,
                    distance, LookupTables.values[1], true), 195);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * The buffers are shown, and alternatives are counted as available, only in modes 2 and 3 and
     * only when both arrays are non-empty.
     */
    public final void onBuffersReady(int[] first, int[] second) {
        if (mode == 3 || mode == 2) {
            owner2.getGpsForm().setPoints(first, second);
            hasAlternatives = first != null && second != null && first.length != 0 && second.length != 0;
        }
    }

    public final boolean hasAlternativeRoutes() {
        if (mode != 3 && mode != 2) {
            return false;
        }
        return hasAlternatives;
    }

    /**
     * Command 207 is used when reasons are given and 208 otherwise; height is the space left on
     * screen after the content area and the bottom bar.
     */
    public final void reportRouteIssue(String[] reasons, String notice) {
        skipNextEvent = false;
        int viewSize = Config.layout.viewSize;
        int height = Config.layout.screenHeight - GameCanvas.contentHeight - Config.layout.bottomBar;
        int command = reasons != null && reasons.length > 0 ? 207 : 208;
        owner2.showNotice(notice); // shown before the answer can come: the answer closes it
        routeTask.sendAddressQuery(command, routeType, viewSize, height, reasons, endPoint);
    }

    public final void sendTrafficReport(boolean avoid, String[] reasons) {
        sendTrafficReportWithText(avoid, reasons, null);
    }

    public final void sendTrafficReportWithText(boolean avoid, String[] reasons, String notice) {
        skipNextEvent = false;
        int offset = segments[segmentIndex].offset;
        waitingTraffic = true;
        int viewSize = Config.layout.viewSize;
        int height = Config.layout.screenHeight - GameCanvas.contentHeight - Config.layout.bottomBar;
        RouteCursor cursor;
        int segment = (cursor = routeCalculator.state.currentRoute).segment;
        int part = cursor.part;
        int index = cursor.index;
        Item item = cursor.currentSegment();
        // Avoiding with reasons sends 203, avoiding without reasons sends 205, and not avoiding
        // sends 204; the current item's label goes with the request.
        int command = avoid ? reasons != null && reasons.length > 0 ? 203 : 205 : 204;
        owner2.showNotice(notice);
        routeTask.sendExtendedCommand(command, routeType, offset, segment, part, index, 0, viewSize, height, reasons,
                AppController.navigationController, 5, item.label);
    }

    public final void sendStatus(int status) {
        owner2.showMessage();
        skipNextEvent = false;
        routeTask.sendFlagCommand(status, owner2.routeSelectedMode);
    }

    /**
     * A recalculation parked during the wait runs now; both flags are cleared whether or not it
     * ran.
     */
    public final void clearReroute() {
        skipNextEvent = false;
        if (waitingTraffic && pendingReroute) {
            restartRouteTimer();
        }
        waitingTraffic = false;
        pendingReroute = false;
    }

    /**
     * A leg with unloaded parts has its points requested, unless that same leg was already
     * requested and guidance is set; the command-202 reply then shows the map. A fully loaded leg
     * is shown directly.
     */
    public final void showPreview() {
        previewIndex = segmentIndex;
        if (!allSegmentsLoaded()) {
            previewMode = true;
            if (currentSegment != segments[segmentIndex] || guidance == null) {
                currentSegment = segments[segmentIndex];
                guidance = null;
                guidance = null;
                routeTask.sendSimpleCommand(currentSegment.offset);
                computePreviewBounds();
                return;
            }
        } else {
            previewMode = false;
            currentSegment = segments[previewIndex];
        }
        computePreviewBounds();
        owner2.showTrafficMap();
    }

    /**
     * Builds the simplified preview route and picks the map center and zoom
     * level that fit it on screen.
     */
    private void computePreviewBounds() {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        RouteLeg leg = segments[previewIndex];
        previewSegment = new RouteLeg();
        // One copied item is made per leg item; items without parts stay empty and add nothing to
        // the bounds.
        previewSegment.segments = new Item[leg.size()];
        for (int i = 0; i < leg.size(); i++) {
            Item source = leg.getItem(i);
            Item copy = new Item();
            previewSegment.segments[i] = copy;
            if (source != null && source.parts != null) {
                copySegmentPoints(copy, source, 7);
                int itemMinX = Integer.MAX_VALUE;
                int itemMinY = Integer.MAX_VALUE;
                int itemMaxX = Integer.MIN_VALUE;
                int itemMaxY = Integer.MIN_VALUE;
                // Each item's bounds are cached on the source item the first time they are
                // computed, so later previews skip the point scan.
                if (source.boundsCached) {
                    itemMinX = source.minX;
                    itemMaxX = source.maxX;
                    itemMinY = source.minY;
                    itemMaxY = source.maxY;
                } else {
                    for (int k = 0; k < source.parts.length; k++) {
                        RouteData points;
                        if ((points = source.parts[k]) != null) {
                            for (int p = 0; p < points.size(); p++) {
                                int x = points.getX(p);
                                int y = points.getY(p);
                                if (x < itemMinX) {
                                    itemMinX = x;
                                }
                                if (x > itemMaxX) {
                                    itemMaxX = x;
                                }
                                if (y < itemMinY) {
                                    itemMinY = y;
                                }
                                if (y > itemMaxY) {
                                    itemMaxY = y;
                                }
                            }
                        }
                    }
                    source.minX = itemMinX;
                    source.maxX = itemMaxX;
                    source.minY = itemMinY;
                    source.maxY = itemMaxY;
                    source.boundsCached = true;
                }
                if (minX > itemMinX) {
                    minX = itemMinX;
                }
                if (maxX < itemMaxX) {
                    maxX = itemMaxX;
                }
                if (minY > itemMinY) {
                    minY = itemMinY;
                }
                if (maxY < itemMaxY) {
                    maxY = itemMaxY;
                }
            }
        }
        int zoom = 1;
        int spanX = maxX - minX;
        int spanY = maxY - minY;
        int viewSize = Config.layout.viewSize;
        int viewWidth = Config.layout.screenWidth - Config.layout.sideMargin;
        // Picks the smallest zoom at which both view sizes shifted by the zoom exceed the spans.
        // Example: width 200, view size 160, spans 1000 and 500: zoom 1 gives 400 and zoom 2 gives
        // 800, both at most 1000, so the loop stops at zoom 3 with 1600 and 1280.
        for (; zoom < RouteTuning.maxZoomLevel + 1 && (viewWidth << zoom <= spanX || viewSize << zoom <= spanY); zoom++) {
        }
        if (zoom > RouteTuning.maxZoomLevel) {
            // The whole route does not fit; center on the stretch ahead of the cursor instead.
            zoom = RouteTuning.maxZoomLevel;
            int startSegment = 0;
            int startPart = 0;
            int startIndex = 0;
            if (routeCalculator != null && routeCalculator.state != null && routeCalculator.state.currentRoute != null) {
                RouteCursor cursor;
                startSegment = (cursor = routeCalculator.state.currentRoute).segment;
                startPart = cursor.part;
                startIndex = cursor.index;
            }
            int areaMinX = Integer.MAX_VALUE;
            int areaMinY = Integer.MAX_VALUE;
            int areaMaxX = Integer.MIN_VALUE;
            int areaMaxY = Integer.MIN_VALUE;
            int limitY = viewSize << zoom;
            int limitX = viewWidth << zoom;
            // Walks the previewed leg from the cursor's segment, part and index, and stops at the
            // first point where the area seen so far no longer fits the view. If the rest fits,
            // the map center is left unchanged and only the zoom is set.
            for (int s = startSegment; s < currentSegment.size(); s++) {
                Item item = currentSegment.getItem(s);
                int p = s == startSegment ? startPart : 0;
                if (item != null && item.parts != null) {
                    for (; p < item.parts.length; p++) {
                        RouteData points = item.parts[p];
                        for (int k = s == startSegment && p == startPart ? startIndex : 0; points != null && k < points.size(); k++) {
                            int x = points.getX(k);
                            int y = points.getY(k);
                            if (x > areaMaxX) {
                                areaMaxX = x;
                            }
                            if (x < areaMinX) {
                                areaMinX = x;
                            }
                            if (y > areaMaxY) {
                                areaMaxY = y;
                            }
                            if (y < areaMinY) {
                                areaMinY = y;
                            }
                            if (areaMaxX - areaMinX > limitX || areaMaxY - areaMinY > limitY) {
                                owner2.mapCenterX = areaMinX + areaMaxX >> 1;
                                owner2.mapCenterY = areaMinY + areaMaxY >> 1;
                                owner2.zoomLevel = zoom;
                                return;
                            }
                        }
                    }
                }
            }
        } else {
            owner2.mapCenterX = minX + maxX >> 1;
            owner2.mapCenterY = minY + maxY >> 1;
        }
        // Routes small enough for zoom below the minimum are shown at the minimum zoom level.
        if (zoom < RouteTuning.minZoomLevel) {
            zoom = RouteTuning.minZoomLevel;
        }
        owner2.zoomLevel = zoom;
    }

    /**
     * Copies the points of {@code source} into a single part of {@code target},
     * snapped to a grid of {@code 1 << shift} and thinned out where points lie
     * close together.
     */
    private static void copySegmentPoints(Item target, Item source, int shift) {
        int lastX = 0;
        int lastY = 0;
        target.parts = new RouteData[1];
        Vector points = new Vector();
        for (int i = 0; i < source.parts.length; i++) {
            RouteData part;
            if ((part = source.parts[i]) != null) {
                for (int k = 0; k < part.size(); k++) {
                    int x = part.getX(k);
                    int y = part.getY(k);
                    int snappedX = x >> shift << shift;
                    int snappedY = y >> shift << shift;
                    // The first and last points are always kept; any other point is dropped when
                    // it lies within 2 grid cells of the last kept point on both axes. Example
                    // with shift 7: x values 0, 200 and 400 snap to cells 0, 1 and 3, so only 0
                    // and 400 remain.
                    if (k != 0 || i != 0) {
                        if (i == source.parts.length - 1 && k == part.size() - 1) {
                            points.addElement(new int[]{snappedX, snappedY});
                            continue;
                        }
                        if (Math.abs((snappedX >> shift) - (lastX >> shift)) <= 2 && Math.abs((snappedY >> shift) - (lastY >> shift)) <= 2) {
                            continue;
                        }
                    }
                    points.addElement(new int[]{snappedX, snappedY});
                    lastX = snappedX;
                    lastY = snappedY;
                }
            }
        }
        int size;
        // Points are stored flat as x0, y0, x1, y1 and so on, in a single part.
        int[] flat = new int[(size = points.size()) << 1];
        for (int i = 0; i < size; i++) {
            int[] point = (int[]) points.elementAt(i);
            flat[(i << 1) + 0] = point[0];
            flat[(i << 1) + 1] = point[1];
        }
        RouteData merged;
        (merged = new RouteData()).points = flat;
        target.parts[0] = merged;
    }

    /**
     * @return true if every part of the previewed leg is loaded.
     */
    private boolean allSegmentsLoaded() {
        RouteLeg leg = segments[previewIndex];
        for (int i = 0; i < leg.size(); i++) {
            Item item;
            if ((item = leg.getItem(i)) == null || item.parts == null) {
                return false;
            }
            for (int k = 0; k < item.parts.length; k++) {
                if (item.parts[k] == null) {
                    return false;
                }
            }
        }
        return true;
    }

    public final void clearPreview() {
        previewSegment = null;
        TileManager.releasePreview();
    }

    private void toggleRetry() {
        NavigationScreen target;
        boolean enabled;
        if (retryCount != 2) {
            retryCount++;
            target = this.owner2;
            enabled = true;
        } else {
            retryCount = 0;
            target = this.owner2;
            enabled = false;
        }
        target.setRetryEnabled(enabled);
    }

    /**
     * The updater is created once and reused; each call starts its updates again.
     */
    private synchronized void startRouteUpdater() {
        if (routeUpdater == null) {
            routeUpdater = new ExClosure(this, this, owner2);
        }
        routeUpdater.startUpdates();
    }

    public final synchronized void stopRouteUpdater() {
        if (routeUpdater != null) {
            routeUpdater.stopUpdates();
        }
    }

    /**
     * Gives static access to the private toggleRetry; the public methods that follow simply
     * forward to the methods above.
     */
    public static void toggleRetryStatus(RouteNavigator navigator) {
        navigator.toggleRetry();
    }

    public static int getRetryInterval() {
        return retryIntervalMs;
    }

    public final int currentSegmentIndex() {
        return findWaypointIndex();
    }

    public final boolean isRouteAvailable(boolean overview) {
        return beginNavigation(overview);
    }

    public final void notifyStatus(int status) {
        onStatusChange(status);
    }

    public final void pauseNavigation() {
        pause();
    }

    public final void playCurrent() {
        sendQueuedUpdate();
    }

    public final void playSegment(int action, int index) {
        onSegmentAction(action, index);
    }

    public final void requestTrafficSummary(boolean wholeRoute) {
        requestTrafficInfo(wholeRoute);
    }

    public final void retryRequest() {
        dispatchPending();
    }

    public final void selectAlternative(boolean avoid, String[] reasons) {
        sendTrafficReport(avoid, reasons);
    }

    public final void sendTrafficReport(boolean avoid, String[] reasons, String notice) {
        sendTrafficReportWithText(avoid, reasons, notice);
    }

    /**
     * Unrelated to the private handleMatch(Vector); this overload reports a route issue with the
     * given reasons and notice.
     */
    public final void handleMatch(String[] reasons, String notice) {
        reportRouteIssue(reasons, notice);
    }
}
