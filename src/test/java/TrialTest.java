/*
 * Plays a new game to screen one and talks to its first template-1 actor twice, reaching chapter
 * 3. It then takes the exit at (24, 160). That screen load must show message 28, and fire on it
 * must end the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrialTest {
    @Test
    public void chapterThreeEndsTheTrialAtTheNextScreenLoad() {
        GameRun.newGame();
        GameRun.toScreenOne();
        Actor elder = GameRun.placed(1, 0);
        for(int i = 0; i < 2; ++i) {
            GameRun.talkTo(elder);
            GameRun.waitFor(() -> GameCanvas.gameState == 8 && GameCanvas.dialogReady);
            GameRun.press(GameRun.FIRE);
            GameRun.waitFor(() -> GameCanvas.gameState == 3);
        }
        assertEquals(3, GameCanvas.player.chapter);
        GameRun.putPlayer(24, 160);
        GameRun.waitFor(() -> GameCanvas.msgState[0] == 1);
        assertEquals(28, GameCanvas.msgId);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> !GameCanvas.running);
    }
}
