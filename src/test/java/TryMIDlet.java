import java.lang.reflect.Field;

/**
 * For tries in MicroEmulator's window only: begins behind the splash check, as NOTES.md allows,
 * by setting splashStage as advanceStage() does and going on as finishSplash() does.
 */
public class TryMIDlet extends CMIDlet {
    protected void startApp() {
        // A game that is already prepared goes the usual way, so only the first start skips the
        // check.
        if (game != null) {
            super.startApp();
            return;
        }
        try {
            Field field = GameCanvas.class.getDeclaredField("splashStage");
            field.setAccessible(true);
            // The field is static, hence the null target.
            field.set(null, new Integer(1));
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        prepareGame();
        startGame();
    }
}
