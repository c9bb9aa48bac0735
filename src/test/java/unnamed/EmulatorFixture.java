package unnamed;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.TeleNavMidlet;

/**
 * MicroEmulator 2.0.4 without a screen, set up once per JVM the way org.microemu.app.Headless does it
 * (default device, no-UI display component, record stores in memory), with the RouteMate.jad properties
 * as the MIDlet's app properties. Image, Font, Display and RecordStore then work in plain JUnit tests.
 */
final class EmulatorFixture {
    private static TeleNavMidlet midlet;
    /** The URLs the program handed to platformRequest (tel:, upgrade pages). */
    static final Vector requests = new Vector();

    private EmulatorFixture() {
    }

    /** Sets the emulator up (once) and returns the MIDlet the AMS would start; startApp is not called. */
    static synchronized TeleNavMidlet midlet() throws Exception {
        if (midlet != null)
            return midlet;
        System.setProperty("java.awt.headless", "true");
        final DeviceDisplay[] display = new DeviceDisplay[1];
        final FontManager fonts = new J2SEFontManager();
        final DisplayComponent screen = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return new J2SEInputMethod(); }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return EmulatorFixture.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { requests.addElement(url); return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        final Properties jad = new Properties();
        InputStream in = new FileInputStream("/work/main/RouteMate.jad");
        try {
            jad.load(in);
        } finally {
            in.close();
        }
        Common emulator = new Common(context) {
            public String getAppProperty(String key) { return jad.getProperty(key); }
            public boolean platformRequest(String url) { requests.addElement(url); return false; }
        };
        ArrayList args = new ArrayList();
        args.add("--rms");
        args.add("memory");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        MIDletBridge.setThreadMIDletContext(null);
        midlet = new TeleNavMidlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        return midlet;
    }

    /** Starts RouteMate as the AMS does (once per JVM) and returns the MIDlet. */
    static synchronized TeleNavMidlet started() throws Exception {
        TeleNavMidlet m = midlet();
        if (Display.getDisplay(m).getCurrent() == null && AppController.getInstance().midlet == null)
            m.startApp();
        return m;
    }

    /** Waits (at most timeoutMillis) until the shown screen's texts contain the given text. */
    static String waitForText(String text, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        String shown;
        do {
            shown = shownText();
            if (shown.indexOf(text) >= 0)
                return shown;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return shown;
    }

    /** The texts on the current screen (title, labels, open dialog), one a line; paints it on the way. */
    static String shownText() throws Exception {
        Displayable d = Display.getDisplay(midlet()).getCurrent();
        StringBuffer sb = new StringBuffer();
        if (d instanceof GameCanvas) {
            GameCanvas c = (GameCanvas) d;
            paint(c);
            if (c.titleLabel != null)
                collect(c.titleLabel, sb);
            collect(c.titleLayer, sb);
            collect(c.rootLayer, sb);
            collect(c.softKeyLayer, sb);
            collect(c.currentMenu, sb);
        } else if (d != null) {
            sb.append(d.getTitle()).append('\n');
        }
        return sb.toString();
    }

    /** Paints the screen into an image of the device's size: what the phone would show. */
    static Image paint(GameCanvas c) {
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        Graphics g = img.getGraphics();
        synchronized (c) {
            c.paint(g);
        }
        return img;
    }

    private static void collect(Widget w, StringBuffer sb) {
        if (w == null)
            return;
        if (w instanceof ScrollingLabel && ((ScrollingLabel) w).text != null)
            sb.append(((ScrollingLabel) w).text).append('\n');
        if (w instanceof ContainerWidget) {
            Vector children = ((ContainerWidget) w).children;
            for (int i = 0; i < children.size(); i++)
                collect((Widget) children.elementAt(i), sb);
        }
    }
}
