/*
 * Chooses which street-name labels to draw along the active route. deliver starts a pass: it
 * clears every list, records the current, previous and next street names and the route pieces
 * still ahead, and is the only place the provider and the five-slot label cache are reset. accept
 * then gets map items: RouteData is queued as a pending turn and each TreeNode may become a
 * positioned LabelShape unless filtered out or a duplicate. convert adds a label for the next
 * street if one was seen, ranks candidates in the cache and returns those whose vertical bands do
 * not overlap, with the next street first.
 */
package unnamed;

import java.util.Vector;

public final class RouteGuide implements RecordHandler2
{
   /**
    * Ranked candidates kept across convert calls until the next deliver; ordered by compareLabels,
    * with any empty slots at the end.
    */
   private LabelShape[] labelCache = new LabelShape[5];
   
   private Vector labels = new Vector();

   private OverlayPainter provider;
   
   private String currentStreet = null;
   
   private String currentAltName = null;
   
   private String baseName = null;
   
   private String nextStreet = null;
   
   private String nextAltStreet = null;
   
   private String previousStreet = null;
   
   private boolean active = true;
   
   /**
    * Route pieces used to place labels and detect duplicates; filled by deliver, then replaced by
    * the matching pending turns on the first label of a pass.
    */
   private Vector segments = new Vector();
   
   private Vector pendingTurns = new Vector();
   
   /**
    * TreeNodes whose label names the next street, in arrival order; only the first one is used to
    * place a fallback label.
    */
   private Vector turnEvents = new Vector();
   
   private boolean finalized = false;
   
   /**
    * Checked in array order, so "south bond " is tried before "south " and "s "; only the first
    * match is removed.
    */
   public static final String[] DIRECTION_PREFIXES = { 
         "south bond ", "north bond ", "east bond ", "west bond ", 
         "south ", "north ", "east ", "west ", 
         "s ", "n ", "e ", "w " };
   public static final String[] DIRECTION_SUFFIXES = { " s", " n", " w", " e" };
   
   /**
    * Removes one leading and one trailing direction word, matched case-insensitively against the
    * original string. "N 5th St E" becomes "5th St": the prefix "n " is found first, then the
    * suffix " e". Null returns null.
    */
   private static String stripDirection(String street)
   {
      if (street == null)
         return null;
      String lowercase = street.toLowerCase();
      String result = street;
      
      for (int i = 0; i < DIRECTION_PREFIXES.length; i++)
      {
         if (lowercase.startsWith(DIRECTION_PREFIXES[i]))
         {
            result = result.substring(DIRECTION_PREFIXES[i].length());
            break;
         }
      }
      
      for (int i = 0; i < DIRECTION_SUFFIXES.length; i++)
      {
         if (lowercase.endsWith(DIRECTION_SUFFIXES[i]))
         {
            result = result.substring(0, result.length() - DIRECTION_SUFFIXES[i].length());
            break;
         }
      }
      
      return result;
   }
   
   /**
    * Resets all per-pass state and, when r is ready with a source and route, reads street names
    * from the satellite at index r.retries. active stays false for an unusable r, so later labels
    * skip route-based checks and are placed at the middle point.
    */
   public final void deliver(NavState r, OverlayPainter provider)
   {
      this.segments.removeAllElements();
      this.pendingTurns.removeAllElements();
      this.labels.removeAllElements();
      this.turnEvents.removeAllElements();
      this.provider = provider;
      this.currentStreet = null;
      this.currentAltName = null;
      this.baseName = null;
      this.nextStreet = null;
      this.nextAltStreet = null;
      this.previousStreet = null;
      this.finalized = false;
      this.active = false;
      
      if (r == null || !r.ready || r.source == null || r.route == null)
         ;
      else
      {
         this.currentStreet = r.source.getSatellite(r.retries).name;
         this.baseName = stripDirection(this.currentStreet);
         this.currentAltName = r.source.getSatellite(r.retries).altName;
         
         // Scans later satellites for the first one with a part whose flags are neither 1 nor 3;
         // its names become the next street. With retries 2 and 6 satellites, indices 3, 4 and 5
         // are checked before giving up.
         if (r.retries >= 0 && r.retries + 1 < r.source.getSatelliteCount())
         {
            int stops = 1;
            Item x = r.source.getSatellite(r.retries + 1);
            while (x != null)
            {
               int pathIndex = 0;
               RouteData path;
               while (x.parts != null && pathIndex < x.parts.length)
               {
                  path = x.parts[pathIndex];
                  if(path.flags != 3 && path.flags != 1)
                     break;
                  ++pathIndex;
               }
               if (x.parts != null && pathIndex != x.parts.length)
               {
                  this.nextStreet = x.name;
                  this.nextAltStreet = x.altName;
                  break;
               }
               if (r.retries + stops + 1 >= r.source.getSatelliteCount())
                  break;
               x = r.source.getSatellite(r.retries + stops + 1);
               ++stops;
            }
         }
         
         // Keeps only the parts of the current satellite from r.route onward; if r.route is not
         // among them, nothing is added.
         if (r.retries >= 0 && r.retries < r.source.getSatelliteCount())
         {
            Item x = r.source.getSatellite(r.retries);
            if (x != null && x.parts != null)
            {
               int pathIndex = 0;
               while (pathIndex < x.parts.length && x.parts[pathIndex] != r.route)
                  ++pathIndex;
               
               while (pathIndex < x.parts.length)
               {
                  this.segments.addElement(x.parts[pathIndex]);
                  ++pathIndex;
               }
            }
            
            // For a type-0 satellite the following satellite's name becomes the previous street,
            // all its parts are added too, and any next street found above is discarded.
            if (x.type == 0)
            {
               if(r.retries + 1 < r.source.getSatelliteCount())
               {
                  x = r.source.getSatellite(r.retries + 1);
                  this.previousStreet = x.name;
                  final Item currentSatellite = x;
                  if (currentSatellite != null && currentSatellite.parts != null)
                  {
                     int pathIndex = 0;
                     while (pathIndex < currentSatellite.parts.length)
                     {
                        this.segments.addElement(currentSatellite.parts[pathIndex]);
                        ++pathIndex;
                     }
                  }
               }
               this.nextStreet = null;
               this.nextAltStreet = null;
            }
         }
         
         this.active = true;
      }
      
      for (int i = 0; i < 5; i++)
         labelCache[i] = null;
   }
   
   /**
    * The pending next-street label must be added before fillLabels, since fillLabels empties
    * labels and refills it from the cache. If the top label names the next street, every other
    * label is dropped.
    */
   public final Vector convert(Object unused, OverlayPainter provider)
   {
      this.addPendingLabel();
      this.fillLabels(labels, provider, unused);
      
      if(labels.size() > 0)
      {
         final LabelShape first = (LabelShape) labels.elementAt(0);
         if (first.labelText.equalsIgnoreCase(nextStreet) || first.labelText.equalsIgnoreCase(nextAltStreet))
         {
            labels.removeAllElements();
            labels.addElement(first);
         }
      }
      
      return labels;
   }
   
   /**
    * If a next-street node was seen, either finds an existing label for it (renaming an
    * alternate-name match to the main name) or builds one from the first such node.
    */
   private void addPendingLabel()
   {
      if (turnEvents.size() > 0)
      {
         boolean alreadyIn = false;
         int index = 0;
         while (index < labels.size())
         {
            final LabelShape label = (LabelShape) labels.elementAt(index);
            if (label.labelText.equals(nextStreet))
            {
               alreadyIn = true;
               break;
            }
            if (label.labelText.equalsIgnoreCase(nextAltStreet))
            {
               label.labelText = nextStreet;
               label.iconPath = stripDirection(nextStreet);
               alreadyIn = true;
               break;
            }
            ++index;
         }
         if (!alreadyIn)
         {
            TreeNode turn = (TreeNode) turnEvents.elementAt(0);
            int zoomLevel = MapDataLoader.getInstance().zoomLevel;
            LabelShape render = new LabelShape(nextStreet, stripDirection(nextStreet), provider, zoomLevel);
            // Places the label halfway between the node's middle point and the one before it; with
            // 4 points that is between points 2 and 1.
            int[] base = (int[]) turn.children.elementAt(turn.children.size() / 2);
            int[] nudge;
            if(turn.children.size() / 2 == 0)
               nudge = (int[]) turn.children.elementAt(turn.children.size() / 2 + 1);
            else
               nudge = (int[]) turn.children.elementAt(turn.children.size() / 2 - 1);
            
            render.transformPoints(new int[] { (base[0] + nudge[0]) / 2, (base[1] + nudge[1]) / 2 });
            labels.addElement(render);
         }
      }
   }
   
   /**
    * A label is a duplicate if, on an active route, it matches the current street's stripped name
    * or alternate name or a segment's low or high label, or, in any case, its stripped name
    * matches an already placed label.
    */
   private boolean isDuplicate(String raw, String base)
   {
      if (active)
      {
         if (base.equals(baseName) || raw.equalsIgnoreCase(currentAltName))
            return true;
         
         int i = 0;
         while (i < segments.size())
         {
            RouteData s = (RouteData) segments.elementAt(i);
            if (raw.equals(s.lowLabel) || raw.equals(s.highLabel))
               return true;
            ++i;
         }
      }

      for (int i = 0; labels != null && i < labels.size(); ++i)
         if (base.equals(((LabelShape) labels.elementAt(i)).iconPath))
            return true;
      return false;
   }
   
   public final void accept(Object o)
   {
      if (o instanceof TreeNode)
      {
         TreeNode node = (TreeNode) o;
         this.addLabel(node);
      }
      else if (o instanceof RouteData)
         pendingTurns.addElement(o);
   }
   
   /**
    * Keeps only pending turns whose code matches some segment's code, walking backwards so
    * removals do not skip entries, then makes those turns the segment list.
    */
   private void syncSegments()
   {
      int index = pendingTurns.size() - 1;
      while (index >= 0)
      {
         RouteData data = (RouteData) pendingTurns.elementAt(index);
         int i = 0;
         for (; i < segments.size(); ++i)
            if (((RouteData) segments.elementAt(i)).code.intValue() == data.code.intValue())
               break;
         if (i == segments.size())
            pendingTurns.removeElementAt(index);
         --index;
      }
      
      segments.removeAllElements();
      
      for (int i = 0; i < pendingTurns.size(); ++i)
         segments.addElement(pendingTurns.elementAt(i));
   }
   
   private void addLabel(TreeNode node)
   {
      // Runs once per pass, on the first label after deliver, by which time accept has queued the
      // RouteData turns.
      if (active && !finalized)
      {
         syncSegments();
         finalized = true;
      }
      
      if (node != null && node.children != null && node.children.size() > 1 && node.label != null)
      {
         String renderLabel = node.label;
         String renderBase = stripDirection(renderLabel);
         
         // Nodes are skipped if their stripped name equals the current street ignoring case, their
         // kind is 1 or 3, or their name equals the previous street.
         boolean unwanted = renderBase.equalsIgnoreCase(currentStreet);
         unwanted |= node.kind == 1 || node.kind == 3;
         
         unwanted |= node.label.equalsIgnoreCase(previousStreet);
         if (unwanted)
            return;
         
         // Recorded before the duplicate check, so a next-street node still drives the fallback
         // label even when its own label is rejected.
         if (node.label.equals(nextStreet) || node.label.equals(nextAltStreet))
            turnEvents.addElement(node);
         
         if (this.isDuplicate(renderLabel, renderBase))
            return;
         
         // On an active route a label is only placed where the node touches a segment vertex;
         // otherwise the node's middle point is used.
         int labelIndex = active ? RouteGuide.findNearIndex(node, segments) : node.children.size() / 2;
         
         int zoomLevel = MapDataLoader.getInstance().zoomLevel;
         if (labelIndex == -1 && zoomLevel > 0 && (node.kind == 2 || node.kind == 0 || node.kind == 4))
         {
            labelIndex = RouteGuide.findCrossingIndex(node, segments);
            // Moving a crossing index i up by one makes base i+1 and nudge i, so the label sits at
            // the midpoint of the edge that crosses the route; for i = 0 the same edge is used via
            // the else branch below.
            if (labelIndex != -1 && labelIndex != 0)
               ++labelIndex;
         }
         if (labelIndex == -1)
            return;
         
         LabelShape render = new LabelShape(renderLabel, renderBase, this.provider, zoomLevel);
         int[] base = (int[]) node.children.elementAt(labelIndex);
         int[] nudge;
         if (labelIndex != 0)
            nudge = (int[]) node.children.elementAt(labelIndex - 1);
         else
            nudge = (int[]) node.children.elementAt(labelIndex + 1);
         
         render.transformPoints(new int[] { (base[0] + nudge[0]) / 2, (base[1] + nudge[1]) / 2 });
         this.labels.addElement(render);
      }
   }
   
   /**
    * Returns the first node edge i (points i to i+1) that intersects any segment edge; both edges
    * are passed y first, then x.
    */
   private static int findCrossingIndex(TreeNode node, Vector segments)
   {
      if (node.children == null || node.children.size() <= 1 || segments.size() == 0)
         return -1;
      for (int i = 0; i < node.children.size() - 1; ++i)
      {
         int[] a = (int[]) node.children.elementAt(i);
         int[] b = (int[]) node.children.elementAt(i + 1);
         int a1x = a[0];
         int a1y = a[1];
         int a2x = b[0];
         int a2y = b[1];
         int j = 0;
         for (; j < segments.size(); ++j)
         {
            RouteData segment = (RouteData) segments.elementAt(j);
            for (int k = 0; k < segment.size() - 1; ++k)
               if (FixedMath.segmentsIntersect(a1y, a1x, a2y, a2x, segment.getY(k), segment.getX(k), segment.getY(k + 1), segment.getX(k + 1)))
                  return i;
         }
      }
      
      return -1;
   }
   
   /**
    * Returns the first node point lying within 2 units on both axes of any segment vertex, or -1.
    */
   private static int findNearIndex(TreeNode node, Vector segments)
   {
      if (node.children == null || node.children.size() <= 1 || segments.size() == 0)
         return -1;
      for (int i = 0; i < node.children.size(); ++i)
      {
         int[] c = (int[]) node.children.elementAt(i);
         int cx = c[0];
         int cy = c[1];
         int j = 0;
         for (; j < segments.size(); ++j)
         {
            RouteData segment = (RouteData) segments.elementAt(j);
            int k = 0;
            for (; k < segment.size(); ++k)
               if (RouteGuide.isNear(cx, segment.getX(k)) && RouteGuide.isNear(cy, segment.getY(k)))
                  break;
            
            if (k != segment.size())
               return i;
         }
      }

      return -1;
   }
   
   private static boolean isNear(int a, int b)
   {
      return Math.abs(a - b) < 3;
   }
   
   /**
    * Valid labels go into the ranked cache, then labels is rebuilt from the cache, keeping a label
    * only if its band does not overlap one already kept.
    */
   private void fillLabels(Vector labels, OverlayPainter provider, Object unused)
   {
      int index = 0;
      while (index < labels.size())
      {
         LabelShape label = (LabelShape) labels.elementAt(index);
         label.updateBounds();
         if (RouteGuide.validLabel(label) != null)
            this.cacheLabel(label);
         ++index;
      }
      labels.removeAllElements();
      final Vector boundsRejected = new Vector();
      index = 0;
      while (index < 5 && labelCache[index] != null)
      {
         int[] point = (int[]) ((CalloutItem) labelCache[index]).points.elementAt(0);
         // horizontal band across the full screen width around the label's y
         int[] bounds = new int[] { 0, Viewport.defaultWidth, point[1] - 5, point[1] + 25 };
         int j = 0;
         // A label at y 100 claims 95 to 125; one at y 130 (125 to 155) touches it and is dropped,
         // one at y 131 is kept.
         while (j < boundsRejected.size())
         {
            int[] rival = (int[]) boundsRejected.elementAt(j);
            if (bounds[0] <= rival[1] 
                  && rival[0] <= bounds[1] 
                  && bounds[2] <= rival[3] 
                  && rival[2] <= bounds[3])
               break;
            ++j;
         }
         if (j == boundsRejected.size())
         {
            boundsRejected.addElement(bounds);
            // The next-street label always leads the returned list.
            if (labelCache[index].labelText.equalsIgnoreCase(nextStreet))
               labels.insertElementAt(labelCache[index], 0);
            else
               labels.addElement(labelCache[index]);
         }
         ++index;
      }
   }
   
   /**
    * Moves entries from index down one slot, losing the last; nothing moves when the slot at index
    * is empty.
    */
   private static void shiftCache(int index, LabelShape[] cache, int length) 
   {
      if (cache[index] == null)
         return;
      int i = length - 1;
      while (i > index)
      {
         cache[i] = cache[i - 1];
         --i;
      }
   }
   
   /**
    * Inserts before the first slot that compareLabels ranks below the new label, or into the first
    * empty slot; a label ranking below all five is discarded.
    */
   private void cacheLabel(LabelShape label)
   {
      final LabelShape[] cache = labelCache;
      int index = 0;
      while (index < 5)
      {
         if (compareLabels(cache[index], label) == -1)
            break;
         ++index;
      }
      
      if (index < 5)
      {
         shiftCache(index, cache, 5);
         cache[index] = label;
      }
   }
   
   /**
    * Accepts only labels with exactly 8 points whose first point lies at least 10 from the sides,
    * 20 from the top and 15 from the bottom of the viewport.
    */
   private static LabelShape validLabel(LabelShape label)
   {
      if (label == null || label.points == null || label.points.size() != 8)
         return null;
      int[] point = (int[]) label.points.elementAt(0);
      if (point[1] < 20 || point[1] > Viewport.defaultHeight - 15 
            || point[0] < 10 || point[0] > Viewport.defaultWidth - 10)
         return null;
      
      return label;
   }
   
   /**
    * Returns -1 when b should go before a: an empty a, b naming the next street, a lower slotIndex
    * in a, or a lower priority in a. Equal priority returns 0, so newer labels go after equal
    * ones; any exception counts as -1.
    */
   private int compareLabels(LabelShape a, LabelShape b)
   {
      try
      {
         if (a == null)
            return -1;
         if (b == null)
            return 1;
         if (a.labelText.equalsIgnoreCase(nextStreet))
            return 1;
         if (b.labelText.equalsIgnoreCase(nextStreet))
            return -1;
         if (a.slotIndex < b.slotIndex)
            return -1;
         if (a.slotIndex > b.slotIndex)
            return 1;
         
         if (a.priority > b.priority)
            return 1;
         if (a.priority >= b.priority)
            return 0;
         
         return -1;
      }
      catch (Exception e)
      {
         return -1;
      }
   }
}
