import static org.junit.Assert.*;

import java.io.DataInputStream;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Codes typed with '*', digits and '#' run the string check and, in play, BoardLogic.handleDebugCode. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CodeTest {

    /** Types the keys: '*' is 42, '#' is 35, the digits 48..57, as the phone sends them. */
    static void type(String keys) throws InterruptedException {
        for (char c : keys.toCharArray()) {
            Play.key(c);
        }
    }

    static String checkResult() {
        try {
            java.lang.reflect.Field f = Main.class.getDeclaredField("checkResult");
            f.setAccessible(true);
            return (String) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void a_stringCheckByKeysIsGreen() throws Exception {
        int entries = 0;
        // The resource is a run of entries, each a short and three more bytes, ended by a short of
        // -1; without that end mark readShort throws EOFException and the test fails.
        try (DataInputStream in = new DataInputStream(CodeTest.class.getResourceAsStream("/$check"))) {
            while (in.readShort() != -1) {
                in.skipBytes(3);
                entries++;
            }
        }
        // More than 50 entries must be read before the check by keys is worth running.
        assertTrue("entries in /$check: " + entries, entries > 50);

        Play.toMainMenu();
        assertNull(checkResult());
        // The first *787# runs the check; "" in checkResult is the green result, and null means no
        // check is showing.
        type("*787#");
        assertTrue(Play.waitFor(() -> checkResult() != null, 5000));
        assertEquals("", checkResult());
        // String 26 must come back, so the menus' strings are in place again after the check.
        assertNotNull(Main.getString(26));     // the strings of the menus are back after the check
        Thread.sleep(500);                      // the green bar is drawn over the menu
        // The same code typed again clears checkResult back to null and leaves the main menu,
        // screen 1, on display.
        type("*787#");
        assertNull(checkResult());
        assertEquals(1, Main.currentScreen());
    }

    @Test
    public void b_levelJumpOnThePlayScreenLoadsThatLevel() throws Exception {
        // from the main menu left by the test above (PlayTest.newGame without its start)
        assertTrue(Play.waitScreen(1, 2000));
        MenuTest.select("New game");
        // Screen 38 shows only on some starts; SOFT_LEFT answers it, and otherwise the one-second
        // wait simply runs out.
        if (Play.waitScreen(38, 1000)) {
            Play.key(Play.SOFT_LEFT);
        }
        assertTrue(Play.waitScreen(24, 20000));
        PlayTest.dismissMessages();
        assertEquals(0, Main.currentLevel);
        // 5850 and then the level's digit, as LifeTest.jumpTo builds it.
        type("*58501#");
        assertTrue(Play.waitFor(() -> Main.currentLevel == 1 && Main.currentScreen() == 24, 20000));
        PlayTest.dismissMessages();
        assertEquals(1, Main.currentLevel);
        assertNotNull(Main.player);
    }

    @Test
    public void c_energyAndUnlockCodes() throws Exception {
        LifeTest.walk(Play.UP, 2, 8);           // off the shrine's way: the digit 8 also walks down
        type("*5433#");                          // maximum energy to the top
        assertEquals(29700, Main.maxLife);
        type("*9991#");                          // energy refilled to it
        assertEquals(29700, Main.life);
        type("*8881#");                          // every relic flag set
        assertEquals(0x7fffffff, Main.collectedItems);
    }
}
