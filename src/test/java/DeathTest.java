import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

public class DeathTest extends Phone {
    @After
    public void unpaid() {
        org.microemu.cldc.sms.Connection.setPaid(false);
    }

    private static void dieNextToAMonster() {
        run("03,5");
        player().hp = 0;
        spawn(5, "left", 4, 5);
        waitFor("the game-over form", () -> shown() == canvas.gameOverForm);
        assertEquals("排名", canvas.commandNext.getLabel());
        assertEquals("复活", canvas.commandCancel.getLabel());
    }

    @Test
    public void unpaidReviveRunsTheEndScriptPaidReviveRefillsAndRankingGoesToTheTitle() {
        start();
        newGame("hero");
        dieNextToAMonster();
        command(canvas.commandCancel);
        assertSame(canvas, shown());
        waitForScene(MainGameCanvas.STATE_MESSAGE);
        assertEquals("勇士倒下了，在村庄醒来。", String.join("", MainGameCanvas.messageLines));
        waitFor("the village", () -> MainGameCanvas.sceneState == MainGameCanvas.STATE_PLAY && player().hp >= 0);
        dropMonsters();

        dieNextToAMonster();
        dropMonsters(); // before the revive, so that no blow lands before HP is read
        org.microemu.cldc.sms.Connection.setPaid(true);
        command(canvas.commandCancel);
        assertEquals(player().maxHp, player().hp);

        dieNextToAMonster();
        org.microemu.cldc.sms.Connection.setPaid(false);
        command(canvas.commandNext);
        assertSame(canvas, shown());
        assertEquals(MainGameCanvas.STATE_TITLE, MainGameCanvas.sceneState);
    }
}
