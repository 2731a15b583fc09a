import javax.microedition.lcdui.*;
import java.util.Random;
import java.io.IOException;
import javax.microedition.m3g.*;

public class Game {
    public static boolean altLayout;
    public static boolean paused;
    public static boolean loading;
    public static boolean menuOpen;
    public static int[][] beams;
    public static int[][] guides;
    public static int[][] hooks;
    public static int[][] tanks;
    public static int[][] players;
    public static int[][] pickups;
    public static int[][] objects;
    public static int[][] levels;
    public static int[][] skyGradients;
    public static int[][] frameTable;
    public static int bigBallTime;
    public static int blastTime;
    public static int comboCount;
    public static int countdown;
    public static int difficulty;
    public static int flipDuration;
    public static int flipStart;
    public static int frameIndex;
    public static int gameMode;
    public static int itemCursor;
    public static int jumpTime;
    public static int levelIndex;
    public static int levelOffset;
    public static int liftProgress;
    public static int menuX;
    public static int menuY;
    public static int objectCount;
    public static int roundNumber;
    public static int sceneEvent;
    public static int screenHeight;
    public static int screenWidth;
    public static int shieldTime;
    public static int shotSpeed;
    public static int speedScale;
    public static int spinMode;
    public static int spinTime;
    public static int stageIndex;
    public static int stageType;
    public static int swingTime;
    public static int timeLeft;
    public static int transitionLength;
    public static int transitionMode;
    public static int transitionTime;
    public static int turretAngle;
    public static int turretTime;
    public static int unitEffectMode;
    public static int unitHeight;
    public static int unitWidth;
    public static int gridScaleX;
    public static int gridScaleZ;
    public static float zoomAmount;
    public static int[] enabledItems;
    public static int[] levelCounts;
    public static int[] specialGradient;
    public static boolean[] itemActive;
    public static boolean[] turretEnabled;
    public static Object[][] units;
    public static Object[][] cellGrid;
    public static Object[] targetUnit;
    public static MenuItem menu;
    public static Random random;
    public static int random() { return 0; }
    public static int nextRandom() { return 0; }
    public static int sin(int a) { return 0; }
    public static int cos(int a) { return 0; }
    public static void prepareScene() {}
    public static void onTextsLoaded() {}
    public static boolean hasItem(int i) { return false; }
    public static int itemAt(int i) { return 0; }
    public static int itemCount() { return 0; }
    public static boolean isUnitVisible(Object[] u) { return false; }
    public static boolean isZooming() { return false; }
    public static int primaryBall() { return 0; }
    public static int turretX(int i) { return 0; }
    public static int turretZ(int i) { return 0; }
    public static int wingAngle(int i) { return 0; }
    public static int unitColor(Object[] u) { return 0; }
    public static int unitColumn(Object[] u) { return 0; }
    public static int unitRow(Object[] u) { return 0; }
    public static int unitFlipTime(Object[] u) { return 0; }
    public static int unitHits(Object[] u) { return 0; }
    public static int unitKind(Object[] u) { return 0; }
    public static int unitSize(Object[] u) { return 0; }
    public static int distance(int a, int b) { return 0; }
    public static Object[] cellAt(int col, int row) { return null; }
    public static int isBlocked(Object[] cell) { return 0; }
    public static boolean isFree(Object[] cell, int a, int b, int c, int d, boolean e) { return false; }
    public static void copyCell(Object[] dst, Object[] src) {}
    public static void fillCell(Object[] c, int v) {}
    public static void initCell(Object[] c) {}
    public static void setCell(Object[] c, int a, int b, int d, int e, int x, int y) {}
    public static void setCellFlag(Object[] c, int v) {}
    public static void setCellRotation(Object[] c, int v) {}
    public static void setCellType(Object[] c, int v) {}
    public static void setCellX(Object[] c, int v) {}
    public static void setCellY(Object[] c, int v) {}
}
