/*
 * Moves the player with the arrow and number keys on the first map and checks pixel positions, the
 * view's scrolling, blocking by walls and units, and running speed against stamina. The three
 * tests share one started game, so each first places the player with the 0 script command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class WalkTest extends Phone {
    @BeforeClass
    public static void onTheFirstMap() {
        start();
        newGame("hero");
    }

    private static void walk(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    @Test
    public void keysWalkAndTheViewScrollsPastTheMiddleUntilTheEdge() {
        run("03,5");
        // Walking pace throughout: stamina refills every few frames, and on a slow machine it would
        // climb back over a fifth during the walk.
        int maxStamina = player().maxStamina;
        player().maxStamina = Integer.MAX_VALUE / 100;
        player().stamina = 0;
        // From (48,80) at walking pace: right and 6 each move 4 pixels east, and down and 8 each 4
        // south, giving (56,88).
        walk(MainGameCanvas.KEY_RIGHT, 1);
        walk(MainGameCanvas.KEY_6, 1);
        walk(MainGameCanvas.KEY_DOWN, 1);
        walk(MainGameCanvas.KEY_8, 1);
        assertEquals(56, player().posX);
        assertEquals(88, player().posY);
        // Each press of 1 moves 4 west and 2 north, so two presses reach (48,84).
        walk(MainGameCanvas.KEY_1, 2);
        assertEquals(48, player().posX);
        assertEquals(84, player().posY);
        walk(MainGameCanvas.KEY_4, 1);
        walk(MainGameCanvas.KEY_2, 1);
        assertEquals(44, player().posX);
        assertEquals(80, player().posY);
        // The player is still near the left edge, so the view has not scrolled sideways.
        assertEquals(0, canvas.mapOffsetX);

        // Forty steps down reach the bottom. The offset stops at 224 - 16 * 16 = -32 and goes no
        // further.
        walk(MainGameCanvas.KEY_DOWN, 40);
        assertEquals(224 - 16 * 16, canvas.mapOffsetY);
        run("03,10");
        walk(MainGameCanvas.KEY_RIGHT, 90);
        // The horizontal offset likewise stops at 176 - 24 * 16 = -208 for the 24 columns.
        assertEquals(176 - 24 * 16, canvas.mapOffsetX);
        // The wall along the edge, column 23, stops the hit box (x + 2, 12 wide) one step before it.
        assertEquals(352, player().posX);
        player().maxStamina = maxStamina;
    }

    @Test
    public void wallsAndUnitsBlock() {
        run("01,5");
        walk(MainGameCanvas.KEY_LEFT, 3);
        // Three presses left leave x at 16: the player is blocked there from the first step.
        assertEquals(16, player().posX);
        run("011,6");
        walk(MainGameCanvas.KEY_RIGHT, 3);
        assertEquals(11 * 16, player().posX);
        run("06,5");
        walk(MainGameCanvas.KEY_UP, 10);
        // Walking up under column 6 stops against the villager above, at y 3 * 16 + 12 = 60.
        assertEquals(3 * 16 + 12, player().posY);
    }

    @Test
    public void runningSpendsStaminaAndTiredPlayersWalkSlower() {
        run("03,5");
        player().stamina = 300;
        walk(MainGameCanvas.KEY_DOWN, 1);
        // y is read after one step, so the five measured steps run at one pace: 6 pixels each with
        // stamina 300, and 4 each with stamina 30.
        int y = player().posY;
        walk(MainGameCanvas.KEY_DOWN, 5);
        assertEquals(y + 5 * 6, player().posY);
        assertTrue(player().stamina < 300);
        player().stamina = 30;
        walk(MainGameCanvas.KEY_UP, 1);
        y = player().posY;
        walk(MainGameCanvas.KEY_UP, 5);
        assertEquals(y - 5 * 4, player().posY);
        // After resting, stamina has refilled above 30.
        sleep(800);
        assertTrue(player().stamina > 30);
    }
}
