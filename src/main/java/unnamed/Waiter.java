/*
 * Interface for a close step and a timed sleep, both allowed to throw.
 */
package unnamed;

public interface Waiter {
    void close() throws Exception;
    void sleepFor(long ms) throws Exception;
}
