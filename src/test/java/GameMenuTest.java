/*
 * Opens the in-game menu with the right soft key on one new game and tests its stats page and its
 * task tab.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameMenuTest extends Phone {
    @BeforeClass
    public static void onTheFirstMap() {
        start();
        newGame("hero");
    }

    @Test
    public void theStatsPageSpendsStatPointsOnTheSecondPage() {
        press(MainGameCanvas.KEY_SOFT_RIGHT);
        assertEquals(MainGameCanvas.STATE_ITEM_MENU, MainGameCanvas.sceneState);
        // The menu shows four tab images. Left then right returns to the first tab before fire
        // opens the stats page.
        assertEquals(4, canvas.dialogPanel.images.length);
        press(MainGameCanvas.KEY_LEFT);
        press(MainGameCanvas.KEY_RIGHT);
        press(MainGameCanvas.KEY_FIRE);
        assertEquals(MainGameCanvas.STATE_STATS, MainGameCanvas.sceneState);
        assertEquals("等级:0", canvas.statsPanel.labels[0]);
        // Fire turns to the second page, which starts at row 7, and fire again goes back to row 0.
        press(MainGameCanvas.KEY_FIRE);
        assertEquals(7, canvas.statsPanel.topRow);
        press(MainGameCanvas.KEY_DOWN);
        player().statPoints = 0;
        // With no points left, right changes nothing. With one point, agility, hitRate and the
        // remaining-points label all change, and a further right is refused.
        press(MainGameCanvas.KEY_RIGHT);
        assertEquals("敏捷 - 0", canvas.attributePanel.labels[1]);
        player().statPoints = 1;
        int hitRate = player().hitRate;
        press(MainGameCanvas.KEY_RIGHT);
        assertEquals("敏捷 - 1", canvas.attributePanel.labels[1]);
        assertEquals(hitRate + 1, player().hitRate);
        assertEquals(0, player().statPoints);
        assertEquals("剩余点数:0", canvas.statsPanel.labels[9]);
        press(MainGameCanvas.KEY_RIGHT);
        assertEquals("敏捷 - 1", canvas.attributePanel.labels[1]);
        press(MainGameCanvas.KEY_FIRE);
        assertEquals(0, canvas.statsPanel.topRow);
        press(MainGameCanvas.KEY_SOFT_RIGHT);
        assertEquals(MainGameCanvas.STATE_PLAY, MainGameCanvas.sceneState);
    }

    @Test
    public void theTaskTabRunsTheTaskScript() {
        // The task tab runs a script that shows its message; 5 dismisses it back to play.
        openTab(3);
        waitForScene(MainGameCanvas.STATE_MESSAGE);
        assertEquals("当前任务:与村民交谈，消灭村外的怪物。", String.join("", MainGameCanvas.messageLines));
        press(MainGameCanvas.KEY_5);
        assertEquals(MainGameCanvas.STATE_PLAY, MainGameCanvas.sceneState);
    }
}
