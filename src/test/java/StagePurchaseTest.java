/*
 * Covers the paid path to a stage. The h script command shows the SMS form, and its next command
 * returns to play. Then, with the SMS connection reporting payment, next on the stage-4 purchase
 * form marks the fourth stage in stageProgress and in the stages record. It also loads the
 * 12-column stage-4 map with the player at x 32.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StagePurchaseTest extends Phone {
    @Test
    public void aPaidStageIsMarkedBoughtAndPlayGoesOn() throws Exception {
        start();
        newGame("hero");
        run("h");
        assertSame(canvas.smsForm, shown());
        assertEquals("继续", canvas.commandNext.getLabel());
        command(canvas.commandNext);

        enterStageFour();
        org.microemu.cldc.sms.Connection.setPaid(true);
        command(canvas.commandNext);
        org.microemu.cldc.sms.Connection.setPaid(false);
        assertSame(canvas, shown());
        assertEquals("111100000000", canvas.stageProgress);
        assertEquals("111100000000", new String(RecordStore.openRecordStore("Night_BIRD_K700_DB", false)
                .getRecord(1), "UTF-8"));
        waitFor("stage 4", () -> MainGameCanvas.sceneState == MainGameCanvas.STATE_PLAY && canvas.mapCols == 12);
        assertEquals(2 * 16, player().posX);
    }
}
