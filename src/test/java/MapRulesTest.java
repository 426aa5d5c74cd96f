/*
 * Checks map rules on the first map of a new game: loading, walkability, movement blocking and
 * scrolling the view. Cells are numbered row × 24 + column with 16-pixel tiles, as the cell
 * numbers and the 24 × 16 width show.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapRulesTest extends Phone {
    @BeforeClass
    public static void onTheFirstMap() {
        start();
        newGame("hero");
    }

    /**
     * Copies the player to a new position and direction, so tests can check moves without touching
     * the player.
     */
    private static Unit probe(int x, int y, int direction) {
        Unit unit = new Unit(player());
        unit.posX = x;
        unit.posY = y;
        unit.direction = (byte) direction;
        return unit;
    }

    @Test
    public void loadMapReadsSizeLayersTriggersAndGround() {
        assertEquals(16, canvas.mapRows);
        assertEquals(16, canvas.tileWidth);
        assertEquals(2, canvas.getMapTile(0, 3, 0));
        assertEquals(1, canvas.getMapTile(3, 3, 0));
        assertEquals(3, canvas.getMapTile(5, 13, 0));
        assertArrayEquals(new String[] {"sign.s", "go4.s"}, canvas.cellNames);
        // Only cell 14 × 24 + 22 carries a trigger, number 1 ("go4.s"); the cell beside it has
        // none.
        assertEquals(1, canvas.findMapIndex(14 * 24 + 22));
        assertEquals(-1, canvas.findMapIndex(14 * 24 + 21));
        assertEquals(1, canvas.emptyTileValue);
    }

    @Test
    public void wallsBlackTilesAndTheOutsideAreNotWalkable() {
        assertFalse(canvas.isWalkable(0));
        assertTrue(canvas.isWalkable(5 * 24 + 3));
        assertTrue(canvas.isWalkable(13 * 24 + 5));
        assertFalse(canvas.isWalkable(7 * 24 + 12));
        // A cell number far past the map's 384 cells is not walkable either.
        assertFalse(canvas.isWalkable(24 * 16 + 1000));
        // The map data has 4 leading bytes and then 2 bytes a cell. Setting a walkable cell's
        // second byte to -1 blocks it, and the byte is put back afterwards.
        byte top = canvas.mapData[4 + 2 * (5 * 24 + 3) + 1];
        canvas.mapData[4 + 2 * (5 * 24 + 3) + 1] = -1;
        assertFalse(canvas.isWalkable(5 * 24 + 3));
        canvas.mapData[4 + 2 * (5 * 24 + 3) + 1] = top;
    }

    @Test
    public void canMoveToStopsAtEdgesWallsAndUnits() {
        assertTrue(canMoveTo(probe(48, 80, MainGameCanvas.LEFT)));
        // At x 2 the map edge stops the move with no unit hit. At x 16 a wall stops it and sets
        // blockedFlag.
        assertFalse(canMoveTo(probe(2, 80, MainGameCanvas.LEFT)));
        assertEquals(-1, canvas.hitEnemyOwner);
        assertFalse(canMoveTo(probe(16, 80, MainGameCanvas.LEFT)));
        assertTrue(canvas.blockedFlag);
        Unit villager = (Unit) MainGameCanvas.units.elementAt(1);
        // A probe 12 pixels below the villager, moving up, is stopped by the villager, not by the
        // map: blockedFlag stays false and hitEnemyOwner names the villager.
        assertFalse(canMoveTo(probe(villager.posX, villager.posY + 12, MainGameCanvas.UP)));
        assertFalse(canvas.blockedFlag);
        assertEquals(villager.index, canvas.hitEnemyOwner);
    }

    private static boolean canMoveTo(Unit unit) {
        // canMoveTo is called with gameState 4, and the finally block sets it back to 5 even when
        // the call throws.
        MainGameCanvas.gameState = 4;
        try {
            return canvas.canMoveTo(unit);
        } finally {
            MainGameCanvas.gameState = 5;
        }
    }

    @Test
    public void theViewScrollsOnlyTowardTheMiddleAndWithinTheMap() {
        int x = canvas.mapOffsetX;
        int y = canvas.mapOffsetY;
        canvas.mapOffsetX = 0;
        canvas.mapOffsetY = 0;
        // At offset 0 the view cannot scroll right. Scrolling left moves the offset by −4, down to
        // a floor of 176 − 384 = −208 across and 224 − 256 = −32 down.
        assertFalse(canvas.scrollMap(MainGameCanvas.RIGHT, 4));
        assertTrue(canvas.scrollMap(MainGameCanvas.LEFT, 4));
        assertEquals(-4, canvas.mapOffsetX);
        canvas.mapOffsetX = 176 - 24 * 16;
        assertFalse(canvas.scrollMap(MainGameCanvas.LEFT, 4));
        assertTrue(canvas.scrollMap(MainGameCanvas.UP, 4));
        assertEquals(-4, canvas.mapOffsetY);
        canvas.mapOffsetY = 224 - 16 * 16;
        assertFalse(canvas.scrollMap(MainGameCanvas.UP, 4));
        assertTrue(canvas.scrollMap(MainGameCanvas.DOWN, 4));
        canvas.mapOffsetX = x;
        canvas.mapOffsetY = y;

        int screenX = player().screenX;
        // Near the left edge (screenX 20) only right is toward the middle, and near the right
        // (150) only left.
        player().screenX = 20;
        assertFalse(canvas.isTowardCenter(MainGameCanvas.LEFT));
        assertTrue(canvas.isTowardCenter(MainGameCanvas.RIGHT));
        player().screenX = 150;
        assertTrue(canvas.isTowardCenter(MainGameCanvas.LEFT));
        assertFalse(canvas.isTowardCenter(MainGameCanvas.RIGHT));
        player().screenX = screenX;
    }
}
