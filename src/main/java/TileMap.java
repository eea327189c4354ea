import javax.microedition.lcdui.Graphics;

public final class TileMap {
    public int width;
    public int height;
    public int tileSize;

    public final void draw(Graphics g, int camX, int camY) {
    }
}
