/*
 * A centered progress dialog that draws a "label N%" line above a 100-step bar, optionally with an
 * icon, title, body text and a command row. start launches a worker thread that advances percent
 * every 500 ms and repaints. When there is no icon but a frame strip was loaded, start also
 * schedules a DelayedTask whose onValue callback cycles animation frames every 200 ms. Both loops
 * run while running is set, and dismiss clears it through stopWorker. Selecting the command row
 * forwards its id to the owner's listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingDialog extends CommandSpec implements Runnable, ValueListener {

    public int tickSlot = 0;

    public static final int[] stepDelays = {1000, 6000, 400, 3000};

    private boolean running = false;
    /**
     * Upper bound for progress in both modes; the slow mode stops creeping once percent reaches
     * it.
     */
    public int targetPercent = 96;
    private int percent = 0;
    /**
     * Increment per tick while percent is below 33, derived in setSpeed; it stays 0 until setSpeed
     * is called.
     */
    private int stepSize;
    /**
     * Nonzero switches run to scaling from baseline instead of creeping.
     */
    public int speed;
    private int tickCount;

    /**
     * Percent captured on the first tick with nonzero speed; 0 counts as not yet captured.
     */
    private int baseline;
    private Thread worker = null;
    private Object lock = new Object();
    private static Image barFilled;
    private static Image barEmpty;

    private ScrollingLabel iconView;
    private int contentTop;
    private int textY;

    public int frame = 0;
    public Image frames;
    public int frameX, frameY, frameWidth;

    private String label;
    private MenuItem message;

    public LoadingDialog() {
        this("");
    }

    private LoadingDialog(String label) { this(label, null); }

    public LoadingDialog(String lbl, String title, String body) {
        this.label = lbl != null && lbl.length() != 0 ? lbl : "Loading";

        int totalWidth = Config.settings.screenWidth;

        // Example: a 240-pixel screen gives width 220 and x = 10.
        width = totalWidth - 20;
        x = (totalWidth - width) >> 1;
        contentTop = 2;
        layer = 6;

        barFilled = ImageCache.loadResource(Config.resources.barFilledId);
        barEmpty = ImageCache.loadResource(Config.resources.barEmptyId);

        int top = contentTop + barFilled.getHeight();
        int height = top + 7;

        int y;

        ScrollingLabel titleLabel = new ScrollingLabel(title);
        titleLabel.setLayer(16);
        titleLabel.disabledTextColor = 0;
        titleLabel.backgroundColor = 0xFFFFFF;
        addChild(titleLabel);
        // The title is centered horizontally at y = 4, and the body starts 2 pixels below it.
        titleLabel.setBounds((width - titleLabel.width) >> 1, 4, titleLabel.width, titleLabel.height);
        y = 4 + (titleLabel.height + 2);

        Config.wrapText(body, 6, (width - 8));

        ScrollingLabel bodyLabel = new ScrollingLabel(body, 6, (width - 8));
        bodyLabel.x = 4;
        bodyLabel.y = y;
        addChild(bodyLabel);
        y += (bodyLabel.height + 25);

        // depth keeps the content height so setMessage can grow the dialog by its row.
        depth = height + y;
        if (height + y > super.height) {
            super.height = height + y;
        }

        // Centers the dialog vertically on the screen.
        super.y = (Config.settings.screenHeight - super.height) >> 1;
        enabled = false;
        setBounds(x, super.y, width, super.height);
        textY = Config.settings.dialogY;
    }

    public LoadingDialog(String lbl, Image icon) {
        this.label = lbl != null && lbl.length() != 0 ? lbl : "Loading";

        width = Config.settings.dialogWidth;
        x = (Config.settings.screenWidth - width) >> 1;
        contentTop = 2;
        layer = 6;

        barFilled = ImageCache.loadResource(Config.resources.barFilledId);
        barEmpty = ImageCache.loadResource(Config.resources.barEmptyId);

        if (icon != null) {
            iconView = new ScrollingLabel(icon);
            iconView.y = contentTop;
            iconView.x = (width - iconView.width) / 2;
            addChild(iconView);
            // iconView.y equals contentTop here, so an icon 20 pixels high moves contentTop from 2
            // to 2 + 2 + 20 + 2 = 26.
            contentTop += iconView.y + iconView.height + 2;
        }

        int height = contentTop + barFilled.getHeight();
        height += 7;

        depth = height;
        super.height = Config.settings.dialogHeight;
        if (height > super.height) {
            super.height = height;
        }

        super.y = (Config.settings.screenHeight - super.height) >> 1;
        enabled = false;
        setBounds(x, super.y, width, super.height);

        if (iconView == null) {
            frames = ImageCache.loadResource(Config.resources.frameStripId);
            // A strip 120 pixels wide holding 4 frames gives frames 30 pixels wide, centered 10
            // pixels from the top.
            frameWidth = frames.getWidth() / Config.resources.frameCount;
            frameX = (width - frameWidth) >> 1;
            frameY = 10;
        }
        textY = Config.settings.dialogY;
    }

    /**
     * The first call adds the row at the bottom, growing the dialog if needed, and moves the text
     * up; later calls only relabel the existing row.
     */
    public final void setMessage(String text, int cmdId) {
        if (message == null) {
            message = new MenuItem(text, cmdId, 1);
            depth += message.height;
            if (depth > super.height) {
                super.height = depth;
            }
            message.setBounds(0, super.height - message.height, width, message.height);
            addChild(message);
            // Leaves room above the row for the text line, a 5-pixel gap, the bar and 3 more
            // pixels.
            textY = y + super.height - message.height - Config.getFont(6).lineHeight - 5 - barFilled.getHeight() - 3;
        } else {
            message.label = text;
            message.itemId = cmdId;
        }
    }

    public final void notifyAction(int actionId) {
        // Without an owner or listener the action is dropped.
        if (owner == null || owner.listener == null) {
            return;
        }
        owner.listener.onRecord(owner, actionId);
    }

    /** The message row (MenuItem) gives its command. */
    public final void onSelectionChanged(int actionId) {
        notifyAction(actionId);
    }

    /**
     * Synchronized with stopWorker; worker is non-null only while running, so a call after dismiss
     * starts a fresh thread.
     */
    public final synchronized void start() {
        if (null == worker) {
            running = true;
            percent = 0;
            worker = new Thread(this);
            worker.start();
            if (iconView == null && frames != null) {
                DelayedTask.create(this, tickSlot);
            }
        }
    }

    public final void run() {
        try {
            while (running) {
                repaint2();
                try {
                    synchronized (lock) {
                        // stopWorker's notify cuts this wait short, so the loop exits without
                        // waiting the full 500 ms.
                        lock.wait(500);
                    }
                } catch (Exception e) {
                    break;
                }
                if (speed == 0) {
                    // Example: with stepSize 5, percent goes 5, 10, … 35 in seven ticks, then
                    // gains 1 every second tick (about one per second) up to targetPercent.
                    if (percent < 33) {
                        percent += stepSize;
                    } else {
                        tickCount++;
                        if (tickCount >= 2) {
                            tickCount = 0;
                            if (percent < targetPercent) {
                                percent++;
                            }
                        }
                    }
                } else {
                    if (baseline == 0) {
                        baseline = percent;
                    }
                    if (percent < targetPercent) {
                        // Example: baseline 40 and speed 50 give 40 + 50 × 60 / 100 = 70. The
                        // result depends only on speed, so percent moves only when speed changes.
                        percent = baseline + speed * (100 - baseline) / 100;
                        if (percent > 100) {
                            percent = 100;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            TaskWorker.errorHandler.handle(e);
        }
    }

    public final void dismiss() {
        super.dismiss();
        stopWorker();
    }

    /**
     * Clears running, wakes the worker and resets percent; nulling worker lets start run again.
     */
    private synchronized void stopWorker() {
        if (null == worker) {
            return;
        }
        running = false;
        if (null != worker) {
            synchronized (lock) {
                lock.notify();
            }
            percent = 0;
            worker = null;
        }
    }

    public final void setSpeed(int bytesPerSec) {
        // Resets to the slow mode. Example: 1650 gives a step of 10; rates above 16500 give 0, and
        // 0 throws ArithmeticException.
        speed = 0;
        stepSize = 16500 / bytesPerSec;
    }

    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRoundRect(x, y, width, super.height, 5, 5);
        g.setColor(0x606060);
        g.drawRoundRect(x, y, width - 1, super.height - 1, 5, 5);

        String pctText = label + " " + percent + "%";
        TextFont font = Config.getFont(6);
        int pctWidth = font.stringWidth(pctText);
        font.drawText(g, x + (width - pctWidth) / 2, textY, pctText, 0, 20);

            // The bar is centered in a 100-pixel span: filled images for the first percent
            // positions, empty ones for the rest, one pixel apart.
            int barLeft = x + ((width - 100) >> 1);
            int barTop = textY + font.lineHeight + 5;

        for (int i = 0; i < percent; i++) {
            g.drawImage(barFilled, barLeft + i, barTop, 20);
        }
        for (int i = 0; i < 100 - percent; i++) {
            g.drawImage(barEmpty, barLeft + percent + i, barTop, 20);
        }

        // Draw children (icon + text labels) relative to dialog position
        g.translate(x, this.y);
        super.paint(g);
        // Draw animation frame
        if (frames != null) {
            g.drawRegion(frames, frame * frameWidth, 0, frameWidth, frames.getHeight(), 0,
                frameX, frameY, 0);
        }
        g.translate(-x, -this.y);
    }

    /**
     * Runs on the DelayedTask's thread and loops until running is cleared, advancing one frame
     * every 200 ms.
     */
    public final void onValue(int slotId) throws Exception {
        if (slotId == tickSlot) {
            while (running) {
                Thread.sleep(200);
                // The frame index wraps modulo frameCount.
                frame = ++frame % Config.resources.frameCount;
                repaint2();
            }
        }
    }
}
