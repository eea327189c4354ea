import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation set: its sequences of frames. A frame is six numbers: the image, the x, y, width
 * and height of its region, and how many ticks it is shown. Frames are drawn centred on the point.
 */
public final class AnimSet {
    public int sequenceCount;
    private short[][] frames;

    public AnimSet(short[][] frames) {
        this.frames = frames;
        sequenceCount = frames.length;
    }

    // Draws frame state[0] and advances: state[1] counts the ticks of the frame, and past the last
    // frame both go back to 0.
    public final void drawAnimated(Graphics g, int seq, short[] state, int x, int y, boolean flip) {
        drawStill(g, seq, state[0], x, y, flip);
        // Word 5 of the frame holds how many ticks it lasts. state[1] counts up to it.
        if(++state[1] >= frames[seq][state[0] * 6 + 5]) {
            state[1] = 0;
            // After the last frame, state[0] wraps to 0. Together with state[1] being reset, this
            // is the pair of zeros that EffectPool reads as a finished loop.
            if(++state[0] * 6 >= frames[seq].length) {
                state[0] = 0;
            }
        }
    }

    public final void drawStill(Graphics g, int seq, int frame, int x, int y, boolean flip) {
        short[] f = frames[seq];
        int i = frame * 6;
        ImageSlot slot = Resources.images[f[i]];
        if(slot != null && slot.image != null) {
            // A missing image is skipped without drawing, but the animation still advances.
            g.drawRegion(slot.image, f[i + 1], f[i + 2], f[i + 3], f[i + 4], flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // Sets the bit of each image this set uses, 64 to a word.
    public final void markImages(long[] bits) {
        for(int seq = 0; seq < frames.length; ++seq) {
            for(int i = 0; i < frames[seq].length; i += 6) {
                // For example, image 70 sets bit 6 of word 1. bits needs one word for every 64
                // images.
                bits[frames[seq][i] / 64] |= 1L << frames[seq][i] % 64;
            }
        }
    }

    public final void release() {
        frames = null;
    }
}
