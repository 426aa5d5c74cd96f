import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the emulator does, headless and in-process, and presses keys as the
 * phone delivers them. The emulator is static state: one game a JVM, so every test class
 * runs in a JVM of its own (see the pom).
 */
public abstract class Phone {
    static MainGameCanvas canvas;

    /** Starts the game with a fresh in-memory RMS. */
    static void start(String... options) {
        System.setProperty("java.awt.headless", "true");
        String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--appclassloader";
        args[options.length + 1] = "system";
        args[options.length + 2] = "GameHolder";
        Headless.main(args);
        canvas = GameHolder.canvas;
    }

    static void press(int key) {
        DisplayAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        access.keyPressed(key);
        access.keyReleased(key);
        shown();
    }

    /**
     * From the title: 开始游戏, a new character of that name, then play until the map is ready.
     * The map's wandering monsters are dropped: one that touches the player keeps restarting the
     * script engine, so tests spawn their own.
     */
    static void newGame(String name) {
        waitForScene(MainGameCanvas.STATE_TITLE);
        press(MainGameCanvas.KEY_FIRE);
        press(MainGameCanvas.KEY_FIRE);
        press(MainGameCanvas.KEY_FIRE);
        canvas.nameTextField.setString(name);
        command(canvas.commandOk);
        press(MainGameCanvas.KEY_UP);
        press(MainGameCanvas.KEY_FIRE);
        waitFor("the map", () -> MainGameCanvas.sceneState == MainGameCanvas.STATE_PLAY);
        dropMonsters();
        waitFor("idle scripts", () -> MainGameCanvas.gameState == 5);
    }

    /** Runs one script line as the script engine does, then waits until scripts are idle. */
    static void run(String line) {
        waitFor("idle scripts", () -> MainGameCanvas.gameState == 5);
        canvas.executeScriptCommand(line);
        waitFor("idle scripts", () -> MainGameCanvas.gameState == 5);
    }

    static Unit player() {
        return MainGameCanvas.playerStats;
    }

    /** Walks with that key, a step at a time, until something has happened (ten steps at most). */
    static void walkUntil(int key, BooleanSupplier happened) {
        for (int i = 0; i < 10 && !happened.getAsBoolean(); i++) {
            press(key);
            sleep(100);
        }
    }

    /** Drops the units that wander: the map's monsters. */
    static void dropMonsters() {
        for (int i = MainGameCanvas.units.size() - 1; i > 0; i--) {
            if (((Unit) MainGameCanvas.units.elementAt(i)).walking) {
                MainGameCanvas.units.removeElementAt(i);
            }
        }
    }

    /** Spawns a unit of that sprite type on a tile, as the script's < command does. */
    static Unit spawn(int type, String facing, int tileX, int tileY) {
        run("<" + type + "," + facing + "," + tileX + "," + tileY);
        return (Unit) MainGameCanvas.units.lastElement();
    }

    /** Presses * until that skill is selected. */
    static void select(int skill) {
        for (int i = 0; i < 8 && MainGameCanvas.selectedSkillIndex != skill; i++) {
            press(MainGameCanvas.KEY_STAR);
        }
    }

    /** Every roll of the game gives this number. */
    static void rollAlways(int value) {
        canvas.random = new java.util.Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    /** Opens the game menu with the right soft key and chooses tab n (人物, 装备, 技能, 任务). */
    static void openTab(int n) {
        press(MainGameCanvas.KEY_SOFT_RIGHT);
        for (int i = 0; i < n; i++) {
            press(MainGameCanvas.KEY_RIGHT);
        }
        press(MainGameCanvas.KEY_FIRE);
    }

    /** Steps onto the portal to stage 4 in the village's south-east corner; waits for the purchase form. */
    static void enterStageFour() {
        run("022,13");
        press(MainGameCanvas.KEY_LEFT);
        waitFor("the purchase form", () -> shown() == canvas.nextStageForm);
        org.junit.Assert.assertEquals("进入下一关！", canvas.nextStageForm.getTitle());
    }

    /** Chooses a command of the form on screen, as its soft key does. */
    static void command(Command command) {
        Displayable form = shown();
        ((CommandListener) canvas).commandAction(command, form);
        shown();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (scene " + MainGameCanvas.sceneState
                        + ", script " + MainGameCanvas.gameState + ")");
            }
            sleep(20);
        }
    }

    static void waitForScene(int scene) {
        waitFor("scene " + scene, () -> MainGameCanvas.sceneState == scene);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** What the phone shows, once every queued setCurrent has run (or the game has ended). */
    static Displayable shown() {
        final boolean[] done = new boolean[1];
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        Display.getDisplay(game).callSerially(() -> done[0] = true);
        waitFor("the event thread", () -> done[0] || MIDletBridge.getCurrentMIDlet() != game);
        return GameHolder.display.getCurrent();
    }
}
