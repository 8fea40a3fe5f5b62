/*
 * Starts the MIDlet and checks that its canvas is the current display. It then goes through the
 * language choice to the main menu and checks the language, the first item, the soft labels and
 * the menu size.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start, language menu, logos, loading, main menu. */
public class StartTest {

    @Test
    public void languageChosenByKeyReachesTheMainMenu() throws Exception {
        Play.start();
        assertSame(Main.canvas, Main.display.getCurrent());
        Play.toMainMenu();
        assertEquals(1, Main.currentScreen());
        assertEquals("en", Main.instance.languageCode);
        assertTrue(Play.waitFor(() -> "New game".equals(Main.menuLabel(0)), 3000));
        assertTrue(Play.waitFor(() -> "Select".equals(Main.leftSoftLabel()), 3000));
        assertTrue(Play.waitFor(() -> "Exit".equals(Main.rightSoftLabel()), 3000));
        assertTrue(Play.waitFor(() -> Main.getMenuSize() >= 6, 3000));
    }
}
