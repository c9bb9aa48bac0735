/*
 * Draws a yellow tooltip for widgets. registerTip maps a widget to its text. showTip sizes the
 * tip, places it at the right edge of the screen below or above the widget, and repaints both the
 * old and new areas, and paint draws it. When the text is wider than the tip, a background thread
 * moves scrollOffset one pixel every 200 ms, bouncing between 0 and -(textWidth - width), and
 * repaints only the tip. The running flag and the lock are shared between the UI thread and the
 * scroll thread.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ScrollingTip implements Runnable {
    /**
     * Three fifths of the screen width. For example, 240 gives 144, and the tip width is capped
     * one pixel below that.
     */
    public int maxWidth = Config.settings.screenWidth * 3 / 5;

    public int width, height, x, y, scrollOffset, textWidth;
    public String text;
    public static int fontIndex = 6;

    private GameCanvas screen;
    private boolean running;
    private Object lock = new Object();
    private Hashtable tips;

    public ScrollingTip() {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        running = false;
        scrollOffset = 0;
        textWidth = 0;
        tips = new Hashtable();
    }

    /**
     * The notify wakes the scroll thread from its 200 ms wait so it sees running is false and
     * exits at once.
     */
    public final void stop() {
        if (running) {
            running = false;
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    /**
     * Starts a thread only when running is false, so repeated calls while one is running do
     * nothing.
     */
    private void startThread() {
        if (!running) {
            running = true;
            Thread t = new Thread(this);
            t.start();
        }
    }

    /**
     * Does nothing when no tips are registered or when the whole text already fits.
     */
    public final void startScroll() {
        if (!running && tips.size() != 0) {
            if (width == textWidth) {
                return;
            }
            scrollOffset = 0;
            startThread();
        }
    }

    /**
     * delta starts at -1, so text first moves left.
     */
    public final void run() {
        int delta = -1;

        while (running) {
            synchronized (lock) {
                try {
                    lock.wait(200L);
                } catch (InterruptedException e) {}
            }

            if (!running) {
                return;
            }

            // Bounce the text back and forth when it is wider than the tip
            if (textWidth > width && screen != null) {
                // For example, with textWidth 200 and width 143 the limit is -57. The offset falls
                // from 0 to -57, then rises to 1 and reverses again.
                if (scrollOffset <= -(textWidth - width)) {
                    delta = 1;
                } else if (scrollOffset > 0) {
                    delta = -1;
                }

                scrollOffset += delta;
                ((Canvas) screen).repaint(x,
                                          y,
                                          width,
                                          height);
            }
        }
    }

    public final void registerTip(ContainerWidget w, String text) {
        tips.put(w, text);
    }

    public final void showTip(GameCanvas canvas, ContainerWidget w) {
        if (w == null) {
            return;
        }

        // Nothing to do when the widget has no tip and no tip is currently shown.
        String newText = (String) tips.get(w);
        if (newText == null && text == null) {
            return;
        }

        // The previous bounds are kept so the area of the old tip can be repainted after it moves
        // or disappears.
        boolean hadText = text != null;
        int oldX = x;
        int oldY = y;
        int oldWidth = width;
        int oldHeight = height;

        text = newText;
        screen = canvas;
        scrollOffset = 0;

        if (newText == null) {
            scrollOffset = 0;
            textWidth = 0;
            height = 0;
            width = 0;
            y = 0;
            x = 0;
        } else {
            TextFont font = Config.getFont(fontIndex);
            // Adds 3 pixels of horizontal padding to the text width and 1 pixel to the height.
            textWidth = font.stringWidth(newText) + 3;
            height = font.lineHeight + 1;
            width = (textWidth > (maxWidth - 1)) ? (maxWidth - 1) : textWidth;
            // Scrolling starts only when the text had to be clipped to fit the width.
            if (width < textWidth) {
                startThread();
            }
            int wy = w.getAbsoluteY();
            int wh = w.height;
            x = (Config.settings.screenWidth - width - 1);
            // Place the tip below the widget, or above it if it would run off the screen
            if ((wy + wh + height + 5) > (canvas).getHeight()) {
                y = (wy - height - 1);
            } else {
                y = (wy + wh + 1);
            }
            scrollOffset = 0;
        }

        if (hadText) {
            (canvas).repaint(oldX, oldY, oldWidth, oldHeight);
        }

        (canvas).repaint(x, y, width,
                                  height);
    }

    public final void paint(Graphics g) {
        if (text == null) {
            return;
        }

        g.setColor(0xFFFF00);
        g.fillRoundRect(x,
                        y,
                        width,
                        height, 6,
                        6);

        g.setColor(0x303030);
        g.drawRoundRect(x,
                        y,
                        width,
                        height - 1, 6,
                        6);

        TextFont font = Config.getFont(fontIndex);

        // Clipping is needed only while the text is shifted. At offset 0 it is drawn without a
        // clip.
        if (screen != null && scrollOffset != 0) {
            g.setClip(x,
                                 y,
                                 width,
                                 height);
        }

        // Draws in black. Anchor 20 is Graphics.TOP | Graphics.LEFT.
        font.drawText(g, x + 2 + scrollOffset,
                      y + 1, text, 0,
                      20);

        if (screen != null && scrollOffset != 0) {
            // Resets the clip to the full screen rather than to any clip set before this call.
            g.setClip(0, 0,
                                 (screen).getWidth(),
                                 (screen).getHeight());
        }
    }

}
