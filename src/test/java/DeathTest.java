/*
 * Kills the player beside a monster three times in one game and takes a different way out of the
 * game-over form each time: unpaid revive, paid revive and ranking. @After turns the emulator's
 * SMS payment flag back off.
 */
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
        rollAlways(4); // the monster strikes at once, and the blow lands
        spawn(5, "left", 4, 5);
        waitFor("the game-over form", () -> shown() == canvas.gameOverForm);
        // A fresh Random replaces the fixed roll so that later rolls are no longer forced.
        canvas.random = new java.util.Random();
        dropMonsters(); // no blow after this, and the village's own monsters will show it has loaded again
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
        // The unpaid revive shows a message and then reloads the village; a walking unit shows
        // that its monsters are back.
        waitForScene(MainGameCanvas.STATE_MESSAGE);
        assertEquals("勇士倒下了，在村庄醒来。", String.join("", MainGameCanvas.messageLines));
        waitFor("the village and its monsters", () -> MainGameCanvas.sceneState == MainGameCanvas.STATE_PLAY
                && java.util.Arrays.stream(MainGameCanvas.units.toArray()).anyMatch(unit -> ((Unit) unit).walking));
        dropMonsters();

        dieNextToAMonster();
        org.microemu.cldc.sms.Connection.setPaid(true);
        command(canvas.commandCancel);
        // A paid revive refills hp to maxHp on the spot.
        assertEquals(player().maxHp, player().hp);

        dieNextToAMonster();
        org.microemu.cldc.sms.Connection.setPaid(false);
        // The ranking command ends on the title scene.
        command(canvas.commandNext);
        assertSame(canvas, shown());
        assertEquals(MainGameCanvas.STATE_TITLE, MainGameCanvas.sceneState);
    }
}
