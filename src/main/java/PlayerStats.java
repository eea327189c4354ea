/**
 * The player. Held arrows walk; fire talks to the actor in front that has a script, opens a
 * notice board, or attacks what is in front; the left soft key opens the game
 * menu; at life 0 the death screen opens.
 */
public final class PlayerStats extends Actor {
    public static byte reviveCount;
    public static short tickets;
    public static boolean questFlag;
    public static boolean eventFlag;
    public Pet companion;
    public Actor[] attachments = new Actor[1];
    public short chapter;
    public boolean activated;

    // Fresh stats for a new game.
    public final void initNew() {
        attrs = new short[16];
        init(templateId);
        chapter = 1;
        reviveCount = 1;
        tickets = 1;
        companion = null;
        // clocks[0] is the play time, saved with the player.
        FrameClock.clocks[0] = 0;
    }

    // Derives again what a save or a screen change does not keep.
    public final void refresh() {
        bounds = boundsAt(x, y);
        anim[0] = 0;
        anim[1] = 0;
    }

    // Revives in place with full life, using one revive.
    public final void revive() {
        --reviveCount;
        // attrs[1] is the full life.
        attrs[0] = attrs[1];
        clearFlag(128);
        setAction((byte) 0);
    }

    public final void think() {
        // This is checked first: with no life left, the player only opens the death screen.
        if(attrs[0] <= 0) {
            GameCanvas.changeState((byte) 4);
            return;
        }

        // The menu key is read before the frozen check, so the menu opens even while the world is
        // frozen.
        if(KeyInput.isPressed(4096)) {
            GameCanvas.changeState((byte) 10);
            return;
        }

        // A frozen world, flag 512 or state 2 blocks talking, attacking and walking.
        if(GameCanvas.world.frozen || hasFlag(512) || state == 2) {
            return;
        }

        if(KeyInput.isPressed(16384)) {
            Actor front = actorInFront();
            if(front instanceof Overlay) {
                ((Overlay) front).open();
            } else if(front != null && front.params[0] >= 0 && front.params[1] == 0) {
                Script.start(front);
            } else {
                attack();
            }
            return;
        }

        int keys = KeyInput.state;
        // Right wins over left, and down over up, when both are held.
        int dx = (keys & 8) != 0 ? 1 : (keys & 4) != 0 ? -1 : 0;
        int dy = (keys & 2) != 0 ? 1 : (keys & 1) != 0 ? -1 : 0;
        if(dx == 0 && dy == 0) {
            setAction((byte) 0);
            return;
        }

        // Walking diagonally faces up or down.
        setDirection(dy > 0 ? (byte) 0 : dy < 0 ? (byte) 2 : dx < 0 ? (byte) 1 : (byte) 3);
        setAction((byte) 1);
        // attrs[3] is the step per frame on each axis, so a diagonal moves that much on both.
        move(dx * attrs[3], dy * attrs[3]);
    }

    // The player's death is the death screen's, opened by think().
    public final void die() {
    }

    // The nearest drawn actor within a quarter turn in front and 28 px away.
    private Actor actorInFront() {
        Actor front = null;
        // best starts at 29 so that an actor exactly 28 px away can still be chosen.
        int best = 29;
        for(int i = 0; i < GameCanvas.actors.length; ++i) {
            Actor a = GameCanvas.actors[i];
            // Actors with flag 128 are dead or removed and are skipped.
            if(a != null && a != this && a.hasFlag(16) && !a.hasFlag(128) && UiUtil.isWithinArc(facing(), x, y, 64, 28, a.x, a.y)) {
                int distance = UiUtil.approxDistance(a.x - x, a.y - y);
                if(distance < best) {
                    best = distance;
                    front = a;
                }
            }
        }

        return front;
    }

    // Hits each monster within a quarter turn in front and 32 px away.
    private void attack() {
        setAction((byte) 2);
        for(int i = 0; i < GameCanvas.actors.length; ++i) {
            Actor a = GameCanvas.actors[i];
            if(a instanceof Monster && !a.hasFlag(128) && UiUtil.isWithinArc(facing(), x, y, 64, 32, a.x, a.y)) {
                a.hurt(attrs[2]);
                // The last monster hit becomes the pet's target.
                targetId = a.id;
                // Flag 128 after the hit means this hit killed it. attrs[12] counts kills, and
                // every 8 make a level on the save screen.
                if(a.hasFlag(128)) {
                    attrs[12] += 1;
                }
            }
        }
    }
}
