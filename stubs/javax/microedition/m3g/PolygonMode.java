/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

/** Polygon-level settings; only culling is set by the game. Default CULL_BACK, as in JSR-184. */
public class PolygonMode extends Object3D {

    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;
    public static final int WINDING_CCW = 168;
    public static final int WINDING_CW = 169;

    private int culling = CULL_BACK;

    public void setCulling(int mode) {
        if (mode < CULL_BACK || mode > CULL_NONE) {
            throw new IllegalArgumentException("culling mode " + mode);
        }
        culling = mode;
    }

    public int getCulling() {
        return culling;
    }
}
