/*
 * Starts a new character and checks what the game sets up: the first map pack and script, a
 * 24-column map, a cleared talked variable, the player's start tile, the unit list, the background
 * music, one save in store S1, and a name-and-level summary as the first record of store RLS. It
 * then samples two pixels of the emulator's screen on the HUD row and compares their colours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

public class NewGameTest extends Phone {
    @Test
    public void aNewCharacterStartsOnTheFirstMapWithTheHudAndASave() throws Exception {
        start();
        newGame("hero");
        assertEquals("/m1.pak", canvas.currentMapName);
        assertEquals("/1.s", canvas.currentScript);
        assertEquals(24, canvas.mapCols);
        assertEquals(0, canvas.getVarValue("talked"));
        assertEquals(3 * 16, player().posX);
        // At least four units remain even after newGame has dropped the wandering monsters.
        assertTrue(MainGameCanvas.units.size() >= 4);
        assertEquals("/bg.mid", canvas.currentMidiName);
        RecordStore save = RecordStore.openRecordStore("S1", false);
        assertEquals(1, save.getNumRecords());
        assertEquals("hero 0级", new java.io.DataInputStream(new java.io.ByteArrayInputStream(
                RecordStore.openRecordStore("RLS", false).getRecord(1))).readUTF());

        // Gives the game time to draw frames on the new map before the screen is sampled.
        sleep(300);
        int[] hud = new int[2];
        // The pixels are read inside callSerially, on the display's event thread. hud[1] stays 0
        // until that callback has run, and waitFor polls for that.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            BufferedImage screen = (BufferedImage) ((J2SEMutableImage) ((NoUiDisplayComponent) DeviceImpl
                    .getEmulatorContext().getDisplayComponent()).getDisplayImage()).getImage();
            // The alpha byte is masked off so the values compare as plain 0xRRGGBB colours.
            hud[0] = screen.getRGB(12, 208) & 0xFFFFFF;
            hud[1] = screen.getRGB(162, 208) & 0xFFFFFF;
        });
        waitFor("a frame", () -> hud[1] != 0);
        assertEquals(0xC81E1E, hud[0]);
        assertEquals(0x283CD2, hud[1]);
    }
}
