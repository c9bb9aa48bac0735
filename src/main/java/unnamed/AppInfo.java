/*
 * Singleton of app-wide settings and lookups, plus static helpers for startup, connection setup,
 * address and date formatting, finding the nearest traffic incident and building screens. Most
 * instance getters are thin reads of RecordCache or Config, with null turned into an empty string
 * where checked. Static fields are shared state: debugEnabled and strictMode feed openConnection,
 * primaryValue caches the first login entry, and lastGcTime throttles tryRunGc. The instance is
 * built when the class is first used and reads the MIDlet from AppController, so AppController's
 * midlet must already be set by then.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class AppInfo
{
  /**
   * Created during class initialization, so the constructor's AppController lookup runs the first
   * time any AppInfo member is touched, static helpers included.
   */
  private static AppInfo instance = new AppInfo();
  public static String version = "5.2.08";
  public static String carrier = "Sprint";
  /**
   * Passed unchanged to ConnectionManager.configure by openConnection, as is strictMode, so both
   * must be set before that call.
   */
  public static boolean debugEnabled = false;
  public static boolean strictMode = false;
  public static int refreshIntervalSeconds = 60;
  /**
   * Cache for getFirstEntry; an empty string counts as unset, so the lookup repeats on each call
   * until a non-empty value is found.
   */
  public static String primaryValue;
  public static String connectionType = "none";

  public int fakeTrafficFlag = 0; // set in the constructor when USE_FAKE_TRAFFIC_DATA is present
  
  public static AppInfo getInstance()
  {
    return instance;
  }

  private AppInfo()
  {
    // getAppProperty gives null when the attribute is absent; any non-empty value sets the flag,
    // whatever it says, so "false" still yields 1.
    String str = ((MIDlet)AppController.getInstance().midlet).getAppProperty("USE_FAKE_TRAFFIC_DATA");
    if (str != null && str.length() > 0)
    {
      this.fakeTrafficFlag = 1;
    }
  }

  /**
   * Expects Integer keys mapped to Integer values and returns "" for a null or empty table; each
   * entry is folded into the int array through IntArrayUtil.appendValue, whose returned array
   * replaces the buffer, and the final array is turned into text by toKeyString.
   */
  public static String encodeTable(Hashtable table)
  {
    String result = "";
    if ((table == null) || (table.size() == 0))
      return result;
    int[] values = new int[table.size()];
    Enumeration keys = table.keys();
    while (keys.hasMoreElements())
    {
      // A key that is not an Integer throws ClassCastException; Hashtable enumeration order is
      // unspecified, so entries reach appendValue in no fixed order.
      Integer key = (Integer) keys.nextElement();
      Integer value = (Integer)table.get(key);
      values = IntArrayUtil.appendValue(values, value, key.intValue());
    }
    result = IntArrayUtil.toKeyString(values);
    return result;
  }

  public final String getFirstEntry()
  {
    if ((primaryValue == null) || (primaryValue.length() == 0))
    {
      Vector entries = RecordCache.loadLoginInfo();
      // Set to "" before the lookup so a null or empty login list yields "" rather than null.
      primaryValue = "";
      if ((entries != null) && (entries.size() != 0))
        primaryValue = (String)entries.elementAt(0);
    }
    return primaryValue;
  }

  public final String getSecondEntry()
  {
    // Unlike getFirstEntry, nothing is cached: the login info is loaded again on every call.
    String value = "";
    Vector entries = RecordCache.loadLoginInfo();
    if ((entries != null) && (entries.size() != 0))
      value = (String)entries.elementAt(1);
    return value;
  }

  public final String getThirdEntry()
  {
    String value = "";
    Vector entries = RecordCache.loadLoginInfo();
    if ((entries != null) && (entries.size() != 0))
      value = (String)entries.elementAt(2);
    return value;
  }

  public final String getOperatorName()
  {
    return "T-Mobile";
  }

  public final String getPlatformName()
  {
    return "J2ME";
  }

  public final String getVersion()
  {
    return version;
  }

  public final String getCarrier()
  {
    return carrier;
  }

  public final String getDeviceName()
  {
    String str = RecordCache.getImageInventory();
    if (str == null)
      str = "";
    return str;
  }

  public final String getDeviceId()
  {
    String str = RecordCache.getAudioInventory();
    if (str == null)
      str = "";
    return str;
  }

  public final int getTileWidth()
  {
    return Config.settings.tileWidth;
  }

  public final int getTileHeight()
  {
    return Config.settings.tileHeight;
  }

  /**
   * Falls back to "0", not "", when no rules are stored.
   */
  public final String getSessionId()
  {
    String str = "0";
    Vector rules = RecordCache.loadRules();
    if ((rules != null) && (rules.size() != 0))
      str = (String)rules.elementAt(0);
    return str;
  }

  public final int getParamThree()
  {
    return LookupTables.typeCodes[3];
  }

  public final int getParamFour()
  {
    return LookupTables.typeCodes[4];
  }

  public final int getDefaultValue()
  {
    return 0x0;
  }

  public final int getParamOne()
  {
    return LookupTables.typeCodes[1];
  }

  public final String getRegionName()
  {
    String str = RecordCache.getCatTreeVersion();
    if (str == null)
      str = "";
    return str;
  }

  /**
   * Month is zero-based: 0 gives "JAN", 11 gives "DEC"; anything outside 0 to 11 throws
   * ArrayIndexOutOfBoundsException.
   */
  public static String getMonthName(int month)
  {
    String[] monthNames = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
    return monthNames[month];
  }

  public static String padTwoDigits(int value)
  {
    // Pads single digits only: 7 gives "07", 12 stays "12".
    String str = value < 10 ? "0" + value : "" + value;
    return str;
  }

  public static String formatAddress(Address address)
  {
    // Passes includeName as false, so the address name is never part of this text.
    return buildAddressText(address, false);
  }

  private static String buildAddressText(Address address, boolean includeName)
  {
    String text = "";
    if (address == null)
      return "Current Location";
    // The name is used only when the street does not already begin with it, so name "Cafe" with
    // street "Cafe Row" yields just "Cafe Row".
    if ((includeName) && (address.name != null) && (address.name.length() > 0) && ((address.street == null) || (!address.street.startsWith(address.name))))
      text = address.name;
    if ((address.street != null) && (address.street.length() > 0))
    {
      text = text + (text.equals("") ? "" : ",") + address.street;
    }
    // City, state and zip are added only when both city and state are non-empty; zip is appended
    // as it stands.
    if ((address.city != null) && (address.city.length() > 0) && (address.state != null) && (address.state.length() > 0))
    {
      // Example: street "1 Main St", city "Springfield", state "IL", zip "62701" gives "1 Main St@
      // Springfield, IL 62701".
      text = text + (text.equals("") ? "" : "@".concat(" ")) + address.city + ", " + address.state + " " + address.zip;
    }
    // An address with no usable parts reads the same as a null address.
    if (text.equals(""))
      text = "Current Location";
    return text;
  }

  public final String getPrimaryLine()
  {
    String str = "";
    TxNode prefData = RecordCache.loadPrefData();
    if (prefData != null)
      str = prefData.getMessage(0);
    return str;
  }

  public final String getStatusText()
  {
    return RecordCache.getMenuVersion();
  }

  public final String getServerUrl()
  {
    return RecordCache.getServerAddress();
  }

  /**
   * Starts at zero, so the first call to tryRunGc always collects.
   */
  private static long lastGcTime = 0L;

  /** Runs the garbage collector at most once every five seconds. */
  public static boolean tryRunGc()
  {
    boolean res = false;
    long curTime = System.currentTimeMillis();
    // Example: last run at 10000 ms, a call at 14999 skips and returns false, a call at 15000 runs
    // gc and returns true.
    if (curTime - lastGcTime >= 5000L)
    {
      res = true;
      lastGcTime = curTime;
      System.gc();
    }
    return res;
  }

  /** Parses "host[:port[:port[:port]]]" and configures the connection with it. */
  public static void openConnection(String hostPortStr)
  {
    // Defaults, kept for any port the string leaves out.
    int port = 44003;
    int secondPort = 44002;
    int thirdPort = 44001;
    int sep = hostPortStr.indexOf(":");
    String hostName;
    if (sep >= 0)
    {
      hostName = hostPortStr.substring(0, sep);
      // A trailing colon, as in "h:", keeps all three default ports.
      if (sep < hostPortStr.length() - 1)
      {
        String portsStr = hostPortStr.substring(sep + 1);
        sep = portsStr.indexOf(":");
        if (sep >= 0)
        {
          // Traces: "h:1" sets only port; "h:1:2" sets port and secondPort; "h:1:2:3" sets all
          // three. A non-numeric part, or a fourth port as in "h:1:2:3:4", throws
          // NumberFormatException before configure runs.
          port = Integer.parseInt(portsStr.substring(0, sep));
          String restStr = portsStr.substring(sep + 1);
          sep = restStr.indexOf(":");
          if (sep >= 0)
          {
            secondPort = Integer.parseInt(restStr.substring(0, sep));
            thirdPort = Integer.parseInt(restStr.substring(sep + 1));
          }
          else
          {
            secondPort = Integer.parseInt(restStr);
          }
        }
        else
        {
          port = Integer.parseInt(portsStr);
        }
      }
    }
    else
    {
      hostName = hostPortStr;
    }
    ConnectionManager.configure(AppController.navigationController, hostName, port, secondPort, thirdPort, strictMode, debugEnabled);
  }

  /** Returns the incident nearest to the given position, or null if none lies close enough. */
  public static TrafficEvent findNearestIncident(long latitude, long longitude, int zoom)
  {
    TrafficEvent result = null;
    // THRESHOLDS[zoom] is the side of a square centred on the point, so zoom must be a valid index
    // into that table.
    int tileSize = TimedBuffer.THRESHOLDS[zoom];
    // Four corners as latitude/longitude pairs, in the order low/low, low/high, high/high,
    // high/low.
    long[] corners = new long[8];
    corners[0] = (latitude - tileSize / 2L); corners[1] = (longitude - tileSize / 2L);
    corners[2] = (latitude - tileSize / 2L); corners[3] = (longitude + tileSize / 2L);
    corners[4] = (latitude + tileSize / 2L); corners[5] = (longitude + tileSize / 2L);
    corners[6] = (latitude + tileSize / 2L); corners[7] = (longitude - tileSize / 2L);
    Vector tileKeys = new Vector();
    Hashtable seenKeys = new Hashtable();
    for (int i = 0; i < 4; i++)
    {
      long pointKey = TileGrid.tileKeyFor(corners[(2 * i)], corners[(2 * i + 1)], zoom, tileSize);
      Long keyObject = new Long(pointKey);
      // Corners falling in the same tile give the same key, so between one and four distinct tiles
      // are searched; keys and values are equal here, so checking values works like checking keys.
      if (!seenKeys.contains(keyObject))
      {
        seenKeys.put(keyObject, keyObject);
        tileKeys.addElement(keyObject);
      }
    }
    long bestDist = Long.MAX_VALUE;
    TrafficEvent best = null;
    for (int i = 0; i < tileKeys.size(); i++)
    {
      long pointKey = ((Long)tileKeys.elementAt(i)).longValue();
      // Tiles not held by TileManager, or holding no entries, are skipped rather than loaded.
      TileData tileData = TileManager.getTimed(pointKey, zoom);
      if ((tileData == null) || (tileData.entries == null)) continue;
      for (int j = 0; j < tileData.entries.size(); j++)
      {
        TrafficEvent curPt = (TrafficEvent)tileData.entries.elementAt(j);
        long distX = curPt.latitude - latitude;
        long distY = curPt.longitude - longitude;
        // Squared distance in raw coordinate units; comparing squares avoids a square root, and
        // the strict less-than keeps the first of equally close incidents.
        long dist = distX * distX + distY * distY;
        if (dist < bestDist)
        {
          bestDist = dist;
          best = curPt;
        }
      }
    }
    // Cutoff is (15 << zoom) squared, halved: at zoom 2 that is 60 squared, 3600, halved to 1800,
    // so only an incident closer than about 42.4 units is returned.
    long maxDist = 15L << zoom;
    maxDist = maxDist * maxDist;
    maxDist /= 2L;
    if (bestDist < maxDist)
      result = best;
    return result;
  }

  public static GameCanvas createIncidentDetailScreen(TrafficEvent incident)
  {
    GameCanvas result = null;

    int logoId = Config.resources.incidentIcon;
    // Flag 1 selects the construction icon, 2 the closure icon; any other value keeps the incident
    // icon.
    switch (incident.flags)
    {
      case 1:
        logoId = Config.resources.constructionIcon;
        break;
      case 2:
        logoId = Config.resources.closureIcon;
        break;
    }
    MenuScreen screen = new MenuScreen();
    screen.setTitle("Incident Detail");
    screen.showDetail(screen, logoId, incident.typeName(), incident.roadName, incident.description);
    screen.setLeftCommandId(2);
    result = screen;

    return result;
  }

  public static GameCanvas createTrafficScreen(int screenId, String title, String text, int rightCommandId, int leftCommandId, RecordHandler listener, Navigable keyHandler)
  {
    GameCanvas result = null;

    // Returned as is; the caller decides when to show it.
    GameCanvas screen = result = new GameCanvas(false, true, 3);
    screen.setTitle(title);
    screen.setRightCommandId(rightCommandId);
    screen.setLeftCommandId(leftCommandId);
    screen.listener = listener;
    screen.keyHandler = keyHandler;
    // The screen id is stored as the screen's pending action.
    screen.pendingAction = screenId;
    ScrollingLabel scrollingLabel;
    // The label spans the soft-key layer's full width, starting at its left edge.
    scrollingLabel = new ScrollingLabel(text, 3, screen.softKeyLayer.width);
    scrollingLabel.disabledTextColor = 0xffffff;
    scrollingLabel.alignment = 2;
    scrollingLabel.x = 0;
    // Top offset is the header height capped at 35: a 50-pixel header places it at 35, a 20-pixel
    // header at 20.
    scrollingLabel.y = (Config.settings.headerHeight > 35 ? 35 : Config.settings.headerHeight);
    screen.softKeyLayer.addChild(scrollingLabel);

    return result;
  }

  /** A message screen: the same screen as createTrafficScreen, under the name most callers use. */
  public static GameCanvas createMessageScreen(int screenId, String title, String text, int rightCommandId, int leftCommandId, RecordHandler listener, Navigable keyHandler)
  {
    return createTrafficScreen(screenId, title, text, rightCommandId, leftCommandId, listener, keyHandler);
  }

  /** Shown with the main menu: tells about addresses shared with the user, as the other menus do. */
  public static void showMenuScreen(MenuScreen screen)
  {
    notifyAddressesShared(screen);
  }

  public static void notifyAddressesShared(GameCanvas screen)
  {
    // Shows only when simulating, not already logging, and with a positive count; setting logging
    // first means the message appears once until logging is cleared again.
    if (!AppController.simulating) return;
    if (AppController.logging) return;
    if (AppController.gpsSourceOverride <= 0) return;
    AppController.logging = true;
    int[] commandIds = { 56, 57 };
    int[] commandLabels = { 10001, 10002 };
    // Count 1 gives the singular wording; 3 gives "3 addresses have been shared with you."
    if (AppController.gpsSourceOverride == 1)
    {
      screen.showSelectableMenu(AppController.gpsSourceOverride + " address has been shared with you.", commandIds, commandLabels, false);
    }
    else
    {
      screen.showSelectableMenu(AppController.gpsSourceOverride +" addresses have been shared with you.", commandIds, commandLabels, false);
    }
  }

  public static boolean handleTipAction(int action, String tipText, GameCanvas screen)
  {
    // Action 5 replaces the menu with the legend; any other action shows tipText under a "Tip"
    // header, and true is returned in both cases.
    if (action == 5)
    {
      screen.setMenu(new LegendScreen());
    }
    else
    {
      screen.showTextMenuWithHeader("Tip", tipText);
    }
    return true;
  }

  public final String getAuthToken()
  {
    return RecordCache.brandName;
  }

  public final String getBuildLabel()
  {
    return RecordCache.airportName;
  }

  public final String getServerHost()
  {
    return RecordCache.colorRoad;
  }

  public final String getSessionKey()
  {
    return RecordCache.colorPolygon;
  }

  public final String getUserAgent()
  {
    return RecordCache.colorOthers;
  }

  public final String getTrafficUrl()
  {
    return RecordCache.trafficRuleName;
  }

  public final int getFakeTrafficFlag()
  {
    return fakeTrafficFlag;
  }

  public final String getAudioMimeType()
  {
    String str = "audio/amr";
    String type = RecordCache.getAudioFormat();
    // A stored format is used only if it is one of the three supported types; "audio/wav" or a
    // missing format falls back to "audio/amr".
    if ((type != null) && (isSupportedAudioType(type)))
      str = type;
    return str;
  }

  private static boolean isSupportedAudioType(String mimeType)
  {
    boolean supported = false;
    // Exact, case-sensitive matches only, so "AUDIO/AMR" is not accepted.
    if ((mimeType.equals("audio/vnd.qcelp")) || (mimeType.equals("audio/amr")) || (mimeType.equals("audio/mpeg")))
      supported = true;
    return supported;
  }

  public final String getLocaleName()
  {
    return "en_US";
  }

  public final String getConnectionTypeName()
  {
    return connectionType;
  }

  public final String getNetworkInfo()
  {
    return RecordCache.isNameChanged();
  }

  public final String getShortLabel()
  {
    return RecordCache.loadName(false);
  }

  public final String getLongLabel()
  {
    return RecordCache.loadName(true);
  }

  public final String getBuildNumber()
  {
    String buildId = "";
    try
    {
      // An exception here and a missing attribute both end as "".
      buildId = ((MIDlet)AppController.getInstance().midlet).getAppProperty("MIDlet-BuildNumber");
    }
    catch (Exception ex)
    {
    }
    if (buildId == null)
      buildId = "";

    return buildId;
  }

  private static void initializeMainScreen()
  {
    // Three caches with ids 0, 1 and 2, each sized at half of the medium, large or small size,
    // since the shift right by one halves it.
    TileCache grid1 = new TileCache(0, false, TileCache.mediumSize >> 1);
    TileCache grid2 = new TileCache(1, false, TileCache.largeSize >> 1);
    TileCache grid3 = new TileCache(2, false, TileCache.smallSize >> 1);
    // The same loader goes to MapDataLoader and SharedContext, so both work with one instance.
    DataListener loader = new DataListener(null);
    MapDataLoader.initialize(loader, new ComponentFactory(), OverlayPainter.getInstance(), grid1, grid2, grid3);
    SharedContext.setHandler(loader);
  }

  private static void initializeServices()
  {
    // These objects are built and not kept; only their constructors' work remains.
    new LoginController(null);
    new SearchController2(null, 0);
    new RouteEntryScreen(null, 0);
    new NavigationScreen(null);
    new RouteCalculatorTask(null, null, null);
    RecordCache.loadLoginInfo();
    RecordCache.loadRules();
    RecordCache.loadRatedPois();
    RecordCache.loadPrefConfig();
    // Runs after the login, rules, rated POI and preference data are loaded, and before the recent
    // stops and favourites.
    AppController.persistAll();
    RecordCache.getRecentStops();
    RecordCache.getFavCategories();
    RecordCache.getFavorites();
  }

  public static void startApp()
  {
    try
    {
      // Order matters: the map loader comes first, then the profile store and the preference
      // store, which is published through AppController.preferences before the log writer and
      // services start.
      initializeMainScreen();
      ProfileHolder dataCache = ProfileHolder.getInstance();
      dataCache.store = PersistentCache.secondaryCache;
      PreferenceStore.init(PersistentCache.audioCache, PersistentCache.primaryCache, 1);
      AppController.preferences = PreferenceStore.getInstance();
      LogWriter.getInstance();
      initializeServices();
    }
    catch (Throwable ex)
    {
    }
  }
}
