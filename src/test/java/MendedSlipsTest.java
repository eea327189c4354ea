/*
 * Draws into a white 176 by 100 image and checks text layout by reading pixels back. Tests cover a
 * dialog bubble's height once a break sign follows a colour sign, where wrapped text starts and
 * breaks, where the next help page begins, and where a scrolled icon lands. GameRun.startToMenu
 * runs before each test.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MendedSlipsTest {
    private Image image;
    private Graphics g;

    @Before
    public void blankImage() {
        GameRun.startToMenu();
        image = Image.createImage(176, 100);
        g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 100);
    }

    private int rgb(int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Masks off alpha so that white compares as 0xFFFFFF.
        return pixel[0] & 0xFFFFFF;
    }

    /**
     * Scans top-down and returns the first row holding any non-white pixel, or -1 for a blank
     * image.
     */
    private int firstInkedRow() {
        for(int y = 0; y < 100; ++y) {
            for(int x = 0; x < 176; ++x) {
                if(rgb(x, y) != 0xFFFFFF) {
                    return y;
                }
            }
        }
        return -1;
    }

    /**
     * Sets a private static of GameCanvas by reflection.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void aBreakAfterTheFirstSignGivesTheTwoLineBubble() throws Exception {
        // A colour sign first, then a line break: the break must still count.
        setStatic("dialogSigns", new short[]{0, 2, 1, 2, 0, 0});
        setStatic("dialogSignCount", 2);
        Actor speaker = new Actor();
        speaker.x = 88;
        speaker.y = 150;
        // box[2] and box[3] are checked as width and height: with both signs counted the bubble is
        // 36 high, while the single colour sign gives 18.
        short[] box = GameCanvas.layoutDialog(speaker, "Chào");
        assertEquals(92, box[2]);
        assertEquals(36, box[3]);
        setStatic("dialogSigns", new short[]{0, 2, 1});
        setStatic("dialogSignCount", 1);
        assertEquals(18, GameCanvas.layoutDialog(speaker, "Chào")[3]);
    }

    @Test
    public void wrappedTextStartsAtItsOffset() {
        // Offset 30 moves the first line down, so the first ink must fall within one font height
        // below row 30.
        UiUtil.drawText(g, "Hello", (short) 30, new short[]{0, 0, 176, 100}, 17, 0);
        int top = firstInkedRow();
        assertTrue("text starts at row " + top, top >= 30 && top < 30 + FontUtil.height);
    }

    @Test
    public void aCharacterThatOverflowsTheLineStartsTheNextOne() {
        // The box is four '0's wide, so the fifth overflows and opens a second line, and two line
        // heights come back.
        short fourChars = (short) (4 * FontUtil.charWidth('0'));
        assertEquals(2 * FontUtil.height, UiUtil.drawText(g, "00000", (short) 0, new short[]{0, 0, fourChars, 100}, 20, 0));
    }

    @Test
    public void theNextHelpPageStartsAfterTheLastCharacterDrawn() {
        // Two lines of five characters fill the page; the fifth crosses the right edge each time.
        short width = (short) (12 + 4 * FontUtil.charWidth('0'));
        UiUtil.pageStarts = new short[2];
        UiUtil.pageIndex = 0;
        // Sixteen '0's, but only ten fit on the page's two lines, so the second page must start at
        // index 10.
        UiUtil.drawPage(g, "0000000000000000", new short[]{0, 0, width, (short) (12 + FontUtil.height)}, 0);
        assertEquals(10, UiUtil.pageStarts[1]);
    }

    @Test
    public void aScrolledIconIsPlacedOnceByTheScroll() {
        Resources.load((short) Resources.publicIconSet);
        UiUtil.drawTextBlock(g, "[I=0]", (short) 20, new short[]{0, 0, 176, 100}, 0);
        // The icon is centred 6 px below the scrolled line start: rows 20 to 31 for a 12 px icon.
        assertNotEquals(0xFFFFFF, rgb(8, 26));
        // Nothing may be drawn 20 px lower, which would mean the scroll was applied twice.
        assertEquals(0xFFFFFF, rgb(8, 46));
    }
}
