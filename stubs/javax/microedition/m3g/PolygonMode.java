/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

/** Polygon-level settings; only culling is set by the game. Default CULL_BACK, as in JSR-184. */
public class PolygonMode extends Object3D {

    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;

    /** CULL_BACK (160), CULL_FRONT or CULL_NONE. */
    private int culling = 160;

    public void setCulling(int mode) {
        if (mode < 160 || mode > CULL_NONE) {
            throw new IllegalArgumentException("culling mode " + mode);
        }
        culling = mode;
    }
}
