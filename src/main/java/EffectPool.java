import javax.microedition.lcdui.Graphics;

public final class EffectPool {
    public static final EffectPool create(byte capacity) {
        return new EffectPool();
    }

    public final void spawn(int set, short seq, short x, short y, short loops) {
    }

    public final void draw(Graphics g) {
    }
}
