import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A game is played and saved to the record store on travel. SaveBTest, run next in
 * another JVM, continues it and quits; SaveCTest continues from there. All three keep their record stores
 * in files (--rms file) under user.home.
 */
public class SaveATest {

    /** Starts the MIDlet with its record stores in files, then as Play.start does. */
    static void start() throws Exception {
        if (Main.instance == null) {
            // --rms file keeps the stores in files, so SaveBTest in a new JVM reads what this JVM
            // wrote; Play.start then finds the MIDlet running and does not launch it again.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "Main"});
        }
        Play.start();
    }

    @Test
    public void progressIsSavedOnTravel() throws Exception {
        start();
        Play.toMainMenu();
        // Sound is turned off only if on; SaveBTest checks it is off after the restart.
        if (Main.isSoundEnabled()) {
            MenuTest.select(Main.getString(49));    // sound off: the record keeps the setting
        }
        assertFalse(Main.isSoundEnabled());
        MenuTest.select("New game");
        if (Play.waitScreen(38, 1000)) {
            Play.key(Play.SOFT_LEFT);
        }
        assertTrue(Play.waitScreen(24, 20000));
        PlayTest.dismissMessages();
        // The gem's tile is 11 until taken and 64 after; SaveCTest checks it stays 64.
        assertEquals(11, BoardLogic.getTile(5, 8));
        LifeTest.walk(Play.DOWN, 5, 8);             // take the hub's gem
        PlayTest.dismissMessages();
        assertEquals(64, BoardLogic.getTile(5, 8));
        assertTrue(Main.hasTutorial);               // the gem's message shows once a game
        LifeTest.typeCode("6666");                  // the code's own: power 2, every relic, energy 29400 (of 29400)
        assertEquals(2, Main.activeCharacter);
        assertEquals(6, Main.unlockedCharacters);
        assertEquals(0x7fffffff, Main.collectedItems);
        assertEquals(29400, Main.maxLife);
        assertEquals(29400, Main.life);
        Main.mapLoaded = true;                      // what the first relic's award does (awardItem); the debug code leaves it out
        LifeTest.walk(Play.LEFT, 5, 8);             // the code's 6s are also the RIGHT key: back to the gem's column
        LifeTest.walk(Play.UP, 5, 2);
        LifeTest.walk(Play.LEFT, 2, 2);             // hub pad 0 leads to level 1: travel, so the saving screen
        // Travel shows screen 19, then 21, then play on 24, in that order.
        assertTrue(Play.waitScreen(19, 5000));
        assertTrue(Play.waitScreen(21, 5000));
        assertTrue(Play.waitScreen(24, 20000));
        assertEquals(1, Main.currentLevel);
    }
}
