/*
 * Base for UI elements: bounds, enabled, visible and active flags, a layer, and a link to a
 * containing ContainerWidget. Repainting, screen lookup, focus and key-index lookup all climb
 * through parent. setBounds repaints through the parent, while setBoundsQuiet and the single-field
 * setters change bounds silently. Subclasses must implement paint and may override handlesKey and
 * handlesPointer, which return false here.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
	// bounds
	
	public int x, y,
		width, height,
		depth;
	
	// attributes
	
	public boolean enabled=true,
		visible=true,
		active=true;
	
	public ContainerWidget parent;		// containing panel
	
	public int layer=4;
	
	public abstract void paint(Graphics g);
	
	// ******* manage components *******************************************************************************
	
	public void setLayer(int newLayer) {
		layer=newLayer;
	}
	
	/**
	 * A detached widget returns null; otherwise the request passes up the parent chain.
	 */
	public GameCanvas getScreen() {
		if (parent==null)
			return null;
		
		return parent.getScreen();		// bubble up
	}
	
	// ******* manage fields *******************************************************************************
	
	public void setBounds(int x, int y, int width, int height) {
		this.x=x;
		this.y=y;
		
		this.width=width;
		this.height=height;
		
		// Only the new bounds are repainted; the area the widget left is not.
		if (parent!=null)
			parent.repaintRegion(x, y, width, height);
	}
	
	public final void setBoundsQuiet(int x, int y, int width, int height) {
		this.x=x;
		this.y=y;
		
		this.width=width;
		this.height=height;
	}
	
	// bounds and layer as the composite rows (ItemScreen) read and set them; no repaint, like setBoundsQuiet
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getLayer() {
		return layer;
	}
	
	public void setX(int x) {
		this.x=x;
	}
	
	public void setY(int y) {
		this.y=y;
	}
	
	public void setWidth(int width) {
		this.width=width;
	}
	
	public void setHeight(int height) {
		this.height=height;
	}
	
	public void setPosition(int x, int y) {
		this.x=x;
		this.y=y;
	}
	
	public final void setVisible(boolean visible) {
		// Repaints only on an actual change.
		if (this.visible!=visible) {
			this.visible=visible;
			
			repaint2();
		}
	}
	
	public final void setEnabled(boolean enabled) {
		if (this.enabled!=enabled) {
			this.enabled=enabled;
			
			// Disabling repaints the whole parent, because repaint2 on a disabled widget returns
			// without doing anything; enabling repaints just its own region.
			if (parent!=null && !this.enabled)
				parent.repaint2();
			else repaint2();
		}
	}
	
	/**
	 * No-op without a parent or while disabled; visibility is not checked here.
	 */
	public void repaint2() {
		if (parent==null || !this.enabled)
			return;
		
		parent.repaintRegion(this.x, this.y, this.width, this.height);
	}
	
	public final void requestFocus() {
		// Only a widget that is active, enabled and visible can take focus; it is selected in its
		// parent, then the parent asks for focus if it lacks it.
		if (this.parent==null || !isShown2())
			return;
		
		parent.selectChild(this);
		
		if (!parent.hasFocus())
			parent.requestFocus();		// bubble up
	}
	
	// ******* show / hide *******************************************************************************
	
	public void onShow() {
		repaint2();
	}
	
	public void onHide() {
		repaint2();
	}
	
	// ******* inspect *******************************************************************************
	
	public boolean isShown2() {
		return (active && enabled && visible);
	}
	
	public boolean hasFocus() {
		// Focus requires the whole parent chain to be focused; with this implementation a widget
		// without a parent reports false.
		return (parent!=null && parent.hasFocus() && parent.getSelectedChild()==this);
	}
	
	public boolean handlesKey(int keyCode) {
		return false;
	}
	
	public boolean handlesPointer(int index) {
		return false;
	}
		
	public int indexOf2(int keyCode) {
		// Otherwise the lookup is passed to the parent's indexOf.
		if (parent==null) // a panel of the screen's own (the side panel) reads the screen's keys
			return this instanceof ContainerWidget ? ((ContainerWidget) this).indexOf(keyCode) : -1;
		
		return parent.indexOf(keyCode);
	}
	
}
