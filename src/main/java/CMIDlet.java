import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: the splash canvas first, which hands over to the game canvas.
public class CMIDlet extends MIDlet {
    /**
     * Set on construction, giving static access to the running MIDlet.
     */
    static CMIDlet instance;
    GameCanvas splash;
    GameCanvas game;

    public CMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after pauseApp; the canvases already exist then
        if (game != null) {
            Display.getDisplay(this).setCurrent(game);
            return;
        }
        // The splash is made once, even if startApp runs again before the game exists.
        if (splash == null) {
            splash = new GameCanvas(this);
            splash.start();
        }
    }

    protected void pauseApp() {
        GameCanvas.stopSound();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopSound();
    }

    /**
     * This must run before startGame, which shows and starts game without a null check.
     */
    void prepareGame() {
        game = new GameCanvas();
    }

    void startGame() {
        splash = null;
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }
}
