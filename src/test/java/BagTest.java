/*
 * Drives the bag screen of one new game, started once for the whole class, through simulated key
 * presses. It checks potions, equipment, discarding, sorting, a map item and a return scroll.
 * Every test opens the bag with openBagWith and picks actions with choose. The tests share the
 * canvas's static slots and the player, so each test that opens the bag closes it again with the
 * right soft key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BagTest extends Phone {
    @BeforeClass
    public static void onTheFirstMap() {
        start();
        newGame("hero");
    }

    /** Fills the bag from slot 0 on and opens it with #, the first slot chosen. */
    private static void openBagWith(int... items) {
        // Empties every bag slot first; -1 is what the assertions below read as an empty slot.
        java.util.Arrays.fill(MainGameCanvas.bagSlots, (byte) -1);
        for (int item : items) {
            canvas.addItemToBag((byte) item, false);
        }
        // The bag opens on the first slot, so later presses count from slot 0.
        press(MainGameCanvas.KEY_POUND);
        assertEquals(MainGameCanvas.STATE_SHOP, MainGameCanvas.sceneState);
    }

    /**
     * Fire, then option presses of down, then fire again. The tests use option 0 to use or equip
     * an item and option 1 to discard it.
     */
    private static void choose(int option) {
        press(MainGameCanvas.KEY_FIRE);
        for (int i = 0; i < option; i++) {
            press(MainGameCanvas.KEY_DOWN);
        }
        press(MainGameCanvas.KEY_FIRE);
    }

    @Test
    public void potionsRestoreEquipmentMovesToItsSlotAndSwapsAndComesOff() {
        openBagWith(0, 16, 17, 18);
        // The item in slot 0 is expected to add 100 hp (100 to 200) and to leave its slot empty.
        player().hp = 100;
        choose(0);
        assertEquals(200, player().hp);
        assertEquals(-1, MainGameCanvas.bagSlots[0]);

        int maxStamina = player().maxStamina;
        // Right moves to slot 1, item 16. Equipping it moves it to storage slot 3 and raises
        // maxStamina by 5.
        press(MainGameCanvas.KEY_RIGHT);
        choose(0);
        assertEquals(16, MainGameCanvas.storageSlots[3]);
        assertEquals(maxStamina + 5, player().maxStamina);
        press(MainGameCanvas.KEY_RIGHT);
        choose(0);
        // Item 17 is refused below the needed level with levelNotReachedMsg, and the 5 key
        // dismisses the message with the item still in slot 2.
        assertEquals(MainGameCanvas.levelNotReachedMsg, MainGameCanvas.messageLines[0]);
        press(MainGameCanvas.KEY_5);
        assertEquals(17, MainGameCanvas.bagSlots[2]);
        // At level 9 the same choice swaps the two items: 17 goes to storage slot 3 and 16 back to
        // bag slot 2. The net gain is +10 over the starting maxStamina.
        player().level = 9;
        choose(0);
        assertEquals(17, MainGameCanvas.storageSlots[3]);
        assertEquals(16, MainGameCanvas.bagSlots[2]);
        assertEquals(maxStamina + 10, player().maxStamina);

        // Three lefts move the focus from the bag's first column over to the storage panel.
        press(MainGameCanvas.KEY_LEFT);
        press(MainGameCanvas.KEY_LEFT);
        press(MainGameCanvas.KEY_LEFT);
        assertTrue(canvas.storagePanel.isFocused());
        for (int i = 0; i < 3; i++) {
            press(MainGameCanvas.KEY_DOWN);
        }
        choose(0);
        // Taking item 17 off puts it in bag slot 0, which the potion left free, and removes its
        // whole stamina bonus.
        assertEquals(-1, MainGameCanvas.storageSlots[3]);
        assertEquals(17, MainGameCanvas.bagSlots[0]);
        assertEquals(maxStamina, player().maxStamina);
        press(MainGameCanvas.KEY_SOFT_RIGHT);
        assertEquals(MainGameCanvas.STATE_PLAY, MainGameCanvas.sceneState);
    }

    @Test
    public void discardingAndSortingTheBag() {
        openBagWith(9, 3, 7);
        choose(1);
        assertEquals(-1, MainGameCanvas.bagSlots[0]);
        // Sorting packs the remaining items to the front (3 and 7 ahead of an empty slot). Slot 29
        // is checked to still be empty at the far end.
        press(MainGameCanvas.KEY_POUND);
        assertArrayEquals(new byte[] {3, 7, -1}, java.util.Arrays.copyOf(MainGameCanvas.bagSlots, 3));
        assertEquals(-1, MainGameCanvas.bagSlots[29]);
        press(MainGameCanvas.KEY_SOFT_RIGHT);

        int maxStamina = player().maxStamina;
        openBagWith(16);
        choose(0);
        press(MainGameCanvas.KEY_LEFT);
        for (int i = 0; i < 3; i++) {
            press(MainGameCanvas.KEY_DOWN);
        }
        // Discarding straight from the equipment slot also takes its +5 back off maxStamina.
        choose(1);
        assertEquals(-1, MainGameCanvas.storageSlots[3]);
        assertEquals(maxStamina, player().maxStamina);
        press(MainGameCanvas.KEY_SOFT_RIGHT);
    }

    @Test
    public void aMapShowsTheMinimapForThreeSeconds() {
        openBagWith(5);
        choose(0);
        assertEquals(MainGameCanvas.STATE_PLAY, MainGameCanvas.sceneState);
        assertTrue(canvas.animElapsedMs < 3000);
        // The minimap counts animElapsedMs up from below 3000, and the test waits until it reaches
        // 3000.
        waitFor("the minimap's three seconds", () -> canvas.animElapsedMs >= 3000);
    }

    @Test
    public void aReturnScrollSetsASavePointThatItsStatueAndTheTownStatueTravelBetween() {
        run("010,12");
        openBagWith(4);
        choose(0);
        assertEquals(MainGameCanvas.STATE_PLAY, MainGameCanvas.sceneState);
        assertEquals(0, canvas.scriptPhase);
        // Using item 4 adds a statue as the last unit, at tile column 10, row 11, 16 pixels a
        // tile, with scriptPhase still 0.
        Unit statue = (Unit) MainGameCanvas.units.lastElement();
        assertEquals(10 * 16, statue.posX);
        assertEquals(11 * 16, statue.posY);

        run("010,13");
        // Walking up into the statue changes scriptPhase, and arriving in the village sets it to
        // 2.
        walkUntil(MainGameCanvas.KEY_UP, () -> canvas.scriptPhase != 0);
        waitFor("the village", () -> canvas.scriptPhase == 2 && MainGameCanvas.sceneState == MainGameCanvas.STATE_PLAY);
        // Monsters are dropped before the last unit is read as the town statue at tile (19, 8).
        dropMonsters();
        Unit town = (Unit) MainGameCanvas.units.lastElement();
        assertEquals(19 * 16, town.posX);
        assertEquals(8 * 16, town.posY);

        run("019,10");
        // The town statue leads back with scriptPhase -1, leaving the player on the saved tile
        // (10, 11).
        walkUntil(MainGameCanvas.KEY_UP, () -> canvas.scriptPhase != 2);
        waitFor("the save point", () -> canvas.scriptPhase == -1 && MainGameCanvas.sceneState == MainGameCanvas.STATE_PLAY);
        assertEquals(10 * 16, player().posX);
        assertEquals(11 * 16, player().posY);
    }
}
