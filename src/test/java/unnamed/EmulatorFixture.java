package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.Device;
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
    private static Common emulator;
    private static Device device;
    private static TeleNavMidlet midlet;
    /** Whether the program ended itself (notifyDestroyed) since the last freshPhone. */
    static boolean destroyed;
    /** The URLs the program handed to platformRequest (tel:, upgrade pages). */
    static final Vector requests = new Vector();

    private EmulatorFixture() {
    }

    /**
     * Sets the emulator up (once; again if another test installed its own) and returns the MIDlet the AMS
     * would start; startApp is not called.
     */
    static synchronized TeleNavMidlet midlet() throws Exception {
        if (emulator != null) {
            MIDletBridge.setMicroEmulator(emulator);
            DeviceFactory.setDevice(device);
            if (MIDletBridge.getMIDletContext(midlet) == null) // ended by a job (notifyDestroyed)
                newMidlet();
            MIDletBridge.setCurrentMIDlet(midlet);
            return midlet;
        }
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
        final Properties descriptor = new Properties();
        InputStream in = new FileInputStream("RouteMate.jad");
        try {
            descriptor.load(in);
        } finally {
            in.close();
        }
        Common common = new Common(context) {
            public String getAppProperty(String key) { return descriptor.getProperty(key); }
            public boolean platformRequest(String url) { requests.addElement(url); return false; }
            public void notifyDestroyed(MIDletContext c) { destroyed = true; } // no launcher takes over
            public void destroyMIDletContext(MIDletContext c) { }
        };
        ArrayList args = new ArrayList();
        args.add("--rms");
        args.add("memory");
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        device = DeviceFactory.getDevice();
        // the 240x320 handset the styles are made for
        ((J2SEDeviceDisplay) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        ((J2SEDeviceDisplay) device.getDeviceDisplay()).setDisplayPaintable(new Rectangle(0, 0, 240, 320));
        emulator = common;
        newMidlet();
        spriteTable();
        return midlet;
    }

    /** A MIDlet freshly installed on the phone: its Display shows nothing yet. */
    private static void newMidlet() {
        MIDletBridge.setThreadMIDletContext(null);
        midlet = new TeleNavMidlet();
        MIDletBridge.setThreadMIDletContext(null);
        MIDletBridge.setCurrentMIDlet(midlet);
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

    /**
     * Runs the named job (a public Callable with a public no-argument constructor) on a phone of its own: the
     * program, the emulator and this fixture loaded afresh, as after a new start of the phone's VM, so that
     * what earlier tests left in the program's statics (an ended program, stopped workers) does not count.
     * Returns what the job returns (JDK types only).
     */
    static Object inFreshVm(Class job) throws Exception {
        URL resource = EmulatorFixture.class.getResource("/1.bin");
        URL[] roots = { root(EmulatorFixture.class), root(TeleNavMidlet.class), root(MIDletBridge.class),
                root(javax.microedition.location.LocationProvider.class),
                new URL(resource.toString().substring(0, resource.toString().length() - "1.bin".length())) };
        ClassLoader vm = new URLClassLoader(roots, ClassLoader.getSystemClassLoader().getParent());
        Thread self = Thread.currentThread();
        ClassLoader before = self.getContextClassLoader();
        self.setContextClassLoader(vm);
        try {
            return ((Callable) vm.loadClass(job.getName()).getDeclaredConstructor().newInstance()).call();
        } finally {
            self.setContextClassLoader(before);
        }
    }

    private static URL root(Class c) {
        return c.getProtectionDomain().getCodeSource().getLocation();
    }

    /**
     * A fresh phone whose stored server address, and the connection's, is a port of this machine where
     * nothing listens (so the program's requests fail at once). Returns that address.
     */
    static String noServer() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        String address = "localhost:" + port + ":" + port + ":" + port;
        freshPhone();
        RecordCache.saveServerAddress(address);
        AppInfo.openConnection(address); // as the start does with the stored address
        return address;
    }

    /** The AMS starts RouteMate, installed afresh on the phone (the record stores stay), and returns it. */
    static synchronized TeleNavMidlet startApp() throws Exception {
        midlet();
        newMidlet();
        while (ScreenStack.screenCount() > 0)
            ScreenStack.pop();
        midlet.startApp();
        return midlet;
    }

    /**
     * A phone with empty record stores and no screens, styled as AppController.startApp styles it, for the
     * jobs tests that start at a screen of their own.
     */
    static synchronized void freshPhone() throws Exception {
        TeleNavMidlet m = midlet();
        if (!eventThreadAnswers(m)) { // MicroEmulator's event thread ends on an exception in its own command list
            newMidlet();
            m = midlet;
        }
        if (AppController.getInstance().midlet == null)
            AppController.getInstance().midlet = m;
        Config.settings = new StyleConfig(); // as AppController.startApp sets them up at the first start
        AppInfo.carrier = "TMobile_SE_Bella";
        Config.isCommandsShown = true;
        Config.isLoaded = true;
        KeyMapper.deviceModel = AppInfo.carrier;
        Config.settings.initStyle();
        Config.resources = new ResourceLayout();
        Config.resources.loadOffsets();
        ScreenStack.setDisplay(Display.getDisplay(m));
        while (ScreenStack.screenCount() > 0)
            ScreenStack.pop();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++)
            RecordStore.deleteRecordStore(stores[i]);
        restart();
        AlarmScheduler.getInstance().clear(); // a countdown an earlier test's screen started
        requests.removeAllElements();
        destroyed = false;
    }

    /** Whether the Display's event thread still runs what is handed to it (callSerially). */
    private static boolean eventThreadAnswers(TeleNavMidlet m) throws Exception {
        final boolean[] ran = new boolean[1];
        Display.getDisplay(m).callSerially(new Runnable() {
            public void run() { ran[0] = true; }
        });
        for (int i = 0; i < 500 && !ran[0]; i++)
            Thread.sleep(10);
        return ran[0];
    }

    /** The next start: only the record stores are left of what the program kept (RecordCache's copies go). */
    static void restart() throws Exception {
        Field cache = RecordCache.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Hashtable) cache.get(null)).clear();
    }

    /** Whether the phone has a record store of that name. */
    static boolean hasStore(String name) {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++)
            if (stores[i].equals(name))
                return true;
        return false;
    }

    /** The screen on top of the program's screen stack. */
    static GameCanvas top() {
        return (GameCanvas) ScreenStack.peekScreen();
    }

    /** The user picks command (soft key, row or option) on the shown screen: it goes to the screen's listener. */
    static void choose(GameCanvas screen, int command) throws Exception {
        ScreenStack.syncCurrent();
        long end = System.currentTimeMillis() + 10000; // Display.setCurrent takes effect on the event thread
        while (ScreenStack.getDisplay().getCurrent() != screen && System.currentTimeMillis() < end)
            Thread.sleep(5);
        screen.listener.onRecord(screen, command);
    }

    /** The user presses the phone's key for a game action (Canvas.UP, RIGHT, FIRE...) on the shown screen. */
    static void press(GameCanvas screen, int gameAction) throws Exception {
        ScreenStack.syncCurrent();
        screen.keyPressed(screen.getKeyCode(gameAction));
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
        Display display = Display.getDisplay(midlet());
        long end = System.currentTimeMillis() + 10000; // a screen set just now shows once the event thread ran
        while (ScreenStack.peekScreen() != null && display.getCurrent() != ScreenStack.peekScreen() && System.currentTimeMillis() < end)
            Thread.sleep(5);
        Displayable d = display.getCurrent();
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
