import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15, second run: after SaveATest saved in its JVM, this one starts again and continues that game. */
public class SaveBTest {

    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        SaveATest.start();
        Play.toMainMenu();
        assertEquals("Continue", Main.menuLabel(0));
        assertFalse(Main.isSoundEnabled());
        MenuTest.select("Continue");
        assertTrue(Play.waitScreen(21, 10000));
        assertTrue(Play.waitScreen(24, 20000));
        assertEquals(1, Main.currentLevel);
        assertEquals(2, Main.aiMode);
        assertEquals(6, Main.gold);
        assertEquals(0x7fffffff, Main.flags);
        assertEquals(29400, Main.maxScroll);
        assertEquals(29400, Main.lastMenu);
        assertTrue(Main.mapLoaded);
        assertTrue(Main.hasTutorial);
        PlayTest.dismissMessages();
        LifeTest.jumpTo(0);                 // the code's level jump back to the hub: its gem stays taken
        assertEquals(64, BoardLogic.getTile(5, 8));
    }
}
