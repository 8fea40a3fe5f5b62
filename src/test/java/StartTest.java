import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.Test;

/** Starts the MIDlet the way the README runs it, through MicroEmulator's headless launcher. */
public class StartTest {

    static void launch() throws Exception {
        if (Main.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Main"});
        }
        for (int i = 0; i < 100 && (Main.canvas == null || Display.getDisplay(Main.instance).getCurrent() != Main.canvas); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void startAppSetsDisplayAndCanvas() throws Exception {
        launch();
        assertNotNull(Main.instance);
        assertNotNull(Main.display);
        assertSame(Main.canvas, Display.getDisplay(Main.instance).getCurrent());
    }
}
