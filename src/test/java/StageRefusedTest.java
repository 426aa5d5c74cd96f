/*
 * Chooses next on the stage-4 purchase form while the SMS connection reports no payment. That ends
 * the game: a different MIDlet is current afterwards.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StageRefusedTest extends Phone {
    @Test
    public void anUnpaidStageEndsTheGame() {
        start();
        Object game = MIDletBridge.getCurrentMIDlet();
        newGame("hero");
        enterStageFour();
        command(canvas.commandNext);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
