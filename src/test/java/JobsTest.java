import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

/**
 * Jobs walked with keys in the running MIDlet from its main menu: language, play with pause and
 * resume, links, reset and the hidden key sequence. Each test starts from wherever the
 * one before left the game and ends on the main menu.
 */
public class JobsTest {
    private static final int FIRE = MenuGraphTest.FIRE, RIGHT = MenuGraphTest.RIGHT, SOFT_RIGHT = MenuGraphTest.SOFT_RIGHT;

    private static void press(DCWall3D m, int key) throws Exception {
        MenuGraphTest.press(m, key);
    }

    private static MenuNavigator waitCell(DCWall3D m, int cell) throws Exception {
        return MenuGraphTest.waitCell(m, cell);
    }

    private static void select(DCWall3D m, MenuNavigator n, int i) throws Exception {
        MenuGraphTest.select(m, n, i);
    }

    private static MenuNavigator choose(DCWall3D m, MenuNavigator n, int i, int cell) throws Exception {
        return MenuGraphTest.choose(m, n, i, cell);
    }

    private static MenuNavigator mainMenu(DCWall3D m) throws Exception {
        return MenuGraphTest.mainMenu(m);
    }

    /** Menu 7 from the options (link 39): strings are loaded again, menus and HUD texts change, the choice is saved. */
    @Test
    public void languageChangesMenusAndHud() throws Exception {
        DCWall3D m = StartTest.midlet();
        // Main menu entry 6 opens the options, cell 3.
        MenuNavigator n = choose(m, mainMenu(m), 6, 3);
        String[][] texts = {{"Language", "Get ready!"}, {"Sprache", "Los geht's!"}};
        // German first, then English, so later tests find English again.
        for (int lang = 1; lang >= 0; lang--) {
            n = choose(m, n, 3, 7);
            n = choose(m, n, lang, 3);
            assertEquals(texts[lang][0], n.cellView.texts[3]);
            assertEquals(texts[lang][1], Appearances.getIndexedString(0));
            assertEquals(lang, GameEngine.readRecord("settings")[0]);
        }
        // The right soft key goes back to the main menu.
        press(m, SOFT_RIGHT);
        waitCell(m, 0);
    }

    /**
     * The help page (33) and the screens before play (35 difficulty, 37 intro, 38 ready), then
     * pause: the soft key (result 4, link 17) and the phone hiding the app (setState(1)) both open
     * the pause menu 9, and its first entry (link 22) resumes with a countdown.
     */
    @Test
    public void playStartsThroughItsScreensPausesAndResumes() throws Exception {
        DCWall3D m = StartTest.midlet();
        // Entry 11 opens cell 14; fire then shows help page 33.
        MenuNavigator n = choose(m, mainMenu(m), 11, 14);
        press(m, FIRE);
        waitCell(m, 33);
        press(m, RIGHT);
        assertEquals("the next help page", 1, GameLogic.helpPage);
        press(m, FIRE);
        waitCell(m, 14);
        press(m, SOFT_RIGHT);
        n = waitCell(m, 0);

        // the hints prompt on the first game, the continue/new menu with a run to continue
        n = choose(m, n, 2, -1);
        // Cell 1 is the hints prompt; its entry 1 goes on.
        if (n.currentCell == 1) {
            select(m, n, 1);
        }
        if (n.currentCell != 35) {
            press(m, FIRE);
        }
        waitCell(m, 35);
        // currentIndex runs 1 to 4 and right steps to the next one, so 4 is followed by 1.
        int difficulty = GameLogic.currentIndex() % 4 + 1;
        press(m, RIGHT);
        press(m, FIRE);
        waitCell(m, 37);
        assertEquals("the next difficulty", difficulty, GameLogic.currentIndex());
        press(m, FIRE);
        waitCell(m, 38);
        press(m, FIRE);
        waitCell(m, 31);
        assertEquals(1, Game.gameMode);
        assertEquals(difficulty, Game.difficulty);
        EngineTest.waitFor("the start countdown over", () -> Game.countdown <= 0);

        press(m, -6);
        n = waitCell(m, 9);
        press(m, FIRE);
        waitCell(m, 31);
        // Resuming from menu 9 starts the countdown again.
        assertTrue("the countdown before play goes on", Game.countdown > 2000);
        MIDletBridge.getMIDletAccess(m).pauseApp();
        Thread.sleep(200);
        MIDletBridge.getMIDletAccess(m).startApp();
        n = waitCell(m, 9);
        // Hidden and shown again while the loop's pass that met the pause is still ending (held
        // here on the MIDlet's lock): the loop runs on.
        synchronized (m) {
            MIDletBridge.getMIDletAccess(m).pauseApp();
            Thread.sleep(200);
            MIDletBridge.getMIDletAccess(m).startApp();
        }
        // Entry 3 of the pause menu leads to cell 17, and fire then goes to the main menu.
        choose(m, n, 3, 17);
        press(m, FIRE);
        waitCell(m, 0);
    }

    /**
     * Cell 27 with option 5's links: right steps on, the empty link shows the ok view and goes back
     * to its item, a link that fails to open shows the hint, and one that opens ends the MIDlet.
     */
    @Test
    public void linksScreenStepsThroughAndOpens() throws Exception {
        final DCWall3D m = StartTest.midlet();
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        final MIDletContext context = MIDletBridge.getMIDletContext(m);
        final List<String> opened = new ArrayList<String>();
        // The phone's side: it takes link a, cannot open link b, and keeps the MIDlet in the
        // emulator when it ends so that the loop can start again.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            opened.add((String) args[0]);
                            if (((String) args[0]).contains("b.example")) {
                                throw new ConnectionNotFoundException();
                            }
                            return Boolean.TRUE;
                        }
                        return method.getName().endsWith("Destroyed") || method.getName().equals("destroyMIDletContext")
                                ? null : method.invoke(emulator, args);
                    }
                }));
        try {
            MenuNavigator n = mainMenu(m);
            // Every link carries these parameters, ending with string 262235.
            String params = "&aid=AID_PLACEHOLDER&clk=0&car=test&lng=" + GameEngine.getString(262235);
            // The first pass walks the links and returns to the main menu. The second opens the
            // first link.
            for (int pass = 0; pass < 2; pass++) {
                // entry 1 until the links screen was seen, entry 8 after
                n = choose(m, n, ((boolean[]) n.context[5])[3] ? 8 : 1, 27);
                // Settings byte 4 reads 1 on the links screen in both passes.
                assertEquals(1, GameEngine.readRecord("settings")[4]);
                if (pass == 0) {
                    press(m, RIGHT);
                    EngineTest.waitFor("the empty link", () -> MenuBuilder.titleView == MenuBuilder.itemViews[1]);
                    press(m, FIRE);
                    EngineTest.waitFor("the ok view", () -> MenuBuilder.titleView == MenuBuilder.okView);
                    press(m, FIRE);
                    EngineTest.waitFor("back to the empty link", () -> MenuBuilder.titleView == MenuBuilder.itemViews[1]);
                    press(m, RIGHT);
                    EngineTest.waitFor("the last link", () -> MenuBuilder.titleView == MenuBuilder.itemViews[2]);
                    press(m, FIRE);
                    EngineTest.waitFor("the hint", () -> MenuBuilder.titleView == MenuBuilder.hintView);
                    // A request that fails is still made, with g=2.
                    assertEquals("http://b.example/?g=2" + params, opened.remove(0));
                    press(m, FIRE);
                    n = waitCell(m, 0);
                }
            }
            // Fire on the first link opens it, which ends the MIDlet.
            press(m, FIRE);
            MenuGraphTest.waitDestroy(m);
            assertEquals("http://a.example/?g=1" + params, opened.remove(0));
        } finally {
            // Restores the emulator and context. If the MIDlet asked to end, its loop is started
            // again, so later tests find the main menu.
            Thread.sleep(300);
            MIDletBridge.setMicroEmulator(emulator);
            MIDletBridge.registerMIDletContext(context);
            if (m.destroyRequested) {
                m.destroyRequested = false;
                Display.getDisplay(m).callSerially(m);
            }
        }
        waitCell(m, 0);
    }

    /** Options entry 5, confirmed (link 40): the saved game is wiped. */
    @Test
    public void resetWipesTheSavedGame() throws Exception {
        DCWall3D m = StartTest.midlet();
        MenuNavigator n = mainMenu(m);
        // The level is saved as an int at byte 48 of "wallrs".
        GameLogic.level = 9;
        DCWall3D.saveProgress();
        assertEquals(9, ByteBuffer.wrap(GameEngine.readRecord("wallrs")).getInt(48));
        n = choose(m, n, 6, 3);
        // Options entry 5 opens confirmation cell 23, and fire confirms it.
        choose(m, n, 5, 23);
        press(m, FIRE);
        waitCell(m, 3);
        assertEquals(0, ByteBuffer.wrap(GameEngine.readRecord("wallrs")).getInt(48));
        press(m, SOFT_RIGHT);
        waitCell(m, 0);
    }

    /** 7-4-6-4-7-6-6-4 on the main menu (option 16): the notice shows for 2 s, and nothing is saved from then on. */
    @Test
    public void hiddenKeysShowTheNoticeAndStopSaving() throws Exception {
        DCWall3D m = StartTest.midlet();
        final MenuNavigator n = mainMenu(m);
        // Read through reflection so the finally block can clear it.
        Field active = StartTest.declared(DCWall3D.class, "cheatActive");
        int level = GameLogic.level;
        try {
            byte[] saved = GameEngine.readRecord("wallrs");
            byte[] board = GameEngine.readRecord("board");
            String keys = "74647664";
            for (int i = 0; i < keys.length(); i++) {
                // The notice stays absent until the eighth key.
                assertNull(n.context[7]);
                press(m, keys.charAt(i));
            }
            assertEquals("Cheat mode on. Progress is not saved.", ((MenuItem) n.context[7]).texts[0]);
            assertTrue(GameLogic.cheatMode);
            // A change that would otherwise be saved, so the record must match the copy taken
            // before.
            GameLogic.level++;
            DCWall3D.saveProgress();
            assertArrayEquals(saved, GameEngine.readRecord("wallrs"));
            // A maximum score would normally enter the board.
            Board.record(0, Integer.MAX_VALUE, 1);
            assertArrayEquals("nor is the board", board, GameEngine.readRecord("board"));
            EngineTest.waitFor("the notice closes", () -> n.context[7] == null);
            assertEquals(6, GameEngine.getSoftKey(1));
        } finally {
            // Clears the cheat state, so later tests save again.
            active.setBoolean(null, false);
            GameLogic.cheatMode = false;
            GameLogic.level = level;
        }
    }
}
