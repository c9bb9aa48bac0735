package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Border screen with frame images.
 */
public class CommandSpec extends ContainerWidget {
    /** Top left image. */
    public Image topLeft;
    /** Top right image. */
    public Image topRight;
    /** Bottom left image. */
    public Image bottomLeft;
    /** Bottom right image. */
    public Image bottomRight;
    /** Top edge image. */
    public Image topEdge;
    /** Left edge image. */
    public Image leftEdge;
    /** Right edge image. */
    public Image rightEdge;
    /** Bottom edge image. */
    public Image bottomEdge;
    /** Corner size. */
    public int cornerSize;
    /** The frame images under the names the panels lay out with: corner, top, bottom, left and right edge. */
    public Image titleBorder, topBorder, bottomBorder, leftBorder, rightBorder;
    /** Active flag. */
    public boolean active = true;
    /** Repaint flag. */
    public boolean needsRepaint = true;
    /** Left command ID. */
    public int leftCommandId;
    /** Left command. */
    public Command leftCommand;
    /** Right command ID. */
    public int rightCommandId;
    /** Right command. */
    public Command rightCommand;
    /** Back command. */
    public Command backCommand = Config.createSoftKeyCommand(3);
    /** Command of the back key, as MenuScreen reads {@link #backCommand}. */
    public Command defaultCommand = backCommand;
    /** Right soft key command and its label id, as the screens read them (set with {@link #rightCommand}): reported to the screen. */
    public Command primary, primaryCommand;
    public int primaryId = -1;
    /** Left soft key command and its label id (set with {@link #leftCommand}): a popup's CLOSE, which closes it. */
    public Command secondary, secondaryCommand;
    public int secondaryId = -1;
    /** Whether the panel takes keys and commands, as MenuScreen reads {@link #active}. */
    public boolean acceptsInput = true;
    /** Screen the panel shows on; the screens set it before {@link #show()}. */
    public GameCanvas owner;

    /**
     * Constructor.
     */
    public CommandSpec() {
        super.enabled = false;
        leftCommandId = -1;
        rightCommandId = -1;

        topLeft = ImageCache.loadResource(Config.resources.frameTopLeft);
        topRight = ImageCache.loadResource(Config.resources.frameTopRight);
        bottomLeft = ImageCache.loadResource(Config.resources.frameBottomLeft);
        bottomRight = ImageCache.loadResource(Config.resources.frameBottomRight);
        topEdge = ImageCache.loadResource(Config.resources.frameTop);
        leftEdge = ImageCache.loadResource(Config.resources.frameLeft);
        bottomEdge = ImageCache.loadResource(Config.resources.frameBottom);
        rightEdge = ImageCache.loadResource(Config.resources.frameRight);
        cornerSize = java.lang.Math.max(topLeft.getWidth(), topLeft.getHeight());
        titleBorder = topLeft;
        topBorder = topEdge;
        bottomBorder = bottomEdge;
        leftBorder = leftEdge;
        rightBorder = rightEdge;
    }

    /**
     * Set left command.
     * @param itemId Label ID
     */
    public final void setLeftCommand(int itemId) {
        leftCommand = Config.createSoftKeyCommand(itemId);
        leftCommandId = itemId;
        secondary = secondaryCommand = leftCommand;
        secondaryId = itemId;
    }

    /**
     * Set right command.
     * @param itemId Label ID
     */
    public final void setRightCommand(int itemId) {
        rightCommand = Config.createRightCommand(itemId);
        rightCommandId = itemId;
        primary = primaryCommand = rightCommand;
        primaryId = itemId;
    }

    /**
     * Set active.
     * @param active Active flag
     */
    public final void setActive(boolean active) {
        if (this.active == active) {
            return;
        }
        this.active = active;
        acceptsInput = active;
        if (display != null) {
            if (this.active) {
                display.setCommandIds(leftCommandId, rightCommandId);
            } else {
                display.setCommandIds(-1, -1);
            }
        }
    }

    /**
     * Is opaque.
     * @return True
     */
    public final boolean isOpaque() {
        return true;
    }

    /**
     * Handles key.
     * @param key Key code
     * @return True if handled
     */
    public boolean handlesKey(int key) {
        if (key == Config.settings.leftKey && leftCommandId == 36) {
            hide();
            return true;
        } else if (key == Config.settings.rightKey && rightCommandId == 36) {
            hide();
            return true;
        }
        super.handlesKey(key);
        return true;
    }

    /**
     * Handles pointer.
     * @param x X coordinate
     * @return True if handled
     */
    public final boolean handlesPointer(int x) {
        super.handlesPointer(x);
        return true;
    }

    /**
     * Hide.
     */
    public void hide() {
        if (!super.enabled) {
            return;
        }
        GameCanvas screen = getScreen();
        if (screen != null) {
            screen.dirty = false;
            screen.locked = false;
        }
        needsRepaint = true;
        super.enabled = false;
        if (display != null) {
            display.restoreCommandIds();
        }
        refreshIfNeeded();
    }

    /**
     * Show.
     */
    public void show() {
        if (super.enabled) {
            return;
        }
        if (owner != null) {
            display = owner;
        }
        GameCanvas screen = getScreen();
        if (screen != null) {
            screen.dirty = true;
            screen.locked = true;
            screen.onLoad();
        }
        needsRepaint = true;
        super.enabled = true;
        if (display != null) {
            display.setCommandIds(leftCommandId, rightCommandId);
        }
        refreshIfNeeded();
    }

    /**
     * Hides the panel, as the screens and popups call it.
     */
    public void dismiss() {
        hide();
    }

    /**
     * Hides the panel, as the screens and popups call it.
     */
    public void close() {
        hide();
    }

    /**
     * Whether the panel is open and takes input.
     * @return True if shown and active
     */
    public final boolean hasInput() {
        return super.enabled && active;
    }

    /**
     * Toggle.
     */
    public final void toggle() {
        if (super.enabled) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Is enabled.
     * @return True if enabled
     */
    public final boolean isEnabled() {
        return super.enabled;
    }

    /**
     * Get screen.
     * @return AppScreen
     */
    public final GameCanvas getScreen() {
        return display;
    }

    /**
     * Refresh if needed.
     */
    public final void refreshIfNeeded() {
        if (display != null) {
            if (needsRepaint) {
                display.repaint();
                needsRepaint = false;
            } else {
                display.repaint(x, y, width, height);
            }
        }
    }

    /**
     * On selection changed.
     * @param index Selected index
     */
    public void onSelectionChanged(int index) {
    }

    /**
     * Draw border.
     * @param g Graphics
     */
    public final void drawBorder(Graphics g) {
        g.setColor(0xFFFFFF); // White background
        g.fillRect(0, 0 + topLeft.getHeight() - 1,
                width, height - topLeft.getHeight() - bottomLeft.getHeight() + 2);

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int horizontalTileableArea = width - topLeft.getWidth() - topRight.getWidth();
        int verticalTileableArea = height - topLeft.getHeight() - bottomLeft.getHeight();

        for (int tileX = bottomLeft.getWidth(); tileX < width - bottomLeft.getWidth(); tileX += bottomEdge.getWidth()) {
            g.setClip(topLeft.getWidth(), 0, horizontalTileableArea, topEdge.getHeight());
            g.drawImage(topEdge, tileX, 0, Graphics.TOP | Graphics.LEFT);

            g.setClip(bottomLeft.getWidth(), height - bottomEdge.getHeight(),
                    horizontalTileableArea, bottomEdge.getHeight());
            g.drawImage(bottomEdge, tileX, height, Graphics.BOTTOM | Graphics.LEFT);
        }

        for (int tileY = topRight.getHeight(); tileY < height - bottomRight.getHeight(); tileY += rightEdge.getHeight()) {
            g.setClip(0, topLeft.getWidth(), topLeft.getWidth(), verticalTileableArea);
            g.drawImage(leftEdge, 0, tileY, Graphics.TOP | Graphics.LEFT);

            g.setClip(width - topRight.getWidth(), bottomLeft.getWidth(),
                    topRight.getWidth(), verticalTileableArea);
            g.drawImage(rightEdge, width, tileY, Graphics.TOP | Graphics.RIGHT);
        }

        g.setClip(clipX, clipY, clipW, clipH);
        g.drawImage(topLeft, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(topRight, width, 0, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(bottomLeft, 0, height, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(bottomRight, width, height, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
