import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** GameEngine inside the running emulator: keys. */
public class EngineTest {
    private static MenuNavigator nav() throws Exception {
        return MenuGraphTest.nav(StartTest.midlet());
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        waitFor(what, 5000, done);
    }

    /** Waits up to ms milliseconds for done, then asserts it. */
    static void waitFor(String what, long ms, Callable<Boolean> done) throws Exception {
        // Polls every 25 ms, so 5000 ms allows 200 tries. The final check still passes a condition
        // met at the last moment.
        for (long i = 0; i < ms / 25 && !done.call(); i++) {
            Thread.sleep(25);
        }
        assertTrue(what, done.call());
    }

    /** Waits until the game settles on a cell, and returns it. */
    private static int settle() throws Exception {
        return MenuGraphTest.waitCell(StartTest.midlet(), -1).currentCell;
    }

    private static void press(int key) throws Exception {
        MenuGraphTest.press(StartTest.midlet(), key);
    }

    @Test
    public void keysReachTheGameAsKeypadCodes() throws Exception {
        assertEquals("first start shows the language list", 6, settle());
        // Down and up (-2, -1) come to cell 6 as 56 and 50 and preview the highlighted language.
        press(-2);
        waitFor("German preview", () -> "Weiter".equals(GameEngine.getString(196622)));
        press(-1);
        waitFor("English preview", () -> "Continue".equals(GameEngine.getString(196622)));
        // Fire (-5) comes as 53: it picks English, which the game keeps in its "settings" record.
        press(-5);
        waitFor("settings saved", () -> GameEngine.readRecord("settings") != null);
        assertEquals(0, GameEngine.readRecord("settings")[0]);
        // Up to 20 fires, 100 ms apart, pass the screens between the language list and the main
        // menu, however many there are.
        for (int i = 0; i < 20 && settle() != 0; i++) {
            press(-5);
            Thread.sleep(100);
        }
        assertEquals("main menu", 0, settle());
        // With option 16 the main menu keeps each key's game code for the hidden sequence.
        int[] counter = (int[]) nav().context[3];
        int n = counter[3];
        press('7');
        press(-3);
        press(-4);
        // '7', left (-3) and right (-4).
        waitFor("three keys", () -> counter[3] == n + 3);
        int[] codes = (int[]) nav().context[2];
        // The codes go round a ring of 8 slots, so the three new ones sit at n, n + 1 and n + 2
        // modulo 8.
        assertArrayEquals(new int[]{55, 52, 54}, new int[]{codes[n % 8], codes[(n + 1) % 8], codes[(n + 2) % 8]});
        // Soft keys: left accepts, right goes back.
        assertEquals(0, GameEngine.getKeyAction(-6));
        assertEquals(2, GameEngine.getKeyAction(-7));
    }
}
