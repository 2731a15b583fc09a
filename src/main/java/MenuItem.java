import javax.microedition.lcdui.*;
import java.util.Random;
import java.io.IOException;
import javax.microedition.m3g.*;

public class MenuItem {
    public static TextStyle boldStyle;
    public static TextStyle titleStyle;
    public static TextStyle bodyStyle;
    public static MeshData leftMesh;
    public static MeshData rightMesh;
    public static MeshData topMesh;
    public static MeshData bottomMesh;
    public static int leftWidth;
    public static int rightWidth;
    public static int topWidth;
    public static int bottomWidth;
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int topColor, int bottomColor, int mode) {}
    public static String[] create(String text, TextStyle style, int width) { return null; }
    public int[] values;
    public int[] intFlags;
    public String[] texts;
    public int[] alignments;
    public int[] widths;
    public int[] spacing;
    public int kind;
    public int mode;
    public boolean hasMesh;
    public MeshData mesh;
    public MeshData[] meshes;
    public MeshData[] innerMeshes;
    public int selectedIndex;
    public int width;
    public int height;
    public MenuItem() {
    }
    public int[] onKey(int elapsed) { return null; }
    public void onKeyPressed(int key, int id) {}
    public void paint(Graphics g) {}
    public void paintAt(Graphics g, int x, int y) {}
    public void refresh() {}
    public void select(int index) {}
    public void show() {}
    public void dismiss() {}
    public void dispose() {}
    public void setAlign(int align) {}
    public void setBounds(int x, int y, int w, int h) {}
    public void setLayout(int layout, int count, int orientation) {}
    public void setText(String text, Image image) {}
    public void setStyles(TextStyle titleStyle, TextStyle itemStyle, TextStyle selectedStyle) {}
    public void addItem(int index, int local, String text, Image[] images, int flags) {}
    public void addChoice(int index, String label, Image[] images, String[] items, Image[] images2, int flags) {}
    public void addDualItem(int index, int mode, String left, String right, Image[] images, int iconId, int linkIndex) {}
    public void addSprite(int index, String label, Image[] images, int layoutMode, int layoutFlags, int labelMode) {}
    public int measureWidth(int maxWidth) { return 0; }
    public int measureHeight(int width, int maxHeight) { return 0; }
    public void setPosition(int width, int height, boolean flag) {}
}
