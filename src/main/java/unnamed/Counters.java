/*
 * Global static tallies of requests and failures, both starting at zero.
 */
package unnamed;

public final class Counters {
   public static int requests = 0;
   public static int failures = 0;
}
