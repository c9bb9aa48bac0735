/*
 * Each request method clears the paused flag before sending, while hide sets it and flushes
 * pending requests, so results that arrive after hiding are ignored. The two static option helpers
 * extend list 0 in parallel, so ids and labels keep matching indexes.
 */
package unnamed;

/**
 * Screen handler that sends its requests through a ResponseParser and
 * reports the outcome to its parent screen.
 */

public final class NavigationScreen2 extends ResponseHandler {

	private ResponseParser navigator;
	/**
	 * While true, onFailure returns without reporting anything to the parent.
	 */
	private boolean paused;

	public NavigationScreen2(BaseScreen parent) {
		super(parent);
		navigator = new ResponseParser(this, AppInfo.getInstance());
	}

	public final void refresh() {
		navigator.sendSync();
	}

	/**
	 * Any state other than 64 shows an error and reports 6. For state 64 the first matching case
	 * wins: command 416 with data stores pref 4 and reports 12, reloadRequired reports 4, finished
	 * marks the referral and reports 4, and hasEndMarker reports 8. If none of these match,
	 * nothing is reported.
	 */
	public final void onFailure(TxNode element, int state) {
		if (paused) {
			return;
		}

		if (state != 64) {
			showError(OptionsScreen.submitKey, navigator.url);
			parent.onChildResult(this, 6);
		} else {
			if (navigator != null && navigator.dataElement != null
					&& ((AbstractServerRequest) navigator).commandId == 416) {
				RecordCache.updatePref(4, navigator.dataElement);
				parent.onChildResult(this, 12);
				// Cleared so the same data element is not stored again on a later callback.
				navigator.dataElement = null;
			} else if ((navigator != null) && (navigator.reloadRequired)) {
				parent.onChildResult(this, 4);
			} else if ((navigator != null) && (navigator.finished)) {
				RecordCache.setReferralCode(true);
				parent.onChildResult(this, 4);
			} else if ((navigator != null) && (navigator.hasEndMarker)) {
				parent.onChildResult(this, 8);
			}
		}
	}

	public final void startNavigation() {
		paused = false;
		navigator.sendIndexed(RecordCache.categoryIds,
				RecordCache.categoryLabels);
	}

	public final void setInput(String data) {
		paused = false;
		navigator.sendSingle(data);
	}

	public final void cancel() {
		paused = false;
		navigator.clearResponseState();
	}

	public final void hide() {
		paused = true;
		// Cancel pending requests
		AbstractServerRequest.flushPool();
	}

	/**
	 * List 0 gets UiConstants.modeCode appended. For example, stored ids {3, 5} become {3, 5, 9}.
	 * Other lists are returned as stored.
	 */
	public static int[] getOptionIds(int listId) {
		int ids[] = RecordCache.getPrefValues(listId);
		if (listId == 0) {
			int[] tmp = new int[ids.length + 1];
			for (int i = 0; i < ids.length; i++) {
				tmp[i] = ids[i];
			}
			tmp[ids.length] = UiConstants.modeCode;
			ids = tmp;
		}
		return ids;
	}

	/**
	 * Mirrors getOptionIds, so the appended label sits at the same index as the appended mode
	 * code.
	 */
	public static String[] getOptionLabels(int listId) {
		String labels[] = RecordCache.getPrefStrings(listId);
		if (listId == 0) {
			String[] tmp = new String[labels.length + 1];
			for (int i = 0; i < labels.length; i++) {
				tmp[i] = labels[i];
			}
			tmp[labels.length] = "Ask me each trip";
			labels = tmp;
		}
		return labels;
	}

	/**
	 * hide runs first so that late callbacks see the paused flag. Once navigator is null, the
	 * other instance methods must not be called.
	 */
	public final void destroy() {
		hide();
		detach();
		navigator.reset();
		navigator.dataElement = null;
		navigator = null;
	}

}
