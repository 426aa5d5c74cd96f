import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends Phone {
    @Test
    public void loadingThenTitleThenMainMenu() {
        start();
        waitFor("title", () -> MainGameCanvas.sceneState == MainGameCanvas.STATE_TITLE);
        press(-5);
        assertEquals(MainGameCanvas.STATE_MAIN_MENU, MainGameCanvas.sceneState);
    }
}
