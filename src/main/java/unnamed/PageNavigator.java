/*
 * Follows a position along an array of SatelliteSource pages. loadRoute picks a start page and
 * seeds a RouteCursor, then runLoop blocks. Each cycle, runLoop takes the first item from the
 * request queue, asks PositionTracker to evaluate it against the cursor, and re-matches through
 * SegmentMatcher when told to. It then draws through View and paces itself to CYCLE_MILLIS. The
 * loop ends when running is cleared or a cycle ends with front 1, and it returns a byte code.
 * tryAdvanceTo runs a single re-match from outside. Both create the planner lazily.
 */
package unnamed;

import java.util.Vector;

public final class PageNavigator {
	public boolean autoRefresh;
	public ListMenu requestQueue;

	public View view;
	public Navigator storage;
	public TrafficSample pendingSegment;
	public int stepCount;
	public int pageCursor;
	public SatelliteSource[] pages;
	public int pageIndex;

	public boolean running;
	public PositionTracker scheduler;
	public SegmentMatcher planner;
	private TrafficSample selectedSegment;

	public RouteCursor currentRoute;

	/**
	 * These values are static, so every instance shares them. The constructor overwrites MIN_STEP
	 * and MAX_RETRIES from profile entries 10 and 11.
	 */
	public static int MAX_IDLE_CYCLES = 60;
	public static int MIN_STEP = 3;
	public static int MAX_RETRIES = 2;

	public static int CYCLE_MILLIS = 1280;
	/**
	 * Worked out once when the class loads (1280 / 10 = 128), so it does not follow later changes
	 * to CYCLE_MILLIS.
	 */
	public static int CYCLE_HUNDREDTHS = CYCLE_MILLIS / 10;

	public PageNavigator(View view, ListMenu source, Navigator storage) {
		this.autoRefresh = true;
		this.pageCursor = 0;
		this.view = view;
		this.requestQueue = source;
		this.storage = storage;
		this.scheduler = new PositionTracker(this);

		int[] indexList;
		if ((indexList = ProfileHolder.getInstance().getDefaultIds()) != null) {
			MIN_STEP = indexList[10];
			MAX_RETRIES = indexList[11];
		}

	}

	/**
	 * A null or empty array returns 4 and leaves all state untouched; otherwise the result is
	 * runLoop's code.
	 */
	public final byte loadRoute(SatelliteSource[] satArray, int satIndex) {
		byte code;
		if (satArray != null && satArray.length > 0) {
			this.selectStartPage(satArray, satIndex);
			code = this.runLoop();
		} else {
			code = 4;
		}
		return code;
	}

	private void selectStartPage(SatelliteSource[] satArray, int satIndex) {
		int pageIndex;
		this.currentRoute = new RouteCursor();
		this.pages = satArray;
		int idx = PositionTracker.findIndex(satIndex, satArray);
		this.currentRoute.segments = satArray[idx];
		this.pendingSegment = null;
		TrafficSample point = this.currentRoute.point;
		RouteData[] parts;
		RouteData part;
		// The point takes its starting coordinates and time from the first part of satellite 0
		// only when that part exists and is not empty. tileX and tileY are always set, and
		// packPosition runs after every field is filled in.
		if ((parts = this.currentRoute.segments.getSatellite(0).parts) != null && parts.length > 0
				&& (part = parts[0]) != null && part.size() > 0) {
			pageIndex = part.getX(0);
			point.stationId = pageIndex;
			pageIndex = part.getY(0);
			point.direction = pageIndex;
			point.id = this.currentRoute.segments.getTime();
		}

		point.tileX = this.currentRoute.segments.getFixType();
		point.tileY = this.currentRoute.segments.getHeading();
		point.packPosition();
		this.scheduler.init();
	}

	public final byte runLoop() {
		boolean newGps = false;

		byte code;
		try {
			if (this.planner == null) {
				this.planner = new SegmentMatcher(ProfileHolder.getInstance().indexList,
						ProfileHolder.getInstance().getDefaultIds());
			}

			Vector fixes;
			if ((fixes = this.requestQueue.getItems(1)).size() > 0) {
				this.selectedSegment = (TrafficSample) fixes.firstElement();
			}

			int front;
			// If the first match fails, storage can still accept the fix. The route then keeps its
			// segments and only takes the fix's id, which is why newGps skips copying the
			// planner's result.
			if ((front = this.planner.match(this.selectedSegment,
					this.pages, this.currentRoute, false, false, true)) != 0) {

				try {
					if (this.storage.checkPoint(this.selectedSegment) == 1) {
						front = 0;
						this.currentRoute.point.id = this.selectedSegment.id;
						newGps = true;
					}
				} catch (Exception e) {
				}
			}

			if (front == 0) {
				boolean changedSignal;

				if (!newGps) {
					changedSignal =
							this.currentRoute.segments.getSignal() != this.planner.result.segments.getSignal();
					this.currentRoute.copyFrom(this.planner.result);
					if (changedSignal) {
						this.view.updateSignal(this.currentRoute.segments.getSignal(), false);
					}
				}

				this.running = true;
				this.stepCount = 0;
				int prevStep = -1;

				// Stays 5 when the loop ends because running was cleared from outside rather than
				// by a break.
				code = 5;
				while (this.running) {
					// a cycle that throws is skipped and the loop goes on
					try {
						long t0 = System.currentTimeMillis();
						Vector sensorQueue = this.requestQueue.getItems(1);
						TrafficSample fix = null;

						if (sensorQueue.size() > 0) {
							fix = (TrafficSample) sensorQueue.firstElement();
						}

						// The frame is reset unless the tracker answers 2, 3 or 4.
						if ((front = this.scheduler.evaluate(fix, this.currentRoute)) != 3 && front != 2
								&& front != 4) {
							this.view.resetFrame();
						}

						int stepAccum;
						int signalChanged;
						if (front == 1) {
							// A successful re-match copies the result in, resets the tracker's
							// counters and the step history, and lets the cycle draw. A failed one
							// leaves front at 1 and ends the loop with code 1.
							if (0 == this.planner.match(fix, this.pages, this.currentRoute, false, false, false)) {
								signalChanged = this.currentRoute.segments.getSignal()
										!= this.planner.result.segments.getSignal() ? 1 : 0;
								this.currentRoute.copyFrom(this.planner.result);
								this.scheduler.resetCounters();
								this.stepCount = 0;
								prevStep = -1;
								front = 0;
								if (signalChanged != 0) {
									this.view.updateSignal(this.currentRoute.segments.getSignal(),
											this.autoRefresh);
								}
							} else if (this.scheduler.stable) {
								front = 1;
							}
						}

						stepAccum = this.currentRoute.totalDistance();
						// stepCount adds up the change in the route's total distance between
						// cycles, and gains are clamped to 0, so only shrinking counts. Distances
						// 500, 480 and 470 give 0, -20 and -30; with an accuracy of 25, the third
						// cycle forces front 1 when speed is under 180.
						this.stepCount = prevStep < 0 ? 0 : this.stepCount + (stepAccum - prevStep);

						if (this.stepCount > 0) {
							this.stepCount = 0;
						}

						if (Math.abs(this.stepCount) > this.currentRoute.segments.getAccuracy()
								&& PositionTracker.currentSpeed < 180) {
							this.scheduler.stable = true;
							front = 1;
						}

						prevStep = stepAccum;

						if (front != 1) {
							this.view.showPage(this.pageCursor);

							int positionIndex = 0;
							if (fix != null) {
								positionIndex = fix.packedPos;
							}

							if (this.autoRefresh) {
								this.view.drawFrame(this.currentRoute.segments, this.currentRoute,
										positionIndex, fix);
							}

							if (front != 0 && front != 1) {
								this.view.endFrame();
							}

							// Sleeps for the rest of the cycle: 300 ms of work sleeps 980 ms, and
							// an overrun sleeps 0.
							long elapsed = System.currentTimeMillis() - t0;
							long remaining = elapsed < CYCLE_MILLIS
									? CYCLE_MILLIS - elapsed : 0L;
							FixedMath.sleepQuietly(remaining);
						} else {
							code = 1;
							break;
						}
					} catch (Exception e) {
					}
				}
			} else {
				code = 1;
			}
		} catch (Exception e) {
			code = 4;
		} finally {
			// running is cleared on every exit, including a thrown exception, which returns 4.
			this.running = false;
		}

		return code;
	}

	/**
	 * Tests a value against a fixed set of eleven codes; every other value, including runLoop's 5
	 * and 1, gives false.
	 */
	public static boolean isTerminalCode(int code) {

		boolean is;
		switch (code) {
		case 0:
		case 2:
		case 4:
		case 11:
		case 12:
		case 14:
		case 15:
		case 18:
		case 19:
		case 21:
		case 24:
			is = true;
			break;
		default:
			is = false;
		}

		return is;
	}

	/**
	 * Relies on pages and currentRoute set by loadRoute. It returns true only when the match
	 * succeeds, after copying the result in and resetting the tracker's counters.
	 */
	public final boolean tryAdvanceTo(TrafficSample point, boolean forceAdvance) {

		boolean imgSend;
		if (this.planner == null) {
			this.planner = new SegmentMatcher(ProfileHolder.getInstance().indexList,
					ProfileHolder.getInstance().getDefaultIds());
		}

		imgSend = false;
		if (0 == this.planner.match(point, this.pages, this.currentRoute,
				forceAdvance, false, false)) {
			boolean changedSignal;
			changedSignal = currentRoute != null && currentRoute.segments != null
					&& currentRoute.segments.getSignal() != this.planner.result.segments.getSignal();

			this.currentRoute.copyFrom(this.planner.result);
			this.scheduler.resetCounters();
			if (changedSignal) {
				this.view.updateSignal(currentRoute.segments.getSignal(),
						autoRefresh);
			}

			imgSend = true;
		}

		return imgSend;
	}

	/**
	 * Returns the first page whose signal equals the argument, or -1 if none does.
	 */
	public final int indexOfPage(int signal) {
		int index = -1;

		for (int idx = 0; idx < this.pages.length; idx++) {
			if (this.pages[idx].getSignal() == signal) {
				index = idx;
				break;
			}
		}

		return index;
	}
}
