/*
 * Passes each added value to its painter callback, with itself, only when a callback is set and
 * values holds at least two entries; size always reports zero.
 */
package unnamed;

public final class IconShape implements Collector {

    public int[] values;
   	public int priority = 3;
   	public OverlayPainter callback;
   	public int index = 0;
    public int count = 0;

	public IconShape(OverlayPainter callback, int index) {
		this.callback = callback;
		this.index = index;
	}

      public final void add(Object value) {
		if (callback == null) {
			return;
		}

		if (values == null || values.length < 2) {
			return;
		}

		callback.paintIcon(value, this);
	}

      public final int size() {
        return 0;
    }
}
