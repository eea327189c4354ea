/**
 * A monster: walks to the player when near and hits it in an arc, with a pause between hits. A
 * shooting monster (params[6] the shot template) shoots instead. A dead one may leave a pickup
 * (params[3] its template, params[4] coins, params[5] item).
 */
public final class Monster extends Actor {
    private Actor shot;

    public final void applyData(short[] row) {
        super.applyData(row);
        if(params[6] >= 0) {
            shot = template(params[6]);
        }
    }

    // An actor of a template, used to spawn copies of it.
    static Actor template(int id) {
        Actor actor = GameCanvas.createActor(id);
        actor.init(id);
        return actor;
    }

    public final void think() {
        PlayerStats player = GameCanvas.player;
        int distance = UiUtil.approxDistance(player.x - x, player.y - y);
        // A shooting monster notices the player from 140 px and others from 96. In states 2 and 3
        // it does nothing.
        if(distance > (shot != null ? 140 : 96) || state == 2 || state == 3) {
            return;
        }

        setDirection(directionTo(player));
        if(shot != null) {
            // attrs[6] is the pause before the next attack: a shot then waits 30 and a melee hit
            // 20.
            if(attrs[6] == 0) {
                setAction((byte) 2);
                attrs[6] = 30;
                int[] step = step(dir);
                // The shot starts 16 px ahead: facing right (3) from x 100, it appears at x 116.
                GameCanvas.spawnActor(shot, (short) (x + step[0] * 16), (short) (y + step[1] * 16), dir);
            }
            return;
        }

        if(distance > 20) {
            walkTo(player);
        } else if(attrs[6] == 0) {
            setAction((byte) 2);
            attrs[6] = 20;
            // The swing always plays, but the player is hurt only when inside the arc in front.
            if(UiUtil.isWithinArc(facing(), x, y, 128, 28, player.x, player.y)) {
                player.hurt(attrs[2]);
            }
        }
    }

    // The unit step of a direction: 0 down, 1 left, 2 up, 3 right.
    static int[] step(int dir) {
        return new int[]{dir == 1 ? -1 : dir == 3 ? 1 : 0, dir == 0 ? 1 : dir == 2 ? -1 : 0};
    }

    public final void die() {
        super.die();
        if(params[3] >= 0) {
            Actor drop = template(params[3]);
            // The copy carries the coins and item that Pickup reads from its params[3] and
            // params[4].
            drop.params[3] = params[4];
            drop.params[4] = params[5];
            drop = GameCanvas.spawnActor(drop, x, y, (byte) 0);
            // spawnActor may return null, and then no delay is set.
            if(drop != null) {
                // The pickup shows a few frames after the monster falls.
                drop.attrs[9] = 8;
            }
        }
    }
}
