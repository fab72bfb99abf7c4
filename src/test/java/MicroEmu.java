import java.io.InputStream;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Test helper: the phone (MicroEmulator, headless at 240x320) and the game started on it. */
public final class MicroEmu {
    /**
     * Emulator setup runs once per JVM; start() also returns early once the game exists, so every
     * test class shares one running game.
     */
    private static boolean done;
    static GloftDRIV midlet;
    /**
     * A fixed clock, moved 50 ms per frame, makes the timing in tests the same on every run.
     */
    static long clock = 1000000;
    /** The states the frame loop went through, in order. */
    static java.util.List<Integer> visited = new java.util.ArrayList<Integer>();

    static synchronized void init() throws Exception {
        if (done)
            return;
        // Headless device: no window, and platformRequest always refuses.
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent dc = new NoUiDisplayComponent();
            private final InputMethod im = new J2SEInputMethod();
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return MicroEmu.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // Application properties come from target/app.jad when it exists, else from Common's own.
        final java.util.Properties appProps = new java.util.Properties();
        java.io.File jadFile = new java.io.File("target/app.jad");
        if (jadFile.exists())
            try (java.io.Reader r = new java.io.InputStreamReader(new java.io.FileInputStream(jadFile), "UTF-8")) { appProps.load(r); }
        Common common = new Common(ctx) {
            public String getAppProperty(String key) {
                String v = appProps.getProperty(key);
                return v != null ? v : super.getAppProperty(key);
            }
        };
        // Records live only in memory, so "Driver" starts empty in each JVM and is shared by all
        // test classes.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        // The pixel coordinates in the tests assume this 240 x 320 screen.
        common.setDevice(DeviceImpl.create(ctx, MicroEmu.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class));
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        // A current MIDlet is registered before the game's own one is built.
        MIDlet dummy = new MIDlet() { protected void startApp() {} protected void pauseApp() {} protected void destroyApp(boolean u) {} };
        MIDletBridge.setThreadMIDletContext(null);
        MIDletBridge.setCurrentMIDlet(dummy);
        done = true;
    }

    /**
     * Starts the MIDlet as the phone does, stops its thread so that the test steps the frames, and
     * plays the start-up as a user does (a key on the loading screen, yes to sound, start) up to the
     * main menu.
     */
    static void start() throws Exception {
        init();
        if (midlet != null)
            return;
        midlet = new GloftDRIV();
        midlet.startApp();
        // startApp starts the game's thread; clearing the flag and waiting leaves frames() as the
        // only thing that steps the game.
        Game.running = false;
        visited.add(GameCanvas.state);
        Thread.sleep(300);
        // Loading screen (13), then fire says yes to sound (15), then fire on start (16) reaches
        // the main menu (17).
        until(13, 2000);
        frames(3);
        press(-5);
        until(15, 50);
        press(-5);
        until(16, 50);
        frames(5);
        press(-5);
        until(17, 100);
        frames(3);
    }

    /** Runs n frames of 50 ms. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            clock += 50;
            GloftDRIV.game.frame(clock);
            // Records only changes of state, so a state held for many frames appears once.
            if (visited.isEmpty() || visited.get(visited.size() - 1) != GameCanvas.state)
                visited.add(GameCanvas.state);
        }
    }

    /** Runs frames until the state is s (at most n frames); true if it got there. */
    static boolean until(int s, int n) {
        // Gives up after n frames and returns false instead of failing; callers assert.
        for (int i = 0; i < n && GameCanvas.state != s; i++)
            frames(1);
        return GameCanvas.state == s;
    }

    /** A key press and release between two frames, as the phone delivers them. */
    static void press(int keyCode) {
        // Press and release both land before the frame, so the frame sees a whole keystroke.
        GloftDRIV.game.keyPressed(keyCode);
        GloftDRIV.game.keyReleased(keyCode);
        frames(1);
    }

    /**
     * Paints into a fresh 240 x 320 image without running a frame, so it shows the state as it is
     * now.
     */
    static int pixel(int x, int y) {
        int[] px = new int[1];
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
        GloftDRIV.game.paint(img.getGraphics());
        img.getRGB(px, 0, 1, x, y, 1, 1);
        // Alpha is masked off; compare against 0xRRGGBB values.
        return px[0] & 0xffffff;
    }
}
