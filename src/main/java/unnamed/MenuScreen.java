/*
 * Lays out a screen as two stacked ColumnList widgets inside the soft-key layer. topList takes
 * most rows and also pages by column. bottomList takes entries, option rows and, in list mode, one
 * input row that moves above topList. Painting draws the background, enables one list, paints the
 * widget tree, then the prev/next arrows, tips and any open overlays. Key presses pass through the
 * open overlays, the scroll area, the key map, column paging, the soft-key layer and finally the
 * back/select commands; commandAction resolves commands in a similar order. Outside list mode,
 * most row-adding methods move bottomList so that its y equals topList's height.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends GameCanvas {

	/**
	 * The list most add methods fill; its columnIndex and columnCount drive the prev/next arrows
	 * and left/right column moves, and it is child 0 of the soft-key layer.
	 */
	public ColumnList topList = null;
	/**
	 * Holds entries, options and the list-mode input row; it is child 1 of the soft-key layer,
	 * which keyPressed relies on when it fetches child 1 or sets selectedIndex to 1.
	 */
	public ColumnList bottomList = null;
	/** The upper and lower list under the names RatingForm uses (the same objects as topList, bottomList). */
	public ColumnList primaryMenu, secondaryMenu;

	/**
	 * Horizontal inset of both arrow icons from the screen edges, and their shared vertical
	 * centre; both are fixed by the constructor.
	 */
	private int arrowMargin, arrowY;
	/**
	 * Set only by enterListMode; once true, bottomList sits above topList, most add methods stop
	 * moving bottomList, and its first item is treated as the row being edited.
	 */
	public boolean listMode = false;

	/**
	 * On screenType 5 these let the user step past the last or first column; keyPressed then
	 * reports -115, -119 or -120 to the listener instead of moving. They also count toward the
	 * arrows and the title width.
	 */
	public boolean wrapForward = false;
	public boolean wrapBackward;

	public boolean optionFlag = false;
	/**
	 * Created by setHeaderImage; updateHeader uses it without a null check, so setHeaderImage must
	 * run before updateHeader or before setScreen gets a mode-0 scrollable item.
	 */
	private ScrollingLabel header = null;

	/**
	 * Created lazily by mapKey; keyPressed looks up the game action for negative key codes or the
	 * raw code for positive ones, and sends the mapped value to the listener.
	 */
	private Hashtable keyMap;

	private ScrollingTip tips = new ScrollingTip();

	/**
	 * A second mapping for the same key replaces the first, since Hashtable.put overwrites; both
	 * sides are boxed as Integer because Hashtable stores objects.
	 */
	public final void mapKey(int keyCode, int action) {
		if (keyMap == null)
			keyMap = new Hashtable();
		Integer key = new Integer(keyCode);
		Integer value = new Integer(action);
		keyMap.put(key, value);
	}

	/**
	 * When set, it gets each key after the open overlays and before the key map, and a key it
	 * handles goes no further.
	 */
	public ScrollArea scrollArea;

	/**
	 * When true, picking the popup's primary or secondary command also reports its id, except for
	 * the primary of a LEFT popup and the secondary of a RIGHT popup.
	 */
	public boolean forwardMenuCommands = false;

	/**
	 * Set by enablePaging; with pageIndex and pageCount it adds arrows in paintContent and narrows
	 * the title in setTitle, and the code here only reads the two counters.
	 */
	public boolean pagingEnabled = false;
	/** Whether lists of this screen scroll their long rows (read by ColumnList and ItemScreen). */
	public boolean autoScroll;
	public int pageIndex;
	public int pageCount;

	/**
	 * Chains to the two-argument constructor with screenType 1.
	 */
	public MenuScreen() {
		this(true);
	}

	public MenuScreen(boolean r) {
		this(r, 1);
	}

	public MenuScreen(boolean root, int screenType) {
		super(false, root, screenType);
		// Only screenType 2 builds topList with false; every other type passes true.
		if (super.screenType == 2)
			topList = new ColumnList(false);
		else {
			topList = new ColumnList(true);
		}
		// topList may first grow to the full layer height; addEntry and insertEntry look for this
		// exact value to shrink it by one line for the first entry.
		topList.maxHeight = ((Widget)super.softKeyLayer).height;
		topList.display = this;
		// Both lists start at the layer's width and zero height and grow as rows are added.
		topList.setBounds(0, 0, ((Widget)super.softKeyLayer).width, 0);

		// Adding topList before bottomList fixes the child indices 0 and 1 used elsewhere.
		super.softKeyLayer.addChild(topList);

		bottomList = new ColumnList(false);
		bottomList.display = this;
		bottomList.setBounds(0, 0, ((Widget)super.softKeyLayer).width, 0);
		super.softKeyLayer.addChild(bottomList);
		primaryMenu = topList;
		secondaryMenu = bottomList;

		// Only screenType 4 starts with topList enabled; paintContent sets this again on every
		// frame.
		ColumnList focused = (screenType == 4) ? topList : bottomList;
		focused.enabled2 = true;

		arrowMargin = 4;
		// Arrows are centred on half the content height, for example 160 for a content height of
		// 320.
		arrowY = GameCanvas.contentHeight >> 1;
	}

	public void paintContent(Graphics g) {
		try {
			// Type 0 fills the whole display white and skips drawBackground.
			if (super.screenType == 0) {
				g.setColor(0xffffff);
				g.fillRect(0, 0, Config.settings.displayWidth, Config.settings.displayHeight);
			} else {
				int clipY = g.getClipY();
				int clipH = g.getClipHeight();
				// The menu height adds up the title, bottomList and topList heights. If the clip
				// reaches below it, the background is drawn; otherwise only the clip is filled
				// white. Example: 20+30+100 = 150, and a clip at y 140 with height 20 ends at 160,
				// so drawBackground runs.
				int menuHeight = (super.titleLayer == null ? 0 : ((Widget)super.titleLayer).height) + ((Widget)bottomList).height
						+ ((Widget)topList).height;

				if (clipY + clipH > menuHeight)
					drawBackground(g);
				else {
					g.setColor(0xffffff);
					g.fillRect(0, clipY, g.getClipWidth(), clipH);
				}
			}

			if (super.screenType == 4) {
				topList.enabled2 = true;
			} else {
				// Outside type 4, bottomList holds focus only while it shows some height; an empty
				// bottomList hands the enabled flag back to topList.
				boolean hasVisibleContent = bottomList.getVisibleHeight() > 0;
				if (hasVisibleContent) {
					topList.enabled2 = false;
					bottomList.enabled2 = true;
				} else {
					topList.enabled2 = true;
					bottomList.enabled2 = false;
				}
			}

			// The widget tree is painted before the arrows and overlays so that they land on top
			// of it.
			super.rootLayer.paint(g);

			int current = getCurrentIndex();
			int count = getEntryCount();

			// getCurrentIndex returns -1 without a topList, so the first test fails then; wrap and
			// paging can still show the arrow.
			boolean canGoPrev = (current > 0)
					|| ((super.screenType == 5) && (wrapBackward)) || ((pagingEnabled) && (pageIndex > 0));

			if (canGoPrev) {
				Image prevIcon = ImageCache.loadResource(Config.resources.prevArrowImage);
				if (prevIcon != null) {
					// Anchor 6 is LEFT|VCENTER, so the icon's left edge sits at arrowMargin.
					g.drawImage(prevIcon, arrowMargin, arrowY, 6);
				}
			}

			// Example: at column 1 of 3, 1 < 2 shows the arrow; at column 2 it shows only if wrap
			// or paging allows it.
			boolean canGoNext = ((current >= 0) && (current < count - 1))
					|| ((super.screenType == 5) && (wrapForward)) || ((pagingEnabled) && (pageIndex < pageCount - 1));

			if (canGoNext) {
				Image nextIcon = ImageCache.loadResource(Config.resources.nextArrowImage);
				if (nextIcon != null) {
					// Anchor 10 is RIGHT|VCENTER, so the icon's right edge sits arrowMargin from
					// the screen's right edge.
					g.drawImage(nextIcon, GameCanvas.screenWidth - arrowMargin, arrowY, 10);
				}
			}

			tips.paint(g);

			drawTiledBackground(g);

			// Overlays are painted in this order, so a later one covers an earlier one; keyPressed
			// consults them in a different order.
			if ((super.popup != null) && (((Widget)super.popup).enabled)) {
				super.popup.paint(g);
			}

			if ((super.infoPanel != null) && (((Widget)super.infoPanel).enabled)) {
				super.infoPanel.paint(g);
			}

			if ((super.listPanel != null) && (((Widget)super.listPanel).enabled)) {
				super.listPanel.paint(g);
			}

			if ((super.currentMenu != null) && (((Widget)super.currentMenu).enabled)) {
				super.currentMenu.paint(g);
			}

			if ((super.messageBox != null) && (((Widget)super.messageBox).enabled))
				super.messageBox.paint(g);
		} catch (Throwable t) {
			// Any failure while painting is logged and the rest of the frame is skipped, rather
			// than the exception leaving this method.
			TaskWorker.errorHandler.log(t);
		}
	}

	/**
	 * A null title changes nothing, not even the marquee. The label is centred: a 240x30 layer and
	 * a 100x15 label give x = 70 and y = (30-15+1)>>1 = 8, where the +1 rounds up.
	 */
	public void setTitle(String title) {
		if (title == null) {
			return;
		}

		if ((super.titleLabel != null) && (super.titleLayer != null)) {
			super.titleLabel.setText(title, false);

			int x = (((Widget)super.titleLayer).width - ((Widget)super.titleLabel).width) >> 1;
			int y = (((Widget)super.titleLayer).height - ((Widget)super.titleLabel).height + 1) >> 1;

			super.titleLabel.setBounds(x, y, ((Widget)super.titleLabel).width,
					((Widget)super.titleLabel).height);
		}

		// Unlike the arrows in paintContent, these ignore the column index and look only at paging
		// and the wrap flags.
		boolean showLeft = ((pagingEnabled) && (pageIndex > 0)) || (wrapBackward);
		boolean showRight = ((pagingEnabled) && (pageIndex < pageCount - 1)) || (wrapForward);

		// With no arrows the title may use the screen width minus 4. A longer title becomes the
		// marquee, spans the full width and starts at x = 2.
		if ((!showLeft) && (!showRight)) {
			int titleWidth = ((Widget)super.titleLabel).width;
			int availableWidth = GameCanvas.screenWidth - 4;

			if (titleWidth > availableWidth) {
				super.marqueeTitle = super.titleLabel;
				((Widget)super.marqueeTitle).width = GameCanvas.screenWidth;
				super.marqueeTitle.x = 2;
				super.marqueeTitle.startScrolling();
			}
		} else {
			Image navIcon = ImageCache.loadResource(Config.resources.nextArrowImage);
			int iconWidth = navIcon.getWidth();

			int margin = arrowMargin;
			int totalMargin = margin * 2;
			int padding = 4;
			// With arrows, room is the screen width minus two icons, two margins and 4 padding:
			// 240 - 20 - 8 - 4 = 208 for 10-pixel icons. The marquee then starts at 4 + 10 + 2 =
			// 16. This branch only sets a marquee when none exists yet.
			int availableWidth = GameCanvas.screenWidth - iconWidth * 2 - totalMargin - padding;

			if ((super.marqueeTitle == null) && (((Widget)super.titleLabel).width > availableWidth)) {
				super.marqueeTitle = super.titleLabel;
				((Widget)super.marqueeTitle).width = GameCanvas.screenWidth - iconWidth * 2 - totalMargin
						- padding;
				super.marqueeTitle.x = (arrowMargin + iconWidth + 2);
				super.marqueeTitle.startScrolling();
			}
		}
	}

	/**
	 * A header taller than maxHeight is cut to it with alignment 2. topList takes the header's
	 * height and bottomList starts right below it: an 80-pixel image with max 60 puts bottomList
	 * at y 60.
	 */
	public final void setHeaderImage(Image headerImage, int maxHeight) {
		header = new ScrollingLabel(headerImage);

		int originalHeight = ((Widget)header).height;
		if (originalHeight > maxHeight) {
			((Widget)header).height = maxHeight;
			header.alignment = 2;
		}

		topList.addComponent(header);

		int width = Config.settings.displayWidth;

		topList.setBounds(0, 0, width, ((Widget)header).height);

		bottomList.setBounds(0, ((Widget)header).height, width, 0);
	}

	public final void updateHeader(Image newImage) {
		// A null image leaves the current header as it is.
		if (newImage == null) {
			return;
		}

		header.setImage(newImage, false);
		header.repaint2();
	}

	public final void setScreen(ItemScreen item) {
		// Soft commands default to the dialog popup; list mode or an item being edited switches to
		// extraPopup below, unless the item's command is 44.
		super.popup = super.dialog;

		// While Config.isPaused is set, the soft commands are rebuilt here for the item; otherwise
		// the superclass handles setScreen.
		if (Config.isPaused) {
			super.screenData = item;

			if (!super.scrollMode) {
				int cmd = item.command;

				// The right command is always removed, and is put back only when the item has no
				// command of its own and is not being edited.
				if (super.rightCommand != null) {
					super.removeCommand(super.rightCommand);
				}

				if (super.middleCommand != null) {
					super.removeCommand(super.middleCommand);
					super.middleCommand = null;
				}

				// -1 means the item has no command. Command 44 gets a middle command even in list
				// mode or while editing.
				if (cmd != -1) {
					if (((!listMode) && (!item.editing)) || (cmd == 44)) {
						super.popup = super.dialog;
						super.middleCommand = Config.createCommand(cmd);
						super.addCommand(super.middleCommand);
					}
				} else if ((super.rightCommand != null) && (!listMode) && (!item.editing)) {
					super.addCommand(super.rightCommand);
				}

				// In list mode or while editing (except command 44), updateCommands fills
				// extraPopup and replaces the middle command with 44.
				if ((cmd != 44) && ((listMode) || (item.editing))) {
					updateCommands(item);
					super.popup = super.extraPopup;
				}
			}
		} else {
			super.setScreen(item);
		}

		// Mode-0 scrollable items swap the header image, so setHeaderImage must already have run.
		if ((item.mode == 0) && (item.scrollable)) {
			updateHeader(ImageCache.loadResource(item.imageId));
		}

		// dirty records that the two navigation entries are already in the dialog, so they are
		// added only on the first call that switches it on. commandAction's middle command also
		// reads dirty.
		if (Config.isPaused) {
			if ((!listMode) && (!item.editing)) {
				super.dirty = false;
			} else {
				if (!super.dirty) {
					addNavCommands(false);
				}
				super.dirty = true;
			}
		}

		tips.showTip(this, item);
	}

	/**
	 * Returns -1 without a topList; paintContent and keyPressed read -1 as "no columns".
	 */
	private int getCurrentIndex() {
		int currentIndex = -1;
		if (topList != null) {
			currentIndex = topList.columnIndex;
		}
		return currentIndex;
	}

	public final int getEntryCount() {
		int entryCount = -1;
		if (topList != null) {
			entryCount = topList.columnCount;
		}
		return entryCount;
	}

	/**
	 * After switching column, normal mode puts bottomList back under topList's new height and
	 * gives it the rest of the layer: a 300 layer with a 180 topList puts bottomList at y 180 with
	 * max 120. It then focuses bottomList's first row and scrolls it to the top.
	 */
	private void moveToIndex(int index) {
		if (topList == null)
			return;

		topList.selectColumn(index);

		if ((bottomList != null) && (!listMode)) {
			((Widget)bottomList).y = ((Widget)topList).height;

			int availableHeight = ((Widget)super.softKeyLayer).height - ((Widget)topList).height;
			bottomList.setMaxHeight(availableHeight);
			bottomList.selectFirstFocusable();
			bottomList.scrollOffset = 0;
		}
	}

	/**
	 * Only repeats that map to UP (1) or DOWN (6) go on to keyPressed. Positive key codes keep -1
	 * and are not repeated, and a failing getGameAction is ignored.
	 */
	public void keyRepeated(int keyCode) {
		int gameAction = -1;
		try {
			if (keyCode < 0)
				gameAction = getGameAction(keyCode);
		}
		catch (Exception e) {
		}

		if ((gameAction == 1) || (gameAction == 6)) {
			keyPressed(keyCode);
		}
	}

	public void keyPressed(int keyCode) {
		try {
			// An open currentMenu that takes no input swallows every key; a key it handles is
			// reported as -122.
			if ((super.currentMenu != null) && (((Widget)super.currentMenu).enabled)) {
				if (super.currentMenu.acceptsInput) {
					if (super.currentMenu.handlesKey(keyCode)) {
						super.listener.onRecord(this, -122);
						return;
					}
				} else {
					return;
				}
			}

			if ((super.listPanel != null) && (((Widget)super.listPanel).enabled)) {
				boolean handled = super.listPanel.handlesKey(keyCode);

				if (handled)
					return;
			}

			if ((super.infoPanel != null) && (((Widget)super.infoPanel).enabled)) {
				boolean handled = super.infoPanel.handlesKey(keyCode);

				if (handled)
					return;
			}

			if ((super.popup != null) && (((Widget)super.popup).enabled)) {
				boolean handled = super.popup.handlesKey(keyCode);

				if (handled) {
					return;
				}
			}

			if ((scrollArea != null) && (scrollArea.handlesKey(keyCode)))
				return;
			int gameAction = -1;

			// Positive key codes keep -1 here, so the arrow-key branches below react only to
			// negative codes.
			if (keyCode < 0) {
				gameAction = getGameAction(keyCode);
			}

			if ((super.messageBox != null) && (((Widget)super.messageBox).enabled)
					&& (super.messageBox.handlesKey(keyCode))) {
				return;
			}

			// mapped keys are looked up by game action, or by raw code for positive key codes
			if ((keyMap != null) && (super.listener != null)) {
				// Once the key map exists and a listener is set, gameAction holds the raw code for
				// positive keys for the rest of this method.
				gameAction = (keyCode < 0) ? getGameAction(keyCode) : keyCode;

				Integer key = new Integer(gameAction);
				Integer mapped = (Integer)keyMap.get(key);

				// While locked, a mapped key is not sent and the key goes on to the handling
				// below.
				if ((mapped != null) && (!super.locked)) {
					super.listener.onRecord(this, mapped.intValue());
					return;
				}
			}

			int currentIndex = getCurrentIndex();
			int count = getEntryCount();

			// DOWN on types 4, 5 and 6: on the last row of a page the next column opens. With
			// pageSize 4, position 7 gives 7 % 4 = 3, so the column advances. On the last column,
			// type 5 with wrapForward reports -115.
			if ((gameAction == 6)
					&& ((super.screenType == 5) || (super.screenType == 4) || (super.screenType == 6))) {
				int position = topList.getPosition();
				int pageSize = topList.pageSize;

				if (position % pageSize == pageSize - 1) {
					if ((currentIndex >= 0) && (currentIndex < count - 1)) {
						moveToIndex(currentIndex + 1);
						repaint();
						return;
					}

					if ((currentIndex == count - 1) && (wrapForward)) {
						if (super.screenType == 5) {
							super.listener.onRecord(this, -115);
							return;
						}
					}
				}

				int nextPosition = topList.getPosition() + 1;
				int itemCount = topList.getItemCount();

				// DOWN on the final row is used up here so the soft-key layer does not move focus
				// out of topList.
				if (nextPosition == itemCount) {
					return;
				}
			} else if ((gameAction == 1) && ((super.screenType == 5) || (super.screenType == 4) || (super.screenType == 6))) {
				int position = topList.getPosition();
				int pageSize = topList.pageSize;

				if (position % pageSize == 0) {
					if (currentIndex > 0) {
						moveToIndex(currentIndex - 1);
						topList.selectLastFocusable();
						repaint();
						return;
					}

					if ((currentIndex == 0) && (super.screenType == 5)) {
						if (wrapBackward) {
							super.listener.onRecord(this, -120);
						}
						return;
					}
					if ((currentIndex == 0) && (super.screenType == 6))
						return;
				}
			}

			// Keys not yet used go to the focused list through the soft-key layer.
			boolean processed = super.softKeyLayer.handlesKey(keyCode);

			if (processed)
				return;
			// In list mode RIGHT ends scrolling of the input row in child 1 when that row has
			// input, and goes no further.
			if (listMode && gameAction == 5) {
				ColumnList columnList = (ColumnList)super.softKeyLayer.getChild(1);
				ItemScreen item = columnList.getItem(0);

				if (item.hasInput()) {
					item.setScrollable(false);
					return;
				}

			}

			// LEFT and RIGHT step one column for every screen type. At the edges of type 5 with
			// wrapping on they report -119 or -115 instead.
			if ((gameAction == 2) && (currentIndex >= 0)) {
				if ((currentIndex == 0) && (super.screenType == 5)) {
					if (wrapBackward) {
						super.listener.onRecord(this, -119);
						return;
					}
				} else if (currentIndex > 0) {
					moveToIndex(currentIndex - 1);
					repaint();
					return;
				}
			} else if (gameAction == 5) {
				if ((currentIndex == count - 1) && (super.screenType == 5) && (wrapForward)) {
					super.listener.onRecord(this, -115);
					return;
				}
				if ((currentIndex >= 0) && (currentIndex < count - 1)) {
					moveToIndex(currentIndex + 1);
					repaint();
					return;
				}

			}

			// In list mode, LEFT and RIGHT that moved nothing are dropped. Other keys are offered
			// to bottomList by briefly selecting child 1, and selection returns to child 0
			// afterwards.
			if (listMode) {
				if ((gameAction == 2) || (gameAction == 5)) {
					return;
				}

				super.softKeyLayer.selectedIndex = 1;

				processed = super.softKeyLayer.handlesKey(keyCode);

				super.softKeyLayer.selectedIndex = 0;

				if (processed) {
					return;
				}

			}

			// Stops RIGHT from firing the select command on the last column of a type 5 screen
			// without wrapping.
			boolean isLastItem = (currentIndex == count - 1)
					&& (super.screenType == 5) && (!wrapForward);

			// Back: the back key when a left command exists and right soft keys are on, or LEFT
			// when upKeyEnabled. An open messageBox gets its defaultCommand instead.
			if (((super.leftCommand != null) && (keyCode == Config.settings.backKey) && (super.rightSoftEnabled)) || ((gameAction == 2) && (super.upKeyEnabled))) {
				if ((super.messageBox != null) && (((Widget)super.messageBox).enabled)) {
					super.commandAction(((CommandSpec)super.messageBox).defaultCommand, this);
					return;
				}

				commandAction(super.leftCommand, this);
				return;
			}

			// Select: the select key with left soft keys on, or RIGHT with downKeyEnabled; the
			// middle command wins over the right command.
			if ((((keyCode == Config.settings.selectKey) && (super.leftSoftEnabled)) || ((gameAction == 5) && (super.downKeyEnabled) && (!isLastItem)))) {
				if (super.middleCommand != null) {
					commandAction(super.middleCommand, this);
					return;
				}

				if (super.rightCommand != null) {
					commandAction(super.rightCommand, this);
					return;
				}
			}
		} catch (Throwable t) {
			TaskWorker.errorHandler.log(t);
		}
	}

	public final ItemScreen addIconItem(int id, int iconId, String text,
			int textColor, int backgroundColor) {
		return topList.addIconItem(id, iconId, text, textColor, backgroundColor, false);
	}

	public final ItemScreen insertIconItem(int id, int iconId, String text,
			int textColor, int backgroundColor) {
		return topList.insertIconItem(id, iconId, text, textColor, backgroundColor, false);
	}

	/**
	 * The tooltip is registered with tips only when given, and bottomList is moved under topList's
	 * new height.
	 */
	public final void addIconItem(int id, int iconId, String text,
			int textColor, int backgroundColor, String tooltip) {
		ItemScreen item = topList.addIconItemWithLabel(id, iconId, text, textColor,
				backgroundColor, false, tooltip);
		if (tooltip != null) {
			tips.registerTip(item, tooltip);
		}

		if (!listMode) {
			((Widget)bottomList).y = ((Widget)topList).height;
		}
	}

	/**
	 * topList is sized to fill the layer above bottomList before the message row is added: a 300
	 * layer and a 60 bottomList give 240.
	 */
	public final void setStatusText(String statusText) {
		int availableHeight = ((Widget)super.softKeyLayer).height - ((Widget)bottomList).height;

		((Widget)topList).height = availableHeight;
		((Widget)bottomList).y = ((Widget)topList).height;

		topList.addMessageItem(statusText);
	}

	public final void showBanner(String message, int backgroundColor) {
		// Goes to addEntry with -1 as the text colour.
		addEntry(message, -1, backgroundColor);
	}

	public final void addLinkRow(int menuId, String mainText, String subText,
			String trailingText) {
		topList.addCommandItem(this, menuId, mainText, subText, trailingText);
	}

	public final void addDetailedRow(String mainText, String subText,
			String trailingText, int textColor, int backgroundColor) {
		topList.addCommandTriple(this, mainText, subText, trailingText, textColor,
				backgroundColor);
	}

	public final void addTitledRow(String headerText, String bodyText,
			int headerColor, int bodyColor) {
		topList.addCommandPair(this, headerText, bodyText, headerColor, bodyColor);
	}

	/**
	 * Unlike addLinkRow, the row is tied to the given screen, not this one.
	 */
	public final void addRemoteRow(MenuScreen menuScreen, int menuId,
			String labelText, String valueText, String linkText) {
		topList.addCommandItem(menuScreen, menuId, labelText, valueText, linkText);
	}

	/** The incident detail: its icon, type, road and description (ColumnList.insertCommandItem). */
	public final void showDetail(MenuScreen menuScreen, int iconId,
			String typeText, String roadText, String descriptionText) {
		topList.insertCommandItem(menuScreen, iconId, typeText, roadText, descriptionText);
	}

	public final void addNumberedRow(int itemId, String itemName, int priceValue,
			int layoutMode) {
		topList.addTaggedItem(itemId, itemName, priceValue, layoutMode);
	}

	public final void addColumnRow(int menuId, int columnIndex, String label,
			String value, String action) {
		// topList gets both its maximum and its height set to the layer height minus bottomList's
		// height, and bottomList starts at that y, before the row is added.
		int rootHeight = ((Widget)super.softKeyLayer).height;
		int secondaryHeight = ((Widget)bottomList).height;
		int newHeight = rootHeight - secondaryHeight;

		topList.setMaxHeight(newHeight);
		topList.setCursor(16777215);
		((Widget)topList).height = newHeight;

		((Widget)bottomList).y = newHeight;

		topList.addCommandRow(this, menuId, columnIndex, label, value, action);
	}

	public final ItemScreen addEntry(String text, int textColor,
			int backgroundColor) {
		// Passes a fixed flags value to the four-argument form.
		return addEntry(text, textColor, backgroundColor, 2237479);
	}

	public final ItemScreen addEntry(String text, int textColor,
			int backgroundColor, int flags) {
		// Only while topList's maximum still equals the full layer height (the value set by the
		// constructor) is it cut by one line, for example 300 - 20 = 280. Later calls skip this
		// because the values no longer match.
		if (topList.maxHeight == ((Widget)super.softKeyLayer).height) {
			int newHeight = topList.maxHeight - Config.settings.lineHeight;
			topList.setMaxHeight(newHeight);
		}

		ItemScreen newItem = bottomList.addSizedItem(text, textColor, backgroundColor,
				flags);

		if (!listMode) {
			((Widget)bottomList).y = ((Widget)topList).height;

			// bottomList is given the height left below topList, and focus moves to the first
			// focusable row of the layer.
			int cursorPosition = ((Widget)super.softKeyLayer).height - ((Widget)topList).height;
			bottomList.setMaxHeight(cursorPosition);
		}

		super.softKeyLayer.selectFirstFocusable();

		return newItem;
	}

	public final void insertEntry(String text, int textColor,
			int backgroundColor, int flags) {
		// Same sizing as addEntry, but adds a labelled row and returns nothing.
		if (topList.maxHeight == ((Widget)super.softKeyLayer).height) {
			int newHeight = topList.maxHeight - Config.settings.lineHeight;
			topList.setMaxHeight(newHeight);
		}

		bottomList.addLabeledItem(text, textColor, backgroundColor, flags);

		if (!listMode) {
			((Widget)bottomList).y = ((Widget)topList).height;

			int cursorPosition = ((Widget)super.softKeyLayer).height - ((Widget)topList).height;
			bottomList.setMaxHeight(cursorPosition);
		}

		super.softKeyLayer.selectFirstFocusable();
	}

	/**
	 * Shrinks topList by one line with no check, adds a kind-5 row to bottomList, puts bottomList
	 * at y 0 with topList under it, and switches to screenType 4, so painting keeps topList
	 * enabled and UP/DOWN paging applies.
	 */
	public final void enterListMode(String label, String value) {
		listMode = true;
		((Widget)bottomList).active = false;

		int newHeight = topList.maxHeight - Config.settings.lineHeight;
		topList.setMaxHeight(newHeight);

		bottomList.addKindItem(label, 5, value);

		int cursorPosition = ((Widget)super.softKeyLayer).height - ((Widget)topList).height;
		bottomList.setMaxHeight(cursorPosition);

		((Widget)bottomList).y = 0;
		((Widget)topList).y = ((Widget)bottomList).height;

		bottomList.selectFirstFocusable();
		super.screenType = 4;
	}

	public final void addSplitEntry(String title, String content, int size,
			int alignment) {
		// Forwards with highlight false and variant -1.
		addSecondaryEntry(title, content, size, alignment, false, -1);
	}

	public final void addSimpleEntry(String label, String value, int textColor) {
		addSecondaryEntry(label, value, textColor, -1, false, -1);
	}

	public final void addSecondaryEntry(String column1, String column2,
			int color1, int color2, boolean highlight, int variant) {
		// Layout 17 here, while addFieldRow passes 16 with no highlight or variant.
		topList.addFormItem(column1, column2, color1, color2, highlight, variant, 17);

		if (!listMode) {
			((Widget)bottomList).y = ((Widget)topList).height;
		}
	}

	public final void addFieldRow(String column1, String column2, int color1,
			int color2) {
		topList.addFormItem(column1, column2, color1, color2, false, -1, 16);

		if (!listMode) {
			((Widget)bottomList).y = ((Widget)topList).height;
		}
	}

	public final void addSplitRow(String title, String bodyText, int titleColor,
			int bodyColor) {
		String text1 = "";
		String text2 = "";

		if ((bodyText != null) && (bodyText.length() > 0)) {
			int splitIndex = bodyText.indexOf("@");

			if (splitIndex > 0) {
				text1 = bodyText.substring(0, splitIndex);
				text2 = bodyText.substring(splitIndex + 1);

				if ((text1.charAt(0) == ',') || (text1.charAt(0) == '%')
						|| (text1.charAt(0) == '@')) {
					text1 = text1.substring(1);
				}

				if ((text2.charAt(0) == ',') || (text2.charAt(0) == '%')
						|| (text2.charAt(0) == '@')) {
					text2 = text2.substring(1);
				}
			} else {
				text1 = bodyText;

				if ((text1.charAt(0) == ',') || (text1.charAt(0) == '%')
						|| (text1.charAt(0) == '@')) {
					text1 = text1.substring(1);
				}
				text2 = null;
			}
		}

		addTripleRow(title, text1, text2, titleColor, bodyColor);
	}

	/**
	 * Same split and trimming as addSplitRow, but content must be non-null and non-empty. The row
	 * is checked only when an '@' split happened.
	 */
	public final void addSplitEntry2(String title, String content, int size,
			int alignment) {
		String text1;
		String text2;
		int atIndex = content.indexOf("@");

		if (atIndex > 0) {
			text1 = content.substring(0, atIndex);
			text2 = content.substring(atIndex + 1);

			if ((text1.charAt(0) == ',') || (text1.charAt(0) == '%')
					|| (text1.charAt(0) == '@')) {
				text1 = text1.substring(1);
			}

			if ((text2.charAt(0) == ',') || (text2.charAt(0) == '%')
					|| (text2.charAt(0) == '@')) {
				text2 = text2.substring(1);
			}

			addFlaggedRow(title, text1, text2, size, alignment, true);
		} else {
			text1 = content;

			if ((text1.charAt(0) == ',') || (text1.charAt(0) == '%')
					|| (text1.charAt(0) == '@')) {
				text1 = text1.substring(1);
			}

			text2 = null;

			addFlaggedRow(title, text1, text2, size, alignment, false);
		}
	}

	public final void addTripleRow(String title, String bodyLine1,
			String bodyLine2, int titleColor, int bodyColor) {
		topList.addTextItem(title, bodyLine1, bodyLine2, titleColor, bodyColor);

		if (!listMode) {
			((Widget)bottomList).y = ((Widget)topList).height;
		}
	}

	public final void addFlaggedRow(String labelText, String mainText,
			String detailText, int labelColor, int detailColor, boolean checked) {
		topList.addStyledItem(labelText, mainText, detailText, labelColor,
				detailColor, checked);

		if (!listMode) {
			((Widget)bottomList).y = ((Widget)topList).height;
		}
	}

	/**
	 * Splits at the first '@' past position 0 without trimming: "a@b" gives "a" and "b"; otherwise
	 * the second part is null.
	 */
	public final void addFormattedEntry(String labelText, String mainText,
			int labelColor, int detailColor, Vector images) {
		String text1, text2;
		int atIndex = mainText.indexOf("@");

		if (atIndex > 0) {
			text1 = mainText.substring(0, atIndex);
			text2 = mainText.substring(atIndex + 1);
		} else {
			text1 = mainText;
			text2 = null;
		}

		topList.addListItem(labelText, text1, text2, labelColor, detailColor, images);

		if (!listMode) {
			((Widget)bottomList).y = ((Widget)topList).height;
		}
	}

	public final void addPlainRow(String description, String value) {
		addRow(description, value, -1, -1);
	}

	public final void addRow(String description, String value, int descColor,
			int valueColor) {
		topList.addPairItem(description, value, descColor, valueColor);

		if (!listMode) {
			((Widget)bottomList).y = ((Widget)topList).height;
		}
	}

	public final void addMenuItem(String label, int labelColor,
			int backgroundColor) {
		topList.addNamedItem(label, labelColor, backgroundColor, null, false);
	}

	public final void addToggleItem(String label, int labelColor,
			int backgroundColor, boolean isChecked) {
		// Same as addMenuItem except that the row's checked state is given.
		topList.addNamedItem(label, labelColor, backgroundColor, null, isChecked);
	}

	public final void addLabelItem(String label, int labelColor,
			int backgroundColor, String tooltip) {
		ItemScreen item = topList.addNamedItem(label, labelColor, backgroundColor, tooltip,
				false);
		if (tooltip != null) {
			tips.registerTip(item, tooltip);
		}

		if (!listMode) {
			((Widget)bottomList).y = ((Widget)topList).height;
		}
	}

	public final void addDelegatedItem(int value, String label, int labelColor,
			boolean isChecked, int backgroundColor) {
		// Adds to bottomList without moving or resizing it.
		bottomList.addScaledItem(value, label, labelColor, isChecked, backgroundColor);
	}

	/**
	 * Unlike most row adders, both addOptions forms move and resize bottomList even in list mode.
	 */
	public final void addOptions(String title, String[] options, int order) {
		bottomList.addOptionItem(title, options, order, true);

		((Widget)bottomList).y = ((Widget)topList).height;

		int cursorPosition = ((Widget)super.softKeyLayer).height - ((Widget)topList).height;
		bottomList.setMaxHeight(cursorPosition);
	}

	public final void addOptionsChecked(String title, String[] options,
			int order, boolean checked) {
		bottomList.addOptionItem(title, options, order, checked);

		((Widget)bottomList).y = ((Widget)topList).height;

		int cursorPosition = ((Widget)super.softKeyLayer).height - ((Widget)topList).height;
		bottomList.setMaxHeight(cursorPosition);
	}

	/*
	 * The screens add and read rows also under these names; each is the
	 * method named in its comment.
	 */

	/** {@link #addEntry(String, int, int)}: a row with text, colour and command. */
	public final ItemScreen addColoredEntry(String text, int textColor, int commandId) {
		return addEntry(text, textColor, commandId);
	}

	/** {@link #addEntry(String, int, int)}: a row with text, colour and command. */
	public final ItemScreen addLine(String text, int textColor, int commandId) {
		return addEntry(text, textColor, commandId);
	}

	/** {@link #showBanner(String, int)}: a row with text and command. */
	public final void addLine(String text, int commandId) {
		showBanner(text, commandId);
	}

	/** {@link #addSplitEntry(String, String, int, int)}: an input row, label above the field. */
	public final void addEntryPair(String label, String value, int inputMode, int maxLength) {
		addSplitEntry(label, value, inputMode, maxLength);
	}

	/** {@link #addSplitEntry(String, String, int, int)}: an input row, label above the field. */
	public final void addInputRow(String label, String value, int inputMode, int maxLength) {
		addSplitEntry(label, value, inputMode, maxLength);
	}

	/** {@link #addSecondaryEntry(String, String, int, int, boolean, int)}. */
	public final void addFormattedEntry(String label, String value, int inputMode, int maxLength,
			boolean trim, int style) {
		addSecondaryEntry(label, value, inputMode, maxLength, trim, style);
	}

	/** {@link #addIconItem(int, int, String, int, int)}: a row with icons, not yet selectable. */
	public final ItemScreen addEntry(int iconId, int focusedIconId, String text, int commandId,
			int itemId) {
		return addIconItem(iconId, focusedIconId, text, commandId, itemId);
	}

	/** {@link #insertIconItem(int, int, String, int, int)}: a selectable row with icons. */
	public final ItemScreen addSecondaryEntry(int iconId, int focusedIconId, String text,
			int commandId, int itemId) {
		return insertIconItem(iconId, focusedIconId, text, commandId, itemId);
	}

	/** {@link #addDetailedRow(String, String, String, int, int)}: a three-line row with a command. */
	public final void addAddressEntry(String label, String name, String address, int labelId,
			int commandId) {
		addDetailedRow(label, name, address, labelId, commandId);
	}

	/** {@link #addIconItem(int, int, String, int, int, String)}: a row with icons and a tip. */
	public final void addLabeledEntry(int iconId, int focusedIconId, String text, int commandId,
			int itemId, String tooltip) {
		addIconItem(iconId, focusedIconId, text, commandId, itemId, tooltip);
	}

	/** {@link #addSecondaryEntry(String, String, int, int, boolean, int)}: an input row with its side panel. */
	public final void addLabelItem(String label, String value, int inputMode, int maxLength,
			boolean trim, int style) {
		addSecondaryEntry(label, value, inputMode, maxLength, trim, style);
	}

	/** {@link #addColoredEntry(String, int, int)}: a row "text (count)" with a command. */
	public final ItemScreen addLabeledEntry(String text, int count, int textColor, int commandId) {
		return addColoredEntry(text + " (" + count + ")", textColor, commandId);
	}

	/** {@link #mapKey(int, int)}: a game action that sends a command. */
	public final void addHintEntryAt(int gameAction, int commandId) {
		mapKey(gameAction, commandId);
	}

	/** {@link #getEntry(int)}. */
	public final ItemScreen createMenu(int index) {
		return getEntry(index);
	}

	/** {@link #getSelectedEntry()}. */
	public final ItemScreen getEntryInfo() {
		return getSelectedEntry();
	}

	/** {@link #getEntryText(int)}. */
	public final String getEntryValue(int index) {
		return getEntryText(index);
	}

	/** {@link #getAbsoluteIndex()}. */
	public final int getSelectedIndex() {
		return getAbsoluteIndex();
	}

	/** {@link #createNamedMenu(int, String)}: sets the text of a row. */
	public final void setEntryName(int index, String text) {
		createNamedMenu(index, text);
	}

	/**
	 * Indices cover topList's children first, then bottomList's: with 3 and 2 children, index 4 is
	 * bottomList child 1 and index 5 gives null. Negative indices give null.
	 */
	public final ItemScreen getEntry(int index) {
		ItemScreen result = null;

		int primarySize = ((ContainerWidget)topList).children.size();
		int secondarySize = ((ContainerWidget)bottomList).children.size();

		if (index < 0) {
			return null;
		}

		if (index < primarySize) {
			result = topList.getItem(index);
		} else {
			index -= primarySize;

			if (index < secondarySize) {
				result = (ItemScreen)bottomList.getChild(index);
			} else {
				return null;
			}
		}
		return result;
	}

	/**
	 * Reads getText, while getEntryText reads getAltText; both give null outside the index range.
	 */
	public final String getEntryName(int index) {
		String name = null;

		ItemScreen item = getEntry(index);

		if (item != null) {
			name = item.getText();
		}
		return name;
	}

	public final String getEntryText(int index) {
		String text = null;

		ItemScreen item = getEntry(index);

		if (item != null) {
			text = item.getAltText();
		}
		return text;
	}

	public final void createNamedMenu(int index, String menuName) {
		ItemScreen item = getEntry(index);

		if (item != null)
			item.setText(menuName);
	}

	/**
	 * topList focus wins; null when neither list has focus.
	 */
	public final ItemScreen getSelectedEntry() {
		ItemScreen item = null;

		ContainerWidget menu;
		if (topList.hasFocus()) {
			menu = topList;
		} else {
			if (bottomList.hasFocus())
				menu = bottomList;
			else {
				return item;
			}
		}

		item = (ItemScreen)menu.getSelectedChild();

		return item;
	}

	public final MessagePanel getSideBar() {
		return super.infoPanel;
	}

	/**
	 * Reads bottomList's first row whatever has focus; gives "" when there is none.
	 */
	public final String getFocusedText() {
		ItemScreen item = bottomList.getItem(0);

		String result = "";
		if (item != null) {
			result = item.getAltText();
		}
		return result;
	}

	public final void setFocusedChecked(boolean checked) {
		ItemScreen item = bottomList.getItem(0);

		if (item != null)
			item.setSuppressed(checked);
	}

	/**
	 * topList gives its position; bottomList gives its selectedIndex plus topList's item count, so
	 * 5 items and bottom selection 1 give 6; -1 when neither list has focus.
	 */
	public final int getAbsoluteIndex() {
		int index = -1;

		if (topList.hasFocus()) {
			index = topList.getPosition();
		} else if (bottomList.hasFocus()) {
			index = bottomList.selectedIndex;

			if (topList == null) {
				return index;
			}

			index += topList.getItemCount();
		} else {
			return index;
		}

		return index;
	}

	/**
	 * Negative indices are ignored when bottomList exists. Indices past topList's children are
	 * moved into bottomList's range, and the call returns when bottomList is empty.
	 */
	public final void selectIndex(int index) {
		if ((index < 0) && (bottomList != null)) {
			return;
		}

		int childCount = 0;
		if (topList != null) {
			childCount = ((ContainerWidget)topList).children.size();
		}

		if ((topList != null) && (index < childCount)) {
			super.softKeyLayer.selectChild(topList);
			topList.select(index);
		} else {
			index -= childCount;

			childCount = 0;
			if (bottomList != null) {
				childCount = ((ContainerWidget)bottomList).children.size();
			}

			if ((index > childCount) || (childCount == 0)) {
				return;
			}

			super.softKeyLayer.selectChild(bottomList);
			topList.selectLastFocusable();
			bottomList.select(index);
		}
	}

	/**
	 * Removes the topList row at index, and moves focus to topList only if the removal reports
	 * success.
	 */
	public final void highlightIndex(int index) {
		if (topList != null) {
			boolean removed = topList.removeItem(index);

			if (removed)
				super.softKeyLayer.selectChild(topList);
		}
	}

	public void commandAction(Command cmd, Displayable s) {
		if (cmd == null) {
			return;
		}

		// When commands are shown, the OK command replays the select key through keyPressed.
		if ((Config.isCommandsShown) && (cmd == UiStrings.okCommand)) {
			keyPressed(Config.settings.selectKey);

			return;
		}

		// Type 8 is Command.ITEM: its label must be a decimal menu id, since Integer.parseInt
		// throws otherwise, and the id goes straight to the listener.
		if (cmd.getCommandType() == 8) {
			String labelText = cmd.getLabel();
			int menuId = Integer.parseInt(labelText);

			if (super.listener != null) {
				super.listener.onRecord(this, menuId);
			}

			return;
		}

		// While currentMenu is open, every command stops here. A primary label match reports
		// primaryId; a secondary match closes and drops the menu.
		if ((super.currentMenu != null) && (((Widget)super.currentMenu).enabled)) {
			if (super.currentMenu.acceptsInput) {
				if (super.currentMenu.primary != null) {
					String cmdLabel = cmd.getLabel();
					String primaryLabel = super.currentMenu.primary.getLabel();

					if (cmdLabel.equals(primaryLabel)) {
						super.listener.onRecord(this, super.currentMenu.primaryId);
						return;
					}
				}

				if (super.currentMenu.secondary != null) {
					String cmdLabel = cmd.getLabel();
					String secondaryLabel = super.currentMenu.secondary.getLabel();

					if (cmdLabel.equals(secondaryLabel)) {
						super.currentMenu.close();
						super.currentMenu = null;
					}
				}
			} else {
				return;
			}

			return;
		}

		// messageBox and listPanel report primaryId or secondaryId on a label match and use up any
		// command while open.
		if ((super.messageBox != null) && (((Widget)super.messageBox).enabled)) {
			if (((CommandSpec)super.messageBox).acceptsInput) {
				if (super.messageBox.primary != null) {
					String cmdLabel = cmd.getLabel();
					String primaryLabel = super.messageBox.primary.getLabel();

					if (cmdLabel.equals(primaryLabel)) {
						super.listener.onRecord(this, super.messageBox.primaryId);
						return;
					}

				}

				if (((CommandSpec)super.messageBox).secondary != null) {
					String cmdLabel = cmd.getLabel();
					String secondaryLabel = ((CommandSpec)super.messageBox).secondary.getLabel();

					if (cmdLabel.equals(secondaryLabel)) {
						super.listener.onRecord(this, super.messageBox.secondaryId);
						return;
					}
				}
			} else {
				return;
			}

			return;
		}

		if ((super.listPanel != null) && (((Widget)super.listPanel).enabled)) {
			if (((CommandSpec)super.listPanel).acceptsInput) {
				if (super.listPanel.primary != null) {
					String cmdLabel = cmd.getLabel();
					String primaryLabel = super.listPanel.primary.getLabel();

					if (cmdLabel.equals(primaryLabel)) {
						super.listener.onRecord(this, super.listPanel.primaryId);
						return;
					}

				}

				if (((CommandSpec)super.listPanel).secondary != null) {
					String cmdLabel = cmd.getLabel();
					String secondaryLabel = ((CommandSpec)super.listPanel).secondary.getLabel();

					if (cmdLabel.equals(secondaryLabel)) {
						super.listener.onRecord(this, super.listPanel.secondaryId);
						return;
					}
				}
			} else {
				return;
			}

			return;
		}

		// The popup closes on either label match before the id is optionally forwarded.
		if ((super.popup != null) && (((Widget)super.popup).enabled)) {
			if (((CommandSpec)super.popup).acceptsInput) {
				if (super.popup.primary != null) {
					String cmdLabel = cmd.getLabel();
					String primaryLabel = super.popup.primary.getLabel();

					if (cmdLabel.equals(primaryLabel)) {
						super.popup.close();

						if ((forwardMenuCommands) && (super.popup.kind != Menu.LEFT)) {
							super.listener.onRecord(this, super.popup.primaryId);
						}

						return;
					}

				}

				if (((CommandSpec)super.popup).secondary != null) {
					String cmdLabel = cmd.getLabel();
					String secondaryLabel = ((CommandSpec)super.popup).secondary.getLabel();

					if (cmdLabel.equals(secondaryLabel)) {
						super.popup.close();

						if ((forwardMenuCommands) && (super.popup.kind != Menu.RIGHT)) {
							super.listener.onRecord(this, super.popup.secondaryId);
						}

						return;
					}
				}
			} else {
				return;
			}

			return;
		}

		// The middle command reports -124 and reopens the popup when dirty is set or the row's
		// command is 44; otherwise it falls through to the superclass.
		if (cmd == super.middleCommand) {
			ItemScreen selectedItem = getSelectedEntry();

			if (selectedItem != null) {
				int selectedCommand = selectedItem.command;

				if ((super.dirty) || (selectedCommand == 44)) {
					super.listener.onRecord(this, -124);

					refreshMenu();

					repaint();

					return;
				}
			}
		} else if (cmd == super.rightCommand) {
			ItemScreen selectedItem = getSelectedEntry();

			if ((super.listener != null)) {
				if ((selectedItem != null) && (selectedItem.command != -1)
						&& (selectedItem.menuId != -1)) {
					super.listener.onRecord(this, selectedItem.menuId);
				} else {
					super.listener.onRecord(this, super.rightCommandId);
				}
				return;
			}
		}

		super.commandAction(cmd, s);

		// Labels 22 and 23 swap the row's input mode (22 gives mode 1, 23 gives mode 3) and put
		// the opposite command in the middle slot. List mode always uses bottomList's first row.
		if (cmd.getLabel().equals(UiStrings.labels[22])) {
			ItemScreen selectedItem = getSelectedEntry();

			if (listMode) {
				selectedItem = bottomList.getItem(0);
			}

			if (selectedItem != null) {
				selectedItem.inputField.setMode(1);

				super.removeCommand(super.middleCommand);

				super.middleCommand = Config.createCommand(23);

				addCommand(super.middleCommand);

				selectedItem.command = 23;
			}

			repaint();
		} else if (cmd.getLabel().equals(UiStrings.labels[23])) {
			ItemScreen selectedItem = getSelectedEntry();

			if (listMode) {
				selectedItem = bottomList.getItem(0);
			}

			if (selectedItem != null) {
				selectedItem.inputField.setMode(3);

				super.removeCommand(super.middleCommand);

				super.middleCommand = Config.createCommand(22);

				addCommand(super.middleCommand);

				selectedItem.command = 22;
			}

			repaint();
		}
	}

	/**
	 * Releases the current item of whichever list has focus and stops the tips.
	 */
	public final void stop() {
		super.stop();

		if (topList.hasFocus()) {
			topList.releaseCurrent();
		} else if (bottomList.hasFocus()) {
			bottomList.releaseCurrent();
		}

		tips.stop();
	}

	public final void resume() {
		super.resume();
		// Restarts the tips' scrolling, which stop and pause halt.
		tips.startScroll();
	}

	public final void pause() {
		super.pause();
		tips.stop();
	}

	/**
	 * Empties topList and leaves it with one empty column, its y kept, zero height and reset
	 * counters; bottomList is left as it is.
	 */
	public final void resetLists() {
		topList.clearChildren();
		topList.columns.removeAllElements();
		topList.column.removeAllElements();

		topList.columns.addElement(topList.column);
		topList.setBounds(0, ((Widget)topList).y, ((Widget)super.softKeyLayer).width, 0);
		topList.contentHeight = 0;
		topList.columnIndex = 0;
		topList.columnCount = 1;
		topList.pageCounter = 0;
	}

	/**
	 * Wraps the index: with 3 + 2 children, -1 becomes 4 (bottomList child 1) and 5 becomes 0.
	 */
	public final void selectAbsoluteIndex(int index) {
		if (index < 0) {
			index = ((ContainerWidget)topList).children.size()
					+ ((ContainerWidget)bottomList).children.size() - 1;
		} else if (index >= ((ContainerWidget)topList).children.size()
				+ ((ContainerWidget)bottomList).children.size()) {
			index = 0;
		}

		ContainerWidget list;
		int selectedIndex;
		if (index < ((ContainerWidget)topList).children.size()) {
			super.softKeyLayer.selectChild(topList);
			list = topList;
			selectedIndex = index;
		} else {
			super.softKeyLayer.selectChild(bottomList);
			list = bottomList;
			selectedIndex = index - ((ContainerWidget)topList).children.size();
		}

		list.select(selectedIndex);
	}

	public void onLayoutChanged() {
	}

	/**
	 * keyPressed takes position % pageSize, so UP/DOWN paging needs a value above zero.
	 */
	public final void setRowStep(int pageSize) {
		if (topList != null)
			topList.pageSize = pageSize;
	}

	public final Menu getActiveMenu() {
		return super.popup;
	}

	/**
	 * Hides the overlays, then reopens the popup with the left command preselected and rows 36
	 * pixels high.
	 */
	public final void refreshMenu() {
		super.hideOverlays();

		if (super.popup != null) {
			super.popup.selectCommand(super.leftCommandId);
			super.popup.setItemHeight(36);
			super.popup.open();
		}
	}

	public final synchronized void showMessage(String alert, int dialogId, byte mode) {
		showMessageBar(false, alert, dialogId, mode);
	}

	/**
	 * Picks extraPopup or dialog and creates it on first use: a LEFT menu at x 0 for mode 0,
	 * otherwise a RIGHT menu at the screen width. mode only matters on creation; each call appends
	 * one row and stores the popup back.
	 */
	public final synchronized void showMessageBar(boolean isFullScreen,
			String message, int commandId, byte mode) {
		Menu popup;
		if (isFullScreen) {
			popup = super.extraPopup;
		} else {
			popup = super.dialog;
		}

		if (mode == 0) {
			if (popup == null) {
				popup = new Menu(Menu.LEFT, 0,
						GameCanvas.canvasHeight);
				popup.owner = this;
			}
		} else if (popup == null) {
			popup = new Menu(Menu.RIGHT,
					GameCanvas.screenWidth, GameCanvas.canvasHeight);

			popup.owner = this;
		}

		popup.addItem(message, commandId);

		if (isFullScreen)
			super.extraPopup = popup;
		else {
			super.dialog = popup;
		}
	}

	public final void clearTopBar() {
		// The next showMessageBar(true, ...) then builds a new popup.
		super.extraPopup = null;
	}

	public final void showBanner2(String message, int bannerId) {
		showMessage(message, bannerId, (byte) 1);
	}

	public final void enablePaging() {
		pagingEnabled = true;
	}

	public final void setPageStep(int stepSize) {
		if (topList != null)
			topList.pageCounter = stepSize;
	}

	public final void clearPopup() {
		// Clears the tip text; the tips object stays in use.
		tips.text = null;
	}

	public final void addNavCommands(boolean topBar) {
		// Each label's index in UiStrings.labels is also the command id sent.
		showMessageBar(topBar, UiStrings.labels[71], 71, (byte) 0);
		showMessageBar(topBar, UiStrings.labels[72], 72, (byte) 0);
	}

	/**
	 * Rebuilds extraPopup: the row's own command, or rightCommandId when that is nonzero, then the
	 * two navigation entries, and last a middle command 44. The label is read at the index of the
	 * command id.
	 */
	private void updateCommands(ItemScreen item) {
		clearTopBar();

		boolean hasCommand = item.command != -1;
		int commandId;

		if (hasCommand) {
			commandId = item.command;
			showMessageBar(true, UiStrings.labels[commandId], commandId,
					(byte) 0);
		} else if (super.rightCommandId != 0) {
			commandId = super.rightCommandId;
			showMessageBar(true, UiStrings.labels[commandId], commandId,
					(byte) 0);
		}

		addNavCommands(true);

		super.middleCommand = Config.createCommand(44);
		addCommand(super.middleCommand);
	}

	/**
	 * true gives input mode 1 with command 23, false gives mode 3 with 22. Unlike commandAction,
	 * it then rebuilds extraPopup through updateCommands, which sets the middle command to 44.
	 */
	public final void toggleNavigation(boolean isRefresh) {
		ItemScreen item = getSelectedEntry();

		if (listMode) {
			item = bottomList.getItem(0);
		}

		if (item != null) {
			item.inputField.setMode(isRefresh ? 1 : 3);

			super.removeCommand(super.middleCommand);

			item.command = (isRefresh ? 23 : 22);

			updateCommands(item);
		}

		repaint();
	}
}
