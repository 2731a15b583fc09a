import javax.microedition.m3g.*;

/**
 * The board's backdrop: a floor in the base colour and four walls (left, right, top, bottom) in
 * the four colours Appearances tints with each side's hit flash. It is drawn with depth test off
 * before the bricks, so everything else lies over it.
 */
public class Sky extends TexturedMesh {
    private final int[] colors = new int[5];
    private IndexBuffer[] parts;

    /** Four 60-unit walls round the 2000 x 2250 board floor; each quad is a strip of its own. */
    public void build() {
        // Rectangles are x, y, w, h, in the order of the colours: left, right, top, bottom, floor.
        // The side walls run from -60 to 2310, so they cover the corners.
        buildQuads(new int[][]{{-60, -60, 60, 2370}, {2000, -60, 60, 2370}, {0, -60, 2000, 60},
                {0, 2250, 2000, 60}, {0, 0, 2000, 2250}});
        parts = new IndexBuffer[5];
        for (int i = 0; i < 5; i++) {
            // Quad i starts at vertex 4 * i.
            parts[i] = new TriangleStripArray(i * 4, new int[]{4});
        }
    }

    public void setColors(int c0, int c1, int c2, int c3, int floor) {
        colors[0] = c0;
        colors[1] = c1;
        colors[2] = c2;
        colors[3] = c3;
        colors[4] = floor;
    }

    /** Draws the floor, then the walls; dim halves every colour. */
    public void setBright(boolean bright) {
        for (int k = 0; k < 5; k++) {
            // p runs 4, 0, 1, 2, 3, so the floor is drawn first.
            int p = (k + 4) % 5;
            int c = colors[p];
            // The mask clears the bit each channel shifts into the next one: 0x80FF40 becomes
            // 0x407F20. Alpha stays opaque.
            setColor(0xFF000000 | (bright ? c : c >> 1 & 0x7F7F7F));
            indexBuffer = parts[p];
            render();
        }
    }
}
