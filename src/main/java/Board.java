import javax.microedition.lcdui.*;
import java.util.Random;
import java.io.IOException;
import javax.microedition.m3g.*;

public class Board {
    public static int[] dims;
    public static String[][] labels;
    public static int[][][] cells;
    public static void reset() {}
    public static String getLabel(int a, int b) { return null; }
    public MenuItem[] pages;
    public MenuItem currentPage;
    public int[] pageStates;
    public void buildPages() {}
}
