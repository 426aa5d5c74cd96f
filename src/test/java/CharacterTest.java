/*
 * Walks from the title into the character list and creates "hero" through the name form. It then
 * checks that an empty name and a back command add nothing: store "RLS" keeps one record and the
 * list keeps its two labels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CharacterTest extends Phone {
    @Test
    public void newCharactersAreStoredAndListedAndAnEmptyNameIsNot() throws Exception {
        start();
        waitForScene(MainGameCanvas.STATE_TITLE);
        // The first fire leaves the title and the second opens the character list, whose only
        // label so far is the new-character entry.
        press(MainGameCanvas.KEY_FIRE);
        press(MainGameCanvas.KEY_FIRE);
        assertArrayEquals(new String[] {"新建角色"}, canvas.characterPanel.labels);
        press(MainGameCanvas.KEY_FIRE);
        assertTrue(shown() instanceof Form);
        canvas.nameTextField.setString("hero");
        command(canvas.commandOk);
        assertEquals(canvas, shown());
        assertArrayEquals(new String[] {"新建角色", "hero"}, canvas.characterPanel.labels);

        // A second form is confirmed with no name set and a third is left with back; neither adds
        // a record.
        press(MainGameCanvas.KEY_FIRE);
        command(canvas.commandOk);
        press(MainGameCanvas.KEY_FIRE);
        command(canvas.commandBack);
        assertEquals(canvas, shown());
        assertEquals(MainGameCanvas.STATE_CHARACTER, MainGameCanvas.sceneState);
        assertEquals(1, RecordStore.openRecordStore("RLS", false).getNumRecords());
        assertEquals(2, canvas.characterPanel.labels.length);
    }
}
