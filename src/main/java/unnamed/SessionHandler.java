/*
 * Waiter whose close disables the registered widget, if there is one, and whose sleepFor returns
 * at once without waiting.
 */
package unnamed;

public final class SessionHandler implements Waiter {

	private Widget listener;

	public final void setListener(Widget lstnr) {
		if (listener != lstnr) {
			listener = lstnr;
		}
	}

	public final void close() throws Exception {
		if (listener != null) {
			listener.setEnabled(false);
		}
	}

	public final void sleepFor(long milliSecs) throws Exception {

	}
}
