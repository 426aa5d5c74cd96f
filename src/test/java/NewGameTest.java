import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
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
        assertTrue(MainGameCanvas.units.size() >= 4);
        assertEquals("/bg.mid", canvas.currentMidiName);
        RecordStore save = RecordStore.openRecordStore("S1", false);
        assertEquals(1, save.getNumRecords());
        assertEquals("hero 0级", new java.io.DataInputStream(new java.io.ByteArrayInputStream(
                RecordStore.openRecordStore("RLS", false).getRecord(1))).readUTF());

        sleep(300);
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) ((NoUiDisplayComponent) DeviceImpl.getEmulatorContext()
                .getDisplayComponent()).getDisplayImage()).getImage();
        assertEquals(0xC81E1E, screen.getRGB(12, 208) & 0xFFFFFF);
        assertEquals(0x283CD2, screen.getRGB(162, 208) & 0xFFFFFF);
    }
}
