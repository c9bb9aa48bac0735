/*
 * Connects a BatchSender request to a screen and the map canvas. Records handed to handle or
 * onRecords are queued on the BatchSender. When a reply comes back with status 0, onFailure walks
 * the sender's pendingEntries alongside pendingTypes, stores each entry in TileManager according
 * to its type code, and sends the screen one code for each kind of entry it saw. onStateChanged
 * turns frame flags into screen codes before updating MapCanvas. The constructor only passes the
 * screen to the superclass, so no screen codes are sent until setListener is called.
 */
package unnamed;

import java.util.Vector;

public final class DataListener extends ResponseHandler implements MapRenderer {
	private BatchSender dataSource;
	private BaseScreen screen;

	public DataListener(BaseScreen screen) {
		super(screen);
		this.dataSource = new BatchSender(this, AppInfo.getInstance());
	}

	/**
	 * Exactly one of 1001 or 1000 is sent, depending on dirty; closed and readOnly can each add a
	 * further code. MapCanvas is updated even when no screen is attached.
	 */
	public final void onStateChanged(NavState state, RenderFrame batch) {
		if (this.screen != null) {
			if (batch.dirty) {
				this.screen.onChildResult(this, 1001);
			} else {
				this.screen.onChildResult(this, 1000);
			}

			if (batch.closed) {
				this.screen.onChildResult(this, 1008);
			}

			if (batch.readOnly) {
				this.screen.onChildResult(this, 1009);
			}
		}

		MapCanvas.getInstance().update(state, batch);
	}

	public final void render(NavState state, RenderFrame frame) {
		onStateChanged(state, frame);
	}

	public final void handle(Vector records, int type) {
		onRecords(records, type);
	}

	public final void onRecords(Vector records, int type) {
		this.dataSource.enqueueAll(records);
	}

	/**
	 * Only status 0 does any work; every other status returns without notifying anyone.
	 */
	public final void onFailure(TxNode response, int status) {
		if (0 == status) {
			try {
				// pendingEntries and pendingTypes are read in parallel by index, so they must stay
				// the same length. Type 1239 is cast to TimedBuffer, 1242 to TileData, and every
				// other code to TileGrid.
				if (this.dataSource.pendingEntries != null
						&& this.dataSource.pendingEntries.size() != 0) {
					boolean gotTiles = false;
					boolean gotAlternateTiles = false;
					boolean gotTileData = false;
					boolean gotBuffers = false;

					for (int index = 0; index < this.dataSource.pendingEntries
							.size(); ++index) {
						int type;
						if ((type = ((Integer) this.dataSource.pendingTypes
								.elementAt(index)).intValue()) == 1239) {
							TileManager
									.saveTileData((TimedBuffer) this.dataSource.pendingEntries
											.elementAt(index));
							gotBuffers = true;
						} else if (type == 1242) {
							TileManager
									.putTimed((TileData) this.dataSource.pendingEntries
											.elementAt(index));
							gotTileData = true;
						} else {
							TileGrid grid = (TileGrid) this.dataSource.pendingEntries
									.elementAt(index);
							// Only 1235 goes to the alternate cache; any other grid code, for
							// example 1234, goes to the main one.
							boolean isAlternate = type == 1235;
							if (isAlternate) {
								gotAlternateTiles = true;
							} else {
								gotTiles = true;
							}

							TileManager.cacheTile(grid, isAlternate);
						}
					}

					// Codes are sent once per kind, not once per entry: three grids plus one
					// buffer send 1005 once and 1002 once.
					if (this.screen != null) {
						if (gotTileData) {
							this.screen.onChildResult(this, 1007);
						}

						if (gotBuffers) {
							this.screen.onChildResult(this, 1005);
						}

						if (gotTiles) {
							this.screen.onChildResult(this, 1002);
						}

						if (gotAlternateTiles) {
							this.screen.onChildResult(this, 1003);
						}
					}
					return;
				}

				// Reached only when nothing was pending, which is reported as 1004.
				if (this.screen != null) {
					this.screen.onChildResult(this, 1004);
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Always returns 0 and notifies the screen with 1006 when one is attached.
	 */
	public final long onRequestError(TxNode response, int status) {
		if (this.screen != null) {
			this.screen.onChildResult(this, 1006);
		}

		return 0L;
	}

	public final void setListener(BaseScreen screen) {
		this.screen = screen;
	}

	/**
	 * Hands any queued records off through the sender's drainQueue.
	 */
	public final void release() {
		this.dataSource.drainQueue();
	}
}
