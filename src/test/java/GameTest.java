import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Gameplay of cell 31: Game driven by GameLogic.stepPlay and keys, drawn through Appearances. */
public class GameTest {
    @BeforeClass
    public static void load() throws Exception {
        // a headless MicroEmulator device, so that images can be made
        StartTest.boot(240, 320);
    }

    @Before
    public void start() {
        Game.roundNumber = 2;
        Game.startLevel(1, 0, 1);
        GameLogic.clearInput();
        run(120);
        fire();
    }

    /** Gameplay ticks until the level ends; returns the end. */
    static int run(int ticks) {
        int r = 0;
        for (int i = 0; i < ticks && r == 0; i++) {
            r = GameLogic.stepPlay(25);
            GameLogic.pendingFlag = 0;
        }
        return r;
    }

    /** Fire, and a tick to take it. */
    static void fire() {
        GameLogic.handlePlayKey(53, 0);
        run(1);
    }

    /** Makes the lowest brick of the level (nothing stands below it) a 1x1 of the kind and hits. */
    private static int brick(int kind, int hits) {
        int u = -1;
        for (int i = Game.levels[Game.levelIndex][7], z = -1; i < Game.levels[Game.levelIndex][7] + Game.levels[Game.levelIndex][1]; i++) {
            int[] d = (int[]) Game.units[i][0];
            if (d[2] + (d[0] == 3 ? 2 : 1) * Game.gridScaleZ > z) {
                z = d[2] + (d[0] == 3 ? 2 : 1) * Game.gridScaleZ;
                u = i;
            }
        }
        Object[] c = Game.units[u];
        Game.setCell(c, 1, kind, 0, hits, Game.unitColumn(c), Game.unitRow(c) + (Game.unitSize(c) == 3 ? 1 : 0));
        return u;
    }

    /** Puts ball 0 under brick u, flying straight at it. */
    private static void aim(int u) {
        int[] b = Game.players[0], d = (int[]) Game.units[u][0];
        b[4] = d[1] + Game.gridScaleX / 2;
        b[5] = d[2] + 3 * Game.gridScaleZ;
        b[6] = 0;
        b[7] = -1740;
    }

    @Test
    public void levelLoadsWithBricksAndDraws() {
        int[] level = Game.levels[Game.levelIndex];
        assertTrue(level[1] > 0);
        for (int i = level[7]; i < level[7] + level[1]; i++) {
            assertTrue(Game.isUnitVisible(Game.units[i]));
            assertTrue(Game.unitRow(Game.units[i]) >= 3 && Game.unitRow(Game.units[i]) <= 10);
        }
        Appearances.render(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void ballBreaksBrickAndScores() {
        int u = brick(3, 0);
        aim(u);
        run(10);
        assertFalse(Game.isUnitVisible(Game.units[u]));
        assertTrue(Game.players[0][7] > 0);
        assertEquals(1, Game.bricksBroken);
        assertEquals(10, Game.points);
    }

    @Test
    public void toughBricksTakeHitsAndObstaclesStay() {
        int i = brick(5, 3);
        Object[] u = Game.units[i];
        for (int hit = 3; hit >= 0; hit--) {
            assertEquals(hit, Game.unitHits(u));
            aim(i);
            run(10);
        }
        assertFalse(Game.isUnitVisible(u));
        i = brick(2, 0);
        aim(i);
        run(10);
        assertTrue(Game.isUnitVisible(Game.units[i]));
        assertTrue(Game.players[0][7] > 0);
    }

    @Test
    public void lastBallLostCostsLifeThenGameEnds() {
        Game.players[0][5] = 9000;
        Game.players[0][7] = 1740;
        run(1);
        assertEquals(1, Game.roundNumber);
        assertEquals(0, Game.players[0][6]);
        Game.roundNumber = 0;
        fire();
        Game.players[0][5] = 9000;
        Game.players[0][7] = 1740;
        assertEquals(5, run(100));
    }

    @Test
    public void timedModeEndsWhenTimeIsUp() {
        Game.startLevel(3, 0, 1);
        assertEquals(480, Game.timeLeft);
        assertEquals(6, run(40 * 130));
    }

    @Test
    public void clearingTheBreakableBricksEndsTheLevel() {
        int[] level = Game.levels[Game.levelIndex];
        int u = brick(3, 0);
        for (int i = level[7]; i < level[7] + level[1]; i++) {
            if (i != u) {
                Game.setCellFlag(Game.units[i], -1);
            }
        }
        Game.setCell(Game.units[u == level[7] ? level[7] + 1 : level[7]], 1, 2, 6, 0, 0, 3);
        aim(u);
        assertEquals(7, run(400));
        assertEquals(10 + 5000, Game.points);
    }

    @Test
    public void keysMoveThePaddleAndSoftKeyPauses() {
        int x = Game.tanks[0][4];
        GameLogic.handlePlayKey(54, 0);
        run(5);
        assertEquals(x + 5 * 180, Game.tanks[0][4]);
        GameLogic.handlePlayKey(54, 1);
        GameLogic.handlePlayKey(52, 0);
        run(2);
        assertEquals(x + 3 * 180, Game.tanks[0][4]);
        GameLogic.handlePlayKey(-6, 3);
        assertEquals(4, run(1));
    }

    @Test
    public void collectedItemIsUsedWithFire() {
        int u = brick(3, 0);
        int[] o = Game.objects[0];
        o[1] = 1;
        o[2] = 11;
        o[4] = Game.tanks[0][4] + 100;
        o[5] = Game.tanks[0][5] - 30;
        Game.players[0][6] = 0;
        Game.players[0][7] = 0;
        run(1);
        assertTrue(Game.itemActive[11]);
        assertEquals(11, Game.itemAt(Game.itemCursor));
        Game.tanks[0][4] = ((int[]) Game.units[u][0])[1] + Game.gridScaleX / 2 - Game.tanks[0][14] / 2;
        fire();
        // checked at once: the broken brick may drop another one of the same item
        assertFalse(Game.itemActive[11]);
        run(60);
        assertEquals(1, Game.bricksBroken);
    }

    @Test
    public void generatedLevelsStayWithinTheRenderersLimits() {
        for (int k = 0; k < 80; k++) {
            Game.startLevel(4, k, 1 + k % 4);
            run(400);
            int[] level = Game.levels[Game.levelIndex];
            assertTrue(level[1] <= 60);
            assertTrue(level[7] + level[1] <= 664);
            for (int i = level[7]; i < level[7] + level[1]; i++) {
                Object[] c = Game.units[i];
                assertTrue(Game.unitColumn(c) + (Game.unitSize(c) == 1 ? 1 : 2) <= 20);
                assertTrue(Game.unitRow(c) >= 3 && Game.unitRow(c) + (Game.unitSize(c) == 3 ? 2 : 1) <= 11);
            }
        }
    }
}
