package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Skin and device metrics of the UI: fonts, key codes, screen and widget
 * sizes, colours and font indexes, read through {@link Config#settings}.
 * <p>
 * The values below are those of a 240x320 handset with the usual MIDP key
 * codes (soft keys -6/-7, fire -5, clear -8); {@link #initStyle()} of the
 * skin (StyleConfig) fills the fonts and the skin's own layout values.
 * </p>
 */
public abstract class StyleBase {

    // ---- fonts, indexed by the font types of TextFont / Config.getFont
    public Font[] fonts;

    // ---- key codes
    public int leftSoftKey = -6;
    public int rightSoftKey = -7;
    public int leftSoftKeyAlt = -6;
    public int rightSoftKeyAlt = -7;
    public int leftKey = -6;
    public int rightKey = -7;
    public int leftKeyCode = -6;
    public int rightKeyCode = -7;
    public int fireKey = -5;
    public int selectKey = -5;
    public int okKey = -5;
    public int confirmKey = -5;
    public int keyConfirm = -5;
    public int backKey = -8;
    public int backKeyCode = -8;
    public int cancelKey = -8;
    public int keyCancel = -8;
    public int clearKey = -8;

    // ---- screen sizes
    public int screenWidth = 240;
    public int screenHeight = 320;
    public int canvasWidth = 240;
    public int displayWidth = 240;
    public int displayHeight = 320;
    public int windowHeight = 320;
    public int maxWidth = 240;

    // ---- title bar heights by screen type (GameCanvas.updateLayout)
    public int defaultHeight = 26;
    public int compactHeight = 40;
    public int extendedHeight = 26;
    public int separatorY = 26;

    // ---- widget sizes
    public int headerHeight = 40;
    public int topBarHeight = 26;
    public int bottomBarHeight = 20;
    public int softKeyBarHeight = 20;
    public int softkeyBarHeight = 20;
    public int mapHeight = 261;
    public int panelHeight = 320;
    public int rowHeight = 24;
    public int reviewRowHeight = 45;
    public int inputRowHeight = 40;
    public int lineHeight = 16;
    public int menuRowHeight = 40;
    public int menuWidth = 160;
    public int itemWidth = 240;
    public int dialogWidth = 200;
    public int dialogHeight = 100;
    public int dialogY = 160;
    public int iconWidth = 36;
    public int iconHeight = 36;
    public int tileWidth = 240;
    public int tileHeight = 261;
    public int fallbackHeight = 261;
    public int scrollBarWidth = 5;
    public int scrollbarWidth = 5;
    public int scrollBarHeight = 31;
    public int scrollStep = 16;
    public int arrowX = 112;
    public int arrowY = 2;
    public int topMargin = 30;
    public int bottomMargin = 4;
    public int leftMargin = 0;
    public int leftInset = 10;
    public int lineEndX = 240;
    public int sideDividerBottom = 58;
    public int statusBarHeight = 40;
    public int bottomBar = 20;
    public int sideMargin = 0;
    /** Width of the map view that the server draws routes for. */
    public int viewSize = 240;

    // ---- list screens (PagedListScreen subclasses)
    public int routeHeaderHeight = 40;
    public int routeRowHeight = 26;
    public int routeFooterHeight = 20;
    public int headerHeightSetting = 40;
    public int rowHeightSetting = 20;
    public int footerHeightSetting = 20;
    /** Column widths of the route list (3) and the traffic list (4); StyleConfig sets them. */
    public int[] routeColumnWidths, columnWidths;

    // ---- boxes of the status screen's top panel: x, y, width, height (the turn
    //      image left, title, value and time right of it; StyleConfig sets these three)
    public short[] titleBox, dividerBox, timeBox;
    public short[] imageBox = new short[]{0, 0, 54, 58};
    public short[] separatorBox = new short[]{0, 58, 240, 0};
    public boolean borderEnabled = false;

    // ---- colours
    public int backgroundColor = 0x000000;
    public int defaultBackground = 0x000000;
    public int normalBackground = 0xFFFFFF;
    public int altBackground = 0xE0E8F0;
    public int backColor = 0xFFFFFF;
    /** Background of containers that paint none. */
    public int defaultColor = -1;
    public int defaultTitleStyle = 0x359A;
    public int textColor = 0xFFFFFF;

    // ---- font indexes (layers)
    public int textFontIndex = 6;
    public int highlightFontIndex = 4;
    public int accentFontIndex = 8;
    public int bodyFont = 6;
    public int labelFont = 2;
    public int listFontStyle = 5;
    public int labelLayer = 6;
    public int footerLayer = 6;
    public int titleAlign = 9;
    public int leftSoftkeySwapped = 6;
    public int defaultLineSpacing = 2;
    public int defaultStyle = 0;

    // ---- other
    public String numberText = "#";
    public boolean useSplash = false;

    // ---- skin layout values set by initStyle()
    public int labelOffsetX, labelOffsetY, iconOffsetX, iconOffsetY, textOffsetY;
    public int accentColor, panelWidth, baseY, lineGap, highlightColor;
    public int leftPad, thumbWidth, thumbHeight, trackHeight, trackWidth;
    public int listWidth, listHeight, detailWidth, detailHeight;
    public int borderWidth, fillColor, shadowColor;
    public boolean hasShadow;
    public int paddingX, paddingY, boxWidth, boxHeight, footerHeight, totalHeight;
    public int rowGap, bottomY, smallGap, buttonWidth, smallPad, wideWidth;
    public int cellGap, rowWidth, cellPad, gridWidth, gridCell, gridHeight, gridGap, gridOffset;
    public int subY, arrowWidth, arrowHeight;
    public short[] rectA, rectB, rectC, rectD;
    public int tickCount, tickGap, dotSize, dotGap, focusInset, focusWidth;
    public int scrollWidth, scrollGap, scrollHeight, scrollPad;
    public int mapX, mapY, mapSize;
    public int[] sizes;
    public int iconSize, textSize, textGap;
    public int[] bounds;
    public int headerGap, startX, navHeight, navGap;
    public int itemPad, itemMargin, itemGap;

    /** Fills the fonts and the skin's layout values. */
    public abstract void initStyle();
}
