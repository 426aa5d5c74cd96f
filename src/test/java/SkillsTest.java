/*
 * Casts the player's skills on the first map, with skill 1 given a level before the tests run. The
 * star key cycles through the selectable skills. Heal and restore change HP, MP and stamina by
 * fixed amounts. A cast with too little MP shows a warning instead. A projectile flies in the
 * facing direction until it hits a monster. The tests share one started game, and cast waits for
 * the player's action to return to 0 before pressing 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SkillsTest extends Phone {
    @BeforeClass
    public static void onTheFirstMap() {
        start();
        newGame("hero");
        MainGameCanvas.skillLevels[1] = 1;
    }

    private static void cast() {
        waitFor("the last action", () -> player().action == 0);
        press(MainGameCanvas.KEY_5);
    }

    @Test
    public void starCyclesTheLearntSkills() {
        select(2);
        String order = "";
        // From skill 2, seven presses visit every index once and wrap back to 2. Each press must
        // swap the icon and keep messageTimer below 20.
        for (int i = 0; i < 7; i++) {
            javax.microedition.lcdui.Image icon = MainGameCanvas.skillIconImage;
            press(MainGameCanvas.KEY_STAR);
            assertNotSame(icon, MainGameCanvas.skillIconImage);
            assertTrue(canvas.messageTimer < 20);
            order += MainGameCanvas.selectedSkillIndex;
        }
        assertEquals("3456012", order);
        // The player's skillIndex also ends on 2, the skill selected after the full cycle.
        assertEquals(2, player().skillIndex);
    }

    @Test
    public void healAndRestoreSpendMagicAndTooLittleMagicShowsAWarning() {
        run("03,5");
        player().level = 0; // no MP comes back by itself at level 0
        select(2);
        player().hp = 100;
        int mp = player().mp;
        cast();
        // Heal, skill 2, adds 30 HP for 10 MP: 100 becomes 130.
        assertEquals(130, player().hp);
        assertEquals(mp - 10, player().mp);
        select(1);
        player().mp = 100;
        player().stamina = 0;
        cast();
        assertEquals(180, player().hp);
        // Skill 1 adds 80 HP (130 to 180) and nets +5 MP (cost 20, gain 25). It also brings
        // stamina from 0 to at least 50.
        assertEquals(100 + 25 - 20, player().mp);
        assertTrue(player().stamina >= 50);
        select(2);
        player().mp = 10; // exactly the heal's cost, which is refused
        cast();
        assertTrue(player().isShowingText());
        assertEquals("魔法不足", player().textLines[0]);
        assertEquals(10, player().mp);
        assertEquals(180, player().hp);
    }

    @Test
    public void aProjectileFliesTheWayThePlayerFacesAndHitsTheFirstMonster() {
        run("03,5");
        // Every roll returns 3, so the fight's random outcomes are the same on each run.
        rollAlways(3);
        select(3);
        Unit monster = spawn(5, "left", 8, 5);
        // The target is stopped so it stays on row 5, in the path of the fireball cast to the
        // right.
        run("C" + monster.index + ",false");
        run(">right");
        cast();
        Skill fireball = (Skill) MainGameCanvas.effects.lastElement();
        // The effect's kind is 3, the selected skill. Facing right gives positive vx and zero vy.
        assertEquals(3, fireball.kind);
        assertTrue(fireball.particles[0].vx > 0 && fireball.particles[0].vy == 0);
        // A negative index means findEnemyIndex no longer finds the monster after the hit.
        waitFor("the hit", () -> canvas.findEnemyIndex(monster.index) < 0);
        waitFor("the fireball's end", () -> fireball.finished);

        // After handleMove up-left, the next projectile's velocity is negative on both axes.
        canvas.handleMove(MainGameCanvas.MOVE_UP_LEFT);
        cast();
        Skill diagonal = (Skill) MainGameCanvas.effects.lastElement();
        assertTrue(diagonal.particles[0].vx < 0 && diagonal.particles[0].vy < 0);
    }
}
