import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Actor {
    public static short targetId = -1;
    public short id;
    public short type;
    public short x;
    public short y;
    public short homeX;
    public short homeY;
    public byte state;
    public short[] params;
    public short[] attrs;
    public short[] bounds;
    public short respawnTimer;
    public int dataIndex;
    public short animId;
    public Actor target;
    public short[] path;

    public final boolean hasFlag(int flag) {
        return false;
    }

    public final void setFlag(int flag) {
    }

    public final void clearFlag(int flag) {
    }

    public final boolean hasTrait(int trait) {
        return false;
    }

    public void setAction(byte action) {
    }

    public final void setPosition(short x, short y) {
    }

    public final void setDirection(byte dir) {
    }

    public final byte directionTo(Actor other) {
        return 0;
    }

    public final void setLife(short life) {
    }

    public void respawn() {
    }

    public final short[] getBounds() {
        return bounds;
    }

    public final short[] boundsAt(short x, short y) {
        return bounds;
    }

    public void think() {
    }

    public void update() {
    }

    public void draw(Graphics g, int screenX, int screenY) {
    }

    public void save(DataOutputStream out) throws Exception {
    }

    public void load(DataInputStream in) throws Exception {
    }

    public void applyData(short[] row) {
    }

    public static final Actor copy(Actor template, short x, short y, byte dir) {
        return null;
    }
}
