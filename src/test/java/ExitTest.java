/*
 * Chooses the title menu's last item by moving up from the first, and expects the emulator's
 * current MIDlet to change once the game exits.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Phone {
    @Test
    public void exitEndsTheMidlet() {
        start();
        Object game = MIDletBridge.getCurrentMIDlet();
        waitForScene(MainGameCanvas.STATE_TITLE);
        press(MainGameCanvas.KEY_FIRE);
        press(MainGameCanvas.KEY_UP);
        press(MainGameCanvas.KEY_FIRE);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
