import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menu graph (resource 65536) walked with keys in the running MIDlet: the first start, splash
 * and notice, the main menu, options and quit. Keys go in through the emulator's display, as the phone's keypad sends them.
 */
public class MenuGraphTest {
    /**
     * Keys are the keypad digit characters. -7 acts as the right soft key, which leaves most
     * menus.
     */
    static final int UP = '2', DOWN = '8', RIGHT = '6', FIRE = '5', SOFT_RIGHT = -7;

    static MenuNavigator nav(DCWall3D m) throws Exception {
        return (MenuNavigator) StartTest.field(m, "activeScene");
    }

    static void press(DCWall3D m, int key) throws Exception {
        MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyReleased(key);
        Thread.sleep(150);
    }

    /** Waits until the navigator rests in cell (-1: in any cell). */
    static MenuNavigator waitCell(DCWall3D m, int cell) throws Exception {
        MenuNavigator n = null;
        // At most 600 polls of 50 ms, about 30 s. A cell counts as reached only with no move
        // pending, the navigator not busy and a real cell (>= 0).
        for (int i = 0; i < 600; i++) {
            n = nav(m);
            if (n != null && n.targetCell == -1 && !n.busy && n.currentCell >= 0 && (cell == -1 || n.currentCell == cell)) {
                Thread.sleep(100);
                return n;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("cell " + cell + " not reached, at " + (n == null ? -1 : n.currentCell));
    }

    /** The cell the navigator moves to once it left cell, waiting no more than a second. */
    static int nextCell(MenuNavigator n, int cell) throws Exception {
        // At most 20 polls of 50 ms. If nothing moved by then, this returns cell itself, so the
        // caller's assertEquals fails instead of hanging.
        for (int i = 0; i < 20 && n.targetCell == -1 && n.currentCell == cell; i++) {
            Thread.sleep(50);
        }
        // A pending target wins, so a move can be checked before its transition ends.
        return n.targetCell != -1 ? n.targetCell : n.currentCell;
    }

    /** Moves the selection of the menu shown to entry i. */
    static void select(DCWall3D m, MenuNavigator n, int i) throws Exception {
        // At most 20 presses. When locked entries are skipped, an index may be unreachable, and
        // the assert below then fails.
        for (int k = 0; k < 20 && n.cellView.selectedIndex != i; k++) {
            press(m, n.cellView.selectedIndex < i ? DOWN : UP);
        }
        assertEquals(i, n.cellView.selectedIndex);
    }

    /** Selects entry i of the menu shown, fires it and waits for cell. */
    static MenuNavigator choose(DCWall3D m, MenuNavigator n, int i, int cell) throws Exception {
        select(m, n, i);
        press(m, FIRE);
        return waitCell(m, cell);
    }

    /** Asserts that m asks to be ended within two seconds. */
    static void waitDestroy(DCWall3D m) throws Exception {
        EngineTest.waitFor("the MIDlet asks to end", 2000, () -> m.destroyRequested);
    }

    /**
     * Goes back to the main menu from wherever the game is: fire on the start prompts, splash,
     * notice, the screens before play and the results; play pauses, its pause menu and the leave
     * prompt take "Main menu" and "Yes"; any other menu goes back with the right soft key.
     */
    static MenuNavigator mainMenu(DCWall3D m) throws Exception {
        MenuNavigator n = waitCell(m, -1);
        // At most 12 steps, so a graph that never reaches cell 0 fails the assert instead of
        // looping.
        for (int i = 0; i < 12 && n.currentCell != 0; i++) {
            int c = n.currentCell;
            if (c == 31) {
                // Play only acts on a key when a frame runs, because its clock is held still. One
                // tick lets -6 take effect.
                press(m, -6);
                ModesTest.ticks(m, 1);
            } else if (c == 9 || c == 17) {
                // Menu 9 has "Main menu" at entry 3, and prompt 17 has "Yes" at entry 0. -1
                // accepts whatever cell follows.
                choose(m, n, c == 9 ? 3 : 0, -1);
            } else {
                // These cells leave on fire. Every other cell leaves with the right soft key.
                press(m, c == 5 || c == 6 || c == 24 || c == 25 || c == 37 || c == 38 || c == 42 ? FIRE : SOFT_RIGHT);
            }
            n = waitCell(m, -1);
        }
        assertEquals(0, n.currentCell);
        return n;
    }

    /** Puts the graph back at its start cell with no language chosen, as on a first start. */
    static void toStart(MenuNavigator n) {
        ((int[]) n.context[3])[1] = -1;
        // Call this on the game's thread, or while its loop is stopped, so the navigator isn't
        // changed mid-frame.
        n.targetCell = 43;
    }

    @Test
    public void keysWalkTheGraph() throws Exception {
        final DCWall3D m = StartTest.midlet();
        final MenuNavigator s = waitCell(m, -1);
        // Cell 6 is the language list of a first start. Any other cell means toStart has to be run
        // first.
        if (s.currentCell != 6) {
            // Another test has walked on already.
            Display.getDisplay(m).callSerially(new Runnable() {
                public void run() {
                    toStart(s);
                }
            });
        }
        // First start: language list, sound prompt, splash, notice, main menu.
        MenuNavigator n = choose(m, waitCell(m, 6), 0, 5);
        // The chosen language, entry 0, is held in context[3][1] and saved as byte 0 of
        // "settings".
        assertEquals(0, ((int[]) n.context[3])[1]);
        assertEquals(0, GameEngine.readRecord("settings")[0]);
        press(m, FIRE);
        n = waitCell(m, 24);
        assertTrue(GameEngine.getSoundMode() != 0);
        assertNotNull("the splash image", n.context[0]);
        press(m, FIRE);
        // Checked as soon as the splash is left, before its transition has ended.
        assertEquals("fire skips the splash", 25, nextCell(n, 24));
        n = waitCell(m, 25);
        assertNotNull("the notice text", n.context[1]);
        press(m, FIRE);
        assertEquals("fire skips the notice", 0, nextCell(n, 25));
        n = waitCell(m, 0);

        // Main menu: "Play" with no run to continue; the locked modes 3 and 4 (entries 4, 5) are skipped.
        assertEquals("Play", n.cellView.texts[2]);
        // Entries 4 and 5 are locked, so one DOWN from entry 3 lands on entry 6.
        select(m, n, 3);
        press(m, DOWN);
        assertEquals(6, n.cellView.selectedIndex);

        // Options: the sound mode changes with right and is saved; back returns to the main menu.
        n = choose(m, n, 6, 3);
        assertEquals(0, n.cellView.selectedIndex);
        // Sound modes cycle 0 to 3, so mode 3 goes to 0 after one RIGHT.
        int mode = (GameEngine.getSoundMode() + 1) % 4;
        press(m, RIGHT);
        assertEquals(mode, GameEngine.getSoundMode());
        // Byte 1 of "settings" holds the sound mode.
        assertEquals(mode, GameEngine.readRecord("settings")[1]);
        press(m, SOFT_RIGHT);
        n = waitCell(m, 0);

        // Exit, confirmed: link 3 stops the loop and asks to end the MIDlet. Marked destroyed
        // already, the MIDlet is not handed back to the emulator's launcher, so the loop can start
        // again on a first start for the other tests.
        n = choose(m, n, 14, 21);
        Field destroyed = StartTest.declared(GameMidlet.class, "destroyed");
        destroyed.setBoolean(m, true);
        press(m, FIRE);
        waitDestroy(m);
        // Link 3 heads for cell 26.
        assertEquals(26, n.targetCell);
        Thread.sleep(300);
        m.destroyRequested = false;
        destroyed.setBoolean(m, false);
        toStart(n);
        // DCWall3D is the loop's Runnable. Queuing it again restarts the loop, which runs from
        // start cell 43 to the language list.
        Display.getDisplay(m).callSerially(m);
        waitCell(m, 6);
    }
}
