/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

/** Per-pixel compositing settings. Defaults as in JSR-184: REPLACE, depth test and write on. */
public class CompositingMode extends Object3D {

    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    private int blending = REPLACE;
    private boolean depthTest = true;
    private boolean depthWrite = true;
    private boolean alphaWrite = true;

    /** mode is one of ALPHA (64), ALPHA_ADD, MODULATE, MODULATE_X2, REPLACE (68). */
    public void setBlending(int mode) {
        if (mode < ALPHA || mode > REPLACE) {
            throw new IllegalArgumentException("blending mode " + mode);
        }
        blending = mode;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWrite = enable;
    }
}
