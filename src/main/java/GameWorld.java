import javax.microedition.lcdui.Image;

public final class GameWorld {
    public static int baseValue;
    public TileMap map;
    public byte mode;
    public boolean portalsOn;
    public boolean frozen;
    public short firstDynamicId;
    public short[][] actorData;
    public Image cache;

    public static final GameWorld load(byte screen) {
        return null;
    }

    public final void finishLoad() {
    }

    public final boolean hasFlag(byte bit) {
        return false;
    }
}
