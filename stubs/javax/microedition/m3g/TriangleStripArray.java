/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

/** Triangle strips with implicit (consecutive) indices, kept as firstIndex and strip lengths. */
public class TriangleStripArray extends IndexBuffer {

    private final int firstIndex;
    private final int[] stripLengths;

    /** Each strip has at least 3 vertices; the indices used must lie in 0..65535. */
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        int total = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            if (stripLengths[i] < 3) {
                throw new IllegalArgumentException("strip length < 3");
            }
            total += stripLengths[i];
        }
        if (stripLengths.length == 0 || firstIndex < 0 || firstIndex + total > 65536) {
            throw new IllegalArgumentException("no strips, or indices out of range 0..65535");
        }
        this.firstIndex = firstIndex;
        this.stripLengths = stripLengths.clone();
    }
}
