/*
 * From the main menu, help is the second item and about the third. Each shows its text in
 * helpPanel and goes back to the menu, help with 5 and about with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest extends Phone {
    @Test
    public void helpAndAboutShowTheirTextAndGoBack() {
        start();
        waitForScene(MainGameCanvas.STATE_TITLE);
        press(MainGameCanvas.KEY_FIRE);
        press(MainGameCanvas.KEY_DOWN);
        press(MainGameCanvas.KEY_FIRE);
        assertEquals(MainGameCanvas.STATE_HELP, MainGameCanvas.sceneState);
        GridMenu help = canvas.helpPanel;
        assertEquals("*键:切换魔法", help.labels[0]);
        // The help text scrolls by itself and takes no keys.
        assertTrue(help.scrollable);
        assertFalse(help.enabled);
        press(MainGameCanvas.KEY_5);
        assertEquals(MainGameCanvas.STATE_MAIN_MENU, MainGameCanvas.sceneState);

        // The menu selection stays on help, so one down reaches about.
        press(MainGameCanvas.KEY_DOWN);
        press(MainGameCanvas.KEY_FIRE);
        assertEquals("版本号:1.0.0", canvas.helpPanel.labels[0]);
        press(MainGameCanvas.KEY_SOFT_RIGHT);
        assertEquals(MainGameCanvas.STATE_MAIN_MENU, MainGameCanvas.sceneState);
    }
}
