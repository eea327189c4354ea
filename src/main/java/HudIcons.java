import javax.microedition.lcdui.Graphics;

public final class HudIcons {
    // The coin of the public icon set: its sequences first to last are the turns of the coin.
    public static final void drawCoin(Graphics g, int first, int last, short x, short y) {
        AnimSet set = Resources.sets[Resources.publicIconSet];
        if(set != null) {
            // The sequence changes every 2 game ticks. With 26 to 29, ticks 0-1 show 26 and ticks
            // 2-3 show 27. last must not be below first.
            set.drawStill(g, first + GameCanvas.gameTimer / 2 % (last - first + 1), 0, x, y, false);
        }
    }
}
