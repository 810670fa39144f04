import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    // Without the publisher's /_bb the splash check ends the MIDlet before any game canvas exists.
    @Test
    public void realStartEndsAtTheSplashCheck() throws Exception {
        Harness.boot();
        // Stage 0 and a null game send startApp down the real path through the splash check,
        // whatever earlier tests left behind.
        Harness.setPrivate("splashStage", 0);
        CMIDlet midlet = Harness.midlet;
        midlet.game = null;
        try {
            midlet.startApp();
        } catch (RuntimeException e) {
            // the host refuses the destroyed MIDlet's display
        }
        assertNull(midlet.game);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
