/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

/**
 * Bundles the vertex arrays of a mesh: positions and texture coordinates with their scale and
 * bias, per-vertex colours, and the default colour (0xFFFFFFFF, as in JSR-184).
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

    private VertexArray colors;
    private int defaultColor = 0xFFFFFFFF;

    /** positions needs 3 components; bias, if not null, holds at least 3 values. */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        if (positions != null && positions.getComponentCount() != 3) {
            throw new IllegalArgumentException("positions must have 3 components");
        }
        if (bias != null && bias.length < 3) {
            throw new IllegalArgumentException("bias has fewer than 3 values");
        }
        this.positions = positions;
        this.positionScale = scale;
        for (int i = 0; i < 3; i++) {
            positionBias[i] = bias == null ? 0.0f : bias[i];
        }
    }

    /** Returns the positions; if scaleBias is not null it receives scale, biasX, biasY, biasZ. */
    public VertexArray getPositions(float[] scaleBias) {
        if (scaleBias != null) {
            if (scaleBias.length < 4) {
                throw new IllegalArgumentException("scaleBias has fewer than 4 elements");
            }
            scaleBias[0] = positionScale;
            scaleBias[1] = positionBias[0];
            scaleBias[2] = positionBias[1];
            scaleBias[3] = positionBias[2];
        }
        return positions;
    }

    /** texCoords needs 2 or 3 components; bias, if not null, holds one value per component. */
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        checkUnit(index);
        if (texCoords != null) {
            int c = texCoords.getComponentCount();
            if (c != 2 && c != 3) {
                throw new IllegalArgumentException("texture coordinates must have 2 or 3 components");
            }
            if (bias != null && bias.length < c) {
                throw new IllegalArgumentException("bias has fewer than " + c + " values");
            }
        }
        this.texCoords[index] = texCoords;
        texCoordScale[index] = scale;
        for (int i = 0; i < 3; i++) {
            texCoordBias[index][i] = bias != null && i < bias.length ? bias[i] : 0.0f;
        }
    }

    /**
     * Returns the texture coordinates of a unit; if scaleBias is not null it receives the scale
     * followed by one bias value per component.
     */
    public VertexArray getTexCoords(int index, float[] scaleBias) {
        checkUnit(index);
        VertexArray va = texCoords[index];
        if (scaleBias != null && va != null) {
            int c = va.getComponentCount();
            if (scaleBias.length < c + 1) {
                throw new IllegalArgumentException("scaleBias has fewer than " + (c + 1) + " elements");
            }
            scaleBias[0] = texCoordScale[index];
            for (int i = 0; i < c; i++) {
                scaleBias[i + 1] = texCoordBias[index][i];
            }
        }
        return va;
    }

    /** colors needs 3 (RGB) or 4 (RGBA) components; null means the default colour is used. */
    public void setColors(VertexArray colors) {
        if (colors != null) {
            int c = colors.getComponentCount();
            if (c != 3 && c != 4) {
                throw new IllegalArgumentException("colors must have 3 or 4 components");
            }
        }
        this.colors = colors;
    }

    public VertexArray getColors() {
        return colors;
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    private static void checkUnit(int index) {
        if (index < 0 || index >= TEXTURE_UNITS) {
            throw new IndexOutOfBoundsException("texture unit " + index);
        }
    }
}
