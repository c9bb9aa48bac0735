package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Framed popup of a screen that shows a message, an optional title and
 * image, and optionally a list of choices (see GameCanvas.showMessage and
 * showMenuWithSelection).
 * <p>
 * A choice popup ({@link #CHOICE}) carries only its options, each of which
 * hands its event id to the screen's listener when chosen; any other kind
 * (a message, a notice, a route instruction) carries the CLOSE
 * command (36).
 * </p>
 */
public class TextMenu extends CommandSpec {
    /** Kinds of popup (the constructor's argument). */
    public static final int CHOICE = 1;

    /** Label id of the CLOSE command. */
    private static final int CLOSE_COMMAND = 36;

    /** Inner margin of the text. */
    private static final int MARGIN = 6;

    /** Image shown above the text, set by subclasses. */
    public ScrollingLabel imageLabel;

    private final int kind;
    private String title;
    private ScrollingLabel titleLabel;
    private ScrollingLabel textLabel;
    private boolean wrapping;
    private int optionCount;

    /**
     * @param kind {@link #CHOICE}, or another (message) kind
     */
    public TextMenu(int kind) {
        this(kind, null);
    }

    /**
     * @param kind {@link #CHOICE}, or another (message) kind
     * @param title title shown above the text, or null
     */
    public TextMenu(int kind, String title) {
        this.kind = kind;
        this.title = title;
        width = Config.settings.screenWidth - 20;
        x = (Config.settings.screenWidth - width) >> 1;
        if (kind != CHOICE) {
            setLeftCommand(CLOSE_COMMAND);
        }
        layout();
    }

    /** Adds a widget (the image label) to the popup. */
    public final void add(Widget w) {
        addChild(w);
        layout();
    }

    /** Shows the text in the body font. */
    public final void setText(String text) {
        setText(text, 6);
    }

    /**
     * Shows the text, wrapped to the popup's width.
     * @param text the message
     * @param font font type of the text
     */
    public final void setText(String text, int font) {
        if (textLabel != null) {
            children.removeElement(textLabel);
        }
        textLabel = new ScrollingLabel(text == null ? "" : text, font, width - 2 * MARGIN);
        textLabel.disabledTextColor = 0;
        addChild(textLabel);
        layout();
    }

    /**
     * Shows a title and a text.
     * @param title title, in the bold font
     * @param text the message
     * @param font font type of the text
     */
    public final void setTextPair(String title, String text, int font) {
        this.title = title;
        if (titleLabel != null) {
            children.removeElement(titleLabel);
            titleLabel = null;
        }
        setText(text, font);
    }

    /** Whether moving past the last choice goes to the first one and back. */
    public final void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
    }

    /**
     * Adds a choice.
     * @param labelId index of its label in UiStrings.commandLabels
     * @param eventId id handed to the listener when it is chosen
     */
    public final void addOption(int labelId, int eventId) {
        MenuItem item = new MenuItem(labelId, eventId);
        addChild(item);
        optionCount++;
        layout();
    }

    /** A chosen option closes the popup and hands its event id to the screen's listener. */
    public void onSelectionChanged(int eventId) {
        GameCanvas screen = display != null ? display : owner;
        close();
        if (screen != null) {
            if (screen.currentMenu == this) {
                screen.currentMenu = null;
            }
            if (screen.listener != null) {
                screen.listener.onRecord(screen, eventId);
            }
        }
    }

    public boolean handlesKey(int key) {
        // a message closes with the select or the clear key too
        if (kind != CHOICE && optionCount == 0
                && (key == Config.settings.selectKey || key == Config.settings.cancelKey)) {
            close();
            return true;
        }
        if (wrapping && optionCount > 0) {
            int action = indexOf(key);
            if (action == Canvas.DOWN && findNextFocusable() < 0) {
                selectFirstFocusable();
                repaint2();
                return true;
            }
            if (action == Canvas.UP && findPreviousFocusable() < 0) {
                selectLastFocusable();
                repaint2();
                return true;
            }
        }
        return super.handlesKey(key);
    }

    public void show() {
        if (optionCount > 0) {
            selectFirstFocusable();
        }
        super.show();
    }

    public void paint(Graphics g) {
        if (!enabled || !visible) {
            return;
        }
        g.translate(x, y);
        drawBorder(g);
        paintChildren(g);
        g.translate(-x, -y);
    }

    /** Stacks title, image, text and choices and centres the popup on the screen. */
    private void layout() {
        if (title != null && titleLabel == null) {
            titleLabel = new ScrollingLabel(title);
            titleLabel.setLayer(4);
            titleLabel.disabledTextColor = 0;
            titleLabel.active = false;
            addChild(titleLabel);
        }
        int top = topBorder != null ? topBorder.getHeight() : 0;
        int bottom = bottomBorder != null ? bottomBorder.getHeight() : 0;
        int pos = top + 2;
        if (titleLabel != null) {
            titleLabel.setBounds((width - titleLabel.width) >> 1, pos, titleLabel.width, titleLabel.height);
            pos += titleLabel.height + 2;
        }
        if (imageLabel != null) {
            imageLabel.setBounds((width - imageLabel.width) >> 1, pos, imageLabel.width, imageLabel.height);
            pos += imageLabel.height + 2;
        }
        if (textLabel != null) {
            textLabel.setBounds(MARGIN, pos, textLabel.width, textLabel.height);
            pos += textLabel.height + 4;
        }
        for (int i = 0; i < children.size(); i++) {
            Widget w = (Widget) children.elementAt(i);
            if (w instanceof MenuItem) {
                w.setBounds(MARGIN, pos, width - 2 * MARGIN, w.height);
                pos += w.height + 2;
            }
        }
        height = pos + bottom;
        y = (Config.settings.screenHeight - height) >> 1;
    }
}
