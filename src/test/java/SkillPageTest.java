/*
 * Opens the skill tab of the game menu (tab 2) and reads each skill's detail box. A skill can be
 * raised only when the player's level and the state of an earlier skill allow it, and raising one
 * spends a skill point. The detail helper presses down the given number of times and then fire,
 * returning the detail's first label.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkillPageTest extends Phone {
    /** Moves down the skill page that many times and shows the skill's detail. */
    private static String detail(int down) {
        for (int i = 0; i < down; i++) {
            press(MainGameCanvas.KEY_DOWN);
        }
        press(MainGameCanvas.KEY_FIRE);
        return canvas.skillDetailBox.labels[0];
    }

    @Test
    public void skillsRiseWithASkillPointOnlyWhenTheirLevelAndEarlierSkillAllow() {
        start();
        newGame("hero");
        openTab(2);
        assertEquals(MainGameCanvas.STATE_SKILL, MainGameCanvas.sceneState);
        // At level 0 this skill cannot be raised.
        assertEquals("暂时不能升级", detail(1));
        assertEquals("复苏术", canvas.skillDetailBox.lines[0]);
        press(MainGameCanvas.KEY_SOFT_RIGHT);

        player().level = 1;
        player().skillPoints = 1;
        assertEquals("暂时不能升级", detail(6));
        assertEquals("流星", canvas.skillDetailBox.lines[0]);
        // Fire on a skill that cannot be raised leaves the skill point unspent.
        press(MainGameCanvas.KEY_FIRE);
        assertEquals(1, player().skillPoints);
        press(MainGameCanvas.KEY_SOFT_RIGHT);

        // With level 1 and one point this skill can be raised. Fire spends the point and sets
        // skillLevels[1] to 1.
        assertEquals("可以升级", detail(2));
        press(MainGameCanvas.KEY_FIRE);
        assertEquals(1, MainGameCanvas.skillLevels[1]);
        assertEquals(0, player().skillPoints);
        // One soft right closes the detail, as between the earlier checks; a second one returns to
        // play.
        press(MainGameCanvas.KEY_SOFT_RIGHT);
        press(MainGameCanvas.KEY_SOFT_RIGHT);
        assertEquals(MainGameCanvas.STATE_PLAY, MainGameCanvas.sceneState);
    }
}
