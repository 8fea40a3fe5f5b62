import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Energy, death and continue; the final level and the win. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifeTest {

    /** Types a debug code as the phone's keys: '*', the digits, '#'. */
    static void typeCode(String digits) throws InterruptedException {
        Play.key('*');
        for (char c : digits.toCharArray()) {
            Play.key(c);
        }
        Play.key('#');
    }

    /** The code's level jump, typed on the play screen: play goes on in that level. */
    static void jumpTo(int level) throws InterruptedException {
        // A level is one digit here: 2 gives *58502#. Both the level number and screen 24 must
        // hold before the wait ends.
        typeCode("5850" + level);
        assertTrue(Play.waitFor(() -> Main.currentLevel == level && Main.currentScreen() == 24, 20000));
    }

    @Test
    public void a_hitsCostEnergyAndAtZeroContinueResumesInTheHub() throws Exception {
        PlayTest.newGame();
        jumpTo(1);      // the code's level jump: level 1, where a crystal's monster chases the hero
        assertEquals(7500, Main.life);
        assertTrue("a monster hits the hero", Play.waitFor(() -> Main.life < 7500, 20000));
        // One hit costs exactly 3000 of the 7500.
        assertEquals(7500 - 3000, Main.life);
        // lastHitTick is -1 whenever the bar is not blinking.
        assertNotEquals("the bar blinks", -1, Main.lastHitTick);
        assertTrue("and stops blinking", Play.waitFor(() -> Main.lastHitTick == -1, 3000));

        typeCode("7979");       // the code's own: energy to zero
        // After energy reaches zero, screens 31, 30 and 18 follow in that order, each wait with
        // its own limit.
        assertTrue(Play.waitScreen(31, 3000));
        assertFalse("the hero is gone", Main.player.active);
        assertTrue(Play.waitScreen(30, 5000));
        assertTrue(Play.waitScreen(18, 5000));
        // Screen 18 asks with string 17; Yes on the left soft key continues through screen 21 back
        // to play.
        assertTrue(Play.waitFor(() -> Main.getString(17).equals(Main.instance.screenText()), 3000));
        assertTrue(Play.waitFor(() -> "Yes".equals(Main.leftSoftLabel()), 3000));
        Play.key(Play.SOFT_LEFT);
        assertTrue(Play.waitScreen(21, 3000));
        assertTrue(Play.waitScreen(24, 20000));
        // Continue puts the hero in the hub, level 0, at half of 7500, that is 3750.
        assertEquals(0, Main.currentLevel);
        assertTrue(Main.player.active);
        assertEquals(-1, Main.prevHead);
        assertEquals(7500, Main.maxLife);
        assertEquals(7500 / 2, Main.life);
        PlayTest.dismissMessages();
        int x = Main.player.tileX;
        PlayTest.hold(Play.RIGHT, 500);
        assertTrue("the hero walks again", Main.player.tileX > x);

        typeCode("5433");       // the code's own: maximum energy at its peak, where energy refills by itself
        assertEquals(29700, Main.maxLife);
        int low = Main.life;
        // At least 900 must be refilled within 3 s.
        assertTrue("energy refills", Play.waitFor(() -> Main.life >= low + 900, 3000));
    }

    @Test
    public void b_finalLevelWithTheRelicsIsWonBySealingTheCrystal() throws Exception {
        // Run alone, the test starts its own game; run after a_, it plays on in the same MIDlet.
        if (Main.instance == null) {
            PlayTest.newGame();
        }
        assertTrue(Play.waitScreen(24, 20000));
        PlayTest.dismissMessages();
        typeCode("8881");       // the code's own: every relic
        Main.mapLoaded = true;  // what the first relic's award does (awardItem); the debug code leaves it out
        jumpTo(2);      // the code's level jump: level 2
        // The level's message box, screen 27 or 28, comes up at once; message 81 is the one shown
        // with the relics.
        assertTrue(Play.waitFor(() -> Main.currentScreen() == 27 || Main.currentScreen() == 28, 5000));
        assertEquals(81, Main.messageIdA);
        PlayTest.dismissMessages();
        walk(Play.DOWN, 2, 6);
        walk(Play.RIGHT, 4, 6);
        walk(Play.UP, 4, 5);        // up the slope onto the terrace
        walk(Play.RIGHT, 5, 5);
        walk(Play.UP, 5, 4);
        Play.key(Play.LEFT);        // face the block, the crystal beyond it
        // selectedCell holds the column in the high 32 bits and the row in the low ones: (4,4)
        // here.
        assertEquals((4L << 32) | 4, Main.selectedCell);
        assertEquals(9, BoardLogic.getTile(13, 11));
        Play.key(Play.FIRE);        // push: the block seals crystal 47, no creature is left
        assertTrue(Play.waitScreen(28, 5000));
        assertEquals(75, Main.messageIdA);
        assertTrue(Main.alive);
        assertEquals(65, BoardLogic.getTile(3, 4));
        assertEquals(0, BoardLogic.getTile(13, 11));
        assertEquals(0, BoardLogic.getTile(13, 12));
        assertEquals(1, Main.getTile(13, 11));
        String[] endingText = new String[1];
        // These screens must come in this order, each within 6 s; FIRE is pressed on 28, 51 and 52
        // to move them on.
        for (int screen : new int[] {49, 50, 51, 52, 1}) {
            assertTrue("screen " + screen, Play.waitFor(() -> {
                // The text is taken the first time 51 shows, before FIRE moves past it.
                if (Main.currentScreen() == 51 && endingText[0] == null) {
                    endingText[0] = Main.instance.screenText();
                }
                if (Main.currentScreen() == 28 || Main.currentScreen() == 51 || Main.currentScreen() == 52) {
                    try {
                        Play.key(Play.FIRE);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return Main.currentScreen() == screen;
            }, 6000));
        }
        // The ending text is string 84 with {0} replaced by Main.requiredItems.
        assertEquals(Main.getString(84).replace("{0}", "" + Main.requiredItems), endingText[0]);
        assertFalse(Main.alive);
    }

    @Test
    public void c_afterDeathNoGoesBackToTheMainMenu() throws Exception {
        // Run alone, the test starts the MIDlet; otherwise b_ has left it on the main menu.
        if (Main.instance == null) {
            Play.toMainMenu();
        }
        assertTrue(Play.waitScreen(1, 5000));
        MenuTest.select("New game");
        if (Play.waitScreen(38, 1000)) {
            Play.key(Play.SOFT_LEFT);
        }
        assertTrue(Play.waitScreen(24, 20000));
        PlayTest.dismissMessages();
        typeCode("7979");       // the code's own: energy to zero
        assertTrue(Play.waitScreen(18, 10000));
        // No is the right soft key of screen 18; it leads back to the main menu instead of
        // continuing.
        assertTrue(Play.waitFor(() -> "No".equals(Main.rightSoftLabel()), 3000));
        Play.key(Play.SOFT_RIGHT);
        assertTrue(Play.waitScreen(1, 5000));
    }

    @Test
    public void d_finalLevelWithoutTheRelicsWalksTheHeroOut() throws Exception {
        if (Main.instance == null) {
            Play.toMainMenu();
        }
        assertTrue(Play.waitScreen(1, 5000));
        MenuTest.select("New game");
        if (Play.waitScreen(38, 1000)) {
            Play.key(Play.SOFT_LEFT);
        }
        assertTrue(Play.waitScreen(24, 20000));
        PlayTest.dismissMessages();
        assertEquals(0, Main.collectedItems);
        jumpTo(2);      // the code's level jump: level 2, the final level
        assertTrue(Play.waitFor(() -> Main.currentScreen() == 27 || Main.currentScreen() == 28, 5000));
        // Without relics the level opens with message 79, not 81 as in b_, and the hero in state
        // 47.
        assertEquals(79, Main.messageIdA);
        assertEquals(47, Main.player.state);
        // The level jump starts the hero on the level's start point; a hub pad brings it onto the
        // return pad (1,3), whose column leads south to the exit. Play waits behind the message: put it there.
        Main.player.updatePosition(Main.cellCenter(1, 3));
        assertEquals("1,3", Main.player.tileX + "," + Main.player.tileY);
        PlayTest.dismissMessages();
        assertTrue("the hero walks south onto the exit", Play.waitFor(() -> Main.player.tileX == 1 && Main.player.tileY == 13, 10000));
        assertTrue("and out to level 1", Play.waitFor(() -> Main.currentLevel == 1 && Main.currentScreen() == 21, 10000));
    }

    /** Holds a direction until the hero's cell is (x, y). */
    static void walk(int key, int x, int y) throws InterruptedException {
        // The key is held until the cell is reached or 4 s pass; the wait's result is ignored, and
        // the assert below reports the cell actually reached.
        Main.canvas.keyPressed(key);
        Play.waitFor(() -> Main.player.tileX == x && Main.player.tileY == y, 4000);
        Main.canvas.keyReleased(key);
        // 200 ms after the release before the cell is checked.
        Thread.sleep(200);
        assertEquals(x + "," + y, Main.player.tileX + "," + Main.player.tileY);
    }
}
