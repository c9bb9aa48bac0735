package unnamed;

public final class Viewport {

    //#region constants
    // constants
    public static int defaultWidth = 100;
    public static int defaultHeight = 100;
    //#endregion

    //#region fields
    // fields
    public int width = 8;
    public int height = 12;
    public int x;
    public int y;
    public boolean dirty = true;
    //#endregion

    //#region setters
    // setters
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Set even when the size is unchanged, so every call forces a redraw.
        this.dirty = true;
    }
    //#endregion

}
