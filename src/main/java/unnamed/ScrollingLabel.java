/*
 * Draws a one-row widget that shows either an image or text, where the text may be word-wrapped to
 * a fixed width, followed by a second string in another font, cut short with an ellipsis, or slid
 * sideways when it is too wide. updateSize derives the size from the font, or setImage takes it
 * from the image, and paint picks one drawing path from kind, wrapped and scrolling.
 * startScrolling starts a thread on run, which moves scrollOffset every scrollDelay milliseconds
 * and asks for a repaint. stopScrolling clears the scrolling flag and wakes that thread through
 * scrollLock so that its loop ends.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingLabel extends Widget implements Runnable {
    private byte kind = 0; // 0 - text, 1 - image

    // text members
    public Image image;
    /**
     * Font index that the single-font constructors copy into fontIndex; setLayer can change
     * fontIndex later.
     */
    public int defaultFont = Config.settings.leftSoftkeySwapped;
    public String text;
    /**
     * A value of -1 means no background is filled; paint checks for -1 before each fillRect.
     */
    public int backgroundColor = -1;
    /**
     * Text color used when the parent lacks focus, or when this label is not focused and has no
     * override, as long as visible is true.
     */
    public int disabledTextColor = 0x000000;
    /**
     * Gray text color paint uses in place of disabledTextColor when visible is false.
     */
    private int defaultTextColor = 0x808080;
    public int activeBackgroundColor = 0x00ff;
    public int activeTextColor = 0xffffff;
    /**
     * Applies only while the parent has focus and this label does not; -1 leaves disabledTextColor
     * or defaultTextColor in effect.
     */
    public int textColorOverride = -1;
    /**
     * Set by updateSize when wrapping produced more than one line; paint then draws lines and
     * startScrolling refuses to run.
     */
    public boolean wrapped = false;
    private boolean wrapping = false;
    /**
     * Wrapped lines from Config.wrapText, rebuilt by each updateSize while wrapping is on.
     */
    private Vector lines = null;
    private int lineSpacing = Config.settings.defaultLineSpacing;
    /**
     * Milliseconds between 2-pixel scroll steps; the pause at each end of the text lasts four
     * times as long.
     */
    private int scrollDelay = 200;
    private boolean scrolling = false;
    /**
     * Horizontal x at which scrolling text is drawn; zero or negative while scrolling left, so the
     * text's left part slides out of view.
     */
    private int scrollOffset = 0;
    /**
     * -1 moves the text left and 1 moves it right, 2 pixels per step.
     */
    private int scrollDirection = -1;
    private int textWidth, textHeight;
    /**
     * 0 left and top, 1 right, 2 centred on both axes, 3 left and vertically centred; for images
     * only 2 differs from the others.
     */
    public int alignment = 0;
    private int fontIndex;
    public boolean hasSecondary = false;
    private int secondFontIndex;
    private String secondaryText;
    private boolean underlined = false;

    private Thread scrollThread = null;
    /**
     * Monitor on which the scroll thread sleeps, so stopScrolling can notify it and end a wait
     * early.
     */
    private Object scrollLock = new Object();

    public ScrollingLabel(String text) {
        kind = 0;

        this.active = false;
        fontIndex = defaultFont;
        setText(text, false);
    }

    public ScrollingLabel(String text, int width) {
        kind = 0;
        this.active = false;
        fontIndex = defaultFont;

        // With wrapping on, updateSize keeps this width and computes the height from the number of
        // wrapped lines.
        this.wrapping = true;
        this.width = width;
        setText(text, false);
    }

    public ScrollingLabel(Image image, int width, int height) {
        kind = 1;
        // resize is false so the image's own size does not replace the width and height given
        // here.
        setImage(image, false);
        this.width = width;
        this.height = height;
    }

    public ScrollingLabel(String text, int font, int width) {
        kind = 0;
        this.active = false;
        fontIndex = font;

        this.wrapping = true;
        this.width = width;
        setText(text, false);
    }

    public ScrollingLabel(String text, int firstFont, String secondary, int secondaryFont) {
        kind = 0;

        this.text = text;
        this.fontIndex = firstFont;
        this.secondFontIndex = secondaryFont;
        this.secondaryText = secondary;

        hasSecondary = true;
        scrollOffset = 0;
        scrollDirection = -1;
        // Sizes the label to hold both strings side by side at their natural widths, without
        // calling updateSize; a later updateSize call would measure only text.
        width = Config.getFont(firstFont).stringWidth(text) + Config.getFont(secondaryFont).stringWidth(secondary);
        // Height is the taller of the two line heights, and paint centres each string vertically
        // within it.
        height = Math.max(Config.getFont(firstFont).lineHeight, Config.getFont(secondaryFont).lineHeight);

        wrapping = false;
        this.active = false;
    }

    public ScrollingLabel(String text, boolean active) {
        kind = 0;

        this.active = active;
        fontIndex = defaultFont;
        setText(text, false);
    }

    public ScrollingLabel(Image image) {
        kind = 1;

        setImage(image);
    }

    /**
     * Resizes the label to the image's own dimensions, unless the image is null.
     */
    public final void setImage(Image image) {
        setImage(image, true);
    }

    public final void setImage(Image image, boolean resize) {
        this.image = image;
        this.active = false;
        if (image != null && resize) {
            height = image.getHeight();
            width = image.getWidth();
        }
    }

    public final void setLayer(int layer) {
        // Only indexes inside the font table change fontIndex and trigger a resize; super.setLayer
        // is called either way.
        if (layer >= 0 && layer < Config.settings.fonts.length) {
            fontIndex = layer;
            updateSize();
        }
        super.setLayer(layer);
    }

    // text, colors and size as the composite rows (ItemScreen) read and set them

    public final String getText() {
        return text;
    }

    public final int getHeight() {
        return height;
    }

    /** Text color while the row is not highlighted. */
    public final void setColor(int color) {
        disabledTextColor = color;
    }

    /** Background color while the row is not highlighted, -1 for none. */
    public final void setBgColor(int color) {
        backgroundColor = color;
    }

    public final void setHighlightFgColor(int color) {
        activeTextColor = color;
    }

    public final void setHighlightBgColor(int color) {
        activeBackgroundColor = color;
    }

    public final void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /** Whether this label is the focused child of its container (see hasFocus). */
    private boolean isFocused() {
        return hasFocus();
    }

    /**
     * Resets the scroll position so new text starts at its left edge; pass true to keep the
     * current width and height, for example when the caller has sized the label itself.
     */
    public final void setText(String text, boolean disableSizeChange) {
        scrollOffset = 0;
        scrollDirection = -1;

        this.text = text;

        if (!disableSizeChange) {
            updateSize();
        }
    }

    /**
     * Unwrapped labels take the text's width and one line's height. Wrapped labels keep their
     * width. Example: three lines, lineHeight 12, lineSpacing 2 give a height of 12*3 + 2*2 = 40.
     * Zero or one line gives a single line's height and clears wrapped.
     */
    public final void updateSize() {
        if (wrapping) {
            lines = Config.wrapText(text, fontIndex, width);

            int newHeight = lines.size();
            if (newHeight > 1) {
                height = Config.getFont(fontIndex).lineHeight * newHeight + lineSpacing * (lines.size() - 1);
            } else {
                height = Config.getFont(fontIndex).lineHeight;
                wrapped = false;
                return;
            }
            wrapped = true;
        } else {
            width = Config.getFont(fontIndex).stringWidth(text);
            height = Config.getFont(fontIndex).lineHeight;
        }
    }

    public final void paint(Graphics g) {
        // Paint the image
        if (kind == 1 && image != null) {
            if (alignment == 2) {
                if (backgroundColor != -1) {
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, width, height);
                }

                int centreX = width >> 1;
                int centreY = height >> 1;

                // narrow images are stretched by repeating their right edge
                if (image.getWidth() < width / 3) {
                    Image leftImage = Image.createImage(image, 0, 0, 6, image.getHeight(), 0);
                    Image rightImage = Image.createImage(image, image.getWidth() - 6, 0, 6, image.getHeight(), 0);

                    g.drawImage(leftImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                    int repeat = (width - leftImage.getWidth()) / rightImage.getWidth() + 1;
                    for (int i = 0; i < repeat; i++) {
                        g.drawImage(rightImage, leftImage.getWidth() + rightImage.getWidth() * i, 0, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    g.drawImage(image, centreX, centreY, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                if (image.getWidth() < width / 3) {
                    Image leftImage = Image.createImage(image, 0, 0, 6, image.getHeight(), 0);
                    Image rightImage = Image.createImage(image, image.getWidth() - 6, 0, 6, image.getHeight(), 0);

                    g.drawImage(leftImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                    int repeat = (width - leftImage.getWidth()) / rightImage.getWidth() + 1;
                    for (int i = 0; i < repeat; i++) {
                        g.drawImage(rightImage, leftImage.getWidth() + rightImage.getWidth() * i, 0, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    g.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // Paint the text unless it's not been defined
        if (kind == 0 && text != null) {
            TextFont f = Config.getFont(fontIndex);

            // Color choice: when parent and label both have focus, the highlight colors apply.
            // Otherwise the plain background is filled and the text takes textColorOverride (only
            // while the parent is focused), or else disabledTextColor when visible and
            // defaultTextColor when not.
            int color = 0x808080;

            if (parent.hasFocus()) {
                if (isFocused()) {
                    if (this.activeBackgroundColor != -1) {
                        g.setColor(activeBackgroundColor);
                        g.fillRect(0, 0, width, height);
                    }
                    color = activeTextColor;
                } else {
                    if (backgroundColor != -1) {
                        g.setColor(backgroundColor);
                        g.fillRect(0, 0, width, height);
                    }
                    if (textColorOverride != -1) {
                        color = textColorOverride;
                    } else {
                        color = visible ? disabledTextColor : defaultTextColor;
                    }
                }
            } else {
                if (backgroundColor != -1) {
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, width, height);
                }
                color = visible ? disabledTextColor : defaultTextColor;
            }

            if (parent instanceof ItemScreen) {
                ItemScreen saved = (ItemScreen)parent;
                if (saved.tileImage != null && saved.topImage != null && !isFocused()) {
                    parent.hasFocus();
                }
            } else if (fontIndex == 9) {
                ImageCache.loadResource(Config.resources.placeholderImage);
            }

            if (wrapped) {
                int renderHeight = Config.getFont(fontIndex).lineHeight;

                // starting y-coordinate for vertical centring
                int startY = (height - renderHeight * lines.size() - lineSpacing * (lines.size() - 1)) >> 1;
                for (int i = 0; i < lines.size(); i++) {
                    String line = (String)lines.elementAt(i);

                    if (alignment == 2) {
                        f.drawText(g, width >> 1, renderHeight * i + lineSpacing * i + startY, line, color, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        // Left-aligned lines are stacked from the top without startY.
                        f.drawText(g, 0, (renderHeight + lineSpacing) * i, line, color, Graphics.LEFT | Graphics.TOP);
                    }
                    // Checked after drawing, so the first line that starts below the label's
                    // bottom is still drawn before the loop stops.
                    if (renderHeight * i + lineSpacing * i + startY > height) {
                        break;
                    }
                }
            } else if (scrolling) {
                if (hasSecondary) {
                    TextFont f1 = Config.getFont(fontIndex);
                    // Scrolling text ignores alignment and is drawn from scrollOffset, centred
                    // vertically.
                    f1.drawText(g, scrollOffset, (height - f1.lineHeight) / 2, text, color, Graphics.LEFT | Graphics.TOP);

                    int offsetX = f1.stringWidth(text);

                    TextFont f2 = Config.getFont(secondFontIndex);
                    // The secondary string follows the first one at its measured width, shifted by
                    // the same scrollOffset, so both move together.
                    f2.drawText(g, offsetX + scrollOffset, (height - f2.lineHeight) / 2, secondaryText, color, Graphics.LEFT | Graphics.TOP);
                } else {
                    f.drawText(g, scrollOffset, (height - f.lineHeight) / 2, text, color, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                // Cached in fields here so the alignment branches below can position the text
                // within width and height.
                textHeight = f.lineHeight;
                textWidth = f.stringWidth(text);

                if (alignment == 0) {
                    if (hasSecondary) {
                        TextFont f1 = Config.getFont(fontIndex);
                        f1.drawText(g, 0, (height - f1.lineHeight) / 2, text, color, Graphics.LEFT | Graphics.TOP);

                        int offsetX = f1.stringWidth(text);

                        TextFont f2 = Config.getFont(secondFontIndex);
                        f2.drawText(g, offsetX, (height - f2.lineHeight) / 2, secondaryText, color, Graphics.LEFT | Graphics.TOP);
                    } else {
                        f.drawText(g, 0, 0, text, color, Graphics.LEFT | Graphics.TOP);
                    }
                } else if (alignment == 1) {
                    // Right alignment: x is width minus the text width, negative when the text is
                    // wider than the label.
                    f.drawText(g, width - textWidth, 0, text, color, Graphics.LEFT | Graphics.TOP);
                } else if (alignment == 2) {
                    f.drawText(g, (width - textWidth) / 2, (height - textHeight) / 2, text, color, Graphics.LEFT | Graphics.TOP);
                } else if (alignment == 3) {
                    f.drawText(g, 0, (height - textHeight) / 2, text, color, Graphics.LEFT | Graphics.TOP);
                }

                if (underlined) {
                    // The underline runs on the bottom pixel row in whatever color the Graphics
                    // holds after drawText.
                    g.drawLine(0, height - 1, width, height - 1);
                }
            }
        }
    }

    /**
     * Starts scrolling only when the text overflows: wrapped labels and single text narrower than
     * width return at once. A label with a secondary string always scrolls. The scrolling flag
     * keeps a second thread from starting.
     */
    public final synchronized void startScrolling() {
        if (wrapped) {
            return;
        } else if (!hasSecondary && Config.getFont(fontIndex).stringWidth(text) < width) {
            return;
        } else if (scrolling) {
            return;
        }

        scrolling = true;
        scrollThread = new Thread(this);
        scrollThread.start();
    }

    public final synchronized void stopScrolling() {
        if (!scrolling) {
            return;
        }
        // Clearing the flag first lets run leave its loop once the notify below wakes it from its
        // wait.
        scrolling = false;

        if (scrollThread != null) {
            // wake thread for clean shutdown
            synchronized (scrollLock) {
                scrollLock.notify();
            }
            // Resets the offset so the next paint shows the text from its left edge.
            scrollOffset = 0;
        }
    }

    public final void run() {
        scrollOffset = 0;
        scrollDirection = -1;

        try {
            // Each step waits scrollDelay milliseconds, or until stopScrolling notifies. The loop
            // stops for good when the screen becomes inactive, and skips the step while the screen
            // is locked.
            while (scrolling) {
                synchronized (scrollLock) {
                    scrollLock.wait(scrollDelay);
                }

                GameCanvas screen = getScreen();
                if (screen != null) {
                    if (!screen.active) {
                        scrolling = false;
                        break;
                    }
                }
                if (!scrolling) {
                    break;
                }

                // no scrolling while the screen is locked
                if (screen != null && screen.locked) {
                    continue;
                }

                // Re-measured on every step so that text changes made through setText while
                // scrolling take effect.
                int textWidth = Config.getFont(fontIndex).stringWidth(text);

                if (hasSecondary) {
                    textWidth += Config.getFont(secondFontIndex).stringWidth(secondaryText);
                }

                // reverse direction at either end, pausing longer there
                if (scrollOffset <= -(textWidth - width)) {
                    scrollDirection = 1;
                    synchronized (scrollLock) {
                        scrollLock.wait(4 * scrollDelay);
                    }
                } else if (scrollOffset > 0) {
                    scrollDirection = -1;
                    synchronized (scrollLock) {
                        scrollLock.wait(4 * scrollDelay);
                    }
                }
                scrollOffset += (scrollDirection * 2);

                if (scrolling) {
                    // Repaints the label itself when it has no parent or is disabled, otherwise
                    // the whole parent, since the background behind the moving text belongs to it.
                    if (parent == null || !enabled) {
                        repaint2();
                    } else {
                        parent.repaint2();
                    }
                }
            }
        } catch (java.lang.Throwable e) {
            // Any failure in the thread goes to the shared error handler, and the thread ends.
            TaskWorker.errorHandler.handle(e);
        }
    }

    /**
     * Shortens text in place so that it fits width: characters are dropped from the end, with
     * "..." added, until the measured width fits. A zero width empties the text. Text that already
     * fits is untouched, and when not even "..." alone fits, text keeps its value.
     */
    public final void truncateToWidth() {
        // truncate text to fit
        TextFont f;

        int textWidth = (f = Config.getFont(fontIndex)).stringWidth(text);

        if (width == 0) {
            text = "";
            return;
        }

        String variantText = null;
        if (textWidth > width) {
            // Starts from the full length with "..." appended and steps down to the bare "..." at
            // i = 0. Example: "Settings" at 8 characters tries "Settings...", then "Setting...",
            // and so on.
            for (int i = text.length(); i >= 0; i--) {
                variantText = text.substring(0, i) + "...";

                textWidth = f.stringWidth(variantText);
                if (textWidth <= width) {
                    text = variantText;
                    break;
                }
            }
        }
    }
}
