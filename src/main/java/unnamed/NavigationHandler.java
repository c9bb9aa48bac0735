/*
 * Runs login and session requests through a lazily created ResponseParser and reports each outcome
 * to the parent screen through onChildResult. connect reads the user, password and server from the
 * handler's value store, saves the password and server, and sends all three. startSession forces
 * auto-reconnect on and sends a clear request. Responses arrive in onFailure, which saves any
 * trailer, id and extra-text data, then branches on the parser's command id (1 or 501) and the
 * error code. onRequestError turns an error code into a message and reports result 1, and the
 * paused flag set by pauseSession makes onFailure drop responses.
 */
package unnamed;

public final class NavigationHandler extends ResponseHandler {
    private ResponseParser engine;
    /**
     * Set by pauseSession and cleared before every send; while it is true, onFailure returns
     * before touching the screen stack.
     */
    private boolean paused;
    public static final Object keyUserName = new Object();
    public static final Object keyDestination = new Object();
    public static final Object keyPassword = new Object();
    public static final Object keyServer = new Object();
    public static final Object keyRoute = new Object();

    public NavigationHandler(BaseScreen parent) {
        super(parent);
    }

    public final void connect() {
        // The parser is created on first use and reused afterwards, so its fields (commandId, url,
        // text) carry over from one response to the next until reset is called.
        if (engine == null) {
            this.engine = new ResponseParser(this, AppInfo.getInstance());
        }
        String user = (String) getValue(keyUserName);
        String pass = (String) getValue(keyPassword);
        String server = (String) getValue(keyServer);
        // The password is stored with flag false and the server with flag true, through the same
        // call OptionsScreen uses for first and last names.
        RecordCache.saveName(pass, false);
        RecordCache.saveName(server, true);
        AppInfo.primaryValue = user;
        this.paused = false;
        this.engine.sendMultiple(user, "", pass, server);
    }

    public final void startSession() {
        ServerTransport.shouldForceAutoReconnect = true;
        if (this.engine == null) {
            this.engine = new ResponseParser(this, AppInfo.getInstance());
        }
        this.paused = false;
        this.engine.sendClear();
    }

    public final void pauseSession() {
        if (this.engine != null) {
            AbstractServerRequest.flushPool();
        }
        this.paused = true;
    }

    public final void onFailure(TxNode response, int errorCode) {
        // Auto-reconnect is switched off on every response, before the paused check, so even a
        // dropped response clears it.
        ServerTransport.shouldForceAutoReconnect = false;
        if (this.paused) {
            return;
        }
        // Assumes the top screen is a GameCanvas; its dialog is hidden before the result is
        // reported.
        GameCanvas canvas = (GameCanvas) ScreenStack.peekScreen();
        canvas.setDialogVisible(false);
        if (this.engine.trailerNode != null) {
            RecordCache.saveSplashImage(this.engine.trailerNode);
        }
        if (this.engine.idNode != null) {
            RecordCache.saveFeatureControl(this.engine.idNode);
        }
        if (this.engine.extraText != null) {
            RecordCache.setAudioFormat(this.engine.extraText);
        }
        BaseScreen screen;
        NavigationHandler handler;
        int msgType;
        if (1 == this.engine.commandId) {
            // For command 1, code 64 or -1 reports result 0 and resets the parser, but only when
            // not busy. Any other code stores the destination and route and reports result 1
            // below.
            if (errorCode == 64 || errorCode == -1) {
                if (!this.busy) {
                    this.parent.onChildResult(this, 0);
                    this.engine.reset();
                }
                return;
            }
            putValue(keyDestination, this.engine.url);
            putValue(keyRoute, this.engine.httpUrl);
            screen = this.parent;
            handler = this;
            msgType = 1;
        } else if (501 == this.engine.commandId) {
            if (errorCode == 64) {
                if (this.engine.text != null) {
                    // Keeps only the last ten characters. For example, a 12-character text
                    // "AB1234567890" becomes "1234567890", which is stored as both the primary
                    // value and the login name before result 4 is reported.
                    String lastTen = lastTenChars(this.engine.text);
                    AppInfo.primaryValue = lastTen;
                    RecordCache.saveLoginName(lastTen);
                }
                this.parent.onChildResult(this, 4);
                this.engine.reset();
                return;
            }
            // Any other code for command 501 stores only the destination and reports result 5.
            // Command ids other than 1 and 501 report nothing.
            putValue(keyDestination, this.engine.url);
            screen = this.parent;
            handler = this;
            msgType = 5;
        } else {
            return;
        }
        screen.onChildResult(handler, msgType);
    }

    public final long onRequestError(TxNode response, int errorCode) {
        ServerTransport.shouldForceAutoReconnect = false;
        // The message for the code is placed under keyDestination so that the parent can read it
        // when it handles result 1.
        String message = errorMessage(errorCode);
        putValue(keyDestination, message);
        this.parent.onChildResult(this, 1);
        return -1;
    }

    private static String lastTenChars(String text) {
        // Text of ten characters or fewer, or null, is returned unchanged.
        if (text != null && text.length() > 10) {
            return text.substring(text.length() - 10);
        }
        return text;
    }

    // static initializers
    static {
        new Object();
    }
}
