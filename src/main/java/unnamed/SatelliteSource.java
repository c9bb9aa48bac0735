/*
 * Interface for satellite entries, signal, time, fix validity, heading and accuracy.
 */
package unnamed;

public interface SatelliteSource {
    Item getSatellite(int value);
    int getSatelliteCount();
    int getSignal();
    long getTime();
    boolean isValid();
    int getFixType();
    int getHeading();
    int getAccuracy();
}
