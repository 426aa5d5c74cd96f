/*
 * Checks combat formulas against a monster that @BeforeClass spawns beside the player. rollAlways
 * fixes every random roll so that each outcome is deterministic. The player and monster are shared
 * by all tests, so values set in one test carry into later ones, which is why some tests restore
 * what they change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CombatRulesTest extends Phone {
    private static Unit monster;

    @BeforeClass
    public static void nextToAMonster() {
        start();
        newGame("hero");
        run("03,5");
        run(">right");
        monster = spawn(5, "left", 4, 5);
        run("C" + monster.index + ",false");
    }

    @Test
    public void playerBlowsLandByTheHitRate() {
        player().attack = 10;
        int hp = monster.hp;
        // Roll 69 lands a 10-point blow while roll 70 leaves hp unchanged, so this player's hit
        // threshold lies between the two rolls.
        rollAlways(69);
        canvas.updateEnemy(player());
        assertEquals(hp - 10, monster.hp);
        rollAlways(70);
        canvas.updateEnemy(player());
        assertEquals(hp - 10, monster.hp);
        assertEquals(0, monster.timer);
    }

    @Test
    public void monsterBlowsLoseTheDefenceButNeverFallBelowAThird() {
        player().hp = 1000;
        player().defense = 5;
        rollAlways(0);
        // Names the monster as the hitting unit so that its update strikes the player, as the hp
        // checks show.
        canvas.hitEnemyOwner = monster.index;
        canvas.updateEnemy(monster);
        // The checks fit a 20-point blow: 20 − 5 = 15. With defence 25, 20 − 25 falls below a
        // third, so 20 / 3 = 6. Roll 1 misses.
        assertEquals(1000 - 15, player().hp);
        player().defense = 25;
        canvas.updateEnemy(monster);
        assertEquals(1000 - 15 - 6, player().hp);
        rollAlways(1);
        canvas.updateEnemy(monster);
        assertEquals(1000 - 15 - 6, player().hp);
    }

    @Test
    public void experienceNeededGrowsByLevelBand() {
        // Each row is level, expNeeded before the call, and expected result. Levels 0 to 2 start
        // from 0; from level 3 on, the result builds on the previous 1000.
        int[][] bands = {{0, 0, 100}, {1, 0, 400}, {2, 0, 1000}, {3, 1000, 1904}, {6, 1000, 1619},
                         {7, 1000, 1542}, {10, 1000, 1314}, {11, 1000, 1421}, {19, 1000, 1029},
                         {20, 1000, 1219}, {29, 1000, 1047}, {30, 1000, 1020}};
        for (int[] band : bands) {
            player().level = band[0];
            canvas.expNeeded = band[1];
            assertEquals("level " + band[0], band[2], canvas.calcExpNeeded());
        }
        // Puts the level back for the other tests that share this player.
        player().level = 0;
    }

    @Test
    public void skillDamageGrowsByItsPercentEachLevel() {
        MainGameCanvas.skillLevels[3] = 1;
        assertEquals(20, canvas.getSkillDamage(3));
        MainGameCanvas.skillLevels[3] = 3;
        // Level 1 deals 20 and level 3 deals 24, so each level past the first adds 2, a tenth of
        // 20.
        assertEquals(24, canvas.getSkillDamage(3));
        MainGameCanvas.skillLevels[3] = 4;
    }

    @Test
    public void conditionsCompareAVariableWithEachOperator() {
        // Declares coins as 3. The conditions cover <, =, > and ! (not equal), a name in any case,
        // and an undeclared name reading 0; the 8 command then sets coins to 9.
        run("7coins,3");
        assertTrue(canvas.evalCondition("coins<4"));
        assertFalse(canvas.evalCondition("coins<3"));
        assertTrue(canvas.evalCondition("COINS=3"));
        assertTrue(canvas.evalCondition("coins>2"));
        assertFalse(canvas.evalCondition("coins>3"));
        assertTrue(canvas.evalCondition("coins!2"));
        assertFalse(canvas.evalCondition("coins!3"));
        assertTrue(canvas.evalCondition("unknown=0"));
        run("8coins,9");
        assertEquals(9, canvas.getVarValue("coins"));
    }

    @Test
    public void particlesTravelTheirLifeAndStopAtTheFirstHitExceptKindFour() {
        rollAlways(0);
        player().skillIndex = 3;
        Skill fireball = new Skill(Skill.MODE_FIXED, player(), canvas, 0, 0);
        Particle p = fireball.particles[0];
        int x = p.x;
        // A large hp keeps the monster alive through every hit in this test.
        monster.hp = 30000;
        fireball.update();
        // Each update moves a fireball particle by twice the caster's speed.
        assertEquals(x + 2 * player().speed, p.x);
        int hp = monster.hp;
        for (int i = 0; i < 19 && p.life > 0; i++) {
            fireball.update();
        }
        assertEquals(0, p.life);
        // The particle's life runs out before it passes the monster's far edge, so it stopped at
        // its first hit and took hp.
        assertTrue(p.x < monster.posX + monster.width);
        assertTrue(monster.hp < hp);

        player().skillIndex = 4;
        Skill ice = new Skill(Skill.MODE_FIXED, player(), canvas, 0, 0);
        for (int i = 0; i < 3; i++) {
            ice.update();
        }
        // The kind-four particle's life is still positive but more than 3 down after 3 updates.
        assertTrue(ice.particles[0].life > 0 && ice.particles[0].life < 20 - 3);
        while (!ice.finished) {
            ice.update();
        }
        assertTrue(ice.age < 20);
        // The ice skill ends before age 20 after taking more than 2000 hp, more than the
        // fireball's single hit.
        assertTrue(monster.hp < hp - 2 * 1000);
        // Restores the selected skill for the other tests.
        player().skillIndex = MainGameCanvas.selectedSkillIndex;
    }
}
