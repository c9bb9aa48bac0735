/*
 * Fans out requests and objects to two listeners, a primary and a secondary, each gated by its own
 * flag. Both flags start false, so configure must run before dispatch or collect reach either
 * listener. collect merges the two listeners' converted results, primary first and then secondary,
 * into one Vector.
 */
package unnamed;

import java.util.Vector;

public final class EventDispatcher {
	public RecordHandler2 primaryListener = null;
	public RecordHandler2 secondaryListener = null;
	public boolean primaryEnabled = false;
	public boolean secondaryEnabled = false;
	public boolean verbose = false;

	public EventDispatcher() {
		primaryListener = new RouteGuide();
		secondaryListener = new SensorStub();
	}

	public final void configure(NavState request, OverlayPainter identity, boolean primary, boolean secondary, boolean verbose) {
		primaryEnabled = primary;
		secondaryEnabled = secondary;
		this.verbose = verbose;
		if (primaryEnabled) {
			primaryListener.deliver(request, identity);
		}
		if (secondaryEnabled) {
			secondaryListener.deliver(request, identity);
		}
	}

	public final void dispatch(Object obj) {
		// Placeholder objects are dropped before either listener sees them.
		if (obj instanceof Placeholder) {
			return;
		}
		if (primaryEnabled) {
			primaryListener.accept(obj);
		}
		if (secondaryEnabled) {
			secondaryListener.accept(obj);
		}
	}

	public final synchronized Vector collect(Object obj, OverlayPainter token) {
		// verbose alone passes this check, but with both listeners off the result is still empty,
		// so the method returns null further down.
		if (!verbose && !primaryEnabled && !secondaryEnabled) {
			return null;
		}
		Vector out = new Vector();
		if (primaryEnabled) {
			Vector r = primaryListener.convert(obj, token);
			if (r != null) {
				for (int i = 0; i < r.size(); i++) {
					out.addElement(r.elementAt(i));
				}
			}
		}
		if (secondaryEnabled) {
			Vector r = secondaryListener.convert(obj, token);
			if (r != null) {
				for (int i = 0; i < r.size(); i++) {
					out.addElement(r.elementAt(i));
				}
			}
		}
		// An empty merge is reported as null rather than as an empty Vector, so callers only need
		// to test for null.
		if (out.size() == 0) {
			return null;
		}
		return out;
	}
}
