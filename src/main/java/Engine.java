public final class Engine {
    public static final void refresh() {
    }

    public static final void reset() {
    }

    // Stops the music before the MIDlet is destroyed.
    public static final void shutdown() {
        AudioPlayer.pause();
    }
}
