/*
 * Each test presses keys through Play and checks screens, labels and settings through Main. The
 * tests run in name order on one shared MIDlet: only the first reaches the main menu itself, and
 * every later one expects to start on screen 1, where the previous one ended. The last test quits
 * and reads the record store.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu, help, text pages, sound, pause and quit, driven by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Presses DOWN at most ten times until the highlighted item's label matches. A label that is
     * never reached fails the assertion below instead of looping, and FIRE then runs the item.
     */
    static void select(String label) throws Exception {
        for (int i = 0; i < 10 && !label.equals(Main.itemLabel(Main.storedSelection())); i++) {
            Play.key(Play.DOWN);
        }
        assertEquals(label, Main.itemLabel(Main.storedSelection()));
        Play.key(Play.FIRE);
    }

    @Test
    public void a_mainMenuMovesRunsAndGoesBack() throws Exception {
        Play.toMainMenu();
        assertEquals(0, Main.storedSelection());
        Play.key(Play.DOWN);
        assertEquals(1, Main.storedSelection());
        Play.key(Play.UP);
        Play.key(Play.UP);
        // Two UPs from item 1 pass item 0 and wrap to the last item.
        assertEquals(Main.getMenuSize() - 1, Main.storedSelection());
        select("Help");
        assertTrue(Play.waitScreen(11, 2000));
        Play.key(Play.SOFT_RIGHT);
        assertTrue(Play.waitScreen(1, 2000));
        // SOFT_RIGHT on the main menu opens screen 39, the screen that Quit also opens, and
        // SOFT_RIGHT there returns.
        Play.key(Play.SOFT_RIGHT);
        assertTrue(Play.waitScreen(39, 2000));
        Play.key(Play.SOFT_RIGHT);
        assertTrue(Play.waitScreen(1, 2000));
    }

    @Test
    public void b_helpTopicPagesThroughItsText() throws Exception {
        select("Help");
        assertTrue(Play.waitScreen(11, 2000));
        assertEquals(5, Main.itemCount());
        Play.key(Play.DOWN);
        // DOWN then FIRE opens the second of the five topics, whose text is string 51.
        Play.key(Play.FIRE);
        assertTrue(Play.waitScreen(14, 2000));
        assertTrue(Play.waitFor(() -> Main.getString(51).equals(Main.instance.screenText()), 3000));
        assertTrue(Play.waitFor(() -> "More".equals(Main.leftSoftLabel()), 3000));
        // Each FIRE turns a page while the left label reads More; the cap of 20 stops a label that
        // never changes from hanging the test.
        for (int page = 0; page < 20 && "More".equals(Main.leftSoftLabel()); page++) {
            Play.key(Play.FIRE);
        }
        assertNull(Main.leftSoftLabel());
        assertEquals(14, Main.currentScreen());
        Play.key(Play.SOFT_RIGHT);
        assertTrue(Play.waitScreen(11, 2000));
        // Back on the topic list, the topic that was opened stays selected.
        assertEquals(1, Main.specialSelection);
        Play.key(Play.SOFT_RIGHT);
        assertTrue(Play.waitScreen(1, 2000));
    }

    @Test
    public void c_textLinesKeepWholeWordsAndLastFields() {
        assertEquals("b", Main.splitField("a,b", 1, ','));
        for (int width = 1; width < 120; width++) {
            int count = Main.measureLine(Main.byteToIndex((byte) 1), width, "aaaa   bbbb", 0);
            // The second word starts at index 7, so a measured count of 8 would leave bbb and
            // split the word; no width from 1 to 119 may do that.
            assertNotEquals("width " + width, "bbb", "aaaa   bbbb".substring(count));
        }
    }

    @Test
    public void c_textPageAndTwoChoicePage() throws Exception {
        select("About");
        assertTrue(Play.waitScreen(12, 2000));
        assertTrue(Play.waitFor(() -> Main.getString(55).equals(Main.instance.screenText()), 3000));
        Play.key(Play.SOFT_RIGHT);
        assertTrue(Play.waitScreen(1, 2000));
        select("Quit");
        assertTrue(Play.waitScreen(39, 2000));
        assertTrue(Play.waitFor(() -> Main.getString(18).equals(Main.instance.screenText()), 3000));
        assertTrue(Play.waitFor(() -> "Yes".equals(Main.leftSoftLabel()), 3000));
        assertTrue(Play.waitFor(() -> "No".equals(Main.rightSoftLabel()), 3000));
        Play.key(Play.SOFT_RIGHT);
        assertTrue(Play.waitScreen(1, 2000));
    }

    @Test
    public void d_soundEntryTogglesAndRelabels() throws Exception {
        boolean on = Main.isSoundEnabled();
        select(Main.getString(49));
        assertEquals(!on, Main.isSoundEnabled());
        // The variable on holds the state before the toggle, so sound that was on is now off and
        // shows string 2 after string 0 and a space.
        assertEquals(Main.getString(0) + " " + Main.getString(on ? 2 : 1), Main.describeSound());
        assertEquals(1, Main.currentScreen());
    }

    @Test
    public void e_pauseShowsTheBarAndLeftSoftResumes() throws Exception {
        Main.instance.pauseApp();
        assertTrue(Main.isPaused());
        Play.key(Play.DOWN);
        assertTrue(Main.isPaused());
        Play.key(Play.SOFT_LEFT);
        assertFalse(Main.isPaused());
        assertEquals(1, Main.currentScreen());
    }

    @Test
    public void f_quitAsksThenEndsAndKeepsTheSoundSetting() throws Exception {
        boolean on = Main.isSoundEnabled();
        select("Quit");
        assertTrue(Play.waitScreen(39, 2000));
        Play.key(Play.SOFT_LEFT);
        assertTrue(Play.waitScreen(53, 2000));
        assertTrue(Play.waitFor(() -> savedRecord() != null, 5000));
        // The record's first byte holds the sound setting, 1 for on.
        assertEquals(on ? 1 : 0, savedRecord()[0]);
    }

    /** The save record as the record store holds it, or null while there is none. */
    static byte[] savedRecord() {
        try {
            // With false, the open fails when the store is absent instead of creating it; that
            // failure and any other, such as no record 1, give null.
            return RecordStore.openRecordStore("save", false).getRecord(1);
        } catch (Exception e) {
            return null;
        }
    }
}
