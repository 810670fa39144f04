/*
 * Plays each game mode from menu selection to its end through Harness: story with its opponents,
 * learned skills and saving, a story loss, survival, practice with its pause menu, the tutorial,
 * and the pause menu of a fight. Fights are won or lost with Harness.knockOut, and fightStarts
 * sets the computer level attrs[9] to 0 at the start of each round so the opponent stands still.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ModesTest {
    static GameCanvas game() {
        return Harness.midlet.game;
    }

    /**
     * Waits for the round to start, then stops the opponent from acting on its own.
     */
    static void fightStarts() {
        Harness.untilFighting();
        GameCanvas.player2.attrs[9] = 0;
    }

    @Test
    public void storyBeatsSevenOpponentsLearnsSkillsEndsAndSavesThem() throws Exception {
        Harness.toMode(0);
        int[] order = game().storyOrder;
        for (int stage = 0; stage < 7; stage++) {
            assertEquals(order[stage], GameCanvas.selectedChars[1]);
            // Two presses of 5 close the matchup screen shown before each story fight.
            assertTrue(GameCanvas.showMatchup);
            Harness.frames(40);
            Harness.press(53);
            Harness.frames(5);
            Harness.press(53);
            assertFalse(GameCanvas.showMatchup);
            for (int round = 0; round < 2; round++) {
                fightStarts();
                Harness.knockOut(GameCanvas.player1, GameCanvas.player2);
                Harness.frames(3);
            }
            if (stage < 6) {
                assertEquals(19, GameCanvas.state);
                Harness.frames(30);
                Harness.press(53);
                // Stages alternate: even ones use * and store the beaten opponent in attrs[45],
                // odd ones use # and attrs[46]. Later stages overwrite earlier ones, so stage 4 (4
                // % 2 == 0) leaves order[4] in slot 45 and stage 5 leaves order[5] in slot 46.
                Harness.press(stage % 2 == 0 ? 42 : 35);
                assertEquals(order[stage], GameCanvas.player1.attrs[stage % 2 == 0 ? 45 : 46]);
                Harness.frames(20);
                Harness.press(53);
                Harness.frames(20);
                Harness.press(-6);
                Harness.until(11, 60);
            }
        }
        assertEquals(18, GameCanvas.state);
        Harness.frames(50);
        Harness.press(-6);
        Harness.frames(10);
        Harness.press(-6);
        // The ending runs by itself for up to 400 frames until state 22, where up and the left
        // soft key lead back to the menu.
        Harness.until(22, 400);
        Harness.frames(10);
        Harness.press(-1);
        Harness.press(-6);
        Harness.until(5, 60);
        // savedSkills[0] keeps the last skill stored in each slot, the ones learned at stages 4
        // and 5.
        assertEquals(order[4], GameCanvas.savedSkills[0][0]);
        assertEquals(order[5], GameCanvas.savedSkills[0][1]);
        // the other modes give the saved skills to that fighter
        Harness.toFight();
        assertEquals(order[4], GameCanvas.player1.attrs[45]);
        assertEquals(order[5], GameCanvas.player1.attrs[46]);
    }

    @Test
    public void storyLossOffersToContinue() throws Exception {
        Harness.toMode(0);
        Harness.frames(40);
        Harness.press(53);
        Harness.frames(5);
        Harness.press(53);
        for (int round = 0; round < 2; round++) {
            fightStarts();
            Harness.knockOut(GameCanvas.player2, GameCanvas.player1);
            Harness.frames(3);
        }
        // Losing both rounds of the first story fight brings the continue screen, state 17; up and
        // the left soft key return to fighter selection.
        assertEquals(17, GameCanvas.state);
        Harness.frames(10);
        Harness.press(-1);
        Harness.press(-6);
        Harness.until(7, 30);
    }

    @Test
    public void survivalCarriesHealthMeetsTheBossAndCountsStagesOnALoss() throws Exception {
        Harness.toMode(1);
        for (int fight = 0; fight < 7; fight++) {
            fightStarts();
            // Only the seventh opponent, at index 6, is character 5.
            assertEquals(fight == 6, GameCanvas.selectedChars[1] == 5);
            // Health is set to 60 before each knockout and must still be 60 when the next fight
            // starts, so survival carries it over.
            GameCanvas.player1.hp = 60;
            Harness.knockOut(GameCanvas.player1, GameCanvas.player2);
            Harness.until(11, 60);
            assertEquals(60, GameCanvas.player1.hp);
        }
        fightStarts();
        Harness.knockOut(GameCanvas.player2, GameCanvas.player1);
        assertEquals(17, GameCanvas.state);
        // A loss in the eighth fight, after seven wins, records 7 stages reached.
        assertEquals(7, game().stageReached);
        Harness.frames(3);
        Harness.press(53);
        Harness.until(5, 30);
    }

    @Test
    public void practiceOpponentStandsRefillsAndThePauseMenuRestarts() throws Exception {
        Harness.toMode(3);
        Harness.untilFighting();
        // Practice has already set the opponent's level to 0; this test does not set it.
        assertEquals(0, GameCanvas.player2.attrs[9]);
        GameCanvas.player2.hp = 1;
        GameCanvas.player1.power = 10;
        // Within 80 frames the opponent's health refills to 100 and player 1's power to 3000.
        Harness.frames(80);
        assertEquals(100, GameCanvas.player2.hp);
        assertEquals(3000, GameCanvas.player1.power);
        Harness.press(-6);
        assertEquals(16, GameCanvas.state);
        // six entries that wrap: up from the first is main menu, the sixth
        Harness.press(-1);
        assertEquals(5, game().pauseIndex);
        // Three downs from entry 5 wrap through 0 and 1 to entry 2, which restarts the fight.
        Harness.press(-2);
        Harness.press(-2);
        Harness.press(-2);
        Harness.press(-6);
        Harness.until(11, 5);
        Harness.untilFighting();
        Harness.press(-6);
        // Three downs from the entry the reopened pause menu starts on lead to fighter selection.
        for (int i = 0; i < 3; i++) {
            Harness.press(-2);
        }
        Harness.press(-6);
        Harness.until(7, 5);
    }

    @Test
    public void tutorialWaitsForEachMoveThenAKnockOutEndsIt() throws Exception {
        Harness.toMode(4);
        assertEquals(0, GameCanvas.player1.charId);
        assertEquals(3, GameCanvas.player2.charId);
        // Step 0 is a dash, two taps of right, so its keys entry goes unused; steps 1 to 3 press
        // 5, 7 and 0.
        int[] keys = {0, 53, 55, 48};
        for (int step = 0; step < 4; step++) {
            // Every fifth frame repeats the step's input, for up to 300 frames, until the tutorial
            // moves on to the next step.
            for (int i = 0; i < 300 && game().tutorialStep == step; i++) {
                if (i % 5 == 4) {
                    if (step == 0) {
                        Harness.press(-4);
                        Harness.press(-4);
                    } else {
                        Harness.press(keys[step]);
                    }
                }
                Harness.frame();
            }
            assertEquals(step + 1, game().tutorialStep);
        }
        // After step 4 the tutorial reaches step 5 by itself before the knockout ends it.
        for (int i = 0; i < 300 && game().tutorialStep < 5; i++) {
            Harness.frame();
        }
        Harness.knockOut(GameCanvas.player1, GameCanvas.player2);
        Harness.until(5, 60);
    }

    @Test
    public void pauseResumesOpensOptionsAndHelpAndLeavesForTheMenu() throws Exception {
        Harness.toFight();
        // Hiding and showing the canvas during a fight opens the pause menu, state 16; the right
        // soft key resumes the fight.
        game().hideNotify();
        game().showNotify();
        assertEquals(16, GameCanvas.state);
        Harness.press(-7);
        assertEquals(11, GameCanvas.state);
        Harness.press(-6);
        // Down and the left soft key open options, state 15, from the pause menu.
        Harness.press(-2);
        Harness.press(-6);
        Harness.until(15, 3);
        // from pause only sound and assist can be changed
        assertEquals(2, game().optionIndex);
        Harness.press(-1);
        assertEquals(2, game().optionIndex);
        Harness.press(-6);
        Harness.until(16, 3);
        // The next entry down opens help, state 12; the right soft key returns to the pause menu.
        Harness.press(-2);
        Harness.press(-6);
        assertEquals(12, GameCanvas.state);
        Harness.press(-7);
        Harness.until(16, 3);
        Harness.press(-2);
        // One more entry down opens a dialog whose yes, reached with up and the left soft key,
        // leaves for the menu.
        Harness.press(-6);
        Harness.frames(10);
        Harness.press(-1);
        Harness.press(-6);
        Harness.until(5, 40);
    }
}
