package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Application configuration.
 */
public final class Config {
    /** Full screen flag. */
    public static boolean isFullScreen = false;
    /** Compact mode. */
    public static boolean compact;
    /** Whether the right command uses the OK type. */
    public static boolean useOkCommand = false;
    /** Flag. */
    public static boolean optionEnabled = false;
    /** Flag. */
    public static boolean featureEnabled = false;
    /** Confirm enabled. */
    public static boolean confirmEnabled;
    /** Current menu. */
    public static ObjectStore currentMenu;
    /** Header image. */
    public static Image headerImage;
    /** Style settings. */
    public static StyleBase settings;
    /** Resources. */
    public static LayoutBase resources;
    /** Font cache. */
    public static Hashtable fontCache = new Hashtable();
    /** Whether canvases carry the OK command and let the popup menu take keys. */
    public static boolean isCommandsShown;
    /** Whether canvases paint through the off-screen {@link #splashImage}. */
    public static boolean isLoaded;
    /** Whether menu screens set their middle command themselves. */
    public static boolean isPaused;
    /** Off-screen image canvases paint into. */
    public static Image splashImage;
    /** The style settings, as the screens that read layout sizes name them (same object as {@link #settings}). */
    public static StyleBase layout;
    /** The resource ids, as the screens that read icons name them (same object as {@link #resources}). */
    public static LayoutBase icons;
    /** The resource ids, as the list items that read images name them (same object as {@link #resources}). */
    public static LayoutBase images;

    /**
     * Get font by type.
     * @param type Font type
     * @return FontStyle
     */
    public static TextFont getFont(int type) {
        // Fonts are cached under the decimal string of their type, so a type's TextFont is built
        // once and reused afterwards.
        String key = Integer.toString(type);
        TextFont font = (TextFont) fontCache.get(key);
        if (font == null) {
            font = new TextFont(type);
            cacheFont(type, font);
        }
        return font;
    }

    /**
     * Cache font.
     * @param type Font type
     * @param font FontStyle
     */
    private static void cacheFont(int type, TextFont font) {
        fontCache.put(Integer.toString(type), font);
    }

    /**
     * Wrap text to lines.
     * @param text Text to wrap
     * @param fontType Font type
     * @param maxWidth Maximum width
     * @return Vector of lines
     */
    public static Vector wrapText(String text, int fontType, int maxWidth) {
        TextFont font = getFont(fontType);
        if (font != null) {
            return wrapWithFont(text, font, maxWidth);
        }
        return new Vector();
    }

    /**
     * Wrap with font.
     * @param text Text to wrap
     * @param font FontStyle
     * @param maxWidth Maximum width
     * @return Vector of lines
     */
    private static Vector wrapWithFont(String text, TextFont font, int maxWidth) {
        Vector lines = new Vector();

        // A null text gives an empty list.
        if (text == null) {
            return lines;
        }

        int pos = 0;

        while (pos < text.length()) {
            // Every line takes at least one character, and the word-boundary step never shrinks it
            // below one, so the loop always advances.
            int chars = 1;

            // The line grows while the measured prefix is narrower than maxWidth - 5, keeping a 5
            // px margin. With maxWidth 100 it grows while the width is under 95. The character
            // that reaches the limit stays on the line.
            while (pos + chars < text.length() &&
                    font.stringWidth(text.substring(pos, pos + chars)) < maxWidth - 5) {
                chars++;
            }

            String line = text.substring(pos, pos + chars);

            // Check if we need to wrap at word boundary
            if (!(line.charAt(chars - 1) == ' ' || (pos + chars) == text.length()
                    || text.charAt(pos + chars) == ' ')) {
                int lastSpace = line.lastIndexOf(' ');

                if (lastSpace > 0) {
                    chars = lastSpace;
                }
            }

            // Cutting at a space leaves that space at the start of the next line; trim drops it. A
            // run of spaces alone becomes an empty string.
            lines.addElement(text.substring(pos, pos + chars).trim());
            pos = pos + chars;
        }

        return lines;
    }

    /**
     * Draw border rect.
     * @param g Graphics
     * @param color Color
     * @param x X coordinate
     * @param y Y coordinate
     * @param width Width
     * @param height Height
     */
    public static void drawBorderRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        // drawRect covers width + 1 by height + 1 pixels, so one is taken off to keep the outline
        // inside width by height.
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Create soft key command.
     * @param itemId Label ID
     * @return Command
     */
    public static Command createSoftKeyCommand(int itemId) {
        // -1 means no command, and the caller gets null.
        if (itemId == -1) {
            return null;
        }
        // The left command's priority is always the opposite of the right command's (compact gives
        // 0 here and 1 there). Lower values mean higher priority in MIDP.
        return new Command(UiStrings.commandLabels[itemId], Command.CANCEL,
                compact ? 0 : 1);
    }

    /** Left (cancel-type) soft key command, as GameCanvas calls it. */
    public static Command createLeftCommand(int itemId) {
        return createSoftKeyCommand(itemId);
    }

    /** Left (cancel-type) command, as the error form's exit calls it. */
    public static Command getCommand(int itemId) {
        return createSoftKeyCommand(itemId);
    }

    /** Left (cancel-type) command, as the call form's back calls it. */
    public static Command labelFor(int itemId) {
        return createSoftKeyCommand(itemId);
    }

    /** Right (ok-type) command, as MenuScreen's middle command calls it. */
    public static Command createCommand(int itemId) {
        return createRightCommand(itemId);
    }

    /** Right (ok-type) command, as the call form's call calls it. */
    public static Command commandFor(int itemId) {
        return createRightCommand(itemId);
    }

    /** Font by type, as the widgets call it. */
    public static TextFont fontFor(int type) {
        return getFont(type);
    }

    /** Border rectangle, as MessagePanel calls it. */
    public static void drawFrame(Graphics g, int color, int x, int y, int width, int height) {
        drawBorderRect(g, color, x, y, width, height);
    }

    /**
     * Create right command.
     * @param itemId Label ID
     * @return Command
     */
    public static Command createRightCommand(int itemId) {
        if (itemId == -1) {
            return null;
        }
        // With confirmEnabled set and useOkCommand clear, the right command also uses the CANCEL
        // type; otherwise it uses OK. itemId must index UiStrings.commandLabels.
        return confirmEnabled && !useOkCommand ? new Command(UiStrings.commandLabels[itemId],
                Command.CANCEL, compact ? 1 : 0) : new Command(UiStrings.commandLabels[itemId],
                Command.OK, compact ? 1 : 0);
    }
}
