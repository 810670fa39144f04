import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts the game behind the splash check, as finishSplash() would, and drives it a frame at a time. */
public class Harness {
    static CMIDlet midlet;
    static Image screen;
    static Graphics g;

    static GameCanvas boot() throws Exception {
        // The emulator and MIDlet are made once per JVM. Later boots reuse them and only reset
        // static state.
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless headless = new Headless();
            // Headless keeps its emulator private, so reflection reaches it to set in-memory
            // record stores. Saves then last across boots in one JVM but never reach the disk.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common common = (Common) field.get(headless);
            common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            midlet = new CMIDlet();
            // Frames are painted into this off-screen 240×320 image, and pixel() reads from it.
            screen = Image.createImage(240, 320);
            g = screen.getGraphics();
        }
        // Skips the splash check, as finishSplash() would.
        setPrivate("splashStage", 1);
        // GameCanvas statics outlive each test, so they are reset before every boot.
        GameCanvas.state = 0;
        GameCanvas.step = 0;
        GameCanvas.askSound = true;
        GameCanvas.prevState = 0;
        GameCanvas.menuTop = 0;
        GameCanvas.clearKeys();
        midlet.prepareGame();
        Display.getDisplay(midlet).setCurrent(midlet.game);
        return midlet.game;
    }

    static void setPrivate(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void frame() {
        // Each paint call advances the game by one frame.
        midlet.game.paint(g);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    // A key held for one frame and let go before the next.
    static void press(int keyCode) {
        midlet.game.keyPressed(keyCode);
        frame();
        midlet.game.keyReleased(keyCode);
        frame();
    }

    static void touch(int x, int y) {
        midlet.game.pointerPressed(x, y);
        frame();
        midlet.game.pointerReleased(x, y);
        frame();
    }

    // Runs frames until the state is reached; fails after limit frames.
    static void until(int state, int limit) {
        for (int i = 0; i < limit && GameCanvas.state != state; i++) {
            frame();
        }
        if (GameCanvas.state != state) {
            throw new AssertionError("state " + GameCanvas.state + " instead of " + state);
        }
    }

    // Startup with sound off, the intro skipped, up to the main menu.
    static GameCanvas toMenu() throws Exception {
        GameCanvas game = boot();
        // State 1 asks about sound. The right soft key answers no.
        until(1, 20);
        press(-7);
        until(2, 40);
        // Key 5 skips the intro.
        press(53);
        until(5, 60);
        return game;
    }

    // Scrolls the main menu until the item is on the top row, then picks it.
    static void pick(int item) {
        // Up scrolls the top row, wrapping from 0 to 9. The item must be 0 to 9 or this never
        // ends.
        while (GameCanvas.menuTop != item) {
            press(-1);
        }
        frames(10);
        press(53);
    }

    // Versus with the first fighter on both sides, up to "fight"; the opponent then stands idle.
    static void toFight() throws Exception {
        toMode(2);
        untilFighting();
        // Computer level 0 makes the opponent stand still.
        GameCanvas.player2.attrs[9] = 0;
    }

    // Picks the mode from the menu and the first fighter (both in versus and practice) up to the
    // fight's first frame.
    static void toMode(int mode) throws Exception {
        toMenu();
        pick(mode);
        // The tutorial, mode 4, has no selection screens.
        if (mode != 4) {
            // State 7 is fighter select. Key 5 takes the first fighter, and versus and practice
            // take one more for player 2. State 8 follows, where the left soft key starts the
            // fight.
            until(7, 2);
            frames(20);
            press(53);
            if (mode == 2 || mode == 3) {
                frames(10);
                press(53);
            }
            until(8, 30);
            frames(10);
            press(-6);
        }
        until(11, 60);
    }

    // Player 1 knocks the opponent out with a light attack, or the other way round; runs until the
    // round is closed.
    static void knockOut(Fighter winner, Fighter loser) {
        // The loser stands 60 pixels in front of the winner, whichever way the winner faces.
        loser.posX = winner.posX + 60 * winner.facing;
        loser.hp = 1;
        winner.setState(2000);
        untilRoundCloses();
    }

    static void untilRoundCloses() {
        // Stops after 300 frames without failing.
        for (int i = 0; i < 300 && GameCanvas.state == 11; i++) {
            frame();
        }
    }

    // Runs frames until both fighters are free to act again.
    static void settle() {
        for (int i = 0; i < 60 && (GameCanvas.player1.kind() != Fighter.FREE || GameCanvas.player2.kind() != Fighter.FREE); i++) {
            frame();
        }
    }

    static void untilFighting() {
        // fightPhase 2 is the fight proper, after the round intro.
        for (int i = 0; i < 100 && GameCanvas.player1.fightPhase != 2; i++) {
            frame();
        }
        if (GameCanvas.player1.fightPhase != 2) {
            throw new AssertionError("no fight");
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, leaving plain RGB.
        return rgb[0] & 0xffffff;
    }
}
