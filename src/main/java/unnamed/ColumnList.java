package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * ColumnList is a container widget that lays out its child ItemScreen items
 * either in a single vertical column or across multiple vertical columns.
 *
 * Multi-column mode is activated via the constructor flag.
 * Each column is stored as a Vector of ItemScreen items; only one column at a
 * time is loaded into the children list.
 */
public final class ColumnList extends ContainerWidget {

    //-----------------------------------------------------------------------
    // Fields
    //-----------------------------------------------------------------------

    // The currently highlighted item (set by setFocused)
    private ItemScreen selected;

    // Multi-column storage
    public Vector columns = null;   // Vector of Vectors (each inner Vector = one column)
    public Vector column = null;    // Points to the CURRENT column being filled

    // Multi-column mode flag
    private boolean multiColumn = false;

    // Number of columns created so far
    public int columnCount;

    // Index of the currently active column (0-based)
    public int columnIndex;

    // Height of content accumulated in the current column (pixels)
    public int contentHeight = 0;

    // Maximum height for a column before wrapping to next column (set by setMaxHeight)
    public int maxHeight;

    // Counter for auto-scroll paging
    public int pageCounter = 0;

    // Items per page (for auto-scroll)
    public int pageSize;

    // Vertical inset of the scroll arrows (used in paint)
    private int arrowOffset = Config.settings.screenHeight >> 2;

    // Item counter for auto-numbering (starts at 1)
    private int itemNumber = 1;

    public boolean enabled2 = false;

    //-----------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------

    /**
     * Constructor.
     * @param multiColumn if true, items are wrapped into further columns
     */
    public ColumnList(boolean multiColumn) {
        // The first column is created up front and already registered in columns, so appendItem
        // can fill column directly and getItemCount counts it from the start.
        this.multiColumn = multiColumn;
        if (multiColumn) {
            columns = new Vector();
            column = new Vector();
            columns.addElement(column);
            columnCount = 1;
            columnIndex = 0;
            contentHeight = 0;
            // With maxHeight at 0, every item with a positive height opens a new column until
            // setMaxHeight is called; setMaxHeight then runs relayout to redistribute the items.
            maxHeight = 0;
        }
    }

    //-----------------------------------------------------------------------
    // Widget overrides
    //-----------------------------------------------------------------------

    /** Sets the focused ItemScreen for the canvas. */
    public final void setFocused(ItemScreen screen) {
        selected = screen;
        if (display != null) {
            // In scroll mode the scrollbar marks the item and the canvas repaints; the early
            // return skips setScreen.
            if (display.scrollMode) {
                display.scrollbar.setActiveItem(screen);
                ((Canvas) display).repaint();
                return;
            }
            display.setScreen(screen);
        }
    }

    /** Sets the background color. */
    public final void setCursor(int color) {
        backColor = color;
    }

    /**
     * Returns true if this container is in focus.
     * Checks parent chain.
     */
    public final boolean hasFocus() {
        // A nested list has focus only while its parent has focus and has this list as its
        // selected child. A top-level list counts as focused whenever it is attached to a display.
        if (parent != null) {
            if (parent.hasFocus() && parent.getSelectedChild() == this) {
                return true;
            }
            return false;
        }
        if (display != null) {
            return true;
        }
        return false;
    }

    /** Paints the column list and scroll arrows (only for single-column). */
    public final void paint(Graphics g) {
        // Arrows are drawn after super.paint so they lie on top of the items; multi-column lists
        // draw none.
        super.paint(g);
        if (!multiColumn) {
            if (scrollOffset > 0) {
                // Anchor 10 is Graphics.RIGHT | Graphics.VCENTER. The right edge sits 4 px inside
                // the list and the image is centred on arrowOffset, a quarter of the screen height
                // (320 px gives 80).
                g.drawImage(ImageCache.loadResource(Config.resources.arrowUp), width - 4, arrowOffset, 10);
            }
            // The down arrow shows while content extends below the window; scrollOffset 40 and
            // height 200 against contentHeight 300 still leave 60 px hidden.
            if (scrollOffset + height < contentHeight) {
                g.drawImage(ImageCache.loadResource(Config.resources.arrowDown), width - 4, height - arrowOffset, 10);
            }
        }
    }

    //-----------------------------------------------------------------------
    // Core item management
    //-----------------------------------------------------------------------

    /**
     * Adds an ItemScreen to this container.
     * In multi-column mode, wraps to a new column when height is exceeded.
     */
    private void appendItem(ItemScreen item) {
        item.parent = this;
        item.x = 0;
        // display must be a non-null MenuScreen here, since every add helper ends up in this cast.
        MenuScreen canvas = (MenuScreen) display;

        // Screen type 2 ignores column mode. Items stack in one list, the list height follows the
        // content, and the canvas is told to lay out again after each item.
        if (canvas.screenType == 2) {
            item.y = contentHeight;
            int count = children.size();
            // Items are numbered in insertion order starting at 1; the counter is read before it
            // is incremented.
            item.updateCounter(itemNumber);
            itemNumber++;
            addChild(item);
            contentHeight += item.height;
            height = contentHeight;
            canvas.onLayoutChanged();
            return;
        }

        if (multiColumn) {
            // An item that would cross maxHeight starts a new column at y 0, even if it alone is
            // taller than maxHeight. Numbering restarts at 1 in each new column.
            if (contentHeight + item.height > maxHeight) {
                // Switch to next column
                columnCount++;
                column = new Vector();
                columns.addElement(column);
                contentHeight = 0;
                item.y = contentHeight;
                contentHeight += item.height;
                int posInCol = column.size();
                itemNumber = 1;
                item.updateCounter(itemNumber);
                itemNumber++;
                // Items in later columns are kept only in columns; they reach children when
                // selectColumn loads their column.
                column.addElement(item);
            } else {
                item.y = contentHeight;
                contentHeight += item.height;
                int posInCol = column.size();
                item.updateCounter(itemNumber);
                itemNumber++;
                column.addElement(item);
                // Only register in children for direct navigation if in first column
                if (columnCount == 1) {
                    height = contentHeight;
                    addChild(item);
                }
            }
        } else {
            // Single column: add directly to children
            item.y = contentHeight;
            // In single-column mode the list height is not touched here, because setMaxHeight
            // derives it; contentHeight still grows and controls the down arrow.
            int count = children.size();
            item.updateCounter(itemNumber);
            itemNumber++;
            addChild(item);
            contentHeight += item.height;
        }
    }

    //-----------------------------------------------------------------------
    // Layout and height
    //-----------------------------------------------------------------------

    /** Sets the maximum column height (triggers re-layout in multi-column mode). */
    public final void setMaxHeight(int h) {
        // maxHeight is stored even for screen type 2, because the command helpers use it as an
        // item height. display must not be null.
        maxHeight = h;
        if (display.screenType == 2) {
            return;
        }
        if (multiColumn) {
            relayout();
        } else {
            // The height is estimated as the first item's height times the item count, capped at
            // maxHeight. For example, 5 items of 30 px with maxHeight 120 give 150, cut to 120.
            // With no items the height is left as it was.
            Widget first = getItem(0);
            if (first == null) {
                return;
            }
            height = first.height * getItemCount();
            if (height > maxHeight) {
                height = maxHeight;
            }
        }
    }

    //-----------------------------------------------------------------------
    // Item queries and selection
    //-----------------------------------------------------------------------

    /**
     * Selects the item at absolute position n.
     * In multi-column mode, finds and loads the right column first.
     * Returns true only when the item was found in another column.
     */
    public final boolean removeItem(int n) {
        // Negative indexes select nothing.
        if (n < 0) {
            return false;
        }
        // An index below children.size() is taken as a position in the loaded children, whichever
        // column they belong to.
        if (n < children.size()) {
            // Found in the currently loaded column / flat children
            select(n);
        } else if (multiColumn) {
            // colIndex is the absolute index of the first item in column i. With column sizes 4
            // and 3, n = 5 loads column 1 and selects its item 1.
            int colIndex = 0;
            for (int i = 0; i < columns.size(); i++) {
                Vector col = (Vector) columns.elementAt(i);
                if (n < colIndex + col.size()) {
                    selectColumn(i);
                    select(n - colIndex);
                    return true;
                }
                colIndex += col.size();
            }
        }
        // Also returned for an index past the last item.
        return false;
    }

    /**
     * Rebuilds multi-column layout from scratch (called when column height changes).
     */
    private void relayout() {
        if (!multiColumn) {
            return;
        }
        // children is cleared first so that appendItem's first-column branch rebuilds it. The old
        // column list is kept only to replay the items in their original order.
        clearChildren();
        Vector oldColumns = columns;
        columns = new Vector();
        column = new Vector();
        columns.addElement(column);
        columnCount = 1;
        columnIndex = 0;
        // Numbering, heights and column count restart, so every item gets a new y, counter and
        // column for the current maxHeight.
        itemNumber = 1;
        contentHeight = 0;
        for (int ci = 0; ci < oldColumns.size(); ci++) {
            Vector col = (Vector) oldColumns.elementAt(ci);
            for (int ii = 0; ii < col.size(); ii++) {
                appendItem((ItemScreen) col.elementAt(ii));
            }
        }
    }

    /**
     * Loads the given column index into the flat children list.
     * Used for multi-column navigation.
     */
    public final void selectColumn(int n) {
        // Single-column lists and out-of-range column indexes are ignored.
        if (!multiColumn || n < 0 || n >= columnCount) {
            return;
        }
        // The item losing focus is hidden before children is cleared, while selectedIndex still
        // points into the old column.
        if (selectedIndex >= 0) {
            getChild(selectedIndex).onHide();
        }
        clearChildren();
        Vector target = (Vector) columns.elementAt(n);
        height = 0;
        // Items are re-stacked from y 0, and height becomes the column's total height.
        for (int i = 0; i < target.size(); i++) {
            ItemScreen item = (ItemScreen) target.elementAt(i);
            item.y = height;
            height += item.height;
            addChild(item);
        }
        columnIndex = n;
    }

    //-----------------------------------------------------------------------
    // Item add helpers
    //-----------------------------------------------------------------------

    /** Add a screen component item. */
    public final void addComponent(ScrollingLabel label) {
        ItemScreen item = new ItemScreen();
        item.addLabel(label);
        item.width = Config.settings.itemWidth;
        // The item takes its height from the label.
        item.height = label.height;
        item.active = false;
        appendItem(item);
    }

    /** Add an inactive three-row text item. */
    public final void addTextItem(String title, String text, String note, int type, int cmd) {
        ItemScreen item = new ItemScreen(type, cmd);
        item.active = false;
        item.addTextRows(title, text, note);
        appendItem(item);
    }

    /** Add a route item with label + line1/line2 strings. */
    public final void addStyledItem(String label, String line1, String line2, int count, int cmd, boolean bold) {
        ItemScreen item = new ItemScreen(count, cmd);
        item.setRouteRows(label, line1, line2);
        appendItem(item);
    }

    /** Add a route detail item with a Vector of list entries. */
    public final void addListItem(String label, String from, String to, int count, int cmd, Vector points) {
        ItemScreen item = new ItemScreen(count, cmd);
        item.addListRows(label, from, to, points);
        appendItem(item);
    }

    /** Add a label-text pair item (Label=label, text=value). */
    public final void addPairItem(String label, String value, int count, int cmd) {
        ItemScreen item = new ItemScreen(count, cmd);
        item.setPair(label, value);
        appendItem(item);
    }

    /** Add a named item with a running page counter. */
    public final ItemScreen addNamedItem(String caption, int type, int cmd, String label, boolean selected) {
        // getScreen() must be a MenuScreen.
        MenuScreen parent = (MenuScreen) getScreen();
        // pageCounter grows only while autoScroll is on and restarts from 0 otherwise. With
        // pageSize 3 the items get 1, 2, 3, 1, 2, and so on; on screen type 5 the counter is never
        // wrapped.
        if (parent.autoScroll) {
            pageCounter++;
        } else {
            pageCounter = 0;
        }
        ItemScreen item = new ItemScreen(type, cmd);
        item.addCaptionedRow(caption, null, pageCounter);
        // This is the parameter, which shadows the list's own selected field.
        item.selected = selected;
        appendItem(item);
        if (pageCounter >= pageSize && getScreen().screenType != 5) {
            pageCounter = 0;
        }
        return item;
    }

    /** Add a form input item (inputKind/label row). */
    public final void addFormItem(String label, String text, int count, int cmd,
                                  boolean trim, int color, int style) {
        ItemScreen item;
        // Kind 4 builds ItemScreen(22, -1) and is then passed on as 3. Kind 5 builds
        // ItemScreen(-1, -1). Any other kind uses the default constructor.
        if (count == 4) {
            item = new ItemScreen(22, -1);
            count = 3;
        } else if (count == 5) {
            item = new ItemScreen(-1, -1);
        } else {
            item = new ItemScreen();
        }
        item.width = Config.settings.itemWidth;
        item.setInputRow(label, text, count, cmd, trim, color, style);
        appendItem(item);
    }

    /** Add an option item using multi-line display. */
    public final void addOptionItem(String show, String[] lines, int count, boolean center) {
        ItemScreen item = new ItemScreen();
        item.showChoice(show, lines, count, center);
        appendItem(item);
    }

    /** Add a kind item (inputKind/label). */
    public final void addKindItem(String show, int count, String value) {
        ItemScreen item;
        // Same constructor choice as addFormItem, but kind 4 is passed on unchanged.
        if (count == 4) {
            item = new ItemScreen(22, -1);
        } else if (count == 5) {
            item = new ItemScreen(-1, -1);
        } else {
            item = new ItemScreen();
        }
        item.setLabeledInput(show, value, count);
        appendItem(item);
    }

    /** Add sized item (text with width/color/cmd). */
    public final ItemScreen addSizedItem(String text, int color, int cmd, int width) {
        ItemScreen item = new ItemScreen(color, cmd);
        item.width = Config.settings.itemWidth;
        item.setHeading(text, width);
        appendItem(item);
        return item;
    }

    /** Add three-line command item. */
    public final void addCommandTriple(MenuScreen canvas, String line1, String line2, String line3,
                                       int count, int cmd) {
        ItemScreen item = new ItemScreen(count, cmd);
        item.width = Config.settings.itemWidth;
        // The height comes from maxHeight, so setMaxHeight must run first; the height is set
        // before the builder runs. The same holds for the other command helpers.
        item.height = maxHeight;
        item.showThreeLines(line1, line2, line3);
        appendItem(item);
    }

    /** Add two-line command item. */
    public final void addCommandPair(MenuScreen canvas, String line1, String line2,
                                     int count, int cmd) {
        ItemScreen item = new ItemScreen(count, cmd);
        item.width = Config.settings.itemWidth;
        item.height = maxHeight;
        item.showTwoLines(line1, line2);
        appendItem(item);
    }

    /** Add command item with 3 lines (no specific type). */
    public final void addCommandItem(MenuScreen canvas, int cmd, String line1, String line2, String label) {
        ItemScreen item = new ItemScreen();
        item.width = Config.settings.itemWidth;
        item.height = maxHeight;
        item.buildSearchDetail(canvas, cmd, line1, line2, label);
        appendItem(item);
    }

    /** Add rating row command item. */
    public final void addCommandRow(MenuScreen canvas, int a, int b, String label,
                                    String line2, String line3) {
        ItemScreen item = new ItemScreen();
        item.width = Config.settings.itemWidth;
        // The height here is this list's current height, not maxHeight.
        item.height = height;
        item.buildRatingDetail(canvas, a, b, label, line2, line3);
        appendItem(item);
    }

    /** Add an inactive message item as tall as this list. */
    public final void addMessageItem(String text) {
        ItemScreen item = new ItemScreen();
        item.active = false;
        item.height = height;
        item.width = Config.settings.itemWidth;
        item.setMessage(text);
        appendItem(item);
    }

    /** Add scaled item (text with width scaling from value). */
    public final void addScaledItem(int value, String label, int cmd, boolean skip, int style) {
        ItemScreen item = new ItemScreen(4, cmd);
        item.setOptions(value, label, skip, style);
        appendItem(item);
        // The list height grows by the item height on top of whatever appendItem already did to
        // it.
        height += item.height;
    }

    /** Add tagged item ('listing' of objects). */
    public final void addTaggedItem(int count, String show, int color, int cmd) {
        ItemScreen item = new ItemScreen(color, cmd);
        item.width = Config.settings.itemWidth;
        item.showListing(count, show);
        appendItem(item);
    }

    /** Add icon item (no active) for menu lists. */
    public final ItemScreen addIconItem(int cmd, int color, String label, int count, int type, boolean center) {
        ItemScreen item = new ItemScreen(count, type);
        item.addAction(cmd, color, label, center);
        // Unlike insertIconItem, this item is made inactive after its action is added.
        item.active = false;
        appendItem(item);
        return item;
    }

    /** Insert icon item (active). */
    public final ItemScreen insertIconItem(int cmd, int color, String label, int count, int type, boolean center) {
        ItemScreen item = new ItemScreen(count, type);
        item.addAction(cmd, color, label, center);
        appendItem(item);
        return item;
    }

    /** Add icon item with sublabel note. */
    public final ItemScreen addIconItemWithLabel(int cmd, int color, String label, int count, int type, boolean center, String tag) {
        ItemScreen item = new ItemScreen(count, type);
        item.addActionWithNote(cmd, color, label, center, tag);
        appendItem(item);
        return item;
    }

    /** Add labeled item with width = itemWidth. */
    public final void addLabeledItem(String text, int color, int cmd, int width) {
        ItemScreen item = new ItemScreen(cmd, width);
        item.width = Config.settings.itemWidth;
        item.setCaption(text, color);
        appendItem(item);
    }

    /** Insert command item with 3 lines (different constructor arg). */
    public final void insertCommandItem(MenuScreen canvas, int cmd, String line1, String line2, String line3) {
        ItemScreen item = new ItemScreen();
        item.width = Config.settings.itemWidth;
        item.height = maxHeight;
        item.buildPriceDetail(canvas, cmd, line1, line2, line3);
        appendItem(item);
    }

    //-----------------------------------------------------------------------
    // Additional methods
    //-----------------------------------------------------------------------

    /**
     * Calls onHide() on the currently selected child.
     */
    public final void releaseCurrent() {
        // Hides the selected child but leaves selectedIndex unchanged.
        if (selectedIndex >= 0) {
            getChild(selectedIndex).onHide();
        }
    }

    public final int getItemCount() {
        // Multi-column mode counts every stored item, not just the loaded column. Without children
        // the count is 0.
        if (multiColumn) {
            int count = 0;
            for (int i = 0; i < columns.size(); i++) {
                count += ((Vector) columns.elementAt(i)).size();
            }
            return count;
        }
        return children != null ? children.size() : 0;
    }

    /**
     * getPosition - returns the ABSOLUTE index of the current item.
     * In multi-column mode computes index across all columns up to columnIndex.
     */
    public final int getPosition() {
        int index;
        if (!multiColumn) {
            index = selectedIndex;
        } else {
            // The absolute index is the sizes of all columns before columnIndex plus
            // selectedIndex. Column sizes 4 and 3 with columnIndex 1 and selectedIndex 2 give 6.
            int count = 0;
            for (int i = 0; i < columns.size(); i++) {
                if (i < columnIndex) {
                    count += ((Vector) columns.elementAt(i)).size();
                }
            }
            index = count + selectedIndex;
        }
        return index;
    }

    /**
     * Returns the ItemScreen at absolute position n, searching all columns
     * in multi-column mode.
     */
    public final ItemScreen getItem(int n) {
        ItemScreen result = null;
        if (!multiColumn) {
            // Out-of-range indexes return null in both modes.
            if (n < 0 || n >= children.size()) {
                return null;
            }
            result = (ItemScreen) getChild(n);
        } else {
            int count = 0;
            for (int i = 0; i < columns.size(); i++) {
                Vector col = (Vector) columns.elementAt(i);
                for (int j = 0; j < col.size(); j++) {
                    if (n == count) {
                        ItemScreen item = (ItemScreen) col.elementAt(j);
                        return item;
                    }
                    count++;
                }
            }
        }
        return result;
    }

    /**
     * Resize all children widths to this container's width.
     */
    public final void applyGroup() {
        // Only the loaded children are resized, not items stored in other columns.
        for (int i = 0; i < children.size(); i++) {
            Widget child = getChild(i);
            child.width = width;
        }
    }

    /**
     * Returns sum of heights of all enabled children.
     */
    public final int getVisibleHeight() {
        int total = 0;
        for (int i = 0; i < children.size(); i++) {
            Widget child = getChild(i);
            // Disabled children add nothing to the total.
            if (child.enabled) {
                total += child.height;
            }
        }
        return total;
    }

    /**
     * Handles key events: if the current child handles the key, it is done,
     * otherwise digits pick numbered items and up/down navigate and scroll.
     */
    public final boolean handlesKey(int key) {
        // First let the currently selected child handle the key
        if (selectedIndex >= 0) {
            // The selected child gets first refusal of every key.
            Widget child = getChild(selectedIndex);
            if (child.handlesKey(key)) {
                return true;
            }
        }

        int action = indexOf2(key);
        // 48 to 57 are the character codes of '0' to '9' (Canvas.KEY_NUM0 to KEY_NUM9).
        boolean isDigit = key >= 48 && key <= 57;

        // Except on screen type 4, a digit fills the first loaded mode-6 item whose number label
        // shows that digit with numberText, and consumes the key.
        if (isDigit && getScreen() != null &&
            getScreen().screenType != 4) {
            int digit = key - 48;
            ItemScreen target = null;
            Widget child = null;
            for (int i = 0; i < children.size(); i++) {
                child = getChild(i);
                if ((child instanceof ItemScreen) && (target = (ItemScreen) child).mode == 6 &&
                    target.numberLabel != null && target.numberLabel.text.equals(String.valueOf(digit)) != false) {
                    target.clearInput();
                    target.setText(Config.settings.numberText);
                    return true;
                }
            }
        }

        // Canvas.UP is 1 and Canvas.DOWN is 6. Digits are excluded so that number keys mapped to
        // those game actions do not also move the selection.
        if (action == 1 && !isDigit) {
            // UP key
            if (selectPrevious()) {
                // Moving above the window scrolls so that the item's top edge becomes the window's
                // top.
                if (getSelectedChild().y < scrollOffset) {
                    scrollOffset = getSelectedChild().y;
                    repaint2();
                }
                return true;
            }
            // Wrap to parent's previous child
            if (parent != null) {
                // At the first item, focus moves to the parent's previous child and this list's
                // selected item is hidden.
                if (parent.selectPrevious()) {
                    if (selectedIndex >= 0) {
                        getChild(selectedIndex).onHide();
                    }
                    if (getSelectedChild().y < scrollOffset) {
                        scrollOffset = getSelectedChild().y;
                        repaint2();
                    }
                    return true;
                }
                // parent.getChild(1) must be a ColumnList. With no usable second child, the
                // selection wraps to this list's last item, but only when this list is the
                // parent's selected child and has more than one item.
                if (parent.getChildCount() <= 1 ||
                    ((ColumnList) parent.getChild(1)).children.size() <= 0) {
                    // If this is the parent's selected child, wrap to last focusable
                    if (this == parent.getSelectedChild() && getChildCount() > 1) {
                        selectLastFocusable();
                        if (selectedIndex >= 0) {
                            getChild(selectedIndex).onHide();
                        }
                    }
                } else {
                    // Without autoRepaint the key is consumed and nothing moves.
                    if (!getScreen().autoRepaint) {
                        return true;
                    }
                    // Wrap to the last focusable item of the parent's second child
                    ColumnList col2 = (ColumnList) parent.getChild(1);
                    if (col2.children.size() > 0) {
                        if (selectedIndex >= 0) {
                            getChild(selectedIndex).onHide();
                        }
                        // Otherwise this list, the parent's second child and the parent all move
                        // to their last focusable entries.
                        selectLastFocusable();
                        col2.selectLastFocusable();
                        parent.selectLastFocusable();
                    }
                }
                // Adjust scroll
                if (getSelectedChild().y < scrollOffset) {
                    scrollOffset = getSelectedChild().y;
                    repaint2();
                }
                // Scrolls down one item height at a time until the item's bottom edge fits;
                // selected is the item last passed to setFocused. With height 100, scrollOffset 0
                // and an item at y 170 of height 40, steps of 40 stop at 120.
                while (selected.y + selected.height > height + scrollOffset) {
                    scrollOffset += selected.height;
                    if (selected.y + selected.height <= height + scrollOffset) {
                        repaint2();
                    }
                }
                return true;
            }
        } else if (action == 6 && !isDigit) {
            // DOWN key
            if (selectNext()) {
                // A move down scrolls by exactly one item height.
                if (selected.y + selected.height > height + scrollOffset) {
                    scrollOffset += selected.height;
                    repaint2();
                }
                return true;
            }
            // Wrap to parent's next child
            if (parent != null) {
                if (parent.selectNext()) {
                    if (selectedIndex >= 0) {
                        getChild(selectedIndex).onHide();
                    }
                    if (selected.y + selected.height > height + scrollOffset) {
                        scrollOffset += selected.height;
                        repaint2();
                    }
                    return true;
                }
                // With no second child in the parent, the selection wraps to this list's first
                // item under the same conditions as the up case.
                if (parent.getChildCount() <= 1) {
                    // If this is the parent's selected child, wrap to first focusable
                    if (this == parent.getSelectedChild() && getChildCount() > 1) {
                        selectFirstFocusable();
                        if (selectedIndex >= 0) {
                            getChild(selectedIndex).onHide();
                        }
                    }
                } else {
                    if (!getScreen().autoRepaint) {
                        return true;
                    }
                    if (selectedIndex >= 0) {
                        getChild(selectedIndex).onHide();
                    }
                    // Otherwise this list, the parent's first child (which must be a ColumnList)
                    // and the parent all move to their first focusable entries.
                    selectFirstFocusable();
                    ColumnList col0 = (ColumnList) parent.getChild(0);
                    col0.selectFirstFocusable();
                    parent.selectFirstFocusable();
                }
                // Adjust scroll
                if (getSelectedChild().y < scrollOffset) {
                    scrollOffset = getSelectedChild().y;
                    repaint2();
                }
                if (selected.y + selected.height > height + scrollOffset) {
                    // Here the offset is set exactly, so the item's bottom edge lines up with the
                    // window's bottom. An item at y 170 of height 40 in a window of 100 gives 110.
                    scrollOffset = selected.y + selected.height - height;
                    repaint2();
                }
                return true;
            }
        }
        return false;
    }

    /** Passes the given command type (or the right command's type for -1) to the canvas listener. */
    public final void fireCommand(int action) {
        // Without a display or a listener the command is dropped.
        if (display == null || display.listener == null) {
            return;
        }
        // -1 stands for the right command's type; if there is no right command, nothing is sent.
        if (action != -1) {
            display.listener.onRecord(display, action);
            return;
        }
        if (display.rightCommand == null) {
            return;
        }
        display.listener.onRecord(display,
            display.rightCommand.getCommandType());
    }
}
