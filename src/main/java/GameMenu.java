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

    public static final void drawHud(Graphics g) {
    }
}
