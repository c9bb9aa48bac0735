/*
 * Runs a single background worker that turns navigation requests into render frames. Callers queue
 * NavState objects through enqueueTask, and the worker thread started by start wakes on a shared
 * lock and processes only the newest request. processTask chooses between a perspective mode,
 * which reads tile grids through collectLabels and collectEdges, and a flat mode, which reads tile
 * buffers through collectTileFeatures and addNearestMarker. It fills a RenderFrame with projected
 * paths, shapes and icons, passes it to tileRenderer and then asks TileManager for missing tiles.
 * initialize must wire the renderer, factory and overlay before the first task runs. The
 * scratchList and pathBuffer vectors and the ObjectPool arrays are reused on every call from the
 * worker thread.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class MapDataLoader implements Runnable {
	/**
	 * Created eagerly when the class loads, so the private constructor runs before any caller can
	 * reach getInstance.
	 */
	private static MapDataLoader instance = new MapDataLoader();

	/**
	 * Receives each finished frame at the end of processTask; initialize sets it.
	 */
	public MapRenderer tileRenderer;
	/**
	 * Also serves as the initialized flag: initialize wires everything only while this is still
	 * null.
	 */
	private ComponentFactory featureFactory;
	private OverlayPainter overlay;

	/**
	 * run loops while this is true and returns as soon as it is false; start uses it so only one
	 * worker thread is created.
	 */
	private boolean running = false;
	/**
	 * Pending NavState requests, guarded by lock; run keeps only the last element and discards the
	 * rest.
	 */
	private Vector queue = new Vector();
	private Object lock = new Object();

	/**
	 * Task being processed, or null while the worker waits; buildSegment reads its left field.
	 */
	public NavState currentTask = null;

	public int zoomLevel = 0;
	/**
	 * Rebuilt for every task by configureView or setupViewport; every clip, outside test and tile
	 * walk below uses it, so it must be set before those helpers run.
	 */
	private ViewRegion currentView;
	/**
	 * Remembered so requeueLastTask can submit the same request again.
	 */
	private NavState lastTask = null;

	/**
	 * Together with secondaryEnabled, decides in requestGridTiles whether the first and second
	 * view regions are requested.
	 */
	private static boolean cacheEnabled = true;
	private static boolean secondaryEnabled = false;
	public static boolean smoothing = true;
	/**
	 * Overwritten by each processTask: true exactly when the task is not enabled; it also forces
	 * applyZoomLevel's pitch and scale.
	 */
	public static boolean simpleMode = false;
	public static boolean applyOffset = true;
	/**
	 * Level of the last perspective pass that found at least one tile, or -1 before any;
	 * collectLabels falls back to it when nothing is loaded.
	 */
	private int lastIndex = -1;

	private boolean featuresEnabled;

	/**
	 * Shared work list, cleared at the start of collectEdges and buildPaths before each use.
	 */
	public Vector scratchList;
	/**
	 * Tenths weight for the camera offset in setupViewport: 10 moves fully to the target distance,
	 * 0 keeps the current one.
	 */
	public int blendWeight;

	public static MapDataLoader getInstance() {
		return instance;
	}

	/**
	 * One-time wiring. A second call is ignored once featureFactory is set; a null styleService
	 * leaves the guard open, so a later call wires everything again.
	 */
	public static void initialize(MapRenderer returnedRenderer,
			ComponentFactory styleService, OverlayPainter mapMode, ObjectStore tileStore,
			ObjectStore coarseSearchStore, ObjectStore p2Store) {
		if (instance.featureFactory == null) {
			instance.tileRenderer = returnedRenderer;
			instance.featureFactory = styleService;
			instance.overlay = mapMode;

			TileManager.init(tileStore, coarseSearchStore, p2Store);
			ObjectPool.init(styleService);
		}
	}

	/**
	 * Resubmits the last processed request only when nothing else is pending, so a redraw never
	 * displaces a newer request; notify wakes the waiting worker.
	 */
	public final void requeueLastTask() {
		synchronized (lock) {
			if ((queue.size() == 0) && (lastTask != null)) {
				queue.addElement(lastTask);
				lock.notify();
			}
		}
	}

	private MapDataLoader() {
		new Projector();
		new RouteTuning();
		System.currentTimeMillis();

		featuresEnabled = true;
		// Created here so the labelPlacer null checks in processTask find a dispatcher from the
		// start.
		labelPlacer = new EventDispatcher();
		this.scratchList = new Vector();
		this.pathBuffer = new Vector();
		this.blendWeight = 10;
	}

	public EventDispatcher labelPlacer;
	public Vector pathBuffer;

	/**
	 * Returns the queue length measured under the lock right after adding. A result above 1 means
	 * older entries are still waiting, and the worker will drop them in favour of this one.
	 */
	public final int enqueueTask(NavState paramV) {
		int i = 0;
		synchronized (lock) {
			queue.addElement(paramV);
			i = queue.size();
			lock.notify();
		}
		return i;
	}

	/**
	 * Starts the worker thread only on the first call, while running is still false.
	 */
	public final void start() {
		if (!running) {
			running = true;
			Thread t;
			(t = new Thread(this)).start();
		}
	}

	/**
	 * Stores the four values in shared static fields. The last two become the view size used by
	 * configureView and the zoom-in button; the overlay singleton then updates its layer.
	 */
	public static void setViewport(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4) {
		Counters.requests = paramInt1;
		Counters.failures = paramInt2;
		Viewport.defaultWidth = paramInt3;
		Viewport.defaultHeight = paramInt4;
		OverlayPainter.getInstance().updateLayer();
	}

	/**
	 * Maps a clamped zoom to a size class in the range 1 to 3: up to 500 gives 1, up to 1000 gives
	 * 2, and above that gives 3. For example, 750 gives 2.
	 */
	private static int sizeClass(int i) {
		if (i <= 250) {
			return 1;
		}
		if (i <= 500) {
			return 1;
		}
		if (i <= 1000) {
			return 2;
		}

		return 3;
	}

	/**
	 * Doubling distance buckets from 0 to 5: 300 falls in the under-400 step and gives 2, and 2000
	 * gives 5.
	 */
	private static int distanceBucket(int i) {
		if (i < 100) {
			return 0;
		}
		if (i < 200) {
			return 1;
		}
		if (i < 400) {
			return 2;
		}
		if (i < 800) {
			return 3;
		}
		if (i < 1600) {
			return 4;
		}
		return 5;
	}

	/**
	 * Clamps the zoom to 20..2000 and derives pitch = 80 - zoom/10 (floored at 0) and scale = 12 +
	 * zoom/20 (capped at 52). For 600 this gives pitch 20 and scale 42; for 2000 the pitch is
	 * negative and becomes 0, while the scale of 112 is capped to 52. Returns the size class.
	 */
	private int applyZoomLevel(int inputZoom) {
		int zoom = inputZoom;

		if (zoom < 20) {
			zoom = 20;
		}
		if (zoom > 2000) {
			zoom = 2000;
		}
		smoothing = true;

		int pitch = 80 - zoom / 10;
		if (pitch < 0) {
			pitch = 0;
		}

		int scaleValue = 12 + zoom / 20;
		if (scaleValue < 1) {
			scaleValue = 1;
		}
		if (scaleValue > 52) {
			scaleValue = 52;
		}

		// simpleMode overrides both values: a flat camera with a fixed lens size of 45.
		if (simpleMode) {
			pitch = 0;
			scaleValue = 45;
		}

		int scale = scaleValue;
		Projector.camera.setZoom(zoom);
		Projector.camera.setPitch(pitch);
		Projector.lens.setSize(scale, scale);

		// The tile cache is invalidated only when the size class changes; for example, going from
		// zoom 450 to 600 moves from class 1 to 2.
		int i = this.zoomLevel;
		this.zoomLevel = sizeClass(zoom);
		if (i != this.zoomLevel) {
			TileManager.invalidate();
		}

		// processTask sets Projector.enabled before calling here, so the bucket is updated only
		// for tasks that are not enabled.
		if (Projector.enabled) {
			Projector.zoomLevel = distanceBucket(zoom);
		}

		return this.zoomLevel;
	}

	/**
	 * Worker loop. It waits on the lock for work, takes the newest request and renders it outside
	 * the lock. Any Throwable is logged so that one failing task does not end the thread.
	 */
	public final void run() {
		while (this.running) {
			try {
				synchronized (lock) {
					this.currentTask = null;
					// The loop rechecks after every wake-up, including interrupts that are
					// swallowed and notifies that arrive with nothing queued.
					while ((queue.size() == 0) && (this.running)) {
						try {
							lock.wait();
						} catch (InterruptedException ignored) {
						}
					}
					if (!this.running) {
						return;
					}
					if (queue.size() > 0) {
						queue.size();
						// only the most recent request is processed
						this.currentTask = (NavState) queue.lastElement();

						// Older requests are dropped; only the one just taken is rendered.
						queue.removeAllElements();
					}
				}

				// Runs outside the synchronized block so enqueueTask never blocks while a frame is
				// being built.
				if (currentTask != null) {
					processTask(currentTask);
				}
			} catch (Throwable t) {
				TaskWorker.errorHandler.logError(t);
			}
		}
	}

	/**
	 * Flat mode base layer. For each tile key in the view, it loads the tile's buffer at level i.
	 * A tile without data gets a square outline. A tile with data is placed by projecting its two
	 * opposite corners (center plus or minus j/2) and storing the smaller x and y in count and
	 * flags as the top-left screen position.
	 */
	private void collectTileFeatures(int i, int j, RenderFrame l) {
		{
			l.entries = new Vector();
			int i1 = 0;

			long[] al = currentView.firstRegion.expand();
			for (int l4 = 0; l4 < al.length; l4++) {
				Object localObject;
				TimedBuffer localfg1;
				int[] arrayOfInt1;
				int[] arrayOfInt2;
				localObject = TileManager.loadTileData(al[l4], i);
				localfg1 = (TimedBuffer) localObject;
				if (localfg1.data == null) {
					addSquareOutline(al[l4], i, j, l.entries);
				} else {
					arrayOfInt1 = new int[]{((int) TileGrid.tileCenterX(al[l4], i, j) + j / 2),
							(int) TileGrid.tileCenterY(al[l4], i, j) + j / 2};

					arrayOfInt2 = new int[]{(int) TileGrid.tileCenterX(al[l4], i, j) - j / 2,
							(int) TileGrid.tileCenterY(al[l4], i, j) - j / 2};

					arrayOfInt1 = Projector.project(arrayOfInt1, 0);
					arrayOfInt2 = Projector.project(arrayOfInt2, 0);
					localfg1.count = Math.min(arrayOfInt1[0], arrayOfInt2[0]);
					localfg1.flags = Math.min(arrayOfInt1[1], arrayOfInt2[1]);

					l.entries.addElement(localfg1);
					i1++;
				}
			}
			// The frame is dirty when any tile lacked data; for example, 7 loaded out of 9 keys
			// leaves it dirty.
			l.dirty = (i1 != al.length);
		}
	}

	/**
	 * True when the flag is set or the level is below 3; for example, false with level 2 gives
	 * true, and false with level 4 gives false.
	 */
	private static boolean isRenderable(boolean paramBoolean, int paramInt) {
		if ((paramBoolean) || (paramInt < 3)) {
			return true;
		}
		return false;
	}

	private void processTask(NavState p) {
		// Any Exception from here on ends the task silently; if it is thrown before
		// tileRenderer.render, no frame appears for this request.
		try {
			boolean bool1;
			RenderFrame localObject1;
			int l3;

			// Perspective mode (bool) is chosen when isRenderable passes or the task is paused. It
			// is then vetoed by dirty, by visible, or by the idle combination below, in which only
			// failed is set. For example, enabled false, left 4 and paused false give flat mode.
			boolean bool = (bool1 = isRenderable(p.enabled, p.left)) || (p.paused);
			if (p.dirty) {
				bool = false;
			}
			if (p.visible) {
				bool = false;
			}
			if ((p.source == null)
					&& (p.heading == 0)
					&& (!p.enabled)
					&& (!p.ready)
					&& (!p.paused)
					&& (p.failed)) {
				bool = false;
			}
			// Published before any geometry is built, because buildSegment reads Projector.ready
			// to scale line widths.
			Projector.ready = bool;
			lastTask = p;

			ObjectPool.reset();

			// In flat mode the task's own level is overwritten with 10, which then becomes
			// blendWeight.
			if (!bool) {
				p.level = 10;
			}
			this.blendWeight = p.level;

			boolean bool2;
			// Projector.enabled and simpleMode are both the inverse of p.enabled.
			if (p.enabled) {
				Projector.enabled = false;
				bool2 = false;
			} else {
				Projector.enabled = true;
				bool2 = true;
			}
			simpleMode = bool2;
			int i;
			// Flat mode takes the level straight from p.left. Perspective mode derives a size
			// class from p.height through applyZoomLevel.
			if (!bool) {
				this.zoomLevel = p.left;
				Projector.zoomLevel = p.left;
				i = p.left;
			} else {
				i = applyZoomLevel(p.height);
			}
			int j = i;
			// Copies the task's entries, so the labels added later do not change p.entries.
			Vector localVector = new Vector();
			int k = 0;
			if (p.entries != null) {
				for (k = 0; k < p.entries.size(); k++) {
					localVector.addElement(p.entries.elementAt(k));
				}
			}

			int n;
			// Tile size: in perspective mode it is indexed by size class in TileGrid.scales, and
			// in flat mode by p.left in TimedBuffer.THRESHOLDS, so p.left must be a valid index
			// there.
			if (bool) {
				n = TileGrid.scales[j];
			} else {
				n = TimedBuffer.THRESHOLDS[p.left];
			}
			int i1 = n;
			int m;
			if (bool) {
				m = p.heading;
			} else {
				m = 0;
			}
			int i2 = m;
			// The heading goes into the parameter named height, the size class into zoom, the tile
			// size into pitch and p.left into scale. Either branch replaces currentView.
			if (bool) {
				setupViewport(Projector.camera, p.offsetX, p.offsetY, i2, j,
						i1, p.left);
			} else {
				configureView(Projector.camera, p.offsetX, p.offsetY, p.left);
			}

			if ((bool) && (labelPlacer != null)) {
				if (simpleMode) {
					labelPlacer.configure(p, overlay, false, true, true);
				} else {
					labelPlacer.configure(p, overlay, true, false, true);
				}
			}

			// Frame layout: pending holds route paths and tile buffers, entries holds the map
			// shapes, and extras holds labels, icons and buttons.
			localObject1 = new RenderFrame();
			localObject1.extras = new Vector();
			Vector localVector1 = new Vector();
			Vector localVector2 = new Vector();

			// Only satellites within 10 of p.retries are read, clamped to the available range. For
			// example, retries 5 with 12 satellites reads indices 0 to 11. Dirty or visible tasks
			// read all of them. Parts of type 4 are collected separately.
			if (p.source != null) {
				l3 = p.retries - 10;
				int i4 = p.retries + 10;
				if ((p.dirty) || (p.visible)) {
					l3 = 0;
					i4 = p.source.getSatelliteCount();
				}

				if (l3 < 0) {
					l3 = 0;
				}

				if (i4 > p.source.getSatelliteCount()) {
					i4 = p.source.getSatelliteCount();
				}

				for (int i5 = l3; i5 < i4; i5++) {
					Item localObject3;
					if ((localObject3 = p.source.getSatellite(i5)) != null) {
						if (localObject3.parts != null) {
							for (int i6 = 0; i6 < localObject3.parts.length; i6++) {
								RouteData localRouteData;
								if ((localRouteData = localObject3.parts[i6]) != null) {
									if (localObject3.type == 4) {
										localVector2.addElement(localRouteData);
									} else {
										localVector1.addElement(localRouteData);
									}
								}
							}
						}
					}
				}
			}

			// Type-4 parts are built in their own buildPaths call, so they are never joined with
			// other pieces, and their paths are appended after the others.
			localObject1.pending = buildPaths(localVector1, smoothing, j);

			if (localVector2.size() > 0) {
				localVector2 = buildPaths(localVector2, smoothing, j);

				for (k = 0; k < localVector2.size(); k++) {
					localObject1.pending.addElement(localVector2.elementAt(k));
				}
			}
			if (!bool) {
				collectTileFeatures(p.left, i1, localObject1);
			} else {
				localObject1.entries = collectLabels(j, localObject1, i1, p);
			}

			// Perspective mode merges the label dispatcher's output into the copied entries.
			// filterFeatures then drops off-view items and orders the rest by size.
			if (bool) {
				int[] arrayOfInt = null;

				if (labelPlacer != null) {
					Object localObject = overlay.getFont(0);
					Vector localvector;
					if ((localvector = labelPlacer.collect(localObject,
							overlay)) != null) {
						for (int i3 = 0; i3 < localvector.size(); i3++) {
							localVector.addElement(localvector.elementAt(i3));
						}
					}
				}
				Vector localVector3 = filterFeatures(localVector);

				for (k = 0; k < localVector3.size(); k++) {
					localObject1.extras.addElement(localVector3
							.elementAt(k));
				}
				Vector routePoints;
				Collector localObject;
				// The route polyline is added only when featuresEnabled is set and both
				// computePath and buildPolyline return a result. Without a route of at least 3
				// points on an enabled task, arrayOfInt stays null for setClipRect.
				if (featuresEnabled
						&& (routePoints = PathSmoother.computePath(p, p.route, p.source,
								overlay, p.offsetX, p.offsetY,
								Projector.camera.fixedLatitude, j)) != null
						&& (localObject = buildPolyline(routePoints, 0, (byte) 10)) != null) {
					localObject1.extras.addElement(localObject);
					if ((p.enabled)
							&& (((Polyline) localObject).points.size() >= 3)) {
						// bounding box of the route: min x, min y, max x, max y
						arrayOfInt = new int[4];
						// For example, points (5,9), (2,12) and (7,4) give the box {2, 4, 7, 12}.
						int i8 = ((int[]) ((Polyline) localObject).points
								.elementAt(0))[0];
						arrayOfInt[0] = i8;
						arrayOfInt[2] = i8;

						int i9 = ((int[]) ((Polyline) localObject).points
								.elementAt(0))[1];
						arrayOfInt[1] = i9;
						arrayOfInt[3] = i9;

						for (int i7 = 1; i7 < ((Polyline) localObject).points
								.size(); i7++) {
							i8 = ((int[]) ((Polyline) localObject).points
									.elementAt(i7))[0];
							if (arrayOfInt[0] > i8) {
								arrayOfInt[0] = i8;
							}
							if (arrayOfInt[2] < i8) {
								arrayOfInt[2] = i8;
							}
							i9 = ((int[]) ((Polyline) localObject).points
									.elementAt(i7))[1];
							if (arrayOfInt[1] > i9) {
								arrayOfInt[1] = i9;
							}
							if (arrayOfInt[3] < i9) {
								arrayOfInt[3] = i9;
							}
						}
					}
				}

				overlay.setClipRect(arrayOfInt);
			} else {
				Vector localObject = filterFeatures(localVector);
				for (k = 0; k < localObject.size(); k++) {
					localObject1.extras.addElement(localObject.elementAt(k));
				}
			}

			// Position marker: it uses icon index 2 with priority 3 and is shifted 5 units right
			// after projection. It is skipped when the point is outside the view or the projection
			// returns null.
			if (p.source != null) {
				int[] arrayOfInt;

				// if not outside the map view
				if (!currentView.isOutside(new int[]{p.gridStep, p.cursor})
						&& (arrayOfInt = Projector.project(new int[]{
								p.gridStep, p.cursor }, 0)) != null) {
					IconShape localObject2 = null;
					(localObject2 = new IconShape(overlay, 2)).priority = 3;
					arrayOfInt[0] += 5;
					localObject2.values = arrayOfInt;
					localObject1.extras.addElement(localObject2);
				}

				Item localObject2;
				// Dirty tasks also mark the first point of the first satellite's first part with
				// icon index 6.
				if ((p.dirty)
						&& ((localObject2 = p.source.getSatellite(0)) != null)
						&& (localObject2.parts != null)) {
					addPointFeature(localObject2.parts[0].getX(0),
							localObject2.parts[0].getY(0), 6,
							localObject1);
				}
			}

			if ((bool) && (p.ready) && (!p.hideDetail) && (p.enabled) && (p.detail != null)) {
				LabelShape localLabel;
				(localLabel = new LabelShape(p.detail, p.detail,
						overlay, this.zoomLevel)).selected = true;
				localObject1.extras.addElement(localLabel);
			}

			// A zero origin on both axes counts as unset and draws no marker.
			if ((p.originX != 0) || (p.originY != 0)) {
				addPointFeature(p.originX, p.originY, 0, localObject1);
			}

			// The span marker is skipped only when the selected target sits exactly at the span
			// point.
			if ((p.failed)
					&& (
							(!p.selected)
							|| (p.spanX != p.targetX)
							|| (p.spanY != p.targetY)))
				addPointFeature(p.spanX, p.spanY, 1, localObject1);
			// The target icon is index 11 while collapsed and index 0 when expanded.
			if (p.selected) {
				if (!p.expanded) {
					l3 = p.targetX;
					int i4 = p.targetY;
					addPointFeature(l3, i4, 11, localObject1);
				} else {
					addPointFeature(p.targetX, p.targetY, 0, localObject1);
				}
			}

			// zoom-out button
			if (bool && (p.enabled && p.height > RouteTuning.scaleSteps[0] || !p.enabled && p.left > 0)
					|| !bool && !p.dirty && p.left > 0
					|| !bool && p.dirty && (!p.locked && p.left > RouteTuning.minZoomLevel
							|| p.locked && p.left > RouteTuning.defaultZoomLevel)) {
				// Shown while zooming out is still possible: in perspective mode when p.height is
				// above the first scale step (enabled) or p.left is above 0 (not enabled); in flat
				// mode when left is above 0, or, for dirty tasks, above the minimum or default
				// level depending on locked.
				IconShape zoomOut;
				(zoomOut = new IconShape(overlay, 3)).priority = 20;
				zoomOut.values = new int[] { 0, 0 };
				localObject1.extras.addElement(zoomOut);
			}

			// zoom-in button
			if (bool && p.height < RouteTuning.scaleSteps[RouteTuning.scaleSteps.length - 1]
					|| !bool && !p.dirty && !p.visible && p.left < TimedBuffer.THRESHOLDS.length - 1
					|| !bool && p.dirty && p.left < RouteTuning.maxZoomLevel
					|| !bool && p.visible && p.left < RouteTuning.labelZoomLevel) {
				// Shown while zooming in is still possible. The icon sits at the right edge, x =
				// Viewport.defaultWidth. The upper bound depends on the mode: the last scale step,
				// the last threshold index, the maximum level for dirty tasks, or the label level
				// for visible tasks.
				IconShape zoomIn;
				(zoomIn = new IconShape(overlay, 4)).priority = 24;
				zoomIn.values = new int[] { Viewport.defaultWidth, 0 };
				localObject1.extras.addElement(zoomIn);
			}

			if (!p.enabled) {
				// The scale value doubles with each level; for example, left 3 gives 20 << 3 =
				// 160.
				int i3 = 20 << p.left;
				Button localp;
				(localp = new Button(overlay, 20, i3)).focused = p.visible;
				localObject1.extras.addElement(localp);
			}

			if ((p.loaded) && (!bool)) {
				addNearestMarker(p, localObject1, i1);
			}

			// A cancelled task is neither rendered nor allowed to request tiles, but it has
			// already become lastTask.
			if (p.cancelled) {
				return;
			}
			tileRenderer.render(p, localObject1);

			// After rendering, perspective mode requests grid tiles. Flat mode requests tiles with
			// tag 1239 only when collectTileFeatures left the frame dirty.
			if (bool) {
				requestGridTiles(p, localObject1, j, i1);
				return;
			}
			if (localObject1.dirty) {
				long[] al = currentView.firstRegion.expand();
				TileManager.instance.enqueueRequests(al, p.left, 1239);
			}
			return;
		} catch (Exception localException) {
			return;
		}
	}

	/**
	 * Adds icon k at the projected point only when the point is inside currentView and the
	 * projection returns a result.
	 */
	private void addPointFeature(int i, int j, int k, RenderFrame l) {
		{
			int[] arrayOfInt2 = null;
			if (!currentView.isOutside(new int[]{i, j})
					&& (arrayOfInt2 = Projector.project(new int[]{i, j}, 0)) != null) {
				IconShape localObject = null;
				(localObject = new IconShape(overlay, k)).values = arrayOfInt2;
				l.extras.addElement(localObject);
			}
		}
	}

	/**
	 * Flat-like tasks (not enabled and without a ready source) on a complete frame request every
	 * visible tile plus a 5x5 block around each, with duplicates removed. For example, one tile at
	 * (3,4) yields keys for x 1..5 and y 2..6, 25 in all. A dirty frame requests only the visible
	 * tiles. Other tasks request the first region when it is dirty, then the second region only if
	 * both flags are set.
	 */
	private void requestGridTiles(NavState p, RenderFrame l, int level, int tileSize) {
		TileManager localTileManager;
		RangeSet region;
		long[] al;
		if (!p.enabled && (p.source == null || p.source != null && !p.ready)) {
			int[][] ranges = currentView.firstRegion.ranges;
			if (!l.dirty) {
				Hashtable seen = new Hashtable();
				Vector keyList = new Vector();
				for (int row = 0; row < ranges.length; row++) {
					for (int col = ranges[row][0]; col <= ranges[row][1]; col++) {
						int y = currentView.firstRegion.start + row;
						int x = col;
						long key = TileGrid.tileKeyOf(col, y, tileSize);
						Long boxedKey = new Long(key);
						// Hashtable.contains checks values; since each key is stored as its own
						// value, this is equivalent to a key lookup.
						if (!seen.contains(boxedKey)) {
							seen.put(boxedKey, boxedKey);
							keyList.addElement(boxedKey);
						}
						// also request the tiles up to two steps around each visible tile
						for (int dx = -2; dx <= 2; dx++) {
							for (int dy = -2; dy <= 2; dy++) {
								long neighborKey = TileGrid.tileKeyOf(x + dx, y + dy, tileSize);
								Long boxedNeighbor = new Long(neighborKey);
								if (!seen.contains(boxedNeighbor)) {
									seen.put(boxedNeighbor, boxedNeighbor);
									keyList.addElement(boxedNeighbor);
								}
							}
						}
					}
				}
				long[] al1 = new long[keyList.size()];
				for (int k = 0; k < keyList.size(); k++) {
					al1[k] = ((Long) keyList.elementAt(k)).longValue();
				}
				localTileManager = TileManager.instance;
				al = al1;
			} else {
				localTileManager = TileManager.instance;
				region = currentView.firstRegion;
				al = region.expand();
			}
		} else {
			if (cacheEnabled && l.dirty) {
				TileManager.instance.enqueueRequests(currentView.firstRegion.expand(), level, 1234);
			}

			if ((!cacheEnabled) || (!secondaryEnabled)) {
				return;
			}

			localTileManager = TileManager.instance;
			region = currentView.secondRegion;
			al = region.expand();
		}
		localTileManager.enqueueRequests(al, level, 1234);
	}

	/**
	 * Flat camera: the heading is fixed at 0, the camera is centered on the offsets, and the view
	 * is sized from Viewport's defaults at the given level.
	 */
	private void configureView(Projection paramb, int paramInt1, int paramInt2,
			int paramInt3) {
		paramb.setHeading(0);
		paramb.setPosition(paramInt1, paramInt2);
		currentView = new ViewRegion(paramInt1, paramInt2,
				Viewport.defaultWidth, Viewport.defaultHeight, paramInt3);
	}

	/**
	 * Moves the camera back along its heading. The distance is blended between zoom*cos/sin of the
	 * lens-adjusted pitch (current) and zoom*cosPitch/sinPitch (target) by blendWeight tenths. For
	 * example, with current 100, target 160 and weight 5, the distance is 100 + 60*5/10 = 130.
	 */
	private void setupViewport(Projection projection, long longitude, long latitude,
										int height, int zoom, int pitch, int scale) {
		System.currentTimeMillis();
		projection.setHeading(height);
		if (applyOffset) {
			projection.setPosition(longitude, latitude);
			projection.updateTrig();

			long zoomDiff = Projection.cos(projection.pitch - Projector.lens.height);
			long zoomFloor = Projection.sin(projection.pitch - Projector.lens.height);
			long targetZoom = (long) projection.zoom * projection.cosPitch / projection.sinPitch;

			long currentZoom = projection.zoom * zoomDiff / zoomFloor;
			long zoomAdjustment = (targetZoom - currentZoom) * (long) blendWeight / 10L;
			long adjustedZoom = currentZoom + zoomAdjustment;

			long scaledAdjustment = adjustedZoom;
			long pitchOffset = Projection.unfixed(scaledAdjustment * projection.cosScale);
			long heightOffset = scaledAdjustment * projection.sinScale / projection.fixedLatitude;

			projection.setPosition(longitude + pitchOffset, latitude + heightOffset);
		} else {
			projection.setPosition(longitude, latitude);
		}

		// The matrix is computed only after the final position is set, and the ViewRegion is built
		// from that matrix.
		projection.computeMatrix();
		currentView = new ViewRegion(projection, Projector.lens.height, zoom, pitch, scale);
		System.currentTimeMillis();
	}

	/**
	 * Uses the bounding-box area of the shape's points (width times height) as its key. The
	 * parallel vectors of areas (paramVector4) and features (paramVector3) are kept aligned by
	 * inserting into both at the same index. For example, with a 10x4 box (area 40, slack 11 and
	 * 5) and existing areas [30, 100], the scan passes 30 and stops at 100, giving [30, 40, 100].
	 * Kinds 13 and 18 stop earlier, before any entry that is not clearly smaller.
	 */
	private static void insertSorted(Collector feature, Vector childEntries,
			byte kind, Vector paramVector3, Vector paramVector4) {
		int i = Integer.MAX_VALUE;
		int k = Integer.MIN_VALUE;
		int m = Integer.MAX_VALUE;
		int n = Integer.MIN_VALUE;

		for (int j = 0; j < childEntries.size(); j++) {
			int[] arrayOfInt;
			if ((arrayOfInt = (int[]) childEntries.elementAt(j))[1] > n) {
				n = arrayOfInt[1];
			}
			if (arrayOfInt[1] < m) {
				m = arrayOfInt[1];
			}
			if (arrayOfInt[0] > k) {
				k = arrayOfInt[0];
			}
			if (arrayOfInt[0] < i) {
				i = arrayOfInt[0];
			}
		}

		long l1 = (long) k - i;
		long l2 = (long) n - m;
		long l3 = l1 * l2;

		int i2;
		for (i2 = 0; i2 < paramVector4.size(); i2++) {
			long l4 = ((Long) paramVector4.elementAt(i2)).longValue();
			byte b1 = ((Polyline) paramVector3.elementAt(i2)).kind;

			if ((l3 + (k - i + 1) < l4) && (l3 + (n - m + 1) < l4)
					|| (kind == 18) && (l4 + (k - i + 1) >= l3) && (l4 + (n - m + 1) >= l3) && (b1 != 13)
					|| (kind == 13) && (l4 + (k - i + 1) >= l3) && (l4 + (n - m + 1) >= l3)) {
				break;
			}
		}

		paramVector4.insertElementAt(new Long(l3), i2);
		paramVector3.insertElementAt(feature, i2);
	}

	/**
	 * Walks every tile of the view's first region. Missing tiles in flat-like state get outlines.
	 * Area kinds 13, 14, 15 and 18 are sorted by insertSorted into a local list. Kinds up to 6 are
	 * clipped into segments, built at width 120 and inserted by size; other kinds add nothing.
	 * Returns {tiles loaded, segments, segment points, groups, group points}.
	 */
	private int[] collectEdges(ViewRegion view, int paramInt1, Vector paramVector1,
			int paramInt2, Vector paramVector2, NavState parambe) {
		int i = 0;
		int j = 0;
		int k = 0;
		int m = 0;
		int n = 0;
		Vector localVector1 = new Vector();
		Vector localVector2 = new Vector();

		int[][] arrayOfInt1 = view.firstRegion.ranges;
		int i2 = view.firstRegion.start;
		for (int i3 = 0; i3 < arrayOfInt1.length; i3++) {
			for (int i4 = arrayOfInt1[i3][0]; i4 <= arrayOfInt1[i3][1]; i4++) {
				try {
					int i5 = i2 + i3;
					long l;
					Object locali;

					if ((locali = TileManager.getTile(
							l = TileGrid.tileKeyOf(i4, i5, paramInt2),
							paramInt1)) == null) {
						if ((!parambe.enabled)
								&& ((parambe.source == null)
										|| (parambe.source != null) && (!parambe.ready))) {
							addSquareOutline(l, paramInt1, paramInt2, paramVector2);
						}
					} else if (!(locali instanceof TileGrid)) {
						i++;
					} else {
						TileGrid localTileGrid = (TileGrid) locali;
						i++;

						for (int i7 = 0; i7 < localTileGrid.groups.length; i7++) {
							TreeNode localx = localTileGrid.groups[i7];
							j++;
							m += localx.children.size();
							long l1 = TileGrid.tileCenterX(
									localTileGrid.origin,
									localTileGrid.scale, paramInt2);
							long l2 = TileGrid.tileCenterY(
									localTileGrid.origin,
									localTileGrid.scale, paramInt2);

							if ((localx.kind != 14) && (localx.kind != 15)
									&& (localx.kind != 13) && (localx.kind != 18)) {
								if (localx.kind <= 6) {
									scratchList.removeAllElements();
									view.collectSegments(localx, scratchList);

									if (scratchList != null) {
										for (int i8 = 0; i8 < scratchList.size(); i8++) {
											k++;
											TreeNode localObject = (TreeNode) scratchList
													.elementAt(i8);

											n += localObject.children.size();
											insertByKey(paramVector2, buildSegment(
													localObject.children,
													0, false, smoothing,
													120, localObject.kind));
											// In this state, a segment whose label equals
											// p.detail, or whose polyline passes within the
											// tolerance of the offset point, is not dispatched.
											// The first hit claims p.detail. The tolerance is 40
											// for kinds 3 and 4, 60 for kind 2 and 20 otherwise.
											if ((parambe.ready)
													&& (parambe.source == null)
													&& (parambe.enabled)) {
												if ((parambe.detail != null)
														&& (parambe.detail
																.equals(localObject.label)))
													continue;
												int[] arrayOfInt2;
												int i11 = (arrayOfInt2 = new int[] {
														20, 40, 60 })[0];
												if ((localObject.kind != 4)
														&& (localObject.kind != 3)) {
													if (localObject.kind == 2) {
														i11 = arrayOfInt2[2];
													}
												} else {
													i11 = arrayOfInt2[1];
												}
												if (FixedMath.polylineHitsBox(
														localObject.children,
														parambe.offsetX,
														parambe.offsetY,
														i11)) {
													parambe.detail = localObject.label;
													continue;
												}
											}
											if (labelPlacer != null) {
												labelPlacer.dispatch(localObject);
											}
										}
									}
								}
							} else {
								Vector localVector3;
								if ((localVector3 = view.computeRegion(localx,
										(int) l2, (int) l1,
										localTileGrid.format)) != null
										&& (localVector3.size() >= 3)) {
									Collector localaf;
									insertSorted(localaf = buildPolyline(
											localVector3, 0, localx.kind),
											localx.children,
											localx.kind,
											localVector2,
											localVector1);
								}
							}
						}
					}
				} catch (Exception localException) {
					// A failing tile is reported and skipped; the remaining tiles are still
					// processed.
					System.out.println(new StringBuilder()
							.append("---------------> getMapEdges - exc: ")
							.append(localException.getMessage()).toString());
				}
			}
		}

		// Each area shape is inserted at the front, so the areas end up ahead of the segments in
		// reverse of their sorted order.
		for (int i8 = 0; i8 < localVector2.size(); i8++) {
			paramVector2.insertElementAt(localVector2.elementAt(i8), 0);
		}

		return new int[] { i, k, n, j, m };
	}

	/**
	 * Builds the perspective shape list and sets the frame's dirty flag. The flag is cleared only
	 * when every tile in the region is loaded; for example, ranges {2,4} and {1,4} cover 3 + 4 = 7
	 * tiles, so all 7 must be loaded. When nothing is loaded, a ready task with a source reuses
	 * lastIndex's level, and the frame stays dirty.
	 */
	private Vector collectLabels(int paramInt1, RenderFrame paramaq, int paramInt2,
			NavState parambe) {
		Vector localVector1 = new Vector();
		Vector localVector2 = new Vector();
		int i = 0;

		int[] counts;
		int j = (counts = collectEdges(currentView, paramInt1, localVector2,
				paramInt2, localVector1, parambe))[0];
		paramaq.dirty = true;
		if (j == 0) {
			// nothing loaded yet: fall back to the last level that had data
			if ((this.lastIndex != -1) && (parambe.ready) && (parambe.source != null)) {
				int size = TileGrid.scales[this.lastIndex];
				collectEdges(new ViewRegion(Projector.camera,
						Projector.lens.height, this.lastIndex, size,
						paramInt1), this.lastIndex, localVector2, size,
						localVector1, parambe);
			}
		} else {
			int[][] ranges = currentView.firstRegion.ranges;
			this.lastIndex = paramInt1;
			int total = 0;
			for (int k = 0; k < ranges.length; k++) {
				total += ranges[k][1] - ranges[k][0] + 1;
			}
			if (j == total) {
				paramaq.dirty = false;
			}
		}

		return localVector1;
	}

	/**
	 * Clips each route part against the view, dispatches every part that yields pieces to the
	 * label placer, joins pieces and builds each remaining piece as a closed segment of width 301.
	 * Returns null only for null input.
	 */
	private Vector buildPaths(Vector paramVector1, boolean smooth, int paramInt3) {
		if (paramVector1 == null) {
			return null;
		}

		scratchList.removeAllElements();

		for (int j = 0; j < paramVector1.size(); j++) {
			RouteData localf;
			Vector localVector1;
			if ((localf = (RouteData) paramVector1.elementAt(j)) != null
					&& (localVector1 = currentView.clipPolyline(localf)) != null) {
				for (int k = 0; k < localVector1.size(); k++) {
					scratchList.addElement(localVector1.elementAt(k));
				}

				if (labelPlacer != null) {
					labelPlacer.dispatch(localf);
				}
			}
		}

		if (scratchList.size() > 0) {
			// join pieces that continue the first one
			Vector localVector1 = (Vector) scratchList.elementAt(0);
			for (int j = 1; j < scratchList.size(); j++) {
				Vector localVector2 = (Vector) scratchList.elementAt(j);

				int[] arrayOfInt1 = (int[]) localVector1.lastElement();
				int[] arrayOfInt2 = (int[]) localVector2.firstElement();

				// Joining uses a tolerance below 3 on both axes. For example, an end at (10,10)
				// and a start at (12,8) join, and the duplicate first point is skipped. The j--
				// keeps the scan on the piece that moved into the removed slot.
				if ((Math.abs(arrayOfInt1[0] - arrayOfInt2[0]) < 3)
						&& (Math.abs(arrayOfInt1[1] - arrayOfInt2[1]) < 3)) {
					for (int k = 1; k < localVector2.size(); k++) {
						localVector1.addElement(localVector2
								.elementAt(k));
					}

					localVector2.removeAllElements();
					scratchList.removeElementAt(j--);
				}
			}
		}

		Vector localVector1 = new Vector();

		for (int j = 0; j < scratchList.size(); j++) {
			localVector1.addElement(buildSegment(
					(Vector) scratchList.elementAt(j), 0, true, smooth,
					301, (byte) 0));
		}

		return localVector1;
	}

	/**
	 * Three label and shape types are kept only when they are inside currentView. RouteLine and
	 * ChoiceItem are always kept. Each of these gets its bounds updated and is inserted ordered by
	 * size. Slot entries are appended unordered with the overlay attached. Anything else, and any
	 * item that throws, is dropped.
	 */
	private Vector filterFeatures(Vector paramVector) {
		Vector localVector = new Vector();
		for (int i = 0; (paramVector != null) && (i < paramVector.size()); i++) {
			try {
				Object localObject;

				if ((localObject = paramVector.elementAt(i)) instanceof RotatedLabelLayout) {
					RotatedLabelLayout localgl;
					if (!(localgl = (RotatedLabelLayout) localObject).isOutside(currentView)) {
						localgl.updateBounds();
						insertFeature(localVector, localgl);
					}
				} else if (localObject instanceof LabelShape) {
					LabelShape localar;
					if (!(localar = (LabelShape) localObject).isOutside(currentView)) {
						localar.updateBounds();

						insertFeature(localVector, localar);
					}
				} else if (localObject instanceof RouteLine) {
					RouteLine localdw;
					(localdw = (RouteLine) localObject).updateBounds();

					insertFeature(localVector, localdw);
				} else if (localObject instanceof ChoiceItem) {
					ChoiceItem localfz;
					(localfz = (ChoiceItem) localObject).updateBounds();

					insertFeature(localVector, localfz);
				} else if (localObject instanceof TriangleShape) {
					TriangleShape localfo;
					if (!(localfo = (TriangleShape) localObject).isOutside(currentView)) {
						localfo.updateBounds();

						insertFeature(localVector, localfo);
					}
				} else if (localObject instanceof Slot) {
					localVector.addElement(localObject);
					((Slot) localObject).dispatcher = overlay;
				}
			} catch (Exception localException) {
			}
		}
		return localVector;
	}

	/**
	 * Inserts after every entry whose size is at least the new one, giving descending order with
	 * ties kept in arrival order. For example, sizes [9,5,5,2] with a new 5 insert at index 3.
	 */
	private static void insertFeature(Vector list, Collector feature) {
		try {
			int i;
			for (i = 0; i < list.size()
					&& ((Collector) list.elementAt(i)).size() >= feature.size(); i++) {
			}

			list.insertElementAt(feature, i);
		} catch (Exception localException) {
			System.out.println(new StringBuilder()
					.append("NavMap - insertNewFeature, exc: ")
					.append(localException.getMessage()).toString());
		}
	}

	/**
	 * Removes consecutive duplicate points from the caller's vector in place. Without smoothing,
	 * it projects the points into a factory PathShape. With smoothing, the vertices are split into
	 * start and end pairs in pathBuffer and projected into a pooled Bucket.
	 */
	private Collector buildSegment(Vector paramVector, int paramInt,
			boolean closed, boolean smooth, int width, byte kind) {
		for (int i = 1; i < paramVector.size(); i++) {
			int[] arrayOfInt1 = (int[]) paramVector.elementAt(i - 1);
			int[] arrayOfInt2 = (int[]) paramVector.elementAt(i);

			if ((arrayOfInt1[0] == arrayOfInt2[0])
					&& (arrayOfInt1[1] == arrayOfInt2[1])) {
				paramVector.removeElementAt(i--);
			}
		}

		if (smooth) {
			int k = RouteTuning.lineWidthFor(kind, width);

			if (!Projector.ready) {
				// Shifts bind looser than +, so this is k << (2 + left) >> 4; for example, k = 8
				// and left 3 give 256 >> 4 = 16.
				k = k << 2 + currentTask.left >> 4;
			}

			pathBuffer.removeAllElements();
			ViewRegion.splitSegments(paramVector, k, pathBuffer);

			Bucket localaf1;
			(localaf1 = ObjectPool.takeBucket(pathBuffer.size())).dirty = closed;

			localaf1.state = kind;

			// Buckets with 3 or fewer split points stay empty. In each pair, an end that fails to
			// project also removes its start, so listeners and pending stay paired.
			if (pathBuffer.size() > 3) {
				for (int m = 0; 2 * m + 1 < pathBuffer.size(); m++) {
					int[] arrayOfInt3 = ObjectPool.takeIntArray();
					if (Projector.projectInto((int[]) paramVector.elementAt(m),
							paramInt, arrayOfInt3)) {
						localaf1.items.addElement(arrayOfInt3);
					} else {
						ObjectPool.releaseIntArray();
					}

					int[] segmentStart = (int[]) pathBuffer.elementAt(2 * m);
					int[] arrayOfInt4 = ObjectPool.takeIntArray();

					if (Projector.projectInto(segmentStart, paramInt, arrayOfInt4)) {
						localaf1.listeners.addElement(arrayOfInt4);
						int[] arrayOfInt5 = ObjectPool.takeIntArray();
						int[] segmentEnd = (int[]) pathBuffer
								.elementAt(2 * m + 1);

						if (Projector.projectInto(segmentEnd, paramInt,
								arrayOfInt5)) {
							localaf1.pending.addElement(arrayOfInt5);
						} else {
							ObjectPool.releaseIntArray();
							localaf1.listeners
									.removeElementAt(localaf1.listeners
											.size() - 1);
						}
					}
				}
			}
			return localaf1;
		}

		PathShape localShape = featureFactory.createPathShape(width, kind);
		for (int i = 0; i < paramVector.size(); i++) {
			int[] arrayOfInt2 = ObjectPool.takeIntArray();
			if (Projector.projectInto(
					(int[]) paramVector.elementAt(i), paramInt,
					arrayOfInt2)) {
				localShape.points.addElement(arrayOfInt2);
			} else {
				ObjectPool.releaseIntArray();
			}
		}

		return localShape;
	}

	/**
	 * Removes consecutive duplicate points, then projects the rest into a factory Polyline. A
	 * point that fails projection is left out, and its pooled array is released.
	 */
	private Collector buildPolyline(Vector paramVector, int paramInt,
			byte kind) {
		for (int i = 1; i < paramVector.size(); i++) {
			int[] arrayOfInt1 = (int[]) paramVector.elementAt(i - 1);
			int[] arrayOfInt2 = (int[]) paramVector.elementAt(i);

			if ((arrayOfInt1[0] == arrayOfInt2[0])
					&& (arrayOfInt1[1] == arrayOfInt2[1])) {
				paramVector.removeElementAt(i--);
			}
		}

		Polyline localq = featureFactory.createPolyline(kind);

		for (int localIndex = 0; localIndex < paramVector.size(); localIndex++) {
			int[] m = ObjectPool.takeIntArray();
			if (Projector.projectInto((int[]) paramVector.elementAt(localIndex),
					paramInt, m)) {
				localq.points.addElement(m);
			} else {
				ObjectPool.releaseIntArray();
			}
		}
		return localq;
	}

	/**
	 * Outlines one tile as a quad with corners at the center plus or minus half the size, going
	 * around. For example, center (100,200) with size 50 gives (75,175), (75,225), (125,225),
	 * (125,175). The quad is inserted at the front of the list.
	 */
	private void addSquareOutline(long paramLong, int paramInt1, int paramInt2,
			Vector localVector) {
		int i = (int) TileGrid.tileCenterX(paramLong, paramInt1, paramInt2);
		int j = (int) TileGrid.tileCenterY(paramLong, paramInt1, paramInt2);

		int[] k = ObjectPool.takeIntArray();
		int[] m = ObjectPool.takeIntArray();
		int[] n = ObjectPool.takeIntArray();
		int[] i1 = ObjectPool.takeIntArray();

		k[0] = (i - paramInt2 / 2);
		k[1] = (j - paramInt2 / 2);
		m[0] = (i - paramInt2 / 2);
		m[1] = (j + paramInt2 / 2);
		n[0] = (i + paramInt2 / 2);
		n[1] = (j + paramInt2 / 2);
		i1[0] = (i + paramInt2 / 2);
		i1[1] = (j - paramInt2 / 2);

		int[] i2 = ObjectPool.takeIntArray();
		int[] i3 = ObjectPool.takeIntArray();
		int[] i4 = ObjectPool.takeIntArray();
		int[] i5 = ObjectPool.takeIntArray();

		Projector.projectInto(k, 0, i2);
		Projector.projectInto(m, 0, i3);
		Projector.projectInto(n, 0, i4);
		Projector.projectInto(i1, 0, i5);

		Quad locali;
		(locali = featureFactory.createQuad()).corners[0][0] = i2[0];
		locali.corners[0][1] = i2[1];
		locali.corners[1][0] = i3[0];
		locali.corners[1][1] = i3[1];
		locali.corners[2][0] = i4[0];
		locali.corners[2][1] = i4[1];
		locali.corners[3][0] = i5[0];
		locali.corners[3][1] = i5[1];

		localVector.insertElementAt(locali, 0);

		// return the eight pooled arrays taken above
		for (int i6 = 0; i6 < 8; i6++) {
			// Eight releases match the four source and four projected arrays taken above.
			ObjectPool.releaseIntArray();
		}
	}

	/**
	 * Keeps the list ascending by size; an equal size is inserted at the matching index, and an
	 * empty list gives position 0. For example, sizes [2,5,9] with key 7: mid 1 (5) moves low to
	 * 2, then mid 2 (9) keeps position 2, giving [2,5,7,9].
	 */
	private static void insertByKey(Vector list, Collector feature) {
		// binary search for the insertion point, ascending by size
		int low = 0;
		int high = list.size() - 1;
		int key = feature.size();
		int position = 0;
		while (low <= high) {
			// + binds tighter than >>, so this halves low + high.
			int mid = low + high >> 1;
			int midKey = ((Collector) list.elementAt(mid)).size();
			if (key == midKey) {
				position = mid;
				break;
			}
			if (key > midKey) {
				low = mid + 1;
				position = low;
			} else {
				high = mid - 1;
				position = mid;
			}
		}
		list.insertElementAt(feature, position);
	}

	/**
	 * Flat mode tile buffers and traffic marker. Every region tile present in the store is counted
	 * (i2), and tiles with bytes (i1) are placed at their top-left screen position in pending. The
	 * nearest TrafficEvent to the offsets is tracked by squared distance, in long because
	 * differences of 50000 already square past the int range. Tiles with empty bytes are counted
	 * in i3.
	 */
	private void addNearestMarker(NavState p, RenderFrame l, int i) {
		int i1 = 0;
		int i2 = 0;
		int i3 = 0;
		int level = this.zoomLevel;
		long[] al = currentView.firstRegion.expand();
		long nearestDistance = Long.MAX_VALUE;
		TrafficEvent nearest = null;
		for (int i4 = 0; i4 < al.length; i4++) {
			Long key = new Long(TileGrid.offsetKey(al[i4], level));
			if (TileManager.tileStore.contains(key)) {
				i2++;
				TileData localObject3;
				if ((localObject3 = TileManager.getTimed(al[i4], level)) != null) {
					if (localObject3.bytes != null && localObject3.bytes.length != 0) {
						i1++;
						int[] arrayOfInt1 = new int[] {
								(int) TileGrid.tileCenterX(al[i4], level, i) + i / 2,
								(int) TileGrid.tileCenterY(al[i4], level, i) + i / 2 };
						int[] arrayOfInt2 = new int[] {
								(int) TileGrid.tileCenterX(al[i4], level, i) - i / 2,
								(int) TileGrid.tileCenterY(al[i4], level, i) - i / 2 };
						int[] projected1 = Projector.project(arrayOfInt1, 0);
						int[] projected2 = Projector.project(arrayOfInt2, 0);

						TimedBuffer localfg1;
						(localfg1 = new TimedBuffer()).data = localObject3.bytes;
						localfg1.count = Math.min(projected1[0], projected2[0]);
						localfg1.flags = Math.min(projected1[1], projected2[1]);
						l.pending.addElement(localfg1);

						if (localObject3.entries != null && !p.visible) {
							for (int k1 = 0; k1 < localObject3.entries.size(); k1++) {
								TrafficEvent localfk;
								long distance;
								if ((distance = ((long) (localfk = (TrafficEvent) localObject3.entries
										.elementAt(k1)).latitude - p.offsetX)
										* ((long) localfk.latitude - p.offsetX)
										+ ((long) localfk.longitude - p.offsetY)
										* ((long) localfk.longitude - p.offsetY)) < nearestDistance) {
									nearestDistance = distance;
									nearest = localfk;
								}
							}
						}
					} else {
						i3++;
					}
				}
			}
		}

		if ((nearest != null) && (!p.visible)) {
			long l4 = 15L;

			// The marker threshold is half the square of 15 << level; for example, level 2 gives
			// 60*60/2 = 1800, about 42 units. The marker replaces the first index-1 icon with a
			// Slot placed 10 units above the event.
			if (nearestDistance < (l4 << level) * (l4 << level) / 2L) {
				for (int k = 0; k < l.extras.size(); k++) {
					IconShape localga;
					if ((l.extras.elementAt(k) instanceof IconShape)
							&& (localga = (IconShape) l.extras.elementAt(k)).index == 1) {
						l.extras.removeElementAt(k);
						break;
					}
				}
				Slot localee;
				(localee = new Slot()).state = Slot.STATE_OFF;
				localee.value = 1;
				localee.label = nearest.typeName();

				int[] k1 = Projector.project(new int[] { nearest.latitude, nearest.longitude }, 0);
				localee.index = k1[0];
				localee.count = k1[1] - 10;

				localee.dispatcher = overlay;
				l.extras.addElement(localee);
			}
		}

		if (i1 != 0) {
			l.readOnly = true;
		}

		// Tile rules apply only when every key was in the store. Tiles are requested again with
		// tag 1242 when some timed lookup returned nothing, and the frame is closed when every
		// tile's data was empty.
		if (i2 == al.length) {
			if (i2 != i1 + i3) {
				TileManager.instance.enqueueRequests(al, level, 1242);
			}
			if (i3 == al.length) {
				l.closed = true;
			}
		}
	}
}
