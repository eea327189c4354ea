import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless mode and plays it with key codes, as the host does. */
public final class GameRun {
    /**
     * The negative codes are the emulator's game-key codes; 35 and 48 are the character codes of
     * '#' and '0'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, POUND = 35, ZERO = 48;

    public interface Check {
        boolean ok();
    }

    private static boolean started;
    private static DisplayAccess display;

    /** Starts the game once per JVM and skips the logos and the intro to the main menu. */
    public static void startToMenu() {
        // Later calls reuse the running game, so tests share its state and must reset what they
        // rely on.
        if(!started) {
            started = true;
            Headless.main(new String[]{"--usesystemclassloader", "GameMidlet"});
            display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            // POUND skips the intro only once sub-state -3 is reached.
            waitFor(() -> GameCanvas.gameState == 1 && GameCanvas.subState == -3);
            press(POUND);
            waitFor(() -> GameCanvas.subState == -1);
        }
    }

    /** Returns to the main menu, from wherever the last test left the game, and starts a new game in an empty slot. */
    public static void newGame() {
        startToMenu();
        waitFor(() -> GameCanvas.gameState != 2);
        // The reset is done while the loop is paused, so no frame sees a half-set state.
        still(() -> {
            GameCanvas.msgState[0] = GameCanvas.msgState[1] = -1;
            GameCanvas.overlay = null;
            GameCanvas.changeState((byte) 1);
            GameCanvas.subState = -1;
        });
        waitFor(() -> GameCanvas.gameState == 1 && GameCanvas.subState == -1);
        GameCanvas.menuIndex = 0;
        press(FIRE);
        // The music question appears only the first time; SOFT_LEFT answers it and FIRE opens the
        // slots again.
        if(GameCanvas.gameState == 13) {
            press(SOFT_LEFT);
            press(FIRE);
        }
        // When slot 1 holds a save, DOWN moves to slot 2, so a new game never overwrites it.
        keys().keyPressed(SaveManager.slots[0] == null ? UP : DOWN);
        frames(2);
        keys().keyReleased(UP);
        keys().keyReleased(DOWN);
        press(FIRE);
        waitFor(() -> GameCanvas.gameState == 3);
    }

    /** Holds the game on its pause screen, so its actor lists stand still while a check reads them. */
    public static void still(Runnable check) {
        // Two frames make sure a whole frame has ended with the pause in force before the check
        // reads.
        GameCanvas.paused = true;
        frames(2);
        try {
            check.run();
        } finally {
            // Unpaused even when the check fails, so the next test does not start paused.
            GameCanvas.paused = false;
        }
    }

    /** The nth placed actor of a template on the current screen. */
    public static Actor placed(int template, int nth) {
        for(int i = 0; i < GameCanvas.world.firstDynamicId; ++i) {
            Actor a = GameCanvas.actors[i];
            // nth counts down across matches, so 0 picks the first.
            if(a != null && a.templateId == template && nth-- == 0) {
                return a;
            }
        }
        return null;
    }

    /** Stands left of the actor, faces it and presses fire. */
    public static void talkTo(Actor actor) {
        // Fourteen pixels to the left and direction 3 face the actor from its left.
        putPlayer(actor.x - 14, actor.y);
        GameCanvas.player.setDirection((byte) 3);
        press(FIRE);
    }

    /** Talks to the pet of screen 0 through its two lines, so that it joins as the companion. */
    public static Actor joinPet() {
        Actor pet = placed(6, 0);
        talkTo(pet);
        for(int i = 0; i < 2; ++i) {
            waitFor(() -> GameCanvas.gameState == 8 && GameCanvas.dialogReady);
            press(FIRE);
        }
        waitFor(() -> GameCanvas.gameState == 3);
        return pet;
    }

    /** Takes the portal of screen 0 and declines the offer of screen 1's entry script. */
    public static void toScreenOne() {
        putPlayer(440, 192);
        waitFor(() -> GameCanvas.screen == 1);
        declineEntryOffer();
    }

    public static void declineEntryOffer() {
        // The entry offer is message 31 waiting for an answer in msgState 2.
        waitFor(() -> GameCanvas.msgState[0] == 2 && GameCanvas.msgId == 31);
        press(SOFT_RIGHT);
        waitFor(() -> GameCanvas.gameState == 3);
    }

    /** Puts the player at a map point and lets one frame pass. */
    public static void putPlayer(int x, int y) {
        GameCanvas.player.setPosition((short) x, (short) y);
        // Two frames, because the first may be one already under way when the position changed.
        frames(2);
    }

    /** Key events go through the host's event queue, as the window sends them, so they never land inside a frame. */
    public static DisplayAccess keys() {
        return display;
    }

    /** Waits until the game loop has ended n more frames. */
    public static void frames(int n) {
        for(int i = 0; i < n; ++i) {
            long start = GameCanvas.drawFrameTime;
            long limit = System.currentTimeMillis() + 5000;
            // Each frame is waited for at most 5 s, then this returns quietly, so a stopped loop
            // cannot hang a test.
            while(start == GameCanvas.drawFrameTime && System.currentTimeMillis() < limit) {
                sleep(2);
            }
        }
    }

    /** Presses and releases a key; the frame that reads it has ended when this returns. */
    public static void press(int code) {
        keys().keyPressed(code);
        // Held for two frames so a whole frame reads the key down; the frame after release ends
        // the one that read it.
        frames(2);
        keys().keyReleased(code);
        frames(1);
    }

    public static void hold(int code, int frameCount) {
        keys().keyPressed(code);
        frames(frameCount);
        keys().keyReleased(code);
        frames(1);
    }

    public static void waitFor(Check check) {
        // Gives up after 30 s and reports the game state to show where it stuck.
        long limit = System.currentTimeMillis() + 30000;
        while(!check.ok()) {
            if(System.currentTimeMillis() > limit) {
                throw new AssertionError("timed out: state " + GameCanvas.gameState + ", sub-state " + GameCanvas.subState);
            }
            sleep(5);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
