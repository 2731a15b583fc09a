import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;

/** Starts DCWall3D the way MicroEmulator does: in this process, headless. */
public class StartTest {
    /** Set once the emulator's screen showed the loading bar with its fill started. */
    static volatile boolean barSeen;
    /** The emulator DCWall3D runs in. */
    static Common emulator;

    /**
     * Starts MicroEmulator with DCWall3D once per test JVM as org.microemu.app.Headless does (memory
     * RMS, the test classpath as the MIDlet's, options 2, 16 and 5 in a JAD; option 5 holds three
     * links: one that opens, an empty one, one that JobsTest makes fail), watching each frame the
     * emulator paints, and returns the running MIDlet.
     */
    static synchronized DCWall3D midlet() throws Exception {
        // Only the first call starts the emulator. The method is synchronized so that two tests
        // calling at once cannot start it twice, and every later call returns the same MIDlet.
        if (GameMidlet.instance == null) {
            File jad = File.createTempFile("DCWall3D", ".jad");
            jad.deleteOnExit();
            Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
            // Every attribute line ends with \n. Option 5 keeps all three of its links in one
            // value.
            w.write("MIDlet-1: DCWall3D, , DCWall3D\nMIDlet-Name: DCWall3D\nMIDlet-Vendor: DCWall3D\n"
                    + "MIDlet-Version: 1.0\nDCWall3D-Option-2: test\nDCWall3D-Option-16: on\n"
                    + "DCWall3D-Option-5: http://a.example/?g=1!.!!.!http://b.example/?g=2\n");
            w.close();
            Headless headless = new Headless();
            ((EmulatorContext) field(headless, "context")).getDisplayComponent().addDisplayRepaintListener(
                    new DisplayRepaintListener() {
                        // This runs for each frame the emulator paints. The |= keeps barSeen true
                        // once any frame has shown the bar, even after later frames replace it.
                        public void repaintInvoked(MutableImage screen) {
                            int w = screen.getWidth(), h = screen.getHeight();
                            int[] px = new int[w * h];
                            // The scan length is w, so px[y * w + x] is the pixel at (x, y).
                            screen.getRGB(px, 0, w, 0, 0, w, h);
                            barSeen |= showsLoadingBar(px, w, h);
                        }
                    });
            // The listener is added before the MIDlet starts, so the frames painted during startup
            // are watched too.
            emulator = device(headless, "--rms", "memory", "--appclassloader", "system", "DCWall3D", "--propertiesjad", jad.getPath());
            emulator.initMIDlet(true);
        }
        return (DCWall3D) GameMidlet.instance;
    }

    /** Starts DCWall3D again in its emulator, as the phone does after a quit; the records stay. */
    static DCWall3D restart() throws Exception {
        // The old instance is kept so that the wait below can tell the new instance from it.
        final GameMidlet old = GameMidlet.instance;
        Thread.sleep(300);
        emulator.initMIDlet(true);
        EngineTest.waitFor("a new DCWall3D", () -> GameMidlet.instance != old);
        return (DCWall3D) GameMidlet.instance;
    }

    /** Sets up MicroEmulator's default device in headless's emulator with args as on Headless's command line. */
    static Common device(Headless headless, String... args) throws Exception {
        Common emulator = (Common) field(headless, "emulator");
        emulator.initParams(new ArrayList(Arrays.asList(args)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        return emulator;
    }

    /** Field name declared in c, made accessible. */
    static Field declared(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The value of o's field name, declared in o's class. */
    static Object field(Object o, String name) throws Exception {
        // Only fields declared in o's own class are found; an inherited field throws
        // NoSuchFieldException.
        return declared(o.getClass(), name).get(o);
    }

    /** DCWall3D's startup bar: a black outline centred on white, its fill begun but not full. */
    static boolean showsLoadingBar(int[] px, int w, int h) {
        // >> binds after -, so x = (w - bar width) / 2 and y = (h - bar height) / 2. At 176x208
        // the bar is 88 wide and max(5, 8) = 8 high, which gives x = 44 and y = 100.
        int x = w - w * 88 / 176 >> 1, y = h - Math.max(5, (h << 3) / 208) >> 1, black = 0xFF000000;
        // Pixel (5, 5) must be white and the bar's two top corners on row y black. The fill at
        // (x+3, y+3) must be black while its mirror at (w-x-4, y+3) is not yet black.
        return px[5 * w + 5] == 0xFFFFFFFF && px[y * w + x] == black && px[y * w + w - x - 1] == black
                && px[(y + 3) * w + x + 3] == black && px[(y + 3) * w + w - x - 4] != black;
    }

    @Test
    public void paintsTheLoadingBar() throws Exception {
        midlet();
        EngineTest.waitFor("the loading bar", () -> barSeen);
    }
}
