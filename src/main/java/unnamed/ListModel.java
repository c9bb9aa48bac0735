package unnamed;

public interface ListModel {
    void onRecord(AppScreen value, int sourceIndex);
}
