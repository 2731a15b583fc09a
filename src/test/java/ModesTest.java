import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Modes 1-4, results, statistics, board and saved progress, played in the running MIDlet from its
 * main menu: the menu graph leads into play (cell 31), keys play a level until it ends, and the
 * links the program picks lead on to the results (42), the next level, the run's end and the board.
 * Play is stepped with DCWall3D.step as GameMidlet.run calls it, one 25 ms tick a frame, so a level
 * need not take real time; between those frames play's clock stands still.
 */
public class ModesTest {
    static final int FIRE = MenuGraphTest.FIRE, LEFT = '4', RIGHT = MenuGraphTest.RIGHT, SOFT_RIGHT = MenuGraphTest.SOFT_RIGHT;

    private static MenuNavigator waitCell(DCWall3D m, int cell) throws Exception {
        return MenuGraphTest.waitCell(m, cell);
    }

    private static MenuNavigator choose(DCWall3D m, MenuNavigator n, int i, int cell) throws Exception {
        return MenuGraphTest.choose(m, n, i, cell);
    }

    /** Runs fn on the game's thread, where GameMidlet.run steps the game and keys reach it, and waits for it. */
    static void onGameThread(DCWall3D m, final Callable<Object> fn) throws Exception {
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(m).callSerially(new Runnable() {
            public void run() {
                try {
                    fn.call();
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    done.countDown();
                }
            }
        });
        // A game thread that doesn't run fn within 60 s fails the test here.
        assertTrue("the game's thread answers", done.await(60, TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /**
     * Plays up to n frames of cell 31, each one 25 ms tick, through DCWall3D.step, and stops as
     * soon as play leaves the cell. Returns the cell play is on, or heads for.
     */
    static int ticks(final DCWall3D m, final int n) throws Exception {
        final Field clock = StartTest.declared(DCWall3D.class, "lastFrameMillis");
        final Field remainder = StartTest.declared(DCWall3D.class, "tickRemainder");
        final MenuNavigator nav = MenuGraphTest.nav(m);
        onGameThread(m, () -> {
            // The loop stops on the frame that sets a target, so the next screen isn't stepped as
            // play.
            for (int i = 0; i < n && nav.targetCell == -1 && nav.currentCell == 31; i++) {
                // The remainder is cleared and the clock set 25 ms back, so each step sees exactly
                // one 25 ms tick, whatever real time has passed.
                remainder.setInt(null, 0);
                clock.setLong(null, System.currentTimeMillis() - 25);
                m.step(40);
            }
            // play's wall clock stands still until the next call
            clock.setLong(null, System.currentTimeMillis() + 1000000000L);
            return null;
        });
        return nav.targetCell != -1 ? nav.targetCell : nav.currentCell;
    }

    /** Sends a key press (id 0) or release (1) through the emulator's display, as the keypad does. */
    static void key(DCWall3D m, int key, int id) {
        if (id == 0) {
            MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyPressed(key);
        } else {
            MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyReleased(key);
        }
    }

    /** Breaks every brick of the level played and plays on until it ends; returns the cell play heads for. */
    static int clear(DCWall3D m) throws Exception {
        onGameThread(m, () -> {
            int[] l = Game.levels[Game.levelIndex];
            // The level's bricks are units l[7] up to, but not including, l[7] + l[1].
            for (int i = l[7]; i < l[7] + l[1]; i++) {
                Game.setCellFlag(Game.units[i], -1);
            }
            return null;
        });
        // 400 frames of 25 ms give up to 10 s of play time for the level to end.
        return ticks(m, 400);
    }

    /**
     * Plays by keys until a level is lost or time is up: fire launches each ball, and left or
     * right keeps the paddle on the other half from where the ball comes down. Should the ball
     * clear a level all the same (link 21 to the results), "Play on" goes to the next one. Returns
     * the cell play heads for.
     */
    static int lose(DCWall3D m) throws Exception {
        int[] state = (int[]) MenuGraphTest.nav(m).context[3];
        int held = 0, cell = 31;
        // At most 8000 rounds of 5 frames, 1000 s of play time, to lose or run out the clock.
        for (int i = 0; i < 8000 && cell == 31; i++) {
            int[] ball = Game.players[Game.primaryBall()];
            // A ball with no speed rests on the paddle. Fire launches it.
            if (ball[6] == 0 && ball[7] == 0) {
                key(m, FIRE, 0);
                key(m, FIRE, 1);
            }
            int x = ball[4], w = 20 * Game.gridScaleX;
            if (ball[7] > 0) {
                // where it meets the paddle's line, off the side walls
                x = Math.abs(x + (int) ((long) ball[6] * (Game.tanks[0][5] - ball[5]) / ball[7])) % (2 * w);
                x = x > w ? 2 * w - x : x;
            }
            // Holding the key away from where the ball lands makes the paddle miss.
            int away = x < w / 2 ? RIGHT : LEFT;
            if (away != held) {
                // The old direction is released first, so only one direction is ever held.
                if (held != 0) {
                    key(m, held, 1);
                }
                key(m, held = away, 0);
            }
            cell = ticks(m, 5);
            // state[2] is 5 only when a cleared level has saved, so the run goes on to the next
            // level and play resumes.
            if (cell == 42 && state[2] == 5) {
                playOn(m);
                toPlay(m, false);
                cell = 31;
            }
        }
        // The loop runs at least once, so held is a real key here.
        key(m, held, 1);
        return cell;
    }

    /** Goes on from the screen shown into play: fire on every prompt and screen, "New game" or "Continue" in menus 1 and 4. */
    static MenuNavigator toPlay(DCWall3D m, boolean newRun) throws Exception {
        MenuNavigator n = waitCell(m, -1);
        for (int i = 0; i < 12 && n.currentCell != 31; i++) {
            // Menus 1 and 4 have "Continue" at entry 0 and "New game" at entry 1.
            if (n.currentCell == 1 || n.currentCell == 4) {
                MenuGraphTest.select(m, n, newRun ? 1 : 0);
            }
            MenuGraphTest.press(m, FIRE);
            n = waitCell(m, -1);
        }
        assertEquals(31, n.currentCell);
        return n;
    }

    /** The results screen's data: [0] the outcome, [1] the title, [2] the lines shown. */
    static Object[] results(DCWall3D m) throws Exception {
        waitCell(m, 42);
        // menuData is static, and read once cell 42 is shown.
        return (Object[]) StartTest.declared(DCWall3D.class, "menuData").get(null);
    }

    /** Leaves the results of a level the run goes on from with fire, and selects "Play on" in menu 2. */
    private static void playOn(DCWall3D m) throws Exception {
        results(m);
        MenuGraphTest.press(m, FIRE);
        // This only selects "Play on". toPlay's fire starts it.
        MenuGraphTest.select(m, waitCell(m, 2), 0);
    }

    /** The values menu 11 shows, from the main menu and back. */
    private static String[] statistics(DCWall3D m) throws Exception {
        // Main menu entry 7 opens statistics, menu 11.
        MenuNavigator n = choose(m, MenuGraphTest.mainMenu(m), 7, 11);
        // A copy, so later comparisons use the values as shown on this visit.
        String[] shown = ((String[]) StartTest.declared(MenuItem.class, "rights").get(n.cellView)).clone();
        MenuGraphTest.press(m, SOFT_RIGHT);
        waitCell(m, 0);
        return shown;
    }

    /**
     * Clears levels of the mode that main menu entry starts, each on to the next with "Play on",
     * until entry locked (4 or 5) unlocks.
     */
    private static void unlock(DCWall3D m, int entry, int locked) throws Exception {
        MenuNavigator n = MenuGraphTest.mainMenu(m);
        // A nonzero entry in locked means the entry is still locked.
        if (n.cellView.locked[locked] != 0) {
            choose(m, n, entry, -1);
            // Entries 4 and 5 map to GameLogic.unlocked[0] and [1].
            while (!GameLogic.unlocked[locked - 4]) {
                toPlay(m, false);
                // Each clear must reach the results (42) before "Play on".
                assertEquals(42, clear(m));
                playOn(m);
            }
            n = MenuGraphTest.mainMenu(m);
        }
        assertEquals(0, n.cellView.locked[locked]);
    }

    /**
     * Mode 1: a new run, a level cleared (link 21) with its results, "Play on" past the ad pairs to
     * the next level, that one lost by keys (link 19) with the lives gone, then the board from the
     * game-over menu, its list page and the detail page of the levels table with the run on it.
     */
    @Test
    public void modeOneRunGoesFromLevelToLevelAndEndsOnTheBoard() throws Exception {
        DCWall3D m = StartTest.midlet();
        choose(m, MenuGraphTest.mainMenu(m), 2, -1);
        MenuNavigator n = toPlay(m, true);
        assertEquals(1, Game.gameMode);
        assertEquals(0, Game.stageIndex);
        assertEquals(42, clear(m));
        // context[3][2] becomes 5 when a cleared level saves.
        assertEquals("a cleared level saves at the results", 5, ((int[]) n.context[3])[2]);
        Object[] shown = results(m);
        assertEquals("Level clear!", shown[1]);
        assertArrayEquals(new String[]{"Points 5000", "Total 5000", "Lives 5", "Level 2"}, (String[]) shown[2]);

        // on past pair 53 and the ad cell 29, which passes at once with ads off
        MenuGraphTest.press(m, FIRE);
        n = waitCell(m, 2);
        // context[5][5] marks an ad shown. It stays false with ads off.
        assertFalse("no ad was shown", ((boolean[]) n.context[5])[5]);
        choose(m, n, 0, -1);
        toPlay(m, false);
        assertEquals(1, Game.stageIndex);
        // Link 52 follows a lost last life.
        assertEquals(52, lose(m));
        int level = Game.stageIndex + 1;
        shown = results(m);
        assertEquals("Game over", shown[1]);
        String[] lines = (String[]) shown[2];
        assertEquals("Lives 0", lines[2]);
        assertEquals("Level " + level, lines[3]);
        // Total and level are kept to find this run's line on the board's detail page.
        String total = lines[1].substring("Total ".length());

        MenuGraphTest.press(m, FIRE);
        // Game-over menu 10, entry 0, leads to the board (32).
        n = choose(m, waitCell(m, 10), 0, 32);
        Board board = GameEngine.getBoard();
        assertEquals("the list page", board.pages[0], board.currentPage);
        assertEquals("Levels", board.currentPage.texts[0]);
        MenuGraphTest.press(m, FIRE);
        EngineTest.waitFor("the detail page", () -> board.currentPage == board.pages[1]);
        // A detail line reads ".  <total>  (<level>)" and ends with a newline.
        assertTrue(board.currentPage.texts[0], board.currentPage.texts[0].contains(".  " + total + "  (" + level + ")\n"));
        MenuGraphTest.press(m, SOFT_RIGHT);
        EngineTest.waitFor("the list page again", () -> board.currentPage == board.pages[0]);
        MenuGraphTest.press(m, SOFT_RIGHT);
        waitCell(m, 0);
    }

    /**
     * Mode 2: a new stage run, a stage lost by keys spends a credit, statistics (menu 11)
     * count the run and its lost tries, and "Continue" takes the run on at the same stage.
     */
    @Test
    public void modeTwoSpendsACreditAndContinuesAtTheStage() throws Exception {
        DCWall3D m = StartTest.midlet();
        String[] before = statistics(m);
        choose(m, MenuGraphTest.mainMenu(m), 3, -1);
        toPlay(m, true);
        assertEquals(2, Game.gameMode);
        // A stage run starts with 4 lives.
        assertEquals(4, DCWall3D.lives);
        assertEquals(52, lose(m));
        int stage = Game.stageIndex;
        Object[] shown = results(m);
        assertEquals("Try again", shown[1]);
        assertEquals("Tries 5   Credits 3", ((String[]) shown[2])[2]);
        MenuGraphTest.press(m, FIRE);
        // Entry 1 of menu 2 leads back to the main menu.
        choose(m, waitCell(m, 2), 1, 0);

        String[] after = statistics(m);
        assertEquals("stage runs", Integer.parseInt(before[13]) + 1, Integer.parseInt(after[13]));
        // Five tries are lost in one stage run, as the results' "Tries 5" shows.
        assertEquals("lives lost", Integer.parseInt(before[6]) + 5, Integer.parseInt(after[6]));
        // With a run to continue, entry 3 opens menu 4 instead of starting play.
        MenuNavigator n = choose(m, MenuGraphTest.mainMenu(m), 3, 4);
        assertEquals("Continue", n.cellView.texts[0]);
        toPlay(m, false);
        assertEquals(stage, Game.stageIndex);
        assertEquals(3, DCWall3D.lives);
        assertEquals(4, Game.roundNumber);
    }

    /**
     * Mode 3, unlocked by five mode-1 levels: variant 1 from menu 12 (link 33), three levels
     * cleared in the timed run, then play by keys until the clock runs out (link 20), the board's
     * time attack table (cell 39) with the run, and variant 2 unlocked in menu 12.
     */
    @Test
    public void modeThreeUnlocksAndEndsOnTheBoardWhenTimeIsUp() throws Exception {
        DCWall3D m = StartTest.midlet();
        // Entry 2 (mode 1) is cleared until entry 4 unlocks.
        unlock(m, 2, 4);
        MenuNavigator n = choose(m, MenuGraphTest.mainMenu(m), 4, 12);
        assertEquals(0, n.cellView.selectedIndex);
        choose(m, n, 0, -1);
        toPlay(m, true);
        assertEquals(3, Game.gameMode);
        for (int i = 1; i <= 3; i++) {
            // In the timed run a cleared level goes straight on in play (31), with no results
            // screen.
            assertEquals(31, clear(m));
            assertEquals(i, Game.stageIndex);
        }
        assertEquals("lost balls cost time until it is up", 42, lose(m));
        // state[2] stays at 4, the value before the results.
        assertEquals("time up goes to the results without saving there", 4, ((int[]) n.context[3])[2]);
        Object[] shown = results(m);
        assertEquals("Time up!", shown[1]);
        // the ball may clear more levels while the clock runs
        int cleared = Game.stageIndex;
        assertTrue(cleared >= 3);
        assertEquals("Levels cleared " + cleared, ((String[]) shown[2])[2]);
        String points = ((String[]) shown[2])[0].substring("Points ".length());

        MenuGraphTest.press(m, FIRE);
        waitCell(m, 39);
        Board board = GameEngine.getBoard();
        // Board.dims[2] selects the table shown. 2 is time attack.
        assertEquals("the time attack table", 2, Board.dims[2]);
        assertTrue(board.currentPage.texts[0], board.currentPage.texts[0].contains(".  " + points + "  (" + cleared + ")\n"));
        n = choose(m, MenuGraphTest.mainMenu(m), 4, 12);
        assertEquals("variant 2 unlocked", 0, n.cellView.locked[1]);
        // Variant 3 stays locked.
        assertEquals(1, n.cellView.locked[2]);
    }

    /** Mode 4, unlocked by five mode-2 stages: levels at the top difficulty until the lives are gone. */
    @Test
    public void modeFourUnlocksAndRunsUntilItsLivesAreGone() throws Exception {
        DCWall3D m = StartTest.midlet();
        // Entry 3 (mode 2) is cleared until entry 5 unlocks.
        unlock(m, 3, 5);
        choose(m, MenuGraphTest.mainMenu(m), 5, -1);
        toPlay(m, true);
        assertEquals(4, Game.gameMode);
        assertEquals(4, Game.difficulty);
        assertEquals(4, Game.roundNumber);
        assertEquals(52, lose(m));
        Object[] shown = results(m);
        assertEquals("Game over", shown[1]);
        assertEquals("Level " + (Game.stageIndex + 1), ((String[]) shown[2])[3]);
        MenuGraphTest.press(m, FIRE);
        waitCell(m, 10);
    }

    /**
     * Options and a cleared level are saved by the game itself ("settings", "wallrs"); after Exit
     * (link 3) the emulator starts DCWall3D again, whose loader reads them back.
     */
    @Test
    public void progressAndSettingsComeBackAfterAQuit() throws Exception {
        DCWall3D m = StartTest.midlet();
        choose(m, MenuGraphTest.mainMenu(m), 2, -1);
        toPlay(m, true);
        assertEquals(42, clear(m));
        results(m);
        MenuGraphTest.press(m, FIRE);
        // Menu 2 entry 1 leads to the main menu (0), then entry 6 to options (3).
        MenuNavigator n = choose(m, choose(m, waitCell(m, 2), 1, 0), 6, 3);
        MenuGraphTest.press(m, RIGHT);
        int sound = GameEngine.getSoundMode();
        // Option 4 toggles hints with right.
        MenuGraphTest.select(m, n, 4);
        MenuGraphTest.press(m, RIGHT);
        boolean hints = GameLogic.hintsOn;
        choose(m, MenuGraphTest.mainMenu(m), 14, 21);
        MenuGraphTest.press(m, FIRE);
        MenuGraphTest.waitDestroy(m);
        int level = GameLogic.level, points = GameLogic.mode1Points;
        // what a new process would not have: the values in memory
        GameLogic.level = GameLogic.mode1Points = 0;
        // Flipped from the saved values, so only a real reload can pass the checks below.
        GameLogic.hintsOn = !hints;
        GameEngine.setSoundMode((sound + 1) % 4);

        DCWall3D again = StartTest.restart();
        assertNotSame(m, again);
        n = MenuGraphTest.mainMenu(again);
        // Saved progress turns main menu entry 2 from "Play" into "Continue".
        assertEquals("Continue", n.cellView.texts[2]);
        assertEquals(level, GameLogic.level);
        assertEquals(points, GameLogic.mode1Points);
        assertEquals(sound, GameEngine.getSoundMode());
        assertEquals(hints, GameLogic.hintsOn);
    }
}
