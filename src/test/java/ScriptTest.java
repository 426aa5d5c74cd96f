/*
 * Feeds the script engine one command at a time on the first map and checks what each command
 * changes: variables, spawned and placed units, levels and restoring, messages, map packs and
 * saving. The game is started once for the whole class, so the tests share its state and remove
 * the units they spawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptTest extends Phone {
    @BeforeClass
    public static void onTheFirstMap() {
        start();
        newGame("hero");
    }

    @Test
    public void declareSpawnPlaceAndTurn() {
        // The first character of a line picks the command: 7 sets variable gold to 5.
        run("7gold,5");
        assertEquals(5, canvas.getVarValue("gold"));
        // < spawns a unit from sprite type, facing, tile column and row. Tile (3,2) becomes pixel
        // (48,32) at 16 pixels a tile.
        run("<1,left,3,2");
        Unit villager = (Unit) MainGameCanvas.units.lastElement();
        assertEquals(48, villager.posX);
        assertEquals(32, villager.posY);
        assertEquals(MainGameCanvas.LEFT, villager.direction);
        // A spawned unit takes the canvas's current unit count as its index.
        assertEquals(canvas.unitCount, villager.index);
        MainGameCanvas.units.removeElement(villager);
        // 0 places the player on a tile: column 4, row 6 gives (64,96).
        run("04,6");
        assertEquals(64, player().posX);
        assertEquals(96, player().posY);
        run(">up");
        assertEquals(MainGameCanvas.UP, player().direction);
    }

    @Test
    public void spawnMonstersLevelUpRestoreAndStopAUnit() {
        int before = MainGameCanvas.units.size();
        // d with arguments 5,2 adds two units to the end of the list.
        run("d5,2");
        assertEquals(before + 2, MainGameCanvas.units.size());
        for (int i = before; i < before + 2; i++) {
            Unit monster = (Unit) MainGameCanvas.units.elementAt(i);
            // C with a unit's index and false stops that unit by clearing active.
            run("C" + monster.index + ",false");
            assertFalse(monster.active);
        }
        dropMonsters();
        int level = player().level;
        run("]");
        assertEquals(level + 1, player().level);
        player().level = 0; // no MP comes back by itself at level 0
        player().hp = 1;
        player().mp = 1;
        player().stamina = 1;
        // V refills HP and stamina to their maxima but MP only by half its maximum. From mp 1 this
        // gives 1 + maxMp / 2.
        run("V");
        assertEquals(player().maxHp, player().hp);
        assertEquals(1 + player().maxMp / 2, player().mp);
        assertEquals(player().maxStamina, player().stamina);
    }

    @Test
    public void messagesWaitTheirTimeAndPauseTheScript() {
        waitFor("idle scripts", () -> MainGameCanvas.gameState == 5);
        // Called directly rather than through run, which would wait for scripts to be idle again.
        // The scene, duration and script state must be read while the message is still up.
        canvas.executeScriptCommand("4hello,0,true");
        assertEquals(MainGameCanvas.STATE_MESSAGE, MainGameCanvas.sceneState);
        // A duration of 0 in the command becomes 1000, while 300 is kept as given.
        assertEquals(1000, canvas.sceneDuration);
        assertTrue(canvas.messageBox.scrollable);
        // gameState 4 holds the script while the message shows; 5 is the idle state the helpers
        // wait for.
        assertEquals(4, MainGameCanvas.gameState);
        waitForScene(MainGameCanvas.STATE_PLAY);
        canvas.executeScriptCommand("4hi,300,false");
        assertEquals(300, canvas.sceneDuration);
        assertFalse(canvas.messageBox.scrollable);
        waitForScene(MainGameCanvas.STATE_PLAY);
    }

    @Test
    public void switchPacksLoadAMapAndFinishTheScene() throws Exception {
        MapData pack = MainGameCanvas.mainPak;
        // M with the pack already loaded keeps the same MapData but still starts a transition.
        // Loading another pack replaces it, and reloading the first pack then gives a new object.
        canvas.executeScriptCommand("M/m1.pak");
        assertSame(pack, MainGameCanvas.mainPak);
        assertEquals(MainGameCanvas.STATE_TRANSITION, MainGameCanvas.sceneState);
        canvas.executeScriptCommand("M/m4.pak");
        assertEquals("/m4.pak", canvas.currentMapName);
        assertTrue(MainGameCanvas.mainPak.findEntry("/4.m") >= 0);
        canvas.executeScriptCommand("M/m1.pak");
        assertNotSame(pack, MainGameCanvas.mainPak);
        // 3 loads a map and a tile set; afterwards only the player is left in the unit list.
        canvas.executeScriptCommand("3/1.m,/t.i");
        assertEquals(24, canvas.mapCols);
        assertEquals(1, MainGameCanvas.units.size());
        canvas.executeScriptCommand("f");
        assertFalse(canvas.waitingScript);
        // S1 is deleted first, so the single record found afterwards must have been written by I.
        RecordStore.deleteRecordStore("S1");
        canvas.executeScriptCommand("I");
        assertEquals(MainGameCanvas.STATE_PLAY, MainGameCanvas.sceneState);
        assertEquals(1, RecordStore.openRecordStore("S1", false).getNumRecords());
    }
}
