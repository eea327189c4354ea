import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the carrier's billing and game-portal service, which cannot be had here. Nothing
 * can be bought through it: every purchase ends unpaid, activation answers unpaid, and the "more
 * games" portal is reported as unreachable. Only a test's own call may set a flag.
 */
public final class Platform {
    // Per item: bought. All false.
    public static boolean[] flags = new boolean[16];
    public static byte portalId = 0;
    // The game state to return to after the platform's own screen (state 14).
    public static byte returnState;
    // There is no service to connect to.
    public static final void init(MIDlet owner) {
    }

    // The portal is reported as unreachable; any other id starts a purchase on the platform's screen.
    public static final void open(byte id, boolean portal) {
        if(portal) {
            GameCanvas.showMessage((byte)1, (byte)52, null);
            return;
        }

        GameCanvas.changeState((byte)14);
    }

    // The purchase ends unpaid.
    public static final void update() {
        GameCanvas.changeState(returnState);
    }

    public static final boolean activate() {
        return false;
    }
}
