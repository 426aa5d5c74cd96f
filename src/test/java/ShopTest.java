/*
 * Walks the player up to two shopkeepers on the first map and buys and sells through the shop's
 * panels. The gold shop charges the item's price and pays back half when an item is sold. The
 * other shop adds items only when the emulator's SMS connection reports payment. Both tests share
 * one started game, and after each one the paid flag is cleared and the right soft key leaves the
 * shop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShopTest extends Phone {
    @BeforeClass
    public static void onTheFirstMap() {
        start();
        newGame("hero");
    }

    @After
    public void leave() {
        org.microemu.cldc.sms.Connection.setPaid(false);
        press(MainGameCanvas.KEY_SOFT_RIGHT);
    }

    /** Walks up to the shopkeeper standing at that column of row 3 until the shop opens. */
    private static void visit(int column) {
        // -1 marks an empty bag slot, as the assertions read it. Clearing every slot lets each
        // test check exactly what its own purchases added.
        java.util.Arrays.fill(MainGameCanvas.bagSlots, (byte) -1);
        // Puts the player in row 5 of that column, below the shopkeeper in row 3.
        run("0" + column + ",5");
        // Keeps pressing while the shop opens, as a player still holding the key does.
        walkUntil(MainGameCanvas.KEY_UP, () -> canvas.sellPanel != null);
        // walkUntil gives up after ten steps, so this wait fails with a timeout if the shop never
        // opened.
        waitFor("the shop's goods", () -> canvas.sellPanel != null);
        assertTrue(canvas.sellPanel.isFocused());
    }

    private static void buy() {
        press(MainGameCanvas.KEY_FIRE);
        press(MainGameCanvas.KEY_FIRE);
    }

    @Test
    public void theGoldShopSellsForItsPriceAndBuysBackForHalf() {
        visit(9);
        assertEquals(0, MainGameCanvas.playerMode);
        player().gold = 10;
        buy();
        // With 10 gold the item is refused. Its price is 20, as the purchase at 100 gold leaving
        // 80 shows.
        assertEquals(MainGameCanvas.notEnoughMoneyMsg, MainGameCanvas.messageLines[0]);
        press(MainGameCanvas.KEY_5);
        // The refused purchase added nothing to the bag.
        assertEquals(-1, MainGameCanvas.bagSlots[0]);
        player().gold = 100;
        buy();
        assertEquals(80, player().gold);
        assertEquals(0, MainGameCanvas.bagSlots[0]);

        // Three presses of right move the focus to the bag panel. Buying there sells the item back
        // for 10, half its 20 price: 80 + 10 = 90.
        press(MainGameCanvas.KEY_RIGHT);
        press(MainGameCanvas.KEY_RIGHT);
        press(MainGameCanvas.KEY_RIGHT);
        assertTrue(canvas.bagPanel.isFocused());
        press(MainGameCanvas.KEY_LEFT);
        buy();
        assertEquals(90, player().gold);
        assertEquals(-1, MainGameCanvas.bagSlots[0]);
    }

    @Test
    public void theSmsShopAddsItemsOnlyWhenTheSmsIsPaid() {
        visit(15);
        // playerMode is 1 in this shop and 0 in the gold shop.
        assertEquals(1, MainGameCanvas.playerMode);
        assertEquals(35, canvas.sellPanel.images.length);
        // Without payment the purchase leaves the bag empty.
        buy();
        assertEquals(-1, MainGameCanvas.bagSlots[0]);
        org.microemu.cldc.sms.Connection.setPaid(true);
        buy();
        // After one paid purchase, slot 2 holds item 0 and slot 3 is still empty. Moving right and
        // buying again puts item 1 into slot 3.
        assertEquals(0, MainGameCanvas.bagSlots[2]);
        assertEquals(-1, MainGameCanvas.bagSlots[3]);
        press(MainGameCanvas.KEY_RIGHT);
        buy();
        assertEquals(1, MainGameCanvas.bagSlots[3]);
        assertEquals(-1, MainGameCanvas.bagSlots[4]);
    }
}
