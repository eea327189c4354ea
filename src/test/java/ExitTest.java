/*
 * Checks that menu item 6 opens a confirm screen that the right soft key cancels, and that two
 * fire presses on the item end the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() {
        GameRun.startToMenu();
        GameCanvas.menuIndex = 6;
        GameRun.press(GameRun.FIRE);
        assertEquals(6, GameCanvas.subState);
        GameRun.press(GameRun.SOFT_RIGHT);
        assertEquals(-1, GameCanvas.subState);
        GameRun.press(GameRun.FIRE);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> !GameCanvas.running);
    }
}
