/*
 * Tracks a stream of traffic samples against a set of routes. setRoutes installs the routes and a
 * SegmentMatcher, and the index field must be set before checkPoint or run. run polls the queue
 * about once per PageNavigator.CYCLE_MILLIS through nextPoint, matches each sample and pushes the
 * position to the view. It returns 0 after three unmatched samples in a row, 1 after three blocked
 * ones, or 5 once running is cleared.
 */
package unnamed;

import java.util.Vector;

public final class Navigator {
   /**
    * Consecutive polls without a newer sample that nextPoint tolerates before returning null.
    */
   public static int maxRetries = 30;
   /**
    * Match state fed into the next match; created after the first match and updated only from
    * unblocked matches.
    */
   public RouteCursor lastResult;
   public SatelliteSource[] routes;
   public int currentIndex = 0;
   public CollisionChecker tracker;
   public SegmentMatcher searcher;
   public View view;
   public ListMenu queue;
   public TileManager index;
   public boolean running;
   private int idleCount;
   private TrafficSample lastPoint;
   private long lastTime;

   public Navigator(View view, ListMenu queue) {
      this.view = view;
      this.queue = queue;
      this.tracker = new CollisionChecker(this);
   }

   public final void setRoutes(SatelliteSource[] routes, int selected) {
      if (routes != null) {
         if (routes.length <= 0) {
            return;
         }

         this.assignRoutes(routes, selected);
         this.searcher = new SegmentMatcher(ProfileHolder.getInstance().indexList, ProfileHolder.getInstance().getDefaultIds());
         this.idleCount = 0;
      }

   }

   private void assignRoutes(SatelliteSource[] routes, int selected) {
      this.routes = routes;
   }

   public final byte checkPoint(TrafficSample point) {
      byte result;
      if (point != null) {
         Vector tiles = this.index.fetchTiles((long)point.stationId, (long)point.direction, 10);
         boolean blocked = this.tracker.isBlocked(point, tiles, true);
         result = (byte)(blocked ? 1 : 6);
      } else {
         result = 2;
      }

      return result;
   }

   public final byte run() {
      // Stays 4 unless the loop runs, so 4 is returned when something before the loop throws.
      int result = 4;
      try {
         int blockedCount = 0;
         int unmatchedCount = 0;
         this.lastResult = null;
         TrafficSample start;
         // Returns 2 when nextPoint gives nothing and 1 when the first sample is already blocked.
         if ((start = this.nextPoint()) == null) {
            return 2;
         }

         Vector tiles = this.index.fetchTiles((long)start.stationId, (long)start.direction, 10);
         boolean blocked = this.tracker.isBlocked(start, tiles, false);
         if (blocked) {
            return 1;
         }

         this.running = true;
         this.lastTime = 0L;
         while (this.running) {
            try {
               long elapsed;
               // Sleeps the rest of the cycle since the previous poll: with a 1000 ms cycle and
               // 300 ms spent it sleeps 700 ms; the first pass does not sleep.
               if (this.lastTime != 0L) {
                  elapsed = System.currentTimeMillis() - this.lastTime;
                  long delay = 0L;
                  if (elapsed < PageNavigator.CYCLE_MILLIS) {
                     delay = PageNavigator.CYCLE_MILLIS - elapsed;
                  }

                  FixedMath.sleepQuietly(delay);
               }

               TrafficSample point = this.nextPoint();
               this.lastTime = System.currentTimeMillis();
               // With no sample the result becomes 2 and the loop keeps polling instead of
               // returning.
               if (point == null) {
                  result = 2;
                  this.view.hideProgress();
                  continue;
               }

               this.view.showProgress();
               // The position is dispatched before the unmatched check, so the view updates even
               // for a miss.
               boolean unmatched = this.searcher.match(point, this.routes, this.lastResult, false, true, true) == 0;
               if (this.lastResult == null) {
                  this.lastResult = new RouteCursor();
               }

               this.dispatch(point, this.lastResult);
               if (unmatched) {
                  ++unmatchedCount;
                  if (unmatchedCount >= 3) {
                     unmatchedCount = 0;
                     return 0;
                  }
               } else {
                  // A matched sample resets the miss count and an unblocked one resets the block
                  // count; lastResult takes the searcher's result only when not blocked.
                  unmatchedCount = 0;
                  Vector nearby = this.index.fetchTiles((long)point.stationId, (long)point.direction, 10);
                  blocked = this.tracker.isBlocked(point, nearby, true);
                  if (blocked) {
                     ++blockedCount;
                     if (blockedCount >= 3) {
                        blockedCount = 0;
                        return 1;
                     }
                  } else {
                     this.lastResult.copyFrom(this.searcher.result);
                     blockedCount = 0;
                  }
               }
            } catch (Throwable ignored) {
            }
         }

         return 5;
      } catch (Throwable error) {
         Throwable cause = error;
         error.printStackTrace();
      }

      return (byte)result;
   }

   /**
    * A sample is new only when its id is greater than the last one's; otherwise idleCount grows
    * and the last sample is returned again. With maxRetries 30 the 30th stale poll still returns
    * it and the 31st returns null; before any sample arrives it returns null.
    */
   private TrafficSample nextPoint() {
      Vector items;
      int idle;
      if ((items = this.queue.getItems(1)).size() > 0) {
         TrafficSample point = (TrafficSample)items.firstElement();
         if (this.lastPoint == null || point.id - this.lastPoint.id > 0L) {
            this.currentIndex = point.kind;
            this.lastPoint = point;
            idle = 0;
         } else {
            this.currentIndex = -1;
            idle = this.idleCount + 1;
         }
      } else {
         this.currentIndex = -1;
         idle = this.idleCount + 1;
      }

      this.idleCount = idle;
      return this.idleCount > maxRetries ? null : this.lastPoint;
   }

   /**
    * Passes currentIndex (the new sample's kind, or -1 when stale) to the view, then shows the
    * position from a refined link match, falling back to the cursor.
    */
   private void dispatch(TrafficSample point, RouteCursor cursor) {
      this.view.setCurrentIndex(this.currentIndex);
      boolean applied = false;
      if (point != null) {
         applied = this.tryApply(point);
      }

      if (!applied) {
         this.view.showPosition(point, cursor);
      }

   }

   /**
    * Refines the match on the searcher's best link at its best point index; false when there is no
    * link, no part at that index, or the refined match fails.
    */
   private boolean tryApply(TrafficSample point) {
      SegmentMatcher matcher;
      Item link;
      if ((link = (matcher = this.searcher).bestLink) == null) {
         return false;
      } else {
         int pointIndex;
         RouteData part;
         if ((part = link.parts[pointIndex = matcher.bestPointIdx]) == null) {
            return false;
         } else {
            int[] current = link.linkAt(pointIndex);
            int linkCount = link.linkCount();
            matcher.matchLink(part, current, point, linkCount);
            if (!matcher.matched) {
               return false;
            } else {
               this.view.showPosition(point, matcher.result);
               return true;
            }
         }
      }
   }
}
