package unnamed;

import javax.microedition.lcdui.Image;

public final class RowLayout {
	public int cursorX=5,
		cursorY=0;
	private int rowHeight=0;
	private BasePanel panel=null;
	
	// ******* create component *******************************************************************************
	
	public RowLayout(IncidentScreen screen, int startY, BasePanel panel) {
		cursorY=startY;
		this.panel=panel;
	}
	
	// ******* manage fields *******************************************************************************
	
	public final Label addText(String str, int fontID, boolean wrap) {
		Label text=null;
		int width=wrap? panel.width-cursorX-5 : 0;
		
		if (wrap)
			text=new Label(str, width);
		else
			text=new Label(str);
		text.setLayer(fontID);
		place(text);
		return text;
	}
	
	public final Label addColumn(String str, int fontID, byte alignment, int width) {
		Label text=null;
		
		text=new Label(str, width);
		text.setLayer(fontID);
		text.alignment=alignment;
		text.x=5;	// left column
		text.y=cursorY;
		
		rowHeight=Math.max(rowHeight, text.height);
		panel.addChild(text);
		return text;
	}
	
	public final Label addImage(Image icon) {
		Label entry=new Label(icon);	// wrap image in label
		
		place(entry);
		return entry;
	}
	
	private void place(Label entry) {
		entry.x=cursorX;
		entry.y=cursorY;
		
		cursorX+=entry.width;
		rowHeight=Math.max(rowHeight, entry.height);
		panel.addChild(entry);
	}
	
	public final void addItem(Label item) {	// assume position already set
		panel.addChild(item);
	}
	
	// ******* rows *******************************************************************************
	
	public final void newRow() {
		cursorX=5;
		cursorY+=rowHeight;
		rowHeight=0;
	}
	
	public final void skipSpace(int height) {
		cursorY+=height;
	}
}
