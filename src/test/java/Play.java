import java.util.function.BooleanSupplier;

/** Drives the MIDlet as MicroEmulator hosts it: started by the headless launcher, keys sent to its canvas. */
final class Play {
    /**
     * Non-character keys have negative codes; characters are sent as their own char value.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -202, SOFT_RIGHT = -203;

    static void start() throws Exception {
        if (Main.instance == null) {
            // The MIDlet is launched once per JVM: a non-null Main.instance means it already runs.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Main"});
        }
        // The wait's result is ignored: start returns after 5 s even if the canvas never shows.
        waitFor(() -> Main.canvas != null && Main.display.getCurrent() == Main.canvas, 5000);
    }

    static void key(int code) throws InterruptedException {
        Main.canvas.keyPressed(code);
        // 80 ms held and 150 ms after the release, about 230 ms a key, so each press is handled
        // before the next.
        Thread.sleep(80);
        Main.canvas.keyReleased(code);
        Thread.sleep(150);
    }

    static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before any sleep, so one already met returns true at once; false
        // comes only after the deadline, polling every 50 ms.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    static boolean waitScreen(int screen, long millis) throws InterruptedException {
        return waitFor(() -> Main.currentScreen() == screen, millis);
    }

    /** Starts the MIDlet, picks the language with FIRE and answers the first start's sound question. */
    static void toMainMenu() throws Exception {
        start();
        waitFor(() -> Main.instance.languageMenuShown, 5000);
        // FIRE sent before the loader waits for the choice would be lost.
        Thread.sleep(500);   // the loader thread starts waiting for the choice just after the menu shows
        key(FIRE);
        // Screen 10 is the first start's sound question; SOFT_LEFT answers it.
        waitFor(() -> Main.currentScreen() == 10 || Main.currentScreen() == 1, 20000);
        if (Main.currentScreen() == 10) {
            key(SOFT_LEFT);
        }
        waitScreen(1, 5000);
    }
}
