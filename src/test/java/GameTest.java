import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Gameplay of cell 31 in the running MIDlet: a new mode 1 level reached through the menus, keys
 * sent through the emulator (GameEngine, DCWall3D.onEvent, GameLogic.handlePlayKey) and play
 * stepped by DCWall3D's own loop, whose results become the links that leave the cell.
 */
public class GameTest {
    private static final int FIRE = ModesTest.FIRE, LEFT = ModesTest.LEFT, RIGHT = ModesTest.RIGHT;
    private DCWall3D m;

    /** A new level, its countdown over and its ball launched. */
    @Before
    public void start() throws Exception {
        m = StartTest.midlet();
        MenuGraphTest.choose(m, MenuGraphTest.mainMenu(m), 2, -1);
        ModesTest.toPlay(m, true);
        // 120 ticks run the start countdown out, so fire launches the ball.
        ticks(120);
        fire();
    }

    private int ticks(int n) throws Exception {
        return ModesTest.ticks(m, n);
    }

    /** Fire, and a tick to take it. */
    private void fire() throws Exception {
        // Press (0), then release (1).
        ModesTest.key(m, FIRE, 0);
        ModesTest.key(m, FIRE, 1);
        ticks(1);
    }

    /** Runs set on the game's thread. */
    private void onGame(Runnable set) throws Exception {
        // Edits run on the game's thread, so no tick sees them half done.
        ModesTest.onGameThread(m, () -> {
            set.run();
            return null;
        });
    }

    /** Makes the lowest brick of the level (nothing stands below it) a 1x1 of the kind and hits. */
    private static int brick(int kind, int hits) {
        int u = -1;
        // Keeps the unit whose lower edge is greatest. Units with d[0] == 3 are two rows deep. The
        // level's units are level[7] to level[7] + level[1] - 1.
        for (int i = Game.levels[Game.levelIndex][7], z = -1; i < Game.levels[Game.levelIndex][7] + Game.levels[Game.levelIndex][1]; i++) {
            int[] d = (int[]) Game.units[i][0];
            if (d[2] + (d[0] == 3 ? 2 : 1) * Game.gridScaleZ > z) {
                z = d[2] + (d[0] == 3 ? 2 : 1) * Game.gridScaleZ;
                u = i;
            }
        }
        Object[] c = Game.units[u];
        // A size-3 unit moves down a row, so the 1x1 lands on its lower row and stays the lowest.
        Game.setCell(c, 1, kind, 0, hits, Game.unitColumn(c), Game.unitRow(c) + (Game.unitSize(c) == 3 ? 1 : 0));
        return u;
    }

    /** Puts ball 0 under brick u, flying straight at it. */
    private static void aim(int u) {
        int[] b = Game.players[0], d = (int[]) Game.units[u][0];
        // Centred on the brick's column, two rows below its lower edge, moving straight up at
        // 1740.
        b[4] = d[1] + Game.gridScaleX / 2;
        b[5] = d[2] + 3 * Game.gridScaleZ;
        b[6] = 0;
        b[7] = -1740;
    }

    @Test
    public void levelLoadsWithBricksAndDraws() throws Exception {
        int[] level = Game.levels[Game.levelIndex];
        assertTrue(level[1] > 0);
        for (int i = level[7]; i < level[7] + level[1]; i++) {
            assertTrue(Game.isUnitVisible(Game.units[i]));
            // A level's bricks lie in rows 3 to 10.
            assertTrue(Game.unitRow(Game.units[i]) >= 3 && Game.unitRow(Game.units[i]) <= 10);
        }
        // Renders into an off-screen image of the screen's size.
        onGame(() -> Appearances.render(Image.createImage(GameEngine.getWidth(), GameEngine.getHeight()).getGraphics()));
    }

    /** Left and right move the paddle while held; the left soft key pauses (result 4, link 17, menu 9). */
    @Test
    public void keysMoveThePaddleAndSoftKeyPauses() throws Exception {
        int x = Game.tanks[0][4];
        ModesTest.key(m, RIGHT, 0);
        ticks(5);
        // 180 a tick while held: +5 ticks is 900, then 2 ticks left leaves 900 - 360 = 3 * 180.
        assertEquals(x + 5 * 180, Game.tanks[0][4]);
        ModesTest.key(m, RIGHT, 1);
        ModesTest.key(m, LEFT, 0);
        ticks(2);
        assertEquals(x + 3 * 180, Game.tanks[0][4]);
        ModesTest.key(m, LEFT, 1);
        ModesTest.key(m, -6, 0);
        assertEquals(9, ticks(1));
    }

    @Test
    public void ballBreaksBrickAndScores() throws Exception {
        final int[] u = new int[1];
        // Kind 3 with 0 hits breaks at the first touch.
        onGame(() -> aim(u[0] = brick(3, 0)));
        ticks(10);
        assertFalse(Game.isUnitVisible(Game.units[u[0]]));
        // The ball bounced and moves down again.
        assertTrue(Game.players[0][7] > 0);
        assertEquals(1, Game.bricksBroken);
        // 10 points for the brick.
        assertEquals(10, Game.points);
    }

    @Test
    public void toughBricksTakeHitsAndObstaclesStay() throws Exception {
        final int[] i = new int[1];
        onGame(() -> i[0] = brick(5, 3));
        Object[] u = Game.units[i[0]];
        // Kind 5 with 3 hits loses one per touch, and the fourth touch breaks it.
        for (int hit = 3; hit >= 0; hit--) {
            assertEquals(hit, Game.unitHits(u));
            onGame(() -> aim(i[0]));
            ticks(10);
        }
        assertFalse(Game.isUnitVisible(u));
        // Kind 2 is an obstacle: it stays and the ball bounces.
        onGame(() -> aim(i[0] = brick(2, 0)));
        ticks(10);
        assertTrue(Game.isUnitVisible(Game.units[i[0]]));
        assertTrue(Game.players[0][7] > 0);
    }

    /** A lost ball costs a life and the next one waits on the paddle; with none left play ends (result 5, link 19). */
    @Test
    public void lastBallLostCostsLifeThenLevelEnds() throws Exception {
        int lives = Game.roundNumber;
        onGame(() -> {
            // Far below the board (2250 deep) and moving down, so the ball is lost at the next
            // tick.
            Game.players[0][5] = 9000;
            Game.players[0][7] = 1740;
        });
        ticks(1);
        assertEquals(lives - 1, Game.roundNumber);
        // The next ball waits on the paddle, not moving.
        assertEquals(0, Game.players[0][7]);
        // No lives left, so losing this ball ends play.
        onGame(() -> Game.roundNumber = 0);
        fire();
        onGame(() -> {
            Game.players[0][5] = 9000;
            Game.players[0][7] = 1740;
        });
        // The value ticks returns once play has ended.
        assertEquals(52, ticks(100));
    }

    /** The last breakable brick broken, obstacles aside, clears the level with its bonus (result 7, link 21, results 42). */
    @Test
    public void clearingTheBreakableBricksEndsTheLevel() throws Exception {
        onGame(() -> {
            int[] level = Game.levels[Game.levelIndex];
            int u = brick(3, 0);
            for (int i = level[7]; i < level[7] + level[1]; i++) {
                if (i != u) {
                    // Flag -1 on every other unit leaves u the only brick.
                    Game.setCellFlag(Game.units[i], -1);
                }
            }
            // One other unit becomes a kind 2 obstacle at column 0, row 3, so the level must clear
            // with an obstacle still standing.
            Game.setCell(Game.units[u == level[7] ? level[7] + 1 : level[7]], 1, 2, 6, 0, 0, 3);
            aim(u);
        });
        assertEquals(42, ticks(400));
        assertEquals(5, ((int[]) MenuGraphTest.nav(m).context[3])[2]);
        // 10 for the brick plus the clear bonus of 5000.
        assertEquals(10 + 5000, Game.points);
    }

    @Test
    public void collectedItemIsUsedWithFire() throws Exception {
        final int[] u = new int[1];
        onGame(() -> {
            u[0] = brick(3, 0);
            int[] o = Game.objects[0];
            // Object 0 becomes item 11, 30 above the paddle and 100 in from its x, so the next
            // tick collects it. The ball stands still.
            o[1] = 1;
            o[2] = 11;
            o[4] = Game.tanks[0][4] + 100;
            o[5] = Game.tanks[0][5] - 30;
            Game.players[0][6] = 0;
            Game.players[0][7] = 0;
        });
        ticks(1);
        assertTrue(Game.itemActive[11]);
        assertEquals(11, Game.itemAt(Game.itemCursor));
        // Centres the paddle, whose width is tanks[0][14], under the brick, so the fire also
        // breaks it.
        onGame(() -> Game.tanks[0][4] = ((int[]) Game.units[u[0]][0])[1] + Game.gridScaleX / 2 - Game.tanks[0][14] / 2);
        fire();
        // checked at once: the broken brick may drop another one of the same item
        assertFalse(Game.itemActive[11]);
        ticks(60);
        assertEquals(1, Game.bricksBroken);
    }

    @Test
    public void generatedLevelsStayWithinTheRenderersLimits() throws Exception {
        // 80 generated levels, with the third argument cycling 1 to 4.
        for (int k = 0; k < 80; k++) {
            final int n = k;
            onGame(() -> Game.startLevel(4, n, 1 + n % 4));
            ticks(400);
            int[] level = Game.levels[Game.levelIndex];
            // At most 60 units, none past index 663.
            assertTrue(level[1] <= 60);
            assertTrue(level[7] + level[1] <= 664);
            for (int i = level[7]; i < level[7] + level[1]; i++) {
                Object[] c = Game.units[i];
                assertTrue(Game.unitColumn(c) + (Game.unitSize(c) == 1 ? 1 : 2) <= 20);
                // A size-3 unit takes two rows, so its top row is at most 9.
                assertTrue(Game.unitRow(c) >= 3 && Game.unitRow(c) + (Game.unitSize(c) == 3 ? 2 : 1) <= 11);
            }
        }
    }
}
