package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Text entry field of a form row: takes the keypad keys (digits, or letters
 * by multi-tap), draws its text in a box with a caret, and tells the screen
 * (-100) when the text changed so that it can look up suggestions; those
 * are shown in the screen's side panel (MessagePanel) under the field.
 */
public final class TextInput extends Widget {
    /** Input modes: digits only, or letters by multi-tap (any other mode takes letters too). */
    public static final int NUMERIC = 1;
    public static final int ALPHA = 3;

    /** Event sent to the screen's listener when the text changed. */
    public static final int TEXT_CHANGED = -100;

    /** Letters of the keys 0..9 in multi-tap order; the digit comes last. */
    private static final String[] KEY_CHARS = {
        " 0", ".-'@&/:1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
    };
    /** A key pressed again within this time changes the last letter. */
    private static final long MULTITAP_DELAY = 1000L;

    private String text;
    public int cursorPosition;
    public int inputMode = ALPHA;
    /** Text color of the field, -1 for the default (black). */
    public int inputStyle = -1;
    /** Longest text, -1 for no limit. */
    private int maxLength = -1;
    /** Shown in grey while the field is empty. */
    public String hint;
    /** Suggestion of the screen for this field. */
    public String suggestion;
    /** Keys change the text. */
    public boolean editable = true;
    /** The field has the focus (caret shown). */
    private boolean focused;
    /** The text is not empty. */
    public boolean hasContent;
    /** The side panel holds suggestions for the current text. */
    public boolean dirty;
    /** No change events to the screen. */
    public boolean suppressed;
    /** The value is the chosen suggestion (panelItem) rather than the typed text. */
    public boolean usePanelText;
    /** Suggestion label last chosen in the side panel. */
    public ScrollingLabel panelItem;
    /** A field of fixed width next to its label: like scrollable, it keeps the caret in view. */
    public boolean fixedValue;
    private boolean scrollable;
    /** The text after the caret is a completion of the letters typed: the next letter typed replaces it. */
    private boolean completed;

    private int lastKey = -1;
    private long lastKeyTime;
    private int tapIndex;
    /** Horizontal scroll of the text, in pixels. */
    private int textOffset;

    public TextInput(String text) {
        setValue(text);
    }

    // ******* text *******************************************************************************

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text == null ? "" : text;
        if (cursorPosition > this.text.length()) {
            cursorPosition = this.text.length();
        }
        hasContent = this.text.length() > 0;
        lastKey = -1;
        repaint2();
    }

    public final String getValue() {
        return text;
    }

    /**
     * Sets the text with the caret at its end; a text that goes on from the letters typed (the
     * screen's completion: typed + rest) keeps the caret after them, the rest to be replaced.
     */
    public final void setValue(String value) {
        boolean completes = focused && text != null && text.length() > 0 && cursorPosition == text.length()
                && value != null && value.length() > text.length() && value.startsWith(text);
        setText(value);
        completed = completes;
        if (!completes) {
            cursorPosition = text.length();
        }
    }

    /** The text typed: without the rest of a completion while that is still to be replaced (getValue has it). */
    public final String getDisplayText() {
        return completed ? text.substring(0, cursorPosition) : text;
    }

    /** Puts a text into the field as if typed: the screen is told of the change. */
    public final void setInputText(String value) {
        update(true, true, value);
    }

    /**
     * Sets the text.
     * @param chosen the text was chosen in the side panel: it becomes the panel item
     * @param notify tell the screen that the text changed
     */
    public final void update(boolean chosen, boolean notify, String value) {
        setValue(value);
        if (chosen) {
            GameCanvas screen = getScreen();
            if (screen != null && screen.infoPanel != null && screen.infoPanel.input == this) {
                panelItem = (ScrollingLabel) screen.infoPanel.getChild(screen.infoPanel.savedCursor);
            }
        }
        if (notify) {
            textChanged();
        }
    }

    public final void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (maxLength >= 0 && text.length() > maxLength) {
            setText(text.substring(0, maxLength));
        }
    }

    public final void setCursor(int position) {
        if (position < 0) {
            position = 0;
        } else if (position > text.length()) {
            position = text.length();
        }
        cursorPosition = position;
        completed = false;
        lastKey = -1;
        repaint2();
    }

    public final void setInputMode(int mode) {
        commitKey();
        inputMode = mode;
        repaint2();
    }

    public final void setMode(int mode) {
        setInputMode(mode);
    }

    public final void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
        textOffset = 0;
        repaint2();
    }

    // ******* focus *******************************************************************************

    public final void activate() {
        focused = true;
        repaint2();
    }

    public final void deactivate() {
        commitKey();
        focused = false;
        repaint2();
    }

    /** Ends a pending multi-tap letter. */
    public final void release() {
        commitKey();
        repaint2();
    }

    private void commitKey() {
        lastKey = -1;
        tapIndex = 0;
    }

    private void textChanged() {
        dirty = false;
        panelItem = null;
        GameCanvas screen = getScreen();
        if (screen != null && screen.listener != null) {
            screen.listener.onRecord(screen, TEXT_CHANGED);
        }
    }

    // ******* keys *******************************************************************************

    public final boolean handlesKey(int keyCode) {
        if (!active || !editable) {
            return false;
        }
        if (keyCode >= '0' && keyCode <= '9') {
            typeKey(keyCode, System.currentTimeMillis());
            return true;
        }
        if ((keyCode >= 'A' && keyCode <= 'Z') || (keyCode >= 'a' && keyCode <= 'z')) {
            // a key of a QWERTY keypad: its letter, or on a digits field the digit the device prints on it
            char c = KeyMapper.mapKey(keyCode, inputMode);
            if (inputMode == NUMERIC && (c < '0' || c > '9')) {
                return false;
            }
            typeChar(c);
            return true;
        }
        if (keyCode == Config.settings.clearKey && cursorPosition > 0) {
            commitKey();
            dropCompletion();
            text = text.substring(0, cursorPosition - 1) + text.substring(cursorPosition);
            cursorPosition--;
            hasContent = text.length() > 0;
            repaint2();
            textChanged();
            return true;
        }
        int action = indexOf2(keyCode);
        if (action == Canvas.LEFT && cursorPosition > 0) {
            setCursor(cursorPosition - 1);
            return true;
        }
        if (action == Canvas.RIGHT && cursorPosition < text.length()) {
            setCursor(cursorPosition + 1);
            return true;
        }
        if (action == Canvas.DOWN && dirty) {
            // go into the suggestions for the current text
            GameCanvas screen = getScreen();
            MessagePanel panel = screen != null ? screen.infoPanel : null;
            if (panel != null && panel.input == this && panel.enabled && !panel.active) {
                commitKey();
                panel.savedText = text; // the typed text, back when the suggestions are left
                panel.active = true;
                return panel.handlesKey(keyCode);
            }
        }
        return false;
    }

    /**
     * A digit key: the digit, or in a letter mode the key's first letter, or
     * the key's next letter in place of the last one if the same key was
     * pressed just before.
     */
    final void typeKey(int keyCode, long now) {
        int key = keyCode - '0';
        String chars = KEY_CHARS[key];
        dropCompletion();
        if (inputMode != NUMERIC && keyCode == lastKey && now - lastKeyTime < MULTITAP_DELAY && cursorPosition > 0) {
            tapIndex = (tapIndex + 1) % chars.length();
            text = text.substring(0, cursorPosition - 1) + chars.charAt(tapIndex) + text.substring(cursorPosition);
        } else {
            if (maxLength >= 0 && text.length() >= maxLength) {
                return;
            }
            tapIndex = 0;
            char c = inputMode == NUMERIC ? (char) keyCode : chars.charAt(0);
            text = text.substring(0, cursorPosition) + c + text.substring(cursorPosition);
            cursorPosition++;
        }
        lastKey = inputMode == NUMERIC ? -1 : keyCode;
        lastKeyTime = now;
        hasContent = true;
        repaint2();
        textChanged();
    }

    /** A key typed on a completion: the completed rest goes. */
    private void dropCompletion() {
        if (completed) {
            text = text.substring(0, cursorPosition);
            completed = false;
        }
    }

    /** A character typed as it is (a QWERTY key, see KeyMapper). */
    private void typeChar(char c) {
        commitKey();
        dropCompletion();
        if (maxLength >= 0 && text.length() >= maxLength) {
            return;
        }
        text = text.substring(0, cursorPosition) + c + text.substring(cursorPosition);
        cursorPosition++;
        hasContent = true;
        repaint2();
        textChanged();
    }

    // ******* layout and paint *******************************************************************************

    /** Height of a box that fits one line of the field's font. */
    public final int preferredHeight() {
        return Config.getFont(layer).lineHeight + 4;
    }

    public final int getHeight() {
        return height;
    }

    public final void paint(Graphics g) {
        TextFont font = Config.getFont(layer);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(focused && active ? 0x0000FF : 0x808080);
        g.drawRect(0, 0, width - 1, height - 1);

        int textY = (height - font.lineHeight) >> 1;
        g.clipRect(2, 0, width - 4, height);
        if (text.length() == 0 && hint != null && !focused) {
            font.drawText(g, 2, textY, hint, 0x808080, Graphics.LEFT | Graphics.TOP);
            return;
        }
        int caretX = font.stringWidth(text.substring(0, cursorPosition));
        if (scrollable || fixedValue) {
            // keep the caret in view
            if (caretX - textOffset > width - 6) {
                textOffset = caretX - (width - 6);
            } else if (caretX < textOffset) {
                textOffset = caretX;
            }
        }
        int color = !active ? 0x808080 : inputStyle >= 0 ? inputStyle : 0;
        font.drawText(g, 2 - textOffset, textY, text, color, Graphics.LEFT | Graphics.TOP);
        if (focused && active && editable) {
            int x = 2 - textOffset + caretX;
            g.setColor(0);
            g.drawLine(x, textY, x, textY + font.lineHeight - 2);
        }
    }
}
