/*
 * Vertical scrolling container. layoutItems stacks the children and records totalHeight. paint
 * then draws the children offset by scrollOffset, with up and down arrow images whenever content
 * lies above or below the view. A side ScrollBar is created on the first paint, added to the owner
 * container and resized from scrollOffset and totalHeight on each paint. scrollByRange moves the
 * offset so that a given span becomes visible.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollPanel extends ContainerWidget {

    private ScrollBar scrollBar;

    private int barHeight;
    private int totalHeight;

    private ContainerWidget owner;
    private Image upArrowImage;
    private Image downArrowImage;

    public final void layoutItems() {
        ensureSelectionVisible();

        // Children are placed top to bottom in index order, each at the running sum of the earlier
        // heights. Heights 20 and 30 give y values 0 and 20, and totalHeight 50.
        totalHeight = 0;
        int total = getChildCount();
        int i = 0;
        while (i < total) {
            Widget w = getChild(i);
            w.y = totalHeight;
            totalHeight += w.height;
            i++;
        }

        // If the offset leaves empty space below the last child, it is pulled back so the content
        // ends at the bottom edge. With totalHeight 100, height 60 and offset 70, only 30 is
        // shown, so the offset drops by 30 to 40.
        if (totalHeight - scrollOffset < height) {
            scrollOffset -= (height - (totalHeight - scrollOffset));
        }

        repaint2();
    }

    public final void paint(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);

        updateScrollBar();
        super.paint(g);

        // Each arrow image is loaded on first need and kept for later paints. Anchor 20 is
        // TOP|LEFT.
        if (scrollOffset > 0) {
            if (upArrowImage == null) {
                upArrowImage = ImageCache.loadResource(Config.resources.upArrowResource);
            }
            g.drawImage(upArrowImage, Config.settings.arrowX, Config.settings.arrowY, 20);
        }

        if (scrollOffset < totalHeight - height) {
            if (downArrowImage == null) {
                downArrowImage = ImageCache.loadResource(Config.resources.downArrowResource);
            }
            // The down arrow sits 2 pixels above the bottom edge.
            g.drawImage(downArrowImage, Config.settings.arrowX, (height - downArrowImage.getHeight()) - 2, 20);
        }

        g.setColor(0);
        g.drawRect(0, 0, width - 1, height - 1);
    }

    private void updateScrollBar() {
        if (scrollBar == null) {
            scrollBar = new ScrollBar(owner, 10, 10);
            scrollBar.setEnabled(false);
            barHeight = height;
            scrollBar.setBounds((owner.width - 10), y, 10, barHeight);
            owner.addChild(scrollBar);
        }

        // The offset is clamped to 0..totalHeight-height before it is mapped onto the bar track.
        int clamped = scrollOffset;
        if (clamped < 0) {
            clamped = 0;
        } else if (clamped > totalHeight - height) {
            clamped = totalHeight - height;
        }

        // Both values scale into a track of barHeight minus two thumb sizes. With barHeight 100,
        // thumbSize 10, height 60, totalHeight 120 and offset 30: trackOffset = 80*30/120 = 20 and
        // thumbPos = 80*60/120 = 40.
        scrollBar.trackOffset = (barHeight - (scrollBar.thumbSize * 2)) * clamped / totalHeight;
        scrollBar.thumbPos = (barHeight - (scrollBar.thumbSize * 2)) * height / totalHeight;
    }

    /**
     * Aligns the top of the range to the top edge when it starts at or above the offset, or its
     * end to the bottom edge when it ends below the view. Example: height 60, offset 0, start 50,
     * length 20 gives offset 10. Returns false only when the range already lies inside the view.
     */
    public final boolean scrollByRange(int start, int length) {
        ensureSelectionVisible();

        if (start <= scrollOffset) {
            scrollOffset = (start - 0);
            repaint2();
            return true;
        } else if ((start + length) - scrollOffset > height) {
            scrollOffset += ((((start + length) - height) - scrollOffset) + 0);
            repaint2();
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the last child is selected, this walks down the chain of selected, expanded submenus.
     * It stops at a leaf or collapsed one, or returns as soon as a level's selection is not its
     * last child. The children on that chain must be Submenu instances for the cast to hold.
     */
    private void ensureSelectionVisible() {
        if (selectedIndex <= 0) {
            getSelectedChild();
        }

        if (selectedIndex >= getChildCount() - 1) {
            ContainerWidget current = this;
            while (true) {
                Submenu active = (Submenu) current.getSelectedChild();
                if (active.leaf || !active.expanded) {
                    break;
                }
                if (active.selectedIndex < active.getChildCount() - 1) {
                    return;
                }
                current = active;
            }
        }
    }

    public final void notifyOwner(long key, String value) {
        // The arguments are ignored. Event -102 is reported to the screen's listener.
        getScreen().listener.onRecord(getScreen(), -102);
    }

    public final void onShow() {
        ensureSelectionVisible();
        super.onShow();
    }

    public final void onHide() {
        super.onHide();
    }
}
