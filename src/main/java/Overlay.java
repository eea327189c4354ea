import javax.microedition.lcdui.Graphics;

// A notice board: talked to, it shows its tagged text (message params[3]) in a panel over the game.
public final class Overlay extends Actor {
    /**
     * These are x, y, width and height. The black backing reaches 4 px past each side.
     */
    private static final short[] PANEL = {12, 24, 152, 160};
    private short scroll;
    private int textHeight;

    public final void open() {
        scroll = 0;
        GameCanvas.overlay = this;
    }

    public final void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(PANEL[0] - 4, PANEL[1] - 4, PANEL[2] + 8, PANEL[3] + 8);
        textHeight = UiUtil.drawTextBlock(g, GameCanvas.msgTemplates[params[3]], scroll, PANEL, 16777215);
        // The clip is set back to the whole 176 by 208 screen before the label in the corner is
        // drawn.
        g.setClip(0, 0, 176, 208);
        FontUtil.drawString(g, "Trở về", 176, 208, 40, 16777215);
    }

    // Up and down scroll a line at a time within the text; fire or the right soft key closes.
    // textHeight is where the scrolled text ends below the panel's top.
    public final void onKey(int key) {
        // scroll is 0 or below. Up stops at the top, and down stops once the text ends within the
        // panel's 160 px.
        if((key & 1) != 0 && scroll < 0) {
            scroll += FontUtil.height;
        } else if((key & 2) != 0 && textHeight > PANEL[3]) {
            scroll -= FontUtil.height;
        } else if((key & 24576) != 0) {
            GameCanvas.overlay = null;
        }
    }
}
