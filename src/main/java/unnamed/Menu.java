package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Popup menu of a soft key: a framed column of command rows that opens
 * above the soft key of its side. Choosing a row closes the menu and hands
 * the row's command id to the listener of the screen.
 */
public final class Menu extends CommandSpec {
    /** Menu of the left soft key: it grows to the right of its anchor. */
    public static final int LEFT = 0;
    /** Menu of the right soft key: it grows to the left of its anchor. */
    public static final int RIGHT = 1;
    public static final int LEFT_SIDE = LEFT;
    public static final int RIGHT_SIDE = RIGHT;

    /** LEFT or RIGHT: the soft key the menu belongs to. */
    public int kind;
    /** Screen of the soft key bar that made the menu. */
    public GameCanvas host;
    /** Label index of the left soft key while the menu is open. */
    public int leftIndex = -1;
    /** Label index of the right soft key while the menu is open. */
    public int rightIndex = -1;

    /** Outer bottom corner of the soft key the menu opens from. */
    private int anchorX;
    private int anchorY;

    /**
     * @param side LEFT or RIGHT
     * @param x x of the outer edge of the soft key
     * @param y y of the top of the soft key bar (the menu's bottom)
     */
    public Menu(int side, int x, int y) {
        kind = side;
        anchorX = x;
        anchorY = y;
        acceptsInput = true;
        layoutItems();
    }

    /**
     * Adds a command row.
     * @param label text of the row
     * @param commandId id handed to the listener when the row is chosen
     */
    public final void addItem(String label, int commandId) {
        addChild(new MenuItem(label, commandId, 0));
        layoutItems();
        repaint2();
    }

    /**
     * Shows a message as a row of the menu that gives the command when chosen.
     */
    public final void showMessage(String message, int command) {
        addItem(message, command);
    }

    /**
     * Enables or greys out the row at the given index.
     */
    public final void setChecked(int index, boolean on) {
        setFlag(index, on);
    }

    /** Selects the row at the given index. */
    public final void setSelectedIndex(int index) {
        select(index);
    }

    /** Greys out the row of the view that is showing (the menu switches between views). */
    public final void setPageStep(int index) {
        setFlag(index, false);
    }

    public final void setFlag(int index, boolean on) {
        Widget item = getChild(index);
        if (item != null) {
            item.setVisible(on);
        }
    }

    /**
     * Drops the selection and selects the first row that can still be chosen.
     */
    public final void clearPanel() {
        Widget item = getSelectedChild();
        if (item != null) {
            item.onHide();
        }
        selectedIndex = -1;
        selectFirstFocusable();
        repaint2();
    }

    /**
     * Sets the command of the left soft key while the menu is open.
     */
    public final void selectCommand(int commandId) {
        setLeftCommand(commandId);
    }

    /**
     * Sets the command of the right soft key while the menu is open
     * (callers pass 36, CLOSE).
     */
    public final void setItemHeight(int commandId) {
        setRightCommand(commandId);
    }

    /**
     * Takes the soft key labels set in leftIndex/rightIndex and opens the
     * menu, or closes it when it is open.
     */
    public final void refresh() {
        selectCommand(leftIndex);
        setItemHeight(rightIndex);
        if (enabled) {
            close();
        } else {
            open();
        }
    }

    /**
     * Opens the menu on its screen with the first row selected.
     */
    public final void open() {
        if (owner == null) {
            owner = host;
        }
        layoutItems();
        if (selectedIndex == -1) {
            selectFirstFocusable();
        }
        show();
    }

    /**
     * A chosen row closes the menu and gives its command to the screen.
     */
    public final void onSelectionChanged(int commandId) {
        close();
        if (owner != null && owner.listener != null) {
            owner.listener.onRecord(owner, commandId);
        }
    }

    public final void paint(Graphics g) {
        if (enabled && visible) {
            g.translate(x, y);
            drawBorder(g);
            super.paint(g);
            g.translate(-x, -y);
        }
    }

    /**
     * Stacks the rows inside the frame and places the menu above its soft key.
     */
    private void layoutItems() {
        int left = leftEdge.getWidth();
        int top = topEdge.getHeight();
        int rowsWidth = 0;
        int rowY = top;
        for (int i = 0; i < getChildCount(); i++) {
            Widget item = getChild(i);
            item.x = left;
            item.y = rowY;
            rowY += item.height;
            rowsWidth = Math.max(rowsWidth, item.width);
        }
        width = left + rowsWidth + rightEdge.getWidth();
        height = rowY + bottomEdge.getHeight();
        x = kind == LEFT ? anchorX : anchorX - width;
        y = anchorY - height;
    }
}
