/*
 * Walks the title flow and the main menu through Harness key and touch input: the sound question,
 * the intro and loading screen, menu scrolling, help, about, more games, the exit dialog, and the
 * resume dialog shown after the canvas is hidden.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void startupAsksForSoundThenShowsIntroLoadingAndMenu() throws Exception {
        Harness.boot();
        Harness.until(1, 20);
        // The left soft key answers yes to the sound question; 5 then skips the intro.
        Harness.press(-6);
        assertTrue(GameCanvas.soundOn);
        Harness.until(2, 40);
        Harness.press(53);
        Harness.until(3, 60);
        Harness.frame();
        // A non-black pixel near the bottom left of the 240 by 320 screen shows that the loading
        // screen has been drawn.
        assertNotEquals(0, Harness.pixel(5, 310));
        Harness.until(5, 60);
    }

    // Each screen's tune: sounds 0 to 18 come out of the packs as MIDI the player can read (this
    // machine has no audio line, so the player itself can't be opened here).
    @Test
    public void everyTuneInThePacksIsMidi() throws Exception {
        Harness.toMenu();
        for (int id = 0; id < 19; id++) {
            // getSequence throws on data it cannot parse as MIDI, so getting a non-null sequence
            // for each of ids 0 to 18 is the check.
            assertNotNull(javax.sound.midi.MidiSystem.getSequence(new java.io.ByteArrayInputStream(GameCanvas.sounds[id])));
        }
    }

    @Test
    public void upAndDownMoveInFourRowsThenScrollWithWrap() throws Exception {
        GameCanvas game = Harness.toMenu();
        // Up from the first item wraps the top row round to item 9, the last.
        Harness.press(-1);
        assertEquals(9, GameCanvas.menuTop);
        for (int i = 0; i < 4; i++) {
            Harness.press(-2);
        }
        assertEquals(3, game.menuCursor);
        assertEquals(0, GameCanvas.menuTop);
        // Key 8 acts as down; with the cursor already on the fourth row it scrolls the list by one
        // instead.
        Harness.press(56);
        assertEquals(1, GameCanvas.menuTop);
        // top 1 and the fourth row: item 4, the tutorial
        Harness.frames(10);
        Harness.press(-5);
        assertEquals(4, GameCanvas.gameMode);
        assertEquals(9, GameCanvas.state);
    }

    @Test
    public void helpPagesTurnAndAboutGoesBack() throws Exception {
        GameCanvas game = Harness.toMenu();
        Harness.pick(7);
        assertEquals(12, GameCanvas.state);
        Harness.press(-6);
        // The first left soft press turns page 1 into page 2; three more bring it back to page 1.
        assertEquals(2, game.helpPage);
        for (int i = 0; i < 3; i++) {
            Harness.press(-6);
        }
        assertEquals(1, game.helpPage);
        Harness.press(-7);
        Harness.until(5, 5);
        Harness.pick(8);
        assertEquals(5, GameCanvas.gameMode);
        Harness.press(-7);
        Harness.until(5, 5);
    }

    @Test
    public void hidingShowsTheResumeDialog() throws Exception {
        GameCanvas game = Harness.toMenu();
        // Hiding and then showing the canvas while in the menu brings up the resume dialog, state
        // 21; its left soft key returns to the menu.
        game.hideNotify();
        game.showNotify();
        assertEquals(21, GameCanvas.state);
        Harness.frames(10);
        Harness.press(-6);
        Harness.until(5, 30);
    }

    @Test
    public void touchCellsSendTheKeypadKeys() throws Exception {
        GameCanvas game = Harness.toMenu();
        Harness.frames(10);
        // the right middle cell is 8, down
        Harness.touch(200, 100);
        assertEquals(1, game.menuCursor);
        // bottom-left corner is the left soft key, which picks the second item, survival
        Harness.touch(20, 310);
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(7, GameCanvas.state);
    }

    @Test
    public void moreGamesRightSoftReturnsToTheMenu() throws Exception {
        Harness.toMenu();
        Harness.pick(5);
        assertEquals(23, GameCanvas.state);
        Harness.press(-7);
        assertEquals(5, GameCanvas.state);
    }

    @Test
    public void exitDialogNoReturnsToTheMenu() throws Exception {
        Harness.toMenu();
        Harness.pick(9);
        assertEquals(20, GameCanvas.state);
        Harness.frames(10);
        // The exit dialog opens with no selected, so the left soft key alone goes back to the
        // menu; LeaveTest moves up to yes first.
        Harness.press(-6);
        Harness.until(5, 30);
    }

}
