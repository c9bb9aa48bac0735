/*
 * Menu screen with two stacked lists that scrolls the soft-key layer to keep the selected entry in
 * view. Once the lists no longer fit, it draws up and down arrows at the right edge.
 * onLayoutChanged sets the flag that enables the arrows, and paintContent adjusts the offset
 * before painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollHintPanel extends MenuScreen {

    private boolean atBottom = false;
    private Image upArrow = ImageCache.loadResource(Config.resources.l);
    private Image downArrow = ImageCache.loadResource(Config.resources.r);
    /** The screen's upper and lower list (MenuScreen.topList, bottomList; set once by its constructor). */
    private ColumnList primaryMenu = topList;
    private ColumnList secondaryMenu = bottomList;

    public ScrollHintPanel() {
        super(true, 2);
    }

    public final void paintContent(Graphics g) {
        Widget toFocus = this.getSelectedEntry();
        int focusY = toFocus.y;
        // Entries in the lower list are positioned relative to that list, so the upper list's
        // height is added to get a position on the layer.
        if (secondaryMenu.hasFocus()) {
            focusY += primaryMenu.height;
        }
        if (focusY - softKeyLayer.scrollOffset < 0) {
            softKeyLayer.scrollOffset = focusY;
        } else if (focusY + toFocus.height > softKeyLayer.height + softKeyLayer.scrollOffset) {
            softKeyLayer.scrollOffset = focusY + toFocus.height - softKeyLayer.height;
        }
        int endY = primaryMenu.height + secondaryMenu.getVisibleHeight();
        // Stops the view from scrolling past the end of the content: endY 80, height 50 and offset
        // 40 pull the offset back to 30.
        if (endY > softKeyLayer.height && endY < softKeyLayer.scrollOffset + softKeyLayer.height) {
            softKeyLayer.scrollOffset = endY - softKeyLayer.height;
        }
        super.paintContent(g);
        // show the scroll indicators
        if (atBottom) {
            if (softKeyLayer.scrollOffset > 0) {
                g.drawImage(upArrow, GameCanvas.screenWidth - upArrow.getWidth(), GameCanvas.contentHeight + 3, Graphics.LEFT|Graphics.TOP);
            }
            if (softKeyLayer.scrollOffset + softKeyLayer.height < endY) {
                g.drawImage(downArrow, GameCanvas.screenWidth - downArrow.getWidth(), GameCanvas.contentHeight + softKeyLayer.height - 3, Graphics.LEFT|Graphics.BOTTOM);
            }
        }
    }

    public final void onLayoutChanged() {
        // The flag is only set here and never cleared, so later layout changes are ignored.
        if (atBottom) {
            return;
        }
        if (softKeyLayer.height < primaryMenu.height + secondaryMenu.height) {
            atBottom = true;
            upArrow.getWidth();
            this.primaryMenu.applyGroup();
            this.secondaryMenu.applyGroup();
        }
    }

}
