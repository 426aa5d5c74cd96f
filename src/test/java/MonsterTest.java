/*
 * Checks that a monster spawned two tiles from the player turns to face them and strikes, and that
 * raising the player's defense shrinks each blow. rollAlways fixes every roll, so the damage per
 * blow is constant.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MonsterTest extends Phone {
    @Test
    public void aMonsterNearThePlayerTurnsToThemAndAttacks() {
        start();
        newGame("hero");
        run("03,5");
        rollAlways(4); // a monster blocked by the player strikes, and the blow lands
        Unit monster = spawn(5, "up", 5, 5);
        waitFor("the monster to face the player", () -> monster.direction == MainGameCanvas.LEFT);
        int hp = player().hp;
        waitFor("a blow", () -> player().hp < hp);
        // More than one blow may land before the check, so the loss is tested as a multiple of one
        // blow: 20 at first, 6 once defense is 30.
        assertEquals(0, (hp - player().hp) % 20);

        player().defense = 30;
        int hp2 = player().hp;
        waitFor("a blow", () -> player().hp < hp2);
        assertEquals(0, (hp2 - player().hp) % 6);
    }
}
