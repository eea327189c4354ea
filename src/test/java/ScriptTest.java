/*
 * Tests scripts in the running game: the village head's dialog and both branches of his choice, a
 * scrolled page, skipping with the pound key, and the pet joining and following. It also covers
 * screen one's entry effects and offer, a queued message, tag parsing, command encoding, and jumps
 * on variables. runAsTheHead runs commands built by Script.encode on a real speaker, and each test
 * starts from a new game.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ScriptTest {
    @Before
    public void play() {
        GameRun.newGame();
    }

    /**
     * State 8 with the given menuMode and dialogReady set means the dialog waits for input.
     */
    private static void waitDialog(int mode) {
        GameRun.waitFor(() -> GameCanvas.gameState == 8 && GameCanvas.menuMode == mode && GameCanvas.dialogReady);
    }

    /** Talks to the village head through his bubble and box to his choice. */
    private static void toTheHeadsChoice() {
        GameRun.talkTo(GameRun.placed(1, 0));
        waitDialog(0);
        GameRun.press(GameRun.FIRE);
        waitDialog(1);
        // The box's icon, break and colours are all drawn, after a bubble without icons.
        assertTrue(GameCanvas.dialogImageCount >= 1);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> GameCanvas.gameState == 12 && GameCanvas.dialogReady);
    }

    @Test
    public void theVillageHeadTalksAsksAndPansToThePortalWithAFlash() {
        toTheHeadsChoice();
        // Fire takes the first choice. By the time the flash starts, the pan in state 9 must be
        // within 80 px of 448 minus 88, the offset that centres x 448.
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> GameCanvas.gameState == 9);
        GameRun.waitFor(() -> GameCanvas.gameState == 9 && GameCanvas.flashTick > 0);
        assertEquals(448 - 88, GameCanvas.cameraX, 80);
        GameRun.waitFor(() -> GameCanvas.gameState == 3);
        GameRun.frames(2);
        // After the pan the camera follows the player exactly, at player.x minus 88.
        assertEquals(GameCanvas.player.x - 88, GameCanvas.cameraX, 0);
    }

    @Test
    public void stayingTakesTheOtherBranch() {
        toTheHeadsChoice();
        // DOWN selects the second choice, which must lead to dialog index 2 in a bubble.
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        waitDialog(0);
        assertEquals(2, GameCanvas.dialogIndex);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> GameCanvas.gameState == 3);
    }

    @Test
    public void theScrolledPageTurnsToItsEnd() {
        GameRun.talkTo(GameRun.placed(1, 1));
        waitDialog(2);
        GameRun.press(GameRun.FIRE);
        assertEquals(8, GameCanvas.gameState);
        // Up to five more presses turn the pages until the dialog closes.
        for(int i = 0; i < 5 && GameCanvas.gameState == 8; ++i) {
            GameRun.press(GameRun.FIRE);
        }
        GameRun.waitFor(() -> GameCanvas.gameState == 3);
    }

    @Test
    public void poundSkipsAnArmedScriptToItsEnd() {
        GameRun.talkTo(GameRun.placed(1, 2));
        waitDialog(0);
        assertTrue(GameCanvas.skipArmed);
        GameRun.press(GameRun.POUND);
        GameRun.waitFor(() -> GameCanvas.gameState == 3);
        assertEquals(-1, GameCanvas.msgState[0]);
        assertFalse(GameCanvas.skipArmed);
    }

    @Test
    public void thePetJoinsFollowsAttacksTheLastHitMonsterAndChangesScreenWithThePlayer() {
        Actor placedPet = GameRun.joinPet();
        Pet pet = GameCanvas.player.companion;
        assertSame(pet, GameCanvas.actors[pet.id]);
        // The placed pet is flagged 128 once the companion takes its place.
        assertTrue(placedPet.hasFlag(128));
        GameRun.putPlayer(pet.x - 80, pet.y);
        GameRun.waitFor(() -> Math.abs(pet.x - GameCanvas.player.x) <= 30);
        Actor monster = GameRun.placed(2, 0);
        // Marking the monster as last hit makes the pet go for it.
        Actor.targetId = monster.id;
        GameRun.putPlayer(monster.x - 50, monster.y - 40);
        GameRun.waitFor(() -> monster.attrs[0] < 30 || monster.hasFlag(128));
        GameRun.toScreenOne();
        assertSame(pet, GameCanvas.actors[pet.id]);
        // After the screen change the pet stands at the player's x.
        assertEquals(GameCanvas.player.x, pet.x);
    }

    @Test
    public void screenOneOpensWithBannerFadeShakeTimerAndAnUnpaidOffer() {
        GameRun.putPlayer(440, 192);
        // Entering screen one shows dialog modes 4 and then 3 before offer 31, while a timed event
        // runs.
        waitDialog(4);
        waitDialog(3);
        GameRun.waitFor(() -> GameCanvas.msgState[0] == 2);
        assertEquals(31, GameCanvas.msgId);
        assertTrue(GameCanvas.timedEvent);
        // Accepting sets returnState to 7; vars[57] set to 3 must then end the timed event.
        GameRun.press(GameRun.SOFT_LEFT);
        assertEquals(7, Platform.returnState);
        GameRun.waitFor(() -> GameCanvas.gameState == 3);
        Script.vars[57] = 3;
        GameRun.waitFor(() -> !GameCanvas.timedEvent);
    }

    /** Starts the commands as the village head's script, then gives him back his own. */
    private static void runAsTheHead(byte[]... commands) {
        // The shipped tables and the speaker's script index are restored inside the same pause,
        // right after Script.start.
        byte[][][] shipped = Script.scriptData;
        Actor speaker = GameRun.placed(1, 0);
        short script = speaker.params[0];
        GameRun.still(() -> {
            Script.scriptData = new byte[][][]{commands};
            speaker.params[0] = 0;
            Script.start(speaker);
            Script.scriptData = shipped;
            speaker.params[0] = script;
        });
    }

    @Test
    public void aMessageQueuedBehindAnotherKeepsItsOwnOffer() {
        // Message 31 comes behind 53 and must still carry its own offer, so accepting it yields
        // returnState 3.
        runAsTheHead(Script.encode("message 0 53"), Script.encode("message 2 31"));
        GameRun.waitFor(() -> GameCanvas.msgState[0] == 2);
        assertEquals(31, GameCanvas.msgId);
        Platform.returnState = 0;
        GameRun.press(GameRun.SOFT_LEFT);
        assertEquals(3, Platform.returnState);
    }

    @Test
    public void tagsBecomeSignsAndLeaveThePlainText() {
        Script.dialogTexts = new String[1];
        Script.dialogSigns = new short[1][];
        // Each of the four tags is cut from the text and becomes three shorts in the sign array.
        Script.parseTags("a[C=2]b[N]c[I=3]d[/C]", 0);
        assertEquals("abcd", Script.dialogTexts[0]);
        assertArrayEquals(new short[]{1, 2, 2, 2, 0, 0, 3, 1, 4, 4, 3, 0}, Script.dialogSigns[0]);
    }

    @Test
    public void commandsEncodeTheirArgumentsInTheirByteSizes() {
        // The first byte is the command code. pan takes -1 and 300 in two big-endian bytes each
        // (0xFFFF, then 1 and 44, since 300 = 256 + 44) and 6 in one. jump takes 1 and 7 in one
        // byte, and 129 and -2 in two.
        assertArrayEquals(new byte[]{5, -1, -1, 1, 44, 6}, Script.encode("pan -1 300 6"));
        assertArrayEquals(new byte[]{3, 1, 0, (byte) 129, -1, -2, 7}, Script.encode("jump 1 129 -2 7"));
        assertArrayEquals(new byte[]{15}, Script.encode("chapter"));
    }

    @Test
    public void aJumpOnAVariableSkipsOnlyWhenItMatchesAndAnUnknownCommandDoesNothing() {
        // Trace: vars[20] becomes 5, so jump 1 20 5 3 goes to command 3 and skips set 21. set 22
        // runs. jump 1 20 4 6 fails and falls through to set 23. Code 16, one past chapter's 15,
        // must leave chapter at 1.
        runAsTheHead(Script.encode("set 20 5"), Script.encode("jump 1 20 5 3"), Script.encode("set 21 1"),
                Script.encode("set 22 1"), Script.encode("jump 1 20 4 6"), Script.encode("set 23 1"), new byte[]{16});
        GameRun.waitFor(() -> GameCanvas.gameState == 3);
        assertArrayEquals(new short[]{5, 0, 1, 1}, new short[]{Script.vars[20], Script.vars[21], Script.vars[22], Script.vars[23]});
        assertEquals(1, GameCanvas.player.chapter);
    }
}
