import javax.microedition.lcdui.Graphics;

// The main menu's animated layer: the cursor animation of menu set 10 and the arrows beside the item.
public final class MenuBackdrop {
    private static AnimSet set;

    public static final void init() {
        set = Resources.sets[10];
    }

    public static final void draw(Graphics g) {
        // Nothing is drawn before init() or after release().
        if(set == null) {
            return;
        }

        // Sequence 11 plays at the frame kept in menuAnims[11]. The y of 208 less half a font
        // height is also the arrows' row.
        set.drawAnimated(g, 11, GameCanvas.menuAnims[11], 88, 208 - (FontUtil.height >> 1), false);
        // The arrow image holds the left arrow in its left half and the right one in its right half.
        if(GameCanvas.subState == -1 && GameCanvas.dirImg != null) {
            int w = GameCanvas.dirImg.getWidth() >> 1;
            int h = GameCanvas.dirImg.getHeight();
            int y = 208 - (FontUtil.height >> 1);
            g.drawRegion(GameCanvas.dirImg, 0, 0, w, h, 0, 20, y, Graphics.LEFT | Graphics.VCENTER);
            g.drawRegion(GameCanvas.dirImg, w, 0, w, h, 0, 156, y, Graphics.RIGHT | Graphics.VCENTER);
        }
    }

    public static final void release() {
        set = null;
    }
}
