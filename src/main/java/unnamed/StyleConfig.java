/*
 * Assigns the inherited StyleBase fields fixed values for a 240 by 320 layout when initStyle runs.
 * These values are a 17-slot font table, offsets, colors, sizes, and rectangle and column arrays.
 * initStyle also sets the static TextItem.ITEM_HEIGHT and hands this object to Config.layout.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class StyleConfig extends StyleBase {

    public final void initStyle() {
        // Initialize fonts
        fonts = new Font[17];
        // Nine fonts are created in slots 0 to 8. Slots 9 to 16 hold references to those same Font
        // objects rather than new ones.
        int i = 0;
        fonts[i++] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fonts[i++] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fonts[i++] = Font.getFont(Font.FACE_PROPORTIONAL,
                                  Font.STYLE_BOLD,
                                  Font.SIZE_MEDIUM);
        fonts[i++] = Font.getFont(Font.FACE_PROPORTIONAL,
                                  Font.STYLE_BOLD,
                                  Font.SIZE_MEDIUM);
        fonts[i++] = Font.getFont(Font.FACE_PROPORTIONAL,
                                  Font.STYLE_BOLD,
                                  Font.SIZE_SMALL);
        fonts[i++] = Font.getFont(Font.FACE_PROPORTIONAL,
                                  Font.STYLE_BOLD,
                                  Font.SIZE_SMALL);
        fonts[i++] = Font.getFont(Font.FACE_PROPORTIONAL,
                                  Font.STYLE_PLAIN,
                                  Font.SIZE_SMALL);
        fonts[i++] = Font.getFont(Font.FACE_PROPORTIONAL,
                                  Font.STYLE_PLAIN,
                                  Font.SIZE_SMALL);
        fonts[i++] = Font.getFont(Font.FACE_PROPORTIONAL,
                                  Font.STYLE_ITALIC,
                                  Font.SIZE_SMALL);

        // These aliases copy earlier slots, so slots 0 to 8 must be filled before this point.
        fonts[i++] = fonts[2];
        fonts[i++] = fonts[5];
        fonts[i++] = fonts[6];

        fonts[i++] = fonts[2];

        fonts[i++] = fonts[5];
        fonts[i++] = fonts[6];
        fonts[i++] = fonts[6];
        fonts[i++] = fonts[3];

        labelOffsetX = -10;
        labelOffsetY = -8;

        iconOffsetX = -5;
        iconOffsetY = -6;

        textOffsetY = -7;

        rowHeight = 24;
        accentColor = 0x359A;

        panelWidth = 240;
        panelHeight = 320;
        baseY = 261;
        lineGap = 24;

        highlightColor = 0x00fff500;
        textColor = 0xffffff;

        leftPad = -3;
        thumbWidth = 31;
        thumbHeight = 43;
        trackHeight = 43;
        trackWidth = 57;
        listWidth = 210;
        listHeight = 150;
        detailWidth = 200;
        detailHeight = 173;

        borderWidth = 2;
        fillColor = 0xffffff;
        shadowColor = 0x000000;
        hasShadow = true;

        paddingX = 5;
        paddingY = 14;
        boxWidth = 100;
        boxHeight = 65;
        footerHeight = 70;
        // This must follow boxHeight and footerHeight: 65 + 70 = 135.
        totalHeight = this.boxHeight + this.footerHeight;
        rowGap = 30;
        // Depends on baseY and rowGap being set first: 261 - 60 + 30 = 231.
        bottomY = baseY - 60 + rowGap;

        smallGap = 4;
        buttonWidth = 220;
        smallPad = 5;
        wideWidth = 250;
        cellGap = 4;
        rowWidth = 149;
        cellPad = 5;

        gridWidth = 205;

        gridCell = 100;
        gridHeight = 31;
        gridGap = 43;
        gridOffset = 42;

        // 261 - 56 = 205.
        subY = baseY - 56;

        arrowWidth = 50;
        arrowHeight = 50;

        rectA = new short[]{54, 0, 186, 25};
        rectB = new short[]{0, 0, 0, 0};
        rectC = new short[]{54, 24, 102, 32};
        rectD = new short[]{168, 38, 68, 20};
        short[] spareRect = {0, 0, 0, 0};

        tickCount = 3;
        tickGap = 4;
        dotSize = 6;
        dotGap = 6;
        focusInset = 5;
        focusWidth = 7;
        scrollWidth = 5;
        scrollGap = 5;
        scrollHeight = 31;
        scrollPad = 10;

        mapX = 185;
        mapY = 140;
        mapSize = 140;

        sizes = new int[]{60, 40, 140};

        iconSize = 36;
        textSize = 17;
        textGap = 5;

        bounds = new int[]{60, 120, 30, 30};

        headerHeight = 40;
        headerGap = 20;
        startX = 0;
        navHeight = 26;
        navGap = 21;

        // The static field changes the item height for every TextItem, not only for screens using
        // this style.
        TextItem.ITEM_HEIGHT = 24;
        itemPad = 5;
        itemMargin = 5;
        itemGap = 4;

        // boxes of the status screen
        titleBox = rectA;
        // The boxes share arrays with rectC and rectD, and titleBox with rectA, so a change
        // through either name shows in both.
        dividerBox = rectC;
        timeBox = rectD;
        screenWidth = panelWidth;
        screenHeight = panelHeight;

        // column widths of the route list (3 columns) and the traffic list (4), 240 wide
        routeColumnWidths = sizes;
        columnWidths = bounds;

        // the screens read the settings also as Config.layout
        Config.layout = this;
    }
}
