/*
 * Opens the settings menu from play with the left soft key and checks three of its items. The
 * sound toggle rewrites the ST record on each change. The back item returns to play. Save-and-quit
 * saves to S1 and shows a quit form. Next on that form returns to the canvas with a message, and 5
 * brings the settings back. Choosing quit again and cancelling leads to the title.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SystemMenuTest extends Phone {
    @Test
    public void soundTogglesBackReturnsAndSaveAndQuitAsksBeforeTheTitle() throws Exception {
        start();
        newGame("hero");
        press(MainGameCanvas.KEY_SOFT_LEFT);
        assertEquals(MainGameCanvas.STATE_SETTINGS, MainGameCanvas.sceneState);
        assertEquals("音效:开", canvas.settingsPanel.labels[1]);
        press(MainGameCanvas.KEY_DOWN);
        press(MainGameCanvas.KEY_FIRE);
        assertEquals("音效:关", canvas.settingsPanel.labels[1]);
        assertEquals(0, MainGameCanvas.soundEnabled);
        // The second byte of ST holds the sound flag, so turning sound off writes {1,0}.
        assertArrayEquals(new byte[] {1, 0}, RecordStore.openRecordStore("ST", false).getRecord(1));
        press(MainGameCanvas.KEY_FIRE);
        assertEquals("音效:开", canvas.settingsPanel.labels[1]);
        assertArrayEquals(new byte[] {1, 1}, RecordStore.openRecordStore("ST", false).getRecord(1));
        press(MainGameCanvas.KEY_DOWN);
        press(MainGameCanvas.KEY_FIRE);
        assertEquals(MainGameCanvas.STATE_PLAY, MainGameCanvas.sceneState);

        press(MainGameCanvas.KEY_SOFT_LEFT);
        // S1 is removed, so its single record afterwards shows that the quit item saved.
        RecordStore.deleteRecordStore("S1");
        player().exp = 42;
        press(MainGameCanvas.KEY_FIRE);
        assertSame(canvas.quitForm, shown());
        assertEquals(1, RecordStore.openRecordStore("S1", false).getNumRecords());
        command(canvas.commandNext);
        assertSame(canvas, shown());
        assertEquals(MainGameCanvas.STATE_MESSAGE, MainGameCanvas.sceneState);

        press(MainGameCanvas.KEY_5);
        assertEquals(MainGameCanvas.STATE_SETTINGS, MainGameCanvas.sceneState);
        // Fire on the same item again reopens the quit form.
        press(MainGameCanvas.KEY_FIRE);
        assertSame(canvas.quitForm, shown());
        command(canvas.commandCancel);
        assertEquals(MainGameCanvas.STATE_TITLE, MainGameCanvas.sceneState);
    }
}
