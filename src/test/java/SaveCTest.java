import static org.junit.Assert.*;

import org.junit.Test;

/** Continue from the record that SaveBTest's Quit wrote in level 1 starts on that level's start. */
public class SaveCTest {

    @Test
    public void continueFromALevelsOwnRecordStartsOnItsStart() throws Exception {
        SaveATest.start();
        Play.toMainMenu();
        MenuTest.select("Continue");
        assertTrue(Play.waitFor(() -> Main.currentLevel == 1 && Main.currentScreen() == 24, 20000));
        PlayTest.dismissMessages();
        // The level's start (2,9), as PushFightTest uses, not the return pad (1,8) that SaveBTest
        // saw.
        assertEquals("2,9", Main.player.tileX + "," + Main.player.tileY);
        LifeTest.walk(Play.RIGHT, 3, 9);
        // Jumping back reloads the hub, yet the gem taken in SaveATest stays taken.
        LifeTest.jumpTo(0);                 // the code's level jump back to the hub: its gem stays taken
        assertEquals(64, BoardLogic.getTile(5, 8));
    }
}
