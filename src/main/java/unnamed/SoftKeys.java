package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class implements SoftKeys widget
 */
public final class SoftKeys
    extends Widget
{
    /**
     * The active menu
     */
    public Menu menu;

    /**
     * Command shown on the right soft key in place of rightIndex, or -1.
     */
    public int selectedIndex = -1;

    /**
     * The index of the left soft key function. Also the name of the command.
     */
    public int leftIndex = -1;

    /**
     * The index of the right soft key function. Also the name of the command.
     */
    public int rightIndex = -1;

    /**
     * While this is null, handlesKey returns false, repaint2 does nothing and new menus are not
     * registered as popups.
     */
    public GameCanvas host = null;
    /**
     * Item that receives the select key, if any.
     */
    private ItemScreen activeItem = null;

    /**
     * Which side last showed a message: -1 none, 0 left, 1 right.
     */
    private byte state = -1;

    /**
     * Left selection key enable
     */
    private boolean leftSoftEnabled = true;

    /**
     * Right selection key enable
     */
    private boolean rightSoftEnabled = true;

    /**
     * Whether keys mapped to index 2 also trigger the back action.
     */
    private boolean rightRepeat = false;

    /**
     * Whether keys mapped to index 5 also trigger the select action.
     */
    private boolean leftRepeat = false;

    /**
     * Close the Menu when the command is selected
     */
    public boolean closeOnSelect = false;

    /**
     * Background image. A copy of the image reference.
     */
    private Image background;
    /**
     * Whether the labels are drawn and keys are handled.
     */
    private boolean enabled3 = true;

    /**
     * Visibility passed on to the menu.
     */
    private boolean visible3;

    /**
     * Command index given to the side that shows a message.
     */
    public int defaultIndex = 9;

    /**
     * Constructor.
     */
    public SoftKeys()
    {
        // Set the default background pixmap
        background = ImageCache.loadResource(Config.resources.softKeysBackground);
    }

    /**
     * Sets the visibility and passes it on to the menu.
     * @param visible
     */
    public final void setVisible2(boolean visible)
    {
        this.visible3 = visible;

        if(menu != null)
        {
            menu.setVisible(visible3);

            // Hiding also dismisses the menu, so it does not come back open when shown again.
            if(!visible3)
                menu.dismiss();
        }
    }

    /**
     * Adds a command row to the menu of the right soft key, making the menu if there is none.
     * @param label
     * @param command
     */
    public final void addMenuItem(String label, int command)
    {
        if(menu == null)
        {
            // The menu is made on first use and anchored at the right edge, x+width; it is
            // registered as the host popup only then.
            menu = new Menu(Menu.RIGHT_SIDE, x+width, y);
            menu.host = host;
            if(host != null)
            {
                host.setPopup(menu);
            }
        }
        menu.addItem(label, command);
    }

    /**
     * Shows or hides the soft keys and their menu (see setVisible2).
     * @param visible
     */
    public final void setToggleVisible(boolean visible)
    {
        setVisible2(visible);
    }

    /**
     * Redraws the soft key labels after the screen changed its commands.
     */
    public final void pauseSession()
    {
        repaint2();
    }

    public final void clearMenu()
    {
        // Drops only the reference here; the host popup is not reset.
        menu = null;
    }

    /**
     * Shows a message on the right side.
     * @param message
     * @param command
     */
    public final void showMessage(String message, int command)
    {
        showText(message, command, (byte) 1);
    }

    /**
     * Shows a message in the menu of the given side (0 left, otherwise right).
     * @param message
     * @param command
     * @param side
     */
    private synchronized void showText(String message, int command, byte side)
    {
        // Save the command
        if(side == 0)
        {
            // Once the right side shows a message, a left message is refused, so only one side
            // holds the menu.
            if(state == 1)
            {
                return;
            }

            state = 0;
            // The side showing a message takes defaultIndex, which handlesKey treats as the key
            // that opens the menu.
            leftIndex = defaultIndex;
            if(menu == null)
            {
                menu = new Menu(Menu.LEFT_SIDE, x, y);
                menu.host = host;
            }
        }
        else
        {
            if(state == 0)
            {
                return;
            }
            state = 1;
            rightIndex = defaultIndex;
            if(menu == null)
            {
                menu = new Menu(Menu.RIGHT_SIDE, x+width, y);
                menu.host = host;
            }
        }

        menu.showMessage(message, command);

        if(host != null)
        {
            host.setPopup(menu);
        }
    }

    /**
     * Sets the item that takes the select key and the right command it shows.
     * @param item
     */
    public final synchronized void setActiveItem(ItemScreen item)
    {
        if(item == null)
            return;

        // The item's own command wins. An item with a menuId keeps rightIndex and stays active.
        // Any other item is dropped, so select goes to the listener.
        if(item.command != -1)
        {
            selectedIndex = item.command;
            activeItem = item;
        }
        else if(item.menuId != -1)
        {
            selectedIndex = rightIndex;
            activeItem = item;
        }
        else
        {
            selectedIndex = rightIndex;
            activeItem = null;
        }
    }

    /**
     * Maps a soft key to the select or back action.
     * @param softKey
     * @return whether the key was handled
     */
    public final boolean handleKeyEvent(int softKey)
    {
        int index = indexOf2(softKey);

        // The left soft key acts as back and the right one as select. The repeat flags let keys
        // whose index is 5 or 2 do the same.
        if(softKey == Config.settings.leftSoftKey && leftSoftEnabled ||
                index == 5 && leftRepeat)
        {
            if(handlesKey(Config.settings.backKey))
                return true;
        }
        else if(softKey == Config.settings.rightSoftKey && rightSoftEnabled ||
                 index == 2 && rightRepeat)
        {
            if(handlesKey(Config.settings.selectKey))
                return true;
        }
        return false;
    }

    /**
     *
     * @param keyCode
     * @return whether the key was handled
     */
    public final boolean handlesKey(int keyCode)
    {
        if(host == null)
            return false;

        if(enabled3 != true)
            return false;

        // A side whose command is defaultIndex or 36 opens the menu instead of sending a command.
        boolean right = keyCode==Config.settings.selectKey &&
                            (rightIndex==defaultIndex || rightIndex==36);

        boolean left = keyCode==Config.settings.backKey &&
                            (leftIndex==defaultIndex || leftIndex==36);

        if((right || left) && menu != null)
        {
            // While the menu is closed, the pressed side passes 36 to the menu and the other side
            // keeps its own index.
            menu.leftIndex = left && !menu.enabled?36:leftIndex;
            menu.rightIndex = right && !menu.enabled?36:rightIndex;
            menu.refresh();

            // Show it
            GameCanvas canvas = host;

            if(!menu.enabled)
                canvas.onLoad();

            return true;
        }
        else // Forward other commands
        {
            // An open, visible menu takes the key. With closeOnSelect, select and back fall
            // through, so their command below also runs.
            if(menu != null && menu.enabled && menu.visible)
            {
                menu.handlesKey(keyCode);
                if(closeOnSelect && (keyCode==Config.settings.selectKey || keyCode==Config.settings.backKey))
                {}
                else
                    return true;
            }
        }

        if(keyCode == Config.settings.selectKey)
        {
            int i = 0;
            // selectedIndex takes priority over rightIndex. If both are -1, the key is not
            // handled.
            if(selectedIndex != -1)
                i = selectedIndex;
            else
                i = rightIndex;

            if(i == -1)
                return false;
            
            // No active screen ?
            if(activeItem == null && host.listener != null)
            {
                if(closeOnSelect && menu != null && menu.enabled)
                    menu.dismiss();
                
                if(rightIndex == -1)
                    return false;
                
                // The listener gets rightIndex even when selectedIndex chose i.
                host.listener.onRecord(host, rightIndex);
            }
            else // The active screen gobbles all keys
            {
                // The item is locked and then gets the left soft key code, not the select key.
                activeItem.locked = true;

                activeItem.handlesKey(Config.settings.leftSoftKey);
            }

            return true;
        }
        else if(keyCode == Config.settings.backKey)
        {
            if(host.listener != null)
            {
                // Returns before dismissing the menu, so a missing left command leaves the menu
                // open.
                if(leftIndex == -1)
                    return false;
                
                if(closeOnSelect && menu != null && menu.enabled)
                    menu.dismiss();
                
                // A left message replaced leftIndex with defaultIndex, so the host's leftCommandId
                // is sent instead.
                if(state == 0)
                    host.listener.onRecord(host, host.leftCommandId);
                else
                    host.listener.onRecord(host, leftIndex);
            }

            return true;
        }

        return false;
    }

   /**
     * Paints the soft keys.
     * @param g
     */
    public final void paint(Graphics g)
    {
        // Everything below draws relative to the bar. The translate at the end restores the
        // origin.
        g.translate(x,y);
        TextFont font = Config.fontFor(2);
        // Draw the background pixmap. No scaling involved.
        if(background != null)
        {
            // Tiles the image across the width. One extra tile covers the remainder: width 176 and
            // image width 50 give 4 tiles, 200 px.
            for(int i=0; i<width / background.getWidth() +1; i++)
                g.drawImage(background, i * background.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
        }

        if(enabled3)
        {
            int space_left = 4, space_right = width - 4;
            int textLeft = space_left, textRight = space_right;
            // Draw the commands using fonts
            int textHeight = font.lineHeight;

            String text = null;
            // Centres the text vertically: height 20 and line height 12 give 4.
            int textYPos = (height - textHeight)/2;
            if(leftIndex >= 0 && leftIndex < UiStrings.commandLabels.length)
            {
                // The text
                text = UiStrings.commandLabels[leftIndex];

                font.drawText(g, textLeft, textYPos, text, 0, Graphics.LEFT | Graphics.TOP);
            }

            // Draw the right command
            int cIndex = -1;
            if(selectedIndex >= 0 && selectedIndex < UiStrings.commandLabels.length)
                cIndex = selectedIndex;
            else
            if(rightIndex >= 0 && rightIndex < UiStrings.commandLabels.length)
                cIndex = rightIndex;

            // Index 0 is never drawn on the right, though the left side draws it.
            if(cIndex > 0)
            {
                // The text
                text = UiStrings.commandLabels[cIndex];

                font.drawText(g,
                              textRight,
                              textYPos,
                              text, 0, Graphics.RIGHT | Graphics.TOP);
            }
        }

        g.translate(-x,-y);
    }

    /**
     * Repaints the area of the soft keys and of the open menu.
     */
    public final void repaint2()
    {
        if(host == null)
            return;

        ((Canvas)host).repaint(x, y, width, height);

        // The menu is repainted only while it is enabled.
        if(menu != null && menu.enabled)
        {
            menu.repaintRegion(menu.x,menu.y,menu.width,menu.height);
        }
    }

}
