/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/** A 2D image for texturing: keeps its format and the lcdui Image it was made from. */
public class Image2D extends Object3D {

    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final Image image;

    /**
     * image must be a javax.microedition.lcdui.Image; format is one of ALPHA (96), LUMINANCE,
     * LUMINANCE_ALPHA, RGB, RGBA (100).
     */
    public Image2D(int format, Object image) {
        if (format < 96 || format > RGBA) {
            throw new IllegalArgumentException("format " + format);
        }
        if (image == null) {
            throw new NullPointerException("image");
        }
        if (!(image instanceof Image)) {
            throw new IllegalArgumentException("image is not a javax.microedition.lcdui.Image");
        }
        this.format = format;
        this.image = (Image) image;
    }
}
