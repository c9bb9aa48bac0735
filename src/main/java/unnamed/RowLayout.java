/*
 * Places labels and images in rows inside a ContainerWidget using a cursor with a 5-pixel left
 * margin. place() advances cursorX and tracks the tallest item in the row, and newRow moves down
 * by that height. addColumn only raises the row height, and addItem touches neither cursor nor row
 * height.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class RowLayout {
	public int cursorX=5,
		cursorY=0;
	/**
	 * Tallest item placed in the current row; newRow adds it to cursorY and clears it.
	 */
	private int rowHeight=0;
	private ContainerWidget panel=null;
	
	// ******* create component *******************************************************************************
	
	public RowLayout(IncidentScreen screen, int startY, ContainerWidget panel) {
		cursorY=startY;
		this.panel=panel;
	}
	
	// ******* manage fields *******************************************************************************
	
	public final ScrollingLabel addText(String str, int fontID, boolean wrap) {
		ScrollingLabel text=null;
		// Wrapped text gets the room left on the row minus a 5-pixel right margin, e.g. panel 240
		// and cursorX 30 give 205.
		int width=wrap? panel.width-cursorX-5 : 0;
		
		if (wrap)
			text=new ScrollingLabel(str, width);
		else
			text=new ScrollingLabel(str);
		text.setLayer(fontID);
		place(text);
		return text;
	}
	
	/**
	 * Columns always start at x 5 and do not advance cursorX, so several columns in one row share
	 * the same span and only their alignment separates them.
	 */
	public final ScrollingLabel addColumn(String str, int fontID, byte alignment, int width) {
		ScrollingLabel text=null;
		
		text=new ScrollingLabel(str, width);
		text.setLayer(fontID);
		text.alignment=alignment;
		text.x=5;	// left column
		text.y=cursorY;
		
		rowHeight=Math.max(rowHeight, text.height);
		panel.addChild(text);
		return text;
	}
	
	public final ScrollingLabel addImage(Image icon) {
		ScrollingLabel entry=new ScrollingLabel(icon);	// wrap image in label
		
		place(entry);
		return entry;
	}
	
	private void place(ScrollingLabel entry) {
		entry.x=cursorX;
		entry.y=cursorY;
		
		cursorX+=entry.width;
		rowHeight=Math.max(rowHeight, entry.height);
		panel.addChild(entry);
	}
	
	/**
	 * Caller must set x and y beforehand; cursor and row height stay as they are.
	 */
	public final void addItem(ScrollingLabel item) {	// assume position already set
		panel.addChild(item);
	}
	
	// ******* rows *******************************************************************************
	
	public final void newRow() {
		cursorX=5;
		cursorY+=rowHeight;
		rowHeight=0;
	}
	
	/**
	 * Moves down without resetting cursorX or rowHeight, so a following newRow still adds the
	 * current row's height.
	 */
	public final void skipSpace(int height) {
		cursorY+=height;
	}
}
