public final class Portal extends Actor {
    public static boolean active;

    public static final void enable() {
    }

    public static final void disable() {
    }

    public static final boolean isTriggered() {
        return false;
    }
}
