/*
 * Holds one eagerly created instance whose public handler is read directly and replaced through
 * setHandler under the class lock.
 */
package unnamed;

/**
 * Singleton holding the shared data listener.
 */
public final class SharedContext {

    private static SharedContext instance = new SharedContext();

    public DataListener handler;

    public static synchronized void setHandler(DataListener handler) {
        instance.handler = handler;
    }


    public static SharedContext getInstance() {
        return instance;
    }
}
