public final class FrameClock {
    // Elapsed milliseconds per channel; channel 0 is the play time kept with the player.
    public static long[] clocks = new long[1];

    public static final void tick(byte channel, int ms) {
        // channel must be below clocks.length, and only channel 0 exists.
        clocks[channel] += ms;
    }
}
