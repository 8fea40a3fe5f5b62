import static org.junit.Assert.*;

import org.junit.Test;

/** After SaveATest saved in its JVM, this one starts again, continues that game and quits. */
public class SaveBTest {

    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        SaveATest.start();
        Play.toMainMenu();
        // Continue is the first menu entry only when a saved game is there.
        assertTrue(Play.waitFor(() -> "Continue".equals(Main.menuLabel(0)), 3000));
        assertFalse(Main.isSoundEnabled());
        MenuTest.select("Continue");
        // Continue loads through screen 21 before play on 24.
        assertTrue(Play.waitScreen(21, 10000));
        assertTrue(Play.waitScreen(24, 20000));
        assertEquals(1, Main.currentLevel);
        assertEquals(2, Main.activeCharacter);
        assertEquals(6, Main.unlockedCharacters);
        assertEquals(0x7fffffff, Main.collectedItems);
        assertEquals(29400, Main.maxLife);
        assertEquals(29400, Main.life);
        assertTrue(Main.mapLoaded);
        assertTrue(Main.hasTutorial);
        PlayTest.dismissMessages();
        assertEquals("1,8", Main.player.tileX + "," + Main.player.tileY);   // the travel's record: on the return pad
        assertTrue(Play.waitFor(() -> Main.player.state == 1, 5000));      // arrived: the level's own checkpoint
        Play.key(Play.SOFT_LEFT);           // leave for the menu, then Quit: the exit screen writes that checkpoint
        // SOFT_LEFT in play opens screen 9; FIRE there goes to the main menu.
        assertTrue(Play.waitScreen(9, 3000));
        Play.key(Play.FIRE);
        assertTrue(Play.waitScreen(1, 3000));
        MenuTest.select("Quit");
        assertTrue(Play.waitScreen(39, 2000));
        Play.key(Play.SOFT_LEFT);
        // Bytes 6 and 7 of the record must both be 1; the record is polled since it is written
        // after Quit.
        assertTrue("the record holds level 1 as the level left and entered", Play.waitFor(() -> {
            byte[] record = MenuTest.savedRecord();
            return record != null && record[6] == 1 && record[7] == 1;
        }, 5000));
    }
}
