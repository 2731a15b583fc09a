import javax.microedition.lcdui.*;
import java.util.Random;
import java.io.IOException;
import javax.microedition.m3g.*;

public class GameLogic {
    public static int ammo;
    public static int armor;
    public static int bestTime;
    public static int bonus;
    public static int bonusLevel;
    public static int coins;
    public static int cursor;
    public static int deaths;
    public static int doors;
    public static int energy;
    public static int health;
    public static int hitCount;
    public static int keys;
    public static int lastCell;
    public static int lastStartLives;
    public static int lastState;
    public static int level;
    public static int lifeTimer;
    public static int missCount;
    public static int mode;
    public static int needsRedraw;
    public static int pauseTimer;
    public static int pendingFlag;
    public static int prevBonus;
    public static int prevBonusLevel;
    public static int prevRate;
    public static int prevResources;
    public static int rate;
    public static int resources;
    public static int score;
    public static int selectedStage;
    public static int shots;
    public static int startLives;
    public static int swipeState;
    public static int tapOffset;
    public static int tapState;
    public static int targetMode;
    public static int timeLeft;
    public static int totalScore;
    public static int useState;
    public static int wallBreaks;
    public static int wallHits;
    public static boolean cheatMode;
    public static boolean fastMode;
    public static boolean hasBonus;
    public static boolean soundOn;
    public static Object drawState;
    public static int[] flagSlots;
    public static byte[] flags;
    public static boolean[] seen;
    public static boolean[] unlocked;
    public static void applyMenu(Object[] menuData, int targetCell, int mode) {}
    public static boolean canContinue() { return false; }
    public static void clearInput() {}
    public static void clearPlay() {}
    public static int computeState() { return 0; }
    public static int currentIndex() { return 0; }
    public static void dismiss() {}
    public static void disposeMenu() {}
    public static void drawBar(Graphics g) {}
    public static void drawMenu(Object[] menuData, Graphics g) {}
    public static void drawOverlay(Graphics g) {}
    public static void drawScene1(Graphics g, boolean alt) {}
    public static void drawScene2(Graphics g, boolean alt) {}
    public static void drawScene3(Object[] playData, Graphics g) {}
    public static void handleMenuKey(Object[] menuData, int key, int id) {}
    public static void handlePlayKey(int key, int id) {}
    public static int handleSwipe(int delta, boolean alt) { return 0; }
    public static void handleSwipeKey(int key, int id, boolean alt) {}
    public static int handleTap(int delta) { return 0; }
    public static void handleTapKey(int key, int id, boolean alt) {}
    public static int handleUse(int delta) { return 0; }
    public static void handleUseKey(int key, int id) {}
    public static void init() {}
    public static boolean isGameOver() { return false; }
    public static boolean isUnlocked(int i) { return false; }
    public static void layoutAll() {}
    public static void loadMenuData(Object[] menuData) {}
    public static void loadPlay(Object[] playData) {}
    public static int mapIndex(int i) { return 0; }
    public static void onItem(MenuItem item) {}
    public static void prepareDraw() {}
    public static void releaseMenuState() {}
    public static void reset() {}
    public static void resetMenus() {}
    public static void resize(int w, int h) {}
    public static void saveMenu() {}
    public static void saveMenuData(Object[] menuData) {}
    public static void selectStage(int s) {}
    public static void setDifficulty(boolean flag, int index) {}
    public static void setLives() {}
    public static void setNoSound(boolean flag) {}
    public static void setPopup(int p) {}
    public static void setupMenu(Object[] playData) {}
    public static void startGame() {}
    public static int stepPlay(int delta) { return 0; }
    public static void unloadMenuData(Object[] menuData) {}
    public static void unloadPlay() {}
    public static int updateMenu(Object[] menuData, int delta) { return 0; }
    public static int updatePlay(Object[] playData, int delta) { return 0; }
}
