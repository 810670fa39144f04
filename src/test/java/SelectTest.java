/*
 * Checks the selection screens: versus picks two fighters and then a colour and a stage, while
 * story picks only player 1 and builds the opponent order.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SelectTest {
    @Test
    public void versusPicksBothFightersColourAndStage() throws Exception {
        GameCanvas game = Harness.toMenu();
        Harness.pick(2);
        Harness.until(7, 2);
        Harness.frames(20);
        // Right, down and 5 pick fighter 4 for player 1 and pass the choice to player 2.
        Harness.press(-4);
        Harness.press(-2);
        Harness.press(53);
        assertTrue(game.pickingP2);
        assertEquals(4, GameCanvas.selectedChars[0]);
        Harness.frames(10);
        Harness.press(-3);
        Harness.press(53);
        Harness.until(8, 30);
        assertEquals(2, GameCanvas.selectedChars[1]);
        Harness.frames(10);
        Harness.press(-2);
        // Down then left sets the colour to 1, while the stage stays at 0.
        Harness.press(-3);
        Harness.frames(10);
        assertEquals(1, game.colorChoice);
        assertEquals(0, game.stagePick);
        // right soft goes back to the fighters
        Harness.press(-7);
        assertEquals(7, GameCanvas.state);
    }

    @Test
    public void storyPicksSevenOpponentsThenLeftSoftStartsLoading() throws Exception {
        GameCanvas game = Harness.toMenu();
        Harness.pick(0);
        Harness.until(7, 2);
        Harness.frames(20);
        Harness.press(53);
        Harness.until(8, 30);
        int[] order = game.storyOrder;
        // The seven opponents are all different and none is character 0, the first fighter picked
        // here; the last one is 5.
        for (int i = 0; i < 7; i++) {
            assertNotEquals(0, order[i]);
            for (int j = 0; j < i; j++) {
                assertNotEquals(order[j], order[i]);
            }
        }
        assertEquals(5, order[6]);
        Harness.frames(10);
        Harness.press(-6);
        assertEquals(9, GameCanvas.state);
    }
}
