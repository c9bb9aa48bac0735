/*
 * Draws a shared map screen from three vectors of shapes (a main layer, a label layer and
 * overlays) that another thread hands over through update, which installs them and then blocks
 * until a paint has run. Paint and update coordinate through two monitors: drawLock keeps a frame
 * from being swapped in the middle of a paint, and repaintLock guards the paint counter that
 * update waits on. Key input is turned into numeric record codes and sent to the screen's
 * listener. One instance exists, and it is created with the splash image as its background.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapCanvas extends Widget {

    //#region fields
    // fields
    public static byte mode = 1;
    private Vector overlays = null;
    private Vector mainLayer = null;
    private Vector labelLayer = null;
    public Object drawLock = new Object();
    /**
     * 2 lets paint tile the background image; update sets 2 when the navigation state is enabled
     * and 1 otherwise.
     */
    private byte renderMode = 2;
    public Image background;
    public boolean showHint = false;
    /**
     * Panel painted last, over everything else, and anchored to the bottom-right corner by
     * setFocus.
     */
    private TrafficPanel focus = null;
    /**
     * Set by update; the debug line shows the milliseconds elapsed since then.
     */
    public long startTime;
    public String debugText = null;
    private ComponentFactory resolver = new ComponentFactory();
    public Object repaintLock = new Object();
    /**
     * Created eagerly, so the splash image is loaded when the class initializes.
     */
    private static MapCanvas instance = new MapCanvas();
    /**
     * Raised once after each paint; update compares it with the value it read before repainting.
     */
    private int paintCount = 0;
    private String loadingText = "Loading ...";
    //#endregion

    //#region lifecycle
    // lifecycle
    private MapCanvas() {
        this.background = ImageCache.loadResource(Config.resources.splashId);
    }
    //#endregion

    //#region instance
    // instance
    public static MapCanvas getInstance() {
        return instance;
    }
    //#endregion

    /** The screen the shared map is shown on. */
    public final GameCanvas getOverlay() {
        return getScreen();
    }

    //#region focus
    // focus
    public final void setFocus(TrafficPanel c) {
        this.focus = c;
        if (c != null) {
            // Anchors the panel to the bottom-right corner: for example, a 240x320 canvas and a
            // 100x40 panel put the panel at (140, 280).
            c.setBounds(this.width - c.width, this.height - c.height, c.width, c.height);
        }
    }
    //#endregion

    //#region paint
    // paint
    public final void paint(Graphics p) {
        boolean hasLayer = false;
        synchronized (this.drawLock) {
            // The caller's clip is saved so it can be restored at the end, because drawing below
            // uses the whole widget area.
            int cx = p.getClipX();
            int cy = p.getClipY();
            int cw = p.getClipWidth();
            int ch = p.getClipHeight();
            p.setClip(0, 0, this.width, this.height);

            // layers
            Vector layers = this.mainLayer;
            Vector layers2 = this.labelLayer;
            Vector overlaysShadow = this.overlays;

            // Clears the whole area to a fixed color before any layer is drawn.
            p.setColor(-855353);
            p.fillRect(0, 0, this.width, this.height);

            // main layers
            if (layers != null) {
                Marker shadow = null;
                // back
                for (int i = 0; i < layers.size(); i++) {
                    Object r = layers.elementAt(i);
                    if (r instanceof Marker) {
                        shadow = (Marker) r;
                        shadow.paintBack(p);
                    } else if (r instanceof Polyline) {
                        Polyline p2 = (Polyline) r;
                        p2.add(p);
                    } else if (r instanceof PathShape) {
                        PathShape ref = (PathShape) r;
                        // A PathShape is resolved into a Marker through the resolver on each pass,
                        // so it is resolved twice per paint.
                        shadow = (Marker) ref.resolve(this.resolver);
                        shadow.paintBack(p);
                    } else if (r instanceof LoadingPainter) {
                        // A LoadingPainter counts as a layer for the loading-text test further
                        // down.
                        hasLayer = true;
                        LoadingPainter p2 = (LoadingPainter) r;
                        p2.add(p);
                    } else if (r instanceof TimedBuffer) {
                        TimedBuffer ib = (TimedBuffer) r;
                        if (ib.data != null) {
                            try {
                                // The image bytes are decoded again on every paint and drawn at
                                // (count, flags); a decode or draw failure only skips that buffer.
                                Image timg = Image.createImage(ib.data, 0, ib.data.length);
                                p.drawImage(timg, ib.count, ib.flags, Graphics.TOP | Graphics.LEFT);
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                // front
                for (int i = 0; i < layers.size(); i++) {
                    Object r = layers.elementAt(i);
                    if (r instanceof Marker) {
                        shadow = (Marker) r;
                    } else if (r instanceof PathShape) {
                        PathShape ref = (PathShape) r;
                        shadow = (Marker) ref.resolve(this.resolver);
                    } else {
                        continue;
                    }
                    shadow.add(p);
                }
            }

            // layers2
            if (layers2 != null) {
                // The label layer uses the same two passes, but its image buffers are drawn in the
                // front pass, above the backs of the label markers.
                Marker shadow = null;
                // back
                for (int i = 0; i < layers2.size(); i++) {
                    Object r = layers2.elementAt(i);
                    if (r instanceof Marker) {
                        shadow = (Marker) r;
                        shadow.paintBack(p);
                    }
                }

                // front
                for (int i = 0; i < layers2.size(); i++) {
                    Object r = layers2.elementAt(i);
                    if (r instanceof Marker) {
                        shadow = (Marker) r;
                        shadow.add(p);
                    } else if (r instanceof TimedBuffer) {
                        TimedBuffer ib = (TimedBuffer) r;
                        if (ib.data != null) {
                            try {
                                Image timg = Image.createImage(ib.data, 0, ib.data.length);
                                p.drawImage(timg, ib.count, ib.flags, Graphics.TOP | Graphics.LEFT);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

            // overlays
            IconShape overlay = null;
            IconShape overlay2 = null;
            if (overlaysShadow != null) {
                for (int i = 0; i < overlaysShadow.size(); i++) {
                    Object r = overlaysShadow.elementAt(i);
                    // IconShapes with index 4 and 3 are held back and drawn after the background;
                    // if several share an index, the last one in the vector wins.
                    if (r instanceof IconShape) {
                        IconShape ki = (IconShape) r;
                        if (ki.index == 4) {
                            overlay = ki;
                            continue;
                        } else if (ki.index == 3) {
                            overlay2 = ki;
                            continue;
                        }
                    }
                    // Other Collectors are drawn now, except LabelShapes that are not selected,
                    // which wait for the last overlay pass.
                    if (r instanceof Collector) {
                        if (r instanceof LabelShape) {
                            LabelShape ms = (LabelShape) r;
                            if (!ms.selected) {
                                continue;
                            }
                        }
                        Collector overlay3 = (Collector) r;
                        overlay3.add(p);
                    }
                }
            }

            // content
            boolean hasContent = layers != null && layers.size() != 0
                    || layers2 != null && layers2.size() != 0
                    || overlaysShadow != null && overlaysShadow.size() != 0;

            // background
            if (this.background != null && this.renderMode == 2 && hasContent) {
                // Ceiling division gives enough tiles to cover maxWidth: for maxWidth 240 and a
                // 100-pixel image, 239/100+1 = 3 tiles at x 0, 100 and 200. The y value is min(0,
                // height/8 - imageHeight): a height of 320 and a 60-pixel image give 40-60 = -20,
                // so the image is raised 20 pixels.
                int num = (Config.settings.maxWidth - 1) / this.background.getWidth() + 1;
                for (int i = 0; i < num; i++) {
                    p.drawImage(this.background, i * this.background.getWidth(), (this.height / 8 - this.background.getHeight()) > 0 ? 0 : (this.height / 8 - this.background.getHeight()), Graphics.TOP | Graphics.LEFT);
                }
            }

            // slots
            if (overlay != null) {
                overlay.add(p);
            }
            if (overlay2 != null) {
                overlay2.add(p);
            }

            // unselected labels
            if (overlaysShadow != null) {
                for (int i = 0; i < overlaysShadow.size(); i++) {
                    Object r = overlaysShadow.elementAt(i);
                    if (r instanceof LabelShape && !((LabelShape) r).selected) {
                        Collector overlay3 = (Collector) r;
                        overlay3.add(p);
                    }
                }
            }

            // The loading text appears when nothing at all is present, or when a hint is requested
            // and both layers are empty with no LoadingPainter. It is centered: a 240-wide canvas
            // and 80-wide text give x = 80.
            if (!hasLayer && ((layers == null || layers.size() == 0) && (layers2 == null || layers2.size() == 0)) && this.showHint || !hasContent) {
                p.setColor(0);
                p.drawString(this.loadingText, (this.width - p.getFont().charsWidth(this.loadingText.toCharArray(), 0, this.loadingText.length())) / 2, (this.height - p.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }

            // controls
            if (this.focus != null && ((Widget) this.focus).enabled) {
                // The origin is moved so the panel paints in its own coordinates, then it is moved
                // back.
                p.translate(((Widget) this.focus).x, ((Widget) this.focus).y);
                this.focus.paint(p);
                p.translate(-((Widget) this.focus).x, -((Widget) this.focus).y);
            }

            p.setColor(0);
            if (this.debugText != null) {
                p.drawString(this.debugText, 5, 20, Graphics.TOP | Graphics.LEFT);
                // Garbage is collected before free memory is read; the second line shows the
                // milliseconds since update and the free memory in KiB (shifted right by 10).
                System.gc();
                long delta = System.currentTimeMillis() - this.startTime;
                long freemem = Runtime.getRuntime().freeMemory();
                p.drawString(new StringBuffer().append(delta).append(",").append(freemem >> 10).toString(), 5, 40, Graphics.TOP | Graphics.LEFT);
            }

            DistanceFormat.flush();

            // Restores the caller's clip saved at the start.
            p.setClip(cx, cy, cw, ch);
        }

        // The counter is raised after drawLock is released; notify wakes an update call that is
        // waiting for this paint.
        synchronized (this.repaintLock) {
            this.paintCount++;
            this.repaintLock.notify();
        }
    }
    //#endregion

    //#region input
    // input
    public final boolean handlesKey(int keyState) {
        GameCanvas gc = getScreen();
        if (gc == null) {
            return false;
        }

        // Positive values are compared as they are; any other value is first converted with the
        // screen's getGameAction.
        int key = (keyState > 0) ? keyState : toGameAction(keyState);
        int value = 0;
        switch (key) {
        case Canvas.UP:
            value = 5611;
            break;
        case Canvas.DOWN:
            value = 5612;
            break;
        case Canvas.RIGHT:
            value = 5614;
            break;
        case Canvas.LEFT:
            value = 5613;
            break;
        case Canvas.KEY_POUND:
            value = 5602;
            break;
        case Canvas.KEY_STAR:
            value = 5601;
            break;
        }
        // An unmapped key returns false so the caller can handle it; a mapped code goes to the
        // screen's listener.
        if (value != 0) {
            gc.listener.onRecord(gc, value);
            return true;
        }

        return false;
    }

    private int toGameAction(int keyCode) {
        // Needs a non-null screen; both callers check for one before calling this.
        return getScreen().getGameAction(keyCode);
    }

    public final boolean handlesPointer(int keyState) {
        GameCanvas gc = getScreen();
        if (gc == null) {
            return false;
        }

        // Same mapping as handlesKey, without the pound and star keys.
        int key = (keyState > 0) ? keyState : toGameAction(keyState);
        int value = 0;
        switch (key) {
        case Canvas.UP:
            value = 5611;
            break;
        case Canvas.DOWN:
            value = 5612;
            break;
        case Canvas.RIGHT:
            value = 5614;
            break;
        case Canvas.LEFT:
            value = 5613;
            break;
        }
        if (value != 0) {
            gc.listener.onRecord(gc, value);
            return true;
        }

        return false;
    }
    //#endregion

    //#region state
    // state
    private void applyState(RenderFrame r) {
        // All three vectors are replaced together; both callers also hold drawLock, so paint never
        // sees a mix of old and new frames.
        synchronized (this.repaintLock) {
            this.mainLayer = r.entries;
            this.labelLayer = r.pending;
            this.overlays = r.extras;
        }
    }

    public final void update(NavState r, RenderFrame r2) {
        try {
            this.startTime = System.currentTimeMillis();

            int seen;
            synchronized (this.drawLock) {
                // The frame's dirty flag becomes showHint, and the enabled state chooses render
                // mode 2 (background) or 1.
                this.showHint = r2.dirty;
                this.renderMode = (byte) (r.enabled ? 2 : 1);
                this.debugText = r.subtitle;
                this.applyState(r2);
                synchronized (this.repaintLock) {
                    // The counter is read while drawLock is still held, before a paint can start
                    // drawing the new frame.
                    seen = this.paintCount;
                }
            }
            this.repaint2();

            // wait until the next paint has finished
            int t = 0;
            // A single wait of at most 5000 ms, made only if no paint has finished since the read;
            // any exception in update is swallowed.
            synchronized (this.repaintLock) {
                try {
                    if (this.paintCount == seen) {
                        this.repaintLock.wait(5000);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    public final void setRenderMode(byte mode, byte mode2) {
        // Only the first argument is used.
        this.renderMode = mode;
    }
    //#endregion

    //#region size
    // size
    public final void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);

        LogWriter ppt = LogWriter.getInstance();
        // Keeps the LogWriter singleton the same size as the canvas.
        ppt.setSize(width, height);
    }
    //#endregion

    //#region reset
    // reset
    public final void clearLayers() {
        // Uses empty vectors rather than null; paint then finds no content and shows the loading
        // text.
        RenderFrame r = new RenderFrame();
        r.extras = new Vector();
        r.pending = new Vector();
        r.entries = new Vector();
        synchronized (this.drawLock) {
            this.applyState(r);
        }
    }
    //#endregion

}
