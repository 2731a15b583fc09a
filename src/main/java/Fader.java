import javax.microedition.lcdui.*;
import javax.microedition.m3g.*;

/**
 * The 3D target: binds Graphics3D to the Graphics, and keeps the perspective camera (alpha is
 * its vertical field of view in degrees), the viewport and the camera-to-world view transform,
 * so project works from the stored camera even outside a bind.
 */
public class Fader {
    public static float alpha = 45.0f;
    private static final Camera camera = new Camera();
    private static final Transform view = new Transform();
    private static final float[] matrix = new float[16];
    private static Background depthClear;
    /**
     * 0 until set; bindTarget then takes the clip size.
     */
    private static int width, height;

    /** Sets the field of view and applies it to the camera. */
    public static void setAlpha(float a) {
        alpha = a;
        // Before any viewport only alpha changes; setViewport reapplies it once a size is stored.
        setViewport(width, height);
    }

    /**
     * Binds the target with a depth buffer, sets viewport and camera and clears only depth, so
     * the 2D drawn before stays behind the 3D scene. The viewport defaults to the clip size.
     */
    public static void bindTarget(Graphics g) {
        if (width <= 0 || height <= 0) {
            setViewport(g.getClipWidth(), g.getClipHeight());
        }
        if (depthClear == null) {
            depthClear = new Background();
            // Colour kept so the 2D stays; depth cleared so last frame's depth cannot hide this
            // one.
            depthClear.setColorClearEnable(false);
            depthClear.setDepthClearEnable(true);
        }
        Graphics3D g3d = Graphics3D.getInstance();
        // true asks for a depth buffer; hints 0.
        g3d.bindTarget(g, true, 0);
        g3d.setViewport(0, 0, width, height);
        g3d.setCamera(camera, view);
        g3d.clear(depthClear);
    }

    public static void releaseTarget(Graphics g) {
        Graphics3D.getInstance().releaseTarget();
    }

    public static Graphics3D getGraphics3D() {
        return Graphics3D.getInstance();
    }

    /** The camera-to-world transform last set by lookAt. */
    public static Transform getViewTransform() {
        return view;
    }

    /** Places the camera at the eye, looking at the target with the given up direction. */
    public static void lookAt(float ex, float ey, float ez, float cx, float cy, float cz, float ux, float uy, float uz) {
        float zx = ex - cx, zy = ey - cy, zz = ez - cz;
        float length = (float) Math.sqrt(zx * zx + zy * zy + zz * zz);
        // Eye on the target gives no direction; the camera is left as it was.
        if (length == 0) {
            return;
        }
        zx /= length;
        zy /= length;
        zz /= length;
        // x axis = up x z; zero when up is parallel to the view, and the camera is then kept.
        float xx = uy * zz - uz * zy, xy = uz * zx - ux * zz, xz = ux * zy - uy * zx;
        length = (float) Math.sqrt(xx * xx + xy * xy + xz * xz);
        if (length == 0) {
            return;
        }
        xx /= length;
        xy /= length;
        xz /= length;
        float[] m = matrix;
        // Columns hold the camera's x, y = z x x and z axes and the eye; Transform.set takes
        // row-major order.
        m[0] = xx;
        m[1] = zy * xz - zz * xy;
        m[2] = zx;
        m[3] = ex;
        m[4] = xy;
        m[5] = zz * xx - zx * xz;
        m[6] = zy;
        m[7] = ey;
        m[8] = xz;
        m[9] = zx * xy - zy * xx;
        m[10] = zz;
        m[11] = ez;
        m[12] = m[13] = m[14] = 0;
        m[15] = 1;
        view.set(m);
        Graphics3D.getInstance().setCamera(camera, view);
    }

    /**
     * World point {x, y, z, 1} to screen pixels in p[0], p[1] (y down). A point behind the eye
     * goes far off screen.
     */
    public static void project(float[] p) {
        Transform t = new Transform();
        // Clip space = projection times world-to-camera, the inverse of the view transform.
        camera.getProjection(t);
        Transform inverse = new Transform(view);
        inverse.invert();
        t.postMultiply(inverse);
        t.transform(p);
        // w <= 0 is at or behind the eye; -100000 lands off any screen.
        if (p[3] <= 0) {
            p[0] = p[1] = -100000;
            return;
        }
        // Normalised -1..1 to pixels, y flipped: x/w 0 on a 240-wide viewport gives 120.
        p[0] = (p[0] / p[3] + 1) * width / 2;
        p[1] = (1 - p[1] / p[3]) * height / 2;
    }

    /** Stores the viewport and sets the perspective for its aspect ratio. */
    public static void setViewport(int w, int h) {
        width = w;
        height = h;
        if (w > 0 && h > 0) {
            // Near 100, far 20000: geometry outside this depth range is clipped.
            camera.setPerspective(alpha, (float) w / h, 100, 20000);
        }
    }
}
