/**
 * A portal: params[3] is the target screen, params[4] and params[5] the target point, params[6]
 * the direction there. While portals are enabled, the player stepping on one changes screen.
 */
public final class Portal extends Actor {
    public static boolean active;
    private static boolean triggered;

    public static final void enable() {
        active = true;
    }

    public static final void disable() {
        active = false;
    }

    // Whether a portal was taken since the last call.
    public static final boolean isTriggered() {
        // Reading clears the flag, so each taken portal is reported once.
        boolean was = triggered;
        triggered = false;
        return was;
    }

    public final void think() {
        PlayerStats player = GameCanvas.player;
        // Flag 512 on the player, which also stops its input, keeps portals from firing.
        if(!active || player.hasFlag(512) || !UiUtil.intersects(bounds, player.bounds)) {
            return;
        }

        triggered = true;
        // These are the same fields the script's goto command sets before state 11 changes screen.
        GameCanvas.transitionMode = (byte) params[3];
        GameCanvas.spawnX = params[4];
        GameCanvas.spawnY = params[5];
        GameCanvas.spawnDir = (byte) params[6];
        GameCanvas.changeState((byte) 11);
    }
}
