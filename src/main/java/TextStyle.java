import javax.microedition.lcdui.*;
import java.io.IOException;

/**
 * A text style: a font, a text colour and a second colour (-1 for none) drawn one pixel down and
 * right under the text. The image and label of a bitmap font are not used: no font image is
 * shipped, so every style draws in its Font.
 */
public class TextStyle {
    Font font;
    int color;
    int outlineColor;

    /**
     * fontImage and charMap are not read.
     */
    public TextStyle(Image fontImage, String charMap, Font font, int color, int outlineColor) throws IOException {
        // A null font falls back to the default font.
        this.font = font != null ? font : Font.getDefaultFont();
        this.color = color;
        this.outlineColor = outlineColor;
    }

    public int getHeight() {
        return font.getHeight();
    }

    /** Width of text in pixels, for wrapping and layout. */
    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /** Draws text at (x, y) with MIDP anchor bits, over its second colour when it has one. */
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        // Drawn first, so the text lies on top of it.
        if (outlineColor != -1) {
            g.setColor(outlineColor);
            g.drawString(text, x + 1, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
