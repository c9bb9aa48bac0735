/*
 * A table-style list screen on GameCanvas. buildItems lays out column labels, header and footer
 * labels, the row container and two scroll arrows on the soft-key layer. createMenu moves the
 * yellow selection bar and scrolls the rows to keep it in view. Subclasses fill labels,
 * itemHeights, cells, selectable and related fields before building. labels and itemHeights must
 * have the same length, and cells is indexed by row and then by column, with at least as many
 * columns as selectable. keyPressed tries open panels and menus, back and OK before it moves the
 * selection.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class PagedListScreen extends GameCanvas {

	public ScrollingLabel[] headerItems = null;
	public ScrollingLabel[] footerItems = null;
	public ContainerWidget itemList = null;
	/**
	 * Indexed [row][column]. Only columns marked in selectable are recoloured when the selection
	 * moves.
	 */
	public ScrollingLabel[][] cells = (ScrollingLabel[][]) null;
	public boolean[] selectable = null;
	/**
	 * dividers[i] draws a vertical line after column i.
	 */
	public boolean[] dividers = null;
	/**
	 * Each entry is a column width. It is the width in setBounds and advances the x position in
	 * buildItems and paintContent.
	 */
	public int[] itemHeights = null;
	public String[] labels = null;
	public int headerHeight = 0;
	public int rowHeight = 0;
	public int footerHeight = 0;
	private ScrollingLabel upArrow;
	private ScrollingLabel downArrow;
	/**
	 * -1 means nothing is selected, so the first createMenu call always applies.
	 */
	public int selectedIndex = -1;
	public int initialIndex = 0;
	/**
	 * When false, both scroll arrows stay disabled.
	 */
	public boolean scrollable = false;

	public PagedListScreen() {
		this(0);
	}

	public PagedListScreen(int startIndex) {
		super(true, false);
		upArrow = new ScrollingLabel(ImageCache.loadResource(Config.resources.upArrowIcon));
		// Both arrows start disabled until createMenu sets them from the scroll offset.
		upArrow.setEnabled(false);
		downArrow = new ScrollingLabel(ImageCache.loadResource(Config.resources.downArrowIcon));
		downArrow.setEnabled(false);
		setCommandListener(this);
		initialIndex = startIndex;
	}

	/**
	 * Builds the screen: subclasses set the header, row and footer fields and
	 * the rows of {@link #itemList}, then call {@link #buildItems()}; a list
	 * whose fields are already set only needs that.
	 */
	public void buildRows() {
		buildItems();
	}

	/**
	 * Opens the popup of the selected row. The base list has none;
	 * subclasses whose rows have details override it.
	 */
	public void openMenu() {
	}

	public final void buildItems() {
		ContainerWidget panel = super.softKeyLayer;
		super.drawBackground = true;
		setBackgroundColor(Config.settings.backgroundColor);
		int pos = 0;
		// Column labels are placed left to right: widths 40 and 60 put them at x 0 and 40.
		for (int i = 0; i < labels.length; i++) {
			ScrollingLabel lbl = new ScrollingLabel(labels[i]);
			lbl.setBounds(pos, headerHeight, itemHeights[i], rowHeight);
			lbl.backgroundColor = 0x1351c8;
			lbl.alignment = 2;
			lbl.disabledTextColor = 0xffffff;
			panel.addChild(lbl);
			pos += itemHeights[i];
		}
		// headerItems is used without a null check, so it must be set, even if empty.
		for (int i = 0; i < headerItems.length; i++) {
			ScrollingLabel lbl = headerItems[i];
			lbl.backgroundColor = 0x3497;
			lbl.disabledTextColor = 0xffffff;
			panel.addChild(lbl);
		}
		if (footerItems != null && footerHeight > 0) {
			for (int i = 0; i < footerItems.length; i++) {
				ScrollingLabel lbl = footerItems[i];
				lbl.alignment = 0;
				lbl.setLayer(Config.settings.footerLayer);
				// The footer is pinned to the bottom of the screen.
				lbl.y = Config.settings.screenHeight - footerHeight;
				lbl.height = footerHeight;
				panel.addChild(lbl);
			}
		}
		if (itemList != null) {
			panel.addChild(itemList);
			// The list must be added before createMenu, which reads its height and scroll offset.
			createMenu(initialIndex);
		}
		upArrow.x = panel.width - upArrow.width;
		// The up arrow sits at the right edge just above the first row; the down arrow sits at the
		// bottom of the panel.
		upArrow.y = headerHeight + rowHeight - upArrow.height - 1;
		panel.addChild(upArrow);
		downArrow.x = panel.width - upArrow.width;
		downArrow.y = panel.height - upArrow.height;
		panel.addChild(downArrow);
		setLeftCommandId(2);
	}

	public final void createMenu(final int index) {
		int newIndex;
		// Re-selecting the current row does nothing.
		if (index != selectedIndex) {
			for (int i = 0; i < selectable.length; i++) {
				if (selectable[i]) {
					// The bounds checks let -1 or an out-of-range index pass without recolouring
					// anything.
					if (index >= 0 && index < cells.length) {
						cells[index][i].backgroundColor = 0xfbf23d;
					}
					if (selectedIndex >= 0 && selectedIndex < cells.length) {
						cells[selectedIndex][i].backgroundColor = 0xffffff;
					}
				}
			}
			selectedIndex = index;
			int alignOffset = itemList.scrollOffset;
			// With rowHeight 20, list height 100 and offset 0, selecting row 5 gives 120 > 100, so
			// the offset becomes 20. Selecting row 0 at offset 20 resets it to 0.
			if (rowHeight * (selectedIndex + 1) - alignOffset > itemList.height) {
				newIndex = rowHeight * (selectedIndex + 1) - itemList.height;
				alignOffset = newIndex;
			} else if (alignOffset > rowHeight * selectedIndex) {
				newIndex = rowHeight * selectedIndex;
				alignOffset = newIndex;
			}
			itemList.scrollOffset = alignOffset;
			upArrow.setEnabled(scrollable && alignOffset > 0);
			// The down arrow stays lit while rows remain below. With 8 rows at offset 20, 160 - 20
			// = 140 > 100.
			downArrow.setEnabled(scrollable && itemList.height < rowHeight * cells.length - alignOffset);
		}
	}

	public final void paintContent(final Graphics g) {
		super.paintContent(g);
		g.setColor(0);
		if (headerItems != null && headerHeight > 0) {
			g.drawLine(0, headerHeight, getWidth(), headerHeight);
		}
		if (itemList != null) {
			g.translate(0, itemList.y);
			int xOffset = 0;
			// Lines go only between columns: the loop stops before the last width.
			for (int i = 0; i < itemHeights.length - 1; i++) {
				xOffset += itemHeights[i];
				if (dividers != null && dividers[i]) {
					g.drawLine(xOffset, 0, xOffset, itemList.height);
				}
			}
			g.translate(0, -itemList.y);
		}
		if (footerItems != null && footerHeight > 0) {
			int footerY = Config.settings.screenHeight - footerHeight;
			g.drawLine(0, footerY, getWidth(), footerY);
		}
		// Overlays are painted last so they sit on top of the lines.
		super.paintOverlays(g);
	}

	public final void pause() {
		super.pause();
	}

	public void stop() {
		super.stop();
	}

	public void resume() {
		super.resume();
		if (super.listener != null) {
			// On resume the listener receives 38.
			super.listener.onRecord(this, 38);
		}
	}

	public final void showDefaultDialog() {
		super.showDialogById(0);
	}

	public final void closeDialog() {
		super.closeDialog();
	}

	public final void setDialogStyle(final int style) {
	}

	public void keyRepeated(final int key) {
		// Held soft, OK and back keys do not repeat; any other key repeats as a fresh press, so
		// holding up or down keeps scrolling.
		if (key != Config.settings.leftSoftKey && key != Config.settings.rightSoftKey
			&& key != Config.settings.okKey && key != Config.settings.backKey) {
			keyPressed(key);
		}
	}

	public void commandAction(final Command cmd, final Displayable s) {
		// Soft-key commands go straight to the canvas handler, which bypasses the soft-key filter
		// in keyPressed below.
		if (cmd == super.leftCommand) {
			super.keyPressed(Config.settings.leftSoftKey);
		} else if (cmd == super.rightCommand) {
			super.keyPressed(Config.settings.rightSoftKey);
		} else {
			super.commandAction(cmd, s);
		}
	}

	public void keyPressed(int keyCode) {
		if (keyCode == Config.settings.leftSoftKey || keyCode == Config.settings.rightSoftKey) {
			return;
		}
		if (listPanel != null && listPanel.enabled && listPanel.handlesKey(keyCode)) {
			return; // an open panel (AVOID's "How to reroute?") takes its keys, as GameCanvas.keyPressed hands them
		}
		if (keyCode == Config.settings.backKey) {
			super.listener.onRecord(this, -116);
			return;
		}
		// Only negative key codes are turned into game actions; a positive code gives -1 and moves
		// nothing.
		int action = keyCode >= 0 ? -1 : ((Canvas) this).getGameAction(keyCode);
		if (currentMenu != null && ((Widget) currentMenu).enabled
			&& super.currentMenu.handlesKey(keyCode)) {
			return;
		}
		if (Config.isCommandsShown && popup != null && popup.enabled && popup.handlesKey(keyCode)) {
			return; // an open soft-key menu (VIEW) takes its keys before the rows, as GameCanvas.keyPressed hands them
		}
		// OK reports 4 to the listener unless the canvas is locked.
		if (keyCode == Config.settings.okKey && !super.locked) {
			super.listener.onRecord(this, 4);
			return;
		}
		super.keyPressed(keyCode);
		// If the canvas handler left the screen locked, the selection stays put.
		if (super.locked) {
			return;
		}
		// Game actions 1 and 6 are the MIDP up and down actions. The new index is clamped to the
		// range 0 to cells.length - 1.
		if (action == 1) {
			createMenu(Math.max(0, selectedIndex - 1));
			itemList.repaint2();
		} else if (action == 6) {
			createMenu(Math.min(cells.length - 1, selectedIndex + 1));
			itemList.repaint2();
		}
	}
}
