/*
 * Gives a new character distinct values for its stats, bag, storage, skills and a script variable,
 * then saves and goes to the title. It continues that character from the list and checks that each
 * value, its position and its current script come back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends Phone {
    @Test
    public void aSavedCharacterContinuesWhereItWasSaved() {
        start();
        newGame("hero");
        run("010,10");
        run("8talked,1");
        Unit p = player();
        p.level = 3;
        p.exp = 500;
        p.statPoints = 4;
        p.skillPoints = 2;
        p.strength = 5;
        p.agility = 6;
        p.vitality = 7;
        p.energy = 8;
        p.defense = 12;
        p.maxStamina = 400;
        p.gold = 37;
        p.attack = 33;
        p.hp = p.maxHp = 300;
        p.mp = p.maxMp = 90;
        MainGameCanvas.bagSlots[0] = 9;
        MainGameCanvas.storageSlots[0] = 13;
        MainGameCanvas.skillLevels[7] = 2;
        MainGameCanvas.skillLevels[3] = 1;
        // Soft left, fire, then cancel on the shown form lead to the title; the checks below show
        // the game was saved on the way.
        press(MainGameCanvas.KEY_SOFT_LEFT);
        press(MainGameCanvas.KEY_FIRE);
        command(canvas.commandCancel);
        assertEquals(MainGameCanvas.STATE_TITLE, MainGameCanvas.sceneState);

        press(MainGameCanvas.KEY_FIRE);
        press(MainGameCanvas.KEY_FIRE);
        // The list labels a saved character with its name and level.
        assertEquals("hero 3级", canvas.characterPanel.labels[1]);
        // Down moves past the new-character entry to the saved character.
        press(MainGameCanvas.KEY_DOWN);
        press(MainGameCanvas.KEY_FIRE);
        waitFor("the saved map", () -> MainGameCanvas.sceneState == MainGameCanvas.STATE_PLAY);
        // The map's monsters are dropped before the player is read again.
        dropMonsters();
        p = player();
        assertEquals(160, p.posX);
        assertEquals(160, p.posY);
        assertEquals(3, p.level);
        assertEquals(500, p.exp);
        assertEquals(4, p.statPoints);
        assertEquals(2, p.skillPoints);
        assertEquals(5, p.strength);
        assertEquals(6, p.agility);
        assertEquals(7, p.vitality);
        assertEquals(8, p.energy);
        assertEquals(12, p.defense);
        assertEquals(400, p.maxStamina);
        assertEquals(9, MainGameCanvas.bagSlots[0]);
        assertEquals(13, MainGameCanvas.storageSlots[0]);
        assertEquals(2, MainGameCanvas.skillLevels[7]);
        assertEquals(1, canvas.getVarValue("talked"));
        assertEquals("/1.s", canvas.currentScript);
        assertEquals(37, p.gold);
        assertEquals(33, p.attack);
        assertEquals(300, p.maxHp);
        assertEquals(90, p.maxMp);
        assertEquals(1, MainGameCanvas.skillLevels[3]);
    }
}
