import javax.microedition.lcdui.Graphics;

// Short animations at map points, each played a number of loops.
public final class EffectPool {
    private short[] sets;
    private short[] seqs;
    private short[] xs;
    private short[] ys;
    // Loops left; 0 is a free entry.
    private short[] loops;
    private short[][] anims;

    public static final EffectPool create(byte capacity) {
        EffectPool pool = new EffectPool();
        pool.sets = new short[capacity];
        pool.seqs = new short[capacity];
        pool.xs = new short[capacity];
        pool.ys = new short[capacity];
        pool.loops = new short[capacity];
        pool.anims = new short[capacity][2];
        return pool;
    }

    // A full pool drops the effect.
    public final void spawn(int set, short seq, short x, short y, short loopCount) {
        for(int i = 0; i < loops.length; ++i) {
            // The first free entry is taken. A loop count of 0 or less is never drawn, and a
            // negative count also keeps the entry taken.
            if(loops[i] == 0) {
                sets[i] = (short) set;
                seqs[i] = seq;
                xs[i] = x;
                ys[i] = y;
                loops[i] = loopCount;
                anims[i][0] = 0;
                anims[i][1] = 0;
                return;
            }
        }
    }

    public final void draw(Graphics g) {
        for(int i = 0; i < loops.length; ++i) {
            if(loops[i] > 0) {
                AnimSet set = Resources.sets[sets[i]];
                if(set == null) {
                    // An effect whose set is gone frees its entry.
                    loops[i] = 0;
                    continue;
                }

                // Effects are stored in map coordinates and shifted by the camera here.
                set.drawAnimated(g, seqs[i], anims[i], xs[i] - GameCanvas.cameraX, ys[i] - GameCanvas.cameraY, false);
                // The animation wrapped back to its start: one loop is done.
                if(anims[i][0] == 0 && anims[i][1] == 0) {
                    // A one-frame, one-tick sequence wraps on every draw, so each draw counts as
                    // one loop.
                    --loops[i];
                }
            }
        }
    }
}
