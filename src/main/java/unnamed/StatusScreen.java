/*
 * Shows the shared map view above a bottom bar with a title, a formatted value and a time field,
 * plus a status image and a toggle icon. The constructor sizes the map to the screen height minus
 * the bar image height and places the bar panel below it. update is then called repeatedly and
 * rewrites only the labels whose input changed. The time field alternates every five seconds
 * between the value and a clock time, and onBuffersReady alternates the shared TrafficPanel
 * between two entries on the same period. Static fields hold that panel and its switching state,
 * so all instances share them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusScreen extends GameCanvas implements RenderListener {
    public MapCanvas view;
    private boolean lockedInput;
    private ScrollingLabel statusIcon;
    private ScrollingLabel titleItem;
    private ScrollingLabel valueItem;
    private ScrollingLabel timeItem;
    private ScrollingLabel backIcon;
    private ScrollingLabel toggleIcon;
    private int scoreValue;
    private int rank;
    private int imageIndex;
    private String titleString;
    private String subtitleString;
    private boolean showTimeLeft;
    private long lastToggleTime;
    private boolean hasBorders;
    public String hintText;
    private ScrollingLabel timerIcon;
    private ScrollingLabel playIcon;
    /**
     * Shared by every instance; relayout and resume give it the map view's focus, and stop and
     * pause take it away.
     */
    private static TrafficPanel sharedList = new TrafficPanel();
    private ScrollingLabel hintItem;
    private Image backgroundImage;
    private String firstSuffix;
    private String secondSuffix;
    private ContainerWidget panel;
    private static long lastSwitchTime = 0L;
    /**
     * Index of the entry shown when two are available. 1 is the reset value, so the first switch
     * shows entry 0.
     */
    private static int activeIndex = 1;

    public StatusScreen() {
        super(true, false);
        this.lockedInput = false;
        this.statusIcon = null;
        this.titleItem = new ScrollingLabel("");
        this.valueItem = new ScrollingLabel("");
        this.timeItem = new ScrollingLabel("");
        this.scoreValue = -1;
        this.rank = -1;
        this.imageIndex = -1;
        this.titleString = "";
        this.subtitleString = "";
        this.showTimeLeft = true;
        this.lastToggleTime = 0L;
        this.hasBorders = Config.settings.borderEnabled;
        this.hintText = "";
        this.hintItem = new ScrollingLabel("");
        this.firstSuffix = "st";
        this.secondSuffix = "nd";
        super.drawBackground = false;
        ContainerWidget layer = super.softKeyLayer;
        Image barImage = ImageCache.loadResource(Config.resources.barImageId);
        this.backgroundImage = ImageCache.loadResource(Config.resources.backgroundImageId);
        Image timerImage = ImageCache.loadResource(Config.resources.timerImageId);
        Image playImage = ImageCache.loadResource(Config.resources.playImageId);
        this.view = MapCanvas.getInstance();
        this.view.setRenderMode((byte)2, MapCanvas.mode);
        // The bar panel takes exactly the bar image's height at the bottom and the map fills the
        // rest, with the loader viewport set to match.
        int viewHeight = this.getHeight() - barImage.getHeight();
        this.view.setBounds(0, 0, this.getWidth(), viewHeight);
        layer.addChild(this.view);
        MapDataLoader.setViewport(0, 0, this.view.width, this.view.height);
        this.toggleIcon = new ScrollingLabel(this.backgroundImage);
        this.toggleIcon.setEnabled(false);
        this.toggleIcon.x = 5;
        this.toggleIcon.y = 4;
        layer.addChild(this.toggleIcon);
        this.timerIcon = new ScrollingLabel(timerImage);
        // Both icons sit at the same right-aligned spot, and update enables only one at a time.
        this.timerIcon.x = this.getWidth() - timerImage.getWidth();
        this.timerIcon.y = Config.settings.topMargin;
        this.timerIcon.setEnabled(false);
        this.playIcon = new ScrollingLabel(playImage);
        this.playIcon.x = this.getWidth() - playImage.getWidth();
        this.playIcon.y = Config.settings.topMargin;
        this.playIcon.setEnabled(false);
        this.panel = new ContainerWidget();
        this.panel.setBounds(0, viewHeight, this.getWidth(), barImage.getHeight());
        layer.addChild(this.panel);
        this.backIcon = new ScrollingLabel(barImage);
        this.panel.addChild(this.backIcon);
        this.titleItem.setLayer(12);
        this.valueItem.setLayer(13);
        this.timeItem.setLayer(14);
        this.titleItem.disabledTextColor = 16777215;
        this.valueItem.disabledTextColor = 16777215;
        this.timeItem.disabledTextColor = 16777215;
        layoutIcon(this.titleItem, Config.settings.titleBox);
        layoutText(this.valueItem, Config.settings.dividerBox);
        layoutText(this.timeItem, Config.settings.timeBox);
        this.panel.addChild(this.titleItem);
        this.panel.addChild(this.valueItem);
        this.panel.addChild(this.timeItem);
        this.panel.addChild(this.timerIcon);
        this.panel.addChild(this.playIcon);
    }

    /**
     * Reclaims the singleton map view when another screen holds it. It resizes the view above the
     * bar, or to fallbackHeight when the bar image does not load, and points its parent back at
     * the soft-key layer. Focus on the shared panel is restored in every case, with the panel
     * hidden until onBuffersReady enables it.
     */
    public final void relayout() {
        this.view = MapCanvas.getInstance();
        this.view.setFocus(sharedList);
        sharedList.setEnabled(false);
        if (this.view.getScreen() != this) {
            ContainerWidget layer = super.softKeyLayer;
            Image barImage;
            int viewHeight;
            if ((barImage = ImageCache.loadResource(Config.resources.barImageId)) != null) {
                viewHeight = this.getHeight() - barImage.getHeight();
                this.view.setBounds(0, 0, this.getWidth(), viewHeight);
            } else {
                viewHeight = Config.settings.fallbackHeight;
                this.view.setBounds(0, 0, this.getWidth(), viewHeight);
            }

            MapDataLoader.setViewport(0, 0, this.view.width, this.view.height);
            this.view.parent = layer;
        }
    }

    public final void update(String title, String subtitle, int imageIndex, int scoreValue, long value, int secondsLeft, int rank) {
        // Nothing is refreshed while a scrollbar exists and its popup is enabled.
        if (super.scrollbar != null && super.popup != null && super.popup.enabled) {
            return;
        }

        if (imageIndex != this.imageIndex) {
            // Images are looked up at imageIndex plus 200. The index is remembered even when no
            // image loads, so the same index is not retried.
            Image image = ImageCache.loadImage(imageIndex + 200);
            this.imageIndex = imageIndex;
            // The status icon is created on the first image that loads. Without borders it goes at
            // x 2, centred vertically on the bar; with borders it goes in imageBox on a filled
            // background.
            if (this.statusIcon == null) {
                if (image != null) {
                    this.statusIcon = new ScrollingLabel(image);
                    super.softKeyLayer.addChild(this.statusIcon);
                    if (!this.hasBorders) {
                        this.statusIcon.setBounds(2, this.panel.y + (this.panel.height - Config.settings.iconHeight) / 2, Config.settings.iconWidth, Config.settings.iconHeight);
                    } else {
                        this.statusIcon.setBounds(Config.settings.imageBox[0], Config.settings.imageBox[1], Config.settings.imageBox[2], Config.settings.imageBox[3]);
                        this.statusIcon.backgroundColor = 16777215;
                    }

                    this.statusIcon.alignment = 2;
                }
            } else if (image != null) {
                this.statusIcon.setImage(image, false);
                this.statusIcon.repaint2();
            }
        }

        if (title == null) {
            title = "";
        }

        if (!this.titleString.equals(title)) {
            this.titleString = title;
            int titleWidth = Config.settings.fonts[12].stringWidth(title);
            short maxWidth = Config.settings.titleBox[2];
            ScrollingLabel label;
            String text;
            // A title narrower than titleBox is shown as is. A wider one is wrapped to the box
            // width minus the width of "...", so with a box of 100 and an ellipsis of 12 the first
            // line fits within 88 before the ellipsis is appended.
            if (titleWidth < maxWidth) {
                layoutText(this.titleItem, Config.settings.titleBox);
                label = this.titleItem;
                text = title;
            } else {
                // Keep only the first wrapped line and leave room for the ellipsis
                Vector lines = Config.wrapText(title, 12, maxWidth - Config.settings.fonts[12].stringWidth("..."));
                layoutText(this.titleItem, Config.settings.titleBox);
                label = this.titleItem;
                text = (String)lines.elementAt(0) + "...";
            }

            label.setText(text, true);
            this.titleItem.repaint2();
        }

        if (subtitle == null) {
            subtitle = "";
        }

        if (!this.subtitleString.equals(subtitle)) {
            this.subtitleString = subtitle;
        }

        // Starting from -1, the first call sets the value label unless it also passes -1.
        if (this.scoreValue != scoreValue) {
            this.scoreValue = scoreValue;
            String formatted = DistanceFormat.formatValue((long)scoreValue);
            this.valueItem.setText(formatted, true);
            this.valueItem.repaint2();
        }

        // lastToggleTime starts at 0, so the first call flips showTimeLeft to false and shows the
        // clock. After that the field flips once more than five seconds have passed since the last
        // flip.
        if (System.currentTimeMillis() - this.lastToggleTime > 5000L) {
            this.lastToggleTime = System.currentTimeMillis();
            this.showTimeLeft = !this.showTimeLeft;
        }

        String timeText;
        // The play icon goes with the formatted value, and the timer icon goes with the clock
        // time, which is now plus secondsLeft.
        if (this.showTimeLeft) {
            this.timerIcon.setEnabled(false);
            this.playIcon.setEnabled(true);
            this.playIcon.repaint2();
            timeText = DistanceFormat.formatValue(value);
        } else {
            this.timerIcon.setEnabled(true);
            this.playIcon.setEnabled(false);
            this.timerIcon.repaint2();
            timeText = DistanceFormat.formatClock(System.currentTimeMillis() + (long)(secondsLeft * 1000));
        }

        String currentText;
        // The hint label is refreshed together with the time text, and only when borders are on.
        if ((currentText = this.timeItem.text) == null || !currentText.equals(timeText)) {
            this.timeItem.setText(timeText, true);
            this.timeItem.repaint2();
            if (this.hasBorders) {
                this.hintItem.setText(this.hintText, true);
                this.hintItem.repaint2();
            }
        }

        // While lockedInput is set, rank changes are ignored.
        if (!this.lockedInput && this.rank != rank) {
            this.rank = rank;
        }

    }

    /** The guidance screen's name for {@link #update}. */
    public final void updateLine(String title, String subtitle, int imageIndex, int scoreValue, long value, int secondsLeft, int rank) {
        update(title, subtitle, imageIndex, scoreValue, value, secondsLeft, rank);
    }

    /**
     * Alignment 3 is used when the label is currently wider than the box, 2 otherwise.
     */
    private static void layoutText(ScrollingLabel label, short[] box) {
        label.alignment = label.width > box[2] ? 3 : 2;
        label.setBoundsQuiet(box[0], box[1], box[2], box[3]);
        label.truncateToWidth();
        label.repaint2();
    }

    private static void layoutIcon(ScrollingLabel label, short[] box) {
        label.alignment = 3;
        label.setBounds(box[0], box[1], box[2], box[3]);
    }

    public final void setToggleVisible(boolean visible) {
        this.toggleIcon.setEnabled(visible);
    }

    /**
     * Removes the shared panel from the map view before the superclass stops; pause does the same.
     */
    public final void stop() {
        this.view.setFocus((TrafficPanel)null);
        super.stop();
    }

    /** The guidance screen's name for {@link #stop}. */
    public final void stopUpdates() {
        stop();
    }

    /** Shows the weak-signal icon while the GPS signal is weak. */
    public final void showSignalStatus(boolean weak) {
        setToggleVisible(weak);
    }

    public final void pause() {
        this.view.setFocus((TrafficPanel)null);
        super.pause();
    }

    /**
     * Restores the shared panel, hidden until onBuffersReady enables it, and reports code 38 to
     * the listener if one is set.
     */
    public final void resume() {
        super.resume();
        this.view.setFocus(sharedList);
        sharedList.setEnabled(false);
        if (super.listener != null) {
            super.listener.onRecord(this, 38);
        }

    }

    /**
     * showDialog, showDialogById and onSelect all end in the superclass showDialogById with id 0,
     * so the id passed to showDialogById is ignored.
     */
    public final void onSelect() {
        super.showDialogById(0);
    }

    public final void showDialog() {
        this.onSelect();
    }

    public final void showDialogById(int id) {
        this.showDialog();
    }

    /**
     * Clears lockedInput so rank updates apply again.
     */
    public final void closeDialog() {
        this.lockedInput = false;
        super.closeDialog();
    }

    /**
     * The left and right keys are swallowed, the back key reports -116 to the listener, and every
     * other key goes to the superclass.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode != Config.settings.leftKey && keyCode != Config.settings.rightKey) {
            if (keyCode == Config.settings.backKey) {
                super.listener.onRecord(this, -116);
            } else {
                super.keyPressed(keyCode);
            }

        }
    }

    /**
     * Left and right commands call the superclass keyPressed directly, so they still reach it
     * although keyPressed and keyRepeated here drop those keys.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == super.leftCommand) {
            super.keyPressed(Config.settings.leftKey);
        } else if (command == super.rightCommand) {
            super.keyPressed(Config.settings.rightKey);
        } else {
            super.commandAction(command, displayable);
        }

    }

    public final void keyRepeated(int keyCode) {
        if (keyCode != Config.settings.leftKey && keyCode != Config.settings.rightKey) {
            super.keyRepeated(keyCode);
        }

    }

    public final void onLoad() {
        MapDataLoader.getInstance().requeueLastTask();
    }

    public final void onEvent(TrafficEvent event, int code) {
    }

    /**
     * Separator lines and overlays are drawn only with borders on, after the regular content, so
     * they lie on top of it.
     */
    public final void paintContent(Graphics graphics) {
        super.paintContent(graphics);
        if (this.hasBorders) {
            graphics.setColor(6908255);
            graphics.drawLine(0, Config.settings.titleBox[3], Config.settings.lineEndX, Config.settings.titleBox[3]);
            graphics.drawLine(0, Config.settings.separatorBox[1], Config.settings.lineEndX, Config.settings.separatorBox[1]);
            graphics.drawLine(Config.settings.dividerBox[0], Config.settings.titleBox[3], Config.settings.dividerBox[0], Config.settings.sideDividerBottom);
            graphics.drawLine(Config.settings.imageBox[0], Config.settings.imageBox[1], Config.settings.lineEndX, Config.settings.imageBox[1]);
            graphics.drawLine(Config.settings.imageBox[0], Config.settings.imageBox[1] + Config.settings.imageBox[3], Config.settings.lineEndX, Config.settings.imageBox[1] + Config.settings.imageBox[3]);
            super.paintOverlays(graphics);
        }
    }

    /** The guidance engine's name for {@link #onBuffersReady}. */
    public final void setPoints(int[] values, int[] extras) {
        onBuffersReady(values, extras);
    }

    /**
     * Shows the shared panel when both arrays are non-empty and hides it otherwise. With one entry
     * it shows entry 0 without a label; with more, only the first two are used.
     */
    public final void onBuffersReady(int[] values, int[] extras) {
        if (values != null && extras != null && values.length != 0 && extras.length != 0) {
            sharedList.setEnabled(true);
            if (values.length == 1) {
                activeIndex = 1;
                sharedList.update(values[0], extras[0], "");
            } else {
                // Alternate between the two entries every five seconds
                long now;
                // Starting from activeIndex 1 and lastSwitchTime 0, the first call with two
                // entries switches to index 0 and labels it 1st, and a call six seconds later
                // shows index 1 as 2nd.
                if ((now = System.currentTimeMillis()) - lastSwitchTime > 5000L) {
                    activeIndex = activeIndex == 0 ? 1 : 0;
                    lastSwitchTime = now;
                }

                String ordinal = "" + (activeIndex + 1) + (activeIndex == 0 ? this.firstSuffix : this.secondSuffix);
                sharedList.update(values[activeIndex], extras[activeIndex], ordinal);
            }
        } else {
            // Resetting to 1 makes the next two-entry display start with entry 0 once five seconds
            // have passed since the last switch.
            activeIndex = 1;
            sharedList.setEnabled(false);
        }

    }
}
