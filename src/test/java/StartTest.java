import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: start, language menu, logos, loading, main menu. */
public class StartTest {

    @Test
    public void languageChosenByKeyReachesTheMainMenu() throws Exception {
        Play.start();
        assertSame(Main.canvas, Main.display.getCurrent());
        Play.toMainMenu();
        assertEquals(1, Main.currentScreen());
        assertEquals("en", Main.instance.appName);
        assertEquals("New game", Main.menuLabel(0));
        assertEquals("Select", Main.leftSoftLabel());
        assertEquals("Exit", Main.rightSoftLabel());
        assertTrue(Main.getMenuSize() >= 6);
    }
}
