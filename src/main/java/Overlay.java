import javax.microedition.lcdui.Graphics;

public final class Overlay extends Actor {
    public final void draw(Graphics g) {
    }

    public final void onKey(int key) {
    }
}
