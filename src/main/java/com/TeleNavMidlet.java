/*
 * MIDlet entry point that installs a shared error handler, binds the device display to the screen
 * stack and hands startup to the application controller. Any throwable during startup goes to that
 * handler. pauseApp asks the controller to resume.
 */
package com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppController;
import unnamed.MemoryErrorHandler;
import unnamed.ScreenStack;
import unnamed.TaskWorker;

public class TeleNavMidlet extends MIDlet {

    // Called by AMS
    public void startApp() throws MIDletStateChangeException {
        // Set before the try so that the catch below always has a handler to pass the throwable
        // to.
        TaskWorker.errorHandler = new MemoryErrorHandler();
        try {
            ScreenStack.setDisplay(Display.getDisplay(this));
            AppController.getInstance().startApp(this);
        } catch (Throwable e) {
            TaskWorker.errorHandler.handleThrowable(e);
        }
    }

    public void pauseApp() {
        AppController.getInstance();
        AppController.resume();
    }

    public void destroyApp(boolean unconditional) {
        AppController.getInstance();
    }
}
