package unnamed;

public interface RecordHandler {
    void onRecord(GameCanvas value, int sourceIndex);
}
