/*
 * Popup panel centred on the screen, with a scrolling title as child 0 and one MenuItem row per
 * option below it. The constructor sizes the panel for the title alone. layoutOptions then adds
 * the rows, grows the height row by row, widens the panel when the title or a row needs more room,
 * and re-centres it. Choosing a row closes the panel and reports -101 to the owning display's
 * listener through onRecord; unless setOptions built the rows, the chosen value follows.
 * selectedIndex counts from 1 because row 0 is the title.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Popup panel with a title and a vertical list of options.
 */
public final class CarouselPanel extends CommandSpec {
    private int fontSize = 10;
    private String title;
    private boolean frozen;
    /**
     * Starts at three quarters of the screen width; on a 240-pixel screen that is 180.
     * layoutOptions may only widen it.
     */
    private int panelWidth = Config.settings.screenWidth * 3 / 4;
    public String[] options;
    private ScrollingLabel titleItem;
    /** Screen to show on, as NavigationScreen hands it (see {@link #show()}). */
    public GameCanvas listener;
    /** Whether the panel is open, as NavigationScreen reads it. */
    public boolean shown;

    public CarouselPanel(final String _title) {
        this.frozen = false;
        this.title = _title;
        this.titleItem = new ScrollingLabel(this.title);
        this.titleItem.setLayer(this.fontSize);
        this.titleItem.alignment = 2;
        // The title sits inside the title border horizontally and just below the top border.
        this.titleItem.x = titleBorder.getWidth();
        this.titleItem.y = super.topBorder.getHeight();
        this.addItem(titleItem);
        this.setPanelWidth(this.panelWidth);
        // The starting height holds one text line between the borders. The panel is then centred
        // vertically and raised 10 pixels.
        super.height = titleBorder.getHeight() + Config.getFont(this.fontSize).lineHeight + bottomBorder.getHeight();
        super.y = (Config.settings.screenHeight - super.height) / 2 - 10;
        this.setFlags(36);
    }

    public final void paint(final Graphics g) {
        if (super.enabled && super.visible) {
            g.translate(super.x, super.y);
            this.paintFrame(g);
            super.paint(g);
            g.translate(-super.x, -super.y);
        }

    }

    /**
     * The cancel key closes the panel and is consumed; every other key goes to the superclass.
     */
    public final boolean handlesKey(final int _k) {
        if (_k == Config.settings.cancelKey) {
            this.close();
            return true;
        } else {
            return super.handlesKey(_k);
        }
    }

    public final void setOptionsIndexed(final String[] _options, final int[] _ids) {
        this.layoutOptions(null, null, _options, _ids);
    }

    private void layoutOptions(final int[] _ids, final int[] _subIds, final String[] _keys, final int[] _values) {
        this.options = _keys;
        // The bottom border is taken off first so the rows stack straight under the title. It is
        // added back once all rows are placed.
        super.height -= super.bottomBorder.getHeight();
        final int textWidth = Config.getFont(this.fontSize).stringWidth(this.title);
        // The panel must fit the title text plus a title border on each side. The width only ever
        // grows here.
        final int requiredWidth = textWidth + titleBorder.getWidth() * 2;
        if (requiredWidth > super.width) {
            this.setPanelWidth(requiredWidth);
        }

        for(int i = 0 ; i < this.options.length ; ++i) {
            final MenuItem panelItem;
            // Through setOptionsIndexed, _subIds is null, so each row uses the text/value
            // constructor. _values needs an entry for every option.
            if (_subIds != null && _subIds != null) {
                panelItem = new MenuItem(_ids[i], _subIds[i], this.options[i], _values[i], 1);
            } else {
                panelItem = new MenuItem(this.options[i], _values[i], 1);
            }

            panelItem.x = this.leftBorder.getWidth();
            // Each row goes at the running height, which then grows by that row's height. For
            // example, a 20-pixel top part and two 16-pixel rows place the rows at y 20 and 36,
            // for a total of 52 before the border.
            panelItem.y = super.height;
            super.height += panelItem.height;
            final int itemWidth = panelItem.width + this.leftBorder.getWidth() + this.rightBorder.getWidth();
            // A row wider than the panel widens it, and setPanelWidth then resizes the earlier
            // rows too. A narrower row is stretched to the inner width.
            if (itemWidth > super.width) {
                this.setPanelWidth(itemWidth);
            } else {
                panelItem.width = super.width - this.leftBorder.getWidth() - this.rightBorder.getWidth();
            }

            this.addItem(panelItem);
        }

        super.height += super.bottomBorder.getHeight();
        // The panel is re-centred vertically, this time without the 10-pixel lift used in the
        // constructor.
        super.y = (Config.settings.screenHeight - super.height) / 2;
    }

    public final void setOptions(final String[] _strArray) {
        // Values are the option indexes, so {"A","B"} gives 0 and 1. frozen is set afterwards, so
        // a choice then reports only -101.
        final int[] values = new int[_strArray.length];

        for (int i = 0; i < values.length; ++i) {
            values[i] = i;
        }

        this.setOptionsIndexed(_strArray, values);
        this.frozen = true;
    }

    private void setPanelWidth(final int _width) {
        super.width = _width;
        this.titleItem.width = super.width - titleBorder.getWidth() * 2;

        // Starts at 1 to skip the title at child 0; every later child is cast to MenuItem.
        for(int i = 1; i < super.children.size(); ++i) {
            final MenuItem item = ((MenuItem)super.children.elementAt(i));
            item.width = super.width - this.leftBorder.getWidth() - this.rightBorder.getWidth();
        }

        // Centres the panel horizontally; a 180-wide panel on a 240-wide screen gets x 30.
        super.x = (Config.settings.screenWidth - super.width) / 2;
    }

    /** Selects the option row at the given index (the title is row 0). */
    public final void setCurrentIndex(final int index) {
        this.select(index);
    }

    public final void show() {
        // The listener, when set, becomes the owner before the superclass shows the panel.
        if (this.listener != null) {
            this.owner = this.listener;
        }
        super.show();
        // shown copies the superclass enabled flag after showing, and hide does the same after
        // hiding.
        this.shown = super.enabled;
    }

    public final void hide() {
        super.hide();
        this.shown = super.enabled;
    }

    /** Opens the panel, as the option rows call it. */
    public final void commit() {
        this.show();
    }

    /** Opens the panel, as the options screen calls it. */
    public final void scrollUp() {
        this.show();
    }

    /** Closes the panel, as the options screen calls it. */
    public final void scrollDown() {
        this.hide();
    }

    /** Closes the panel, as the route screen calls it on CLOSE. */
    public final void activate() {
        this.hide();
    }

    /** A chosen option row (MenuItem) gives its value. */
    public final void onSelectionChanged(final int value) {
        this.notifyResult(value);
    }

    private void addItem(final Widget item) {
        this.addChild(item);
    }

    /** Soft key command of the panel (36, CLOSE, on the left). */
    private void setFlags(final int commandId) {
        this.setLeftCommand(commandId);
    }

    private void paintFrame(final Graphics g) {
        this.drawBorder(g);
    }

    public final String currentOption() {
        // selectedIndex 1 maps to options[0].
        return this.options[super.selectedIndex - 1];
    }

    public final void notifyResult(final int _result) {
        this.close();
        // With no display, choosing a row only closes the panel.
        if (this.display != null) {
            this.display.listener.onRecord(this.display, -101);
            if (!this.frozen) {
                this.display.listener.onRecord(this.display, _result);
            }
        }
    }

    public final String nextOption() {
        // Moving past the last child wraps back to row 1. With three options there are four
        // children, so index 3 becomes 4 and wraps to 1.
        ++super.selectedIndex;
        if (super.selectedIndex >= super.children.size()) {
            super.selectedIndex = 1;
        }

        return this.currentOption();
    }

    public final String previousOption() {
        --super.selectedIndex;
        if (super.selectedIndex < 1) {
            // Moving below row 1 wraps to the last option. With three options, index 1 becomes 0,
            // wraps to 3 and gives options[2].
            super.selectedIndex = this.options.length;
        }

        return this.currentOption();
    }
}
