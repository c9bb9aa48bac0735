package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// ============================================================
// SECTION: RESOURCES
// ============================================================

/**
 * Static image cache.
 * <p>
 * Loads sprites described in the resource file, cropped from shared
 * source images, plus whole images by id, and can scale them.
 * </p>
 */
public final class ImageCache {

    /**
     * Loaded once when the class initialises; loadResource reads every sprite descriptor (id below
     * 10000) from this data.
     */
    private static ByteResource resources =
            ByteResource.load(Config.resources.dataFile);

    // file names of the source images loaded from the jar (slots 5, 8 and 9)
    private static final String[] imageNames = new String[]{
            "merge_icon", "turns",
            "transparent", "number", "andthen",
            "logo", "compass", "nav", "background",
            "local_image",
            "cursors", "smallturns",
            "title"
    };

    /**
     * loadImage maps a table index to the resource id stored here, after removing any 100, 200,
     * 300 or 400 offset. The table has 28 entries, and each negative entry holds minus its own
     * position (-8 at 8, -16 at 16).
     */
    private static final short[] imageIndexes = new short[]{
            (short) Config.resources.sprite1848, (short) Config.resources.sprite882,
            (short) Config.resources.sprite1106, (short) Config.resources.sprite322, (short) Config.resources.sprite1652,
            (short) Config.resources.sprite84, (short) Config.resources.sprite1400, (short) Config.resources.sprite700,
            -8, -9,
            (short) Config.resources.sprite378, (short) Config.resources.sprite1932,
            (short) Config.resources.sprite252, (short) Config.resources.sprite448, (short) Config.resources.sprite1386,
            (short) Config.resources.sprite2156, -16, (short) Config.resources.sprite504, (short) Config.resources.sprite1260,
            (short) Config.resources.sprite560, (short) Config.resources.sprite2198, (short) Config.resources.sprite1778,
            -22, -23, -24, -25,
            (short) Config.resources.sprite364, (short) Config.resources.sprite1792
    };

    /**
     * Read by loadAltImage with the same index rule. Its negative entries sit at the same
     * positions as in imageIndexes, and it has two more entries (30).
     */
    private static final short[] altIndexes = new short[]{
            (short) Config.resources.sprite42,
            (short) Config.resources.sprite546,
            (short) Config.resources.sprite182,
            (short) Config.resources.sprite2072,
            (short) Config.resources.sprite770,
            (short) Config.resources.sprite1316,
            (short) Config.resources.sprite532,
            (short) Config.resources.sprite1582,
            -8, -9,
            (short) Config.resources.sprite462,
            (short) Config.resources.sprite1526,
            (short) Config.resources.sprite518,
            (short) Config.resources.sprite686,
            (short) Config.resources.sprite210,
            (short) Config.resources.sprite266,
            -16,
            (short) Config.resources.sprite924,
            (short) Config.resources.sprite1862,
            (short) Config.resources.sprite420,
            (short) Config.resources.sprite1736,
            (short) Config.resources.sprite896,
            -22, -23, -24, -25,
            (short) Config.resources.sprite14,
            (short) Config.resources.sprite588,
            (short) Config.resources.sprite70,
            (short) Config.resources.sprite938
    };

    // source images by slot, indexed like imageNames
    public static Image[] imageSlots = new Image[13];

    // slots whose images may be dropped to make room for another one
    private static boolean[] cacheable = new boolean[]{
            true, true, false, false, false, true, true, false, false, false, false, true, false
    };

    /**
     * scaleImageInto reads the whole source into pixelBuffer and writes the result into
     * scratchBuffer, so both source and target must fit in 100 * 100 = 10000 pixels. A larger one
     * throws, is caught, and the scale returns null.
     */
    private static int cacheWidth = 10 * 10;
    private static int cacheHeight = 10 * 10;

    public static int[] pixelBuffer = new int[cacheWidth * cacheHeight];
    private static int[] scratchBuffer = new int[cacheWidth * cacheHeight];

    private static Hashtable imageMap = new Hashtable();
    /**
     * Side length of the square images returned for ids 400 and up (36 pixels).
     */
    private static int defaultSize = 10 * 3 + 6;

    /**
     * Clears the image map cache. Frees all cached images.
     */
    public static void clear() {
        // Only whole images (ids from 10000 up) live in imageMap; source images in imageSlots stay
        // loaded.
        imageMap.clear();
    }

    /**
     * Loads the image at the given index of {@link #imageIndexes}.
     * Indexes from 100, 200, 300 and 400 up refer to the same entries scaled
     * to 2/3, 1/2, 3/4 and to {@link #defaultSize} square.
     *
     * @param id image index
     * @return loaded/scaled Image or null on error
     */
    public static Image loadImage(int id) { // 'id' — source image index
        try {
            // Tested before the offset bands, so this id is passed straight to loadResource as a
            // resource id and not used as a table index.
            if (id == Config.resources.sprite1820) {
                return loadResource(Config.resources.sprite1820);
            }

            Image sv;
            Image img;
            Image newImage; // 'newImage' — destination image
            // Bands are tested from the highest down, so id 205 means entry 5 at half size. An
            // index past the table end, or a null source image, throws and ends in null.
            if (id >= 400) {
                img = loadResource(imageIndexes[id - 400]);
                return scaleImage(img, defaultSize, defaultSize);
            }
            if (id >= 300) {
                sv = loadResource(imageIndexes[id - 300]);
                // Integer division rounds down: a 30x20 image becomes 22x15.
                return scaleImage(sv, (3 * sv.getWidth()) / 4, (3 * sv.getHeight()) / 4);
            }
            if (id >= 200) {
                sv = loadResource(imageIndexes[id - 200]);
                return scaleImage(sv, sv.getWidth() / 2, sv.getHeight() / 2);
            }
            if (id >= 100) {
                sv = loadResource(imageIndexes[id - 100]);
                // A 30x20 image becomes 20x13. A 1-pixel side becomes 0, and scaling to 0 returns
                // null.
                return scaleImage(sv, (2 * sv.getWidth()) / 3, (2 * sv.getHeight()) / 3);
            }

            newImage = loadResource(imageIndexes[id]);
            return newImage;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Loads an icon by resource id, as the legend calls it.
     *
     * @param id resource id
     * @return the image, or null if it could not be loaded
     */
    public static Image getIcon(int id) {
        return loadResource(id);
    }

    public static Image loadAltImage(int id) { // 'id' — source image index
        try {
            Image sv;
            // An index outside altIndexes throws and returns null.
            sv = loadResource(altIndexes[id]);
            return sv;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Loads an image resource by id.
     * <p>
     * Ids below 10000 name a sprite descriptor in the resource file:
     * a short[] with left, top, width, height, source image slot and
     * transform. The sprite is cropped from the source image of that slot
     * via {@link Image#createImage(Image, int, int, int, int, int)}.
     *
     * Larger ids are whole images, read from the current resource data or
     * from "/id.png", and kept in {@link #imageMap}.
     *
     * @param id resource id
     * @return Image instance representing the resource, or null if the resource could not be found
     */
    public static synchronized Image loadResource(int id) { // 'id' — resource index
        try {
            if (id < 10000) {
                short[] fi; // 'fi' — fragment info
                // A descriptor needs at least 6 shorts: left, top, width, height, slot, transform.
                if ((fi = resources.readShortArray(id)) == null || fi.length < 6) {
                    return null;
                }

                short slot; // index into imageSlots
                if ((slot = fi[4]) < 0 || slot > 13) {
                    return null;
                }
                Image source = imageSlots[slot]; // 'source' — cached source image
                if (source == null) {
                    // Before loading a droppable slot, the first other loaded droppable slot is
                    // released. Each such load frees one, so only one droppable source image stays
                    // held at a time. Other slots are kept until overwritten.
                    if (cacheable[slot] == true) {
                        for (int i = 0; i < 13; i++) {
                            if (imageSlots[i] != null
                                    && cacheable[i] == true) {
                                imageSlots[i] = null;
                                break;
                            }
                        }
                    }

                    try {
                        // Slots 5, 8 and 9 come from the jar by file name. Every other slot is
                        // read from Config.currentMenu, keyed by the boxed slot number. A null
                        // currentMenu or unreadable bytes leave source null.
                        if (slot != 5 && slot != 8 && slot != 9) {
                            byte[] resourceData = null; // 'resourceData' — bytes
                            if ((resourceData = Config.currentMenu
                                    .read(new Integer(slot))) != null) {
                                source = Image.createImage(resourceData, 0,
                                        resourceData.length);
                            }
                        } else {
                            source = Image.createImage("/"
                                    + imageNames[slot] + ".png");
                        }
                    } catch (Exception ignored) {
                    }

                    // Slot 5 is never stored, so it is read from the jar again on every request.
                    if (source != null && slot != 5) {
                        imageSlots[slot] = source;
                    }
                }

                if (source == null) {
                    return null;
                }

                // A negative width or height, or one larger than the source, returns the whole
                // source uncropped. Left and top are not checked here; a region outside the source
                // makes createImage throw, and the call returns null.
                if (fi[2] > source.getWidth()
                        || fi[3] > source.getHeight()
                        || fi[2] < 0 || fi[3] < 0) {
                    return source;
                }

                Image i; // 'i' — image instance
                i = Image.createImage(source, fi[0], fi[1], fi[2], fi[3], fi[5]); // left, top, width, height, transform

                return i;
            } else {
                byte[] resourceData = null; // 'resourceData' — bytes
                Image i = null; // 'i' — image instance
                try {
                    Integer j = new Integer(id); // 'j' — boxed index
                    // A cached image is returned as is. Otherwise the current resource data is
                    // tried first, then the jar file, e.g. id 10001 reads "/10001.png". Only
                    // successful loads are cached.
                    if ((i = (Image) imageMap.get(j)) == null) {
                        if (Config.currentMenu != null
                                && (resourceData = Config.currentMenu
                                .read(j)) != null) {
                            i = Image.createImage(resourceData, 0,
                                    resourceData.length);
                            if (i != null) {
                                imageMap.put(j, i);
                            }
                        }

                        // A missing jar file throws; the Throwable catch turns that into null.
                        if (i == null
                                && (i = Image.createImage("/" + id + ".png")) != null) {
                            imageMap.put(j, i);
                        }
                        return i;
                    } else {
                        return i;
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Scales an image to the given width and height by sampling rows and columns.
     * <p>
     * Uses {@link #pixelBuffer} and {@link #scratchBuffer} as pixel buffers.
     * </p>
     *
     * @param sourceImage source image
     * @param targetWidth desired width in pixels
     * @param targetHeight desired height in pixels
     * @return scaled image or null on failure
     */
    private static synchronized Image scaleImage(Image sourceImage, int targetWidth, int targetHeight) {
        // Synchronized because every scale shares the two static buffers. The buffers must not be
        // touched while an image is being built from them.
        return scaleImageInto(sourceImage, targetWidth, targetHeight, pixelBuffer);
    }

    private static Image scaleImageInto(Image sourceImage, int targetWidth, int targetHeight, int[] outBuffer) {
        try {
            int sourceW = sourceImage.getWidth();   // 'sourceW' — source width
            int sourceH = sourceImage.getHeight();   // 'sourceH' — source height
            int i;
            int j;
            if (sourceImage.isMutable()) {

            }

            // A scan length of sourceW packs rows back to back, so source row r starts at r *
            // sourceW.
            sourceImage.getRGB(outBuffer, 0, sourceW, 0, 0, sourceW, sourceH);
            // A zero target size fails on the first write below and the method returns null.
            short[] tempImage = new short[targetHeight]; // 'tempImage' — row mapping
            short[] resultImage = new short[targetWidth]; // 'resultImage' — column mapping

            int _ai = 0, _bi = 0, _tmp = 0, _sum = 0;

            // Error-accumulating stepping over max(sourceH, targetHeight) steps fills
            // tempImage[target row] with a source row. Scaling 4 rows to 2 gives [1, 3]; scaling 2
            // rows to 4 gives [0, 0, 1, 1].
            for (i = (sourceH > targetHeight ? sourceH : targetHeight), j = 0; j <= i; j++) {
                tempImage[_bi] = (short) _ai;

                _tmp += sourceH;
                _sum += targetHeight;

                if (_tmp > i) {
                    _tmp -= i;
                    _ai++;
                }
                if (_sum > i) {
                    _sum -= i;
                    _bi++;
                }
            }

            _ai = 0;
            _bi = 0;
            _tmp = 0;
            _sum = 0;

            // The same stepping on columns fills resultImage[target column] with a source column.
            for (i = (sourceW > targetWidth ? sourceW : targetWidth), j = 0; j <= i; j++) {
                resultImage[_bi] = (short) _ai;

                _tmp += sourceW;
                _sum += targetWidth;

                if (_tmp > i) {
                    _tmp -= i;
                    _ai++;
                }
                if (_sum > i) {
                    _sum -= i;
                    _bi++;
                }
            }

            _ai = 0;
            int _bj = 0;
            // Starts at -1 so the first target row is never treated as a repeat.
            short last_line = -1;
            for (j = 0; j < targetHeight; j++) {

                // same source row as the previous line: copy that line
                if (last_line == tempImage[j]) {
                    System.arraycopy(scratchBuffer, _ai - targetWidth, scratchBuffer, _ai, targetWidth);
                    _ai += targetWidth;
                    continue;
                }

                for (int k = 0, m = 0; k < targetWidth; k++, m++) {
                    scratchBuffer[_ai + m] = outBuffer[_bj + resultImage[k]];
                }

                _bj += (tempImage[j] - last_line) * sourceW;
                _ai += targetWidth;
                last_line = tempImage[j];

            }

            // processAlpha is false, so every pixel of the result is opaque.
            Image gui = Image.createRGBImage(scratchBuffer, targetWidth, targetHeight, false);
            return gui;
        } catch (Exception ignored) {
        }
        return null;
    }
}
