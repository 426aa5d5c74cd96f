/*
 * Tests GridMenu by itself on the title screen's phone. Each menu gets a listener that records
 * every event as "type:index", and @After puts the canvas back as the listener. The menus hold
 * items named item0 and up, placed in the given rows and columns.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GridMenuTest extends Phone {
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void phone() {
        start();
        waitForScene(MainGameCanvas.STATE_TITLE);
    }

    @After
    public void restoreListener() {
        GridMenu.listener = canvas;
    }

    private GridMenu menu(int items, int rows, int columns) {
        String[] labels = new String[items];
        for (int i = 0; i < items; i++) {
            labels[i] = "item" + i;
        }
        GridMenu.listener = (source, type, index) -> events.add(type + ":" + index);
        return new GridMenu(null, labels, 0, 0, rows, columns, 40);
    }

    @Test
    public void downScrollsTheWindowFromTheLowerHalfAndWrapsToTheTop() {
        // Six items in three visible rows: the window scrolls once the selection passes the middle
        // row, and 8 moves down like the down key.
        GridMenu menu = menu(6, 3, 1);
        menu.handleKey(MainGameCanvas.KEY_DOWN);
        assertEquals(1, menu.selected);
        assertEquals(0, menu.topRow);
        menu.handleKey(MainGameCanvas.KEY_8);
        menu.handleKey(MainGameCanvas.KEY_8);
        assertEquals(3, menu.selected);
        assertEquals(2, menu.topRow);
        // From item 3, the third down wraps to item 0 with the window back at the top. Up from 0
        // wraps to item 5 with topRow 3, showing the last three rows.
        menu.handleKey(MainGameCanvas.KEY_DOWN);
        menu.handleKey(MainGameCanvas.KEY_DOWN);
        menu.handleKey(MainGameCanvas.KEY_DOWN);
        assertEquals(0, menu.selected);
        assertEquals(0, menu.topRow);
        menu.handleKey(MainGameCanvas.KEY_UP);
        assertEquals(5, menu.selected);
        assertEquals(3, menu.topRow);
    }

    @Test
    public void fireReportsTheSelectionAndEdgesReportWhenTheMenuDoesNotWrap() {
        GridMenu menu = menu(6, 2, 3);
        // Two rows of three. The third right at the right edge reports -2:0 and stays at item 2,
        // and 5 reports 0:2. Down goes to item 5, and the third left at the left edge reports -1:0
        // and stays at item 3.
        menu.stopAtEdges = true;
        menu.handleKey(MainGameCanvas.KEY_RIGHT);
        menu.handleKey(MainGameCanvas.KEY_RIGHT);
        menu.handleKey(MainGameCanvas.KEY_RIGHT);
        assertEquals(2, menu.selected);
        menu.handleKey(MainGameCanvas.KEY_5);
        menu.handleKey(MainGameCanvas.KEY_DOWN);
        menu.handleKey(MainGameCanvas.KEY_LEFT);
        menu.handleKey(MainGameCanvas.KEY_LEFT);
        menu.handleKey(MainGameCanvas.KEY_LEFT);
        assertEquals(3, menu.selected);
        assertEquals("[-2:0, 0:2, -1:0]", events.toString());
    }

    @Test
    public void aWindowTallerThanAPartlyFilledGridStaysAtTheTopWhenTheSelectionJumpsToTheEnd() {
        // Five items fill only two of the four visible rows. Left from item 0 wraps to item 4, and
        // up from item 0 goes to item 3; topRow stays 0 in both cases, and centred painting runs
        // around each step.
        Graphics g = Image.createImage(176, 224).getGraphics();
        GridMenu menu = menu(5, 4, 3);
        menu.align = GridMenu.ALIGN_CENTER;
        menu.paint(g);
        menu.handleKey(MainGameCanvas.KEY_LEFT);
        assertEquals(4, menu.selected);
        assertEquals(0, menu.topRow);
        menu.paint(g);
        menu.resetSelection();
        menu.handleKey(MainGameCanvas.KEY_UP);
        assertEquals(3, menu.selected);
        assertEquals(0, menu.topRow);
        menu.paint(g);
    }

    @Test
    public void aDisabledMenuTakesNoKeys() {
        GridMenu menu = menu(4, 4, 1);
        // With enabled false, keys neither move the selection nor send events.
        menu.enabled = false;
        menu.handleKey(MainGameCanvas.KEY_FIRE);
        menu.handleKey(MainGameCanvas.KEY_DOWN);
        assertEquals(0, menu.selected);
        assertEquals(0, events.size());
    }

    @Test
    public void updateScrollsAPixelAFrameUntilTheLastRowShows() {
        GridMenu menu = menu(4, 2, 1);
        // Update does nothing until scrollable is set. Then each frame adds one to pixelScroll,
        // and the 16th frame advances topRow.
        menu.update();
        assertEquals(0, menu.topRow);
        menu.scrollable = true;
        for (int i = 0; i < 15; i++) {
            menu.update();
        }
        assertEquals(15, menu.pixelScroll);
        menu.update();
        assertEquals(1, menu.topRow);
        // Scrolling stops at topRow 2, where the last of the four rows is showing, with
        // pixelScroll back at 0.
        for (int i = 0; i < 40; i++) {
            menu.update();
        }
        assertEquals(2, menu.topRow);
        assertEquals(0, menu.pixelScroll);
    }
}
