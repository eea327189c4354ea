import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A screen of the world, read from bin/map<screen>: its flags (1 player flag 1024, 2 the HUD figure
 * adds the script values, 4 frozen, 8 portals), tile rows, and placed actors.
 */
public final class GameWorld {
    // The base of the HUD figure.
    public static int baseValue;
    public TileMap map;
    public byte mode;
    public boolean portalsOn;
    public boolean frozen;
    public short firstDynamicId;
    // Per placed actor: template id, x, y, direction, params.
    public short[][] actorData;
    public Image cache;
    private int flags;

    // Creates the placed actors into GameCanvas.actors, followed by 60 free slots.
    public static final GameWorld load(byte screen) {
        GameWorld world = new GameWorld();
        String[] lines = GameData.readLines("map" + screen);
        Vector rows = new Vector();
        Vector placed = new Vector();
        // Tiles are 16 pixels unless a "tile" line says otherwise.
        int tileSize = 16;
        for(int i = 0; i < lines.length; ++i) {
            String key = GameData.word(lines[i], 0);
            if(key.equals("flags")) {
                world.flags = Integer.parseInt(GameData.word(lines[i], 1));
            } else if(key.equals("tile")) {
                tileSize = Integer.parseInt(GameData.word(lines[i], 1));
            } else if(key.equals("row")) {
                // Each row is a single word of tiles, kept in file order.
                rows.addElement(GameData.word(lines[i], 1));
            } else if(key.equals("actor")) {
                placed.addElement(GameData.numbers(lines[i], 1));
            }
        }

        String[] tiles = new String[rows.size()];
        rows.copyInto(tiles);
        world.map = new TileMap(tiles, tileSize);
        world.actorData = new short[placed.size()][];
        placed.copyInto(world.actorData);
        // Ids below firstDynamicId are placed actors. Ids from it up are the free slots.
        world.firstDynamicId = (short) world.actorData.length;
        // The actor array is replaced as a whole. Actors from the previous screen are no longer
        // reached through it.
        GameCanvas.actors = new Actor[world.actorData.length + 60];
        for(int i = 0; i < world.actorData.length; ++i) {
            short[] row = world.actorData[i];
            Actor actor = GameCanvas.createActor(row[0]);
            // A row that makes no actor leaves its slot null.
            if(actor != null) {
                place(actor, row, i);
            }
        }

        return world;
    }

    private static void place(Actor actor, short[] row, int index) {
        // init must come before setPosition, because boundsAt needs the template data.
        actor.init(row[0]);
        actor.id = (short) index;
        actor.dataIndex = index;
        actor.setDirection((byte) row[3]);
        actor.setPosition(row[1], row[2]);
        actor.applyData(row);
        GameCanvas.actors[index] = actor;
    }

    // The player takes the slot of the row whose template is of type 0, its start point.
    public final void finishLoad() {
        for(int i = 0; i < actorData.length; ++i) {
            if(Resources.actorTypes[actorData[i][0]] == 0) {
                // An existing player is kept with its state and position. Only its slot and id
                // move to this screen.
                if(GameCanvas.player == null) {
                    GameCanvas.player = new PlayerStats();
                    place(GameCanvas.player, actorData[i], i);
                }

                GameCanvas.player.id = (short) i;
                GameCanvas.actors[i] = GameCanvas.player;
                // Only the first type-0 row is used.
                return;
            }
        }
    }

    public final boolean hasFlag(byte bit) {
        return (flags & bit) != 0;
    }
}
