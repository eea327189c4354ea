/*
 * Tests drive the game through GameRun helpers: they place the player, hold or press keys, advance
 * frames or wait on a condition, then assert on the static state of GameCanvas, PlayerStats and
 * EffectPool. Because that state is static and shared, each test starts from GameRun.newGame() in
 * the @Before method so earlier tests cannot leak into later ones.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class WorldTest {
    @Before
    public void play() {
        GameRun.newGame();
    }

    @Test
    public void aNewGameStartsOnScreenZeroWithFreshStats() {
        assertEquals(0, GameCanvas.screen);
        assertEquals(64, GameCanvas.player.x);
        assertEquals(80, GameCanvas.player.y);
        assertEquals(100, GameCanvas.player.attrs[0]);
        assertEquals(1, GameCanvas.player.chapter);
        assertEquals(1, PlayerStats.reviveCount);
        assertEquals(GameCanvas.player, GameCanvas.focusActor);
        assertNotNull(GameRun.placed(1, 0));
        assertEquals(UiUtil.levelValue(1), GameCanvas.getHudValue());
    }

    @Test
    public void heldArrowsWalkUntilAWallAndTheCameraFollows() {
        GameRun.putPlayer(120, 200);
        GameRun.hold(GameRun.RIGHT, 10);
        assertTrue(GameCanvas.player.x > 140);
        assertEquals(3, GameCanvas.player.dir);
        // The camera keeps the player 88 px from its left edge while the map allows it; 88 is half
        // of the 176 px view width used in the edge test below.
        assertEquals(GameCanvas.player.x - 88, GameCanvas.cameraX);
        // The wall of tiles (10..14, 8..9) stops a walk up at its bottom edge.
        GameRun.putPlayer(190, 180);
        GameRun.hold(GameRun.UP, 20);
        // The feet stop within one step (3 px) of the wall.
        assertTrue(GameCanvas.player.y >= 166 && GameCanvas.player.y < 169);
    }

    @Test
    public void aSolidActorStopsTheWalk() {
        Actor npc = GameRun.placed(1, 0);
        GameRun.putPlayer(npc.x - 30, npc.y);
        GameRun.hold(GameRun.RIGHT, 20);
        // Touching edges overlap, so the walk ends within one step short of touching.
        assertTrue(GameCanvas.player.x <= npc.x - 13 && GameCanvas.player.x > npc.x - 16);
        GameRun.still(() -> {
            // One position that overlaps and one that does not pin the collision reach between 11
            // and 13 px from the actor's x.
            assertSame(npc, GameCanvas.findCollider(GameCanvas.player, (short) (npc.x - 11), npc.y));
            assertNull(GameCanvas.findCollider(GameCanvas.player, (short) (npc.x - 13), npc.y));
        });
    }

    @Test
    public void theCameraStopsAtTheMapEdges() {
        GameRun.putPlayer(20, 20);
        assertEquals(0, GameCanvas.cameraX);
        assertEquals(0, GameCanvas.cameraY);
        GameRun.putPlayer(470, 370);
        // The camera clamps at map size minus view size: 480 − 176 = 304 across and 384 − 208 =
        // 176 down.
        assertEquals(480 - 176, GameCanvas.cameraX);
        assertEquals(384 - 208, GameCanvas.cameraY);
    }

    @Test
    public void onlyActorsInViewAreDrawnInYOrderAndFlagFourStillActs() {
        GameRun.putPlayer(120, 110);
        Actor far = GameRun.placed(2, 0);
        far.setFlag(4);
        GameRun.frames(2);
        GameRun.still(() -> {
            boolean drawn = false, active = false;
            for(int i = 0; i < GameCanvas.midCount; ++i) {
                drawn |= GameCanvas.midIds[i] == far.id;
                if(i > 0) {
                    // Each drawn actor's y must not exceed the previous one's, so the draw list is
                    // ordered by descending y.
                    assertTrue(GameCanvas.actors[GameCanvas.midIds[i - 1]].y >= GameCanvas.actors[GameCanvas.midIds[i]].y);
                }
            }
            for(int i = 0; i < GameCanvas.activeCount; ++i) {
                active |= GameCanvas.activeIds[i] == far.id;
            }
            assertTrue(GameCanvas.midCount >= 3);
            // The far actor is off screen and so absent from the draw list, yet flag 4 keeps it in
            // the active list.
            assertFalse(drawn);
            assertTrue(active);
        });
    }

    @Test
    public void aPortalLeadsToScreenOneAndBackWithTheSnapshot() {
        Actor npc = GameRun.placed(1, 1);
        npc.setPosition((short) 230, (short) 130);
        GameRun.toScreenOne();
        assertEquals(48, GameCanvas.player.x);
        assertEquals(160, GameCanvas.player.y);
        GameRun.putPlayer(24, 160);
        // Walking to x 24 on screen one triggers the way back; the moved actor's x of 230 proves
        // screen zero was restored from its snapshot rather than rebuilt.
        GameRun.waitFor(() -> GameCanvas.gameState == 3 && GameCanvas.screen == 0);
        assertEquals(420, GameCanvas.player.x);
        assertEquals(230, GameRun.placed(1, 1).x);
    }

    @Test
    public void aRespawningMonsterComesBackAtHomeWithTheEffect() throws Exception {
        Actor monster = GameRun.placed(9, 0);
        monster.setPosition((short) 350, (short) 250);
        monster.hurt(1000);
        assertTrue(monster.hasFlag(128));
        GameRun.waitFor(() -> GameCanvas.actors[monster.id] != monster);
        Actor back = GameCanvas.actors[monster.id];
        assertEquals(monster.homeX, back.x);
        assertFalse(back.hasFlag(128));
        // The pool's private loops array is read by reflection; a positive sum shows at least one
        // respawn effect is still running.
        Field loops = EffectPool.class.getDeclaredField("loops");
        loops.setAccessible(true);
        short[] left = (short[]) loops.get(GameCanvas.effects);
        int live = 0;
        for(short l : left) {
            live += l;
        }
        assertTrue(live > 0);
        Actor other = GameRun.placed(2, 0);
        other.hurt(1000);
        GameRun.frames(3);
        // A type-2 actor killed the same way is still the same object three frames later.
        assertSame(other, GameCanvas.actors[other.id]);
    }

    @Test
    public void deathRevivesOnceThenAsksThePlatformThenReturnsToTheMenu() {
        GameCanvas.player.setLife((short) 0);
        GameRun.waitFor(() -> GameCanvas.gameState == 4);
        GameRun.press(GameRun.FIRE);
        // The first death offers a revive: FIRE returns play to state 3, uses up the single revive
        // and restores life to 100.
        assertEquals(3, GameCanvas.gameState);
        assertEquals(0, PlayerStats.reviveCount);
        assertEquals(100, GameCanvas.player.attrs[0]);
        GameCanvas.player.setLife((short) 0);
        GameRun.waitFor(() -> GameCanvas.gameState == 4);
        // FIRE is held, not tapped, until the platform's screen (state 14) has been entered, then
        // released so the unpaid purchase can hand control back to state 4.
        GameRun.keys().keyPressed(GameRun.FIRE);
        GameRun.waitFor(() -> GameCanvas.gameState == 14 || GameCanvas.prevGameState == 14);
        GameRun.keys().keyReleased(GameRun.FIRE);
        GameRun.waitFor(() -> GameCanvas.gameState == 4);
        // With no revive left, DOWN then FIRE picks the second option, which ends in state 1.
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        assertEquals(1, GameCanvas.gameState);
    }
}
