import java.util.function.BooleanSupplier;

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

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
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
