import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TalkTest extends Phone {
    private static String message() {
        waitForScene(MainGameCanvas.STATE_MESSAGE);
        return MainGameCanvas.messageLines[0];
    }

    private static void walkUntilAMessage(int key) {
        for (int i = 0; i < 10 && MainGameCanvas.sceneState == MainGameCanvas.STATE_PLAY; i++) {
            press(key);
            sleep(100);
        }
    }

    @Test
    public void bumpingOrFiringAtAPersonRunsTheirScriptAndTriggerTilesRunTheirs() {
        start();
        newGame("hero");
        run("06,5");
        walkUntilAMessage(MainGameCanvas.KEY_UP);
        assertEquals("你好，勇士！村外有怪", message());
        press(MainGameCanvas.KEY_5);
        waitFor("the script's end", () -> canvas.getVarValue("talked") == 1 && MainGameCanvas.gameState == 5);
        press(MainGameCanvas.KEY_5);
        assertEquals("又见面了！", message());
        press(MainGameCanvas.KEY_5);

        run("05,11");
        walkUntilAMessage(MainGameCanvas.KEY_DOWN);
        assertEquals("村庄出口:东南角通往第", message());
    }
}
