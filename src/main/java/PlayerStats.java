public final class PlayerStats extends Actor {
    public static byte reviveCount;
    public static short tickets;
    public static boolean questFlag;
    public static boolean eventFlag;
    public Pet companion;
    public Actor[] attachments = new Actor[1];
    public short chapter;
    public boolean activated;

    public final void initNew() {
    }

    public final void refresh() {
    }

    public final void revive() {
    }
}
