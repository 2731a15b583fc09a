import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Modes, runs, results, statistics, board and saved progress, through DCWall3D's cell and link hooks. */
public class ModesTest {
    private Object[] st;

    @BeforeClass
    public static void load() throws Exception {
        // a headless MicroEmulator device with records kept in memory
        StartTest.boot(176, 220);
    }

    /** The scene context as initGame builds it, and a game with no progress. */
    @Before
    public void fresh() throws Exception {
        st = new Object[10];
        st[3] = new int[5];
        st[5] = new boolean[8];
        st[4] = GameMidlet.instance;
        GameLogic.reset();
        GameLogic.resetMenus();
        GameLogic.cheatMode = false;
        DCWall3D.lives = 0;
        DCWall3D.onTransition(st, 23, 40);
    }

    /**
     * Link link sets up a level, the intro (37) builds it, gameplay clears it (7) or loses its last
     * ball (5), and the results (42) are entered from cell from; returns their menu data.
     */
    private Object[] play(int link, boolean cleared, int from) throws Exception {
        DCWall3D.onTransition(st, 0, link);
        DCWall3D.onAction(st, 44, 37, null);
        DCWall3D.unloadStage(37);
        GameTest.run(120);
        GameTest.fire();
        int[] l = Game.levels[Game.levelIndex];
        for (int i = l[7]; i < l[7] + l[1] && cleared; i++) {
            Game.setCellFlag(Game.units[i], -1);
        }
        for (int i = 0; i < 3 && !cleared; i++) {
            Game.players[i][1] = 0;
            Game.roundNumber = 0;
        }
        assertEquals(cleared ? 7 : 5, GameTest.run(400));
        return results(from, cleared ? 21 : 19);
    }

    /** The run that link modeLink begins from the main menu, and its first level played as play does. */
    private Object[] start(int modeLink, int link, boolean cleared, int from) throws Exception {
        DCWall3D.onTransition(st, 0, modeLink);
        return play(link, cleared, from);
    }

    private Object[] results(int from, int link) throws Exception {
        DCWall3D.onTransition(st, 31, link);
        DCWall3D.loadStage(st, 42, 0);
        DCWall3D.onAction(st, from, 42, null);
        return (Object[]) StartTest.declared(DCWall3D.class, "menuData").get(null);
    }

    /** The link the results take once fire is pressed. */
    private static int leave(Object[] ms) {
        assertEquals(-1, GameLogic.updateMenu(ms, 25));
        GameLogic.handleMenuKey(ms, 53, 0);
        return GameLogic.updateMenu(ms, 25);
    }

    @Test
    public void modeOneRunClearsLevelsAndContinues() throws Exception {
        Object[] ms = start(4, 10, true, 31);
        assertEquals(1, GameLogic.level);
        assertEquals(5000, GameLogic.resources);
        assertNotNull(GameEngine.readRecord("wallrs"));
        assertTrue(GameLogic.canContinue());
        MenuItem menu = new MenuItem();
        menu.setLayout(0, 6, 0);
        DCWall3D.onMenuFocus(st, 0, menu, 2);
        assertEquals("the main menu offers to continue", "Continue", menu.texts[2]);
        assertEquals(18, leave(ms));
        DCWall3D.unloadStage(42);
        play(13, false, DCWall3D.isItemEnabled(st, 52) ? 52 : 51);
        assertEquals(1, Game.levelOffset + Game.levelIndex);
        assertEquals(0, GameLogic.rate);
        assertTrue(GameLogic.isGameOver());
        assertEquals(5000, Board.cells[0][0][0]);
        assertEquals(1, GameLogic.keys);
        assertEquals(1, GameLogic.missCount);
    }

    @Test
    public void cheatModeKeepsTheLivesOfALostLevel() throws Exception {
        start(4, 10, true, 31);
        GameLogic.cheatMode = true;
        Object[] ms = play(11, false, 51);
        GameLogic.cheatMode = false;
        assertEquals(5, GameLogic.rate);
        assertEquals(1, GameLogic.level);
        assertEquals(18, leave(ms));
    }

    @Test
    public void modeTwoSpendsACreditPerLostStage() throws Exception {
        Object[] ms = start(30, 8, false, 52);
        assertEquals(3, DCWall3D.lives);
        assertEquals(5, GameLogic.lifeTimer);
        assertEquals(1, GameLogic.deaths);
        assertEquals(18, leave(ms));
        ms = play(9, true, 31);
        assertEquals(1, GameLogic.selectedStage);
        assertEquals(18, leave(ms));
        for (int i = 0; i < 3; i++) {
            play(9, false, 52);
        }
        assertEquals(0, DCWall3D.lives);
        assertFalse(DCWall3D.isItemEnabled(st, 52));
        ms = play(9, false, 51);
        assertTrue(GameLogic.isGameOver());
        assertEquals(23, leave(ms));
    }

    @Test
    public void modeThreeVariantEndsOnTheBoardAndUnlocksTheNext() throws Exception {
        MenuItem variants = new MenuItem();
        variants.selectedIndex = 2;
        st[6] = variants;
        DCWall3D.onTransition(st, 12, 33);
        assertTrue(DCWall3D.isItemEnabled(st, 49));
        DCWall3D.onTransition(st, 49, 12);
        DCWall3D.onAction(st, 44, 37, null);
        assertEquals(3, Game.difficulty);
        Game.stageIndex = 3;
        Game.points = 700;
        Game.timeLeft = 1;
        assertEquals(6, GameTest.run(400));
        assertEquals(27, leave(results(31, 20)));
        assertTrue(GameLogic.unlocked[4]);
        assertFalse(GameLogic.unlocked[3]);
        assertEquals(700, Board.cells[2][0][0]);
        assertEquals(1, Board.dims[3]);
        assertEquals(2, Board.dims[2]);
    }

    @Test
    public void modeFourRunsUntilItsLivesAreGone() throws Exception {
        DCWall3D.onTransition(st, 0, 2);
        assertTrue(DCWall3D.isItemEnabled(st, 49));
        Object[] ms = play(12, true, 31);
        assertEquals(4, Game.difficulty);
        assertTrue(GameLogic.canContinue());
        assertEquals(18, leave(ms));
        DCWall3D.unloadStage(42);
        ms = play(12, false, 51);
        assertEquals(23, leave(ms));
        assertFalse(GameLogic.canContinue());
        assertEquals(5000, Board.cells[3][0][0]);
        assertEquals(1, GameLogic.armor);
    }

    @Test
    public void statisticsFillMenuEleven() throws Exception {
        start(4, 10, true, 31);
        MenuItem view = new MenuItem();
        view.setLayout(1, 0, 1);
        view.setBounds(0, 0, 176, 220);
        DCWall3D.onAction(st, 0, 11, view);
        assertEquals(17, view.texts.length);
        assertEquals("Levels cleared", view.texts[1]);
        assertEquals(1, GameLogic.hitCount);
        assertEquals(5000, GameLogic.totalScore);
        assertEquals(1, GameLogic.keys);
    }

    @Test
    public void boardListsTablesAndRanksRuns() {
        Board.record(1, 300, 2);
        Board.record(1, 500, 4);
        Board.record(1, 100, 1);
        assertEquals("2.  300  (2)\n3.  100  (1)\n4.  0  (0)\n5.  0  (0)\n", Board.getLabel(1, 2));
        assertFalse(DCWall3D.isItemEnabled(st, 46));
        assertEquals(0, Board.dims[3]);
        Board b = GameEngine.getBoard();
        b.buildPages();
        assertEquals("Challenge", b.pages[0].texts[1]);
        assertEquals(-7, b.pageStates[0]);
        assertEquals(5, b.pages[1].alignments[1]);
        DCWall3D.onTransition(st, 23, 40);
        assertEquals(0, Board.cells[1][0][0]);
        assertEquals(0, Board.cells[1][1][0]);
    }

    /** What a new start reads back: the "wallrs" record field for field, and the "settings" record. */
    @Test
    public void progressAndSettingsComeBackOnRestart() throws Exception {
        String[] names = {"hitCount", "missCount", "bestTime", "coins", "keys", "doors", "wallHits", "wallBreaks", "shots",
                "ammo", "health", "armor", "level", "energy", "deaths", "score", "startLives", "selectedStage", "pauseTimer",
                "lifeTimer", "resources", "rate", "bonus", "bonusLevel", "lastCell", "totalScore"};
        for (int i = 0; i < names.length; i++) {
            GameLogic.class.getField(names[i]).setInt(null, 11 + i);
        }
        DCWall3D.lives = 3;
        GameLogic.flags[1] = 7;
        GameLogic.flags[2] = 3;
        GameLogic.seen[40] = true;
        DCWall3D.saveProgress();
        // settings as the options menu saves them (link 26): German, sound level 2, hints on, links seen
        MenuItem options = new MenuItem();
        options.setLayout(1, 5, 0);
        options.values[4] = 1;
        st[6] = options;
        ((int[]) st[3])[1] = 1;
        ((boolean[]) st[5])[3] = true;
        GameEngine.setMode(2);
        DCWall3D.onTransition(st, 3, 26);
        GameEngine.setMode(0);
        GameLogic.soundOn = false;
        // a fresh start: the loader runs up to initGame (step 3), which reads the records
        DCWall3D m = new DCWall3D();
        for (int i = 0; i < 5; i++) {
            m.step(25);
        }
        Object[] context = ((MenuNavigator) StartTest.field(m, "mainScene")).context;
        try {
            assertEquals(1, GameEngine.getCurrentItem());
            assertEquals("Weiter", GameEngine.getString(196622));
            assertEquals(2, GameEngine.getSoundMode());
            assertTrue(GameLogic.soundOn && ((boolean[]) context[5])[3]);
            assertFalse("later starts skip the first-start prompts", DCWall3D.isItemEnabled(context, 43));
        } finally {
            GameEngine.startLevel(0);
            Appearances.buildStrings();
        }
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], 11 + i, GameLogic.class.getField(names[i]).getInt(null));
        }
        assertEquals(27, GameLogic.lastStartLives);
        assertEquals(3, DCWall3D.lives);
        assertEquals(7, GameLogic.flags[1]);
        assertTrue(GameLogic.seen[40] && !GameLogic.seen[0]);
        assertTrue(GameLogic.unlocked[1] && GameLogic.unlocked[2] && !GameLogic.unlocked[0]);
        assertEquals(35, GameState.menuChoice);
    }
}
