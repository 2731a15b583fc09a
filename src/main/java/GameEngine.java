import javax.microedition.lcdui.*;
import java.util.Random;
import java.io.IOException;
import javax.microedition.m3g.*;

public class GameEngine {
    public static void attach(GameMidlet m) {}
    public static void initialize() {}
    public static void runPhase(int p) {}
    public static void flush() {}
    public static AdHandler getTimer() { return null; }
    public static void stopAll() {}
    public static void releaseResources() {}
    public static void saveState() {}
    public static void setVisible(boolean v) {}
    public static Image getImage(int id) { return null; }
    public static String getLabel(int id) { return null; }
    public static void setStyle(TextStyle s) {}
    public static int getWidth() { return 0; }
    public static int getHeight() { return 0; }
    public static void resetScreen() {}
    public static int getKeyAction(int key) { return 0; }
    public static int toGameAction(int key) { return 0; }
    public static String getOption(int id) { return null; }
    public static int getBarHeight() { return 0; }
    public static String getString(int id) { return null; }
    public static void selectEntry(String s) {}
    public static String[][] getMenuItems() { return null; }
    public static byte[] loadBytes(int id) { return null; }
    public static void addResource(int action, int id, Image parent, int param) {}
    public static void startLevel(int id) {}
    public static Board getBoard() { return null; }
    public static AdHandler getAds() { return null; }
    public static byte[] readRecord(String name) { return null; }
    public static int getCurrentItem() { return 0; }
    public static void setMode(int mode) {}
    public static void playSound(int id) {}
    public static void showScreen(int screen, int slot) {}
    public static void sendCommand(int cmd, int arg) {}
    public static void clearCommand() {}
    public static int getSoundMode() { return 0; }
    public static void writeRecord(String name, byte[] data) {}
    public static int getScreen(int slot) { return 0; }
}
