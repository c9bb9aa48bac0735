/*
 * Waits on a background worker until the feed from GpsFacade holds enough samples, then hands them
 * to a Task. The constructor records the feed's selected index and queues itself through
 * DelayedTask, which later calls onValue with the mode it was given. onValue polls about once a
 * second until data is ready, the deadline passes or cancelled is set. Each outcome goes through
 * dispatch.
 */
package unnamed;

import java.util.Vector;

public final class ActionWaiter implements ValueListener {
  /**
   * Milliseconds each onValue call may wait, 40 seconds by default.
   */
  public static long TIMEOUT_MS = 40000;
  private int startCount;
  private Task listener;
  public boolean cancelled = false;

  public ActionWaiter(Task listener1, int mode) {
    listener = listener1;
    // Baseline for findReady, where an index of startCount + count or more means enough new
    // samples arrived.
    startCount = GpsFacade.getInstance().getSelectedIndex();
    DelayedTask.create(this, mode);
  }

  public final void onValue(int count) throws Exception {
    long deadline = System.currentTimeMillis() + TIMEOUT_MS;
    if (count == 1) {
      boolean hasFocus = GpsFacade.getInstance().hasSelection();
      if (hasFocus) {
        TrafficSample first = null;
        Vector ready = GpsFacade.getInstance().getItems(1);
        if (ready.size() > 0)
          first = (TrafficSample) ready.elementAt(0);
        if (first != null &&
                GpsFacade.getInstance().contains(first)) {
          dispatch(ready, 1);
          return;
        }
      }
      // Waits for the selected index to move past its current value; a timeout dispatches with
      // count 0, which always ends in finish.
      int sel = GpsFacade.getInstance().getSelectedIndex();
      while (System.currentTimeMillis() < deadline &&
              !cancelled &&
              sel >= GpsFacade.getInstance().getSelectedIndex())
        FixedMath.sleepQuietly(1000);
      if (!cancelled) {
        if (System.currentTimeMillis() > deadline) {
          dispatch(new Vector(), 0);
          return;
        }
        dispatch(GpsFacade.getInstance().getItems(1), 1);
      }
    } else {
      while (GpsFacade.getInstance().isEmpty()) {
        FixedMath.sleepQuietly(1000);
        if (System.currentTimeMillis() > deadline) {
          dispatch(new Vector(), count);
          return;
        }
      }
      while (true) {
        Vector result = findReady(count);
        if (this.cancelled)
          return;
        if (result != null) {
          dispatch(result, count);
          return;
        }
        if (System.currentTimeMillis() > deadline) {
          dispatch(new Vector(), count);
          return;
        }
        FixedMath.sleepQuietly(1000);
      }
    }
  }

  private void dispatch(Vector values, int count) throws Exception {
    // For example, count 3 with only two values calls finish instead of process.
    if (values == null || values.size() < count || count <= 0)
      listener.finish();
    else
      listener.process(values);
  }

  private Vector findReady(int count) {
    ListMenu feed = GpsFacade.getInstance();
    Vector values = feed.getItems(count);
    if (values.size() < count)
      return null;
    // With startCount 5 and count 3, an index of 8 or more needs only the first sample loaded;
    // otherwise the first and last ids must differ by under 2000, since ten times the gap must
    // stay below 1000 * (5 * 3 + 5) = 20000.
    if (feed.getSelectedIndex() >= startCount + count) {
      TrafficSample first = (TrafficSample) values.elementAt(0);
      if (first.loaded)
        return values;
    } else if (feed.getSelectedIndex() >= count + 1) {
      TrafficSample first = (TrafficSample) values.elementAt(0);
      TrafficSample last = (TrafficSample) values.elementAt(count - 1);
      long tolerance = Math.abs(last.id - first.id);
      tolerance *= 10L;
      if (first.loaded && last.loaded) {
        long maxTolerance = 1000 * (5 * count + 5);
        if (tolerance < maxTolerance)
          return values;
      }
    }
    return null;
  }
}
