/*
 * JUnit tests that play the running game through GameRun and check actors. They cover a monster
 * that closes in and hits with a pause between hits, and fire that strikes only what the player
 * faces. They also cover a kill that leaves a pickup only after a delay, a coin pickup and its
 * message, a notice board that scrolls, and a shooter whose shots walls and lifeless actors stop.
 * Each test starts from a fresh game begun in @Before.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class ActorsTest {
    @Before
    public void play() {
        GameRun.newGame();
    }

    /**
     * Searches only ids from world.firstDynamicId upward, the actors spawned during play, for the
     * first of the given type not flagged 128; returns null when there is none.
     */
    private static Actor dynamic(int type) {
        for(int i = GameCanvas.world.firstDynamicId; i < GameCanvas.actors.length; ++i) {
            Actor a = GameCanvas.actors[i];
            if(a != null && a.type == type && !a.hasFlag(128)) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void aNearMonsterWalksUpAndHitsWithAPauseBetweenHits() {
        Actor monster = GameRun.placed(2, 0);
        GameRun.putPlayer(monster.x, monster.y - 60);
        GameRun.waitFor(() -> GameCanvas.player.attrs[0] < 100);
        assertTrue(monster.y < 330);
        short afterFirst = GameCanvas.player.attrs[0];
        // One hit costs 5; twelve frames later the value must be unchanged, so hits come further
        // apart than that.
        assertEquals(95, afterFirst);
        GameRun.frames(12);
        assertEquals(afterFirst, GameCanvas.player.attrs[0]);
        GameRun.waitFor(() -> GameCanvas.player.attrs[0] < afterFirst);
    }

    @Test
    public void fireHitsOnlyAMonsterInFrontAndADeadOneLeavesAPickupAfterItsDelay() {
        Actor monster = GameRun.placed(2, 0);
        GameRun.putPlayer(monster.x - 20, monster.y);
        // With direction 1 the monster must still read 30. Direction 3, the one talkTo uses from
        // the left, takes it down to 20.
        GameCanvas.player.setDirection((byte) 1);
        GameRun.press(GameRun.FIRE);
        assertEquals(30, monster.attrs[0]);
        GameRun.frames(5);
        GameCanvas.player.setDirection((byte) 3);
        GameRun.press(GameRun.FIRE);
        assertEquals(20, monster.attrs[0]);
        assertEquals(monster.id, Actor.targetId);
        // Left at 1 so that the next hit kills it.
        monster.attrs[0] = 1;
        GameRun.frames(6);
        GameRun.press(GameRun.FIRE);
        assertTrue(monster.hasFlag(128));
        // The kill must spawn a type 9 actor, the pickup.
        Actor drop = dynamic(9);
        assertNotNull(drop);
        // While paused, the drop must not be among the front ids yet, since it appears only after
        // its delay.
        GameRun.still(() -> {
            for(int i = 0; i < GameCanvas.frontCount; ++i) {
                assertNotEquals(drop.id, GameCanvas.frontIds[i]);
            }
        });
        GameRun.putPlayer(drop.x, drop.y);
        GameRun.waitFor(() -> drop.hasFlag(128));
        // attrs[4] reads 10 after collecting this drop, and 15 after the placed pickup below, so
        // it evidently starts at 0 in a new game.
        assertEquals(10, GameCanvas.player.attrs[4]);
    }

    @Test
    public void aPickupGivesItsCoinsWithTheCoinMessageAndIsRemoved() {
        Actor pickup = GameRun.placed(3, 0);
        GameRun.putPlayer(pickup.x, pickup.y);
        GameRun.waitFor(() -> pickup.hasFlag(128));
        assertEquals(15, GameCanvas.player.attrs[4]);
        boolean shown = false;
        for(int i = 0; i < 6; ++i) {
            // Checks all six message slots for the coin amount with kind 0.
            shown |= "15".equals(GameCanvas.msgTexts[i]) && GameCanvas.msgKinds[i] == 0;
        }
        assertTrue(shown);
    }

    /**
     * Reads a private field by reflection and narrows any Number to int.
     */
    private static int field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(object)).intValue();
    }

    @Test
    public void theNoticeBoardOpensScrollsToItsLastLineAndClosesWhilePlayGoesOn() throws Exception {
        Actor board = GameRun.placed(5, 0);
        GameRun.putPlayer(board.x, board.y - 20);
        GameCanvas.player.setDirection((byte) 0);
        GameRun.press(GameRun.FIRE);
        assertSame(board, GameCanvas.overlay);
        int downs = 0;
        // Presses DOWN until a press leaves textHeight unchanged, counting every press including
        // that last one.
        for(int end = -1; end != field(board, "textHeight"); ++downs) {
            end = field(board, "textHeight");
            GameRun.press(GameRun.DOWN);
        }
        // The text's end stands within the 160 px panel, less than a line above its bottom.
        int end = field(board, "textHeight");
        assertTrue("text ends at " + end, end <= 160 && end > 160 - FontUtil.height);
        // The same number of UP presses must bring scroll back to 0. The overlay and state 3 stay
        // in place meanwhile, so play goes on under the board.
        for(int i = 0; i < downs; ++i) {
            GameRun.press(GameRun.UP);
        }
        assertEquals(0, field(board, "scroll"));
        assertSame(board, GameCanvas.overlay);
        assertEquals(3, GameCanvas.gameState);
        GameRun.press(GameRun.FIRE);
        assertNull(GameCanvas.overlay);
    }

    /** Waits for a live shot between left and right and returns it once it is removed. */
    private static Actor shotRemoved(int left, int right) {
        // A one-element array lets the lambda keep the shot it found.
        Actor[] shot = new Actor[1];
        GameRun.waitFor(() -> (shot[0] = dynamic(50)) != null && shot[0].x > left && shot[0].x < right);
        GameRun.waitFor(() -> shot[0].hasFlag(128));
        return shot[0];
    }

    @Test
    public void theShooterOnScreenOneHitsThePlayerAndWallsAndLifelessActorsStopItsShots() {
        GameRun.toScreenOne();
        Actor shooter = GameRun.placed(8, 0);
        GameRun.putPlayer(shooter.x - 70, shooter.y);
        // In line at 70 px, the shooter's shots reach the player.
        GameRun.waitFor(() -> GameCanvas.player.attrs[0] < 100);
        // Shots along y 200 pass below the player and end in the wall at x 192 to 223.
        GameRun.putPlayer(shooter.x - 80, shooter.y - 70);
        assertTrue(shotRemoved(0, shooter.x - 80).x >= 192);
        // The elder has no life: he stops shots and stays.
        Actor elder = GameRun.placed(1, 0);
        elder.setPosition((short) (shooter.x - 40), shooter.y);
        GameRun.putPlayer(shooter.x - 80, shooter.y);
        assertTrue(shotRemoved(elder.x, shooter.x).x > elder.x);
        assertFalse(elder.hasFlag(128));
    }
}
