/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

/** A texture: keeps its Image2D and blending function (default FUNC_MODULATE, as in JSR-184). */
public class Texture2D extends Object3D {

    public static final int FUNC_ADD = 224;
    public static final int FUNC_REPLACE = 228;

    private final Image2D image;
    /** FUNC_ADD, FUNC_BLEND, FUNC_DECAL, FUNC_MODULATE (227) or FUNC_REPLACE. */
    private int blending = 227;

    public Texture2D(Image2D image) {
        // Unlike JSR-184, image sizes that are not powers of two pass.
        if (image == null) {
            throw new NullPointerException("image");
        }
        this.image = image;
    }

    public void setBlending(int func) {
        if (func < FUNC_ADD || func > FUNC_REPLACE) {
            throw new IllegalArgumentException("blending function " + func);
        }
        blending = func;
    }
}
