/*
 * Both tests reach level 1 through toLevel1, which reuses a running MIDlet and raises maximum
 * energy to its peak. They then walk the hero cell by cell with LifeTest.walk and act with FIRE.
 * The tests run in name order, and the second jumps to level 1 again, so it also begins at the
 * level's start.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8 and 9 on level 1: a pushed block fills water; shots, the orb's power, melee and the shrine's power picker. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushFightTest {

    /** Level 1 from its start (2,9), energy at its peak so that the crystals' monsters do no lasting harm. */
    static void toLevel1() throws Exception {
        if (Main.instance == null) {
            PlayTest.newGame();
        }
        LifeTest.jumpTo(1);
        PlayTest.dismissMessages();
        LifeTest.typeCode("5433");
    }

    @Test
    public void a_aPushedBlockFillsWaterAndCrushesAMonster() throws Exception {
        toLevel1();
        Main.mapLoaded = true;      // what the first relic's award does (awardItem)
        assertEquals(1, Main.activeCharacter);   // power 1 walks on water
        LifeTest.walk(Play.UP, 2, 7);
        LifeTest.walk(Play.RIGHT, 9, 7);
        LifeTest.walk(Play.DOWN, 9, 8);
        LifeTest.walk(Play.RIGHT, 12, 8);
        LifeTest.walk(Play.DOWN, 12, 10);
        LifeTest.walk(Play.RIGHT, 13, 10);
        PlayTest.hold(Play.RIGHT, 300);     // the sign at (14,10) tells its message
        PlayTest.dismissMessages();
        LifeTest.walk(Play.RIGHT, 14, 10);
        LifeTest.walk(Play.UP, 14, 9);
        Play.key(Play.LEFT);                // face the block (13,9), the water (12,9) beyond it
        // selectedCell packs the faced cell's x in the high 32 bits and its y in the low ones, so
        // (13 << 32) | 9 is cell (13,9).
        assertEquals((13L << 32) | 9, Main.selectedCell);
        // A monster is put on the water cell where the block will land.
        Unit monster = Unit.placeAtTile((byte) 2, 12, 9, true);
        Play.key(Play.FIRE);
        assertEquals("the block fills the water", 12, Main.getTile(12, 9));
        assertEquals(1, Main.getTile(13, 9));
        assertFalse("and crushes the monster", monster.active);
    }

    @Test
    public void b_shotsOrbMeleeAndThePowerPicker() throws Exception {
        toLevel1();
        LifeTest.walk(Play.UP, 2, 7);
        Play.key(Play.RIGHT);
        int most = 0, shots = 0;
        // Each step lasts 50 ms: FIRE goes down at steps 0, 5, 10 and up at steps 2, 7, 12, which
        // is one press every 250 ms. shots adds only the rises of projectileCount between steps,
        // and most keeps the largest count seen.
        for (int i = 0, last = 0; i < 60; i++) {   // FIRE pressed every 250 ms; a shot leaves every 500 ms
            if (i % 5 == 0) {
                Main.canvas.keyPressed(Play.FIRE);
            } else if (i % 5 == 2) {
                Main.canvas.keyReleased(Play.FIRE);
            }
            Thread.sleep(50);
            shots += Math.max(0, Projectile.projectileCount - last);
            last = Projectile.projectileCount;
            most = Math.max(most, last);
        }
        assertTrue("power 1 shoots, again and again: " + shots, shots >= 3);
        assertTrue("at most three at once: " + most, most <= 3);

        LifeTest.walk(Play.RIGHT, 6, 7);
        LifeTest.walk(Play.DOWN, 6, 8);
        PlayTest.hold(Play.RIGHT, 300);     // beside the orb of power 0 on its pedestal (7,8)
        Play.key(Play.FIRE);
        // The orb gives power 0: unlockedCharacters becomes 3 and power 0 is taken up at once.
        assertTrue(Play.waitFor(() -> Main.unlockedCharacters == 3 && Main.activeCharacter == 0, 5000));
        assertEquals(0, BoardLogic.getTile(7, 8));
        PlayTest.dismissMessages();

        LifeTest.walk(Play.UP, 6, 7);
        LifeTest.walk(Play.RIGHT, 11, 7);
        assertEquals(26, Main.getTile(12, 7));
        Play.key(Play.FIRE);
        assertEquals("the boulder one level up is smashed", 1, Main.getTile(12, 7));
        Thread.sleep(500);
        // A monster placed on the smashed cell in front takes the next FIRE's melee.
        Unit monster = Unit.placeAtTile((byte) 2, 12, 7, true);
        Play.key(Play.FIRE);
        assertFalse("melee kills the monster in front", monster.active);

        LifeTest.walk(Play.LEFT, 2, 7);
        LifeTest.walk(Play.DOWN, 2, 10);    // the shrine
        for (int i = 0; i < 5 && Play.waitScreen(28, 2000); i++) {
            Play.key(Play.FIRE);
        }
        assertTrue(Play.waitScreen(26, 5000));
        Play.key(Play.RIGHT);
        // From power 0, RIGHT gives 1 and a second RIGHT wraps to 0; LEFT then goes back to 1,
        // which FIRE picks.
        assertEquals(1, Main.selectedCharacter);
        Play.key(Play.RIGHT);
        assertEquals("only owned powers", 0, Main.selectedCharacter);
        Play.key(Play.LEFT);
        Play.key(Play.FIRE);
        assertTrue(Play.waitScreen(24, 2000));
        assertTrue(Play.waitFor(() -> Main.activeCharacter == 1 && Main.player.state == 1, 5000));

        // Stepping off the shrine and back onto it opens the picker again.
        LifeTest.walk(Play.UP, 2, 9);
        LifeTest.walk(Play.DOWN, 2, 10);
        assertTrue(Play.waitScreen(26, 5000));
        Play.key(Play.RIGHT);
        // Cancelling after moving the choice keeps power 1.
        Play.key(Play.SOFT_RIGHT);          // cancel
        assertTrue(Play.waitScreen(24, 2000));
        assertTrue(Play.waitFor(() -> Main.player.state == 1, 2000));
        assertEquals(1, Main.activeCharacter);
    }
}
