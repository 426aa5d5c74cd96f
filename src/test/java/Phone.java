import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the emulator does, headless and in-process with a fresh in-memory RMS,
 * and presses keys as the phone delivers them. The emulator is static state: one game a JVM,
 * so every test class runs in a JVM of its own (see the pom).
 */
public abstract class Phone {
    static MainGameCanvas canvas;

    static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "GameHolder"});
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

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** What the phone shows, once every queued setCurrent has run. */
    static Displayable shown() {
        final boolean[] done = new boolean[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> done[0] = true);
        waitFor("the event thread", () -> done[0]);
        return GameHolder.display.getCurrent();
    }
}
