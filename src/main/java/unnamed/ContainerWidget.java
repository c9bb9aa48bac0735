package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A composite screen Widget that can display a collection of
 * widgets, and select one of them.
 */
public class ContainerWidget extends Widget {

    /**
     * Child widgets
     */
    public Vector children = new Vector();

    /**
     * Currently selected child widget
     */
    public int selectedIndex = -1;

    /**
     * Root group gets the display
     */
    public GameCanvas display;

    /**
     * Background color
     */
    public int backColor;

    /**
     * Vertical scroll of the content in pixels. paint draws the children shifted up by it, and
     * repaintRegion and getAbsoluteY subtract it.
     */
    public int scrollOffset;

    /**
     * Constructor
     */
    public ContainerWidget() {
        backColor = Config.settings.defaultColor;
        scrollOffset = 0;
    }

    /**
     * Absolute y position of this group on the display
     */
    public final int getAbsoluteY() {
        if (parent != null) {
            // A nested group subtracts its own scroll. A root with a display returns plain y.
            return (y - scrollOffset) + parent.getAbsoluteY();
        } else if (display != null) {
            return y;
        }

        // A detached group, with neither a parent nor a display, reports 0.
        return 0;
    }

    /**
     * Focuses w only while nothing is selected and w can take focus, so the first shown child that
     * is added becomes the default.
     */
    private void autoSelect(Widget w) {
        if (selectedIndex == -1) {
            if (w.isShown2()) {
                w.requestFocus();
            }
        }
    }

    /**
     * Adds a Widget to this Group
     * @param w Widget to add
     */
    public final void addChild(Widget w) {
        children.addElement(w);
        // The parent is set before autoSelect so the child is already attached when it requests
        // focus.
        w.parent = this;

        autoSelect(w);
    }

    /**
     * Adds a Widget to this Group, as the panels call it (see addChild)
     * @param w Widget to add
     */
    public void add(Widget w) {
        addChild(w);
    }

    /**
     * Fetches Widget from the specified index
     * @param index Child index
     * @return Widget, or null
     * if the index is out of range or negative
     */
    public final Widget getChild(int index) {
        if ((index < children.size()) && (index >= 0)) {
            return (Widget) children.elementAt(index);
        } else {
            return null;
        }
    }

    /**
     * Returns the number of child widgets
     * @return count
     */
    public final int getChildCount() {
        return children.size();
    }

    /**
     * Removes all child widgets
     */
    public final void clearChildren() {
        children.removeAllElements();
        // Resetting to -1 lets the next added child be auto-selected again.
        selectedIndex = -1;
    }

    /**
     * input handling of child widgets
     * @param x x position in pixels
     * @return true if handled, false if not handled
     */
    public boolean handlesPointer(int x) {
        if (selectedIndex >= 0) {
            Widget w = getChild(selectedIndex);
            if (w.handlesPointer(x) == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * Key events handling
     * @param keyCode  code of the key pressed
     * @return true if handled, false if not handled
     */
    public boolean handlesKey(int keyCode) {
        // see if selected widget wants these keypresses
        // if so, it's up to that widget to select the next
        // focusable option
        if (selectedIndex >= 0) {
            Widget w = getChild(selectedIndex);
            if (w.handlesKey(keyCode) == true) {
                return true;
            }
        }
        // At a root with no display this is the raw key code, not a game action.
        int action = indexOf(keyCode);

        // digit keys never move the selection
        boolean isDigit = (keyCode >= '0') && (keyCode <= '9');

        // A false result means there is no focusable neighbour, and the caller can then handle the
        // key. The selection never wraps.
        if (action == Canvas.UP && !isDigit) {
            if (selectPrevious()) {
                repaint2();

                return true;
            }
        } else if (action == Canvas.DOWN && !isDigit) {
            if (selectNext()) {
                repaint2();

                return true;
            }
        }

        return false;  // didn't handle keypress
    }

    /**
     * Checks if this Widget has focus.
     * @return true if this widget has focus
     */
    public boolean hasFocus() {
        // Focus holds only if every ancestor has focus and selects the next group down. A root
        // with a display always has focus.
        if (parent != null) {
            if (parent.hasFocus()) {
                if (parent.getSelectedChild() == this) {
                    return true;
                }
            }
        } else if (display != null) {
            return true;
        }

        return false;
    }

    /**
     * ContainerWidget path to Screen
     * @return Screen at the root of the path
     */
    public GameCanvas getScreen() {
        if (parent != null) {
            return parent.getScreen();
        } else {
            return display;
        }
    }

    /**
     * Converts a system key to a game action
     * @param keyCode Key code to check
     * @return The associated Canvas game action, or -1 if not associated;
     * the key code itself when there is no display
     */
    public final int indexOf(int keyCode) {
        // Only the root translates keys. Non-negative codes give -1 without asking the canvas, and
        // an exception from getGameAction also leaves -1.
        if (parent != null) {
            return parent.indexOf(keyCode);
        } else if (display == null) {
            return keyCode;
        }

        int action = -1;

        if (keyCode >= 0) {
            return -1;
        }

        try {
            action = ((Canvas) display).getGameAction(keyCode);
        } catch (Exception ignore) {
            // always ignore this exception
        }

        return action;
    }

    /**
     * Paints this widget and all children
     * @param g  The graphics object to draw the widget
     * @see Graphics
     */
    public void paint(Graphics g) {
        // The same shift is undone at the end, so the background and children are drawn in
        // scrolled content coordinates.
        g.translate(0, -scrollOffset);

        if (backColor != Config.settings.defaultColor) {
            // fill the background
            g.setColor(backColor);

            // Only a non-default backColor is filled. With the default, whatever lies underneath
            // shows through.
            g.fillRect(0, 0, width, height);
        }
       
         // Paint all children
        paintChildren(g);
        
        g.translate(0, scrollOffset);
    }

    /**
     * Repaints the entire group
     */
    public void repaint2() {
        if (!enabled) {
            return;
        }

        // Passes its own bounds in the parent's coordinates. A root repaints only while its canvas
        // is on screen.
        if (parent != null) {
            parent.repaintRegion(x, y, width, height);
        } else if (display != null && ((Displayable) display).isShown()) {
            ((Canvas) display).repaint(x, y, width, height);
        }
    }

    /**
     * Redraws our portion of display
     * @param x x position in pixels
     * @param y y position in pixels
     * @param width region width
     * @param height region height
     *
     */
    public final void repaintRegion(int x, int y, int width, int height) {
        // Coordinates are in this group's content space. Example: with scrollOffset 30, a region
        // at y 40 with height 20 becomes y 10, and a group at y 50 then asks its parent for y 60.
        // Clipping can leave a zero or negative width or height, and that is still passed on.
        if (!enabled) {
            return;
        }

        // subtract our offset from the region in the event that the
        // min point falls elsewhere than the group
        y -= scrollOffset;

        // verify region:
        // make certain region is within our bounds
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (x + width > this.width) {
            width = this.width - x;
        }
        if (y + height > this.height) {
            height = this.height - y;
        }

        // Propagate repaint
        if (parent != null) {
            parent.repaintRegion(x + this.x, y + this.y, width, height);
        } else if (display != null) {
            ((Canvas) display).repaint(x + this.x, y + this.y, width, height);
        }
    }

    /**
     * Paints all visible children of the group
     * @param g Graphics object
     */
    public final synchronized void paintChildren(Graphics g) {
        // Only bother if we have some components
        int size = children.size();

        if (size > 0) {
            // save clip rectangle
            int ox = g.getClipX();
            int oy = g.getClipY();
            int ow = g.getClipWidth();
            int oh = g.getClipHeight();

            // Right and bottom edges of the saved clip, used for the overlap test below in the
            // current translated space.
            int rx = ox + ow;
            int ry = oy + oh;

            // save transform
            int tx = g.getTranslateX();
            int ty = g.getTranslateY();

            Widget w = null;

            // Runs under the same lock as select, so the selection cannot change in the middle of
            // a paint.
            for (int i = 0; i < size; i++) {
                // get child widget
                w = getChild(i);
                if (w == null) {
                    continue;
                }
               
                // widget params
                int x = w.x;
                int y = w.y;
                int width = w.width;
                int height = w.height;

                // Check if widget intersects clipping region
                // * If so, paint component
                // * If not, don't paint component
                if (w.enabled && (x < rx) && (x + width > ox) && (y < ry) && (y + height > oy)) {
                    // Set up the correct clipping
                    g.clipRect(x, y, width, height);

                    // Set up the correct translation
                    g.translate(x, y);
                    
                    // Set up the correct state
                    g.setColor(0x000000);
                    // Each child starts from black, a solid stroke and the default font, whatever
                    // the previous child left behind.
                    g.setStrokeStyle(Graphics.SOLID);
                    g.setFont(Font.getDefaultFont());

                    // Let component paint itself
                    try {
                        // A child that throws is skipped. Translation is then reset by a delta,
                        // because translate is relative, and the clip is restored so later
                        // children still paint correctly.
                        w.paint(g);
                    } catch (Exception e) {
                        // Ignore any exceptions in drawing child
                        // components
                    }
                   
                    // reset translation
                    g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());

                    // reset clip region
                    g.setClip(ox, oy, ow, oh);
                }
            }
        }
    }

    /**
     * getSelectedChild
     * @return Widget selected
     */
    public final Widget getSelectedChild() {
        if (selectedIndex < 0) {
            return null;
        }

        // fetch selected child
        return getChild(selectedIndex);
    }

    public void onShow() {
        // -1 also remains when no child can take focus, and then nothing gets selected.
        if (selectedIndex == -1) {
            // if no specific component is selected then just
            // select the first focusable component
            selectFirstFocusable();
        } else {
            // Re-sends onShow to the child that is already selected.
            getChild(selectedIndex).onShow();
        }

        // repaint region
        repaint2();
    }

    /**
     * Selects the first focusable child of the group
     */
    public final void selectFirstFocusable() {
        // search vector for first focusable widget and select it
        for (int i = 0; i < children.size(); i++) {
            final Widget w = getChild(i);

            if (w.isShown2()) {
                select(i);
                return;
            }
        }
    }

    /**
     * Selects the last focusable child
     */
    public final void selectLastFocusable() {
        // search vector for last focusable widget and select it
        for (int i = children.size() - 1; i >= 0; i--) {
            final Widget w = getChild(i);

            if (w.isShown2()) {
                select(i);
                return;
            }
        }
    }

    /**
     * Selects a Widget in the Group
     * @param index Index of the Widget to select
     */
    public final synchronized void select(int index) {
        // ignore requests for invalid index
        final int size = children.size();

        // Out-of-range indices are ignored, including the -1 that selectChild passes for a widget
        // that is not a child.
        if ((index < 0) || (index >= size)) {
            return;
        }

        // if same Widget just return
        if ((index == selectedIndex) && (index != 0)) {
            // Re-selecting index 0 is not skipped, so that child receives onHide and onShow again.
            return;
        }

        Widget w = null;

        // unselect current widget
        if ((selectedIndex >= 0) && (getChild(selectedIndex) != null)) {
            // fetch current widget
            w = getChild(selectedIndex);

            // The old child gets onHide before the new one is checked. If the new one cannot take
            // focus, the old child stays selected after receiving onHide.
            w.onHide();
        }

        // now make sure we can select new one
        w = getChild(index);

        // Make certain widget is ok with this
        if (w.isShown2()) {
            // NOW update index
            selectedIndex = index;

            // send select event
            w.onShow();
        }
    }

    /**
     * Helper method. Makes the passed in Widget the focused widget.
     * @param w The Widget to select
     */
    public final synchronized void selectChild(Widget w) {
        final int index = children.indexOf(w);

        select(index);
    }

    /**
     * Selects the previous focusable child.
     */
    public final boolean selectPrevious() {
        final int index = findPreviousFocusable();

        if (index != -1) {
            select(index);

            return true;
        }

        return false;
    }

    /**
     * Index of the previous focusable child, or -1
     */
    public final int findPreviousFocusable() {
        // With no selection, or with the first child selected, there is no previous child.
        if (selectedIndex >= 1) {
            for (int i = selectedIndex - 1; i >= 0; i--) {
                final Widget w = getChild(i);

                if (w.isShown2()) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Selects the next focusable child
     */
    public final boolean selectNext() {
        final int index = findNextFocusable();

        if (index != -1) {
            select(index);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Index of the next focusable child, or -1
     */
    public final int findNextFocusable() {
        final int size = children.size();

        // With no selection (-1) the search starts at child 0.
        if (selectedIndex < size - 1) {
            for (int i = selectedIndex + 1; i < size; i++) {
                final Widget w = getChild(i);

                if (w.isShown2()) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns true if this group is active, enabled and visible
     * and has at least one focusable child
     * @return true if focusable, false if not
     */
    public boolean isShown2() {
        // Recursive: a group can take focus only through a child that can. An empty group never
        // can.
        if (active && enabled && visible) {
            final int size = getChildCount();

            for (int i = 0; i < size; i++) {
                if (getChild(i).isShown2()) {
                    return true;
                }
            }
        }

        return false;
    }
}
