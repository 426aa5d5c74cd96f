/*
 * Checks that walking into a villager runs their script. The first talk ends with the talked
 * variable at 1, and a second talk shows a different line. It also checks that stepping onto a
 * trigger tile runs that tile's script. The message helper waits for the message scene and joins
 * the wrapped lines into one string.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TalkTest extends Phone {
    private static String message() {
        waitForScene(MainGameCanvas.STATE_MESSAGE);
        return String.join("", MainGameCanvas.messageLines);
    }

    @Test
    public void bumpingOrFiringAtAPersonRunsTheirScriptAndTriggerTilesRunTheirs() {
        start();
        newGame("hero");
        run("06,5");
        walkUntil(MainGameCanvas.KEY_UP, () -> MainGameCanvas.sceneState != MainGameCanvas.STATE_PLAY);
        assertEquals("你好，勇士！村外有怪物出没。", message());
        press(MainGameCanvas.KEY_5);
        waitFor("the script's end", () -> canvas.getVarValue("talked") == 1 && MainGameCanvas.gameState == 5);
        // Once the first script has finished with talked at 1, firing again shows the second
        // greeting.
        press(MainGameCanvas.KEY_5);
        assertEquals("又见面了！", message());
        press(MainGameCanvas.KEY_5);

        run("05,11");
        walkUntil(MainGameCanvas.KEY_DOWN, () -> MainGameCanvas.sceneState != MainGameCanvas.STATE_PLAY);
        assertEquals("村庄出口:东南角通往第四关。", message());
    }
}
