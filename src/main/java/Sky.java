import javax.microedition.lcdui.*;
import java.util.Random;
import java.io.IOException;
import javax.microedition.m3g.*;

public class Sky extends TexturedMesh {
    public Sky() {
    }
    public void build() {}
    public void setColors(int c0, int c1, int c2, int c3, int edge) {}
    public void setBright(boolean bright) {}
}
