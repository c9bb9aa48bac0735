package unnamed;

/**
 * Table of resource ids: the file of sprite descriptors ({@link #dataFile})
 * and the offset of each sprite descriptor in it, read through
 * {@link Config#resources} and passed to {@link ImageCache#loadResource(int)}.
 * The skin (ResourceLayout) fills it in {@link #loadOffsets()}.
 */
public abstract class LayoutBase {

    /** Resource file holding the sprite descriptors. */
    public String dataFile;

    /** Offsets of the sprite descriptors in {@link #dataFile}. */
    public int sprite14, sprite28, sprite42, sprite56, sprite70, sprite84, sprite112, sprite140;
    public int sprite154, sprite168, sprite182, sprite210, sprite252, sprite266, sprite280, sprite322;
    public int sprite336, sprite364, sprite378, sprite392, sprite406, sprite420, sprite434, sprite448;
    public int sprite462, sprite490, sprite504, sprite518, sprite532, sprite546, sprite560, sprite574;
    public int sprite588, sprite602, sprite644, sprite658, sprite672, sprite686, sprite700, sprite714;
    public int sprite728, sprite742, sprite756, sprite770, sprite784, sprite812, sprite840, sprite854;
    public int sprite868, sprite882, sprite896, sprite924, sprite938, sprite952, sprite966, sprite980;
    public int sprite1022, sprite1036, sprite1050, sprite1064, sprite1092, sprite1106, sprite1120, sprite1176;
    public int sprite1218, sprite1232, sprite1260, sprite1274, sprite1302, sprite1316, sprite1344, sprite1372;
    public int sprite1386, sprite1400, sprite1414, sprite1456, sprite1470, sprite1484, sprite1498, sprite1512;
    public int sprite1526, sprite1554, sprite1568, sprite1582, sprite1596, sprite1652, sprite1666, sprite1680;
    public int sprite1694, sprite1736, sprite1750, sprite1764, sprite1778, sprite1792, sprite1820, sprite1848;
    public int sprite1862, sprite1890, sprite1918, sprite1932, sprite1946, sprite1960, sprite1974, sprite1988;
    public int sprite2002, sprite2030, sprite2044, sprite2058, sprite2072, sprite2086, sprite2100, sprite2114;
    public int sprite2128, sprite2142, sprite2156, sprite2170, sprite2184, sprite2198, sprite2226, sprite2240;

    /** Named sprites used by the screens and widgets. */
    public int altEmptyStar, altFilledStar, altHalfStar, altTileImageId, altTopImageId, arrowDown;
    public int arrowDownIcon, arrowId, arrowImageId, arrowUp, arrowUpIcon, backgroundId;
    public int backgroundImageId, bandIcon, barEmptyId, barFilledId, barImageId, closureIcon;
    public int constructionIcon, darkTileImageId, disabledBackgroundId, downArrowIcon, downArrowResource, driveToIconId;
    public int emptyStar, filledStar, frameBottom, frameBottomLeft, frameBottomRight, frameLeft;
    public int frameRight, frameStripId, frameTop, frameTopLeft, frameTopRight, halfStar;
    public int headerImageId, headerTileImageId, iconBranch, iconBusStop, iconBusTerminal, iconSign;
    public int incidentIcon, incidentMinorIcon, incidentModerateIcon, incidentSevereIcon, keyIcon, l;
    public int leftIconId1, leftIconId2, leftIconId3, leftIconId4, loadingIcon, mapsIconId;
    public int markerIcon, nextArrowImage, noSpeedIcon, pinIcon, placeholderImage, playImageId;
    public int prevArrowImage, r, rateIconId, rightIconId1, rightIconId2, rightIconId3;
    public int rightIconId4, searchIconId, softKeysBackground, speedFastIcon, speedMediumIcon, speedSlowIcon;
    public int splashId, splashImageId, thumbIcon, tileImageId, timerImageId, titleBarImageId;
    public int titleImageId, topImageId, typeIcon0, typeIcon1, typeIcon11, typeIcon2;
    public int typeIcon3, typeIcon4, typeIcon6, typeIcon7, typeIcon8, upArrowIcon;
    public int upArrowResource;

    /** Icons of the list entries (Config.icons / Config.images). */
    public int checkedIcon, uncheckedIcon, createIcon, refreshIcon, refreshFocusedIcon, categoryIcon;
    public int sharedIcon, focusArrow, toolsIconId;

    /** Number of frames side by side in the sprite {@link #frameStripId}. */
    public int frameCount;

    /** Sets {@link #dataFile} and the sprite offsets. */
    public abstract void loadOffsets();
}
