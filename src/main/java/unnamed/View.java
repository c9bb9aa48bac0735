package unnamed;

/**
 * The observer of the route-matching loops: {@link PageNavigator} reports the car
 * on the route, {@link Navigator} the car off it (RouteCalculator implements it).
 */
public interface View {
    /** A fix was matched off the route: positions follow. */
    void showProgress();

    /** No fix came in time. */
    void hideProgress();

    /** The fix quality of the latest fix (its kind), -1 when there was none. */
    void setCurrentIndex(int index);

    /** Where the car is, and the nearest point of a route. */
    void showPosition(TrafficSample fix, RouteCursor nearest);

    /** The route with the given signal (leg id) is followed now. */
    void updateSignal(int signal, boolean announce);

    void resetFrame();

    void showPage(int index);

    /** The car on the route: the cursor moved, at the given speed. */
    void drawFrame(SatelliteSource route, RouteCursor cursor, int speed, TrafficSample fix);

    void endFrame();
}
