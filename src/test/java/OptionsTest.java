/*
 * Checks that option changes are stored and read back on the next boot, within the in-memory
 * record store that Harness sets up, and that the reset dialog restores the defaults.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void savedSettingsComeBackAtTheNextStart() throws Exception {
        Harness.toMenu();
        Harness.pick(6);
        Harness.until(15, 2);
        // Right raises difficulty from 1 to 2; down moves to the time row, where two presses of
        // right raise it from 0 to 2.
        Harness.press(-4);
        Harness.press(-2);
        Harness.press(-4);
        Harness.press(-4);
        assertEquals(2, GameCanvas.difficulty);
        assertEquals(2, GameCanvas.timeSetting);
        Harness.press(-6);
        Harness.until(5, 5);
        // Clearing the fields first shows that the next toMenu reads the values back from the
        // store.
        GameCanvas.difficulty = 0;
        GameCanvas.timeSetting = 0;
        Harness.toMenu();
        assertEquals(2, GameCanvas.difficulty);
        assertEquals(2, GameCanvas.timeSetting);
        // right soft drops changes
        Harness.pick(6);
        Harness.press(-3);
        assertEquals(1, GameCanvas.difficulty);
        Harness.press(-7);
        Harness.until(5, 5);
        assertEquals(2, GameCanvas.difficulty);
    }

    @Test
    public void resetDialogYesRestoresTheDefaults() throws Exception {
        Harness.toMenu();
        Harness.pick(6);
        Harness.press(-4);
        Harness.press(-2);
        Harness.press(-4);
        // Three more downs from the time row reach row 4, where 5 opens the reset dialog; up and
        // the left soft key answer yes.
        for (int i = 0; i < 3; i++) {
            Harness.press(-2);
        }
        Harness.press(53);
        Harness.frames(10);
        Harness.press(-1);
        Harness.press(-6);
        Harness.frames(20);
        assertEquals(1, GameCanvas.difficulty);
        assertEquals(0, GameCanvas.timeSetting);
        assertFalse(GameCanvas.soundOn);
    }
}
