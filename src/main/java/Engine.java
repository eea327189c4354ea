public final class Engine {
    // The camera jumped: the map background is drawn anew at the next draw.
    public static final void refresh() {
        if(GameCanvas.world != null) {
            // A null cache makes the next draw build the background again.
            GameCanvas.world.cache = null;
        }
    }

    // Full teardown: drops the cache and the world.
    public static final void reset() {
        // Refresh must run while the world is still set, because it reaches the cache through the
        // world.
        refresh();
        GameCanvas.world = null;
    }

    // Stops the music and releases what is loaded before the MIDlet is destroyed.
    public static final void shutdown() {
        AudioPlayer.pause();
        for(int i = 0; i < Resources.setCount; ++i) {
            if(Resources.sets[i] != null) {
                // Each slot is also set to null, so the arrays hold nothing after release.
                Resources.sets[i].release();
                Resources.sets[i] = null;
            }
        }

        for(int i = 0; i < Resources.imageCount; ++i) {
            if(Resources.images[i] != null) {
                Resources.images[i].release();
                Resources.images[i] = null;
            }
        }
    }
}
