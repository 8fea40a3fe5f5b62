/*
 * Starts a new game on the hub and checks the hero's cell and movement. The helpers newGame,
 * dismissMessages and hold also serve the other test classes, and the second test plays on in the
 * game the first one starts.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game reaches play on the hub, and the hero walks on floor but not up a height step. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    static void hold(int key, long millis) throws InterruptedException {
        Main.canvas.keyPressed(key);
        Thread.sleep(millis);
        Main.canvas.keyReleased(key);
        Thread.sleep(200);
    }

    /** Dismisses message boxes until play goes on. */
    static void dismissMessages() throws Exception {
        // Message boxes show as screen 27 and then 28, and waiting for 28 before FIRE sends the
        // key to the box in that state. The cap of 20 stops an endless chain of boxes.
        for (int i = 0; i < 20 && Play.waitFor(() -> Main.currentScreen() == 27 || Main.currentScreen() == 28, 2500); i++) {
            Play.waitScreen(28, 1000);
            Play.key(Play.FIRE);
        }
        assertTrue(Play.waitScreen(24, 2000));
    }

    static void newGame() throws Exception {
        Play.toMainMenu();
        MenuTest.select("New game");
        if (Play.waitScreen(38, 1000)) {
            Play.key(Play.SOFT_LEFT);
        }
        assertTrue(Play.waitScreen(24, 20000));
        dismissMessages();
    }

    @Test
    public void a_newGameReachesPlayOnTheHubStart() throws Exception {
        newGame();
        assertEquals(0, Main.currentLevel);
        assertEquals(5, Main.player.tileX);
        assertEquals(5, Main.player.tileY);
    }

    @Test
    public void b_heroWalksOnFloorButNotUpAStep() throws Exception {
        hold(Play.RIGHT, 700);
        int x = Main.player.tileX;
        assertTrue("moved right to " + x, x > 5 && x < 9);
        // From row 5, 2.5 s of UP moves the hero only to row 4 and keeps its column, so the cell
        // beyond stops it.
        hold(Play.UP, 2500);
        assertEquals(x, Main.player.tileX);
        assertEquals(4, Main.player.tileY);
    }
}
