/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

/**
 * Bundles the vertex arrays of a mesh: positions and texture coordinates with their scale and
 * bias, and the default colour (0xFFFFFFFF, as in JSR-184).
 */
public class VertexBuffer extends Object3D {

    /** Texture units this stand-in accepts (JSR-184 leaves it to the implementation). */
    private static final int TEXTURE_UNITS = 4;

    private VertexArray positions;
    private float positionScale = 1.0f;
    private final float[] positionBias = new float[3];

    private final VertexArray[] texCoords = new VertexArray[TEXTURE_UNITS];
    private final float[] texCoordScale = new float[TEXTURE_UNITS];
    private final float[][] texCoordBias = new float[TEXTURE_UNITS][3];

    private int defaultColor = 0xFFFFFFFF;

    /** positions has 3 components; bias, if not null, holds 3 values. */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        // Unlike JSR-184, positions with other than 3 components are not rejected here.
        this.positions = positions;
        this.positionScale = scale;
        for (int i = 0; i < 3; i++) {
            positionBias[i] = bias == null ? 0.0f : bias[i];
        }
    }

    /**
     * texCoords has 2 or 3 components; bias, if not null, holds one value per component. A unit
     * outside 0..3 throws IndexOutOfBoundsException (from the array), as in JSR-184.
     */
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        texCoordScale[index] = scale;
        for (int i = 0; i < 3; i++) {
            texCoordBias[index][i] = bias != null && i < bias.length ? bias[i] : 0.0f;
        }
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }
}
