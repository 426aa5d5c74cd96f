/*
 * Reads the folder pack "/co.pak". A present entry gives a non-negative result, while a missing
 * entry or a missing pack gives -1, and every read method returns null for a missing entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapDataTest {
    @Test
    public void aMissingEntryIsReportedAndReadsAsNull() {
        MapData pack = new MapData("/co.pak", true);
        assertTrue(pack.findEntry("/start.s") >= 0);
        assertEquals(-1, pack.findEntry("/nothing.s"));
        assertEquals(-1, new MapData("/none.pak", true).findEntry("/start.s"));
        assertNull(pack.readBytes("/nothing.s"));
        assertNull(pack.readText("/nothing.s"));
        assertNull(pack.openEntry("/nothing.s"));
        // The text comes back as stored, \r separators included.
        assertEquals("M/m1.pak\r6/1.s\r", pack.readText("/start.s"));
    }
}
