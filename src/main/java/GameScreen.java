import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas bootstrap: creates a GameCanvas, forwards input and
 * show/hide events to Main, and triggers a render frame through the
 * canvas's Graphics.
 */
public final class GameScreen extends GameCanvas {
    private final Main game;
    private Graphics buffer;

    /**
     * The argument false keeps key events delivered to keyPressed and keyReleased rather than
     * suppressed.
     */
    public GameScreen(Main game) {
        super(false);
        this.game = game;
        setFullScreenMode(true);
        buffer = getGraphics();
    }

    public final void showNotify() {
        Main.startGameLoop();
    }

    public final void hideNotify() {
        Main.stopGameLoop();
    }

    public final void keyPressed(int keyCode) {
        Main.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        Main.releaseKey(keyCode);
    }

    public final void renderFrame() {
        // The Graphics object is fetched again if the constructor could not obtain one.
        if (buffer == null) {
            buffer = getGraphics();
        }
        game.paint(buffer, getWidth(), getHeight());
        // Drawing goes to the off-screen buffer and only becomes visible after this flush.
        flushGraphics();
    }
}
