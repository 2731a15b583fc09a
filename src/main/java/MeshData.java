import javax.microedition.lcdui.*;

/**
 * Vector sprite frames. The shape data holds one short[] per resource id ("entry", chosen with
 * setAnimation or layout), each a run of frames (chosen with selectFrame), every frame stored as
 * its length L and then L shorts: anchorX, anchorY, width, height, frame count of the entry,
 * n, n records of 5 shorts (skipped), c, then c records of 7 shorts: type, colour high, colour
 * low, x, y, w, h. Type 2 fills a rectangle, 3 outlines it, 4 draws a line to (w, h). A null
 * entry (id -1 or missing) is one empty frame.
 */
public class MeshData {
    /**
     * One empty frame: anchor and size 0, a frame count of 1, no skipped records (index 5) and no
     * shapes (index 6).
     */
    private static final short[] EMPTY = {0, 0, 0, 0, 1, 0, 0};
    /** The current frame, read from index 0; its shape block starts at frameOffset. */
    public short[] frameData;
    /**
     * Index 5 holds n, after the four sizes and the frame count.
     */
    public int frameOffset = 5;
    /** The shape data, one entry per id. */
    public short[][] frames;
    /** anchorX, anchorY, width, height of the current frame. */
    public int[] sizes = new int[4];
    private short[][][] parts;
    private int entry;
    private int frame;
    private int loops;
    private int time;

    /** flag is true at every caller; the data is always split into its frames. */
    public MeshData(short[][] shapes, boolean flag) {
        frames = shapes;
        parts = new short[shapes.length][][];
        for (int k = 0; k < shapes.length; k++) {
            short[] s = shapes[k];
            int n = 0;
            // Each frame is L followed by L shorts, so the next one starts L + 1 further on. A
            // frame of 7 shorts at 0 puts the next at 8.
            for (int o = 0; s != null && o < s.length; o += s[o] + 1) {
                n++;
            }
            // At least one slot, so a null or empty entry still has a frame 0.
            parts[k] = new short[Math.max(n, 1)][];
            // Set before the copy loop, which overwrites it when the entry has frames.
            parts[k][0] = EMPTY;
            n = 0;
            for (int o = 0; s != null && o < s.length; o += s[o] + 1) {
                parts[k][n] = new short[s[o]];
                System.arraycopy(s, o + 1, parts[k][n++], 0, s[o]);
            }
        }
        // Starts on entry 0, looping for ever.
        setAnimation(0, -1, true);
    }

    public MeshData(short[][] shapes) {
        this(shapes, true);
    }

    /** Same as setAnimation: sizes then describe frame 0 of entry. */
    public void layout(int entry, int loops, boolean restart) {
        setAnimation(entry, loops, restart);
    }

    /** Makes frame f of the current entry current. */
    public void selectFrame(int f) {
        frame = f;
        frameData = parts[entry][f];
        for (int i = 0; i < 4; i++) {
            sizes[i] = frameData[i];
        }
    }

    /**
     * Makes entry current from its frame 0; update then plays its frames, loops times through
     * (-1 for ever); the entry starts at frame 0 whether restart is set or not.
     */
    public void setAnimation(int entry, int loops, boolean restart) {
        this.entry = entry;
        this.loops = loops;
        time = 0;
        selectFrame(0);
    }

    /** Advances the animation by ms, 100 ms a frame. */
    public void update(int ms) {
        int n = parts[entry].length;
        // Steps one frame per full 100 ms and keeps the remainder, so 250 ms on a three-frame
        // entry steps twice and keeps 50. One-frame entries and loops == 0 never advance.
        for (time += ms; time >= 100 && n > 1 && loops != 0; time -= 100) {
            if (frame + 1 < n) {
                selectFrame(frame + 1);
            } else if (loops < 0 || --loops > 0) {
                selectFrame(0);
            }
        }
    }

    /** Draws the current frame with its anchor at (x, y), in the colours of its records. */
    public void draw(Graphics g, int x, int y) {
        short[] d = frameData;
        x -= d[0];
        y -= d[1];
        // Skips n and its n records of 5 shorts. With n = 2, i = 5 + 10 + 1 = 16, where c is
        // stored.
        int i = frameOffset + d[frameOffset] * 5 + 1;
        for (int c = d[i++]; --c >= 0; i += 7) {
            // The low byte of the first colour short is red, and the second short is green and
            // blue: 0x00FF, 0x8000 gives 0xFF8000.
            g.setColor((d[i + 1] & 0xFF) << 16 | d[i + 2] & 0xFFFF);
            if (d[i] == 2) {
                g.fillRect(x + d[i + 3], y + d[i + 4], d[i + 5], d[i + 6]);
            } else if (d[i] == 3) {
                g.drawRect(x + d[i + 3], y + d[i + 4], d[i + 5], d[i + 6]);
            } else if (d[i] == 4) {
                g.drawLine(x + d[i + 3], y + d[i + 4], x + d[i + 5], y + d[i + 6]);
            }
        }
    }
}
