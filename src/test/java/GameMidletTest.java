/*
 * Checks GameMidlet's helpers one at a time: text wrapping, sprite frames, animation timing,
 * string lookup and the random range. Tests that need fonts or loaded strings first bring the
 * emulator to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameMidletTest {
    @Test
    public void wrapTextBreaksAtSpacesToFitAndAtNewLines() {
        Phone.mainMenu();
        Font font = GameCanvas.fonts[0];
        // The width fits "aaa bbb" exactly, so the third word wraps; a word wider than the width
        // stays whole on its own line, and null gives one empty line.
        int width = font.stringWidth("aaa bbb");
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, GameMidlet.wrapText("aaa bbb ccc", font, width, 0));
        assertArrayEquals(new String[] {"x", "y z"}, GameMidlet.wrapText("x\ny z", font, width, 0));
        assertArrayEquals(new String[] {"aaaaaaaaaaaa", "b"}, GameMidlet.wrapText("aaaaaaaaaaaa b", font, width, 0));
        assertArrayEquals(new String[] {""}, GameMidlet.wrapText(null, font, width, 0));
    }

    @Test
    public void drawSpriteDrawsOnlyTheFrameAtItsPivot() {
        Phone.mainMenu();
        // Slot 143 is swapped for a 12 by 10 sheet, red on its left half and blue on its right,
        // and restored before the checks so later tests see the real sheet.
        Image saved = GameMidlet.spriteImages[143];
        Image sheet = Image.createImage(12, 10);
        Graphics s = sheet.getGraphics();
        s.setColor(0xff0000);
        s.fillRect(0, 0, 6, 10);
        s.setColor(0x0000ff);
        s.fillRect(6, 0, 6, 10);
        GameMidlet.spriteImages[143] = sheet;
        Image target = Image.createImage(40, 20);
        Graphics g = target.getGraphics();
        GameMidlet.drawSprite(g, 20, 5, 143, 1);
        GameMidlet.drawSprite(g, 30, 5, 143, 0x4000);
        GameMidlet.drawSprite(g, 10, 5, 143, -1);
        GameMidlet.spriteImages[143] = saved;
        int[] row = new int[40];
        target.getRGB(row, 0, 40, 0, 5, 40, 1);
        for (int x = 0; x < 40; x++) {
            // Frame 1 at pivot 20 gives blue on 14 to 19, the 0x4000 call gives frame 0's red on
            // 24 to 29, and frame -1 draws nothing.
            int expected = x >= 14 && x < 20 ? 0x0000ff : x >= 24 && x < 30 ? 0xff0000 : 0xffffff;
            assertEquals("x " + x, expected, row[x] & 0xffffff);
        }
    }

    @Test
    public void animationsPlayTheirFramesOrKeepTheCallersFrame() {
        short[] animation = GameMidlet.createAnimation(-1);
        GameMidlet.setAnimation(animation, 3);
        assertEquals(107, animation[2]);
        int[] frames = new int[10];
        for (int i = 0; i < 10; i++) {
            frames[i] = animation[3];
            GameMidlet.updateAnimation(animation);
        }
        // With these settings each frame lasts three updates, and the third frame leads back to
        // the first.
        assertArrayEquals(new int[] {0, 0, 0, 1, 1, 1, 2, 2, 2, 0}, frames);
        GameMidlet.setAnimation(animation, 2);
        // Values written over the animation after it is set are kept by the update.
        animation[2] = 106;
        animation[3] = 3;
        GameMidlet.updateAnimation(animation);
        assertEquals(106, animation[2]);
        assertEquals(3, animation[3]);
    }

    @Test
    public void stringsComeFromTheLocalesFileOrEnglish() {
        Phone.mainMenu();
        GameMidlet.setLocale("FR-FR");
        // An unknown locale falls back to the English file.
        assertEquals("/en.txt", GameMidlet.stringsFile);
        GameMidlet.setLocale(null);
        GameMidlet.loadCommonResources();
        assertEquals("Loading...", GameMidlet.getString(196));
        // Missing ids, -1 included, read as null.
        assertNull(GameMidlet.getString(5));
        assertNull(GameMidlet.getString(-1));
    }

    @Test
    public void randomRangeStaysWithinBothEnds() {
        boolean low = false;
        boolean high = false;
        for (int i = 0; i < 500; i++) {
            int n = GameMidlet.randomRange(-2, 2);
            assertTrue(n >= -2 && n <= 2);
            low |= n == -2;
            high |= n == 2;
        }
        assertTrue(low && high);
        assertEquals(0, GameMidlet.randomInt(1));
    }
}
