/*
 * On the more-games screen the left soft key ends the MIDlet, so its MIDlet context is gone.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest {
    @Test
    public void leftSoftVisitsThePublisherAndEnds() throws Exception {
        Harness.toMenu();
        Harness.pick(5);
        Harness.press(-6);
        assertNull(MIDletBridge.getMIDletContext(Harness.midlet));
    }
}
