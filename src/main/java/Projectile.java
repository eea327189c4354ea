// A shot: flies in its direction, hurts the first solid actor it hits (one without life only stops
// it), and is removed at a blocked tile or off the map.
public final class Projectile extends Actor {
    public final void think() {
        int[] step = Monster.step(dir);
        // attrs[3] is the speed in px per frame.
        setPosition((short) (x + step[0] * attrs[3]), (short) (y + step[1] * attrs[3]));
        if(GameCanvas.world.map.blocked(x, y)) {
            setFlag(128);
            return;
        }

        for(int i = 0; i < GameCanvas.actors.length; ++i) {
            Actor a = GameCanvas.actors[i];
            // Only actors with trait 2 stop it, and only the first found in actor order is struck.
            if(a != null && a != this && a.hasTrait(2) && !a.hasFlag(128) && UiUtil.intersects(bounds, a.bounds)) {
                // attrs[1] is full life; an actor with none only stops the shot.
                if(a.attrs[1] > 0) {
                    a.hurt(attrs[2]);
                }
                setFlag(128);
                return;
            }
        }
    }
}
