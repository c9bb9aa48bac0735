/*
 * Runs the upgrade check and prompt. Command 2 loads info through StartupScreen. Command 3
 * compares the saved version with MIDlet-Version and either pushes the prompt or reports 100 to
 * the parent. onCommand event 3 copies the upgrade URL, version and force flag from AlertMessage
 * into RecordCache. Choosing upgrade opens the URL through platformRequest and shuts down;
 * choosing remind clears the stack and reports 100.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class UpgradeScreen extends BaseScreen implements Navigable {

	public StartupScreen commands;
	private MenuScreen dialog;
	public static String upgradeUrl = null;
	public static String UPGRADE_LABEL = "Upgrade Now";
	public static String REMIND_LABEL = "Remind Me Later";
	/**
	 * Stays -1 until applyUpdateInfo copies AlertMessage.statusCode into it.
	 */
	public static int upgradeFlags = -1;

	public UpgradeScreen(BaseScreen parent) {
		super(parent);
		commands = new StartupScreen(this);
	}

	public final void handleCommand(int cmd) {
		if (cmd == 2) {
			commands.loadInfo();
		} else if (cmd == 3) {
			if (isNewerVersionAvailable()) {
				pushScreen(0);
			} else {
				parent.onChildResult(this, 100);
			}
		}
	}

	public final Displayable createScreen(final int screenId) {
		if (screenId == 0) {
			// A new dialog is built on each request for screen 0; any other id returns the
			// previous dialog, which may be null.
			dialog = new MenuScreen(true, 0);
			((GameCanvas) dialog).setLeftCommandId(7);
			((GameCanvas) dialog).setRightCommandId(4);
			((GameCanvas) dialog).listener = this;
			dialog.addColoredEntry(UPGRADE_LABEL, 4, 201);
			// The remind entry is offered only when the stored force value is 0.
			if (RecordCache.getForceUpgrade() == 0) {
				dialog.addColoredEntry(REMIND_LABEL, 4, 202);
			}
			dialog.setStatusText("New version of RouteGuide is available. Upgrade now?");
		}
		return dialog;
	}

	public final void onIndexChanged(final int index) {
	}

	public final void handleResult(final GameCanvas screen, final int commandId) {
		switch (commandId) {
			// Case 201 has no break, so after the URL request, even a failed one, it also clears
			// the stack and reports 100.
			case 201:
				try {
					((MIDlet) AppController.getInstance().midlet).platformRequest(upgradeUrl);
					AppController.getInstance().shutdown();
				} catch (Throwable e) {
				}
			case 202:
				clearStack();
				parent.onChildResult(this, 100);
		}
	}

	private static void applyUpdateInfo() {
		AppController.gpsSourceOverride = AlertMessage.limitValue;
		// The version and URL are stored only when present; the force flag is always stored.
		if (AlertMessage.secondaryLabel != null) {
			RecordCache.setUpgradeVersion(AlertMessage.secondaryLabel);
		}
		upgradeUrl = AlertMessage.primaryLabel;
		upgradeFlags = AlertMessage.statusCode;
		if (upgradeUrl != null) {
			RecordCache.setUpgradeUrl(upgradeUrl);
		}
		RecordCache.setForceUpgrade(upgradeFlags);
	}

	public final void onCommand(final Registry source, final int event) {
		switch (event) {
			// All three events set simulating; only event 3 applies the update info.
			case 1:
				AppController.simulating = true;
				break;
			case 2:
				AppController.simulating = true;
				break;
			case 3:
				AppController.simulating = true;
				applyUpdateInfo();
				break;
		}
	}

	private boolean isNewerVersionAvailable() {
		String saved = RecordCache.getUpgradeVersion();
		// No saved version means no upgrade. A missing runtime version counts as older.
		if (saved == null) {
			return false;
		}
		try {
			String runtime = ((MIDlet) AppController.getInstance().midlet)
				.getAppProperty("MIDlet-Version");
			if (runtime == null) {
				return true;
			}
			Vector savedParts = splitVersion(saved);
			Vector runtimeParts = splitVersion(runtime);
			// Segments are compared as numbers up to the shorter length. "2.1.10" against "2.1.9"
			// is newer, while "2.1" against "2.1.5" is not. A segment with no digits fails to
			// parse and yields false.
			int n = Math.min(runtimeParts.size(), savedParts.size());
			for (int i = 0; i < n; i++) {
				int savedNumber = Integer.parseInt((String) savedParts.elementAt(i));
				int runtimeNumber = Integer.parseInt((String) runtimeParts.elementAt(i));
				if (savedNumber > runtimeNumber) return true;
				if (savedNumber < runtimeNumber) return false;
			}
			return false;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Splits at each dot and keeps only the digits of every segment, so "1.2b.3" becomes "1", "2"
	 * and "3".
	 */
	private Vector splitVersion(String ver) {
		Vector parts = new Vector();
		int dots = countDots(ver);
		for (int i = 0; i < dots; i++) {
			int idx = ver.indexOf(".");
			String segment = ver.substring(0, idx);
			StringBuffer sb = new StringBuffer();
			char[] buf = new char[segment.length()];
			segment.getChars(0, buf.length, buf, 0);
			for (int j = 0; j < buf.length; j++) {
				if (Character.isDigit(buf[j])) sb.append(buf[j]);
			}
			parts.addElement(sb.toString());
			ver = ver.substring(idx + 1, ver.length());
		}
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[ver.length()];
		ver.getChars(0, buf.length, buf, 0);
		for (int j = 0; j < buf.length; j++) {
			if (Character.isDigit(buf[j])) sb.append(buf[j]);
		}
		parts.addElement(sb.toString());
		return parts;
	}

	/**
	 * Counts the '.' characters, which is one less than the number of segments splitVersion
	 * returns.
	 */
	private static int countDots(String ver) {
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[ver.length()];
		ver.getChars(0, buf.length, buf, 0);
		for (int i = 0; i < buf.length; i++) {
			if (buf[i] == '.') sb.append(buf[i]);
		}
		return sb.toString().length();
	}
}
