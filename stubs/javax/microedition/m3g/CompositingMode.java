/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

/** Per-pixel compositing settings. Defaults as in JSR-184: REPLACE, depth test and write on. */
public class CompositingMode extends Object3D {

    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int MODULATE_X2 = 67;
    public static final int REPLACE = 68;

    private int blending = REPLACE;
    private boolean depthTest = true;
    private boolean depthWrite = true;
    private boolean alphaWrite = true;

    public void setBlending(int mode) {
        if (mode < ALPHA || mode > REPLACE) {
            throw new IllegalArgumentException("blending mode " + mode);
        }
        blending = mode;
    }

    public int getBlending() {
        return blending;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public boolean isDepthTestEnabled() {
        return depthTest;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    public boolean isDepthWriteEnabled() {
        return depthWrite;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWrite = enable;
    }

    public boolean isAlphaWriteEnabled() {
        return alphaWrite;
    }
}
