/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/** A 2D image for texturing: keeps its format, size and (for byte[] data) a copy of the pixels. */
public class Image2D extends Object3D {

    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;
    /** The source lcdui Image, when built from one; otherwise null. */
    private final Image sourceImage;
    /** A copy of the pixel bytes, when built from byte[] data; otherwise null. */
    private final byte[] pixels;

    /** Copies from a javax.microedition.lcdui.Image (the only kind of Object accepted). */
    public Image2D(int format, Object image) {
        checkFormat(format);
        if (image == null) {
            throw new NullPointerException("image");
        }
        if (!(image instanceof Image)) {
            throw new IllegalArgumentException("image is not a javax.microedition.lcdui.Image");
        }
        Image img = (Image) image;
        this.format = format;
        this.width = img.getWidth();
        this.height = img.getHeight();
        this.sourceImage = img;
        this.pixels = null;
    }

    /** Copies width * height pixels of bytesPerPixel(format) bytes each from image. */
    public Image2D(int format, int width, int height, byte[] image) {
        checkFormat(format);
        if (image == null) {
            throw new NullPointerException("image");
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width and height must be positive");
        }
        int size = width * height * bytesPerPixel(format);
        if (image.length < size) {
            throw new IllegalArgumentException("image has fewer than " + size + " bytes");
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.sourceImage = null;
        this.pixels = new byte[size];
        System.arraycopy(image, 0, this.pixels, 0, size);
    }

    public int getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private static void checkFormat(int format) {
        if (format < ALPHA || format > RGBA) {
            throw new IllegalArgumentException("format " + format);
        }
    }

    private static int bytesPerPixel(int format) {
        switch (format) {
            case LUMINANCE_ALPHA:
                return 2;
            case RGB:
                return 3;
            case RGBA:
                return 4;
            default:
                return 1;
        }
    }
}
