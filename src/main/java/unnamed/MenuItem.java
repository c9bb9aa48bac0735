package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem extends ContainerWidget {
    public int itemId = -1;
    private int fontIndex = 3;
    public String label;
    private Image background;
    private Image disabledBackground;

    public MenuItem(int commandLabelIndex, int itemId) {
        this(UiStrings.commandLabels[commandLabelIndex], itemId, 0);
    }

    private int padding = 4;
    private boolean showArrow = false;
    private int highlightColor = 1003214;
    public boolean selected = false;

    private Image icon;
    private Image selectedIcon;
    private int layoutMode;

    public final int getPreferredWidth() {
        TextFont font = Config.getFont(fontIndex);

        int width = font.stringWidth(label);
        width += padding * 2;
        return width;
    }

    public final void setLayer(int index) {
        fontIndex = index;
        if (layoutMode != 0) {
            TextFont font = Config.getFont(fontIndex);
            int newWidth = font.stringWidth(label);

            newWidth += padding * 2;
            width = newWidth;
        }
    }

    public final boolean isShown2() {
        boolean ok;
        if (super.active && super.enabled && super.visible) {
            ok = true;
        } else {
            ok = false;
        }
        return ok;
    }

    @Override
    public final void paint(Graphics g) {
        TextFont font = Config.getFont(fontIndex);
        int offset = padding;

        int i;
        int tileWidth;
        if (hasFocus()) {
            g.setClip(0, 0, width-2, background.getHeight());
            Image tile = Image.createImage(background, 0, 0, 6, background.getHeight(), 0);
            Image r = Image.createImage(background, background.getWidth() - 6, 0, 6, background.getHeight(), 0);
            g.drawImage(tile, 0, 0, 0x14);
            tileWidth = (width - tile.getWidth()) / r.getWidth() + 1;
            for (i = 0; i < tileWidth; i++) {
                g.drawImage(r, tile.getWidth() + i * r.getWidth(), 0, 0x14);
            }
            g.setColor(0xFFFFFF);

            if (icon != null) {
                g.drawImage(icon, 0, 0, 0x14);
                offset += icon.getWidth() + 2;
            }
            if (showArrow) {
                Image arrow = ImageCache.loadResource(Config.resources.arrowId);
                if (arrow != null) {
                    g.drawImage(arrow, width - arrow.getWidth() - 1, height - arrow.getHeight() >> 1, 0x14);
                }
            }
        } else {
            g.setClip(0, 0, width-2, disabledBackground.getHeight());
            Image tile = Image.createImage(disabledBackground, 0, 0, 6, disabledBackground.getHeight(), 0);
            Image r = Image.createImage(disabledBackground, disabledBackground.getWidth() - 6, 0, 6, disabledBackground.getHeight(), 0);
            g.drawImage(tile, 0, 0, 0x14);
            tileWidth = (width - tile.getWidth()) / r.getWidth() + 1;
            for (i = 0; i < tileWidth; i++) {
                g.drawImage(r, tile.getWidth() + i * r.getWidth(), 0, 0x14);
            }
            if (selectedIcon != null) {
                g.drawImage(selectedIcon, 0, 0, 0x14);
                offset += icon.getWidth() + 2;
            }
            int color = 8421504;
            if (super.visible) {
                if (selected) {
                    color = highlightColor;
                } else {
                    color = 0;
                }
            }
            g.setColor(color);
        }
        if (background != null && disabledBackground != null) {
            hasFocus();
        }
        int pad = height - font.lineHeight >> 1;
        font.drawText(g, offset, pad, label, g.getColor(), 0x14);
    }

    public MenuItem(int iconIndex, int selectedIconIndex, String label, int itemId, int layoutMode) {
        this.layoutMode = layoutMode;
        this.label = label;
        this.itemId = itemId;
        if (this.background == null) {
            this.background = ImageCache.loadResource(Config.resources.backgroundId);
            this.disabledBackground = ImageCache.loadResource(Config.resources.disabledBackgroundId);
        }
        height = this.background.getHeight();
        if (this.layoutMode == 0) {
            width = Config.settings.menuWidth;
            showArrow = true;
        } else {
            fontIndex = 15;
            width = Config.getFont(fontIndex).stringWidth(this.label) + padding * 2;
        }
        if (selectedIconIndex != -1 && iconIndex != -1) {
            icon = ImageCache.loadResource(iconIndex);
            selectedIcon = ImageCache.loadResource(selectedIconIndex);
        }
    }

    public MenuItem(String label, int itemId, int layoutMode) {
        this(-1, -1, label, itemId, layoutMode);
    }

    @Override
    public final boolean handlesKey(int keyCode) {
        if (keyCode == Config.settings.selectKey && super.visible) {
            if (parent instanceof CommandSpec) {
                CommandSpec spec = (CommandSpec) parent;
                spec.onSelectionChanged(itemId);
                return true;
            }
        }
        return false;
    }
}
