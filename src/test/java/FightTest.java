/*
 * Drives versus fights through Harness one painted frame at a time and checks fighter fields after
 * keypad input or direct field changes: walking, dashing and jumping, the hit and guard rules, the
 * hit limit, and how rounds end by knockout or by time. Each test starts from Harness.toFight, so
 * the opponent's computer level attrs[9] is 0 and player 2 stands still unless a test moves it or
 * sets its state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FightTest {
    static Fighter p1() {
        return GameCanvas.player1;
    }

    static Fighter p2() {
        return GameCanvas.player2;
    }

    /**
     * Presses the key, keeps it down for the given number of frames, then releases it and paints
     * one more frame so the release is handled before the next input.
     */
    static void hold(int keyCode, int frames) {
        Harness.midlet.game.keyPressed(keyCode);
        Harness.frames(frames);
        Harness.midlet.game.keyReleased(keyCode);
        Harness.frame();
    }

    /**
     * Adds 60 to player 1's x without looking at facing, so player 2 ends up just to player 1's
     * right, within reach of a light attack; the frame lets the new position take effect.
     */
    static void closeIn() {
        p2().posX = p1().posX + 60;
        Harness.frame();
    }

    @Test
    public void playerWalksDashesJumpsAndAttacksInVersus() throws Exception {
        Harness.toFight();
        int x = p1().posX;
        hold(-4, 5);
        assertTrue(p1().posX > x);
        // Two taps of right, each held for one frame and released for one, make a dash.
        Harness.press(-4);
        Harness.press(-4);
        assertEquals(1020, p1().stateNo);
        Harness.settle();
        // Key 1 jumps; a y smaller than GROUND means the fighter is in the air.
        Harness.press(49);
        assertTrue(p1().posY < Fighter.GROUND);
        Harness.settle();
        assertEquals(Fighter.GROUND, p1().posY);
        closeIn();
        Harness.press(53);
        Harness.frames(3);
        assertTrue(p2().hp < 100);
        assertTrue(p1().power > 0 && p2().power > 0);
        assertEquals(5000, p2().stateNo);
        assertEquals(1280, p2().action);
    }

    @Test
    public void repeatedFiveChainsAndTheComboCounts() throws Exception {
        Harness.toFight();
        closeIn();
        p1().setState(2000);
        // Each pass presses and releases 5 over two frames so every press is a new one, and puts
        // player 2 back 60 ahead so later hits still reach. Either counter reaching 2 passes the
        // test.
        for (int i = 0; i < 12; i++) {
            Harness.midlet.game.keyPressed(53);
            Harness.frame();
            Harness.midlet.game.keyReleased(53);
            Harness.frame();
            p2().posX = p1().posX + 60;
        }
        assertTrue(p1().combo >= 2 || p2().hitCount >= 2);
    }

    @Test
    public void guardLowersTheGaugeAndBreaksAtZero() throws Exception {
        Harness.toFight();
        closeIn();
        // attrs[7] at 1 makes player 2 guard on its own, as the assist option does for player 1 in
        // SpecialsTest.
        p2().attrs[7] = 1;
        p1().setState(2500);
        Harness.frames(6);
        assertEquals(100, p2().hp);
        // The guarded hit costs no health but 15 of the guard gauge: 100 - 15 = 85.
        assertEquals(85, p2().attrs[6]);
        assertEquals(120, p2().stateNo);
        Harness.settle();
        p2().attrs[6] = 5;
        closeIn();
        p1().setState(2500);
        Harness.frames(6);
        // With 5 left, the same hit empties the gauge: it reads 0 rather than -10, and player 2
        // stays stunned in state 140 until the gauge is back at 100.
        assertEquals(140, p2().stateNo);
        assertEquals(0, p2().attrs[6]);
        assertTrue(p2().stunTime > 20);
        for (int i = 0; i < 60 && p2().stateNo == 140; i++) {
            Harness.frame();
        }
        assertEquals(100, p2().attrs[6]);
    }

    @Test
    public void movesWithoutLaunchStopHittingAtTheLimitButLaunchersStillHit() throws Exception {
        Harness.toFight();
        closeIn();
        // Player 2 is already at the hit limit and in hit stun, so the light attack of state 2000
        // does no damage, while the launching move of state 7100 still does.
        p2().hitCount = Fighter.HIT_LIMIT;
        p2().setState(5000);
        p2().stunTime = 40;
        p1().setState(2000);
        Harness.frames(5);
        assertEquals(100, p2().hp);
        p1().setState(7100);
        Harness.frames(8);
        assertTrue(p2().hp < 100);
        assertEquals(5050, p2().stateNo);
    }

    @Test
    public void knockOutEndsTheRoundAndTwoWinsEndTheMatch() throws Exception {
        Harness.toFight();
        for (int round = 1; round <= 2; round++) {
            closeIn();
            p2().hp = 1;
            p1().setState(2000);
            // Waits at most ten frames for the fight phase to leave 2; a winner at full health
            // also gets the perfect flag, and wins counts the rounds taken.
            for (int i = 0; i < 10 && p1().fightPhase == 2; i++) {
                Harness.frame();
            }
            assertEquals(3, p1().fightPhase);
            assertEquals(1, p1().koFlag);
            assertEquals(1, p1().perfectFlag);
            assertEquals(round, p1().wins);
            Harness.untilRoundCloses();
            assertEquals(180, p1().stateNo);
            if (round == 1) {
                Harness.frames(3);
                // Sets the computer level to 0 again once the next round is under way, as toFight
                // does for the first round.
                Harness.untilFighting();
                GameCanvas.player2.attrs[9] = 0;
            }
        }
        // versus goes back to the menu after the match
        Harness.until(5, 40);
    }

    @Test
    public void timeUpGivesTheRoundToMoreHealthAndEqualHealthIsADraw() throws Exception {
        Harness.toFight();
        // Time runs out with 100 against 90: the round goes to player 1 as a time-up win, with no
        // knockout or perfect.
        p2().hp = 90;
        GameCanvas.timeLeft = 0;
        Harness.frame();
        assertEquals(1, p1().timeUpFlag);
        assertEquals(0, p1().koFlag);
        assertEquals(1, p1().wins);
        assertEquals(0, p1().perfectFlag);
        Harness.untilRoundCloses();
        Harness.frames(3);
        Harness.untilFighting();
        p2().attrs[9] = 0;
        // Equal health at time up sets the draw flag and gives neither player a win, so wins stay
        // at 1 to 0.
        p1().hp = p2().hp = 50;
        GameCanvas.timeLeft = 0;
        Harness.frame();
        assertEquals(1, p1().drawFlag);
        assertEquals(0, p1().timeUpFlag);
        assertEquals(1, p1().wins);
        assertEquals(0, p2().wins);
        Harness.untilRoundCloses();
        assertEquals(180, p2().stateNo);
        assertEquals(2, p1().round);
    }

    @Test
    public void knockOutStopsTheMusic() throws Exception {
        Harness.toFight();
        // Calls endRound directly with player 2 at 0 health instead of playing the knockout out.
        p2().hp = 0;
        p1().endRound();
        assertTrue(GameCanvas.stopMusicRequest);
        assertEquals(1, p1().koFlag);
    }
}
