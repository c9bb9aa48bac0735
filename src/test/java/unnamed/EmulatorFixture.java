package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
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
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.impl.Rectangle;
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
        // the 240x320 handset the styles are made for
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayPaintable(new Rectangle(0, 0, 240, 320));
        MIDletBridge.setThreadMIDletContext(null);
        midlet = new TeleNavMidlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        spriteTable();
        return midlet;
    }

    /**
     * ByteResource.load reads "/1.bin" through Object's class, which on the phone (and under MicroEmulator's
     * MIDlet class loader, which rewrites the call) finds the jar's resources; a desktop JVM since Java 9
     * looks only in java.base's module. So the fixture hands ImageCache the shipped table itself.
     */
    private static void spriteTable() throws Exception {
        Config.resources = new ResourceLayout(); // what startApp sets too; ImageCache's ids come from it
        Config.resources.loadOffsets();
        InputStream in = EmulatorFixture.class.getResourceAsStream("/1.bin");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;)
            bytes.write(b);
        in.close();
        Constructor make = ByteResource.class.getDeclaredConstructor(new Class[] { byte[].class });
        make.setAccessible(true);
        Field table = ImageCache.class.getDeclaredField("resources");
        table.setAccessible(true);
        table.set(null, make.newInstance(new Object[] { bytes.toByteArray() }));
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

    /**
     * What the current screen shows, one item a line: its texts ("[image WxH]" for a picture), then those of
     * any open dialog. The screen is painted on the way, so a screen that cannot be drawn fails here.
     */
    static String shownText() throws Exception {
        Displayable d = Display.getDisplay(midlet()).getCurrent();
        StringBuffer sb = new StringBuffer();
        if (d instanceof GameCanvas) {
            GameCanvas c = (GameCanvas) d;
            paint(c);
            collect(c.rootLayer != null ? c.rootLayer : c.softKeyLayer, sb);
            CommandSpec[] dialogs = { c.currentMenu, c.popup, c.dialog, c.messageBox, c.listPanel };
            for (int i = 0; i < dialogs.length; i++)
                if (dialogs[i] != null && dialogs[i].isEnabled())
                    collect(dialogs[i], sb);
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
        if (!w.visible)
            return;
        if (w instanceof ScrollingLabel) {
            ScrollingLabel label = (ScrollingLabel) w;
            if (label.text != null && label.text.length() > 0)
                sb.append(label.text).append('\n');
            else if (label.image != null)
                sb.append("[image ").append(label.image.getWidth()).append('x').append(label.image.getHeight()).append("]\n");
        }
        if (w instanceof ContainerWidget) {
            Vector children = ((ContainerWidget) w).children;
            for (int i = 0; i < children.size(); i++)
                collect((Widget) children.elementAt(i), sb);
        }
    }
}
