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

/** Menu views, text wrapping, shapes and the loader step that measures the menu arrows. */
public class MenuViewTest {
    static DCWall3D midlet;

    /** MicroEmulator's default device without its window, so lcdui works in a test. */
    @BeforeClass
    public static void device() {
        final J2SEDevice device = new J2SEDevice();
        final FontManager fonts = new J2SEFontManager();
        final InputMethod input = new J2SEInputMethod();
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return MenuViewTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        DeviceFactory.setDevice(device);
        device.init(context);
        midlet = new DCWall3D();
    }

    /** Built as MenuNavigator builds a menu record: two buttons round a locked one, a choice, soft keys 34 and 5. */
    static MenuItem menu() {
        MenuItem item = new MenuItem();
        DCWall3D.configureItem(4, item, 0, 5, 0);
        DCWall3D.setAlign(item, 0);
        DCWall3D.setIndex(item, 34, 0);
        DCWall3D.setIndex(item, 5, 1);
        DCWall3D.addListItem(null, 4, item, 0, 0, "Play", null, null, 7);
        DCWall3D.addListItem(null, 4, item, 1, 0, "Locked", null, null, 8);
        DCWall3D.addChoiceItem(null, 4, item, 2, "Sound", null, null, new String[]{"Off", "On"}, null, null, 9);
        DCWall3D.addListItem(null, 4, item, 3, 1, "A note", null, null, -1);
        DCWall3D.addListItem(null, 4, item, 4, 0, "Quit", null, null, 10);
        DCWall3D.layoutItem(item);
        item.select(0);
        item.intFlags[1] = 1;
        item.refresh();
        return item;
    }

    @Test
    public void keysMoveSelectCycleAndCommand() {
        MenuItem item = menu();
        assertEquals(34, GameEngine.getScreen(0));
        assertEquals(5, GameEngine.getScreen(1));
        item.onKeyPressed(56, 0);
        assertEquals("the locked entry is skipped", 2, item.selectedIndex);
        assertNull(item.onKey(40));
        item.onKeyPressed(54, 0);
        assertEquals(1, item.values[2]);
        assertArrayEquals(new int[]{1, 9}, item.onKey(40));
        item.onKeyPressed(54, 0);
        assertEquals("the choice wraps round", 0, item.values[2]);
        item.onKeyPressed(52, 0);
        assertEquals(1, item.values[2]);
        item.onKey(40);
        item.onKeyPressed(56, 0);
        assertEquals("the text paragraph is skipped", 4, item.selectedIndex);
        item.onKeyPressed(56, 0);
        assertEquals("no wrap outside the main menu", 4, item.selectedIndex);
        item.onKeyPressed(53, 0);
        assertArrayEquals(new int[]{1, 10}, item.onKey(40));
        item.onKeyPressed(34, 3);
        assertArrayEquals(new int[]{0, 34}, item.onKey(40));
        item.intFlags[4] = 1;
        item.refresh();
        assertEquals("a selection that became locked moves off it", 2, item.selectedIndex);
        item.mode = 1;
        item.onKeyPressed(56, 0);
        assertEquals("the main menu wraps", 0, item.selectedIndex);
    }

    /** A dialog (kind 4) is measured and centred above the soft-key bar and paints its selection. */
    @Test
    public void dialogIsMeasuredCentredAndPainted() {
        MenuItem item = new MenuItem();
        DCWall3D.configureItem(5, item, 4, 2, 3);
        DCWall3D.setLabel(item, "Sound?", null);
        DCWall3D.addListItem(null, 5, item, 0, 0, "Yes", null, null, 41);
        DCWall3D.addListItem(null, 5, item, 1, 0, "No", null, null, 42);
        DCWall3D.layoutItem(item);
        item.select(0);
        int w = GameEngine.getWidth(), h = GameEngine.getHeight() - GameEngine.getBarHeight();
        assertTrue(item.width > 20 && item.width < w / 2);
        assertTrue(item.height > 20 && item.height < h / 2);
        Image img = Image.createImage(GameEngine.getWidth(), GameEngine.getHeight());
        item.paint(img.getGraphics());
        int[] row = new int[1];
        // left of the entry's text, which the loader's styles may draw across the middle
        img.getRGB(row, 0, 1, (w - item.width) / 2 + 2, h / 2, 1, 1);
        assertEquals("the box is centred and its first entry highlighted", 0xFF00AEFF, row[0]);
    }

    @Test
    public void createWrapsToWidth() throws Exception {
        TextStyle style = new TextStyle(null, null, Font.getFont(32, 1, 8), 0, -1);
        String text = "The quick brown fox jumps over the lazy dog and keeps on running\nEnd";
        String[] lines = MenuItem.create(text, style, 60);
        assertTrue(lines.length > 3);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], style.stringWidth(lines[i]) <= 60);
            all.append(i > 0 ? " " : "").append(lines[i]);
        }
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
        byte[] rgba = new byte[3 * 2 * 4];
        for (int i = 0; i < rgba.length; i++) {
            rgba[i] = (byte) (i * 10);
        }
        byte[] png = Assets.encodeImage(null, rgba, 3, 2, 255, 0, 0, 65536);
        Image img = Image.createImage(png, 0, png.length);
        int[] argb = new int[6];
        img.getRGB(argb, 0, 3, 0, 0, 3, 2);
        assertEquals(0x1E000A14, argb[0]);
        assertEquals(0xE6C8D2DC, argb[5]);
    }
}
