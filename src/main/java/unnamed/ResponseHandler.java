/*
 * Applies a server response to local storage. processResponse checks each optional section of the
 * request, saves it through RecordCache, FavoritesManager or the image and audio byte caches, and
 * nulls many of the consumed fields. A RuntimeException is reported to the user as storage full
 * and any other Exception as service unavailable. Response entries, if present, are then reported
 * under DEFAULT_CODE, and BaseScreen.handleResponse decides whether they were handled; if not, the
 * parent is notified with -8. The static image cache is loaded once at class load and also
 * installed as Config.currentMenu.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ResponseHandler extends Registry {
  /**
   * The key under which response entries are reported.
   */
  public static Integer DEFAULT_CODE = new Integer(100);

  public static PersistentCache imageStore;

  public boolean busy;

  static {
    try {
      imageStore = new PersistentCache("image", true);
      imageStore.load();
      Config.currentMenu = imageStore;
    } catch (Exception exc) {
    }
  }

  public ResponseHandler(BaseScreen aOwner) {
    super(aOwner);
    busy = false;
  }

  /**
   * For example, errno 5 gives "Can't connect to Server [5]. Please try again later."
   */
  public static String errorMessage(int errno) {
    return "Can't connect to Server [" + errno + "]. Please try again later.";
  }

  public void onFailure(TxNode aRequest, int error) {
  }

  /**
   * Clears the cache first if asked, writes each Integer key with its byte[] value, then saves
   * once. Any exception, including a ClassCastException from a wrongly typed entry, is printed and
   * stops the remaining writes and the save.
   */
  private static void storeData(Hashtable aData, PersistentCache aDataStore, boolean clear) {
    try {
      if (clear) {
        aDataStore.clear();
      }

      Enumeration idxs = aData.keys();
      while (idxs.hasMoreElements()) {
        Integer idx = (Integer) idxs.nextElement();
        aDataStore.write(idx, (byte[]) aData.get(idx));
      }
      aDataStore.save();
    } catch (Exception exc) {
      System.out.println("NetworkModel::storeData - exc: " + exc);
    }
  }

  public final boolean processResponse(AbstractServerRequest request) {
    busy = false;
    String errorMsg = "";
    try {
      // Each section is saved only when both its label and its payload are present. Nulling the
      // payload afterwards means a second pass over the same request skips it.
      if (request.codeString != null) {
        if (request.codeNode != null) {
          RecordCache.saveRoadColorData(
              request.codeString, request.codeNode);
          request.codeNode = null;
        }
      }
      if (request.extraString != null) {
        if (request.extraNode != null) {
          RecordCache.savePolygonColorData(
              request.extraString, request.extraNode);
          request.extraNode = null;
        }
      }

      if (request.altString != null) {
        if (request.altNode != null) {
          RecordCache.saveOthersColorData(
              request.altString, request.altNode);
          request.altNode = null;
        }
      }
      if (request.dataNode != null) {
        RecordCache.saveAllPrefs(request.dataNode);
        request.dataNode = null;
      }

      if (request.groupName != null) {
        if ((request.groupIds != null) && (request.groupIds.length > 0) &&
            (request.groupTitles != null)) {
          if ((request.groupNode != null) && (request.groupItems != null)) {
            RecordCache.applyServerConfig(request);
          }
        }
      }

      if (request.recordName != null) {
        if (request.recordNode != null) {
          RecordCache.saveAirport(
              request.recordNode);
          request.recordNode = null;
        }
      }

      if (request.nameValue != null) {
        if (request.nameNode != null) {
          RecordCache.saveBrandNames(request.nameNode);
          request.nameNode = null;
        }
      }

      if (request.rawBytes != null) {
        if (request.rawBytes.length > 0) {
          RecordCache.saveEntitlement(request.rawBytes);
          request.rawBytes = null;
        }
      }

      if (request.sText != null) {
        if (request.sNode != null) {
          RecordCache.saveTrafficRuleName(
              request.sText,
              request.sNode);
          request.sNode = null;
          request.sText = null;
        }
      }

      // For audio this flag decides between full replacement and a merge, because storeData below
      // is called for audio with clear set to false.
      if (request.isHidden) {
        if (request.intByteTable != null) {
          if (request.intByteTable.size() > 0) {
            PersistentCache.audioCache.clear();
          }
        }
      }

      // Clears the image cache early; storeData below clears it again anyway because it is called
      // with clear set to true.
      if (request.isLocked) {
        if (request.secondaryByteTable != null) {
          if (request.secondaryByteTable.size() > 0) {
            imageStore.clear();
          }
        }
      }

      // Images always replace the whole cache. An encoded table of entry sizes is then recorded as
      // the image inventory.
      if (request.secondaryByteTable != null) {
        if (request.secondaryByteTable.size() > 0) {
          storeData(request.secondaryByteTable, imageStore, true);
          request.secondaryByteTable = null;

          String imageInventory = AppInfo.encodeTable(imageStore.
                                                      getSizes());
          RecordCache.setImageInventory(imageInventory);
        }
      }

      // Audio entries are merged into the existing cache unless isHidden already cleared it above.
      if (request.intByteTable != null) {
        if (request.intByteTable.size() > 0) {
          storeData(request.intByteTable, PersistentCache.audioCache, false);
          request.intByteTable = null;

          String audioInventory = AppInfo.encodeTable(PersistentCache.
              audioCache.
              getSizes());
          RecordCache.setAudioInventory(audioInventory);
        }
      }

      if (request.version != null) {
        if ((request.statsArray != null) && (request.valueList != null) &&
            (request.byteList != null) && (request.tableMatrix != null)) {
          Vector info = new Vector();
          // Rules are saved only when all five parts are present; a missing intList is replaced
          // with a fixed default list.
          if (request.intList == null) {
            request.intList = new int[] {
                1, 12, 4, -4, 100, 120, 150, 2, 1, 4, 3, 2
            };
          }
          info.addElement(request.version);
          info.addElement(request.statsArray);
          info.addElement(request.valueList);
          info.addElement(request.byteList);
          info.addElement(request.tableMatrix);
          info.addElement(request.intList);
          RecordCache.saveRules(info);
          request.intList = null;
        }
      }

      if (request.labelText != null) {
        if (request.primaryNode != null) {
          RecordCache.setCatTreeVersion(request.labelText);
          RecordCache.saveCatTree(request.primaryNode);
          request.primaryNode = null;
        }
      }

      if (request.keyString != null) {
        if (request.keyNode != null) {
          RecordCache.setMenuVersion(request.keyString);
          RecordCache.saveMenuData(request.keyNode);
        }
      }

      if (request.nameTag != null) {
        if (request.nameSuffix != null) {
          RecordCache.savePdeServer(
              request.nameTag,
              request.nameSuffix);
        }
      }

      if (request.keyValue != null) {
        if (request.keyName != null) {
          RecordCache.saveLoginInfo(
              AppInfo.
              primaryValue,
              request.keyValue,
              request.keyName);
        }
      }

      // All three favorites sections share latestSequence. It is saved only when newer than the
      // stored time, then reset to -1, so only the first section present can record it. For
      // example, a latest value of 500 against a stored 400 saves 500, and the next section sees
      // -1.
      if (request.decodedList != null) {
        if (AbstractServerRequest.latestSequence !=
            -1) {
          if (AbstractServerRequest.latestSequence > RecordCache.loadTime(false)) {
            RecordCache.saveTime(AbstractServerRequest.
                                 latestSequence, false);
          }
        }

        AbstractServerRequest.latestSequence =
            -1;

        FavoritesManager.commitFavorites(request.decodedList);
        request.decodedList = null;
      }

      if (request.dataList != null) {
        if (AbstractServerRequest.latestSequence !=
            -1) {
          if (AbstractServerRequest.latestSequence > RecordCache.loadTime(false)) {
            RecordCache.saveTime(AbstractServerRequest.
                                 latestSequence, false);
          }
        }

        AbstractServerRequest.latestSequence =
            -1;

        FavoritesManager.reloadFavorites(request.dataList);
        request.dataList = null;
      }

      if (request.objectList != null) {
        if (AbstractServerRequest.latestSequence !=
            -1) {
          if (AbstractServerRequest.latestSequence > RecordCache.loadTime(false)) {
            RecordCache.saveTime(AbstractServerRequest.
                                 latestSequence, false);
          }
        }

        AbstractServerRequest.latestSequence =
            -1;

        FavoritesManager.reloadContacts(request.objectList);
        request.objectList = null;
      }

      if (request.trailerNode != null) {
        RecordCache.saveSplashImage(request.trailerNode);
        request.trailerNode = null;
      }

      // This field is discarded without being used.
      if (request.queueA != null) {
        request.queueA = null;
      }
    }

    catch (RuntimeException e) {
      errorMsg =
          "Storage Full. Please clean up and try again.";
    }

    catch (Exception e) {
      errorMsg =
          "RouteMate not available now. Please try again later.";
    }
    // An empty message means every section was applied without an exception.
    if (errorMsg.length() > 0) {
      BaseScreen.showMessage(errorMsg);
    }

    // Stays true when the response carries no entries, so a failure is reported only when
    // handleResponse says so.
    boolean handled = true;

    if ((request.entries != null) && (request.entries.size() > 0)) {
      reportEntries(DEFAULT_CODE, request.entries);
      handled = BaseScreen.
          handleResponse(this);
    }

    if (!handled) {
      parent.notifyFailure(this, -8);
    }

    return handled;
  }

  public void onProgress(int progress) {

  }

  /**
   * Shows the connection error with its code. Errors from showing it are ignored, and 0 is always
   * returned.
   */
  public long onRequestError(TxNode nd, int code) {
    try {
      BaseScreen.showMessage(errorMessage(code));
    } catch (Exception exc) {};
    return 0;
  }
}
