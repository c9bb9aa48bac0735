package unnamed;

import java.util.Vector;

public final class NavState implements PlaybackTask {
    public boolean enabled = true;
    public boolean hidden = false;
    public boolean dirty = false;
    public boolean loaded = false;
    public boolean locked = false;
    public boolean visible = false;
    public boolean selected = false;
    public boolean expanded = false;

    public int level = 1;
    public int minLevel;
    public int maxLevel;
    public int offsetX;
    public int offsetY;
    public int spanX;
    public int spanY;
    public int gridStep;
    public int cursor;
    public int count;
    public int index;
    public long lastTime;
    public int width;
    public int height;
    public int left;
    public int top;
    public SatelliteSource source;
    public Vector entries;
    public boolean ready = false;
    public boolean paused = false;
    public boolean failed = false;
    public int retries;
    public RouteData route;
    public String title;
    public String subtitle;
    public String detail;
    public int priority;
    /** Map heading in degrees (the map turns so that it points up). */
    public int heading;
    /** The selected point (destination or map cursor), drawn with its marker. */
    public int targetX;
    public int targetY;
    /** The route's start, drawn with a pin. */
    public int originX;
    public int originY;
    /** Leaves out the street-name label of the current road. */
    public boolean hideDetail;
    /** Set by NavigationScreen when the map goes back to following the car after panning. */
    public boolean recenter;
    /** Set by RouteNavigator on its guidance requests: the map follows the car (drawn at gridStep/cursor). */
    public boolean tracking;
    /** Set by RouteNavigator while the car is off the route and its own fix is shown. */
    public boolean showPosition;
    /** Set by {@link #cancel}: the map loader drops the request instead of delivering its frame. */
    public boolean cancelled;

    /** The navigator cancels the request the map loader works on when it drops its pending work. */
    public final void cancel() {
        cancelled = true;
    }
}
