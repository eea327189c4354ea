import javax.microedition.lcdui.Graphics;

public final class HudIcons {
    public static final void drawCoin(Graphics g, int a, int b, short x, short y) {
    }
}
