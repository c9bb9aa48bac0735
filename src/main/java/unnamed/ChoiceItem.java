/*
 * A callout item with a label and a list of values; add stores nothing and only hands each value,
 * with this item, to the painter when one is set.
 */
package unnamed;

import java.util.Vector;

public final class ChoiceItem extends CalloutItem implements Collector {
   private OverlayPainter listener;
   public String label;
   public Vector items;
   public boolean expanded = false;

   public ChoiceItem(String label, byte kind, Vector values, OverlayPainter listener) {
      this.label = label;
      this.values = values;
      this.listener = listener;
   }

   public final void add(Object value) {
      if (this.listener != null) {
         this.listener.paintLayer(value, this);
      }

   }
}
