import javax.microedition.lcdui.*;
import java.util.Random;
import java.io.IOException;
import javax.microedition.m3g.*;

public class MeshData {
    public short[] frameData;
    public int frameOffset;
    public short[][] frames;
    public int[] sizes;
    public MeshData(short[][] shapes, boolean flag) {
    }
    public MeshData(short[][] shapes) {
    }
    public void layout(int frame, int a, boolean b) {}
    public void selectFrame(int frame) {}
    public void setAnimation(int animation, int b, boolean loop) {}
    public void update(int delta) {}
    public void draw(Graphics g, int x, int y) {}
}
