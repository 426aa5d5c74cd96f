/*
 * Kills a monster spawned beside the player with a single melee blow. It then checks the reward,
 * the level-up, the saved record and the monster's death script.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MeleeTest extends Phone {
    @Test
    public void aMeleeBlowKillsAMonsterForExperienceGoldAndALevel() throws Exception {
        start();
        newGame("hero");
        run("03,5");
        rollAlways(3);
        Unit monster = spawn(5, "left", 4, 5);
        run("C" + monster.index + ",false");
        run(">right");
        select(0);
        int hp = player().hp;
        // With the roll fixed, 5 strikes the monster once and removes it from the enemies.
        press(MainGameCanvas.KEY_5);

        assertEquals(-1, canvas.findEnemyIndex(monster.index));
        assertEquals("得到:6金币", canvas.floatingMessage);
        assertEquals(6, player().gold);
        assertEquals(100, player().exp);
        assertTrue(((Skill) MainGameCanvas.effects.lastElement()).kind == -1);
        assertEquals("升级至:1", MainGameCanvas.messageLines[0]);
        assertEquals(1, player().level);
        assertEquals(5, player().statPoints);
        assertEquals(1, player().skillPoints);
        assertEquals(400, canvas.calcExpNeeded());
        // The level-up raises hp by 5% and refills stamina.
        assertEquals(hp * 105 / 100, player().hp);
        assertEquals(player().maxStamina, player().stamina);
        byte[] save = RecordStore.openRecordStore("S1", false).getRecord(1);
        // Byte 15 (2 + 8 + 4 + 1) of the first record in store "S1" reads 1 after the level-up,
        // showing that the game was saved.
        assertEquals(1, save[2 + 2 * 4 + 2 * 2 + 1]);
        waitFor("the death script", () -> canvas.getVarValue("slain") == 1);
    }
}
