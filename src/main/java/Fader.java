import javax.microedition.lcdui.*;
import java.util.Random;
import java.io.IOException;
import javax.microedition.m3g.*;

public class Fader {
    public static float alpha;
    public static void setAlpha(float a) {}
    public static void bindTarget(Graphics g) {}
    public static void releaseTarget(Graphics g) {}
    public static Graphics3D getGraphics3D() { return null; }
    public static Transform getViewTransform() { return null; }
    public static void lookAt(float ex, float ey, float ez, float cx, float cy, float cz, float ux, float uy, float uz) {}
    public static void project(float[] point) {}
    public static void setViewport(int w, int h) {}
}
