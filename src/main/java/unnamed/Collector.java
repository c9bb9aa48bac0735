/*
 * Interface for a container that takes any object and reports how many it holds.
 */
package unnamed;

public interface Collector {
    void add(Object item);
    int size();
}
