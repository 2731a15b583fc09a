import javax.microedition.lcdui.*;

/**
 * Shape data and images from the resource store (GameEngine.loadBytes). A shape resource is
 * big-endian shorts in the layout MeshData describes; an image resource is PNG bytes.
 */
public class Assets {
    /**
     * Built on the first crc call and reused by every later one.
     */
    private static int[] crcTable;
    /**
     * Write cursor shared by put and crc; encodeImage resets it to 0, so one encoding runs at a
     * time.
     */
    private static int pos;

    /** The store needs no opening and nothing is queued for preloading. */
    public static void initialize() {
    }

    /** One short[] per id; flag is false at every caller. */
    public static short[][] loadShapes(int[] ids, boolean flag) {
        return loadPack(ids);
    }

    /** Preload jobs queued in all (none: every load is made when asked for). */
    public static int count() {
        return 0;
    }

    /** Runs the next preload job; there is none. */
    public static void advance() {
    }

    /** One short[] per id, null for an id of -1 or a missing resource. */
    public static short[][] loadPack(int[] ids) {
        short[][] shapes = new short[ids.length][];
        for (int k = 0; k < ids.length; k++) {
            byte[] b = GameEngine.loadBytes(ids[k]);
            if (b != null) {
                // An odd byte count drops the last byte; a zero-length resource gives an empty
                // array, not null.
                short[] s = shapes[k] = new short[b.length >> 1];
                for (int i = 0; i < s.length; i++) {
                    // High byte first, low byte masked so its sign does not spread: bytes 0x01,
                    // 0xFF give 0x01FF = 511.
                    s[i] = (short) (b[2 * i] << 8 | b[2 * i + 1] & 0xFF);
                }
            }
        }
        return shapes;
    }

    public static short[][] loadResource(int id) {
        return loadPack(new int[]{id});
    }

    /** The image of id, or null for -1 or a missing id; palette and scale (0, 65536) are unused. */
    public static Image loadImage(int id, int palette, int scale) {
        byte[] b = GameEngine.loadBytes(id);
        return b == null ? null : Image.createImage(b, 0, b.length);
    }

    /**
     * RGBA bytes (4 a pixel, row by row) to a PNG of colour type 6 that Image.createImage
     * decodes: CLDC has no zip, so the pixels go in stored deflate blocks. The other arguments
     * are unused (null, 255, 0, 0, 65536 at the only caller).
     */
    public static byte[] encodeImage(byte[] palette, byte[] rgba, int width, int height, int a, int b, int c, int d) {
        // Each scanline is filter byte 0 (none) then width * 4 RGBA bytes; width 10 gives 41.
        int row = width * 4 + 1;
        int raw = row * height;
        byte[] scanlines = new byte[raw];
        for (int y = 0; y < height; y++) {
            System.arraycopy(rgba, y * (row - 1), scanlines, y * row + 1, row - 1);
        }
        // IDAT length: 2 zlib header bytes, 4 Adler-32 bytes and 5 header bytes per stored block
        // of at most 65535; raw 410 gives 6 + 410 + 5 = 421.
        int idat = 6 + raw + (raw + 65534) / 65535 * 5;
        // 57 = 8 signature + 25 IHDR chunk + 12 IDAT length, type and CRC + 12 IEND.
        byte[] p = new byte[57 + idat];
        pos = 0;
        put(p, 0x89504E47);
        put(p, 0x0D0A1A0A);
        put(p, 13);
        int chunkStart = pos;
        put(p, 0x49484452);
        put(p, width);
        put(p, height);
        // Bit depth 8, colour type 6 (RGBA), compression 0, filter 0; the byte after is interlace
        // 0.
        put(p, 0x08060000);
        p[pos++] = 0;
        // The CRC covers chunk type and data but not the length, so chunkStart is taken after the
        // length.
        crc(p, chunkStart);
        put(p, idat);
        chunkStart = pos;
        put(p, 0x49444154);
        // zlib header 0x78 0x01: deflate, 32K window, and 0x7801 = 31 * 991 passes the header
        // check.
        p[pos++] = 0x78;
        p[pos++] = 1;
        for (int o = 0; o < raw; o += 65535) {
            int n = Math.min(65535, raw - o);
            // BFINAL only on the last block; the zero bits above it make BTYPE 00, stored.
            p[pos++] = (byte) (o + n == raw ? 1 : 0);
            // LEN little-endian, then NLEN, its ones' complement.
            p[pos++] = (byte) n;
            p[pos++] = (byte) (n >> 8);
            p[pos++] = (byte) ~n;
            p[pos++] = (byte) (~n >> 8);
            System.arraycopy(scanlines, o, p, pos, n);
            pos += n;
        }
        // Adler-32 of the uncompressed scanlines, written big-endian after the last block.
        int s1 = 1;
        int s2 = 0;
        for (int i = 0; i < raw; i++) {
            s1 = (s1 + (scanlines[i] & 0xFF)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        put(p, s2 << 16 | s1);
        crc(p, chunkStart);
        // IEND: zero length, no data, just type and CRC.
        put(p, 0);
        chunkStart = pos;
        put(p, 0x49454E44);
        crc(p, chunkStart);
        return p;
    }

    private static void put(byte[] p, int v) {
        for (int i = 24; i >= 0; i -= 8) {
            p[pos++] = (byte) (v >> i);
        }
    }

    /** Appends the CRC-32 of p from start up to pos. */
    private static void crc(byte[] p, int start) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    // Reflected CRC-32 polynomial, the one PNG uses.
                    c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        // CRC-32 starts at all ones and is inverted when written.
        int c = -1;
        for (int i = start; i < pos; i++) {
            // Masking after the xor keeps a negative byte's sign bits out of the index.
            c = crcTable[(c ^ p[i]) & 0xFF] ^ c >>> 8;
        }
        put(p, ~c);
    }
}
