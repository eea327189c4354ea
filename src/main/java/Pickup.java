// A pickup: touched by the player it gives its coins (params[3]) or item (params[4]) and is removed.
public final class Pickup extends Actor {
    public final void think() {
        PlayerStats player = GameCanvas.player;
        if(!UiUtil.intersects(bounds, player.bounds)) {
            return;
        }

        if(params[3] > 0) {
            player.attrs[4] += params[3];
            GameCanvas.pushMessage(String.valueOf(params[3]), (byte) 0, null);
        }

        if(params[4] >= 0) {
            // An item only adds one to attrs[5]; its id is what the message shows.
            ++player.attrs[5];
            GameCanvas.pushMessage(String.valueOf(params[4]), (byte) 4, null);
        }

        // Flag 128 removes it, so it gives its contents once.
        setFlag(128);
    }
}
