/*
 * Walks to the stage-4 portal and chooses cancel on the purchase form. A different current MIDlet
 * afterwards shows that the game has ended.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StageCancelledTest extends Phone {
    @Test
    public void cancellingTheStagePurchaseEndsTheGame() {
        start();
        Object game = MIDletBridge.getCurrentMIDlet();
        newGame("hero");
        enterStageFour();
        command(canvas.commandCancel);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
