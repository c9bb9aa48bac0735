/*
 * A Canvas that hosts a widget tree (a root layer holding a title layer and a content layer called
 * softKeyLayer) and stacks overlays over it: a popup menu, one current menu, an info panel, a list
 * panel and a loading message box. Key presses go first to whichever overlays are enabled, then to
 * scroll-mode soft keys or to the left, middle and right commands. commandAction turns commands
 * into record ids sent to listener.onRecord. Painting draws the background, the tree, a shade tile
 * and then the overlays, through Config.splashImage when that image exists. The static size fields
 * are shared by every instance and are rewritten by each updateLayout call.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Registers itself as its own CommandListener in the constructor, so every device command,
 * including those added by the id setters, comes back through commandAction.
 */
public class GameCanvas extends Canvas implements CommandListener {
    /**
     * Chosen layout: 0 uses Config.settings.compactHeight and an image title, 3 uses
     * extendedHeight, and any other value keeps defaultHeight with a bar image and a text title.
     */
    public int screenType;
    public boolean active = true;
    /**
     * In keyPressed the fire key fires the middle or right command only while this is true; in
     * scroll mode, fire sends record 4 to the listener only while this is false and no popup is
     * open.
     */
    public boolean leftSoftEnabled = true;
    /**
     * Must be true for the left soft key to fire the left command in non-scroll mode.
     */
    public boolean rightSoftEnabled = true;
    /**
     * Lets game action 2 (LEFT in MIDP numbering) fire the left command in non-scroll mode.
     */
    public boolean upKeyEnabled = true;
    /**
     * Lets game action 5 (RIGHT in MIDP numbering) act like the fire key in non-scroll mode.
     */
    public boolean downKeyEnabled = true;
    /**
     * When false, addCommand drops every command. removeCommand still runs, and the command fields
     * and ids are still updated.
     */
    public boolean commandsAllowed = true;
    /**
     * Gets the record ids from commands and keys. While it is null, commandAction returns at once,
     * so the OK command and soft commands do nothing.
     */
    public RecordHandler listener;
    /**
     * Content area under the title layer; without the full layout it is also rootLayer and spans
     * the whole height.
     */
    public ContainerWidget softKeyLayer;
    public ContainerWidget rootLayer;
    public ContainerWidget titleLayer;
    /**
     * Created only in scroll mode and null otherwise. paintContent tests it for null to tell
     * whether scroll mode is on.
     */
    public SoftKeys scrollbar;
    /** The same soft key bar, under the name NavigationScreen uses for its options menu. */
    public SoftKeys gpsForm;
    public Menu popup;
    public Menu extraPopup;
    public Menu dialog;
    /**
     * Only one menu is kept at a time: setMenu and createMenu dismiss the previous one first.
     */
    public CommandSpec currentMenu;
    public MessagePanel infoPanel;
    public CarouselPanel listPanel;
    /**
     * Reused by showDialogFull and showImageDialogFull while non-null, so a title given later is
     * ignored until closeDialog sets this back to null.
     */
    public LoadingDialog messageBox;
    public boolean dirty = false;
    public int backgroundColor = Config.settings.defaultBackground;
    public int pendingAction = -1;
    public ScrollingLabel titleLabel;
    /**
     * Used as the back colour of the title layer.
     */
    private int titleBarStyle = Config.settings.defaultTitleStyle;
    public boolean scrollMode;
    /**
     * The static sizes below hold their initial values until the first updateLayout, which
     * replaces them with this canvas's size.
     */
    public static int screenWidth = Config.settings.canvasWidth;
    public static int contentHeight = Config.settings.defaultHeight;
    public static int fullHeight = 261;
    /**
     * Stays 0 until updateLayout has run; the scroll-mode soft key bar is placed at this y.
     */
    public static int canvasHeight;
    public Command rightCommand;
    public Command leftCommand;
    /**
     * Command from the current ItemScreen. While set, it takes the right command's place on the
     * display.
     */
    public Command middleCommand;
    /**
     * -1 in both saved ids means no override from setCommandIds is pending.
     */
    public int savedLeftCommandId = -1;
    public int savedRightCommandId = -1;
    public int leftCommandId;
    public int rightCommandId;
    public ItemScreen screenData;
    public Navigable keyHandler;
    /**
     * Blocks setLeftCommandId and setRightCommandId only; setCommandIds and restoreCommandIds
     * ignore it.
     */
    public boolean locked = false;
    public boolean drawBackground = true;
    /**
     * Once setBackgroundColor has run, drawBackground fills with the colour and no longer draws
     * the splash image.
     */
    private boolean backgroundColorSet = false;
    public boolean showDialogIcon = true;
    /**
     * Set only by setTitle, when the title is too wide; resume, pause and stop start or stop its
     * scrolling.
     */
    public ScrollingLabel marqueeTitle;
    public boolean autoRepaint = true;

    /**
     * Copies the current canvas size into the shared statics and into Config.settings, then sets
     * contentHeight by layout type. With screenType 0, contentHeight becomes compactHeight; with
     * 3, extendedHeight; with 1 or 2, it stays defaultHeight.
     */
    public final void updateLayout(int screenType) {
        this.screenType = screenType;
        GameCanvas.canvasHeight = this.getHeight();
        GameCanvas.fullHeight = this.getHeight();
        GameCanvas.screenWidth = this.getWidth();
        GameCanvas.contentHeight = Config.settings.defaultHeight;
        Config.settings.windowHeight = this.getHeight();
        Config.settings.screenHeight = this.getHeight();
        // The off-screen image is rebuilt only when Config is loaded and the image is missing or a
        // different size. A 240x320 image is kept on a 240x320 canvas but rebuilt after a switch
        // to 320x240.
        if (Config.isLoaded && (Config.splashImage == null || Config.splashImage.getWidth() != screenWidth || Config.splashImage.getHeight() != canvasHeight))
            Config.splashImage = Image.createImage(screenWidth, canvasHeight);
        // The switch needs contentHeight reset to the default first, so that types other than 0
        // and 3 do not keep an earlier override.
        switch (screenType) {
            case 0: {
                contentHeight = Config.settings.compactHeight;
                break;
            }
            case 3: {
                contentHeight = Config.settings.extendedHeight;
                break;
            }
        }
    }

    /**
     * In scroll mode only the screen is stored. Otherwise the middle command is rebuilt from
     * screen.command: for 7, a command for id 7 is added and the right command stays off; for -1,
     * the right command is added back.
     */
    public void setScreen(ItemScreen screen) {
        this.screenData = screen;
        if (!this.scrollMode) {
            int screenCmd = this.screenData.command;
            if (rightCommand != null) {
                this.removeCommand(rightCommand);
            }
            if (this.middleCommand != null) {
                this.removeCommand(this.middleCommand);
                this.middleCommand = null;
            }
            // The middle command is made with createRightCommand, so it takes the right soft key
            // slot.
            if (screenCmd != -1) {
                this.middleCommand = Config.createRightCommand(screenCmd);
                this.addCommand(this.middleCommand);
            } else if (rightCommand != null) {
                this.addCommand(rightCommand);
            }
        }
    }

    /**
     * Does nothing while locked. It removes the old left command, stores the id and, unless the id
     * is -1, adds a new one; in scroll mode the id is also copied to the soft key bar.
     */
    public final synchronized void setLeftCommandId(int leftCommandId) {
        if (this.locked) {
            return;
        }
        if (this.scrollMode) {
            this.scrollbar.leftIndex = leftCommandId;
            this.leftCommandId = leftCommandId;
        }
        if (leftCommand != null) {
            this.removeCommand(leftCommand);
        }
        this.leftCommandId = leftCommandId;
        if (leftCommandId == -1) {
            leftCommand = null;
        } else {
            leftCommand = Config.createLeftCommand(leftCommandId);
            this.addCommand(leftCommand);
        }
    }

    /**
     * Like setLeftCommandId, except that the new command is added only while no middle command is
     * shown; setScreen adds it back once the middle command is gone.
     */
    public final synchronized void setRightCommandId(int rightCommandId) {
        if (this.locked) {
            return;
        }
        if (this.scrollMode) {
            this.scrollbar.rightIndex = rightCommandId;
            this.rightCommandId = rightCommandId;
        }
        if (rightCommand != null) {
            this.removeCommand(rightCommand);
        }
        this.rightCommandId = rightCommandId;
        if (rightCommandId == -1) {
            rightCommand = null;
        } else {
            rightCommand = Config.createRightCommand(rightCommandId);
            if (middleCommand == null) {
                this.addCommand(rightCommand);
            }
        }
    }

    /**
     * Layout type 1 keeps the default content height.
     */
    public GameCanvas(boolean scrollMode, boolean full) {
        this(scrollMode, full, 1);
    }

    /**
     * updateLayout runs first because every setBounds below reads the static sizes it sets.
     */
    public GameCanvas(boolean scrollMode, boolean full, int screenType) {
        this.scrollMode = scrollMode;
        this.updateLayout(screenType);
        // The full layout puts a title layer of contentHeight at the top and softKeyLayer under
        // it. With fullHeight 320 and contentHeight 30, softKeyLayer sits at y 30 with height 290.
        if (full) {
            rootLayer = new ContainerWidget();
            rootLayer.setBounds(0, 0, screenWidth, fullHeight);
            rootLayer.display = this;
            titleLayer = new ContainerWidget();
            titleLayer.backColor = this.titleBarStyle;
            titleLayer.setBounds(0, 0, screenWidth, contentHeight);
            if (screenType == 0) {
                Image titleImg = ImageCache.loadResource(Config.resources.titleImageId);
                ScrollingLabel imageLabel = new ScrollingLabel(titleImg);
                imageLabel.alignment = 2;
                titleLayer.addChild(imageLabel);
            } else {
                Image barImg = ImageCache.loadResource(Config.resources.titleBarImageId);
                ScrollingLabel barLabel = new ScrollingLabel(barImg, this.getWidth(), barImg.getHeight());
                titleLayer.addChild(barLabel);
                titleLabel = new ScrollingLabel("");
                titleLabel.setLayer(9);
                // Centres the label: for a width of 240 and a label 100 wide, x = (240 - 100) / 2
                // = 70.
                titleLabel.setBounds((screenWidth - titleLabel.width) / 2, (contentHeight - titleLabel.height) / 2, titleLabel.width, titleLabel.height);
                titleLabel.disabledTextColor = 0xFFFFFF;
                titleLayer.addChild(titleLabel);
            }
            int y = titleLayer.height;
            softKeyLayer = new ContainerWidget();
            softKeyLayer.setBounds(0, y, screenWidth, fullHeight - y);
            rootLayer.addChild(softKeyLayer);
            // softKeyLayer is added before titleLayer and then selected, so the content layer gets
            // the focus.
            rootLayer.addChild(titleLayer);
            rootLayer.selectChild(softKeyLayer);
        } else {
            softKeyLayer = new ContainerWidget();
            softKeyLayer.setBounds(0, 0, screenWidth, fullHeight);
            softKeyLayer.display = this;
            rootLayer = softKeyLayer;
        }
        // This OK command is turned into a fire key press by commandAction.
        if (Config.isCommandsShown) {
            this.addCommand(UiStrings.okCommand);
        }
        if (this.scrollMode) {
            this.scrollbar = new SoftKeys();
            this.scrollbar.host = this;
            this.gpsForm = this.scrollbar;
            // Zero height at y = canvasHeight puts the bar just below the visible area.
            this.scrollbar.setBounds(0, canvasHeight, screenWidth, 0);
        }
        this.setCommandListener(this);
    }

    /**
     * Sets the layer on the title label and centres it again with the shared sizes; it does
     * nothing when no text title exists, as in layout 0 or without the full layout.
     */
    public final void setTitleAlign(int layer) {
        if (titleLabel != null) {
            titleLabel.setLayer(layer);
            titleLabel.setBounds((screenWidth - titleLabel.width) / 2, (contentHeight - titleLabel.height) / 2, titleLabel.width, titleLabel.height);
        }
    }

    /**
     * A null title is ignored. Since - binds tighter than >>, each offset is the difference
     * halved: a layer 30 high with a label 15 high gives (30 - 15 + 1) >> 1 = 8, so odd leftovers
     * round down the page.
     */
    public void setTitle(String title) {
        if (title == null) {
            return;
        }
        if (titleLabel != null && titleLayer != null) {
            titleLabel.setText(title, false);
            titleLabel.setBounds(titleLayer.width - titleLabel.width >> 1, titleLayer.height - titleLabel.height + 1 >> 1, titleLabel.width, titleLabel.height);
        }
        // Titles wider than the screen scroll as a marquee
        if (titleLabel != null && titleLabel.width > screenWidth - 4) {
            marqueeTitle = titleLabel;
            // With a width of 240 the limit is 236: a 260-wide label is cut to 236 and placed at x
            // 2, leaving 2 pixels on each side.
            marqueeTitle.width = GameCanvas.screenWidth - 4;
            marqueeTitle.x = 2;
            marqueeTitle.startScrolling();
        }
    }

    /**
     * A null popup is accepted; a non-null one gets this canvas as its owner.
     */
    public final void setPopup(Menu popup) {
        this.popup = popup;
        if (this.popup != null) {
            this.popup.owner = this;
        }
    }

    /**
     * Keys pass through a fixed order: keyHandler, current menu, info panel, list panel, popup,
     * message box, then scroll-mode soft keys or the commands, then softKeyLayer and Canvas. Each
     * step may consume the key and end the call.
     */
    public void keyPressed(int keyCode) {
        try {
            // keyHandler hears every key, even one an overlay then consumes.
            if (this.keyHandler != null) {
                this.keyHandler.onIndexChanged(keyCode);
            }
            if (this.currentMenu != null && this.currentMenu.enabled) {
                // An enabled menu that is not active swallows every key; an active one passes on
                // keys it does not handle.
                if (!this.currentMenu.active) {
                    return;
                }
                if (this.currentMenu.handlesKey(keyCode)) {
                    return;
                }
            }
            if (this.infoPanel != null && this.infoPanel.enabled && this.infoPanel.handlesKey(keyCode)) {
                return;
            }
            if (this.listPanel != null && this.listPanel.enabled && this.listPanel.handlesKey(keyCode)) {
                return;
            }
            if (Config.isCommandsShown && this.popup != null && this.popup.enabled && this.popup.handlesKey(keyCode)) {
                return;
            }
            // The game action is looked up only for negative key codes; other codes keep -1, and a
            // failed lookup also leaves -1.
            int gameAction = -1;
            try {
                if (keyCode < 0) {
                    gameAction = this.getGameAction(keyCode);
                }
            }
            catch (Exception e) {
            }
            // An open message box swallows navigation keys
            if (this.messageBox != null && this.messageBox.enabled && (gameAction == 1 || gameAction == 6 || gameAction == 2 || gameAction == 5 || keyCode == 49 || keyCode == 51 || gameAction == 8)) {
                // Swallowed are MIDP game actions UP 1, DOWN 6, LEFT 2, RIGHT 5 and FIRE 8, plus
                // key codes 49 and 51 (KEY_NUM1 and KEY_NUM3).
                return;
            }
            if (this.scrollMode) {
                // Fire is taken here only while leftSoftEnabled is false; otherwise it goes on to
                // the soft key bar.
                if (keyCode == Config.settings.fireKey && !this.leftSoftEnabled && (this.popup == null || !this.popup.enabled)) {
                    if (this.listener != null) {
                        this.listener.onRecord(this, 4);
                    }
                    return;
                }
                if (this.scrollbar.handlesKey(keyCode)) {
                    return;
                }
                if (this.scrollbar.handleKeyEvent(keyCode)) {
                    return;
                }
            } else {
                // && binds tighter than ||, so either the soft key test or the game-action test
                // alone is enough; softKeyLayer may consume the key before the left command fires.
                if (leftCommand != null && keyCode == Config.settings.leftSoftKey && this.rightSoftEnabled || gameAction == 2 && this.upKeyEnabled) {
                    if (this.softKeyLayer.handlesKey(keyCode)) {
                        return;
                    }
                    this.commandAction(leftCommand, this);
                    return;
                }
                if (keyCode == Config.settings.fireKey && this.leftSoftEnabled || gameAction == 5 && this.downKeyEnabled) {
                    // The middle command goes before the right one and fires without asking
                    // softKeyLayer.
                    if (this.middleCommand != null) {
                        this.commandAction(this.middleCommand, this);
                        return;
                    }
                    if (rightCommand != null) {
                        if (this.softKeyLayer.handlesKey(keyCode)) {
                            return;
                        }
                        this.commandAction(rightCommand, this);
                        return;
                    }
                }
            }
            // Keys not yet consumed go to the content layer; only outside scroll mode do they
            // reach Canvas.keyPressed.
            if (this.softKeyLayer.handlesKey(keyCode)) {
                return;
            }
            if (!this.scrollMode) {
                super.keyPressed(keyCode);
            }
        }
        catch (Throwable t) {
            // Every Throwable is passed to the shared error handler, so no key event throws out of
            // the canvas.
            TaskWorker.errorHandler.handle(t);
        }
    }

    /**
     * Repeats are ignored while the current menu, list panel or info panel is enabled; otherwise
     * the key code goes to softKeyLayer.handlesPointer.
     */
    public void keyRepeated(int keyCode) {
        if (this.currentMenu != null && this.currentMenu.enabled) {
            return;
        }
        if (this.listPanel != null && this.listPanel.enabled) {
            return;
        }
        if (this.infoPanel != null && this.infoPanel.enabled) {
            return;
        }
        if (this.softKeyLayer.handlesPointer(keyCode)) {
            return;
        }
    }

    /**
     * When Config is loaded and the shared image exists, the frame is drawn into that image and
     * then copied to the screen in one draw.
     */
    public final void paint(Graphics g) {
        // Render through the shared off-screen image when one is in use
        Graphics drawGraph = g;
        if (Config.isLoaded && Config.splashImage != null) {
            drawGraph = Config.splashImage.getGraphics();
        }
        this.paintContent(drawGraph);
        if (Config.isLoaded && Config.splashImage != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image is placed at the screen's
            // top left corner.
            g.drawImage(Config.splashImage, 0, 0, 20);
        }
    }

    public void paintContent(Graphics g) {
        try {
            // In scroll mode an enabled popup covers the screen: only the shade, when the popup is
            // visible, and the popup are drawn, without the root tree.
            if (this.scrollbar != null && this.popup != null && this.popup.enabled) {
                if (this.popup.visible) {
                    this.drawTiledBackground(g);
                }
                this.popup.paint(g);
                return;
            }
            // drawBackground is false unless set; setBackgroundColor turns it back on.
            if (this.drawBackground) {
                this.drawBackground(g);
            }
            this.rootLayer.paint(g);
            // Draws a separator line under the title only when the title text equals
            // UiStrings.helpLabel; it needs the title text to be non-null.
            if (this.titleLabel != null && this.titleLabel.text.equals(UiStrings.helpLabel)) {
                g.drawLine(0, Config.settings.separatorY, Config.settings.canvasWidth, Config.settings.separatorY + 1);
            }
            // Draws the shade over the tree only while an overlay is open, so overlays drawn after
            // it stand out.
            this.drawTiledBackground(g);
            // Overlays are drawn in this order, so the current menu ends up on top of the message
            // box, list panel, info panel and popup.
            if (this.popup != null && this.popup.enabled) {
                this.popup.paint(g);
            }
            if (this.infoPanel != null && this.infoPanel.enabled) {
                this.infoPanel.paint(g);
            }
            if (this.listPanel != null && this.listPanel.enabled) {
                this.listPanel.paint(g);
            }
            if (this.messageBox != null && this.messageBox.enabled) {
                this.messageBox.paint(g);
            }
            if (this.currentMenu != null && this.currentMenu.enabled) {
                this.currentMenu.paint(g);
            }
        }
        catch (Throwable t) {
            TaskWorker.errorHandler.handle(t);
        }
    }

    /**
     * Draws only the enabled overlays, with no background or shade, in an order unlike
     * paintContent's: the current menu comes before the list panel, and the info panel is left
     * out.
     */
    public final void paintOverlays(Graphics g) {
        if (this.popup != null && this.popup.enabled) {
            this.popup.paint(g);
        }
        if (this.currentMenu != null && this.currentMenu.enabled) {
            this.currentMenu.paint(g);
        }
        if (this.listPanel != null && this.listPanel.enabled) {
            this.listPanel.paint(g);
        }
        if (this.messageBox != null && this.messageBox.enabled) {
            this.messageBox.paint(g);
        }
    }

    /**
     * A null menu is ignored and the current one stays open; otherwise the old menu is dismissed
     * before the new one is owned and shown.
     */
    public final void setMenu(CommandSpec menu) {
        if (menu == null) {
            return;
        }
        this.closeMenu();
        this.currentMenu = menu;
        this.currentMenu.owner = this;
        this.currentMenu.show();
    }

    /**
     * A message has zero lines, no options and no wrapping.
     */
    public final void showMessage(String text) {
        this.showMenuWithSelection(text, 0, null, null, false);
    }

    /**
     * Unlike showMenuWithSelection, this does not call hideOverlays, so an open popup or dialog
     * stays behind the new menu.
     */
    public final void showListMenu(String text, int lines) {
        this.createMenu(lines);
        TextMenu menu = (TextMenu)this.currentMenu;
        menu.setText(text, 6);
        this.currentMenu.show();
    }

    /**
     * The item text is also the name passed to the TextMenu constructor.
     */
    public final void showTextMenuWithHeader(String itemText, String headerText) {
        this.createNamedMenu(0, itemText);
        TextMenu menu = (TextMenu)this.currentMenu;
        menu.setTextPair(itemText, headerText, 6);
        this.currentMenu.show();
    }

    /**
     * A selectable menu has one line and the given options.
     */
    public final void showSelectableMenu(String text, int[] optionIds, int[] labels, boolean allowWrap) {
        this.showMenuWithSelection(text, 1, optionIds, labels, allowWrap);
    }

    /**
     * Each option id is paired with the label at the same index, so labels must be at least as
     * long as optionIds when optionIds is non-null.
     */
    public final void showMenuWithSelection(String text, int lines, int[] optionIds, int[] labels, boolean allowWrap) {
        this.createMenu(lines);
        TextMenu menu = (TextMenu)this.currentMenu;
        menu.setWrapping(allowWrap);
        if (optionIds != null) {
            for (int i = 0; i < optionIds.length; ++i) {
                menu.addOption(optionIds[i], labels[i]);
            }
        }
        menu.setText(text, 6);
        // hideOverlays runs after the menu is filled and before show, closing the popup, list
        // panel and message box under it.
        this.hideOverlays();
        this.currentMenu.show();
    }

    /**
     * Closes the current menu before making the new one, so the old one is never left open and
     * unreferenced.
     */
    private void createMenu(int lines) {
        this.closeMenu();
        this.currentMenu = new TextMenu(lines);
        this.currentMenu.owner = this;
    }

    private void createNamedMenu(int lines, String name) {
        this.closeMenu();
        this.currentMenu = new TextMenu(lines, name);
        this.currentMenu.owner = this;
    }

    /** Shows a notice popup, as the controllers call it (see {@link #showListMenu}). */
    public final void showNotice(String text, int kind) {
        this.showListMenu(text, kind);
    }

    /** Shows a message popup, as the navigation calls it (see {@link #showMessage}). */
    public final void showStatusText(String text) {
        this.showMessage(text);
    }

    /** Whether the progress dialog is open (see {@link #isMessageBoxShown}). */
    public final boolean isDialogShowing() {
        return this.isMessageBoxShown();
    }

    /** Whether the screen is not the one on the display. */
    public final boolean isHidden() {
        return !this.isShown();
    }

    /** Closes the popups open on the screen (see {@link #hideOverlays}). */
    public final void close() {
        this.hideOverlays();
    }

    /**
     * Type 0 dialog with no title and no image.
     */
    public void showDialog() {
        this.showDialogById(0);
    }

    /**
     * The text becomes the dialog title; no image is given.
     */
    public final void showInfoDialog(String text) {
        this.showImageDialog(0, text, null);
    }

    /**
     * False when no message box exists or when it is disabled.
     */
    public final boolean isMessageBoxShown() {
        if (this.messageBox == null) {
            return false;
        }
        if (this.messageBox.enabled) {
            return true;
        }
        return false;
    }

    /**
     * Uses the dialog type as an index into LoadingDialog.stepDelays, with no title or image.
     */
    public void showDialogById(int dialogType) {
        this.showImageDialog(dialogType, null, null);
    }

    /**
     * dialogType indexes LoadingDialog.stepDelays, so it must be in range. The title and texts are
     * used only when no message box exists yet.
     */
    public final void showDialogFull(int dialogType, String title, String initialText, String detailText, String detail, int x, int y, int glyphRef) {
        if (this.messageBox == null) {
            this.messageBox = new LoadingDialog(title, initialText, detailText);
        }
        this.messageBox.setSpeed(LoadingDialog.stepDelays[dialogType]);
        this.messageBox.owner = this;
        // With an icon shown, the left command is set to 3; a non-null detail then overrides it
        // with y.
        if (this.showDialogIcon) {
            this.messageBox.setLeftCommand(3);
        }
        if (detail != null) {
            this.messageBox.setMessage(detail, x);
            this.messageBox.setLeftCommand(y);
            this.messageBox.setRightCommand(glyphRef);
        }
        // The current menu is closed before the box shows, so the two are never open together;
        // start runs after show.
        this.closeMenu();
        this.messageBox.show();
        this.messageBox.start();
    }

    /**
     * The same steps as showDialogFull, but a newly built box shows an image instead of text
     * lines.
     */
    public final void showImageDialogFull(int dialogType, String title, Image image, String detail, int x, int y, int glyphRef) {
        if (this.messageBox == null) {
            this.messageBox = new LoadingDialog(title, image);
        }
        this.messageBox.setSpeed(LoadingDialog.stepDelays[dialogType]);
        this.messageBox.owner = this;
        if (this.showDialogIcon) {
            this.messageBox.setLeftCommand(3);
        }
        if (detail != null) {
            this.messageBox.setMessage(detail, x);
            this.messageBox.setLeftCommand(y);
            this.messageBox.setRightCommand(glyphRef);
        }
        this.closeMenu();
        this.messageBox.show();
        this.messageBox.start();
    }

    /**
     * With a null detail, the -1 values for x, y and glyphRef are never used.
     */
    public final void showImageDialog(int dialogType, String title, Image image) {
        this.showImageDialogFull(dialogType, title, image, null, -1, -1, -1);
    }

    /**
     * Writes the speed directly, replacing the stepDelays value until the next showDialogFull or
     * showImageDialogFull call.
     */
    public void setDialogStyle(int style) {
        if (this.messageBox != null) {
            this.messageBox.speed = style;
        }
    }

    /**
     * Dismisses the box and drops it, so the next dialog is built again with the title it is
     * given.
     */
    public void closeDialog() {
        if (this.messageBox != null) {
            this.messageBox.dismiss();
            this.messageBox = null;
        }
    }

    /**
     * Dismisses and drops the menu; hideOverlays dismisses it but keeps the reference.
     */
    public final void closeMenu() {
        if (this.currentMenu != null) {
            this.currentMenu.dismiss();
            this.currentMenu = null;
        }
    }

    /**
     * Changes the panel only when visible is true and enabled differs; visible false is a no-op.
     * It repaints only on a change.
     */
    public final void setInfoPanelVisible(boolean visible, boolean enabled) {
        if (this.infoPanel != null && this.infoPanel.enabled != enabled && visible) {
            this.infoPanel.enabled = enabled;
            this.repaint();
        }
    }

    /**
     * Restarts the marquee title if one is set.
     */
    public void resume() {
        this.active = true;
        if (this.marqueeTitle != null) {
            this.marqueeTitle.startScrolling();
        }
    }

    /**
     * Same effect as stop: clears active, stops the marquee and closes the overlays.
     */
    public void pause() {
        this.active = false;
        if (this.marqueeTitle != null) {
            this.marqueeTitle.stopScrolling();
        }
        this.hideOverlays();
    }

    public void stop() {
        this.active = false;
        this.hideOverlays();
        if (this.marqueeTitle != null) {
            this.marqueeTitle.stopScrolling();
        }
    }

    /**
     * Commands are tried in order: the OK command, item commands, left, right, middle, then the
     * current menu, the message box and the list panel. The first match handles the command.
     */
    public void commandAction(Command command, Displayable d) {
        if (this.listener == null) {
            return;
        }
        // The OK command becomes a fire key press, which keyPressed may turn back into the middle
        // or right command.
        if (Config.isCommandsShown && command == UiStrings.okCommand) {
            this.keyPressed(Config.settings.fireKey);
            return;
        }
        // Commands of type 8 carry their record id as the label
        if (command.getCommandType() == 8) {
            try {
                // Type 8 is Command.ITEM in MIDP. A label of "12" sends record 12; a label that is
                // not a number is ignored.
                int recordId = Integer.parseInt(command.getLabel());
                if (this.listener != null) {
                    this.listener.onRecord(this, recordId);
                }
            }
            catch (Exception e) {}
            return;
        }
        if (command == leftCommand) {
            // In scroll mode the command is replayed as the alternate soft key so the soft key bar
            // handles it; otherwise the stored id goes to the listener.
            if (this.scrollMode) {
                this.keyPressed(Config.settings.leftSoftKeyAlt);
                return;
            }
            this.listener.onRecord(this, this.leftCommandId);
            return;
        }
        if (command == rightCommand) {
            if (this.scrollMode) {
                this.keyPressed(Config.settings.rightSoftKeyAlt);
                return;
            }
            this.listener.onRecord(this, this.rightCommandId);
            return;
        }
        // The middle command sends the screen's menuId, not the command id it was built from; with
        // no screen nothing is sent.
        if (command == this.middleCommand) {
            if (this.screenData != null) {
                this.listener.onRecord(this, this.screenData.menuId);
            }
            return;
        }
        // Overlay commands are matched by label, not by object identity. An enabled overlay that
        // is not active swallows the command.
        if (this.currentMenu != null && this.currentMenu.enabled) {
            if (!this.currentMenu.active) {
                return;
            }
            if (command != null && this.currentMenu.primaryCommand != null && command.getLabel().equals(this.currentMenu.primaryCommand.getLabel())) {
                this.listener.onRecord(this, this.currentMenu.primaryId);
                return;
            }
            // Secondary on the current menu closes it here without telling the listener; message
            // box and list panel send secondaryId instead.
            if (command != null && this.currentMenu.secondaryCommand != null && command.getLabel().equals(this.currentMenu.secondaryCommand.getLabel())) {
                this.currentMenu.dismiss();
                this.currentMenu = null;
            }
            return;
        }
        if (this.messageBox != null && this.messageBox.enabled) {
            if (!this.messageBox.active) {
                return;
            }
            if (command != null && this.messageBox.primaryCommand != null && command.getLabel().equals(this.messageBox.primaryCommand.getLabel())) {
                this.listener.onRecord(this, this.messageBox.primaryId);
                return;
            }
            if (command != null && this.messageBox.secondaryCommand != null && command.getLabel().equals(this.messageBox.secondaryCommand.getLabel())) {
                this.listener.onRecord(this, this.messageBox.secondaryId);
                return;
            }
            return;
        }
        if (this.listPanel != null && this.listPanel.enabled) {
            if (!this.listPanel.active) {
                return;
            }
            if (command != null && this.listPanel.primaryCommand != null && command.getLabel().equals(this.listPanel.primaryCommand.getLabel())) {
                this.listener.onRecord(this, this.listPanel.primaryId);
                return;
            }
            if (command != null && this.listPanel.secondaryCommand != null && command.getLabel().equals(this.listPanel.secondaryCommand.getLabel())) {
                this.listener.onRecord(this, this.listPanel.secondaryId);
                return;
            }
            return;
        }
    }

    /**
     * No effect and no repaint when no message box exists.
     */
    public final void setDialogVisible(boolean visible) {
        if (this.messageBox != null) {
            this.messageBox.setVisible(visible);
            this.repaint();
        }
    }

    /**
     * Commands are dropped silently while commandsAllowed is false.
     */
    public synchronized void addCommand(Command cmd) {
        if (this.commandsAllowed) {
            super.addCommand(cmd);
        }
    }

    /**
     * Sets a temporary pair of ids, ignoring locked. With ids 5 and 6, setCommandIds(1, 2) saves 5
     * and 6; a second call (3, 4) keeps them; restoreCommandIds brings back 5 and 6.
     */
    public final synchronized void setCommandIds(int leftId, int rightId) {
        // Remember the original ids only on the first override
        if (this.savedLeftCommandId == -1 && this.savedRightCommandId == -1) {
            this.savedLeftCommandId = this.leftCommandId;
            this.savedRightCommandId = this.rightCommandId;
        }
        this.leftCommandId = leftId;
        this.rightCommandId = rightId;
        // The middle command is removed from the display but not cleared, so restoreCommandIds can
        // add it back.
        if (leftCommand != null) {
            this.removeCommand(leftCommand);
        }
        if (this.middleCommand != null) {
            this.removeCommand(this.middleCommand);
        }
        if (rightCommand != null) {
            this.removeCommand(rightCommand);
        }
        if (leftId != -1) {
            leftCommand = Config.createLeftCommand(leftId);
            this.addCommand(leftCommand);
        }
        // The right command is added even while a middle command exists, since that middle command
        // was just removed.
        if (rightId != -1) {
            rightCommand = Config.createRightCommand(rightId);
            this.addCommand(rightCommand);
        }
        // The soft key bar mirrors the new ids in scroll mode.
        if (this.scrollMode) {
            this.scrollbar.leftIndex = this.leftCommandId;
            this.scrollbar.rightIndex = this.rightCommandId;
        }
    }

    /**
     * Does nothing when no override is saved; otherwise it restores the saved ids and clears the
     * saved pair, so a later setCommandIds saves again.
     */
    public final synchronized void restoreCommandIds() {
        if (this.savedLeftCommandId == -1 && this.savedRightCommandId == -1) {
            return;
        }
        this.leftCommandId = this.savedLeftCommandId;
        this.rightCommandId = this.savedRightCommandId;
        this.savedLeftCommandId = -1;
        this.savedRightCommandId = -1;
        if (leftCommand != null) {
            this.removeCommand(leftCommand);
        }
        if (rightCommand != null) {
            this.removeCommand(rightCommand);
        }
        if (this.leftCommandId != -1) {
            leftCommand = Config.createLeftCommand(this.leftCommandId);
            this.addCommand(leftCommand);
        }
        // The middle command comes back before the right one, and the right one is added only
        // while no middle command is set.
        if (this.middleCommand != null) {
            this.addCommand(this.middleCommand);
        }
        if (this.rightCommandId != -1) {
            rightCommand = Config.createRightCommand(this.rightCommandId);
            if (this.middleCommand == null) {
                this.addCommand(rightCommand);
            }
        }
        if (this.scrollMode) {
            this.scrollbar.leftIndex = this.leftCommandId;
            this.scrollbar.rightIndex = this.rightCommandId;
        }
    }

    /**
     * Without a set colour and with useSplash on, the splash image is drawn centred at the bottom;
     * otherwise the area is filled with backgroundColor.
     */
    public final void drawBackground(Graphics g) {
        if (!this.backgroundColorSet && Config.settings.useSplash) {
            Image bgImg = ImageCache.loadResource(Config.resources.splashImageId);
            // On a 240-wide canvas a 200-wide image sits at x = (240 - 200) >> 1 = 20, with its
            // bottom edge on the canvas bottom.
            g.drawImage(bgImg, this.getWidth() - bgImg.getWidth() >> 1, this.getHeight() - bgImg.getHeight(), 20);
        } else {
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, Config.settings.canvasWidth, Config.settings.windowHeight);
        }
    }

    /**
     * Fills the screen with copies of the tile as a shade behind the overlays.
     */
    public final void drawTiledBackground(Graphics g) {
        // Only tile the shade when some overlay is open
        if ((this.popup == null || !this.popup.enabled) && (this.messageBox == null || !this.messageBox.enabled) && (this.currentMenu == null || !this.currentMenu.enabled) && (this.listPanel == null || !this.listPanel.enabled)) {
            return;
        }
        // Returns unless the popup, message box, current menu or list panel is enabled; the info
        // panel alone does not bring the shade.
        Image tile = ImageCache.loadResource(Config.resources.tileImageId);
        // One extra row and column cover any remainder: a height of 320 with a 32-pixel tile gives
        // 11 rows, which is 352 pixels.
        int rows = Config.settings.screenHeight / tile.getHeight() + 1;
        int cols = Config.settings.canvasWidth / tile.getWidth() + 1;
        // In scroll mode the clip stops one pixel short of the bottom, so the tiles leave the last
        // row of pixels untouched.
        if (this.scrollMode) {
            g.setClip(0, 0, Config.settings.canvasWidth, Config.settings.screenHeight - 1);
        }
        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                g.drawImage(tile, c * tile.getWidth(), r * tile.getHeight(), 20);
            }
        }
        // The clip is reset to the full screen size, not to whatever clip was set before.
        if (this.scrollMode) {
            g.setClip(0, 0, Config.settings.canvasWidth, Config.settings.screenHeight);
        }
    }

    /**
     * Does nothing here; it is not final, so subclasses can override it.
     */
    public void onLoad() {
    }

    /**
     * True only when a menu exists and reports input through hasInput.
     */
    public final boolean isMenuActive() {
        if (this.currentMenu != null && this.currentMenu.hasInput()) {
            return true;
        }
        return false;
    }

    /**
     * Turns background drawing on and makes drawBackground use this colour from now on.
     */
    public final void setBackgroundColor(int color) {
        this.backgroundColorSet = true;
        this.drawBackground = true;
        this.backgroundColor = color;
    }

    /**
     * Dismisses every enabled overlay except the info panel but keeps the references, unlike
     * closeMenu and closeDialog.
     */
    public final void hideOverlays() {
        if (this.currentMenu != null && this.currentMenu.enabled) {
            this.currentMenu.dismiss();
        }
        if (this.popup != null && this.popup.enabled) {
            this.popup.dismiss();
        }
        if (this.listPanel != null && this.listPanel.enabled) {
            this.listPanel.dismiss();
        }
        if (this.messageBox != null && this.messageBox.enabled) {
            this.messageBox.dismiss();
        }
    }
}
