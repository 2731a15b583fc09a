/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

/** Per-vertex values (positions, texture coordinates, ...); keeps the 16-bit values set on it. */
public class VertexArray extends Object3D {

    private final int vertexCount;
    private final int componentCount;
    private final int componentSize;
    private final short[] values;

    /** componentSize 1 (byte) or 2 (short); only 2 is used, and only short data is stored. */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
                || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException("numVertices " + numVertices + ", numComponents "
                    + numComponents + ", componentSize " + componentSize);
        }
        this.vertexCount = numVertices;
        this.componentCount = numComponents;
        this.componentSize = componentSize;
        this.values = new short[numVertices * numComponents];
    }

    /** Copies numVertices * componentCount values into the array, starting at firstVertex. */
    public void set(int firstVertex, int numVertices, short[] values) {
        if (componentSize != 2) {
            throw new IllegalStateException("component size is not 2");
        }
        int n = numVertices * componentCount;
        if (numVertices < 0 || values.length < n) {
            throw new IllegalArgumentException("numVertices " + numVertices + ", values "
                    + values.length);
        }
        if (firstVertex < 0 || firstVertex + numVertices > vertexCount) {
            throw new IndexOutOfBoundsException("vertices " + firstVertex + ".."
                    + (firstVertex + numVertices) + " of " + vertexCount);
        }
        System.arraycopy(values, 0, this.values, firstVertex * componentCount, n);
    }
}
