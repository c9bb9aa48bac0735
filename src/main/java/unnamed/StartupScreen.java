/*
 * Handles the startup information request. loadInfo sends the stored time and splash version
 * through an AlertMessage. The response and errors are reported to the parent as result codes.
 */
package unnamed;

// Referenced classes of package unnamed:
//            BaseScreen, AbstractServerRequest, AlertMessage, RecordCache, 
//            TxNode, ResponseHandler, AppInfo

public final class StartupScreen extends ResponseHandler {

    public StartupScreen(BaseScreen bs) {
        super(bs);
        form = new AlertMessage(this, AppInfo.getInstance());
    }

    public final void onFailure(TxNode node, int reason) {
        // Acts only on command 414: each non-null form field is saved to RecordCache, the parent
        // gets 3 for reason 64 and 1 otherwise, and the form is reset.
        if (form.commandId == 414) {
            if (form.idNode != null)
                RecordCache.saveFeatureControl(form.idNode);
            if (form.extraText != null)
                RecordCache.setAudioFormat(form.extraText);
            if (form.splashVersion != null)
                RecordCache.setSplashVersion(form.splashVersion);
            if (form.trailerNode != null)
                RecordCache.saveSplashImage(form.trailerNode);
            if (form.fallbackText != null)
                RecordCache.setAttributions(form.fallbackText);
            if (reason == 64)
                parent.onChildResult(this, 3);
            else
                parent.onChildResult(this, 1);
            form.reset();
        }
    }

    public final void loadInfo() {
        long server = RecordCache.loadTime(false);
        String splash = RecordCache.getSplashVersion();
        form.sendTimedNotice(server, 0, 0, splash);
    }

    public static String errorMessage(int reason) {
        // The reason is ignored, so every failure gets the same text.
        return "Unable to get information at startup.";
    }

    public final long onRequestError(TxNode node, int reason) {
        String error = errorMessage(reason);
        // Keeps the text under KEY_STARTUP_ERROR_MESSAGE, then reports code 2 to the parent.
        storeValue(KEY_STARTUP_ERROR_MESSAGE, error);
        parent.onChildResult(this, 2);
        return -1L;
    }

    public final void exit() {
        AbstractServerRequest.flushPool();
    }

    public AlertMessage form;
    public static final Object KEY_STARTUP_ERROR_MESSAGE = "KEY_STARTUP_ERROR_MESSAGE";

    static {
        new Object();
    }

}
