import javax.microedition.lcdui.*;

public class GameLogic {
    public static int bestTimedGame;
    public static int bestEndlessGame;
    public static int bestTime;
    public static int bonus;
    public static int bonusLevel;
    public static int specialLevels;
    public static int cursor;
    public static int stageRuns;
    public static int stagesCleared;
    public static int bestLevelPoints;
    public static int endlessGames;
    public static int levelsStarted;
    public static int levelsCleared;
    public static int lastCell;
    public static int lastStartLives;
    public static int lastState;
    public static int level;
    public static int mode2Tries;
    public static int levelsLost;
    public static int mode;
    public static int buildPending;
    public static int mode2Points;
    public static int pendingFlag;
    public static int prevBonus;
    public static int prevBonusLevel;
    public static int prevLives;
    public static int prevPoints;
    public static int mode1Lives;
    public static int mode1Points;
    public static int playTime;
    public static int selectedStage;
    public static int timedGames;
    public static int startLives;
    public static int difficultyKey;
    public static int helpPage;
    public static int helpKey;
    public static int targetMode;
    public static int timeLeft;
    public static int totalScore;
    public static int readyKey;
    public static int bricksBroken;
    public static int livesLost;
    public static boolean cheatMode;
    public static boolean fastMode;
    public static boolean hasBonus;
    public static boolean hintsOn;
    public static Object drawState;
    /** Per flag slot, the progress that unlocks unlocked[slot]; its length fixes the saved record. */
    public static int[] flagSlots = {5, 5, 3, 3, 3};
    public static byte[] flags;
    public static boolean[] seen;
    public static boolean[] unlocked;
    // ---- Modes and runs, the screens of cells 33-38 and 42, statistics and saved progress ----
    // Mode 1: the 41 levels in a row with its lives (mode1Lives), points (mode1Points) and the
    // bonus of the levels cleared. Mode 2: 60 stages; a credit (DCWall3D.lives) gives mode2Tries
    // tries, and mode2Points counts its points. Mode 3: a timed run of targetMode's variant.
    // Mode 4: levels at the top difficulty until the lives are gone, kept for the session. Links
    // 8-13 set up a level (setLives), the intro 37 or the ready screen 38 builds it (startGame),
    // gameplay plays it and the results 42 take its outcome into the run.

    /** First text id of this part (pack 12). */
    private static final int TEXT_BASE = 786432;
    /** Difficulty 1-4 of mode 1 and 2 runs, chosen on screens 35 and 36. */
    private static int playDifficulty = 2;
    /** Mode 4's run: level, lives and points. */
    private static int runLevel, runLives = 5, runScore;
    /** A level was built (startGame) and its outcome is not yet taken into the run. */
    private static boolean levelRunning;
    /** The outcome on the results screen still waits for saveMenu. */
    private static boolean commitPending;
    /** playTime when the level started. */
    private static int levelStart;
    /** Text of the screen shown: the help page (33/34) or the intro title (37). */
    private static String[] pageLines;
    /** Screen 35/36 choice, 0-3. */
    private static int pick;

    /** Allocates the saved arrays and puts the run values at their new-game defaults. */
    public static void reset() {
        // seen has one entry per mode 1 level (0-40), unlocked one per flag slot.
        flags = new byte[flagSlots.length];
        seen = new boolean[41];
        unlocked = new boolean[5];
        mode1Lives = mode2Tries = 5;
        // -1 means no mode played yet and no mode 3 variant chosen.
        lastCell = targetMode = -1;
    }

    /** Creates the level generator that every level is built with. */
    public static void init() {
        LevelGenerator.init();
    }

    /** Resets the lifetime statistics and the session's menu state (resetProgress does the rest). */
    public static void resetMenus() {
        levelsStarted = levelsLost = bestTime = specialLevels = levelsCleared = stagesCleared = livesLost = bricksBroken = 0;
        timedGames = bestTimedGame = endlessGames = bestEndlessGame = bestLevelPoints = stageRuns = totalScore = lastStartLives = 0;
        mode = cursor = runLevel = runScore = 0;
        runLives = 5;
        playDifficulty = 2;
        lastCell = -1;
        hasBonus = false;
    }

    /**
     * Drops the play state of the screens around play; the main menu's choice falls back to the
     * last mode played. Touches no saved field, so initGame can call it while reading them.
     */
    public static void clearPlay() {
        helpKey = difficultyKey = readyKey = 0;
        drawState = null;
        // After resetMenus lastCell is -1, so the main menu then has no mode preselected.
        GameState.menuChoice = lastCell;
    }

    /** flags[i] (best progress: 0 mode 1 levels, 1 mode 2 stages, 2-4 levels of a mode 3 variant 1-3) reached flagSlots[i]. */
    public static boolean isUnlocked(int i) {
        return flags[i] >= flagSlots[i];
    }

    public static boolean canContinue() {
        switch (mode) {
            case 1:
                // A mode 1 run that has scored no points cannot be continued.
                return mode1Points != 0 && mode1Lives > 0;
            case 2:
                // && binds before ||: credits left, or tries left in a run that has scored.
                return DCWall3D.lives > 0 || mode2Tries > 0 && mode2Points != 0;
            case 4:
                // runLevel > 0: at least one level cleared in this run.
                return runLevel > 0 && runLives > 0;
            default:
                return false;
        }
    }

    /** A timed run always ends with its results; the other modes end when they cannot go on. */
    public static boolean isGameOver() {
        // Mode 4 ends only on its lives, so a fresh mode 4 run (runLevel 0) is not over although
        // canContinue is false.
        return mode == 4 ? runLives <= 0 : mode == 3 || !canContinue();
    }

    /** Fits the 3D view to the screen (w and h are the screen's size, which Appearances reads itself). */
    public static void resize(int w, int h) {
        Appearances.setViewport();
    }

    /** Lays out the in-game popup; nothing sets Game.menu, so there is none. */
    public static void layoutAll() {
    }

    public static void selectStage(int s) {
        selectedStage = s;
        Game.stageIndex = s;
    }

    /** Links 8-13, after their own set-up: the lives the level will start with (Game.roundNumber holds the spare ones). */
    public static void setLives() {
        // Mode 3 plays each level with one life.
        startLives = mode == 1 ? mode1Lives : mode == 2 ? mode2Tries : mode == 4 ? runLives : 1;
        if (mode == 1) {
            // Clamped to 40 so a level index past the last cannot run off seen (41 entries).
            seen[Math.min(level, 40)] = true;
        }
        lastCell = GameState.menuChoice = mode;
    }

    /** What the level about to be played is: level, stage or mode 3's variant. */
    private static String levelName() {
        // Mode 3's variant 1-4 is named by the difficulty texts 0-3 that screens 35 and 36 show;
        // levels are shown 1-based.
        return mode == 2 ? stageName() : mode == 3 ? text(mapIndex(targetMode))
                : text(17) + " " + ((mode == 4 ? runLevel : level) + 1);
    }

    private static String stageName() {
        return text(18) + " " + (selectedStage + 1) + " / 60";
    }

    /** Mode 2's tries left in the credit and credits left. */
    private static String credits() {
        return text(20) + " " + mode2Tries + "   " + text(21) + " " + DCWall3D.lives;
    }

    /** The mode's title and the level's name. */
    private static String[] introLines() {
        return new String[]{text(5 + mode), levelName()};
    }

    private static void softKeys(int left, int right) {
        GameEngine.setSoftKey(left, 0);
        GameEngine.setSoftKey(right, 1);
    }

    /** A key as the screens take it: 53 fire or an OK command, -2 a back command, else the game action. */
    private static int screenKey(int key, int id) {
        if (id == 3) {
            int a = GameEngine.getKeyAction(key);
            // -2 stands for back only among these screen keys.
            return a == 0 ? Canvas.KEY_NUM5 : a == 2 ? -2 : 0;
        }
        // Only presses count; releases and repeats give 0, which the handlers ignore.
        return id == 0 ? GameEngine.toGameAction(key) : 0;
    }

    private static String[] wrap(int id) {
        // Width less 12 leaves a 6 px margin each side.
        return MenuItem.create(GameEngine.getString(id), DCWall3D.bodyStyle, GameEngine.getWidth() - 12);
    }

    private static String text(int id) {
        // text(17) reads text id 786449 (786432 + 17).
        return GameEngine.getString(TEXT_BASE + id);
    }

    /** Paints a whole screen in fill (-1 none): the title at the top, the lines, foot above the soft keys. */
    private static void drawPage(Graphics g, int fill, String title, String[] lines, String foot) {
        int w = GameEngine.getWidth();
        int h = GameEngine.getHeight() - GameEngine.getBarHeight();
        TextStyle s = DCWall3D.bodyStyle;
        // One pixel of spacing between lines.
        int lh = s.getHeight() + 1;
        int y = 6;
        if (fill != -1) {
            g.setColor(fill);
            g.fillRect(0, 0, w, GameEngine.getHeight());
        }
        if (title != null) {
            DCWall3D.titleStyle.drawText(g, title, w >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += DCWall3D.titleStyle.getHeight() + 6;
        }
        // A line is drawn only while it and one more line fit above h; the rest are dropped, not
        // scrolled.
        for (int i = 0; lines != null && i < lines.length && y + 2 * lh < h; i++, y += lh) {
            s.drawText(g, lines[i], w >> 1, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (foot != null) {
            s.drawText(g, foot, w >> 1, h - lh - 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Cells 33 and 34, the help: 33 the pages of how to play, one for playing in general (0)
    // and one per mode (1-4), helpPage the page shown; 34 the controls.
    private static boolean controls;

    public static void setHelp(boolean is34) {
        controls = is34;
        // helpPage % 5 keeps any stored value on pages 10-14.
        pageLines = wrap(TEXT_BASE + (is34 ? 15 : 10 + helpPage % 5));
        softKeys(1, 5);
    }

    public static void handleHelpKey(int key, int id, boolean is34) {
        int k = screenKey(key, id);
        if (k != 0) {
            helpKey = k;
        }
    }

    /** 1 goes on (fire), 2 goes back, 0 stays; on 33 up/left and down/right turn the pages. */
    public static int handleHelp(int delta) {
        int k = helpKey;
        if (!controls && (k == Canvas.KEY_NUM2 || k == Canvas.KEY_NUM4 || k == Canvas.KEY_NUM6 || k == Canvas.KEY_NUM8)) {
            // Adding 4 mod 5 is one page back: back from page 0 gives 4, forward from page 4 gives
            // 0.
            helpPage = (helpPage % 5 + (k == Canvas.KEY_NUM2 || k == Canvas.KEY_NUM4 ? 4 : 1)) % 5;
            pageLines = wrap(TEXT_BASE + 10 + helpPage);
        }
        return k == Canvas.KEY_NUM5 ? 1 : k == -2 ? 2 : 0;
    }

    public static void drawHelp(Graphics g, boolean is34) {
        int p = helpPage % 5;
        drawPage(g, 16777215, text(is34 ? 5 : p == 0 ? 34 : 5 + p), pageLines, is34 ? null : (p + 1) + " / 5");
    }

    // Cells 35 and 36: the difficulty of the new mode 1 (35) or mode 2 (36) run, changed with
    // left and right.

    public static int currentIndex() {
        return playDifficulty;
    }

    /** Difficulty 1-4 to its place in the choice. */
    public static int mapIndex(int i) {
        // Out-of-range values are clamped: 0 gives 0, 7 gives 3.
        return Math.max(1, Math.min(4, i)) - 1;
    }

    public static void setDifficulty(boolean is36, int index) {
        pick = index;
        softKeys(2, 5);
    }

    /** Drops what the screen shown before left behind. */
    public static void releaseMenuState() {
        difficultyKey = 0;
        pageLines = null;
    }

    public static void handleDifficultyKey(int key, int id, boolean is36) {
        int k = screenKey(key, id);
        if (k != 0) {
            difficultyKey = k;
        }
    }

    /** 1 takes the difficulty shown, 2 goes back, 0 stays. */
    public static int handleDifficulty(int delta, boolean is36) {
        int k = difficultyKey;
        if (k == Canvas.KEY_NUM4 || k == Canvas.KEY_NUM6) {
            // Adding 3 mod 4 is one step left, so left from 0 wraps to 3.
            pick = (pick + (k == Canvas.KEY_NUM4 ? 3 : 1)) % 4;
        }
        if (k == Canvas.KEY_NUM5) {
            // pick is 0-3, the difficulty 1-4.
            playDifficulty = pick + 1;
            return 1;
        }
        return k == -2 ? 2 : 0;
    }

    public static void drawDifficulty(Graphics g, boolean is36) {
        drawPage(g, 16777215, text(4), new String[]{text(is36 ? 7 : 6), "", "<   " + text(pick) + "   >"}, null);
    }

    public static void disposeMenu() {
        pageLines = null;
    }

    // Cell 37: the level's intro, built at once: the renderer's first timed layer
    // (Appearances.drawSun, in the level's colours) under the level's name for 3 s while the
    // view narrows from 70 to 45 degrees. playData[0] holds the elapsed ms, [1] the name's lines.

    public static void loadPlay(Object[] playData) {
        // The level is built first, so the intro already draws it in the level's colours.
        startGame();
        playData[0] = new int[1];
    }

    public static void setupMenu(Object[] playData) {
        playData[1] = pageLines = introLines();
    }

    /** -1 while the intro runs, 0 after 3 s. */
    public static int updatePlay(Object[] playData, int delta) {
        int t = ((int[]) playData[0])[0] += delta;
        // The value falls linearly: t 0 gives 70, t 1500 gives 57.5, from t 3000 on 45.
        Fader.setAlpha(45.0f + 25.0f * Math.max(0, 3000 - t) / 3000);
        return t < 3000 ? -1 : 0;
    }

    public static void drawIntro(Object[] playData, Graphics g) {
        int t = ((int[]) playData[0])[0];
        g.setColor(0);
        g.fillRect(0, 0, GameEngine.getWidth(), GameEngine.getHeight());
        Fader.bindTarget(g);
        Appearances.drawSun(t);
        Fader.releaseTarget(g);
        // The name appears only after 600 ms.
        if (t > 600) {
            drawLines(g, (String[]) playData[1]);
        }
    }

    public static void unloadPlay() {
        pageLines = null;
    }

    /** The name of the level about to be played, over the loading bar on the way to cell 37. */
    public static void prepareDraw() {
        drawState = introLines();
    }

    public static void drawBar(Graphics g) {
        drawLines(g, (String[]) drawState);
    }

    /** Lines a third of the way down, over what is drawn already. */
    private static void drawLines(Graphics g, String[] lines) {
        // drawPage starts at y 6, so the lines begin at a third of the height plus 6.
        g.translate(0, GameEngine.getHeight() / 3);
        drawPage(g, -1, null, lines, null);
        g.translate(0, -GameEngine.getHeight() / 3);
    }

    // Cell 38: the level about to be played under a box with its name and the lives, and a
    // hint while hints (hintsOn) are on.

    /** Builds the level links 8-13 asked for (buildPending) with the lives setLives gave it. */
    public static void startGame() {
        // Only the first of the intro and the ready screen builds; the later call only resets the
        // key and the soft keys.
        if (buildPending != 0) {
            buildPending = 0;
            // Mode 4 always plays difficulty 4, mode 3 the variant targetMode, modes 1 and 2 the
            // difficulty chosen.
            Game.startLevel(mode, mode == 1 ? level : mode == 2 ? selectedStage : mode == 4 ? runLevel : 0,
                    mode == 3 ? targetMode : mode == 4 ? 4 : playDifficulty);
            // Holds the spare lives: 5 lives to start give roundNumber 4.
            Game.roundNumber = startLives - 1;
            Game.itemCursor = cursor;
            levelsStarted++;
            timedGames += mode == 3 ? 1 : 0;
            // An endless run is counted once, at its first level.
            endlessGames += mode == 4 && runLevel == 0 ? 1 : 0;
            levelStart = playTime;
            levelRunning = true;
        }
        readyKey = 0;
        softKeys(1, 0);
    }

    public static void handleReadyKey(int key, int id) {
        int k = screenKey(key, id);
        if (k != 0) {
            readyKey = k;
        }
    }

    /** 1 once fire or OK starts the level. */
    public static int handleReady(int delta) {
        return readyKey == Canvas.KEY_NUM5 ? 1 : 0;
    }

    public static void drawOverlay(Graphics g) {
        int w = GameEngine.getWidth();
        int h = GameEngine.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        Appearances.render(g);
        String lives = mode == 2 ? credits()
                : mode == 3 ? text(35) + " " + Game.timeLeft / 4 : text(19) + " " + (Game.roundNumber + 1);
        String[] hint = hintsOn ? wrap(TEXT_BASE + 15) : new String[0];
        // Lines: name, lives, the hint lines, a blank line, then text 25.
        String[] lines = new String[4 + hint.length];
        lines[0] = levelName();
        lines[1] = lives;
        lines[2 + hint.length] = "";
        lines[3 + hint.length] = text(25);
        System.arraycopy(hint, 0, lines, 2, hint.length);
        // One line height more than the lines, for the title, plus 16; four lines with a 12 px
        // font give 5 * 13 + 16 = 81.
        int bh = (lines.length + 1) * (DCWall3D.bodyStyle.getHeight() + 1) + 16;
        // Subtraction binds before the shift: (h - bh) / 2 centres the box.
        int y = h - bh >> 1;
        g.setColor(16777215);
        g.fillRect(4, y, w - 8, bh);
        g.setColor(0);
        // drawRect covers width + 1 pixels, so w - 9 and bh - 1 outline exactly the filled area.
        g.drawRect(4, y, w - 9, bh - 1);
        // With drawPage's top offset of 6 the title starts 4 px inside the box.
        g.translate(0, y - 2);
        drawPage(g, -1, text(5 + mode), lines, null);
        g.translate(0, 2 - y);
    }

    // Cell 42: the results. menuData[0] = {outcome (0 none, 1 cleared, 2 lost, 3 time up),
    // points, bricks, lives left, ms played, key, link to take}, [1] title, [2] lines.

    /** Reads the level just left from the world. */
    public static void loadMenuData(Object[] menuData) {
        int[] r = new int[7];
        // With no level running r stays all zero (outcome 0), and saveMenuData takes nothing into
        // the run.
        if (levelRunning) {
            // Outside mode 3 this is worked out again below, so time up (3) only comes from mode
            // 3.
            int outcome = Game.timeLeft <= 0 ? 3 : 0;
            if (Game.gameMode != 3) {
                // Cleared with no breakable brick standing, lost with no ball left, else left early.
                int[] levelSlot = Game.levels[Game.levelIndex];
                boolean standing = false;
                boolean ball = false;
                // levelSlot[7] and levelSlot[1] give the first unit and the number of units of the
                // level; kind 2 does not count as standing.
                for (int i = levelSlot[7]; i < levelSlot[7] + levelSlot[1]; i++) {
                    standing |= Game.isUnitVisible(Game.units[i]) && Game.unitKind(Game.units[i]) != 2;
                }
                for (int i = 0; i < 3; i++) {
                    // Any of the three players' [1] being non-zero counts as a ball left.
                    ball |= Game.players[i][1] != 0;
                }
                // Cleared wins over lost when both hold.
                outcome = !standing ? 1 : ball ? 0 : 2;
            }
            r[0] = outcome;
            r[1] = Game.points;
            r[2] = Game.bricksBroken;
            // A lost or abandoned level carries no lives on.
            r[3] = outcome == 1 ? Game.roundNumber + 1 : 0;
            r[4] = playTime - levelStart;
        }
        menuData[0] = r;
        // Cleared so a second load cannot take the same level into the run twice.
        levelRunning = false;
    }

    /**
     * Takes the level's outcome into the run and the statistics; a lost stage spends a credit.
     * With cheatMode no life is spent.
     */
    public static void saveMenuData(Object[] menuData) {
        int[] r = (int[]) menuData[0];
        int outcome = r[0];
        // The item cursor is kept even when the outcome is 0.
        cursor = Game.itemCursor;
        if (outcome == 0) {
            return;
        }
        commitPending = true;
        hasBonus = outcome == 1;
        // With cheatMode the lives never fall below the start: 0 left and 3 at the start give 3.
        int left = cheatMode ? Math.max(r[3], startLives) : r[3];
        totalScore += r[1];
        bricksBroken += r[2];
        bestLevelPoints = Math.max(bestLevelPoints, r[1]);
        if (outcome == 1) {
            levelsCleared++;
            // A bestTime of 0 means no cleared level yet.
            bestTime = bestTime == 0 ? r[4] : Math.min(bestTime, r[4]);
            specialLevels += Game.stageType != 0 ? 1 : 0;
        } else {
            levelsLost++;
        }
        if (mode != 3) {
            livesLost += Math.max(0, startLives - left);
        }
        switch (mode) {
            case 1:
                mode1Points += r[1];
                mode1Lives = left;
                if (outcome == 1) {
                    int type = Game.levels[Game.levelIndex][0];
                    // Level type 0 adds 5000, type 3 7500, any other 10000.
                    bonus += type == 0 ? 5000 : type == 3 ? 7500 : 10000;
                    bonusLevel += Game.stageType != 0 ? 1 : 0;
                    // Past level 40 the lives are set to 0, so canContinue fails and the run is
                    // over.
                    if (++level >= 41) {
                        mode1Lives = 0;
                    }
                }
                progress(0, level);
                break;
            case 2:
                mode2Points += r[1];
                mode2Tries = left;
                // Spending a credit refills the tries to 5.
                if (mode2Tries <= 0 && DCWall3D.lives > 0) {
                    DCWall3D.lives--;
                    mode2Tries = 5;
                }
                if (outcome == 1) {
                    stagesCleared++;
                    if (++selectedStage >= 60) {
                        // After stage 60 tries and credits both go to 0 and the run is over.
                        mode2Tries = DCWall3D.lives = 0;
                    }
                }
                progress(1, selectedStage);
                break;
            case 3:
                bestTimedGame = Math.max(bestTimedGame, Game.stageIndex);
                if (targetMode >= 1 && targetMode <= 3) {
                    progress(targetMode + 1, Game.stageIndex);
                }
                break;
            default:
                runScore += r[1];
                runLives = left;
                runLevel += outcome == 1 ? 1 : 0;
                bestEndlessGame = Math.max(bestEndlessGame, runLevel);
                break;
        }
    }

    private static void progress(int slot, int value) {
        // Progress only ever rises and is capped at 127 to fit a byte.
        flags[slot] = (byte) Math.max(flags[slot], Math.min(value, 127));
    }

    /** Commits the outcome once: opens what the progress unlocked and puts a finished run on the board. */
    public static void saveMenu() {
        if (commitPending) {
            commitPending = false;
            for (int i = 0; i < 5; i++) {
                // |= keeps an unlock once it is given.
                unlocked[i] |= isUnlocked(i);
            }
            if (isGameOver()) {
                Board.record(mode - 1, mode == 1 ? mode1Points : mode == 2 ? mode2Points : mode == 3 ? Game.points : runScore,
                        mode == 3 ? Game.stageIndex : (mode == 1 ? level : mode == 2 ? selectedStage : runLevel) + 1);
            }
        }
    }

    /**
     * Sets up the results. target is what DCWall3D worked out from the way in; it only names a
     * screen left before the level ended (3: the run is kept). The link updateMenu gives: 18
     * (level done, on to the next) while the run goes on; once it is over, 27 (saved, then the
     * board at the mode's table) for a finished run: the last level or stage, or a timed run;
     * else 23 (game over).
     */
    public static void applyMenu(Object[] menuData, int target, int mode) {
        // The board takes runScore before the mode 4 reset below zeroes it.
        saveMenu();
        int[] r = (int[]) menuData[0];
        boolean over = isGameOver();
        r[6] = !over ? 18 : r[0] == 1 || r[0] == 3 ? 27 : 23;
        if (r[6] == 27) {
            Board.dims[2] = mode - 1;
            Board.dims[3] = 1;
        }
        menuData[1] = text(r[0] == 0 ? (target == 3 ? 33 : 30) : r[0] == 3 ? 31 : r[0] == 2 ? (over ? 30 : 29)
                : over ? 32 : mode == 2 ? 28 : 27);
        String pts = text(22) + " " + r[1];
        menuData[2] = mode == 1 ? new String[]{pts, text(23) + " " + mode1Points, text(19) + " " + mode1Lives, text(17) + " " + (level + 1)}
                : mode == 2 ? new String[]{pts, text(23) + " " + mode2Points, credits(), stageName()}
                : mode == 3 ? new String[]{pts, text(24) + " " + r[2], text(36) + " " + Game.stageIndex}
                : new String[]{pts, text(23) + " " + runScore, text(19) + " " + runLives, text(17) + " " + (runLevel + 1)};
        // The lines above already hold the finished run's values, so the run is reset only after
        // they are built.
        if (mode == 4 && over) {
            runLevel = runScore = 0;
            runLives = 5;
        }
        softKeys(1, 0);
    }

    /** -1 until fire or OK, then the link applyMenu chose. */
    public static int updateMenu(Object[] menuData, int delta) {
        int[] r = (int[]) menuData[0];
        // r[5] is set only by handleMenuKey on fire or OK.
        return r[5] == Canvas.KEY_NUM5 ? r[6] : -1;
    }

    public static void handleMenuKey(Object[] menuData, int key, int id) {
        if (screenKey(key, id) == Canvas.KEY_NUM5) {
            ((int[]) menuData[0])[5] = Canvas.KEY_NUM5;
        }
    }

    public static void drawMenu(Object[] menuData, Graphics g) {
        drawPage(g, 16777215, (String) menuData[1], (String[]) menuData[2], text(26));
    }

    public static void unloadMenuData(Object[] menuData) {
        menuData[1] = menuData[2] = null;
    }

    /** Menu 11: the statistics, one label and value per line. */
    public static void onItem(MenuItem view) {
        int n = 0;
        for (int i = 0; i < 41; i++) {
            n += seen[i] ? 1 : 0;
        }
        // bestTime is shown in seconds and playTime in minutes: 125000 ms gives 2.
        int[] v = {levelsStarted, levelsCleared, levelsLost, bestTime / 1000, specialLevels, stagesCleared, livesLost, bricksBroken, timedGames, bestTimedGame,
                endlessGames, bestEndlessGame, bestLevelPoints, stageRuns, playTime / 60000, totalScore, n};
        view.setLayout(view.kind, v.length, 0);
        for (int i = 0; i < v.length; i++) {
            // Label i is text 40 + i.
            view.addDualItem(i, 0, text(40 + i), String.valueOf(v[i]), null, -1, -1);
        }
        view.refresh();
    }
    /**
     * Gameplay keys held down: bit 0 left, bit 1 right. pendingFlag latches presses until a tick
     * has seen them (bits 0 and 1 as here, 2 fire, 3 next item, 4 previous item, 5 pause); the
     * ticks take fire, items and pause out, and DCWall3D clears the rest after each frame.
     */
    private static int heldKeys;

    public static void clearInput() {
        heldKeys = 0;
        pendingFlag = 0;
    }
    /** Gameplay has no music of its own among the sounds, so the menu music stops (-1). */
    public static int computeState() {
        return -1;
    }
    /** A fresh load of cell 31 starts with no keys held. */
    public static void dismiss() {
        clearInput();
    }
    /** id 0 press, 1 release; a soft key (id 3, the only one gameplay shows) pauses. */
    public static void handlePlayKey(int key, int id) {
        int code = GameEngine.toGameAction(key);
        // Bits: 1 left, 2 right, 4 fire, 8 next item (down), 16 previous item (up).
        int bit = code == Canvas.KEY_NUM4 ? 1 : code == Canvas.KEY_NUM6 ? 2 : code == Canvas.KEY_NUM5 ? 4 : code == Canvas.KEY_NUM8 ? 8 : code == Canvas.KEY_NUM2 ? 16 : 0;
        if (id == 0) {
            // Only left and right stay held; the others are latched in pendingFlag alone.
            heldKeys |= bit & 3;
            pendingFlag |= bit;
        } else if (id == 1) {
            // The press stays latched in pendingFlag, so a tap shorter than a tick still moves.
            heldKeys &= ~bit;
        } else if (id == 3) {
            pendingFlag |= 32;
        }
    }
    /** -1 closes the in-game popup; none is ever open (Game.menuOpen is never set). */
    public static void setPopup(int p) {
    }
    /**
     * One 25 ms gameplay tick: 0 go on, 4 pause, 5 last life lost, 6 mode 3's time up, 7 level
     * cleared. timeLeft, set to 3000 on resume, runs the 3-2-1 countdown before play goes on.
     */
    public static int stepPlay(int delta) {
        if ((pendingFlag & 32) != 0) {
            pendingFlag &= ~32;
            // Pause is checked first; no step is played on that tick.
            return 4;
        }
        if (timeLeft > 0) {
            // The countdown is handed to Game once, less the tick already gone, and timeLeft is
            // cleared so it is not handed over again.
            Game.countdown = timeLeft - delta;
            timeLeft = 0;
        }
        int keysDown = heldKeys | pendingFlag;
        // Right minus left gives -1, 0 or 1; next minus previous item the same.
        int result = Game.step((keysDown >> 1 & 1) - (keysDown & 1), (pendingFlag & 4) != 0,
                (pendingFlag >> 3 & 1) - (pendingFlag >> 4 & 1));
        // Fire, the item keys and pause are used up; left and right stay latched until DCWall3D
        // clears them.
        pendingFlag &= 3;
        Appearances.update(delta);
        return result;
    }
}
