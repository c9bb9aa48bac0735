/*
 * Drop-down list of suggestions shown under a TextInput. setLines rebuilds the ScrollingLabel
 * children from strings. The panel grows by one row per line up to five rows and then adds a
 * ScrollBar for the rest. handlesKey moves the selection with direction keys and copies the
 * selected text into the input as it moves; confirm keeps that text, while cancel, or moving past
 * either end of an editable panel, closes the list. onShow saves the input's text and onHide puts
 * it back unless the user confirmed, so the two calls must be paired.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MessagePanel extends ContainerWidget {
	/**
	 * Running y position where the next row is placed; once rows are added it also serves as the
	 * total content height used for scroll proportions.
	 */
	private int yOffset;
	private boolean needsScroll;
	public ScrollBar scrollBar;
	public TextInput input;
	public boolean visible2;
	public String savedText;
	private boolean userEdited;
	public int savedCursor;
	public boolean pinned;
	public boolean editable;
	private int visibleRows;
	private int lastBase;
	public int focusIndex;
	/** Whether the panel widens to the left for a long suggestion, as the screens set it. */
	public boolean autoScroll;

	public MessagePanel() {
		this.yOffset = 2;
		this.needsScroll = false;
		this.scrollBar = null;
		this.userEdited = false;
		this.editable = false;
		this.visibleRows = 15;
		this.visible2 = true;
		this.pinned = false;
		this.lastBase = 0;
		this.focusIndex = -1;
	}

	public final boolean hasFocus() {
		return super.active;
	}

	public final boolean handlesKey(int key) {
		boolean result;
		if (super.enabled && super.active) {

			// Setting userEdited before onHide stops onHide from restoring the saved text over the
			// confirmed choice. The display listener is then told with -101.
			if (key == Config.settings.keyConfirm && this.selectedIndex != -1) {
				this.userEdited = true;
				String text;
				ScrollingLabel item;
				if ((item = (ScrollingLabel) this.getSelectedChild()) != null) {
					text = item.text;
					if (this.input != null) {
						this.input.setText(text);

						this.onHide();
						super.scrollOffset = 0;

						this.input.dirty = false;
						this.input.update(true, false, this.input.getText());

						if (null != super.display.listener) {

							super.display.listener
									.onRecord(super.display, -101);
						}
					}
				}
				return true;
			}

			// Cancel is always consumed; on an editable panel, onHide puts back the text the user
			// had typed.
			if (key == Config.settings.keyCancel) {
				if (this.input != null && this.editable) {
					this.onHide();
					super.active = false;
					super.scrollOffset = 0;
					this.repaint2();
				}
				return true;
			}

			// Keys '0' to '9' never move the selection, even if indexOf2 maps them to a direction,
			// so typing digits still reaches the input.
			final boolean ispNumber = key >= '0' && key <= '9';
			int dir = indexOf2(key);
			if (dir == 1 && !ispNumber) {
				ScrollingLabel item;
				if ((item = (ScrollingLabel) this.getSelectedChild()) != null
						&& this.selectedIndex != 0) {
					item.stopScrolling();
				}
				if (super.selectPrevious()) {
					item = (ScrollingLabel) this.getSelectedChild();

					item.startScrolling();
					// Scrolls only when the new item's top is above the view. The scroll bar track
					// is moved in proportion to scrollOffset over the content height.
					if (item.y < super.scrollOffset) {
						super.scrollOffset = item.y;
						if (this.scrollBar != null) {
							this.scrollBar.trackOffset = (this.scrollBar.height - (this.scrollBar.width << 1))
									* super.scrollOffset / this.yOffset;
						}
					}

					if (null != item && null != this.input) {
						this.input.setText(item.text);
					}
					this.repaint2();
				} else {
					// At the first row, selectPrevious fails and an editable panel gives focus
					// back to the input.
					if (this.editable) {
						this.onHide();
						super.active = false;
						this.repaint2();
					}
				}

			} else if (dir == 6 && !ispNumber) {
				ScrollingLabel item;
				if ((item = (ScrollingLabel) this.getSelectedChild()) != null
						&& this.selectedIndex != super.children.size() - 1) {
					item.stopScrolling();
				}
				if (super.selectNext()) {
					item = (ScrollingLabel) this.getSelectedChild();
					item.startScrolling();
					// Scrolls just enough to show the item's bottom: for item.y 60, item height
					// 20, panel height 64 and offset 0, 80 > 64 gives an offset of 16.
					if (item.y + item.height > super.height
							+ super.scrollOffset) {
						super.scrollOffset = item.y + item.height
								- super.height;
						if (this.scrollBar != null) {
							this.scrollBar.trackOffset = (this.scrollBar.height - (this.scrollBar.width << 1))
									* super.scrollOffset
									/ this.yOffset
									+ 1;
						}
					}
					if (null != item && null != this.input)
						this.input.setText(item.text);
					this.repaint2();
				} else if (this.editable) {
					// past the last suggestion: the typed text again, and the row below the field
					this.onHide();
					super.enabled = false;
					this.repaint2();
					return false;
				}
				// An empty list does not consume the down key.
				if (super.children.size() == 0) {
					return false;

				}
			}
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	public final boolean handlesPointer(int n) {
		return true;
	}

	public final void paint(Graphics g) {
		// Clipping and translating let children and the scroll bar paint in panel-local
		// coordinates; the translation is undone at the end.
		g.clipRect(super.x, super.y, super.width, super.height);
		g.translate(super.x, super.y);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, super.width, super.height);
		super.paint(g);
		if (this.scrollBar != null) {
			this.scrollBar.paint(g);
		}
		Config.drawFrame(g, 0, 0, 0, super.width, super.height);
		g.translate(-super.x, -super.y);
	}

	public final void repaint2() {
		if (super.display != null) {
			((Canvas) super.display).repaint();
		}
	}

	/**
	 * Moves the panel up by the soft-key layer's scroll offset whenever that offset differs from
	 * the one last applied. onHide zeroes lastBase, so the next rebuild applies the offset again.
	 */
	private void resetLines() {
		int scrollOffset = display.softKeyLayer.scrollOffset;
		if (this.lastBase != scrollOffset) {
			super.y -= scrollOffset;
			this.lastBase = scrollOffset;
		}
		this.yOffset = 2;
		super.height = this.scrollOffset = 0;
		this.scrollBar = null;
		this.needsScroll = false;
		super.children.removeAllElements();
	}

	/**
	 * yOffset is decreased before placement and increased again afterwards, so rows sit back to
	 * back starting at y 1.
	 */
	private void appendLine(String text) {
		this.yOffset--;
		ScrollingLabel label;
		(label = new ScrollingLabel(text, true)).setLayer(this.visibleRows);
		label.activeBackgroundColor = 0;
		label.activeTextColor = this.focusIndex;
		if (label.width > super.width && this.autoScroll) {
			super.x = super.x - (label.width - super.width) - 4;
			super.width = label.width + 4;
		}
		int count = this.getChildCount();
		label.setBounds(3, this.yOffset, super.width - 2, label.height + 2);
		// count is the number of rows before this one. Rows one to five grow the panel's height,
		// and the fifth sets needsScroll. From the sixth row on, the height stays fixed, the
		// scroll bar is built once, and each row is narrowed to leave room for it.
		if (count > 4) {
			if (this.needsScroll) {
				this.createScrollBar();
			}

			label.setBounds(1, this.yOffset, super.width - this.scrollBar.width
					- 2, label.height + 2);
			this.yOffset += label.height;
			// The thumb is sized as the track length times the visible share of the content: a
			// track of 100, height 50 and content 150 give 34.
			this.scrollBar.thumbPos = (this.scrollBar.height - (this.scrollBar.width << 1))
					* super.height / this.yOffset + 1;
		} else {
			if (count == 4) {
				this.needsScroll = true;
			}

			this.yOffset += label.height;
			super.height = this.yOffset;
		}

		++this.yOffset;
		this.addChild(label);
		// Adding a row clears the selection, so a rebuilt list starts with nothing chosen.
		this.selectedIndex = -1;
		if (this.input != null && this.input.active) {
			this.input.dirty = true;
		}

	}

	/**
	 * synchronized, because the rebuild clears and refills children that painting and key handling
	 * also read.
	 */
	public final synchronized void setLines(Vector vector) {
		this.resetLines();
		if (vector != null && vector.size() != 0) {
			for (int i = 0; i < vector.size(); i++) {
				this.appendLine((String) vector.elementAt(i));
			}

			if (this.input != null && super.display != null) {
				// If the panel's bottom would come past 4 pixels above the soft-key layer's
				// bottom, it is moved above the input instead. visible2 is false while it sits
				// above. For example, y 200, height 80 and a soft-key bottom of 260 give 20 > -4,
				// so it moves up.
				if (super.y + super.height
						- (super.display.softKeyLayer.y + super.display.softKeyLayer.height) > -4) {
					super.y = super.y - super.height - this.input.height;
					this.visible2 = false;
				} else {
					this.visible2 = true;
				}
			}
			super.enabled = true;
			this.repaint2();
		} else {
			// A null or empty list disables the panel, so it neither paints as active nor takes
			// keys.
			super.enabled = false;
			this.repaint2();
		}
	}

	/** Shows the given suggestions in place of the old ones, as the search screen calls it (see setLines). */
	public final void appendLine(Vector lines) {
		this.setLines(lines);
	}

	/** Drops the suggestions and hides the panel. */
	public final void reset() {
		this.setLines(null);
	}

	private void createScrollBar() {
		// The bar is one thirty-second of the panel's width (240 gives 7) and runs its full height
		// inside a 1-pixel border. Rows already added are narrowed to match.
		this.scrollBar = new ScrollBar(null, super.width >> 5);
		this.scrollBar.setBounds(super.width - this.scrollBar.width - 1, 1,
				this.scrollBar.width, super.height - 2);
		this.scrollBar.trackOffset = 0;

		for (int i = 0; i < this.getChildCount(); i++) {
			ScrollingLabel label;
			(label = (ScrollingLabel) super.children.elementAt(i)).width = super.width
					- this.scrollBar.width - 2;
		}

		this.needsScroll = false;
	}

	public final void onShow() {
		ScrollingLabel item;
		super.onShow();

		this.userEdited = false;
		// The input's text is saved before the selected item overwrites it, so onHide can put it
		// back.
		this.savedText = this.input != null ? this.input.getText() : "";
		(item = (ScrollingLabel) this.getSelectedChild()).startScrolling();
		if (item != null && this.input != null)
			this.input.setText(item.text);
	}

	public final void onHide() {
		ScrollingLabel item;
		if ((item = (ScrollingLabel) this.getSelectedChild()) != null) {
			item.stopScrolling();
		}
		// The last selection is kept in savedCursor before the selection is cleared.
		this.savedCursor = this.selectedIndex;
		this.selectedIndex = -1;
		if (!this.userEdited && this.input != null && this.editable) {
			this.input.setText(this.savedText);
		}
		super.active = false;
		this.savedText = null;
		this.lastBase = 0;
	}
}
