/*
 * Checks the opening sequence: right after start the canvas shows the loading scene, then the
 * title, where a key press (7 here) opens the main menu. The menu's selection moves down to the
 * second item, and going up twice wraps from the first item to the last.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends Phone {
    @Test
    public void loadingThenTitleThenAnyKeyOpensTheMainMenu() {
        start();
        assertEquals(MainGameCanvas.STATE_LOADING, MainGameCanvas.sceneState);
        assertEquals(canvas, shown());
        waitForScene(MainGameCanvas.STATE_TITLE);
        press(MainGameCanvas.KEY_7);
        assertEquals(MainGameCanvas.STATE_MAIN_MENU, MainGameCanvas.sceneState);
        GridMenu menu = canvas.mainMenuPanel;
        assertEquals("开始游戏", menu.labels[menu.selected]);
        press(MainGameCanvas.KEY_DOWN);
        assertEquals("游戏帮助", menu.labels[menu.selected]);
        press(MainGameCanvas.KEY_UP);
        press(MainGameCanvas.KEY_UP);
        assertEquals("退出游戏", menu.labels[menu.selected]);
    }
}
