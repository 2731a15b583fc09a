/*
 * Runs lcdui code without an emulator window: setup builds MicroEmulator's J2SE device on an
 * anonymous EmulatorContext and registers it before anything creates fonts, images or a DCWall3D,
 * so every test depends on it having run first. The tests then check text wrapping against a
 * style's measured width, frame sizes and animation of shape meshes, the arrow widths set by the
 * loader's steps, and that encoded image bytes decode back to the same pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Text wrapping, shapes, the loader step that measures the menu arrows, and the texture encoder. */
public class MenuViewTest {
    static DCWall3D midlet;

    /** MicroEmulator's default device without its window, so lcdui works in a test. */
    @BeforeClass
    public static void device() {
        final J2SEDevice device = new J2SEDevice();
        final FontManager fonts = new J2SEFontManager();
        final InputMethod input = new J2SEInputMethod();
        // One-slot holder so the context can hand out a display that is only built after it,
        // because J2SEDeviceDisplay needs the context in its constructor.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources come from the test classpath.
            public java.io.InputStream getResourceAsStream(String name) { return MenuViewTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        // The device is registered and initialised before DCWall3D is constructed.
        DeviceFactory.setDevice(device);
        device.init(context);
        midlet = new DCWall3D();
    }

    @Test
    public void createWrapsToWidth() throws Exception {
        TextStyle style = new TextStyle(null, null, Font.getFont(32, 1, 8), 0, -1);
        String text = "The quick brown fox jumps over the lazy dog and keeps on running\nEnd";
        // Lines wrap at 60 pixels of the style's font.
        String[] lines = MenuItem.create(text, style, 60);
        assertTrue(lines.length > 3);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], style.stringWidth(lines[i]) <= 60);
            all.append(i > 0 ? " " : "").append(lines[i]);
        }
        // Rejoining the lines with single spaces gives back the text with its newline as a space,
        // so wrapping splits only at spaces and newlines and drops no word.
        assertEquals(text.replace('\n', ' '), all.toString());
        assertEquals("End", lines[lines.length - 1]);
    }

    @Test
    public void shapesGiveSizesAndFrames() {
        MeshData arrows = new MeshData(Assets.loadShapes(new int[]{1638418, -1}, false), true);
        assertEquals(2, arrows.frames.length);
        arrows.layout(1, -1, true);
        assertEquals("an empty slot is an empty frame", 0, arrows.sizes[3]);
        MeshData digits = new MeshData(Assets.loadPack(new int[]{2031652}), true);
        assertEquals(12, digits.frameData[4]);
        digits.selectFrame(11);
        assertEquals(8, digits.frameData[2]);
        // Two frames of eight shorts; the frame's fourth value (10, then 12) shows up as sizes[2].
        short[] two = {7, 1, 2, 10, 14, 2, 0, 0, 7, 3, 4, 12, 16, 2, 0, 0};
        MeshData anim = new MeshData(new short[][]{two});
        assertEquals(10, anim.sizes[2]);
        anim.update(100);
        assertEquals("update plays the next frame", 12, anim.sizes[2]);
        anim.update(100);
        assertEquals(10, anim.sizes[2]);
    }

    /** Loader step 2 (the fourth step call) measures the arrow meshes. */
    @Test
    public void loaderStepTwoSetsArrowWidths() {
        DCWall3D m = new DCWall3D();
        for (int i = 0; i < 4; i++) {
            m.step(40);
        }
        assertEquals(11, MenuItem.leftWidth);
        assertEquals(11, MenuItem.rightWidth);
        assertEquals(11, MenuItem.topWidth);
        assertEquals(11, MenuItem.bottomWidth);
        assertNotNull(MenuItem.bodyStyle);
    }

    @Test
    public void encodedImageDecodes() {
        // A 3 by 2 image, 4 bytes per pixel, byte i holding i*10.
        byte[] rgba = new byte[3 * 2 * 4];
        for (int i = 0; i < rgba.length; i++) {
            rgba[i] = (byte) (i * 10);
        }
        byte[] png = Assets.encodeImage(null, rgba, 3, 2, 255, 0, 0, 65536);
        Image img = Image.createImage(png, 0, png.length);
        int[] argb = new int[6];
        img.getRGB(argb, 0, 3, 0, 0, 3, 2);
        // Pixel 0's bytes 0, 10, 20, 30 read back as ARGB 0x1E000A14, so the fourth byte becomes
        // alpha; pixel 5's bytes 200, 210, 220, 230 give 0xE6C8D2DC.
        assertEquals(0x1E000A14, argb[0]);
        assertEquals(0xE6C8D2DC, argb[5]);
    }
}
