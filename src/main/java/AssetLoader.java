import javax.microedition.lcdui.*;
import java.util.Random;
import java.io.IOException;
import javax.microedition.m3g.*;

public class AssetLoader {
    public static void processNext() {}
    public static int pendingCount() { return 0; }
}
