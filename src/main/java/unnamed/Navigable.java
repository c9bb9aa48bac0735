package unnamed;

/**
 * Takes the key presses of a screen before the screen handles them
 * (GameCanvas.keyHandler), e.g. the main menu's hidden digit shortcuts.
 */
public interface Navigable {
    /**
     * @param keyCode code of the key pressed on the screen
     */
    void onIndexChanged(int keyCode);
}
