/*
 * Checks that settings and stage progress survive a restart on a file-based record store, with
 * user.home set to a new temporary directory. The first start writes default records to ST and to
 * the stages store. The test overwrites both records and starts again, expecting the game to read
 * the changed values back without adding records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsRecordTest extends Phone {
    @Test
    public void firstStartWritesTheSettingsAndTheNextReadsThemBack() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        start("--rms", "file");
        waitForScene(MainGameCanvas.STATE_TITLE);
        RecordStore settings = RecordStore.openRecordStore("ST", false);
        assertEquals(1, settings.getNumRecords());
        assertArrayEquals(new byte[] {1, 1}, settings.getRecord(1));
        // The first byte is read back as vibrateEnabled: {0,1} gives vibrate 0 and sound 1 after
        // the restart.
        settings.setRecord(1, new byte[] {0, 1}, 0, 2);
        settings.closeRecordStore();
        RecordStore stages = RecordStore.openRecordStore("Night_BIRD_K700_DB", false);
        assertEquals("111000000000", new String(stages.getRecord(1), "UTF-8"));
        stages.setRecord(1, "111100000000".getBytes("UTF-8"), 0, 12);
        stages.closeRecordStore();

        start("--rms", "file");
        waitForScene(MainGameCanvas.STATE_TITLE);
        assertEquals(0, MainGameCanvas.vibrateEnabled);
        assertEquals(1, MainGameCanvas.soundEnabled);
        assertEquals("111100000000", canvas.stageProgress);
        // Still one record in each store: the second start reads the existing records rather than
        // appending new ones.
        assertEquals(1, RecordStore.openRecordStore("ST", false).getNumRecords());
        assertEquals(1, RecordStore.openRecordStore("Night_BIRD_K700_DB", false).getNumRecords());
    }
}
