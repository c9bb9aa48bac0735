/*
 * Shows a route as a scrollable three-column list of turn rows (distance, turn icon, street) under
 * a header with the destination, the first step's distance and the travel time. buildRows reads
 * steps, destination and travelTime, so the two public fields must be set before it runs. Each row
 * adds three children to itemList in column order, so the child at selectedIndex * 3 + c is column
 * c of the selected row. Key handling, openMenu and resume all rely on that layout. Only the
 * focused street label scrolls, and stop halts it together with the destination header.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class RouteScreen extends PagedListScreen {
    private Item[] steps;
	/**
	 * Street label of the selected row, the only row label kept scrolling; it stays null until a
	 * key move or resume sets it.
	 */
	private ScrollingLabel focusedStreetLabel;
    public String destination;
    public int travelTime;
    /**
     * Text colour used for the distance and street cells of the row at initialIndex.
     */
    private int highlightColor;

    public RouteScreen(final Item[] steps, final int n) {
        super(n);
        this.steps = null;
        this.destination = "";
        this.travelTime = 0;
        this.highlightColor = 282318;
        this.steps = steps;
    }

    @Override
	public final void buildRows() {
        super.headerHeight = Config.settings.routeHeaderHeight;
        super.rowHeight = Config.settings.routeRowHeight;
        super.footerHeight = Config.settings.routeFooterHeight;
        super.scrollable = true;
        super.selectable = new boolean[] { true, true, true };
        super.dividers = new boolean[] { true, true, true };
        super.itemHeights = Config.settings.routeColumnWidths;
        super.labels = new String[] { "Go", "Turn", "Street" };
        final int width = this.softKeyLayer.width;
        super.headerItems = new ScrollingLabel[3];
        final int index;
        String string;
        String destination;
        // The destination is split only when an '@' appears after the first character, so "Main
        // St@Springfield" shows as "Main St, Springfield", while a leading or absent '@' leaves
        // the text unchanged.
        if ((index = this.destination.indexOf("@")) > 0) {
            destination = this.destination.substring(0, index);
            string = this.destination.substring(index + 1);
            final StringBuffer sb2;
            final StringBuffer sb = sb2 = new StringBuffer();
            sb.append(destination);
            sb2.append(", ");
            sb2.append(string);
            string = sb2.toString();
        }
        else {
            string = this.destination;
        }

        final ScrollingLabel destLabel;
        (destLabel = new ScrollingLabel("Dest: " + string)).alignment = 0;
        destLabel.setLayer(Config.settings.listFontStyle);
        destLabel.setBounds(0, 0, width, this.headerHeight / 2);
        destLabel.startScrolling();
        super.headerItems[0] = destLabel;
        // The header distance comes from the first step and stays empty when there are no steps.
        String formatDistance = "";
        if (this.steps != null && this.steps.length > 0) {
            formatDistance = DistanceFormat.formatDistance((long) this.steps[0].distance);
        }

        final ScrollingLabel distLabel;
        (distLabel = new ScrollingLabel("Dist: " + formatDistance)).alignment = 0;
        distLabel.setLayer(Config.settings.listFontStyle);
        distLabel.x = 0;
        distLabel.y = destLabel.height;
        distLabel.height = this.headerHeight / 2;
        super.headerItems[1] = distLabel;

        destination = "Time: " + DistanceFormat.formatDuration(this.travelTime);
        final ScrollingLabel timeLabel;
        (timeLabel = new ScrollingLabel(destination)).alignment = 1;
        timeLabel.setLayer(Config.settings.listFontStyle);
        System.out.println("width=" + width + " " + distLabel.width);
        // The time label starts where the distance label ends and fills the rest of the lower half
        // of the header.
        timeLabel.setBounds(distLabel.width, destLabel.height, width - distLabel.width, this.headerHeight / 2);
        super.headerItems[2] = timeLabel;
        // Without steps, no itemList or cells are built; only a centred message is placed below
        // the header and the column-label row.
        if (this.steps == null || this.steps.length == 0) {
            final ScrollingLabel noDataLabel;
            (noDataLabel = new ScrollingLabel("No Route Data")).setBounds(0, this.headerHeight + this.rowHeight, width, 60);
            noDataLabel.alignment = 2;
            this.softKeyLayer.addChild(noDataLabel);
        }
        else {
            super.itemList = new ContainerWidget();
            super.itemList.backColor = Config.settings.normalBackground; // rows not focused are white, as createMenu leaves them
            // The list starts below the header and one row, and reaches down to the footer.
            super.itemList.setBounds(0, this.headerHeight + this.rowHeight, width, Config.settings.screenHeight - this.headerHeight - this.footerHeight - this.rowHeight);
            // One row per step, plus a closing row.
            super.cells = new ScrollingLabel[this.steps.length + 1][];
            // Each row shows the previous step's length and turn code beside the current step's
            // street, so the first row gets 0 and turn code 28; steps A (length 300, turn 5) and B
            // (length 120, turn 7) give rows (0, 28, A), (300, 5, B) and (120, 7, closing street).
            int n2 = 0;
            int turnCode = 28;
            int i = 0;
            String streetName = this.steps[0].name;
            while (i < this.steps.length) {
                final Item step;
                streetName = (step = this.steps[i]).name;
                final ScrollingLabel[] buildStepRow = this.buildStepRow(i, n2, streetName, turnCode);
                n2 = step.length; // the turn is this far on (Item.distance is what is left to the end)
                super.cells[i] = buildStepRow;
                turnCode = step.turnCode;
                for (int j = 0; j < buildStepRow.length; ++j) {
                    super.itemList.addChild(buildStepRow[j]);
                }
                ++i;
            }
            if (this.steps.length > 0) {
                // The closing row uses finalStep when it is set and non-empty, and otherwise the
                // last step's street.
                final ScrollingLabel[] finalRow = this.buildStepRow(i, n2, ((RouteScreen.finalStep == null || RouteScreen.finalStep.length() <= 0) ? streetName : RouteScreen.finalStep), turnCode);
                super.cells[i] = finalRow;
                for (int k = 0; k < finalRow.length; ++k) {
                    super.itemList.addChild(finalRow[k]);
                }
            }
        }
        this.buildItems();
    }

    /** Lays out the turn list (as NavigationScreen calls it). */
    public final void layoutRoute() {
        buildRows();
    }

    /** Stops the list when the driver leaves it. */
    public final void releaseRoute() {
        stop();
    }

    /**
     * Builds the three cells of row n at y = rowHeight * n, placing the columns side by side with
     * the widths in itemHeights; n2 is the distance shown, left blank when it is negative.
     */
    private ScrollingLabel[] buildStepRow(final int n, final int n2, final String s, int turnCode) {
        final ScrollingLabel[] array = new ScrollingLabel[3];
        final int n3 = super.rowHeight * n;
        String formatDistance = "";
        if (n2 >= 0) {
            formatDistance = DistanceFormat.formatDistance((long) n2);
        }
        final ScrollingLabel distanceLabel;
        (distanceLabel = new ScrollingLabel(" " + formatDistance)).setBounds(0, n3, super.itemHeights[0], super.rowHeight);
        distanceLabel.alignment = 3;
        array[0] = distanceLabel;
        int n5 = 0 + super.itemHeights[0];
        // Turn codes 17, 18 and 19 all use the icon for code 29.
        if (turnCode == 17 || turnCode == 18 || turnCode == 19) {
            turnCode = 29;
        }
        final ScrollingLabel turnLabel;
        (turnLabel = new ScrollingLabel(ImageCache.loadAltImage(turnCode))).setBounds(n5, n3, super.itemHeights[1], super.rowHeight);
        turnLabel.alignment = 2;
        array[1] = turnLabel;
        n5 += super.itemHeights[1];
        final ScrollingLabel streetLabel;
        (streetLabel = new ScrollingLabel(" " + s)).setBounds(n5, n3, super.itemHeights[2], super.rowHeight);
        streetLabel.alignment = 3;
        array[2] = streetLabel;
        // Only the row at initialIndex gets the highlight colour.
        if (n == super.initialIndex) {
            array[0].disabledTextColor = this.highlightColor;
            array[2].disabledTextColor = this.highlightColor;
        }
        return array;
    }

    @Override
	public final void keyPressed(final int n) {
        super.keyPressed(n);
        ScrollingLabel streetLabel;
        // Digit keys '0' to '9' are skipped. On an up or down game action, scrolling moves to the
        // street label of the newly selected row, which is looked up only after super.keyPressed
        // has moved the selection.
        if ((n < 48 || n > 57) && (super.getGameAction(n) == 1 || super.getGameAction(n) == 6)
                && (streetLabel = (ScrollingLabel)super.itemList.getChild(super.selectedIndex * 3 + 2)) != this.focusedStreetLabel) {
            if (this.focusedStreetLabel != null) {
                this.focusedStreetLabel.stopScrolling();
            }
            this.focusedStreetLabel = streetLabel;
            this.focusedStreetLabel.startScrolling();
        }
    }

    @Override
	public final void openMenu() {
        // A locked screen opens no menu.
        if (this.locked) {
            return;
        }
        // The instruction kind is 0 for the first row, 1 for the closing row (index steps.length)
        // and 2 for any row between. It receives the selected row's distance text, street text and
        // turn image.
        final InstructionText owner = new InstructionText();
        int n = 2;
        final int selectedIndex;
        if ((selectedIndex = super.selectedIndex) == 0) {
            n = 0;
        }
        else if (selectedIndex == this.steps.length) {
            n = 1;
        }
        owner.owner = this;
        owner.showInstruction(n, ((ScrollingLabel)super.itemList.getChild(super.selectedIndex * 3)).text, ((ScrollingLabel)super.itemList.getChild(super.selectedIndex * 3 + 2)).text, ((ScrollingLabel)super.itemList.getChild(super.selectedIndex * 3 + 1)).image);
        this.currentMenu = owner;
        this.currentMenu.show();
    }

    /**
     * Shared by all route screens and read only when the closing row is built.
     */
    public static String finalStep;
    @Override
	public final void stop() {
        if (this.focusedStreetLabel != null) {
            this.focusedStreetLabel.stopScrolling();
        }
        if (super.headerItems[0] != null) {
            super.headerItems[0].stopScrolling();
        }
        super.stop();
    }

    @Override
	public final void resume() {
        // Reads the street label again from the current selection; the check on steps is needed
        // because itemList is built only when there are steps.
        if (this.steps != null && this.steps.length > 0) {
            this.focusedStreetLabel = (ScrollingLabel)super.itemList.getChild(super.selectedIndex * 3 + 2);
            if (this.focusedStreetLabel != null) {
                this.focusedStreetLabel.startScrolling();
            }
        }
        super.resume();
    }
}
