package unnamed;

import java.util.Vector;

/**
 * Keeps the reported entries merged with each new report and selects the
 * best entry among those lying close to the first one.
 */

public final class TrackSelector  {

  //-------------------------------------------------------------
  // explicit members
  //-------------------------------------------------------------
  // the tracked entries
  public Vector entries = new Vector(); 
  public int matchCount = 0;
  public TrackEntry bestEntry = null;
  public RouteCursor distanceMetric = null;
  public RenderListener listener = null;
  public long[] excludedKeys = null;
  /**
   * Static, so every constructor call replaces the thresholds of all instances. Index 2 is the
   * near and index 3 the far threshold; defaults 2000 and 20000 apply only when null or empty.
   */
  private static int[] thresholds = null; 

  //-------------------------------------------------------------
  // constructors
  //-------------------------------------------------------------
    public TrackSelector(int[] thresholds) {
    this.thresholds = thresholds;
  }

  //-------------------------------------------------------------
  // helpers
  //-------------------------------------------------------------
  public final void reset() {

    // Listener and thresholds survive a reset.
    this.entries = new Vector();
    this.matchCount = 0;
    this.bestEntry = null;
    this.distanceMetric = null;
    this.excludedKeys = null;

  }

  /**
   * A null or empty report drops every entry. Otherwise entries whose timestamp is missing from
   * the report are marked outdated first, so the merge drops them. A non-empty report needs
   * distanceMetric set.
   */
  private void updateEntries(Vector vector) {

    Vector list = entries;
    // create a new list based on algo
    if (vector == null || vector.size() == 0) {
      this.entries = new Vector();
    } else {
      //mark the outdated ones
      TrackEntry point2 = null;
      for (int i = 0; i < this.entries.size(); i++) {
        point2 = (TrackEntry) this.entries.elementAt(i);
        if (!TrackSelector.containsPoint(point2.point, vector)) {
          point2.outdated = true;
        }
      }
      this.entries = mergeLists(list, vector);
    }
  }

  /**
   * The first entry sets the reference distance. Entries less than the near threshold beyond it
   * count as matches, and the lowest flags among them wins, the earliest on ties.
   */
  private void selectBest() {

    this.matchCount = 0;
    this.bestEntry = null;
    if (this.entries == null || this.entries.size() <= 0) {
      return;
    }

    TrackEntry s4 = (TrackEntry) this.entries.elementAt(0);
    //now determine our reference distance
    int v = this.distanceMetric.distanceTo(s4.point.severity, TrackSelector.getFarThreshold());
    //now count how many are pretty close
    this.matchCount = 1;
    this.bestEntry = s4;

    for (int i = 1; i < this.entries.size(); i++) {
      TrackEntry s1 = (TrackEntry) this.entries.elementAt(i);
      int dist = this.distanceMetric.distanceTo(s1.point.severity, TrackSelector.getFarThreshold());

      // With reference 500 and near 2000, 2400 matches and 2600 does not; closer entries always
      // match.
      if ((dist - v) < TrackSelector.getNearThreshold()) {
        this.matchCount++;
        if (this.bestEntry.point.flags > s1.point.flags) {
          this.bestEntry = s1;
        }
      }
    }

    // Notify it only if point is new
    if (s4.selected) {
      // The listener hears once per first entry, and with the first entry's point, not the best
      // one.
      return;
    }
    int distance = this.distanceMetric.distanceTo(s4.point.severity, TrackSelector.getFarThreshold());
    this.notifyBest(s4.point, distance);
    // Mark the matched entries as selected
    for (int i = 0; i < this.matchCount; i++) {
      TrackEntry s2 = (TrackEntry) this.entries.elementAt(i);
      s2.selected = true;
    }
  }

  public final void update(Vector properties) {

    this.updateEntries(properties);
    this.selectBest();

  }

  public final void setDistanceMetric(RouteCursor navigator) {

    //set the metric
    this.distanceMetric = navigator;
    // once the best entry is no longer at a positive distance, drop the matched entries
    if (navigator != null && this.bestEntry != null && navigator.distanceTo(this.bestEntry.point.severity, TrackSelector.getFarThreshold()) <= 0) {
      //we have to populate our exclusion list
      // exclude matched entries
      this.excludedKeys = new long[this.matchCount];
      // Once the best entry is at distance 0 or less, the first matchCount entries are removed and
      // their timestamps kept so addCandidate will not re-add them; each time replaces the earlier
      // exclusions.
      for (int i = 0; i < this.matchCount; i++) {
        TrackEntry s5 = (TrackEntry) this.entries.firstElement();
        this.excludedKeys[i] = s5.point.timestamp;
        this.entries.removeElement(s5);
      }
      this.selectBest();
    }
    this.notifyListener();

  }

  public final TrafficEvent getBestPoint() {
    if (this.bestEntry != null) {
      return this.bestEntry.point;
    }
    return null;
  }

  /**
   * -1 when there is no best entry.
   */
  public final int getBestDistance() {
    TrafficEvent point = this.getBestPoint();
    if (point != null) {
      return this.distanceMetric.distanceTo(point.severity, TrackSelector.getFarThreshold());
    }
    return -1;
  }

  private static boolean containsPoint(TrafficEvent point, Vector vector) {
    boolean result;
    result = false;
    for (int idx = 0; idx < vector.size(); idx++) {
      TrafficEvent past = (TrafficEvent) vector.elementAt(idx);
      if (point.timestamp == past.timestamp) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Merges by distance; the result is in ascending distance order when both inputs are. Outdated
   * old entries are dropped.
   */
  private Vector mergeLists(Vector source1, Vector source2) {
    if (source2 == null || source2.size() == 0) {
      return source1;
    }
    TrackEntry s3;
    TrafficEvent nextOne;
    int startPos = 0;
    int endPos = 0;
    Vector result;
    result = new Vector();
    while (startPos < source1.size() && endPos < source2.size()) {
      s3 = (TrackEntry) source1.elementAt(startPos);
      TrafficEvent old = s3.point;
      TrafficEvent nw = (TrafficEvent) source2.elementAt(endPos);
      // calculate their distances
      int newDist = this.distanceMetric.distanceTo(nw.severity, TrackSelector.getFarThreshold());
      int oldDist = this.distanceMetric.distanceTo(old.severity, TrackSelector.getFarThreshold());
      // if our new entry is outside of proximity threshold, break the loop
      if ((newDist > 0) && (newDist > TrackSelector.getFarThreshold())) {
        break;
      }

      // if they are the same, take the flags from the new one and keep the old entry
      if (old.timestamp == nw.timestamp) {
        // Same timestamp: keep the old entry, and with it its selected state, taking only the new
        // flags.
        old.flags = nw.flags;
        result.addElement(source1.elementAt(startPos));
        endPos++;
        startPos++;
        continue;
      }

      //if we are located before it is time to add our nw
      if (newDist > oldDist) {
        // if we are too old drop it or keep it for trailing
        if (!s3.outdated) {
          result.addElement(source1.elementAt(startPos));
        }
        startPos++;
      } else {
        this.addCandidate(nw, result);
        endPos++;
      }
    }

    // here we add all old ones that are not outdated
    while (startPos < source1.size()) {
      if (!((TrackEntry) source1.elementAt(startPos)).outdated) {
        result.addElement(source1.elementAt(startPos));
      }
      startPos++;
    }
    // here we add the remaining new ones until one is outside of proximity threshold
    while (endPos < source2.size()) {
      nextOne = (TrafficEvent) source2.elementAt(endPos);
      int nwMasterDist = this.distanceMetric.distanceTo(nextOne.severity, TrackSelector.getFarThreshold());
      if ((nwMasterDist <= 0) || (nwMasterDist <= TrackSelector.getFarThreshold())) {
        this.addCandidate(nextOne, result);
      } else {
        break;
      }
      endPos++;
    }
    return result;
  }

  public final TrafficEvent[] getPoints() {
    TrafficEvent p[] = new TrafficEvent[this.entries.size()];
    for (int i = 0; i < p.length; i++) {
      p[i] = ((TrackEntry) this.entries.elementAt(i)).point;
    }
    return p;
  }

  /**
   * Only events at a positive distance that are not excluded become entries, so events reached or
   * passed are never added.
   */
  private void addCandidate(TrafficEvent point, Vector targetList) {

    int distance = this.distanceMetric.distanceTo(point.severity, TrackSelector.getFarThreshold());
    boolean excluded = false;
    if (this.excludedKeys != null) {
      for (int k = 0; k < this.excludedKeys.length; k++) {
        if (point.timestamp == this.excludedKeys[k]) {
          excluded = true;
        }
      }
    }

    // add it only if its distance is positive and it was not excluded
    if ((distance > 0) && (!excluded)) {
      TrackEntry entry = new TrackEntry(this, null);
      entry.point = point;
      entry.selected = false;
      entry.outdated = false;
      targetList.addElement(entry);
    }
  }

  /**
   * Sends nulls when there is no best entry, otherwise one-element arrays with its flags and
   * distance.
   */
  private void notifyListener() {
    int[] p1 = null;
    int[] p2 = null;
    if (this.listener != null) {
      TrafficEvent p = this.getBestPoint();
      if (p != null) {
        int d = this.distanceMetric.distanceTo(p.severity, TrackSelector.getFarThreshold());
        p1 = new int[]{p.flags};
        p2 = new int[]{d};
      }
      this.listener.onBuffersReady(p1, p2);
    }
  }

  private void notifyBest(TrafficEvent point, int dist) {
    if (this.listener != null) {
      this.listener.onEvent(point, dist);
    }
  }

  //-------------------------------------------------------------
  // threshold getters
  //-------------------------------------------------------------
  private static int getNearThreshold() {
    if (TrackSelector.thresholds == null || TrackSelector.thresholds.length == 0) {
      return 2000;
    }
    // nearThreshold
    return TrackSelector.thresholds[2];
  }

  private static int getFarThreshold() {
    if (TrackSelector.thresholds == null || TrackSelector.thresholds.length == 0) {
      return 20000;
    }
    // farThreshold
    return TrackSelector.thresholds[3];
  }
}
