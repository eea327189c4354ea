// The companion: follows the player and attacks the actor the player hit last (Actor.targetId).
public final class Pet extends Actor {
    public final void think() {
        PlayerStats player = GameCanvas.player;
        if(player.companion != this || state == 2) {
            return;
        }

        Actor foe = targetId >= 0 ? GameCanvas.actors[targetId] : null;
        // A target with flag 128 is dropped, and the pet goes back to the player.
        target = foe != null && !foe.hasFlag(128) ? foe : null;
        Actor goal = target != null ? target : player;
        int distance = UiUtil.approxDistance(goal.x - x, goal.y - y);
        // Beyond 160 px it jumps to the player instead of walking.
        if(distance > 160) {
            setPosition(player.x, player.y);
        } else if(distance > (target != null ? 16 : 28)) {
            walkTo(goal);
        } else if(target != null && attrs[6] == 0) {
            setAction((byte) 2);
            attrs[6] = 15;
            target.hurt(attrs[2]);
        } else {
            setAction((byte) 0);
        }
    }
}
