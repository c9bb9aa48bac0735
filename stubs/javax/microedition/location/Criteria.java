/* Stand-in for JSR-179 (javax.microedition.location), which no registry serves: the selection
 * criteria that GpsReceiver hands to LocationProvider.getInstance. Only the members RouteMate calls. */
package javax.microedition.location;

public class Criteria {
    private int responseTime;
    private boolean speedAndCourseRequired;

    public void setPreferredResponseTime(int time) {
        responseTime = time;
    }

    public void setSpeedAndCourseRequired(boolean required) {
        speedAndCourseRequired = required;
    }
}
