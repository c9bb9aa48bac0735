/*
 * Holds, statically, the Display, a stack of Displayables, and the screen the stack last put on
 * the display. syncCurrent shows the top of the stack; it hides overlays on and pauses the
 * outgoing GameCanvas and resumes the incoming one. pop and popRange stop each GameCanvas they
 * remove. Two tables map BaseScreen objects to stack positions, and popRange keeps those positions
 * in line with removals. setDisplay must run before syncCurrent or isOutOfSync is used on a
 * non-empty stack.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Global screen stack for navigation.
 */
public final class ScreenStack {
    private static Display s_display = null;
    private static Stack stack = new Stack();
    /**
     * current is what syncCurrent last showed; it can differ from the display's current screen if
     * something else sets the display. reset clears it so the next sync shows the top again.
     */
    private static Displayable current = null;
    // Guards screenIndexes and topIndexes
    public static Object lock = new Object();
    /**
     * markScreen stores the stack size here, which is the position the next pushed screen will
     * take.
     */
    public static Hashtable screenIndexes = new Hashtable();
    /**
     * markTop stores the position of the current top, which is -1 when the stack is empty.
     */
    public static Hashtable topIndexes = new Hashtable();

    public static void setDisplay(final Display d) {
        s_display = d;
    }

    public static Display getDisplay() {
        return s_display;
    }

    public static void syncCurrent() {
        // The early returns mean repeated calls with an unchanged top do not pause or resume
        // anything.
        if (screenCount() == 0) return;
        final Displayable displayable = peekScreen();
        if (displayable == current) return;
        final Displayable oldCurrent = current;
        if (oldCurrent instanceof GameCanvas) // its open box puts its soft keys back before the display shows the new screen
            ((GameCanvas) oldCurrent).hideOverlays();
        if (displayable != null) {
            current = displayable;
            s_display.setCurrent(displayable);
        }
        // The old screen is paused only after the new one is set on the display, and the new one
        // is resumed last.
        if (oldCurrent != null && oldCurrent instanceof GameCanvas) {
            ((GameCanvas)oldCurrent).pause();
        }
        if (displayable != null && displayable instanceof GameCanvas) {
            ((GameCanvas)displayable).resume();
        }
    }

    public static void push(final Displayable d) {
        stack.push(d);
    }

    /**
     * A GameCanvas on top is stopped before removal. On an empty stack, Stack.pop throws
     * EmptyStackException.
     */
    public static Displayable pop() {
        if (screenCount() > 0) {
            final Displayable top = (Displayable) stack.peek();
            if (top != null && top instanceof GameCanvas) {
                ((GameCanvas)top).stop();
            }
        }
        return (Displayable) stack.pop();
    }

    public static Displayable peekScreen() {
        // Returns null on an empty stack instead of throwing.
        return screenCount() > 0 ? (Displayable) stack.peek() : null;
    }

    public static int screenCount() {
        return stack.size();
    }

    public static boolean isOutOfSync() {
        // An empty stack never counts as out of sync, whatever the display shows.
        if (stack.size() == 0) return false;
        if (stack.peek() != s_display.getCurrent()) return true;
        return false;
    }

    public static void popRange(final int bottom, final int top) {
        // Both bounds are inclusive. Removing from top down keeps the lower indexes valid while
        // elements go.
        if (top < bottom) return;
        for (int i = top; i >= bottom; --i) {
            Displayable removed = (Displayable) stack.elementAt(i);
            stack.removeElementAt(i);
            if (removed != null && removed instanceof GameCanvas) {
                ((GameCanvas)removed).stop();
            }
        }
        // For example, bottom 2 and top 4 remove three screens. A recorded index of 6 becomes 3,
        // indexes 2 to 4 are dropped, and lower ones stay.
        shiftIndexes(screenIndexes, bottom, top);
        shiftIndexes(topIndexes, bottom, top);
    }

    private static void shiftIndexes(Hashtable table, final int bottom, final int top) {
        synchronized (lock) {
            Enumeration e = table.keys();
            while (e.hasMoreElements()) {
                BaseScreen screen = (BaseScreen) e.nextElement();
                Integer index = (Integer) table.get(screen);
                int newVal = index.intValue();
                if (newVal > top) {
                    int delta = top - bottom + 1;
                    table.put(screen, new Integer(newVal - delta));
                } else if (newVal >= bottom) {
                    table.remove(screen);
                }
            }
        }
    }

    public static void markScreen(BaseScreen screen) {
        synchronized (lock) {
            screenIndexes.put(screen, new Integer(stack.size()));
        }
    }

    public static void markTop(BaseScreen screen) {
        synchronized (lock) {
            // Gives -1 when called on an empty stack.
            topIndexes.put(screen, new Integer(stack.size() - 1));
        }
    }

    public static int getScreenIndex(BaseScreen screen) {
        synchronized (lock) {
            Integer i = (Integer) screenIndexes.get(screen);
            // -1 means the screen has no recorded position.
            return i == null ? -1 : i.intValue();
        }
    }

    public static int getTopIndex(BaseScreen screen) {
        synchronized (lock) {
            Integer i = (Integer) topIndexes.get(screen);
            return i == null ? -1 : i.intValue();
        }
    }

    public static void forget(BaseScreen screen) {
        synchronized (lock) {
            screenIndexes.remove(screen);
            topIndexes.remove(screen);
        }
    }

    public static void clearIndexes() {
        synchronized (lock) {
            screenIndexes.clear();
            topIndexes.clear();
        }
    }

    public static void reset() {
        current = null;
        clearIndexes();
        // Each element goes through pop, so every GameCanvas on the stack is stopped. The display
        // itself is left unchanged.
        while (stack.size() > 0) {
            pop();
        }
    }
}
