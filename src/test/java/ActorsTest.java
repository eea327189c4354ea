import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ActorsTest {
    @Before
    public void play() {
        GameRun.newGame();
    }

    private static Actor dynamic(int type) {
        for(int i = GameCanvas.world.firstDynamicId; i < GameCanvas.actors.length; ++i) {
            Actor a = GameCanvas.actors[i];
            if(a != null && a.type == type) {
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
        assertEquals(95, afterFirst);
        GameRun.frames(12);
        assertEquals(afterFirst, GameCanvas.player.attrs[0]);
        GameRun.waitFor(() -> GameCanvas.player.attrs[0] < afterFirst);
    }

    @Test
    public void fireHitsOnlyAMonsterInFrontAndADeadOneLeavesAPickupAfterItsDelay() {
        Actor monster = GameRun.placed(2, 0);
        GameRun.putPlayer(monster.x - 20, monster.y);
        GameCanvas.player.setDirection((byte) 1);
        GameRun.press(GameRun.FIRE);
        assertEquals(30, monster.attrs[0]);
        GameRun.frames(5);
        GameCanvas.player.setDirection((byte) 3);
        GameRun.press(GameRun.FIRE);
        assertEquals(20, monster.attrs[0]);
        assertEquals(monster.id, Actor.targetId);
        monster.attrs[0] = 1;
        GameRun.frames(6);
        GameRun.press(GameRun.FIRE);
        assertTrue(monster.hasFlag(128));
        Actor drop = dynamic(9);
        assertNotNull(drop);
        GameRun.still(() -> {
            for(int i = 0; i < GameCanvas.frontCount; ++i) {
                assertNotEquals(drop.id, GameCanvas.frontIds[i]);
            }
        });
        GameRun.putPlayer(drop.x, drop.y);
        GameRun.waitFor(() -> drop.hasFlag(128));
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
            shown |= "15".equals(GameCanvas.msgTexts[i]) && GameCanvas.msgKinds[i] == 0;
        }
        assertTrue(shown);
    }

    @Test
    public void theNoticeBoardOpensScrollsAndClosesWhilePlayGoesOn() {
        Actor board = GameRun.placed(5, 0);
        GameRun.putPlayer(board.x, board.y - 20);
        GameCanvas.player.setDirection((byte) 0);
        GameRun.press(GameRun.FIRE);
        assertSame(board, GameCanvas.overlay);
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.UP);
        assertSame(board, GameCanvas.overlay);
        assertEquals(3, GameCanvas.gameState);
        GameRun.press(GameRun.FIRE);
        assertNull(GameCanvas.overlay);
    }

    @Test
    public void thePetFollowsAttacksTheLastHitMonsterAndChangesScreenWithThePlayer() {
        Pet pet = (Pet) GameRun.placed(6, 0);
        GameCanvas.player.companion = pet;
        GameRun.putPlayer(pet.x - 80, pet.y);
        GameRun.waitFor(() -> Math.abs(pet.x - GameCanvas.player.x) <= 30);
        Actor monster = GameRun.placed(2, 0);
        Actor.targetId = monster.id;
        GameRun.putPlayer(monster.x - 50, monster.y - 40);
        GameRun.waitFor(() -> monster.attrs[0] < 30 || monster.hasFlag(128));
        GameRun.toScreenOne();
        assertSame(pet, GameCanvas.actors[pet.id]);
        assertEquals(GameCanvas.player.x, pet.x);
    }

    @Test
    public void theShooterOnScreenOneHitsThePlayerAndShotsVanishOffTheMap() {
        GameRun.toScreenOne();
        Actor shooter = GameRun.placed(8, 0);
        GameRun.putPlayer(shooter.x - 70, shooter.y);
        GameRun.waitFor(() -> dynamic(50) != null);
        GameRun.waitFor(() -> GameCanvas.player.attrs[0] < 100);
        GameCanvas.player.setLife((short) 1000);
        GameRun.putPlayer(shooter.x, shooter.y + 40);
        GameRun.frames(10);
        Actor last = dynamic(50);
        GameRun.putPlayer(shooter.x + 30, 40);
        GameRun.waitFor(() -> last == null || GameCanvas.actors[last.id] != last);
    }
}
