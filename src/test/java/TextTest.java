/*
 * Tests two static text helpers of the canvas after the game has been started once for the class.
 * wrapText splits at newlines and at a pixel width, and substringBySeparator returns the nth
 * field, counted from 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest extends Phone {
    @BeforeClass
    public static void phone() {
        start();
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndAtTheWidth() {
        // A trailing newline gives a final empty line.
        assertArrayEquals(new String[] {"ab", "c", ""}, MainGameCanvas.wrapText("ab\nc\n", 1000));
        String[] lines = MainGameCanvas.wrapText("一二三四五六七八九十", 40);
        // At 40 pixels the ten characters need more than two lines. Each line stays narrower than
        // the width, and joining the lines loses no character.
        assertTrue(lines.length > 2);
        assertTrue(MainGameCanvas.measureText(lines[0], MainGameCanvas.normalFont) < 40);
        assertEquals("一二三四五六七八九十", String.join("", lines));
    }

    @Test
    public void substringBySeparatorPicksTheNthField() {
        assertEquals("a", MainGameCanvas.substringBySeparator("a,bb,c", 1, ","));
        assertEquals("bb", MainGameCanvas.substringBySeparator("a,bb,c", 2, ","));
        assertEquals("c", MainGameCanvas.substringBySeparator("a,bb,c", 3, ","));
        // An empty field between separators comes back as an empty string, while a field past the
        // end gives null.
        assertEquals("", MainGameCanvas.substringBySeparator("a,,c", 2, ","));
        assertNull(MainGameCanvas.substringBySeparator("a,bb,c", 4, ","));
        assertEquals("hero", MainGameCanvas.substringBySeparator("hero 3级", 1, " "));
    }
}
