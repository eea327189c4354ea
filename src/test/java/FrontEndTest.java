/*
 * Tests the main menu, reached through GameRun.startToMenu and checked in @Before. Tests cover
 * cursor movement, the one-time music prompt and the empty save slots, Continue without a save,
 * the unreachable portal, the about and paged help screens, and pausing when the canvas is hidden.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class FrontEndTest {
    @Before
    public void menu() {
        GameRun.startToMenu();
        assertEquals(1, GameCanvas.gameState);
        assertEquals(-1, GameCanvas.subState);
    }

    @Test
    public void cursorWalksTheSixItemsSkippingTheHiddenOneAndWraps() {
        GameCanvas.menuIndex = 0;
        // DOWN and RIGHT, taken in turn, both move forward. Index 3 is never reached, and after 6
        // the cursor wraps to 0.
        int[] down = {1, 2, 4, 5, 6, 0};
        for(int i = 0; i < down.length; ++i) {
            GameRun.press(i % 2 == 0 ? GameRun.DOWN : GameRun.RIGHT);
            assertEquals(down[i], GameCanvas.menuIndex);
        }
        // UP from 0 wraps to 6, and LEFT also skips 3: 6, 5, 4, then 2.
        GameRun.press(GameRun.UP);
        assertEquals(6, GameCanvas.menuIndex);
        GameRun.press(GameRun.LEFT);
        GameRun.press(GameRun.LEFT);
        assertEquals(4, GameCanvas.menuIndex);
        GameRun.press(GameRun.LEFT);
        assertEquals(2, GameCanvas.menuIndex);
    }

    @Test
    public void newGameAsksAboutMusicOnceThenOpensTheEmptySlots() {
        GameCanvas.menuIndex = 0;
        GameRun.press(GameRun.FIRE);
        // State 13 is the music question; the left soft key turns music on and returns to state 1.
        assertEquals(13, GameCanvas.gameState);
        GameRun.press(GameRun.SOFT_LEFT);
        assertTrue(AudioPlayer.enabled);
        assertEquals(1, GameCanvas.gameState);
        // This second fire goes straight to the slot list (subState 0), with promptEnabled now
        // false and both slots shown empty.
        GameRun.press(GameRun.FIRE);
        assertFalse(GameConfig.promptEnabled);
        assertEquals(0, GameCanvas.subState);
        assertTrue(SaveManager.slotInfo[0].endsWith("Trống"));
        assertTrue(SaveManager.slotInfo[1].endsWith("Trống"));
        GameRun.press(GameRun.SOFT_RIGHT);
        assertEquals(-1, GameCanvas.subState);
    }

    @Test
    public void continueWithoutSaveShowsMessageZeroUntilAKey() {
        GameCanvas.menuIndex = 1;
        GameRun.press(GameRun.FIRE);
        // Message slot 0 shows template 0. Any key, here DOWN, closes it and leaves the cursor at
        // 1.
        assertEquals(1, GameCanvas.msgState[0]);
        assertEquals(GameCanvas.msgTemplates[0], GameCanvas.msgLines[0]);
        GameRun.press(GameRun.DOWN);
        assertEquals(-1, GameCanvas.msgState[0]);
        assertEquals(1, GameCanvas.menuIndex);
    }

    @Test
    public void moreGamesReportsTheUnreachablePortalAndStaysInTheMenu() {
        GameCanvas.menuIndex = 2;
        GameRun.press(GameRun.FIRE);
        assertEquals(GameCanvas.msgTemplates[52], GameCanvas.msgLines[0]);
        GameRun.press(GameRun.FIRE);
        assertEquals(-1, GameCanvas.msgState[0]);
        assertEquals(1, GameCanvas.gameState);
    }

    @Test
    public void aboutAndTwoHelpPages() {
        GameCanvas.menuIndex = 4;
        GameRun.press(GameRun.FIRE);
        assertEquals(4, GameCanvas.subState);
        GameRun.press(GameRun.SOFT_RIGHT);
        GameCanvas.menuIndex = 5;
        GameRun.press(GameRun.FIRE);
        assertEquals(5, GameCanvas.subState);
        // The help text must span at least two pages. RIGHT and LEFT step pageIndex, and page 2
        // starts past offset 0.
        assertTrue(UiUtil.pageStarts.length >= 2);
        GameRun.press(GameRun.RIGHT);
        assertEquals(1, UiUtil.pageIndex);
        assertTrue(UiUtil.pageStarts[1] > 0);
        GameRun.press(GameRun.LEFT);
        assertEquals(0, UiUtil.pageIndex);
        GameRun.press(GameRun.SOFT_RIGHT);
        assertEquals(-1, GameCanvas.subState);
    }

    @Test
    public void hidingPausesAndRightSoftResumes() {
        // hideNotify is called directly, as on hiding the canvas. Fire leaves the game paused, and
        // the right soft key resumes it.
        GameCanvas.instance.hideNotify();
        GameRun.frames(2);
        assertTrue(GameCanvas.paused);
        GameRun.press(GameRun.FIRE);
        assertTrue(GameCanvas.paused);
        GameRun.press(GameRun.SOFT_RIGHT);
        assertFalse(GameCanvas.paused);
    }
}
