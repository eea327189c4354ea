import javax.microedition.lcdui.Graphics;

public final class GameMenu {
    public static boolean popupOpen;
    public static Counters counters;

    public static final void init() {
    }

    public static final void enter() {
    }

    public static final void exit() {
    }

    public static final void update() {
    }

    public static final void draw(Graphics g) {
    }

    // Life, coins, the HUD figure in digit images, and the timed event's time left.
    public static final void drawHud(Graphics g) {
        PlayerStats player = GameCanvas.player;
        if(player == null) {
            return;
        }

        g.setColor(0);
        g.fillRect(4, 4, 52, 6);
        g.setColor(16711680);
        g.fillRect(5, 5, 50 * player.attrs[0] / Math.max(1, (int) player.attrs[1]), 4);
        HudIcons.drawCoin(g, 26, 29, (short) 10, (short) 20);
        FontUtil.drawOutlined(g, String.valueOf(player.attrs[4]), 20, 20, 6, 15790080, 0);
        UiUtil.drawDigitString(g, String.valueOf(GameCanvas.getHudValue()), (short) 172, (short) 4, 24, (byte) 0);
        if(GameCanvas.timedEvent) {
            int seconds = Script.vars[57] * GameCanvas.frameDelay / 1000;
            FontUtil.drawOutlined(g, seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60, 88, 4, 17, 16777215, 0);
        }
    }
}
