import javax.microedition.lcdui.*;
import java.util.Random;
import java.io.IOException;
import javax.microedition.m3g.*;

public class Resources {
    public static String getSuffix(int id) { return null; }
    public static void freeMemory() {}
}
