import javax.microedition.lcdui.*;
import java.util.Random;
import java.io.IOException;
import javax.microedition.m3g.*;

public class TextStyle {
    public TextStyle(Image fontImage, String charMap, Font font, int color, int outlineColor) throws IOException {
    }
    public int getHeight() { return 0; }
    public void drawText(Graphics g, String text, int x, int y, int anchor) {}
}
