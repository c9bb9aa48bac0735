/*
 * Builds and drives a scrollable details view for one incident: a two-line header (title with
 * timestamp, then the "As of" time), then a clipped content box holding a scrolling panel whose
 * rows RowLayout places, plus two scroll indicator sprites. showIncident must run before
 * paintContent or keyPressed, since both use the panel and sprites it creates. On each paint,
 * paintContent enables the indicators from canScrollUp and canScrollDown. keyPressed moves
 * scrollOffset by 20 pixels per UP or DOWN game action and copies it into scrollPanel, while the
 * back key is reported to the listener instead.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IncidentScreen extends GameCanvas {
	private Image markerImage;
	private Image thumbImage;
	private Image pinImage;
	private Image noSpeedImage;
	private Image bandImage;
	private Image directionImage;
	
	private ContainerWidget scrollPanel;
	private ContainerWidget contentBox;
	/**
	 * Set to layout.cursorY once all rows are placed, and compared with scrollPanel.height to
	 * decide whether scrolling is possible.
	 */
	private int contentHeight2;				// height of the laid-out content
	/**
	 * Pixels scrolled from the top; keyPressed keeps it within 0 to
	 * contentHeight2-scrollPanel.height and mirrors it into scrollPanel.scrollOffset.
	 */
	private int scrollOffset;
	
	/**
	 * Top and bottom scroll indicators, enabled or disabled on every paint.
	 */
	private ScrollingLabel markerSprite=null, thumbSprite=null;
	
	/**
	 * Read only while showIncident builds the header, so changing it afterwards does not recolour
	 * labels that already exist.
	 */
	public boolean nightMode=false;
	
	// ******* create screen *******************************************************************************
	
	public IncidentScreen() {
		super(false, false);
		
		// Only the fixed icons are loaded here; directionImage is loaded in showIncident because
		// it depends on the incident's trend.
		markerImage =ImageCache.loadResource(Config.resources.markerIcon);
		thumbImage =ImageCache.loadResource(Config.resources.thumbIcon);
		pinImage =ImageCache.loadResource(Config.resources.pinIcon);
		noSpeedImage =ImageCache.loadResource(Config.resources.noSpeedIcon);
		bandImage =ImageCache.loadResource(Config.resources.bandIcon);
	}
	
	// ******* details panel *******************************************************************************
	
	public final void showIncident(IncidentInfo incident) {
		final String asOfPrefix = "(As of ";
		final String delayText = "Delay: ";
		final String travelTimeText = "Travel Time: ";
		final String slowestSpeedText = "Slowest Speed: ";
		final String avgSpeedText = "Avg Speed";
		final String nearPrefix = "Near ";
		final String roadText = "Road";
		final String laneSuffix = " lane";
		final String lanesSuffix = " lanes";
		final String closedSuffix = " closed";
		
		IncidentInfo info=incident;
		// Header labels and the content box are all added to the base screen's softKeyLayer.
		ContainerWidget outerPanel=super.softKeyLayer;
		
		super.drawBackground=true;
		
		// title bar
		
		ScrollingLabel titleLabel=new ScrollingLabel(info.title+" - "+DistanceFormat.formatTimestamp(info.timestamp), Config.settings.bodyFont, getWidth());
		titleLabel.alignment=2;
		titleLabel.disabledTextColor=0xffffff;		// text
		titleLabel.backgroundColor=nightMode? 0x0077ce : 0x000055;
		outerPanel.addChild(titleLabel);
		
		// offsetY accumulates header heights so the content box starts right below them and fills
		// the remaining outerPanel height.
		int offsetY=titleLabel.height;
		
		ScrollingLabel timeLabel=new ScrollingLabel(asOfPrefix+DistanceFormat.formatClock(info.updatedAt)+")", super.getWidth());
		timeLabel.alignment=2;
		timeLabel.disabledTextColor=0xffffff;		// text
		timeLabel.setLayer(Config.settings.bodyFont);
		timeLabel.y=offsetY;
		timeLabel.backgroundColor=nightMode? 0x0077ce : 0x000055;
		outerPanel.addChild(timeLabel);
		
		offsetY+=timeLabel.height;
		
		// create parent container for the scroller & markers (clip bounds)
		
		contentBox=new ContainerWidget();
		// contentBox acts as the clip area; only scrollPanel inside it moves, so the indicators
		// added beside it stay fixed.
		contentBox.setBounds(0,offsetY, getWidth(),outerPanel.height-offsetY);
		contentBox.backColor=Config.settings.backColor;
		outerPanel.addChild(contentBox);
		
		// create child scroller to hold the content
		
		scrollPanel=new ContainerWidget();
		//make scrollPanel the size of the contentBox
		scrollPanel.setBounds(0,0, getWidth(),outerPanel.height-offsetY);
		
		// create marker components
		
		markerSprite=new ScrollingLabel(markerImage);
		// Both indicators sit at the right edge of the panel, one at the top and one at the
		// bottom.
		markerSprite.x=scrollPanel.width-markerSprite.width;
		markerSprite.y=0;
		
		thumbSprite=new ScrollingLabel(thumbImage);
		thumbSprite.x=scrollPanel.width-markerSprite.width;
		thumbSprite.y=scrollPanel.height-thumbSprite.height;	// initialize to bottom
		
		RowLayout layout;
		// Layout starts at y 0 inside scrollPanel, so the final cursorY equals the total content
		// height.
		layout=new RowLayout(this, 0, scrollPanel);
		
		layout.addText(delayText, Config.settings.bodyFont, false);
		layout.addText(DistanceFormat.formatDuration(info.delay, false), Config.settings.bodyFont, false);
		layout.newRow();
		layout.addText(travelTimeText, Config.settings.bodyFont, false);
		layout.addText(DistanceFormat.formatDuration(info.travelTime, false), Config.settings.bodyFont, false);
		layout.newRow();
		layout.addText(slowestSpeedText, Config.settings.bodyFont, false);
		layout.addText(DistanceFormat.formatMeasure(info.slowestSpeed, true), Config.settings.bodyFont, false);
		layout.newRow();
		layout.skipSpace(5);
		
		// avg speed chart
		
		Image pinSprite=null;
		int pinX=0;
		ScrollingLabel avgSpeedLabel;
		// The pin image width serves both as the column width for the scale labels and as the span
		// the band slides across.
		int pinOffsetX=pinImage.getWidth();
		// Vertical offset that centres the pin within the band's height.
		int pinOffsetY=(bandImage.getHeight()-pinImage.getHeight())>>1;
		
		// The chart scale needs a non-negative average and a positive length; the length check
		// also keeps the division below from dividing by zero.
		if (info.avgSpeed>=0 && info.length>0) {
			layout.addColumn(DistanceFormat.formatMeasure(0, true), Config.settings.bodyFont, (byte)0, pinOffsetX);
			layout.addColumn(DistanceFormat.formatMeasure(info.length, true), Config.settings.bodyFont, (byte)1, pinOffsetX);
			layout.newRow();
			
			pinSprite=pinImage;
			// Example: span 200, band width 40, avgSpeed 30, length 60 gives (200-40)*30/60 = 80.
			pinX=((pinOffsetX-bandImage.getWidth())*info.avgSpeed)/info.length;	// linear scale
		}
		else {
			pinSprite=noSpeedImage;
			// Without speed data the band is centred instead: (200-40)>>1 = 80.
			pinX=(pinOffsetX-bandImage.getWidth())>>1;		// centre the band
		}
		
		layout.skipSpace(pinOffsetY);
		layout.addImage(pinSprite);
		
		// band
		
		ScrollingLabel bandSprite=new ScrollingLabel(bandImage);
		// Adds the layout's 5-pixel left margin so the band lines up with the pin, which place()
		// put at cursorX 5.
		pinX+=5;
		bandSprite.x=pinX;
		// addImage did not advance cursorY, so cursorY is still the pin's top; moving up by
		// pinOffsetY centres band and pin on the same line.
		bandSprite.y=layout.cursorY-pinOffsetY;
		layout.addItem(bandSprite);
		
		// trend
		
		if (info.trend!=0) {
			int arrowX;
			
			if (info.trend>0) {
				directionImage=ImageCache.loadResource(Config.resources.arrowUpIcon);
				arrowX=pinX-directionImage.getWidth()-2;
			}
			else {
				directionImage=ImageCache.loadResource(Config.resources.arrowDownIcon);
				arrowX=(pinX+bandImage.getWidth()+2);
			}
			
			// Centres the arrow vertically on the pin image rather than on the band.
			int arrowY=(pinSprite.getHeight()-directionImage.getHeight())>>1;
			
			ScrollingLabel arrowLabel=new ScrollingLabel(directionImage);
			arrowLabel.y=layout.cursorY+arrowY;
			arrowLabel.x=arrowX;
			layout.addItem(arrowLabel);
		}
		
		// Text
		
		avgSpeedLabel=new ScrollingLabel(DistanceFormat.formatMeasure(info.avgSpeed, false), bandImage.getWidth()-2);
		avgSpeedLabel.setLayer(Config.settings.bodyFont);
		avgSpeedLabel.alignment=2;
		
		avgSpeedLabel.setBounds(bandSprite.x+1, bandSprite.y+1, bandSprite.width-2, bandSprite.height-2);
		avgSpeedLabel.alignment=2;
		
		layout.addItem(avgSpeedLabel);
		
		// Title
		
		layout.skipSpace((bandSprite.height+pinSprite.getHeight())>>1);
		layout.addColumn(avgSpeedText, Config.settings.bodyFont, (byte)2, pinOffsetX);
		layout.newRow();
		
		// lane segment listing
		
		layout.skipSpace(5);
		
		int i;
		
		// Each point gets an icon, an optional "Near road" row, its description, and an optional
		// closure row.
		if (info.points!=null) {
			for (i=0; i<info.points.length; ++i) {
				if (i>0) {
					layout.skipSpace(2);
				}
				
				TrafficEvent point=info.points[i];
				String road=point.roadName;
				layout.addImage(Icons.iconFor(point.flags, false));
				// Records x just after the icon so the later text rows of this point are indented
				// to line up with the first.
				int xx=layout.cursorX;
				if (road!=null && road.length()>0) {
					layout.addText(nearPrefix+road, Config.settings.bodyFont, true);
					layout.newRow();
					layout.cursorX=xx;
				}
				layout.addText(point.description, Config.settings.bodyFont, true);
				
				layout.newRow();
				// Subtype above 99 reads "Road closed"; otherwise the lane count, e.g. 1 gives "1
				// lane closed" and 3 gives "3 lanes closed".
				if (point.subtype>0) {
					StringBuffer closeText=new StringBuffer();
					
					if (point.subtype>99)	// Road Closed
						closeText.append(roadText);
					else {					// Lane Closed
						closeText.append(""+point.subtype);
						if (point.subtype>1)
							closeText.append(lanesSuffix);
						else
							closeText.append(laneSuffix);
					}
					closeText.append(closedSuffix);
					
					layout.cursorX=xx;	// reset
					layout.addText(closeText.toString(), Config.settings.bodyFont, true);
					layout.newRow();
				}
			}
		}
		
		// Children are attached only after layout has filled scrollPanel.
		contentBox.addChild(scrollPanel);
		contentBox.addChild(markerSprite);
		contentBox.addChild(thumbSprite);
		
		// setup
		
		contentHeight2=layout.cursorY;
		// Each call to showIncident starts scrolled to the top.
		scrollOffset=0;		// start at top
	}
	
	// ******* paint screen *******************************************************************************
	
	public final void paintContent(Graphics g) {
		boolean val;
		
		// show scroll markers
		
		val=canScrollUp();
		// setEnabled repaints only when the state actually changes, so calling this on every paint
		// is cheap when nothing moved.
		markerSprite.setEnabled(val);
		val=canScrollDown();
		thumbSprite.setEnabled(val);
		
		super.paintContent(g);
	}
	
	private boolean canScrollUp() {
		// Both checks need content at least as tall as the panel. Example: content 300 and panel
		// 200 allow down-scrolling while scrollOffset is below 100, and up-scrolling while it is
		// above 0.
		return (contentHeight2>=scrollPanel.height && scrollOffset>0);
	}
	
	private boolean canScrollDown() {
		return (contentHeight2>=scrollPanel.height && (contentHeight2-scrollPanel.height)>scrollOffset);
	}
	
	// ******* process user input *******************************************************************************
	
	public final void keyPressed(int keycode) {
		// check universal keys
		
		if (keycode==Config.settings.backKeyCode) {
			// The back key is handled first and never reaches the base class or the scroll logic.
			super.listener.onRecord(this, -116);
			return;
		}
		
		int action=-1;
		// Only negative key codes are mapped to game actions; any other code leaves action at -1,
		// which no case matches.
		if (keycode<0)
			action=getGameAction(keycode);
		
		// The base class sees the key before scrolling, and its locked flag then decides whether
		// scrolling happens.
		super.keyPressed(keycode);
		
		if (!super.locked)
		switch (action) {
			case Canvas.UP:
				if (!canScrollUp())
					return;
				
				// Example: scrollOffset 10 becomes max(-10, 0) = 0.
				scrollOffset=Math.max(scrollOffset-20, 0);
				scrollPanel.scrollOffset=scrollOffset;
				scrollPanel.repaint2();
				
				break;
				
			case Canvas.DOWN:
				if (!canScrollDown())
					return;
				// Example: content 300, panel 200, offset 90 becomes min(110, 100) = 100.
				scrollOffset=Math.min(scrollOffset+20, contentHeight2-scrollPanel.height);
				scrollPanel.scrollOffset=scrollOffset;
				scrollPanel.repaint2();
				
				break;
				
			default:
				break;
		}
	}
	
}
