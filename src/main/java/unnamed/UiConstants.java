/*
 * Static initializer fills the primary and secondary id pairs, the mode code, a threshold table
 * and two list labels once, when the class loads.
 */
package unnamed;

public final class UiConstants {
  public static final int[] idsPrimary;
  public static final int[] idsSecondary;
  /**
   * NavigationScreen2 appends this value to option list 0 as the id for "Ask me each trip".
   */
  public static byte modeCode;
  public static final int[] thresholds;
  public static String receivedLabel;
  public static String favoritesLabel;
  
  
  static { 
       idsPrimary = new int[] { 496, 494 };
       idsSecondary = new int[] { 497, 495 };
       modeCode = (byte) 9;
       int[] altPrimaryIds = new int[] { 488, 486 };
       int[] altSecondaryIds = new int[] { 489, 487 };
       thresholds = new int[] { 1, 12, 4, -4, 100, 120, 150, 2, 1, 4, 3, 2 };
       UiConstants.receivedLabel = "Received Addresses";
       UiConstants.favoritesLabel = "My Favorites";
      
 } 

}
