/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

/**
 * The rendering context, a singleton. This stand-in draws nothing: render and clear do nothing,
 * while bindTarget, releaseTarget, setViewport and setCamera only record what they are given.
 */
public class Graphics3D {

    public static final int ANTIALIAS = 2;
    public static final int DITHER = 4;
    public static final int TRUE_COLOR = 8;
    public static final int OVERWRITE = 16;

    private static Graphics3D instance;

    private Object target;
    private boolean depthBufferEnabled;
    private int hints;
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;
    private Camera camera;
    private final Transform cameraTransform = new Transform();

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** Binds a javax.microedition.lcdui.Graphics or an Image2D, with depth buffer and no hints. */
    public void bindTarget(Object target) {
        bindTarget(target, true, 0);
    }

    /**
     * Records target (a javax.microedition.lcdui.Graphics or an Image2D), whether a depth buffer
     * is wanted, and the hints. Binding again without releasing simply replaces the target.
     */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (target == null) {
            throw new NullPointerException("target");
        }
        if (!(target instanceof javax.microedition.lcdui.Graphics) && !(target instanceof Image2D)) {
            throw new IllegalArgumentException("target is not a Graphics or an Image2D");
        }
        this.target = target;
        this.depthBufferEnabled = depthBuffer;
        this.hints = hints;
    }

    /** Forgets the bound target; does nothing if none is bound. */
    public void releaseTarget() {
        target = null;
    }

    /** Returns the bound target, or null. */
    public Object getTarget() {
        return target;
    }

    public boolean isDepthBufferEnabled() {
        return depthBufferEnabled;
    }

    public int getHints() {
        return hints;
    }

    /** Records the viewport; width and height must be positive. */
    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("viewport " + width + "x" + height);
        }
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public int getViewportX() {
        return viewportX;
    }

    public int getViewportY() {
        return viewportY;
    }

    public int getViewportWidth() {
        return viewportWidth;
    }

    public int getViewportHeight() {
        return viewportHeight;
    }

    /** Records the camera and a copy of its transform (null means identity). */
    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        if (transform == null) {
            cameraTransform.setIdentity();
        } else {
            cameraTransform.set(transform);
        }
    }

    /** Returns the current camera and, if transform is not null, copies its transform there. */
    public Camera getCamera(Transform transform) {
        if (transform != null) {
            transform.set(cameraTransform);
        }
        return camera;
    }

    /** Draws nothing. */
    public void clear(Background background) {
    }

    /** Draws nothing. */
    public void render(Node node, Transform transform) {
    }

    /** Draws nothing. */
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance,
            Transform transform) {
    }

    /** Draws nothing. */
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance,
            Transform transform, int scope) {
    }
}
