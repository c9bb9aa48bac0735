package unnamed;

public interface TrackingListener {
    void close() throws Exception;
    void sleepFor(long ms) throws Exception;
}
