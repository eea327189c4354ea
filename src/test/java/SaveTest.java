/*
 * Drives saving, loading, continuing and deleting through the in-game menu (state 10) and the main
 * menu, and checks what is restored. That covers screen, position, stats, script variables, a
 * removed actor and the companion. It also checks that the music toggle survives SaveManager.init
 * and tests the three answers to the ticket offer. @Before clears slots 1 and 2 and starts a new
 * game, which lands in slot 1.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {
    /** Each test starts a new game in slot 1, with slot 2 empty. */
    @Before
    public void play() {
        GameRun.startToMenu();
        SaveManager.delete(1);
        SaveManager.delete(2);
        GameRun.newGame();
    }

    /**
     * Opens the game menu with the left soft key, presses DOWN index times and picks the item
     * under the cursor.
     */
    private static void menuItem(int index) {
        GameRun.press(GameRun.SOFT_LEFT);
        assertEquals(10, GameCanvas.gameState);
        for(int i = 0; i < index; ++i) {
            GameRun.press(GameRun.DOWN);
        }
        GameRun.press(GameRun.FIRE);
    }

    private static void saveAndLeave() {
        menuItem(2);
        // Item 2 shows message 53. Fire, two DOWNs and fire then open a popup, whose left soft key
        // ends in the main menu.
        assertEquals(53, GameCanvas.msgId);
        GameRun.press(GameRun.FIRE);
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        assertTrue(GameMenu.popupOpen);
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor(() -> GameCanvas.gameState == 1);
    }

    @Test
    public void aSavedSlotLoadsOntoItsScreenPlaceStatsVariablesSnapshotsAndCompanion() {
        GameRun.joinPet();
        Actor monster = GameRun.placed(2, 0);
        // Killed before saving; its flag 128 is checked after loading, back on screen 0.
        monster.hurt(1000);
        GameRun.toScreenOne();
        GameRun.putPlayer(100, 100);
        // Values set just before saving, expected again after loading.
        GameCanvas.player.attrs[4] = 42;
        GameCanvas.player.attrs[12] = 17;
        Script.vars[10] = 7;
        saveAndLeave();
        // The slot summary must begin with the slot, chapter and level text and a play time
        // starting 0:00:.
        assertTrue(SaveManager.slotInfo[0].startsWith("Lưu trữ 1|Chương 1 - Cấp 3|0:00:"));
        GameCanvas.menuIndex = 0;
        // Fire on the first item opens the slot list with slot 1 current; fire again loads it.
        GameRun.press(GameRun.FIRE);
        assertEquals(0, GameCanvas.subState);
        assertEquals(1, SaveManager.currentSlot);
        GameRun.press(GameRun.FIRE);
        // Screen 1's entry script runs again on loading.
        GameRun.declineEntryOffer();
        assertEquals(1, GameCanvas.screen);
        assertEquals(100, GameCanvas.player.x);
        assertEquals(100, GameCanvas.player.y);
        assertEquals(42, GameCanvas.player.attrs[4]);
        assertEquals(7, Script.vars[10]);
        Pet pet = GameCanvas.player.companion;
        assertEquals(6, pet.templateId);
        assertSame(pet, GameCanvas.actors[pet.id]);
        // Moving away, the loaded pet must close to within 30 px, so it came back as a live
        // companion.
        GameRun.putPlayer(160, 100);
        GameRun.waitFor(() -> Math.abs(pet.x - GameCanvas.player.x) <= 30);
        // (24, 160) leads back to screen 0, where the killed monster stays flagged 128 and
        // template 9's actor is not.
        GameRun.putPlayer(24, 160);
        GameRun.waitFor(() -> GameCanvas.gameState == 3 && GameCanvas.screen == 0);
        assertTrue(GameRun.placed(2, 0).hasFlag(128));
        assertFalse(GameRun.placed(9, 0).hasFlag(128));
    }

    @Test
    public void continueLoadsTheLastSlotSavesBackIntoItAndKeyZeroDeletesAfterAsking() {
        GameRun.putPlayer(150, 150);
        saveAndLeave();
        // A new game in slot 2, left unsaved; Continue then loads slot 1, and saves go there.
        GameRun.newGame();
        // Item 4 leaves unsaved. The cursor then stands on Continue (index 1), which must load
        // slot 1 at x 150 and without a companion.
        menuItem(4);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> GameCanvas.gameState == 1);
        assertEquals(1, GameCanvas.menuIndex);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> GameCanvas.gameState == 3);
        assertEquals(150, GameCanvas.player.x);
        assertNull(GameCanvas.player.companion);
        GameRun.putPlayer(160, 150);
        saveAndLeave();
        // The second save went into slot 1 again, so slot 2 stays empty.
        assertNull(SaveManager.slots[1]);
        assertEquals(160, SaveManager.slots[0].x);
        GameCanvas.menuIndex = 0;
        GameRun.press(GameRun.FIRE);
        // Key 0 on the slot list asks with message 51. The right soft key keeps the slot, and the
        // left one deletes it.
        GameRun.press(GameRun.ZERO);
        assertEquals(51, GameCanvas.msgId);
        GameRun.press(GameRun.SOFT_RIGHT);
        assertNotNull(SaveManager.slots[0]);
        GameRun.press(GameRun.ZERO);
        GameRun.press(GameRun.SOFT_LEFT);
        assertNull(SaveManager.slots[0]);
        assertTrue(SaveManager.slotInfo[0].endsWith("Trống"));
    }

    @Test
    public void theMenuShowsStatusTogglesMusicAndResumes() {
        menuItem(1);
        GameRun.press(GameRun.SOFT_RIGHT);
        assertEquals(10, GameCanvas.gameState);
        boolean music = AudioPlayer.enabled;
        // Two DOWNs and fire toggle music.
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        assertEquals(!music, AudioPlayer.enabled);
        GameRun.press(GameRun.SOFT_RIGHT);
        assertEquals(3, GameCanvas.gameState);
        // A restart reads the shared store again.
        AudioPlayer.enabled = music;
        SaveManager.init();
        assertEquals(!music, AudioPlayer.enabled);
    }

    @Test
    public void theTicketOfferUsesATicketOrLowersTheCounter() {
        // The third placed actor of template 1.
        Actor seller = GameRun.placed(1, 2);
        for(int answer = 0; answer < 3; ++answer) {
            // The last round starts the counter at 1 and declines with the right soft key, so the
            // final 0 shows one decline lowering it by one.
            GameMenu.counters.set(983040, answer == 1 ? 5 : 1);
            GameRun.talkTo(seller);
            for(int i = 0; i < 2; ++i) {
                GameRun.waitFor(() -> GameCanvas.gameState == 8 && GameCanvas.dialogReady);
                GameRun.press(GameRun.FIRE);
            }
            GameRun.waitFor(() -> GameCanvas.msgState[0] == 2);
            assertEquals(49, GameCanvas.msgId);
            GameRun.press(answer == 0 ? GameRun.SOFT_LEFT : GameRun.SOFT_RIGHT);
            GameRun.waitFor(() -> GameCanvas.gameState == 3);
        }
        assertEquals(0, PlayerStats.tickets);
        assertEquals(0, GameMenu.counters.get(983040));
    }
}
