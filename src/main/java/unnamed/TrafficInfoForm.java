/*
 * Traffic summary screen for an array of IncidentInfo rows. buildItems2 fills the paged list's
 * header with the incidents label, the summed delay, an icon for all rows, the latest timestamp
 * and the total incident count. It then builds five labels per row: distance, icon, count, street
 * and delay. Each row's labels are added to itemList in that order, so the street label of row r
 * is child r*5+1...
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TrafficInfoForm extends PagedListScreen {

    private IncidentInfo[] axes;
   	private ScrollingLabel selectedRow;
   	private String unknownText;
   	private String distLabel;
   	private String streetLabel;
   	private String delayPrefix;
   	private String incidentsLabel;
   	private String noDataText;
    private String atPrefix;

	public TrafficInfoForm(IncidentInfo[] axes) {
		this.axes = null;
		distLabel = "Dist";
		unknownText = "n/a";
		streetLabel = "Street";
		delayPrefix = "Delay: ";
		incidentsLabel = "Incidents:";
		noDataText = "No Traffic Data";
		atPrefix = "at ";
		this.axes = axes;
	}

	public final void buildItems2() {
		super.headerHeight = Config.settings.headerHeightSetting;
		super.rowHeight = Config.settings.rowHeightSetting;
		super.footerHeight = Config.settings.footerHeightSetting;
		super.selectable = (new boolean[] { true, true, false, true, false });
		super.dividers = (new boolean[] { true, false, true });
		super.itemHeights = Config.settings.columnWidths;
		super.labels = (new String[] {
			distLabel, streetLabel, "", DistanceFormat.unit()
		});
		ContainerWidget containerwidget = ((GameCanvas) this).softKeyLayer;
		int i = ((Widget) (containerwidget)).width;
		super.headerItems = new ScrollingLabel[4];
		int j = 0;
		int incidentCount = 0;
      		// The delay is summed before the empty check below, so axes must already be non-null
      		// here.
      		for (int c = 0; c < axes.length; c++) {
			j += (axes[c]).delay;
		}

		String s = DistanceFormat.formatDuration(j, true);
        ScrollingLabel delayItem = new ScrollingLabel(new StringBuffer().append(delayPrefix).append(s).toString());
        delayItem.setLayer(Config.settings.labelLayer);
        // The delay text takes the lower half of the header across the full width. The incidents
        // label takes the upper-left half and the time label the upper-right half.
        delayItem.setBounds(0, super.headerHeight / 2, i, super.headerHeight / 2);       
        delayItem.alignment = 3;
        super.headerItems[3] = delayItem;

		ScrollingLabel incidentsLabel = new ScrollingLabel(this.incidentsLabel);		
		incidentsLabel.setLayer(Config.settings.labelLayer);
		// The width is read before setBounds resizes the label, and it places the icon 7 pixels to
		// the right of that width.
		int i1 = ((Widget) (incidentsLabel)).width;
		incidentsLabel.setBounds(0, 0, i / 2, super.headerHeight / 2);
		incidentsLabel.alignment = 3;
		super.headerItems[1] = incidentsLabel;
         	Image image = null;
		Image image1 = Icons.imageFor(axes, true);
		if (image1 != null) {
			image = image1;
		}
		ScrollingLabel iconLabel;
		if (image != null) {
			iconLabel = new ScrollingLabel(image);
		} else {
			ScrollingLabel emptyLabel = new ScrollingLabel("");
			iconLabel = emptyLabel;
		}
		Widget iconWidget = iconLabel;
		iconWidget.x = i1 + 7;
		super.headerItems[2] = iconLabel;
		// Latest timestamp across the rows. It stays -1 when there are no rows, so the time text
		// is left empty.
		long l1 = -1L;         
		if (axes == null || axes.length == 0) {
			ScrollingLabel noDataLabel = new ScrollingLabel(noDataText);            
			noDataLabel.setBounds(0, super.headerHeight + super.rowHeight, i, 60);
			noDataLabel.alignment = 2;
			containerwidget.addChild(noDataLabel);
		} else {         
			super.itemList = new ContainerWidget();
			super.itemList.backColor = Config.settings.normalBackground; // rows not focused are white, as in the route summary
			// The list starts one row height below the header and runs down to the footer.
			super.itemList.setBounds(0, super.headerHeight + super.rowHeight, i, Config.settings.displayHeight - super.headerHeight - super.footerHeight - super.rowHeight);
			super.cells = new ScrollingLabel[axes.length][];
			for (int k = 0; k < axes.length; k++) {
				ScrollingLabel rowItems[] = buildRowItems(axes[k], k * super.rowHeight);
                		l1 = Math.max((axes[k]).timestamp, l1);
				// Rows without an incidents array add nothing to the header count.
				if (axes[k].incidents != null) {
					incidentCount += (axes[k]).incidents.length;
				}
				super.cells[k] = rowItems;
				for (int l = 0; l < rowItems.length; l++) {
					super.itemList.addChild(rowItems[l]);
				}

			}
		}

		String s1 = "";
		if (l1 >= 0L) {
			s1 = new StringBuffer().append(atPrefix).append(DistanceFormat.formatTime(l1)).toString();
		}
		ScrollingLabel timeLabel = new ScrollingLabel(s1);
		timeLabel.setLayer(Config.settings.labelLayer);
		timeLabel.setBounds(i / 2, 0, i / 2, super.headerHeight / 2);       
		timeLabel.alignment = 1;
		super.headerItems[0] = timeLabel;
		super.buildItems();
	        ScrollingLabel countLabel = new ScrollingLabel((new StringBuffer()).append("").append(incidentCount).toString());
		countLabel.setLayer(Config.settings.labelLayer);
		// The count is drawn with a white disabledTextColor when there are no incidents or the
		// overall severity is 1.
		if (incidentCount == 0 || Icons.severityOf(axes) == 1) {
			countLabel.disabledTextColor = 16777215;
		}
         	((Widget) (countLabel)).x = ((Widget) (iconLabel)).x + (((Widget) (iconLabel)).width - ((Widget) (countLabel)).width) / 2;
		((Widget) (countLabel)).height = super.headerHeight / 2;
		countLabel.alignment = 3;
		containerwidget.addChild(countLabel);
	}

	/**
	 * Lays one row's labels left to right at y, with each column's width taken from itemHeights.
	 * With widths 40, 80, 20 and 30: distance at 0, street at 40, icon and count overlapping at
	 * 120, delay at 140.
	 */
	private ScrollingLabel[] buildRowItems(IncidentInfo row, int y) {
		ScrollingLabel items[] = new ScrollingLabel[5];
		int i = 0;
		ScrollingLabel distanceLabel = new ScrollingLabel(new StringBuffer().append(" ").append(DistanceFormat.formatDistance(row.distance)).toString());		
		distanceLabel.setBounds(0, y, super.itemHeights[0], super.rowHeight);
		distanceLabel.alignment = 3;
		items[0] = distanceLabel;
		i += super.itemHeights[0];
		ScrollingLabel streetLabel = new ScrollingLabel(new StringBuffer().append(" ").append((row).description).toString());
		Widget streetWidget = streetLabel;
		int i1 = i;
		int k = y;
		int l;
		// Without incidents, the street text also takes the icon column's width.
		if (row.incidents == null || row.incidents.length <= 0) {
			l = super.itemHeights[1] + super.itemHeights[2];
		} else {
			l = super.itemHeights[1];
		}
		streetWidget.setBounds(i1, k, l, super.rowHeight);
		streetLabel.alignment = 3;
		items[3] = streetLabel;
		i += super.itemHeights[1];
		Image image = null;
		Image image1 = Icons.imageFor(row.incidents, true);
		if (image1 != null) {
			image = image1;
		}
		ScrollingLabel iconLabel;
      if (image != null) {
			iconLabel = new ScrollingLabel(image);
		} else {
			ScrollingLabel emptyLabel = new ScrollingLabel("");
			iconLabel = emptyLabel;
		}
		iconLabel.setBounds(i, y, super.itemHeights[2], super.rowHeight);
		iconLabel.alignment = 2;
		items[1] = iconLabel;
		int j1 = 0;
		if (row.incidents != null) {
			j1 = row.incidents.length;
		}        
		// The count text is empty when the row has no incidents.
		ScrollingLabel countLabel = new ScrollingLabel(j1 <= 0 ? "" : new StringBuffer().append("").append(j1).toString(), super.itemHeights[2]);
		countLabel.setBounds(i, y, super.itemHeights[2], super.rowHeight);
		countLabel.alignment = 2;
		if (Icons.severityOf(row.incidents) == 1) {
			countLabel.disabledTextColor = 16777215;
		}
		items[2] = countLabel;
		i += super.itemHeights[2];
		ScrollingLabel delayItem = buildDelayItem(row);
		delayItem.setBounds(i, y, super.itemHeights[3], super.rowHeight);
		delayItem.alignment = 2;
		items[4] = delayItem;
		return items;
	}

	private ScrollingLabel buildDelayItem(IncidentInfo row) {
 		int i = row.maxDelay;
	        int j = row.delay;
	        ScrollingLabel label;
         	int k;
	        // A negative delay shows unknownText, with the incidents' colour as background.
	        if (j < 0) {
	        	label = new ScrollingLabel(unknownText);
	        	k = Icons.colorOf(row.incidents);
	        } else {
	        	ScrollingLabel delayLabel = new ScrollingLabel(DistanceFormat.formatDelay(j, false));
			label = delayLabel;
	        	if (i > 0) {
	        		// quarter of the maximum delay per colour step, at least 1
	        		int l = Math.max(1, i >> 2);
	            		// With maxDelay 600 and delay 450, the step is 150 and the index is 3,
	            		// capped at the last colour.
	            		k = Icons.delayColors[java.lang.Math.min(Icons.delayColors.length - 1, j / l)];
			} else {
	        		// When maxDelay is not positive, the label keeps its default background.
	        		return delayLabel;
			}
		}
	        label.backgroundColor = k;
		return label;
	}

	public final void keyPressed(int keycode) {
		super.keyPressed(keycode);
        	// After the superclass has handled the key, non-digit keys with game action 1 or 6 (UP
        	// or DOWN) move scrolling to the newly selected row's street label. selectedRow must
        	// already have been set by resume.
        	if ((keycode < 48 || keycode > 57) && (((GameCanvas)this).getGameAction(keycode) == 1 || ((GameCanvas) this).getGameAction(keycode) == 6)) {
			ScrollingLabel row = (ScrollingLabel) super.itemList.getChild(super.selectedIndex * 5 + 3);
			if (row != selectedRow) {
				selectedRow.stopScrolling();
				selectedRow = row;
				selectedRow.startScrolling();
			}
		}
	}

	/** Stops the list when the driver leaves it. */
	public final void releaseList() {
		stop();
	}

	public final void stop() {
		if (selectedRow != null) {
			selectedRow.stopScrolling();
		}
		super.stop();
	}

	public final void resume() {
		// Starts scrolling the selected row's street label. With no rows this is skipped, since
		// itemList is only created when rows exist.
		if (axes != null && axes.length > 0) {
			selectedRow = (ScrollingLabel) super.itemList.getChild(super.selectedIndex * 5 + 3);
			selectedRow.startScrolling();
		}
		super.resume();
	}
}
