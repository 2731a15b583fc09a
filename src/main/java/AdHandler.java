import javax.microedition.lcdui.*;
import java.util.Random;
import java.io.IOException;
import javax.microedition.m3g.*;

public class AdHandler {
    public boolean active;
    public int duration;
    public int elapsed;
    public int state;
    public boolean enabled;
    public boolean loaded;
    public MenuItem view;
    public boolean check(int id) { return false; }
    public boolean isActive(int id) { return false; }
    public int handleKey(int delta) { return 0; }
    public String getAdText() { return null; }
    public void buildDialog() {}
}
