package unnamed;

/**
 * The guidance engine of a navigation session. It follows the car along the
 * route with {@link #state} (the on-route follower) and, when the car has left
 * the route, with {@link #request} (which looks for the route again). It turns
 * what they see into progress, map and voice updates for the navigator.
 */
public final class RouteCalculator implements View {
    /** Distance before a turn at which it is announced first. */
    public static int farDistance = 1000;
    /** Distance before a turn at which it is announced as due now. */
    public static int nearDistance = 100;

    public PageNavigator state;
    public Navigator request;
    public boolean labelsEnabled = false; // the debug label, shown by the keys 8,5,8,8
    /** Segments ahead counted in the travel time; -1 for all. */
    public int maxSegments = -1;
    /** Distance to the next turn at the last update. */
    public long timeLimit;

    private RouteNavigator listener;
    private boolean running = true;
    private boolean active = true;
    private int announcedSegment = -1;
    private int announced;

    public RouteCalculator(RouteNavigator listener, ListMenu positions, TileManager tiles) {
        this.listener = listener;
        this.request = new Navigator(this, positions);
        this.request.index = tiles;
        this.state = new PageNavigator(this, positions, request);
    }

    public final void prepare(RouteLeg[] legs, int signal) {
        request.setRoutes(legs, signal);
    }

    /**
     * Places the car at the start of the leg with the given signal and follows it.
     *
     * One follower at a time: a new route's follower waits until a stopped one has left its loop (they share
     * state.running, which the new one sets again; the stopped one, still in it, would follow on beside it).
     *
     * @return 1 when the car left the route, 4 when there is no route, 5 when stopped
     */
    public final synchronized byte calculate(RouteLeg[] legs, int signal, int originType) {
        resetState();
        return state.loadRoute(legs, signal);
    }

    /**
     * Follows the car off the route until it is back on it.
     *
     * @return 0 when back on the route, 1 when a new route is needed, 2 without positions, 5 when stopped
     */
    public final synchronized byte step() {
        return request.run();
    }

    public final void setRunning(boolean on) {
        running = on;
        if (!on) {
            state.running = false;
            request.running = false;
        }
    }

    /**
     * @return true when there is nothing to resume: stopped, or one of the followers still runs
     */
    public final boolean isFinished() {
        return !running || state.running || request.running;
    }

    public final void setActive(boolean on) {
        active = on;
        state.autoRefresh = on;
    }

    public final boolean isActive() {
        return active;
    }

    /** Forgets the announcements made, so that the turn ahead is announced again. */
    public final void resetState() {
        announcedSegment = -1;
        announced = 0;
    }

    /** The travel time from the cursor to the end of the leg. */
    public final int transitionCost(RouteLeg leg, RouteCursor at) {
        Item current = leg.getSatellite(at.segment);
        int left = current.length > 0 ? (int) ((long) current.duration * (at.remainingInPart() - at.offset) / current.length) : 0;
        return left + scoreRoute(leg, at.segment + 1, 0L, maxSegments > 0, maxSegments);
    }

    /**
     * @return the travel time of the segments from {@code from} on (at most {@code limit} of
     *         them when limited), added to {@code base}
     */
    public static int scoreRoute(SatelliteSource route, int from, long base, boolean limited, int limit) {
        long time = base;
        int end = route.getSatelliteCount();
        if (limited && from + limit < end) {
            end = from + limit;
        }
        for (int i = from; i < end; i++) {
            time += route.getSatellite(i).duration;
        }
        return (int) time;
    }

    // --- View: what the followers report

    public final void showProgress() {
        listener.markOnRoute();
    }

    public final void hideProgress() {
        listener.markOffRoute();
    }

    public final void resetFrame() {
        listener.markOnRoute();
    }

    public final void endFrame() {
        listener.markOffRoute();
    }

    public final void setCurrentIndex(int index) {
        listener.setDisplayMode(index);
    }

    public final void showPage(int index) {
        listener.setDisplayMode(index);
    }

    public final void updateSignal(int signal, boolean announce) {
        listener.selectSegment(signal, announce);
    }

    /** The car off the route: where it is and the nearest point of the route. */
    public final void showPosition(TrafficSample fix, RouteCursor nearest) {
        if (fix == null || nearest == null || nearest.segments == null) {
            return;
        }
        Item item = nearest.currentSegment();
        int away = FixedMath.hypot(fix.stationId - nearest.getX(), fix.direction - nearest.getY());
        listener.onLocationUpdate(fix, nearest, item.name, null, item.turnCode, 0, away, fix.id, item.altName,
                fix.packedPos, fix.zoom);
    }

    /** The car on the route: the next turn, how far it is, and its announcement when due. */
    public final void drawFrame(SatelliteSource route, RouteCursor cursor, int speed, TrafficSample fix) {
        Item current = cursor.currentSegment();
        Item next = cursor.segment + 1 < route.getSatelliteCount() ? route.getSatellite(cursor.segment + 1) : null;
        Item after = cursor.segment + 2 < route.getSatelliteCount() ? route.getSatellite(cursor.segment + 2) : null;
        int toTurn = cursor.remainingInPart() - cursor.offset; // the cursor is offset past its point
        long remaining = current.distance - current.length + toTurn;
        timeLimit = toTurn;
        if (route instanceof RouteLeg) {
            listener.setNightMode(transitionCost((RouteLeg) route, cursor));
        }
        int heading = fix != null ? fix.zoom : 0;
        listener.onProgressUpdate(next != null ? next.name : current.name, current.name, next != null ? next.turnCode : current.turnCode,
                0, toTurn, remaining, current.name, speed, heading);
        if (cursor.segment != announcedSegment) {
            announcedSegment = cursor.segment;
            announced = toTurn <= nearDistance ? 2 : 0;
        }
        if (!active) { // the last segment's maneuver is the arrival, announced as a turn
            return;
        }
        byte type = -1;
        if (announced == 0 && toTurn <= farDistance && toTurn > nearDistance) {
            type = 0;
            announced = 1;
        } else if (announced < 2 && toTurn <= nearDistance) {
            type = 1;
            announced = 2;
        }
        if (type >= 0) {
            TxNode prompt = new TxNode();
            prompt.addValue(33L);
            prompt.addValue(type == 0 ? 194L : 193L);
            listener.queueQuery(prompt, type, toTurn, current, next, after);
        }
    }
}
