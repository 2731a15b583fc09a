/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

/**
 * The rendering context, a singleton. This stand-in draws nothing and keeps nothing: clear and
 * render do nothing, bindTarget and setViewport only check their arguments.
 */
public class Graphics3D {

    private static Graphics3D instance;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** target must be a javax.microedition.lcdui.Graphics or an Image2D. */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        // No binding is tracked, so binding twice passes here, where JSR-184 throws
        // IllegalStateException.
        if (target == null) {
            throw new NullPointerException("target");
        }
        if (!(target instanceof javax.microedition.lcdui.Graphics) && !(target instanceof Image2D)) {
            throw new IllegalArgumentException("target is not a Graphics or an Image2D");
        }
    }

    public void releaseTarget() {
    }

    /** width and height must be positive. */
    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("viewport " + width + "x" + height);
        }
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    /** Draws nothing. */
    public void clear(Background background) {
    }

    /** Draws nothing. */
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance,
            Transform transform) {
    }
}
