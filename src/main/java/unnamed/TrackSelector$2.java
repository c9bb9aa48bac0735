/*
 * Empty type used only as the second parameter of TrackEntry's public constructor, for which
 * TrackSelector passes null.
 */
package unnamed;

public final class TrackSelector$2 {
}
