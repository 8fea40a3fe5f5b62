import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Crystals spawn monsters that die on touching the hero; the boss snake crawls, hurts and splits when shot. */
public class EnemyTest {

    static List<Unit> units(int subtype) {
        List<Unit> found = new ArrayList<>();
        // Only the chain of active objects from Main.getHead is walked, so the list keeps chain
        // order and leaves out inactive units.
        for (WorldObject o = Main.getHead(); o != null; o = o.findNextActive()) {
            if (o instanceof Unit && o.subtype == subtype) {
                found.add((Unit) o);
            }
        }
        return found;
    }

    @Test
    public void snakeSplitsWhenShotAndHurtsAndMonstersSpawnAndDieOnContact() throws Exception {
        PlayTest.newGame();
        LifeTest.typeCode("8881");      // the code's own: every relic, to enter the final level
        LifeTest.typeCode("9001");      // the code's own: power 1, shots
        LifeTest.jumpTo(2);
        PlayTest.dismissMessages();
        LifeTest.walk(Play.DOWN, 2, 7);
        LifeTest.walk(Play.RIGHT, 6, 7);    // the trigger at the room's door lets the boss snake out of its lair
        PlayTest.dismissMessages();
        // The snake must be one piece of length 50 before shooting, so the split can be measured
        // against 50.
        assertTrue("the snake crawls out to its full length", Play.waitFor(() -> units(1).size() == 1 && units(1).get(0).pathLength == 50, 30000));
        assertEquals(7500, Main.life);
        // At most ten shots, 500 ms apart, stopping as soon as a second subtype-1 unit exists.
        for (int i = 0; i < 10 && units(1).size() < 2; i++) {
            Play.key(Play.FIRE);        // shoot right, into the room
            Thread.sleep(500);
        }
        List<Unit> pieces = units(1);
        assertEquals("split in two", 2, pieces.size());
        // The shot takes length away: the two pieces together are shorter than the whole.
        assertTrue(pieces.get(0).pathLength + pieces.get(1).pathLength < 50);
        assertTrue("pieces shorter than three die", pieces.get(0).pathLength >= 3 && pieces.get(1).pathLength >= 3);
        // Pressed directly rather than through Play.key, so the hero keeps pushing into the snake
        // until energy drops.
        Main.canvas.keyPressed(Play.RIGHT);
        assertTrue("touching the snake hurts", Play.waitFor(() -> Main.life < 7500, 10000));
        Main.canvas.keyReleased(Play.RIGHT);

        LifeTest.typeCode("9991");      // the code's own: energy refilled
        LifeTest.jumpTo(1);     // level 1: crystals 10 and 15, each makes one monster at load
        assertEquals(7500, Main.life);
        assertEquals("one monster per crystal", 2, Unit.activeCount);
        // get(0) throws if no unit of subtype 2 or 3 is active.
        Unit monster = units(2).get(0), other = units(3).get(0);
        assertEquals("none spawned later yet", 0, Unit.highlightCount);
        assertTrue("it hits the hero", Play.waitFor(() -> Main.life < 7500, 20000));
        // It is enough that one of the two has died.
        assertFalse("and dies", monster.active && other.active);
        assertTrue("crystals on screen spawn more, within the limits", Play.waitFor(() -> {
            // The limits are asserted on every poll, not only once a spawn is seen.
            assertTrue(Unit.highlightCount <= 3 && Unit.activeCount <= 7);
            return Unit.highlightCount > 0;
        }, 40000));     // a visible crystal with no creature beside it spawns at even odds every 5 s
    }
}
