/*
 * Singleton that runs the application lifecycle for the midlet and holds shared static state, such
 * as the navigation controller and the navigating, simulating, logging and visible flags. startApp
 * does full first-time setup when the display has no current screen, and otherwise re-enters a
 * running session. resume and shutdown pair with that re-entry path by calling moveDown on the
 * navigation controller. startApp's setup order matters: style settings, then resources, then the
 * GPS source (which assigns navigationController), then phone and server settings, then the
 * activity monitor and main menu.
 */
package unnamed;

import com.TeleNavMidlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class AppController {
  /**
   * Created lazily by getInstance and kept for the whole run.
   */
  private static AppController instance = null;
  public TeleNavMidlet midlet;
  public static ListMenu navigationController;
  public static PreferenceStore preferences;
  public static boolean started = true;
  public static boolean navigating = false;
  public static boolean simulating = false;
  public static boolean logging = false;
  public static int gpsSourceOverride = -1;
  public static String phoneNumber = null;
  public static boolean visible = false;

  // keypad digit for each letter A..Z
  private final int[] letterToDigit = {
    2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7,
    7, 7, 7, 8, 8, 8, 9, 9, 9, 9
  };

  private AppController() {
  }

  /**
   * Synchronized so that two threads calling this first at the same moment still share one
   * instance.
   */
  public static synchronized AppController getInstance() {
    if (AppController.instance == null) {
      AppController.instance = new AppController();
    }

    return AppController.instance;
  }

  /**
   * A null current Displayable means nothing has been shown yet, so it is treated as the first
   * launch. Any other value means the midlet is being re-entered.
   */
  public final void startApp(TeleNavMidlet mainMidlet) {
    this.midlet = mainMidlet;
    Displayable current = Display.getDisplay(midlet).getCurrent();

    // First time starting application
    if (current == null) {
      Config.settings = new StyleConfig();

      // The carrier is assigned twice, and the second value replaces the first, so
      // KeyMapper.deviceModel receives the later value.
      AppInfo.carrier = "Sprint_Sanyo_7500";
      Config.isCommandsShown = true;

      AppInfo.carrier = "TMobile_SE_Bella";
      Config.isLoaded = true;
      KeyMapper.deviceModel = AppInfo.carrier;

      // Must run after Config.settings is created and before screens are built from the style.
      Config.settings.initStyle();
      Config.resources = new ResourceLayout();
      Config.resources.loadOffsets();
      // Assigns navigationController, which the re-entry branch, resume and shutdown call without
      // a null check.
      this.initGpsSource();
      this.loadPhoneSettings();
      AppController.init();

      MainMenuScreen mainMenu = new MainMenuScreen(null);
      mainMenu.waitForMemory();

    } else {

      // Re-entry path: the flag is cleared here, and resume sets it back to true.
      AppController.visible = false;
      AppController.navigationController.moveUp();

      Displayable screen = ScreenStack.peekScreen();
      if (screen != null && screen instanceof GameCanvas
          && ((screen instanceof StatusScreen) || (screen instanceof KeyNavScreen))) {
        // Only canvases that are also status or key-navigation screens get their last map-data
        // task queued again.
        MapDataLoader.getInstance().requeueLastTask();
      }
      ScreenStack.syncCurrent();
    }
  }

  public static void resume() {
    AppController.navigationController.moveDown();
    ConnectionManager.flushQueue();

    Displayable currentScreen = ScreenStack.peekScreen();
    if(currentScreen != null && currentScreen instanceof GameCanvas) {
      ((GameCanvas)currentScreen).closeDialog();
    }


    AppController.visible = true;

  }

  /**
   * All cleanup steps share one try block, so the first failing step skips the rest. Because the
   * exception is swallowed, notifyDestroyed is still reached.
   */
  public final void shutdown() {
    try {
      ActivityMonitor.getInstance().stop();
      AlarmScheduler.getInstance().stop();
      AppController.navigationController.moveDown();
      // The time base is stored as the date key and the date sequence joined by a hyphen.
      RecordCache.saveTimeBase(RecordCache.dateKey + "-" + RecordCache.dateSequence);
      RecordCache.saveHelpCounts();
      ConnectionManager.getInstance().shutdown();
      DelayedTask.clearAll();
      PreferenceStore.getInstance().save();
      TileManager.clearAll();
      PersistentCache.clearCaches();
    } catch (Exception e) {
    }

    this.midlet.notifyDestroyed();
  }

  /**
   * A GPS mode stored in the record store wins over the JAD. Without one, the GPS-Source property
   * is matched by prefix ignoring case: BLUETOOTH gives 4, JSR179 gives 6, IDEN gives 5, MVIEWER
   * gives 1, REPLAY gives 2 and ALONG gives 3. A missing or unmatched property keeps 0; for
   * example, "bluetooth-serial" yields 4.
   */
  private void initGpsSource() {
    byte gpsSource = 0;
    String sourceParam = null;
    // Read gps source from the record store, -1 when it was never stored
    byte storedSource = RecordCache.getGpsMode();
    // if it is not stored yet, take the gps source from JAD
    if (storedSource == -1) {
      sourceParam = this.midlet.getAppProperty("GPS-Source");

      if (sourceParam != null) {
        if (sourceParam.toUpperCase().startsWith("BLUETOOTH")) {
          gpsSource = 4;
        } else if (sourceParam.toUpperCase().startsWith("JSR179")) {
          gpsSource = 6;
        } else if (sourceParam.toUpperCase().startsWith("IDEN")) {
          gpsSource = 5;
        } else if (sourceParam.toUpperCase().startsWith("MVIEWER")) {
          gpsSource = 1;
        } else if (sourceParam.toUpperCase().startsWith("REPLAY")) {
          gpsSource = 2;
        } else if (sourceParam.toUpperCase().startsWith("ALONG")) {
          gpsSource = 3;
        }
      }
    } else {
      gpsSource = storedSource;
    }
    // If the facade or setIndex throws, the method returns before any start point is read.
    try {
      AppController.navigationController = GpsFacade.getInstance();
      AppController.navigationController.setIndex(gpsSource);
    } catch (Exception e) {
      return;
    }

    // Source 3 reads Start-Point as two integers split at the first comma, for example
    // "4512,-7300". A value with no comma makes substring throw, and that exception is not caught
    // here.
    if (gpsSource == 3) {
      sourceParam = this.midlet.getAppProperty("Start-Point");
      if (sourceParam != null) {
        String[] coord = new String[2];
        int comma = sourceParam.indexOf(",");
        coord[0] = sourceParam.substring(0, comma);
        coord[1] = sourceParam.substring(comma + 1);
        int lat = Integer.parseInt(coord[0]);
        int lon = Integer.parseInt(coord[1]);
      }
    }
  }

  private void loadPhoneSettings() {
    // PTN may be absent, in which case null is passed as the MSISDN.
    String msisdn = this.midlet.getAppProperty("PTN");
    ServerTransport.setMsisdn(msisdn);
    AppInfo.strictMode = true;

    // fall back to the first default host when none is stored
    String hostUrl = RecordCache.getServerAddress();
    // A null or empty stored address falls back to the first default and saves it, so later
    // launches read it from the store.
    if (hostUrl == null || hostUrl.length() == 0) {
      hostUrl = RecordCache.serverAddresses[0];
      RecordCache.saveServerAddress(hostUrl);
    }
    AppInfo.openConnection(hostUrl);
    ServerTransport.configPending = false;
  }

  /**
   * Reloads colors, saved state, config and the date key from the record cache in this order.
   */
  public static void persistAll() {
    RecordCache.loadColors();
    RecordCache.loadSavedState();
    RecordCache.loadConfig();
    RecordCache.loadDateKey();
  }

  private static void init() {
    ActivityMonitor.getInstance().start2();
  }

  /**
   * After the tel: request is handed to the platform, the midlet destroys itself. Any exception is
   * ignored, and the app keeps running.
   */
  public final void dial(String number) {
    try {
      String digits = this.toPhoneDigits(number);
      AppController.getInstance().midlet.platformRequest("tel:" + digits);
      this.midlet.notifyDestroyed();
    } catch (Exception e) {
      // Do nothing
    }
  }

  /**
   * Keeps digits as they are, maps letters through the keypad table after upper-casing, and drops
   * every other character. For example, "1-800-FLOWERS" becomes "18003569377". A null or empty
   * input returns "".
   */
  private String toPhoneDigits(String digits) {
    StringBuffer buffer = new StringBuffer();
    if (digits != null && digits.length() > 0) {
      String temp = digits.toUpperCase();
      char c;
      for (int i = 0; i < digits.length(); i++) {
        c = temp.charAt(i);
        if (c >= '0' && c <= '9') {
          buffer.append(c);
        } else if (c >= 'A' && c <= 'Z') {
          buffer.append(letterToDigit[c - 'A']);
        }
      }
    }
    return buffer.toString();
  }
}
