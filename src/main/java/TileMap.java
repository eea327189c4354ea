/*
 * Keeps the map as character rows sized in pixels, answers whether a pixel point is blocked, and
 * draws the map by painting every tile once into an image cached on the shared world, then
 * blitting that image shifted by the camera.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The world's tiles: '.' ground, '#' a wall that blocks. Tiles are the images tile0 and tile1.
public final class TileMap {
    public int width;
    public int height;
    public int tileSize;
    private String[] rows;

    public TileMap(String[] rows, int tileSize) {
        this.rows = rows;
        this.tileSize = tileSize;
        width = rows[0].length() * tileSize;
        height = rows.length * tileSize;
    }

    public final boolean blocked(int px, int py) {
        // Points off the map count as blocked, so its edges stop movement like walls.
        if(px < 0 || py < 0 || px >= width || py >= height) {
            return true;
        }

        // Pixels become cells by integer division: with tileSize 16, point (37, 5) reads row 0,
        // column 2.
        return rows[py / tileSize].charAt(px / tileSize) == '#';
    }

    // Draws the cached map background, which is drawn anew after Engine.refresh().
    public final void draw(Graphics g, int camX, int camY) {
        GameWorld world = GameCanvas.world;
        if(world.cache == null) {
            Image[] tiles = {UiUtil.loadImage("tile0"), UiUtil.loadImage("tile1")};
            world.cache = Image.createImage(width, height);
            Graphics cg = world.cache.getGraphics();
            for(int row = 0; row < rows.length; ++row) {
                for(int col = 0; col < rows[row].length(); ++col) {
                    cg.drawImage(tiles[rows[row].charAt(col) == '#' ? 1 : 0], col * tileSize, row * tileSize, 20);
                }
            }
        }

        g.drawImage(world.cache, -camX, -camY, 20);
    }
}
