/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

/** Groups the rendering attributes of a mesh: textures, compositing and polygon modes. */
public class Appearance extends Object3D {

    /** Texture units this stand-in accepts (JSR-184 leaves it to the implementation). */
    private final Texture2D[] textures = new Texture2D[4];
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;

    /** A unit outside 0..3 throws IndexOutOfBoundsException (from the array), as in JSR-184. */
    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }
}
