import java.util.Random;

/**
 * The brick breaker's world, shared by the renderer (Appearances) and the level generator: a
 * 20x17 board of bricks (units, listed per level in levels), one paddle (tanks[0]), up to three
 * balls (players), falling item capsules (objects), turret shots (pickups) and the item effects.
 * Positions are fine units: one column is gridScaleX and one row gridScaleZ of them. Velocities
 * are fine units per 256 ms, so one 25 ms tick moves a ball by v * 25 >> 8.
 */
public class Game {
    public static boolean altLayout;
    public static boolean paused;
    public static boolean loading;
    public static boolean menuOpen;
    /** [0] active (1), [1] ms left, [2] z from (paddle), [3] z to (first brick above). */
    public static int[][] beams;
    /** [0] shot flying (1), [1] x, [2] z, [3] far z, [6] mode (1 while flying). */
    public static int[][] guides;
    /** [0] active (1), [1] x, [2] ball held + 1 (0 none), [3] z, [4] coming back (1). */
    public static int[][] hooks;
    /** Paddles: [1] active, [4] left x, [5] z, [14] width. */
    public static int[][] tanks;
    /** Balls: [1] active, [4] x, [5] z, [6] vx, [7] vz. */
    public static int[][] players;
    /** Turret shots: [0] x, [1] z, [3] 1 while flying. */
    public static int[][] pickups;
    /** Capsules: [1] active, [2] item id, [4] x, [5] z. */
    public static int[][] objects;
    /** Per level slot: [0] type, [1] cells, [2] generated cells, [3] bounds, [4] z offset, [5] profile, [6] budget, [7] first cell. */
    public static int[][] levels;
    public static int[][] skyGradients;
    public static int bigBallTime;
    public static int blastTime;
    public static int comboCount;
    public static int countdown;
    public static int difficulty = 1;
    public static int flipDuration = 2000;
    public static int flipStart = 3000;
    public static int gameMode = 1;
    public static int itemCursor;
    public static int jumpTime;
    public static int levelIndex;
    public static int levelOffset;
    public static int liftProgress;
    public static int menuX;
    public static int menuY;
    public static int objectCount;
    /** Lives left, drawn next to the marker at the bottom left (modes 1, 2 and 4). */
    public static int roundNumber;
    public static int sceneEvent;
    public static int screenHeight;
    public static int screenWidth;
    public static int shieldTime;
    /** Ball speed per second over ticks per second: one tick moves a ball 170 fine units. */
    public static int shotSpeed = 6800;
    public static int speedScale = 40;
    public static int spinMode;
    public static int spinTime;
    public static int stageIndex;
    public static int stageType;
    public static int swingTime;
    /** Mode 3's clock in quarter seconds (drawn as timeLeft / 4). */
    public static int timeLeft;
    public static int transitionLength;
    public static int transitionMode;
    public static int transitionTime;
    public static int turretAngle;
    public static int turretTime;
    public static int unitEffectMode;
    /** Fine units per column and per row: 100 x 150 world units at 0.277. */
    public static int gridScaleX = 360;
    public static int gridScaleZ = 540;
    public static float zoomAmount;
    public static int[] enabledItems;
    /** Piece cap per difficulty, kept so that a level never has more than 60 brick sprites. */
    public static int[] levelCounts;
    public static int[] specialGradient;
    public static boolean[] itemActive;
    public static boolean[] turretEnabled;
    /** All level slots' bricks; slot i starts at i * 83, the generator's evaluation at 664. */
    public static Object[][] units;
    public static Object[] targetUnit;
    public static MenuItem menu;
    public static Random random = new Random();
    /** Points of the level (or of the whole timed run in mode 3), bonuses included. */
    public static int points;
    /** Bricks broken since startLevel. */
    public static int bricksBroken;

    private static final Random effects = new Random();
    private static final int[] INVENTORY = {6, 10, 11, 12, 15, 16};
    private static int[] sines;
    /** Paddle z, the z past which a ball is lost, and the ball radius. */
    private static final int PADDLE_Z = 7560, BOTTOM_Z = 8100, RADIUS = 134;
    /**
     * heldBall is -1 while no ball sits on the paddle.
     */
    private static int heldBall, endCode, endTimer, speedTime, bomberTimer, bomberColumn, clockTimer, shotTimer;
    private static boolean playing;

    static {
        sines = new int[512];
        for (int i = 0; i < 512; i++) {
            // Rounded to nearest: sines[128], a quarter turn, is 4096.
            sines[i] = (int) Math.floor(Math.sin(i * Math.PI / 256) * 4096 + 0.5);
        }
    }

    /** 512 units per turn, result x4096; any int angle wraps. */
    public static int sin(int a) { return sines[a & 511]; }
    /**
     * cos is sin a quarter turn on; the mask wraps negative angles too, -1 to 511.
     */
    public static int cos(int a) { return sines[(a + 128) & 511]; }
    public static int random() { return random.nextInt(); }
    /** Second generator, for effects only. */
    public static int nextRandom() { return effects.nextInt(); }
    /**
     * Up to 32767 per axis keeps the squared sum inside int range.
     */
    public static int distance(int dx, int dy) { return (int) Math.sqrt(dx * dx + dy * dy); }

    /** Allocates what the renderer reads; Appearances.initialize calls it first. */
    public static void prepareScene() {
        // Allocated once; later calls only make sure the generator exists.
        if (units == null) {
            units = new Object[700][];
            levels = new int[9][8];
            players = new int[3][8];
            tanks = new int[2][15];
            objects = new int[8][6];
            objectCount = objects.length;
            pickups = new int[12][4];
            beams = new int[1][4];
            guides = new int[1][7];
            hooks = new int[1][5];
            turretEnabled = new boolean[3];
            itemActive = new boolean[27];
            enabledItems = new int[0];
            levelCounts = new int[]{20, 26, 32, 36};
            skyGradients = new int[][]{
                    {0x0A1A3A, 0, 0x2C6DB0, 55, 0x9CCBEA, 100},
                    {0x2A0E0A, 0, 0xB0502C, 55, 0xF0C080, 100},
                    {0x0A2A12, 0, 0x2CA050, 55, 0xB0F0B0, 100},
                    {0x1E0A2A, 0, 0x7A3CB0, 55, 0xE0B0F0, 100}};
            specialGradient = new int[]{0x000000, 0, 0x404060, 50, 0xFFFFFF, 100};
            // 1380 fine units, just under four 360-unit columns.
            tanks[0][14] = 1380;
        }
        if (LevelGenerator.getInstance() == null) {
            LevelGenerator.init();
        }
    }

    public static void onTextsLoaded() {}

    // Entry for the modes: sets up and starts level `level` (mode 1/4: level number from 0; mode 2:
    // stage 0..59; mode 3: 0 starts the timed run) of game mode 1..4 at generator difficulty 1..4.
    public static void startLevel(int mode, int level, int diff) {
        prepareScene();
        gameMode = mode;
        // items that drop; mode 3 has extra time (21) in place of extra lives (14)
        enabledItems = new int[]{0, 1, 2, 5, 6, 10, 11, 12, 13, mode == 3 ? 21 : 14, 15, 16, 17, 25};
        // Clamped to 1..4, so 0 plays as 1 and 9 as 4.
        difficulty = Math.max(1, Math.min(4, diff));
        points = 0;
        bricksBroken = 0;
        if (mode == 3) {
            // 480 quarter seconds, two minutes.
            timeLeft = 480;
        }
        buildLevel(level);
    }

    /**
     * Generates level `level` into slot level % 8 and puts ball and paddle in place. Modes 1, 2
     * and 4 mark every fifth level special: type 3 (leftNode icon, white sky, flipping bricks)
     * and type 1 (rightNode icon, bobbing bricks), which also choose the level bonus.
     */
    private static void buildLevel(int level) {
        LevelGenerator lg = LevelGenerator.getInstance();
        // Slot 0..7, the rest kept in levelOffset: level 13 is slot 5, offset 8.
        levelIndex = level % 8;
        levelOffset = level - levelIndex;
        stageIndex = level;
        // Mode 3 is never special; levels 4, 14, ... are type 3 and 9, 19, ... type 1.
        stageType = gameMode == 3 ? 0 : level % 10 == 4 ? 3 : level % 10 == 9 ? 1 : 0;
        Appearances.colorIndex = level % 4;
        Appearances.colorCycle = level;
        // Slot 5's bricks start at 415.
        int base = levelIndex * 83;
        lg.resetPerformance();
        lg.resetState();
        // Cells base up to base + n - 1 are finished below.
        int n = lg.generateLayout(levelIndex, base, lg.getDifficulty(), difficulty >= 3);
        levels[levelIndex][0] = stageType;
        for (int i = base; i < base + n; i++) {
            int[] d = (int[]) units[i][0];
            // Kind 4 takes two hits, kind 5 four, the rest one: hits left count to 0, the next hit
            // breaks the brick.
            d[5] = d[3] == 4 ? 1 : d[3] == 5 ? 3 : 0;
            ((boolean[]) units[i][1])[0] = stageType == 3 && d[3] == 3;
            // Staggers each brick's flip clock 250 ms per column and row: column 3, row 2 starts
            // at 1250.
            d[8] = (d[6] + d[7]) * 250;
        }
        // After generation, so ball and paddle are set on the new level.
        resetBoard();
        Appearances.handleEvent(40, 1, 0);
        Appearances.handleEvent(30, 0, 0);
        // 1000 ms intro transition that step counts down.
        transitionMode = 1;
        transitionLength = 1000;
        transitionTime = 0;
    }

    /** Paddle in the middle, one ball held on it, no capsules, shots or effects, 3-2-1 countdown. */
    private static void resetBoard() {
        tanks[0][1] = 1;
        tanks[0][14] = 1380;
        // Centred: (7200 - 1380) / 2 = 2910.
        tanks[0][4] = (20 * gridScaleX - 1380) / 2;
        tanks[0][5] = PADDLE_Z;
        tanks[1][1] = 0;
        for (int i = 0; i < 3; i++) {
            players[i][1] = 0;
            turretEnabled[i] = false;
        }
        for (int i = 0; i < objects.length; i++) {
            objects[i][1] = 0;
        }
        for (int i = 0; i < pickups.length; i++) {
            pickups[i][3] = 0;
        }
        for (int i = 0; i < 27; i++) {
            itemActive[i] = false;
        }
        beams[0][0] = guides[0][0] = guides[0][6] = hooks[0][0] = 0;
        bigBallTime = blastTime = shieldTime = jumpTime = swingTime = spinTime = turretTime = speedTime = 0;
        comboCount = bomberTimer = sceneEvent = liftProgress = endCode = endTimer = 0;
        zoomAmount = 0;
        targetUnit = null;
        holdBall(0);
        // At 25 a tick the countdown ends on the 120th tick, 2999 - 3000 = -1.
        countdown = 2999;
        playing = false;
    }

    /** The paddle's centre x. */
    private static int paddleX() {
        return tanks[0][4] + tanks[0][14] / 2;
    }

    private static void holdBall(int i) {
        heldBall = i;
        int[] b = players[i];
        b[1] = 1;
        b[6] = b[7] = 0;
        // On the paddle's centre, its bottom on the paddle line.
        b[4] = paddleX();
        b[5] = PADDLE_Z - RADIUS;
    }

    /**
     * One 25 ms tick. move is -1, 0 or 1 for the paddle; fire launches a held ball or uses the
     * selected item; select steps the item cursor. Returns 0 while the level runs, 5 when the last
     * life is gone, 6 when mode 3's time is up and 7 when the level is cleared.
     */
    public static int step(int move, boolean fire, int select) {
        // The generator is updated every tick, end pause and countdown included.
        LevelGenerator.getInstance().update(levelIndex);
        // When the time reaches the length all three go back to 0.
        if (transitionLength != 0 && (transitionTime += 25) >= transitionLength) {
            transitionLength = transitionMode = transitionTime = 0;
        }
        // Nothing moves in the end pause; the end code comes only on the tick the timer reaches 0.
        if (endTimer > 0) {
            endTimer -= 25;
            if (sceneEvent != 0) {
                liftProgress = Math.min(1000, liftProgress + 10);
            }
            // Only the 4000 ms clear passes 1000 here, after 3 s; the 1000 ms ends send event 33
            // in end.
            if (endTimer == 1000) {
                sceneEvent = liftProgress = 0;
                Appearances.handleEvent(33, 0, 0);
            }
            return endTimer > 0 ? 0 : endCode;
        }
        // Item selection and paddle move even during the countdown.
        moveSelect(select);
        int[] t = tanks[0];
        // 180 fine units a tick, kept between 0 and 7200 minus the paddle width.
        t[4] = Math.max(0, Math.min(20 * gridScaleX - t[14], t[4] + move * 180));
        if (countdown > 0) {
            countdown -= 25;
            if (heldBall >= 0) {
                holdBall(heldBall);
            }
            return 0;
        }
        if (!playing) {
            playing = true;
            Appearances.handleEvent(40, 3, 0);
            Appearances.showLongText(0);
        }
        if (fire) {
            if (heldBall >= 0) {
                // Random -39..39 plus 40 toward the move; 40 of 512 units is about 28 degrees.
                int a = (random() % 40) + (move * 40);
                players[heldBall][6] = ballSpeed() * sin(a) >> 12;
                // Negative z is up the board, toward the bricks.
                players[heldBall][7] = -ballSpeed() * cos(a) >> 12;
                heldBall = -1;
            } else {
                useItem(itemAt(itemCursor));
            }
        }
        if (heldBall >= 0) {
            holdBall(heldBall);
        }
        stepTimers();
        stepWeapons();
        int alive = 0;
        for (int i = 0; i < 3; i++) {
            // The held ball and one on the hook are not moved here.
            if (players[i][1] != 0 && i != heldBall && hooks[0][2] != i + 1) {
                moveBall(players[i]);
            }
            // Counts active balls, the held one included.
            alive += players[i][1];
        }
        stepCapsules();
        // Every 250 ms, ten ticks, a quarter second comes off.
        if (gameMode == 3 && (clockTimer += 25) >= 250) {
            clockTimer = 0;
            if (--timeLeft <= 0) {
                timeLeft = 0;
                Appearances.showLongText(3);
                return end(6, 1000);
            }
        }
        if (alive == 0) {
            LevelGenerator.getInstance().countSample();
            Appearances.shakeTimer = 500;
            zoomAmount = 1;
            if (gameMode == 3) {
                // Losing all balls in mode 3 costs 10 s but never ends the run.
                timeLeft = Math.max(1, timeLeft - 40);
                Appearances.handleEvent(85, 1500, 40);
            } else if (--roundNumber < 0) {
                roundNumber = 0;
                LevelGenerator.getInstance().updatePerformance();
                Appearances.showLongText(4);
                return end(5, 1000);
            }
            Appearances.showLongText(2);
            comboCount = 0;
            holdBall(0);
        }
        // From 1 the zoom fades to 0 in 50 ticks, 1.25 s.
        zoomAmount = Math.max(0, zoomAmount - 0.02F);
        int left = 0;
        targetUnit = null;
        // Kind 2 bricks do not count toward clearing.
        for (int i = levels[levelIndex][7], e = i + levels[levelIndex][1]; i < e; i++) {
            if (isUnitVisible(units[i]) && unitKind(units[i]) != 2) {
                left++;
                targetUnit = units[i];
            }
        }
        if (left == 0) {
            LevelGenerator.getInstance().updatePerformance();
            if (gameMode == 3) {
                timeLeft += 80;
                Appearances.handleEvent(84, 1500, 80);
                // Mode 3 goes on to the next level with 20 s more.
                buildLevel(levelOffset + levelIndex + 1);
                return 0;
            }
            int type = levels[levelIndex][0];
            // 1000 in mode 2, else 5000, 7500 for type 3 and 10000 for type 1.
            points += gameMode == 2 ? 1000 : type == 0 ? 5000 : type == 3 ? 7500 : 10000;
            Appearances.handleEvent(40, 11, 0);
            Appearances.handleEvent(40, 7, 0);
            Appearances.showLongText(gameMode == 2 ? 6 : 1);
            sceneEvent = stageType == 3 ? 16 : 17;
            return end(7, 4000);
        }
        // Only a single brick left keeps targetUnit, which zooms the camera.
        if (left > 1) {
            targetUnit = null;
        }
        return 0;
    }

    /**
     * Starts the end pause; returns 0 so step can return it while the pause runs.
     */
    private static int end(int code, int ms) {
        endCode = code;
        endTimer = ms;
        if (ms == 1000) {
            Appearances.handleEvent(33, 0, 0);
        }
        return 0;
    }

    private static int ballSpeed() {
        // 6800 * 256 / (40 * 25) = 1740 per 256 ms, so one tick moves 1740 * 25 >> 8 = 169.
        return shotSpeed * 256 / (speedScale * 25);
    }

    private static void moveSelect(int select) {
        for (int k = 0; select != 0 && k < itemCount(); k++) {
            itemCursor = (itemCursor + select + itemCount()) % itemCount();
            if (itemActive[itemAt(itemCursor)]) {
                return;
            }
        }
    }

    /** Moves one ball in steps shorter than the radius, bouncing off walls, paddle and bricks. */
    private static void moveBall(int[] b) {
        int r = bigBallTime > 0 ? 2 * RADIUS : RADIUS;
        int dx = b[6] * 25 >> 8, dz = b[7] * 25 >> 8;
        if (speedTime > 0) {
            // Fast ball moves 1.5 times as far.
            dx = dx * 3 / 2;
            dz = dz * 3 / 2;
        }
        // Sub-steps of at most 90, under the 134 radius, so no brick edge is skipped: dz 255 is 3
        // steps of 85.
        int n = 1 + Math.max(Math.abs(dx), Math.abs(dz)) / 90;
        for (int s = 0; s < n && b[1] != 0; s++) {
            // x and z move apart so a hit flips only the axis that caused it.
            b[4] += dx / n;
            // While jumping, balls pass through bricks.
            int u = jumpTime > 0 ? -1 : brickAt(b[4] - r, b[5] - r, b[4] + r, b[5] + r);
            if (u >= 0 && hitBrick(u, 0)) {
                // Steps back so the ball does not stay inside the brick.
                b[4] -= dx / n;
                b[6] = -b[6];
                dx = -dx;
            }
            b[5] += dz / n;
            u = jumpTime > 0 ? -1 : brickAt(b[4] - r, b[5] - r, b[4] + r, b[5] + r);
            if (u >= 0 && hitBrick(u, 0)) {
                b[5] -= dz / n;
                b[7] = -b[7];
                dz = -dz;
            }
            // Flips only while moving toward the wall, so a ball past it cannot keep flipping.
            if (b[4] < r && b[6] < 0 || b[4] > 20 * gridScaleX - r && b[6] > 0) {
                Appearances.flashHit(b[6] < 0 ? 0 : 1);
                b[6] = -b[6];
                dx = -dx;
            }
            if (b[5] < r && b[7] < 0) {
                Appearances.flashHit(2);
                b[7] = -b[7];
                dz = -dz;
            }
            int[] t = tanks[0];
            // After 200 ms the wide paddle's wings add one column on each side.
            int wing = swingTime > 200 ? gridScaleX : 0;
            // Only a falling ball whose bottom crosses the paddle line in this sub-step, from no
            // more than 60 below it.
            if (b[7] > 0 && b[5] + r >= t[5] && b[5] + r - dz / n <= t[5] + 60
                    && b[4] >= t[4] - wing - r && b[4] <= t[4] + t[14] + wing + r) {
                // the further from the centre the ball lands, the wider it leaves, up to 1/8 turn
                int a = Math.max(-64, Math.min(64, (b[4] - t[4] - t[14] / 2) * 64 / (t[14] / 2 + wing)));
                // Landing on the right end of a 1380 paddle without wings gives 690 * 64 / 690 =
                // 64; the centre gives 0, straight up.
                b[6] = ballSpeed() * sin(a) >> 12;
                b[7] = -ballSpeed() * cos(a) >> 12;
                // Upward dz so this tick's remaining sub-steps carry the ball away.
                dz = -Math.abs(dz);
                comboCount = 0;
                Appearances.handleEvent(12, 0, 0);
            }
            // Past the bottom the shield bounces the ball, else it is lost.
            if (b[5] > BOTTOM_Z + r) {
                if (shieldTime > 0) {
                    Appearances.flashHit(3);
                    b[7] = -Math.abs(b[7]);
                    dz = -Math.abs(dz);
                } else {
                    b[1] = 0;
                }
            }
        }
    }

    /** Index in units of the first standing brick of the level overlapping the box, or -1. */
    private static int brickAt(int x0, int z0, int x1, int z1) {
        // Brick z is stored without the level's offset, added here.
        int off = levels[levelIndex][4];
        for (int i = levels[levelIndex][7], e = i + levels[levelIndex][1]; i < e; i++) {
            Object[] u = units[i];
            if (isUnitVisible(u)) {
                int[] d = (int[]) u[0];
                // Size 1 is one column wide, 2 and 3 two; only size 3 is two rows tall.
                int w = d[0] == 1 ? gridScaleX : 2 * gridScaleX, h = d[0] == 3 ? 2 * gridScaleZ : gridScaleZ;
                // Strict overlap: touching edges do not count.
                if (x1 > d[1] && x0 < d[1] + w && z1 > d[2] + off && z0 < d[2] + off + h) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Bottom z of the first brick above the paddle's centre, or 0 for the top wall. */
    private static int columnTop() {
        int x = paddleX();
        // 60-unit steps, so the result is a multiple of 60, not the brick's exact edge.
        for (int z = PADDLE_Z; z > 0; z -= 60) {
            if (brickAt(x - 1, z - 60, x + 1, z) >= 0) {
                return z;
            }
        }
        return 0;
    }

    /**
     * A ball, shot or wave reaches brick u. Kind 2 and turned bricks only bounce. Other bricks
     * lose a hit, and at -1 they are gone: combo, points, generator timing, marker effects and
     * perhaps a capsule. all breaks it whatever its hits. Returns whether a ball bounces.
     */
    private static boolean hitBrick(int u, int all) {
        int[] d = (int[]) units[u][0];
        if (d[3] == 2 || isTurned(units[u])) {
            Appearances.shakeTimer = Math.max(Appearances.shakeTimer, 50);
            return true;
        }
        // Big ball or a forced hit skips any hits left.
        boolean through = bigBallTime > 0 || all != 0;
        if (through) {
            d[5] = 0;
        }
        if (d[5] > 0) {
            Appearances.handleEvent(34, u, 0);
            d[5]--;
            return true;
        }
        Appearances.handleEvent(37, u, comboCount > 4 ? 1 : 0);
        // -1 makes isUnitVisible drop the brick.
        d[5] = -1;
        comboCount++;
        // Times the combo: a third kind-5 break in a row gives 40 * 3 = 120.
        int pts = (d[3] == 4 ? 20 : d[3] == 5 ? 40 : d[3] == 3 ? 10 : 50) * comboCount;
        points += pts;
        bricksBroken++;
        Appearances.handleEvent(35, pts, u);
        Appearances.shakeTimer = Math.max(Appearances.shakeTimer, 100);
        LevelGenerator.getInstance().addPieceWeight(levels[levelIndex][5], d[0], d[3], d[6], d[7]);
        if (d[3] == 1) {
            Appearances.handleEvent(74, 0, 0);
            bomberTimer = 1500;
            bomberColumn = d[6];
        } else if (d[3] == 6) {
            blastTime = 1600;
        } else if (Math.abs(random() % 6) == 0) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i][1] == 0) {
                    int[] o = objects[i];
                    o[1] = 1;
                    o[2] = enabledItems[Math.abs(random() % enabledItems.length)];
                    // At the brick's horizontal centre.
                    o[4] = d[1] + (d[0] == 1 ? gridScaleX / 2 : gridScaleX);
                    o[5] = d[2];
                    break;
                }
            }
        }
        // No bounce only when the hit went through.
        return !through;
    }

    private static boolean isTurned(Object[] u) {
        int t = unitFlipTime(u);
        // Turned for 2000 ms of each 5000 ms cycle, from 3000.
        return ((boolean[]) u[1])[0] && t >= flipStart && t < flipStart + flipDuration;
    }

    /** Capsules fall toward the paddle; one caught there gives its item. */
    private static void stepCapsules() {
        int[] t = tanks[0];
        for (int i = 0; i < objects.length; i++) {
            int[] o = objects[i];
            if (o[1] != 0) {
                // 60 fine units a tick.
                o[5] += 60;
                // Caught within 200 below the paddle line and over the paddle.
                if (o[5] >= t[5] && o[5] <= t[5] + 200 && o[4] >= t[4] && o[4] <= t[4] + t[14]) {
                    o[1] = 0;
                    collect(o[2]);
                } else if (o[5] > BOTTOM_Z + 600) {
                    o[1] = 0;
                }
            }
        }
    }

    /**
     * Shows the item's name. Extra ball 0, multi ball 1, wide paddle 2, fast ball 5, shield 13,
     * extra life 14, big ball 17, extra time 21 and storm 25 act at once; the inventory items go
     * into the bottom row and the fire key uses the selected one.
     */
    private static void collect(int id) {
        Appearances.handleEvent(10 | id << 8, 0, 0);
        switch (id) {
            case 0:
            case 1:
                // Extra ball adds one, multi ball fills every free slot, each 40 units further
                // round; nothing spawns while a ball is held.
                for (int i = 0, src = primaryBall(), k = 1; i < 3 && (id == 1 || k == 1); i++) {
                    if (players[i][1] == 0 && players[src][1] != 0 && heldBall < 0) {
                        int[] s = players[src], b = players[i];
                        int a = k++ * 40;
                        b[1] = 1;
                        b[4] = s[4];
                        b[5] = s[5];
                        // Rotates the source's velocity by a.
                        b[6] = (s[6] * cos(a) - s[7] * sin(a)) >> 12;
                        b[7] = (s[6] * sin(a) + s[7] * cos(a)) >> 12;
                    }
                }
                break;
            case 2:
                // Counts up from 25: wings open past 200, close after 10000.
                swingTime = 25;
                break;
            case 5:
                speedTime = 2000;
                Appearances.handleEvent(71, 0, 0);
                break;
            case 13:
                shieldTime = 10000;
                break;
            case 14:
                roundNumber++;
                break;
            case 17:
                bigBallTime = 8000;
                break;
            case 21:
                timeLeft += 40;
                Appearances.handleEvent(84, 1500, 40);
                break;
            case 25:
                spinTime = 8000;
                spinMode = Math.abs(random() % 2);
                break;
            default:
                itemActive[id] = true;
                // Off an unowned slot, the cursor moves on to an owned one.
                if (!itemActive[itemAt(itemCursor)]) {
                    moveSelect(1);
                }
                break;
        }
    }

    /** Uses an owned inventory item: jump 6, laser 10, aimed shot 11, turrets 12, bomb 15, magnet hook 16. */
    private static void useItem(int id) {
        // Unowned items and ones whose effect is running are ignored.
        if (!itemActive[id] || hasItem(id)) {
            return;
        }
        itemActive[id] = false;
        int x = paddleX();
        switch (id) {
            case 6:
                jumpTime = 1000;
                break;
            case 10:
                beams[0][0] = 1;
                beams[0][1] = 2000;
                break;
            case 11:
                guides[0][0] = guides[0][6] = 1;
                guides[0][1] = x;
                guides[0][2] = PADDLE_Z;
                break;
            case 12:
                turretTime = 8000;
                break;
            case 15:
                blastTime = 1600;
                break;
            case 16:
                hooks[0][0] = 1;
                hooks[0][1] = x;
                hooks[0][3] = PADDLE_Z;
                hooks[0][2] = hooks[0][4] = 0;
                break;
        }
        // Moves the cursor off the used item.
        moveSelect(1);
    }

    private static void stepTimers() {
        bigBallTime = Math.max(0, bigBallTime - 25);
        shieldTime = Math.max(0, shieldTime - 25);
        speedTime = Math.max(0, speedTime - 25);
        spinTime = Math.max(0, spinTime - 25);
        // When the jump ends, every live ball marks a spot; 0.277 turns fine units to world units.
        if (jumpTime > 0 && (jumpTime -= 25) <= 0) {
            jumpTime = 0;
            for (int i = 0; i < 3; i++) {
                if (players[i][1] != 0) {
                    Appearances.spawnAt((int) (players[i][4] * 0.277F), (int) (players[i][5] * 0.277F));
                }
            }
        }
        // The effect ends once swingTime passes 10000.
        if (swingTime > 0 && (swingTime += 25) > 10000) {
            swingTime = 0;
        }
        if (blastTime > 0) {
            // the wave runs in from radius 15 cells to the centre (10, 8), hitting what it passes
            int reach = (blastTime - 400) / 80;
            for (int i = levels[levelIndex][7], e = i + levels[levelIndex][1]; i < e; i++) {
                if (isUnitVisible(units[i]) && blastTime >= 400 && distance(10 - unitColumn(units[i]), 8 - unitRow(units[i])) == reach
                        && (blastTime - 400) % 80 < 25) {
                    hitBrick(i, 0);
                }
            }
            blastTime = Math.max(0, blastTime - 25);
        }
        if (bomberTimer > 0 && (bomberTimer -= 25) <= 0) {
            // the bombers fly along the marker's two columns
            for (int i = levels[levelIndex][7], e = i + levels[levelIndex][1]; i < e; i++) {
                int c = unitColumn(units[i]);
                // A two-wide brick counts if either column is bomberColumn or the one right of it.
                if (isUnitVisible(units[i]) && c + (unitSize(units[i]) == 1 ? 0 : 1) >= bomberColumn && c <= bomberColumn + 1) {
                    hitBrick(i, 0);
                }
            }
            Appearances.handleEvent(40, 5, 0);
        }
        for (int i = levels[levelIndex][7], e = i + levels[levelIndex][1]; i < e; i++) {
            if (((boolean[]) units[i][1])[0]) {
                int[] d = (int[]) units[i][0];
                // Cycles through flipStart + flipDuration, 5000 ms.
                d[8] = (d[8] + 25) % (flipStart + flipDuration);
            }
        }
    }

    /** Beam, aimed shot, hook and turrets. */
    private static void stepWeapons() {
        int x = paddleX();
        // Beam and idle aimed shot reach up to the first brick above the paddle.
        int top = columnTop();
        if (beams[0][0] == 1) {
            beams[0][2] = PADDLE_Z;
            beams[0][3] = top;
            int u = brickAt(x - 1, top - 60, x + 1, top);
            // Hits at 2000, 1800, ... 200 ms left: 10 hits, counted before the 25 comes off.
            if (beams[0][1] % 200 == 0 && top > 0 && u >= 0) {
                hitBrick(u, 0);
            }
            if ((beams[0][1] -= 25) <= 0) {
                beams[0][0] = 0;
            }
        }
        int[] g = guides[0];
        if (g[0] == 1) {
            // Checks the next 200 before moving, so the shot cannot skip a brick.
            int u = brickAt(g[1] - 1, g[2] - 200, g[1] + 1, g[2]);
            g[2] -= 200;
            if (u >= 0 || g[2] <= 0) {
                if (u >= 0) {
                    // Forced hit: breaks any breakable brick at once.
                    hitBrick(u, 1);
                }
                g[0] = g[6] = 0;
            }
        } else {
            g[2] = PADDLE_Z;
            g[3] = top;
        }
        int[] h = hooks[0];
        if (h[0] == 1) {
            // Out to the grabbed ball, or the first active one, then back to the paddle.
            int[] b = players[h[2] > 0 ? h[2] - 1 : primaryBall()];
            int tx = h[4] == 1 ? x : b[4], tz = h[4] == 1 ? PADDLE_Z : b[5];
            int dist = distance(tx - h[1], tz - h[3]);
            // Within one 250 step it arrives: outward it grabs a live ball if none is held, home
            // it puts the ball on the paddle.
            if (dist <= 250) {
                h[1] = tx;
                h[3] = tz;
                if (h[4] == 1) {
                    h[0] = 0;
                    if (h[2] > 0) {
                        holdBall(h[2] - 1);
                    }
                } else {
                    h[4] = 1;
                    h[2] = b[1] != 0 && heldBall < 0 ? primaryBall() + 1 : 0;
                }
            } else {
                // 250 a tick toward the target; dist is above 250 here, never zero.
                h[1] += (tx - h[1]) * 250 / dist;
                h[3] += (tz - h[3]) * 250 / dist;
            }
            if (h[2] > 0) {
                // A grabbed ball rides the hook.
                players[h[2] - 1][4] = h[1];
                players[h[2] - 1][5] = h[3];
            }
        }
        if (turretTime > 0) {
            turretTime = Math.max(0, turretTime - 25);
            turretAngle += 25;
            // Every 500 ms one shot from each live ball, while a shot slot is free.
            boolean fire = (shotTimer += 25) >= 500;
            for (int i = 0; i < 3; i++) {
                turretEnabled[i] = turretTime > 0;
                for (int k = 0; fire && players[i][1] != 0 && k < pickups.length; k++) {
                    if (pickups[k][3] == 0) {
                        pickups[k][0] = turretX(i);
                        pickups[k][1] = turretZ(i);
                        pickups[k][3] = 1;
                        break;
                    }
                }
            }
            if (fire) {
                shotTimer = 0;
            }
        }
        for (int k = 0; k < pickups.length; k++) {
            int[] p = pickups[k];
            if (p[3] == 1) {
                // Checks the next 150 before moving.
                int u = brickAt(p[0] - 1, p[1] - 150, p[0] + 1, p[1]);
                p[1] -= 150;
                if (u >= 0 || p[1] < 0) {
                    p[3] = 0;
                    if (u >= 0) {
                        hitBrick(u, 0);
                    }
                }
            }
        }
    }

    /** Running effects, drawn down the left edge. */
    public static boolean hasItem(int i) {
        switch (i) {
            case 2: return swingTime > 0;
            case 5: return speedTime > 0;
            case 6: return jumpTime > 0;
            case 10: return beams[0][0] == 1;
            case 11: return guides[0][0] == 1;
            case 12: return turretTime > 0;
            case 13: return shieldTime > 0;
            case 15: return blastTime > 0;
            case 16: return hooks[0][0] == 1;
            case 17: return bigBallTime > 0;
            case 25: return spinTime > 0;
            default: return false;
        }
    }

    /** The inventory: slot idx holds INVENTORY[idx]; itemActive tells whether it is owned. */
    public static int itemAt(int i) { return INVENTORY[i]; }
    public static int itemCount() { return INVENTORY.length; }
    /**
     * Null slots and broken bricks, hits -1, are not visible.
     */
    public static boolean isUnitVisible(Object[] u) { return u != null && ((int[]) u[0])[5] >= 0; }
    /** The camera leans in while one ball chases the last brick. */
    public static boolean isZooming() { return targetUnit != null; }
    /**
     * 0 when no ball is active.
     */
    public static int primaryBall() {
        for (int i = 0; i < 3; i++) {
            if (players[i][1] != 0) {
                return i;
            }
        }
        return 0;
    }
    public static int turretX(int i) { return players[i][4]; }
    public static int turretZ(int i) { return players[i][5] + RADIUS; }
    /** 128 is straight; the wings turn out by up to 32 as they open. */
    public static int wingAngle(int i) { return 128 + (i == 0 ? -1 : 1) * Math.min(32, Math.max(0, swingTime - 200) / 25); }

    // Cells: cell[0] = int[] {size, x, z, kind, colour, hits, column, row, flip time}, cell[1] = boolean[] {flipping}.
    public static int unitColor(Object[] u) { return ((int[]) u[0])[4]; }
    public static int unitColumn(Object[] u) { return ((int[]) u[0])[6]; }
    public static int unitRow(Object[] u) { return ((int[]) u[0])[7]; }
    public static int unitFlipTime(Object[] u) { return ((int[]) u[0])[8]; }
    public static int unitHits(Object[] u) { return ((int[]) u[0])[5]; }
    public static int unitKind(Object[] u) { return ((int[]) u[0])[3]; }
    /** 1 = 1x1, 2 = 2x1, 3 = 2x2. */
    public static int unitSize(Object[] u) { return ((int[]) u[0])[0]; }

    /** The standing piece of the current level covering (col, row), or null. */
    public static Object[] cellAt(int col, int row) {
        // The cell's box shifted by the level's z offset, as in brickAt.
        int i = brickAt(col * gridScaleX, row * gridScaleZ + levels[levelIndex][4], (col + 1) * gridScaleX, (row + 1) * gridScaleZ + levels[levelIndex][4]);
        return i < 0 ? null : units[i];
    }

    public static int isBlocked(Object[] cell) { return isUnitVisible(cell) ? 1 : 0; }

    /** True when the segment (x1,y1)-(x2,y2) in fine units crosses a standing piece of the current level. */
    public static boolean isFree(Object[] cell, int x1, int y1, int x2, int y2, boolean e) {
        for (int i = levels[levelIndex][7], n = i + levels[levelIndex][1]; i < n; i++) {
            Object[] u = units[i];
            if (isUnitVisible(u)) {
                int[] d = (int[]) u[0];
                int w = d[0] == 1 ? gridScaleX : 2 * gridScaleX, h = d[0] == 3 ? 2 * gridScaleZ : gridScaleZ;
                // Liang-Barsky clip of the segment against the piece
                float t0 = 0, t1 = 1;
                float[] p = {x1 - x2, x2 - x1, y1 - y2, y2 - y1};
                float[] q = {x1 - d[1], d[1] + w - x1, y1 - d[2] - levels[levelIndex][4], d[2] + levels[levelIndex][4] + h - y1};
                boolean hit = true;
                for (int k = 0; k < 4 && hit; k++) {
                    // Parallel to this edge: a hit only if strictly inside it.
                    if (p[k] == 0) {
                        hit = q[k] > 0;
                    } else if (p[k] < 0) {
                        t0 = Math.max(t0, q[k] / p[k]);
                    } else {
                        t1 = Math.min(t1, q[k] / p[k]);
                    }
                }
                // t0 < t1: part of the segment lies inside the piece.
                if (hit && t0 < t1) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void copyCell(Object[] dst, Object[] src) {
        initCell(dst);
        // New arrays, so later changes to dst leave src alone.
        System.arraycopy(src[0], 0, dst[0], 0, 9);
        ((boolean[]) dst[1])[0] = ((boolean[]) src[1])[0];
    }

    /** Unpacks a template word: size bits 29-31, kind 23-28, colour 20-22, hits 10-19, x 5-9, y 0-4. */
    public static void fillCell(Object[] c, int v) {
        initCell(c);
        // >>> keeps bit 31 from sign-extending: 0x20000000 | 5 << 5 | 3 is size 1 at x 5, y 3.
        setCell(c, v >>> 29, v >> 23 & 63, v >> 20 & 7, v >> 10 & 1023, v >> 5 & 31, v & 31);
    }

    public static void initCell(Object[] c) {
        c[0] = new int[9];
        c[1] = new boolean[1];
    }

    public static void setCell(Object[] c, int size, int kind, int color, int hits, int x, int y) {
        int[] d = (int[]) c[0];
        d[0] = size;
        d[3] = kind;
        d[4] = color;
        d[5] = hits;
        setCellX(c, x);
        setCellY(c, y);
    }

    /** Sets the hits left. */
    public static void setCellFlag(Object[] c, int v) { ((int[]) c[0])[5] = v; }
    public static void setCellRotation(Object[] c, int v) { ((int[]) c[0])[4] = v; }
    /** Sets the kind: the generator passes the marker kinds 1 and 6 here. */
    public static void setCellType(Object[] c, int v) { ((int[]) c[0])[3] = v; }
    /**
     * Sets column and fine x (column * 360) together.
     */
    public static void setCellX(Object[] c, int v) {
        ((int[]) c[0])[6] = v;
        ((int[]) c[0])[1] = v * gridScaleX;
    }
    /**
     * Sets row and fine z (row * 540) together.
     */
    public static void setCellY(Object[] c, int v) {
        ((int[]) c[0])[7] = v;
        ((int[]) c[0])[2] = v * gridScaleZ;
    }
}
