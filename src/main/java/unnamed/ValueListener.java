package unnamed;

// Callback that receives an int value.
public interface ValueListener {

    /**
     * Implementations may throw any Exception, which callers must handle.
     */
    void onValue(int value) throws Exception;

}
