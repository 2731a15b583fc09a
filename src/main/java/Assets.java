import javax.microedition.lcdui.*;
import java.util.Random;
import java.io.IOException;
import javax.microedition.m3g.*;

public class Assets {
    public static void initialize() {}
    public static short[][] loadShapes(int[] ids, boolean flag) { return null; }
    public static int count() { return 0; }
    public static void advance() {}
    public static short[][] loadPack(int[] ids) { return null; }
    public static short[][] loadResource(int id) { return null; }
    public static Image loadImage(int id, int a, int b) { return null; }
    public static byte[] encodeImage(byte[] palette, byte[] rgba, int width, int height, int a, int b, int c, int d) { return null; }
}
