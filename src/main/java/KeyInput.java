public final class KeyInput {
    // Keys held now, as bits.
    public static int state;
    // Keys that went down since the last frame, and those of the current frame.
    private static int pending;
    private static int pressed;
    private static int last;

    // Maps an absolute key code to its bit: arrows 1-4, fire 5, soft keys 6 and 7, '0', '5' and '#'.
    public static final int mapKey(int code) {
        switch(code) {
        case 1:
            return 1;
        case 2:
            return 2;
        case 3:
            return 4;
        case 4:
            return 8;
        case 48:
            return 16;
        case 35:
            return 2048;
        case 6:
            return 4096;
        case 7:
            return 8192;
        case 5:
        case 53:
            return 16384;
        default:
            return 0;
        }
    }

    // A key that goes down is kept until the next frame, so a tap between two frames counts once.
    public static final void setState(int keys) {
        // Only keys that were up before are added. For example, with last 1 and keys 3, pending
        // gains 2.
        pending |= keys & ~last;
        last = keys;
    }

    public static final void update() {
        // This must run once a frame, before any isPressed, so a press is seen for exactly one
        // frame.
        pressed = pending;
        pending = 0;
    }

    public static final boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static final boolean anyPressed() {
        return pressed != 0;
    }

    // Drops the keys this frame has read; a tap that came after the frame's update is kept for the next.
    public static final void clear() {
        state = 0;
        // With last cleared, a key still held counts as newly pressed at the next setState.
        last = 0;
        pressed = 0;
    }
}
