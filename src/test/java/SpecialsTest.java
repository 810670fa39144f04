/*
 * Checks power moves and the computer opponent in versus: the super and its cost, a projectile,
 * the skill keys and a grab, the assist guard, and how computer levels 0, 25 and 75 behave. The
 * tests that let the computer act seed GameCanvas.random so their outcome repeats.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class SpecialsTest {
    static Fighter p1() {
        return GameCanvas.player1;
    }

    static Fighter p2() {
        return GameCanvas.player2;
    }

    @Test
    public void superNeedsALevelSpendsItAndStopsTheOpponent() throws Exception {
        Harness.toFight();
        // Key 0 starts the super only at 1000 power: with 999, player 1 stays in state 0.
        p1().power = 999;
        Harness.press(48);
        assertEquals(0, p1().stateNo);
        p1().power = 1000;
        p2().posX = p1().posX + 60;
        p2().setState(10);
        // The super spends all 1000 power and sets superPause, and player 2 does not move while it
        // lasts.
        Harness.press(48);
        assertEquals(4100, p1().stateNo);
        assertEquals(0, p1().power);
        assertTrue(GameCanvas.superPause);
        int x = p2().posX;
        Harness.frames(6);
        assertEquals(x, p2().posX);
        // Keeps player 2 within reach until the super ends; its hits then take at least 20 health.
        for (int i = 0; i < 60 && p1().stateNo == 4100; i++) {
            Harness.frame();
            p2().posX = p1().posX + 60;
        }
        assertFalse(GameCanvas.superPause);
        assertTrue(p2().hp <= 100 - 20);
    }

    @Test
    public void specialOneThrowsAProjectileThatHitsFromAfar() throws Exception {
        Harness.toFight();
        // Key 7 throws from 150 away; the projectile takes 8 health, 100 down to 92, and ten
        // frames later all six projectile slots are empty.
        p2().posX = p1().posX + 150;
        Harness.press(55);
        assertEquals(3100, p1().stateNo);
        for (int i = 0; i < 40 && p2().hp == 100; i++) {
            Harness.frame();
        }
        assertEquals(92, p2().hp);
        Harness.frames(10);
        for (int i = 0; i < 6; i++) {
            assertNull(p1().projAttack[i]);
        }
    }

    @Test
    public void skillKeysUseTheLearnedSkillsAndSomeCostPower() throws Exception {
        Harness.toFight();
        // At the start slot attrs[45] holds 0 and attrs[46] holds -1, so # does nothing while *
        // starts state 6000.
        assertEquals(0, p1().attrs[45]);
        assertEquals(-1, p1().attrs[46]);
        Harness.press(35);
        assertEquals(0, p1().stateNo);
        Harness.press(42);
        assertEquals(6000, p1().stateNo);
        Harness.settle();
        // skill 3 is a grab and costs half a level
        p1().attrs[46] = 3;
        Harness.press(35);
        assertEquals(0, p1().stateNo);
        // With 500 power the grab starts as state 6003 and leaves 0 power; without that power the
        // key did nothing.
        p1().power = 500;
        p2().posX = p1().posX + 50;
        int hp = p2().hp;
        Harness.press(35);
        assertEquals(6003, p1().stateNo);
        assertEquals(0, p1().power);
        for (int i = 0; i < 20 && p2().heldTime == 0; i++) {
            Harness.frame();
        }
        assertTrue(p2().heldTime > 0);
        Harness.frame();
        // While held, player 2 sits 40 units ahead of player 1 in the direction player 1 faces.
        assertEquals(p1().posX + 40 * p1().facing, p2().posX);
        for (int i = 0; i < 40 && p2().heldTime > 0; i++) {
            Harness.frame();
        }
        Harness.frames(2);
        // Once let go, player 2 is in state 5050 and has lost 12 health.
        assertEquals(5050, p2().stateNo);
        assertEquals(hp - 12, p2().hp);
    }

    @Test
    public void assistGuardsForAnIdlePlayer() throws Exception {
        Harness.toMenu();
        Harness.pick(6);
        // Three downs and left in options turn assist on, saved with the left soft key before the
        // fight.
        for (int i = 0; i < 3; i++) {
            Harness.press(-2);
        }
        Harness.press(-3);
        Harness.press(-6);
        Harness.toFight();
        assertEquals(1, p1().attrs[7]);
        p2().posX = p1().posX + 60;
        // Player 2 faces left toward player 1 and attacks while player 1 presses nothing; the
        // assist guard keeps health at 100 and takes gauge instead.
        p2().facing = -1;
        p2().setState(2500);
        Harness.frames(6);
        assertEquals(100, p1().hp);
        assertTrue(p1().attrs[6] < 100);
    }

    @Test
    public void computerAtZeroStandsStill() throws Exception {
        Harness.toFight();
        int x = p2().posX;
        Harness.frames(100);
        assertEquals(0, p2().stateNo);
        assertEquals(x, p2().posX);
    }

    @Test
    public void computerAtHardBeatsAPlayerWhoDoesNothing() throws Exception {
        Harness.toFight();
        // A fixed seed makes the computer's choices repeat from run to run.
        GameCanvas.random = new Random(1);
        p2().attrs[9] = 75;
        for (int i = 0; i < 3000 && p1().fightPhase == 2; i++) {
            Harness.frame();
        }
        assertEquals(0, p1().hp);
        assertEquals(1, p2().wins);
    }

    @Test
    public void computerAtEasyLosesToSteadyAttacks() throws Exception {
        Harness.toFight();
        GameCanvas.random = new Random(2);
        p2().attrs[9] = 25;
        for (int i = 0; i < 3000 && p1().fightPhase == 2; i++) {
            // Pressing and releasing 5 on alternate frames gives a new attack press every two
            // frames.
            if (i % 2 == 0) {
                Harness.midlet.game.keyPressed(53);
            } else {
                Harness.midlet.game.keyReleased(53);
            }
            // Walks right when facing right and left otherwise, only while more than 70 apart, so
            // player 1 closes in and then stands still to attack.
            int walk = p1().facing > 0 ? -4 : -3;
            if (Math.abs(p1().posX - p2().posX) > 70) {
                Harness.midlet.game.keyPressed(walk);
            } else {
                Harness.midlet.game.keyReleased(walk);
            }
            Harness.frame();
        }
        assertEquals(0, p2().hp);
        assertEquals(1, p1().wins);
    }
}
