import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pickups, signs and the relic with their messages; travel by pads, exits and the return pad. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    /** Waits for the message box to show message id. */
    static void message(int id) throws InterruptedException {
        // Screen 28 is the message box. A wrong id, or no box within 5 s, fails and names the
        // expected id.
        assertTrue("message " + id, Play.waitFor(() -> Main.currentScreen() == 28 && Main.messageIdA == id, 5000));
    }

    @Test
    public void a_gemSignAndRelicAreTakenWithTheirMessages() throws Exception {
        PlayTest.newGame();
        LifeTest.walk(Play.DOWN, 5, 6);
        LifeTest.walk(Play.RIGHT, 8, 6);
        LifeTest.walk(Play.DOWN, 8, 8);     // the hub's message tile: its message
        message(85);
        PlayTest.dismissMessages();
        LifeTest.walk(Play.UP, 8, 7);       // and play goes on
        LifeTest.typeCode("5433");      // the code's own: maximum energy at its peak
        LifeTest.typeCode("9991");      // the code's own: energy full, so level 1's monsters cannot kill the hero
        LifeTest.jumpTo(1);     // the code's level jump: level 1, on its start (2,9)
        LifeTest.walk(Play.RIGHT, 3, 9);
        LifeTest.walk(Play.DOWN, 3, 10);
        LifeTest.walk(Play.RIGHT, 6, 10);   // the gem
        message(78);
        assertEquals(64, BoardLogic.getTile(6, 10));
        PlayTest.dismissMessages();
        // The key stays held until the sign's message appears. It is released right after, so the
        // hero takes no steps past the sign.
        Main.canvas.keyPressed(Play.RIGHT); // through the water to the sign
        message(60);
        Main.canvas.keyReleased(Play.RIGHT);
        PlayTest.dismissMessages();
        PlayTest.hold(Play.RIGHT, 400);     // on to the relic: it freezes the hero
        message(74);
        assertEquals(0, Main.player.state);
        assertFalse(Main.mapLoaded);
        Play.key(Play.FIRE);
        Play.key(Play.FIRE);                // the box takes FIRE once its text is out
        assertTrue("the relic is awarded", Play.waitFor(() -> Main.hasFlag(1), 15000));
        message(72);        // the first relic: pushing
        assertTrue(Main.mapLoaded);
        PlayTest.dismissMessages();
        assertEquals(1, Main.player.state);
    }

    /**
     * Runs after a_ because of the name ordering, and starts no new game. It needs a_'s state: the
     * gem taken at (6,10) and relic flag 1 set, the single relic that level 2's message 81 counts.
     */
    @Test
    public void b_padsExitsAndTheReturnPadLeadOnAndTheHeroArrivesOnTheMatchingOne() throws Exception {
        LifeTest.jumpTo(0);     // the code's level jump: the hub, on its start (5,5)
        PlayTest.dismissMessages();
        LifeTest.walk(Play.UP, 5, 2);
        LifeTest.walk(Play.LEFT, 2, 2);     // hub pad 0 leads to level 1
        // Screen 21 is level loading and 24 is play. Loading gets up to 20 s.
        assertTrue(Play.waitScreen(21, 5000));
        assertTrue(Play.waitScreen(24, 20000));
        assertEquals(1, Main.currentLevel);
        assertEquals("1,8", Main.player.tileX + "," + Main.player.tileY);   // on the return pad
        assertTrue(Play.waitFor(() -> Main.player.state == 1, 5000));
        assertEquals(64, BoardLogic.getTile(6, 10));    // the gem stays taken
        LifeTest.walk(Play.RIGHT, 3, 8);
        LifeTest.walk(Play.DOWN, 3, 10);
        LifeTest.walk(Play.RIGHT, 8, 10);
        // DOWN is held until level loading (screen 21) starts and is released only after that. The
        // step onto the exit completes, and no step carries over into level 2.
        Main.canvas.keyPressed(Play.DOWN);  // exit 0 leads to level 2
        assertTrue(Play.waitScreen(21, 5000));
        Main.canvas.keyReleased(Play.DOWN);
        assertEquals(2, Main.currentLevel);
        message(81);        // enough relics for the final level
        assertEquals("1,13", Main.player.tileX + "," + Main.player.tileY);  // on its exit 0, which leads to level 1
        PlayTest.dismissMessages();
        assertTrue("walks in", Play.waitFor(() -> Main.player.state == 1 && Main.player.tileY == 12, 5000));
        LifeTest.walk(Play.UP, 1, 3);       // the return pad leads to the hub
        assertTrue(Play.waitScreen(21, 5000));
        assertTrue(Play.waitScreen(24, 20000));
        assertEquals(0, Main.currentLevel);
        assertEquals("7,2", Main.player.tileX + "," + Main.player.tileY);   // on pad 1, level 2's
        assertTrue(Play.waitFor(() -> Main.player.state == 1, 5000));
        LifeTest.walk(Play.LEFT, 2, 2);
        // Walking onto pad 0 again changes level, and a level change saves. That save is the
        // checkpoint the Continue below restores.
        assertTrue(Play.waitFor(() -> Main.currentLevel == 1 && Main.player.state == 1, 20000));
        Play.key(Play.SOFT_LEFT);           // leave for the menu, then continue from the checkpoint taken in level 1
        assertTrue(Play.waitScreen(9, 3000));
        Play.key(Play.FIRE);
        assertTrue(Play.waitScreen(1, 3000));
        MenuTest.select("Continue");
        assertTrue(Play.waitFor(() -> Main.currentLevel == 1 && Main.currentScreen() == 24, 20000));
        // Continue puts the hero on the level's start, not on the return pad at (1,8) where the
        // pad brought him.
        assertEquals("2,9", Main.player.tileX + "," + Main.player.tileY);   // on its start
    }
}
