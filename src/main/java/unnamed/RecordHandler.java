package unnamed;

public interface RecordHandler {
    void onRecord(GameCanvas value, int sourceIndex);

    /*
     * The widgets hand a screen's events on under these names too; each is
     * the same event as onRecord (the implementations delegate to it).
     */

    /** An action of a dialog or list item (LoadingDialog, ItemScreen, IncidentScreen). */
    void onAction(GameCanvas screen, int actionId);

    /** A soft key command chosen (SoftKeys). */
    void onCommandSelected(GameCanvas screen, int commandId);

    /** A key event of a map screen (PoiCanvas). */
    void onEvent(GameCanvas screen, int eventId);

    /** A notification of a scroll panel (ScrollPanel). */
    void onNotify(GameCanvas screen, int eventId);

    /** An event of a screen's own widgets (Submenu, StatusScreen). */
    void onScreenEvent(GameCanvas screen, int eventId);
}
