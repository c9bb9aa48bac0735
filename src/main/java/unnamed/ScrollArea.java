/*
 * Holds child widgets in a fixed-height area and, once a child's bottom passes that height, adds a
 * ScrollBar to the enclosing container at its right edge. Adding a child through add or autoSelect
 * records that child's bottom as the content height and sizes the bar's thumb. handlesKey moves
 * scrollOffset by the configured step on UP and DOWN keys and keeps the bar's track offset in
 * step. paint draws a one-pixel frame while the parent has focus.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A container that adds a vertical scroll bar to its parent once its content
 * grows taller than its own height.
 */
public final class ScrollArea extends ContainerWidget {
    public ScrollBar scrollBar;
    /**
     * Set once the bar exists; key handling and bar updates do nothing until then.
     */
    public boolean barCreated;
    /**
     * Height given at construction, used for the bar's height and for the thumb and track ratios.
     */
    public int visibleHeight;
    /**
     * contentHeight is the bottom of the most recently added child, not the tallest one, so
     * children must be added top to bottom.
     */
    public int contentHeight;
    public int lastChildBottom;
    public boolean showBorder = true;
    /**
     * The widget the scroll bar is added to; the bar sits flush with its right edge.
     */
    public ContainerWidget container;

    public ScrollArea(ContainerWidget container, int x, int y, int sizeX, int sizeY) {
        super.active = true;
        super.x = x;
        super.y = y;
        super.width = sizeX;
        super.height = sizeY;
        this.barCreated = false;
        this.container = container;
        this.visibleHeight = sizeY;
    }

    /**
     * Adds a child, as the detail rows (ItemScreen) call it: see {@link #autoSelect(Widget)}.
     */
    public final void add(Widget widget) {
        autoSelect(widget);
    }

    /**
     * Adds a child and creates or resizes the scroll bar when the content
     * no longer fits.
     */
    public final void autoSelect(Widget widget) {
        this.lastChildBottom = widget.y + widget.height;
        this.contentHeight = this.lastChildBottom;
        super.addChild(widget);
        // The bar is created on the first overflow; later overflows only resize its thumb.
        if (this.lastChildBottom > super.height) {
            if (!this.barCreated) {
                this.barCreated = true;
                this.scrollBar = new ScrollBar(this,
                        Config.settings.scrollBarWidth,
                        Config.settings.scrollBarHeight);
                this.scrollBar.setEnabled(true);
                // x is the container's width minus the bar width, and y matches this area's top.
                this.scrollBar.setBounds(this.container.width - Config.settings.scrollBarWidth,
                        super.y,
                        Config.settings.scrollBarWidth,
                        this.visibleHeight);
                this.scrollBar.trackOffset = 0;
                // thumbPos = (visibleHeight - 2 * thumbSize) * height / contentHeight; for
                // example, (200 - 20) * 200 / 400 = 90.
                this.scrollBar.thumbPos = (this.visibleHeight - this.scrollBar.thumbSize * 2) * super.height / this.contentHeight;
                this.container.addChild(this.scrollBar);
            } else {
                this.scrollBar.thumbPos = (this.visibleHeight - this.scrollBar.thumbSize * 2) * super.height / this.contentHeight;
            }
        }
    }

    /**
     * Scrolls the content on up and down keys while the parent has focus.
     *
     * @return true if the key scrolled the content
     */
    public final boolean handlesKey(int keyCode) {
        if (!this.barCreated) {
            return false;
        }
        int action = -1;
        // Only negative key codes go through indexOf2; any other code keeps -1 and returns false.
        if (keyCode < 0) {
            action = super.indexOf2(keyCode);
        }
        if (action != Canvas.UP && action != Canvas.DOWN) {
            return false;
        }
        // Both directions require parent focus. Up clamps at 0, and down clamps at contentHeight -
        // height; for example, content 400, height 200, offset 190 and step 20 give 200.
        int offset = super.scrollOffset;
        if (super.parent.hasFocus() &&
                action == Canvas.UP &&
                offset > 0) {
            offset -= Config.settings.scrollStep;
            if (offset < 0) {
                offset = 0;
            }
            super.scrollOffset = offset;
            this.updateBarPosition();
            super.repaint2();
            return true;
        }
        if (super.parent.hasFocus() &&
                action == Canvas.DOWN &&
                offset < this.contentHeight - super.height) {
            offset = offset + Config.settings.scrollStep;
            if (offset > this.contentHeight - super.height) {
                offset = this.contentHeight - super.height;
            }
            super.scrollOffset = offset;
            this.updateBarPosition();
            super.repaint2();
            return true;
        }
        return false;
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
        if (super.parent.hasFocus() && this.showBorder) {
            // MIDP's setColor takes 0xRRGGBB, so 0xff draws the frame in blue.
            graphics.setColor(0xff);
            graphics.drawLine(0, 0, super.width, 0);
            graphics.drawLine(super.width - 1, 0, super.width - 1, super.height);
            graphics.drawLine(0, super.height - 1, super.width - 1, super.height - 1);
            graphics.drawLine(0, 0, 0, super.height - 1);
        }
    }

    private void updateBarPosition() {
        if (!this.barCreated) {
            return;
        }
        // The track offset uses the same ratio as the thumb; for example, (200 - 20) * 100 / 400 =
        // 45.
        this.scrollBar.trackOffset = (this.visibleHeight - this.scrollBar.thumbSize * 2) * super.scrollOffset / this.contentHeight;
    }
}
