/*
 * Holds a map position and zoom for its host PlaceTask and turns each move or zoom into a NavState
 * request queued on MapDataLoader. A background thread runs about every WAIT_MS, or sooner when
 * waitLock is notified. In MODE_TRACK it polls the newest fix and recenters when needed; in
 * MODE_ROUTE it re-sends requests while the host is navigating. stateLock guards position edits
 * and request building. running, which startTracking sets and stop clears, keeps the loop alive.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class GpsTracker extends BaseScreen implements Runnable {

	public static byte MODE_TRACK = 1;
	public static byte MODE_ROUTE = 2;

	public PlaceTask host;
	public int zoomLevel = 1;
	public TrafficSample position = new TrafficSample();
	public Address lastFix = new Address();

	public int startX;
	public int startY;
	/**
	 * The step per move is BASE_STEP shifted left by zoomLevel, so zoom 1 gives 30 units and zoom
	 * 3 gives 120.
	 */
	public static int BASE_STEP = 15;
	private static int WAIT_MS = 1300;
	private boolean running = false;
	private Object stateLock = new Object();
	private Object waitLock = new Object();
	private int idleCount = 0;
	public byte mode = MODE_ROUTE;
	/**
	 * True while the view follows the latest fix. Any manual move clears it, and resetToTarget or
	 * the 15-second timeout sets it again.
	 */
	public boolean atRest = false;
	/**
	 * Makes the next fix check recenter unconditionally; it is cleared after that check.
	 */
	public boolean pendingRefresh;
	/**
	 * The coordinates of the latest fix from pollNextFix, used by resetToTarget and by track-mode
	 * requests.
	 */
	private int targetX;
	private int targetY;

	public GpsTracker(BaseScreen parent, int x, int y, byte mode) {
		super(parent);
		startX = 0;
		startY = 0;
		// The parent must be a PlaceTask, or this cast throws.
		setup((PlaceTask) parent, x, y, mode);
	}

	private GpsTracker(final BaseScreen parent, final int x, final int y) {
		super(parent);
		startX = 0;
		startY = 0;
		setup((PlaceTask) parent, x, y, MODE_ROUTE);
		sendUpdate();
	}

	public GpsTracker(final BaseScreen ctx, final Address fix, final int sx,
			final int sy) {
		// The delegated constructor has already started the thread, so this second startTracking
		// only clears the timed tiles again.
		this(ctx, fix.latitude, fix.longitude);
		lastFix = fix;
		startX = sx;
		startY = sy;
		mode = MODE_ROUTE;
		startTracking();
	}

	private void setup(PlaceTask task, int x, int y, byte mode) {
		host = task;
		MapCanvas.getInstance().clearLayers();
		position.stationId = x;
		position.direction = y;
		atRest = false;
		this.mode = mode;
		lastFix.latitude = x;
		lastFix.longitude = y;
		startTracking();
	}

	/**
	 * In MODE_TRACK, position.zoom is passed as adj and the moves use 360 - adj as their angle
	 * argument. Every other mode passes 360.
	 */
	private int getSpeedAdjust() {
		int res = mode == MODE_TRACK ? 1 : 0;
		if (res != 0) {
			return position.zoom;
		}
		return 0;
	}

	public final void moveNorth() {
		atRest = false;
		int adj = getSpeedAdjust();
		synchronized (stateLock) {
			// West and east swap the sine and cosine terms of north and south, with flipped signs,
			// so their step is perpendicular.
			position.direction += (int) FixedMath.scaleBySine(
				(long) (BASE_STEP << zoomLevel), 360 - adj);
			position.stationId += (int) FixedMath.scaleByCosine(
				(long) (BASE_STEP << zoomLevel), 360 - adj);
		}
		sendUpdate();
	}

	public final void moveSouth() {
		atRest = false;
		int adj = getSpeedAdjust();
		synchronized (stateLock) {
			position.direction -= (int) FixedMath.scaleBySine(
				(long) (BASE_STEP << zoomLevel), 360 - adj);
			position.stationId -= (int) FixedMath.scaleByCosine(
				(long) (BASE_STEP << zoomLevel), 360 - adj);
		}
		sendUpdate();
	}

	public final void moveWest() {
		atRest = false;
		int adj = getSpeedAdjust();
		synchronized (stateLock) {
			position.direction -= (int) FixedMath.scaleByCosine(
				(long) (BASE_STEP << zoomLevel), 360 - adj);
			position.stationId += (int) FixedMath.scaleBySine(
				(long) (BASE_STEP << zoomLevel), 360 - adj);
		}
		sendUpdate();
	}

	public final void moveEast() {
		atRest = false;
		int adj = getSpeedAdjust();
		synchronized (stateLock) {
			position.direction += (int) FixedMath.scaleByCosine(
				(long) (BASE_STEP << zoomLevel), 360 - adj);
			position.stationId -= (int) FixedMath.scaleBySine(
				(long) (BASE_STEP << zoomLevel), 360 - adj);
		}
		sendUpdate();
	}

	public final void zoomOut() {
		// zoomOut stops at 0, and an update is sent even when the level did not change.
		if (zoomLevel > 0) {
			zoomLevel--;
		}
		sendUpdate();
	}

	public final void zoomIn() {
		boolean belowMax;
		if (mode == MODE_ROUTE) {
			// The cap is the last THRESHOLDS index in route mode and 4 otherwise.
			belowMax = zoomLevel < TimedBuffer.THRESHOLDS.length - 1;
		} else {
			belowMax = zoomLevel < 4;
		}
		if (belowMax) {
			zoomLevel++;
		}
		sendUpdate();
	}

	public final void resetToTarget() {
		atRest = true;
		position.stationId = targetX;
		position.direction = targetY;
		// Wakes the thread so it acts on the snapped position without waiting out WAIT_MS.
		synchronized (waitLock) {
			waitLock.notify();
		}
	}

	private void sendRequest(boolean loaded) {
		synchronized (stateLock) {
			try {
				NavState u = new NavState();
				// ready is set only when tracking and pinned to the fix.
				u.ready = mode == MODE_TRACK && atRest;
				if (mode == MODE_TRACK) {
					u.paused = true;
					u.offsetX = targetX;
					u.offsetY = targetY;
				} else if (mode == MODE_ROUTE && (startX != 0 || startY != 0)) {
					u.paused = false;
					u.offsetX = startX;
					u.offsetY = startY;
				} else {
					u.paused = false;
				}
				// The span carries the current position except when track mode is pinned to the
				// fix.
				if (!atRest || mode != MODE_TRACK) {
					u.failed = true;
					u.spanX = position.stationId;
					u.spanY = position.direction;
				}
				if (mode == MODE_ROUTE) {
					u.selected = true;
					u.targetX = lastFix.latitude;
					u.targetY = lastFix.longitude;
					u.expanded = false;
				}
				u.minLevel = position.stationId;
				u.maxLevel = position.direction;
				// processFix stores -fix.zoom in position.zoom, so negating it again sends the
				// fix's own value.
				u.width = (mode == MODE_TRACK) ? -position.zoom : 0;
				u.enabled = !PlaceTask.useFallback && mode == MODE_TRACK;
				// Track mode asks for level 3 with the fallback and 2 without it; route mode
				// always asks for 10.
				u.level = (mode == MODE_TRACK) ? (PlaceTask.useFallback ? 3 : 2) : 10;
				if (!u.enabled) {
					// left carries zoomLevel only when enabled is false.
					u.left = zoomLevel;
				}
				u.height = RouteTuning.scaleFor(zoomLevel);
				u.lastTime = System.currentTimeMillis();
				if (mode == MODE_ROUTE) {
					u.loaded = loaded;
				}
				// Any exception while building or queuing the request is swallowed, so neither the
				// caller nor the thread stops.
				MapDataLoader.getInstance().enqueueTask(u);
			} catch (Exception e) {
			}
		}
	}

	public final void sendUpdate() {
		sendRequest(host.navigating);
	}

	/**
	 * Synchronized with stop. The running flag keeps a second call from starting a second thread.
	 */
	public final synchronized void startTracking() {
		TileManager.clearTimed();
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	public final synchronized void stop() {
		TileManager.clearTimed();
		if (!running) {
			return;
		}
		running = false;
		synchronized (waitLock) {
			// Wakes the waiting thread so it sees running is false and exits now instead of after
			// up to 1300 ms.
			waitLock.notify();
		}
	}

	private TrafficSample pollNextFix() {
		// Returns null when the queue is empty or its first item has the id already seen, so each
		// fix is handled once. The id is recorded here.
		Vector q = AppController.navigationController.getItems(1);
		if (q == null || q.size() <= 0) {
			return null;
		}
		TrafficSample entry = (TrafficSample) q.firstElement();
		if (entry.id == position.id) {
			return null;
		}
		position.id = entry.id;
		return entry;
	}

	private void processFix() {
		TrafficSample fix = pollNextFix();
		if (fix != null) {
			// A fix after an idle stretch reports 2 to the parent. More than 30 empty polls in a
			// row report 1 and restart the count.
			if (idleCount > 0) {
				parent.onChildResult(this, 2);
			}
			idleCount = 0;
			targetX = fix.stationId;
			targetY = fix.direction;
			if (atRest) {
				// Recenters on a fix only when a refresh is pending, packedPos exceeds 30, or the
				// fix is more than 50 units away. A fix 30 by 40 away gives a distance of 50,
				// which is not over 50, so it is skipped.
				if (pendingRefresh || fix.packedPos > 30
					|| FixedMath.hypot(fix.stationId - position.stationId,
						fix.direction - position.direction) > 50) {
					position.stationId = fix.stationId;
					position.direction = fix.direction;
					position.zoom = -fix.zoom;
					position.id = fix.id;
					sendUpdate();
				}
				pendingRefresh = false;
			}
		} else {
			if (atRest && pendingRefresh) {
				sendUpdate();
				pendingRefresh = false;
			}
			idleCount++;
			if (idleCount > 30) {
				parent.onChildResult(this, 1);
				idleCount = 0;
			}
		}
		// After 15 s with no host update while moved away, the view snaps back to the fix and
		// requests a refresh.
		if (!atRest && System.currentTimeMillis() - host.lastUpdate > 15000) {
			atRest = true;
			pendingRefresh = true;
			resetToTarget();
		}
	}

	public final void run() {
		while (running) {
			try {
				if (mode == MODE_TRACK) {
					processFix();
				} else if (host.navigating) {
					// every third request goes out without the loaded flag
					if (skipCounter != 2) {
						skipCounter++;
						sendRequest(true);
					} else {
						skipCounter = 0;
						sendRequest(false);
					}
				}
				synchronized (waitLock) {
					// The timed wait paces the loop at about 1300 ms. resetToTarget and stop can
					// cut it short.
					waitLock.wait(WAIT_MS);
				}
			} catch (Throwable e) {
				// Errors go to the shared handler and the loop keeps running.
				TaskWorker.errorHandler.handle(e);
			}
		}
	}

	public final TrafficEvent getPositionRecord() {
		// Looks up the incident nearest to the current position at the current zoom level.
		return AppInfo.findNearestIncident(position.stationId, position.direction, zoomLevel);
	}

	private int skipCounter = 0;

	/** The tracker shows no screens of its own: they are its host's. */
	public final Displayable createScreen(int screenId) {
		return parent.createScreen(screenId);
	}
}
