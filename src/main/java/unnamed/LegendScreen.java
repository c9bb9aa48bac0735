/*
 * Builds a centred, fixed-size traffic legend dialog once, in the constructor: a title, a left
 * column pairing three incident icons with their names, a right column stacking three speed icons
 * with their thresholds, and an OK button. Keys go first to the selected child, and every key is
 * then consumed, so nothing passes through the dialog. Any action hides the dialog. Painting
 * shifts the graphics origin to the dialog, so children are placed in coordinates relative to its
 * top-left corner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LegendScreen extends CommandSpec {
	public int titleStyle, bodyStyle;
	/** Inset of the content inside the frame, and the left and right frame edges the OK button fits between. */
	private int padding = cornerSize;
	/**
	 * Frame edge images; only their widths are used here, to size the OK button.
	 */
	private Image frameImage = leftEdge, iconImage = rightEdge;
	
	public LegendScreen() {
		// Both styles must be set before layoutLegend runs, since it reads them for every text
		// label's layer and line height.
		this.titleStyle = 5;
		this.bodyStyle = 7;
		this.enabled = false;
		layoutLegend();
	}

	/**
	 * Places every child at absolute coordinates inside the dialog, adding to y row by row, then
	 * sizes and centres the dialog from the final y; for example, screen width 240 and dialog
	 * width 200 give x = (240 - 200) >> 1 = 20.
	 */
	private void layoutLegend() {
		String title = "Traffic Legend";
		String speedTitle = "Incidents";
		String incidentTitle = "Speed";
		String incidentMinor = "Minor";
		String incidentMajor = "Moderate";
		String incidentCritical = "Severe";
		int y;
		this.width = Config.settings.dialogWidth;
		this.x = (Config.settings.screenWidth - this.width) >> 1;
		y = this.padding;
		ScrollingLabel titleLabel = new ScrollingLabel(title);
		titleLabel.setLayer(this.titleStyle);
		titleLabel.setBounds(this.padding, y, this.width - this.padding * 2, Config.getFont(this.titleStyle).lineHeight + 8);
		titleLabel.alignment = 2;
		addChild(titleLabel);
		y += titleLabel.height;
		
		ScrollingLabel headerSpeed = new ScrollingLabel(speedTitle);
		headerSpeed.setLayer(this.bodyStyle);
		// The left header takes two thirds of the inner width and the right header takes the rest;
		// with width 200 and padding 10 the inner width is 180, split into 120 and 60.
		headerSpeed.setBounds(this.padding, y, (this.width - this.padding * 2) * 2 / 3, Config.getFont(this.bodyStyle).lineHeight);
		headerSpeed.alignment = 2;
		addChild(headerSpeed);
		
		ScrollingLabel headerIncident = new ScrollingLabel(incidentTitle);
		headerIncident.setLayer(this.bodyStyle);
		headerIncident.setBounds(headerSpeed.x + headerSpeed.width, y, this.width - headerSpeed.width - this.padding * 2, Config.getFont(this.bodyStyle).lineHeight);
		headerIncident.alignment = 2;
		addChild(headerIncident);
		
		y += headerSpeed.height;
		y += 2;
		
		// The speed icons stack with no gap in the right column, fast on top, starting at the y of
		// the first incident row.
		ScrollingLabel speedRange3 = new ScrollingLabel(ImageCache.getIcon(Config.resources.speedFastIcon));
		speedRange3.x = headerIncident.x;
		speedRange3.y = y;
		addChild(speedRange3);
		
		ScrollingLabel speedRange2 = new ScrollingLabel(ImageCache.getIcon(Config.resources.speedMediumIcon));
		speedRange2.x = headerIncident.x;
		speedRange2.y = y + speedRange3.height;
		addChild(speedRange2);
		
		ScrollingLabel speedRange1 = new ScrollingLabel(ImageCache.getIcon(Config.resources.speedSlowIcon));
		speedRange1.x = headerIncident.x;
		speedRange1.y = y + speedRange3.height + speedRange2.height;
		addChild(speedRange1);
		
		ScrollingLabel incidentLow = new ScrollingLabel(ImageCache.getIcon(Config.resources.incidentMinorIcon));
		incidentLow.x = this.padding + 2;
		incidentLow.y = y;
		addChild(incidentLow);
		
		ScrollingLabel labelLow = new ScrollingLabel(incidentMinor);
		labelLow.setLayer(this.bodyStyle);
		labelLow.x = incidentLow.x + incidentLow.width + 2;
		// Centres the label on its icon: a 20-pixel icon and a 14-pixel label give an offset of
		// (20 - 14) / 2 = 3.
		labelLow.y = incidentLow.y + ((incidentLow.height - labelLow.height) / 2);
		addChild(labelLow);
		
		// Each incident row is one icon high plus a 2-pixel gap; labelMid and labelHigh reuse
		// labelLow's x so the three names line up.
		y += incidentLow.height + 2;
		ScrollingLabel incidentMid = new ScrollingLabel(ImageCache.getIcon(Config.resources.incidentModerateIcon));
		incidentMid.x = this.padding + 2;
		incidentMid.y = y;
		addChild(incidentMid);
		
		ScrollingLabel labelMid = new ScrollingLabel(incidentMajor);
		labelMid.setLayer(this.bodyStyle);
		labelMid.x = labelLow.x;
		labelMid.y = incidentMid.y + ((incidentMid.height - labelMid.height) / 2);
		addChild(labelMid);
		
		y += incidentMid.height + 2;
		ScrollingLabel incidentHigh = new ScrollingLabel(ImageCache.getIcon(Config.resources.incidentSevereIcon));
		incidentHigh.x = this.padding + 2;
		incidentHigh.y = y;
		addChild(incidentHigh);
		
		ScrollingLabel labelHigh = new ScrollingLabel(incidentCritical);
		labelHigh.setLayer(this.bodyStyle);
		labelHigh.x = labelLow.x;
		labelHigh.y = incidentHigh.y + ((incidentHigh.height - labelHigh.height) / 2);
		addChild(labelHigh);
		y += incidentHigh.height;
		
		// The threshold labels take the y of the incident labels, so they follow the spacing of
		// the incident rows rather than the stacked speed icons; all three sit one pixel right of
		// the top speed icon.
		ScrollingLabel speedLabel3 = new ScrollingLabel("55+");
		speedLabel3.setLayer(this.bodyStyle);
		speedLabel3.x = speedRange3.x + speedRange3.width + 1;
		speedLabel3.y = labelLow.y;
		addChild(speedLabel3);
		
		ScrollingLabel speedLabel2 = new ScrollingLabel("35");
		speedLabel2.setLayer(this.bodyStyle);
		speedLabel2.x = speedRange3.x + speedRange3.width + 1;
		speedLabel2.y = labelMid.y;
		addChild(speedLabel2);
		
		ScrollingLabel speedLabel1 = new ScrollingLabel("0");
		speedLabel1.setLayer(this.bodyStyle);
		speedLabel1.x = speedRange3.x + speedRange3.width + 1;
		speedLabel1.y = labelHigh.y;
		addChild(speedLabel1);
		y += 2;
		
		// The OK button spans the dialog width less both frame edge widths and is centred
		// horizontally.
		MenuItem okButton = new MenuItem(UiStrings.commandLabels[27], 27, 0);
		okButton.width = Config.settings.dialogWidth - frameImage.getWidth() - this.iconImage.getWidth();
		okButton.x = (this.width - okButton.width) / 2;
		okButton.y = y;
		addChild(okButton);
		y += okButton.height;
		y += 2;
		// Height is the accumulated y plus the bottom padding, and the dialog is then centred
		// vertically the same way it was centred horizontally.
		this.height = y + this.padding;
		this.y = (Config.settings.screenHeight - this.height) >> 1;
	}
	
	/**
	 * Always returns true. The selected child gets the key first; the clear key and key action 5
	 * are both replayed as the confirm key through this same method.
	 */
	public final boolean handlesKey(int key) {
		Widget selectedItem;
		int keyAction = -1;
		if (selectedIndex >= 0) {
			selectedItem = getItem(selectedIndex);
			if (selectedItem.handlesKey(key)) {
				return true;
			}
		}
		if (key == Config.settings.clearKey) {
			handlesKey(Config.settings.confirmKey);
			return true;
		}
		try {
			// getKeyAction maps the key through indexOf; if that throws, the error is printed and
			// keyAction stays -1, which falls through to the final return.
			keyAction = getKeyAction(key);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// Actions 1 and 6 move the selection back or forward, and repaint only when the move
		// succeeds.
		if (keyAction == 1) {
			if (selectPrevious()) {
				activateSelection();
				return true;
			}
		} else if (keyAction == 6) {
			if (selectNext()) {
				activateSelection();
				return true;
			}
		} else if (keyAction == 5) {
			handlesKey(Config.settings.confirmKey);
			return true;
		}
		return true;
	}

	/** The OK row (MenuItem) closes the legend. */
	public final void onSelectionChanged(int action) {
		onAction(action);
	}

	private Widget getItem(int index) {
		return getChild(index);
	}

	private int getKeyAction(int key) {
		return indexOf(key);
	}

	/** Shows the moved selection. */
	private void activateSelection() {
		refreshIfNeeded();
	}

	private void paintBorder(Graphics graphics) {
		drawBorder(graphics);
	}

	/**
	 * The action value is ignored; any action hides the legend.
	 */
	public final void onAction(int action) {
		goBack();
	}

	/**
	 * Translating back afterwards restores the origin for whatever paints next.
	 */
	public final void paint(Graphics graphics) {
		graphics.translate(this.x, this.y);
		paintBorder(graphics);
		super.paint(graphics);
		graphics.translate(-this.x, -this.y);
	}
	
	public final void onShow2() {
		super.onShow();
	}
	
	public final void goBack() {
		super.hide();
	}
}
