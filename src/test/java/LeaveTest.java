import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LeaveTest {
    // Yes in the exit dialog opens the exit screen, whose right soft key ends the MIDlet.
    @Test
    public void exitScreenRightSoftEndsTheMidlet() throws Exception {
        Harness.toMenu();
        Harness.pick(9);
        Harness.frames(10);
        // Up moves to yes, and the left soft key confirms it.
        Harness.press(-1);
        Harness.press(-6);
        Harness.until(24, 30);
        Harness.frame();
        // The MIDlet is still running on the exit screen until its right soft key.
        assertNotNull(MIDletBridge.getMIDletContext(Harness.midlet));
        Harness.press(-7);
        assertNull(MIDletBridge.getMIDletContext(Harness.midlet));
    }
}
