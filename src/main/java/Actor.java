import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The base of every actor. Its static data comes from its template (GameData.templates) and from
 * its row of the world's placed actors: template id, x, y, direction, then params. params[0] is the
 * script, params[1] how it starts (0 talk, 1 touch, 2 on entering the screen), params[2] the
 * frames before a dead actor with trait 1 respawns; the others belong to each kind of actor.
 * attrs: 0 life, 1 full life, 2 attack, 3 speed, 4 coins, 5 items, 6 hit pause, 7 action frames,
 * 9 frames before a pickup shows, 12 experience.
 */
public class Actor {
    // The actor the companion attacks: the one the player hit last.
    public static short targetId = -1;
    public short id;
    public short type;
    public short templateId;
    public short x;
    public short y;
    public short homeX;
    public short homeY;
    public byte state;
    public byte dir;
    public int flags;
    public int traits;
    public short[] params = new short[8];
    public short[] attrs = new short[16];
    public short[] bounds = new short[4];
    public short respawnTimer;
    public int dataIndex;
    public short animId;
    public Actor target;
    public short[] path;
    // The animation state: frame and tick.
    public short[] anim = new short[2];
    // The template: set, first sequence, action sequences, life, attack, speed, flags, traits, half width, height.
    public short[] data;

    // Takes the template's static data.
    public void init(int template) {
        // Every template value is taken again here, so a second init on the same actor overwrites
        // earlier changes to life, attack, speed, flags and traits.
        templateId = (short) template;
        type = Resources.actorTypes[template];
        data = GameData.templates[template];
        animId = data[0];
        // A new actor starts at full life.
        attrs[0] = attrs[1] = data[3];
        attrs[2] = data[4];
        attrs[3] = data[5];
        flags = data[6];
        traits = data[7];
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void setFlag(int flag) {
        flags |= flag;
    }

    public final void clearFlag(int flag) {
        flags &= ~flag;
    }

    public final boolean hasTrait(int trait) {
        return (traits & trait) != 0;
    }

    // Actions: 0 stand, 1 walk, 2 attack, 3 hurt. Attack and hurt last attrs[7] frames.
    public void setAction(byte action) {
        // Only a change of action restarts the animation, so calling walk on every frame keeps the
        // walk cycle running.
        if(state != action) {
            state = action;
            anim[0] = 0;
            anim[1] = 0;
        }

        // The timer is set on every call, even when the action is unchanged. A repeated attack
        // runs its 4 frames again, and stand or walk clears the timer so it never ends.
        attrs[7] = (short) (action == 2 || action == 3 ? 4 : 0);
    }

    public final void setPosition(short x, short y) {
        this.x = x;
        this.y = y;
        // Bounds are recomputed on every move, so hit and touch tests see the new spot.
        bounds = boundsAt(x, y);
    }

    // Directions: 0 down, 1 left, 2 up, 3 right.
    public final void setDirection(byte dir) {
        this.dir = dir;
    }

    public final byte directionTo(Actor other) {
        int dx = other.x - x;
        int dy = other.y - y;
        // A tie goes to the vertical axis. For example, dx 3 and dy -3 gives 2 (up).
        if(Math.abs(dx) > Math.abs(dy)) {
            return dx < 0 ? (byte) 1 : (byte) 3;
        }

        return dy < 0 ? (byte) 2 : (byte) 0;
    }

    // The facing on the 256-step circle of UiUtil.angleOf.
    public final int facing() {
        // dir 0 gives 64, 1 gives 128, 2 gives 192, and 3 gives 256 & 255 = 0.
        return (dir * 64 + 64) & 255;
    }

    public final void setLife(short life) {
        attrs[0] = life;
    }

    // Puts a fresh copy of this actor at its home into its slot; this one stays dead.
    public void respawn() {
        Actor fresh = copy(this, homeX, homeY, dir);
        fresh.id = id;
        fresh.dataIndex = dataIndex;
        // Flags go back to the template's. This drops the death flag 128, and it brings back 32,
        // which copy cleared, if the template has it.
        fresh.flags = data[6];
        // The fresh actor replaces this one in the slot, so the old object is no longer reached
        // through GameCanvas.actors.
        GameCanvas.actors[id] = fresh;
    }

    public final short[] getBounds() {
        return bounds;
    }

    // The two corners of the body standing at x, y (its feet).
    public final short[] boundsAt(short x, short y) {
        // Without template data the box has no size and sits at the feet.
        int hw = data == null ? 0 : data[8];
        int h = data == null ? 0 : data[9];
        // For example, x 50, y 80, half width 6 and height 20 give {44, 60, 56, 80}.
        return new short[]{(short) (x - hw), (short) (y - h), (short) (x + hw), y};
    }

    // Starts a touch script (params[1] 1) or an entry script (2) once; talk scripts start from the player.
    public void think() {
        if(params[0] >= 0 && (params[1] == 2 || params[1] == 1 && UiUtil.intersects(bounds, GameCanvas.player.bounds))) {
            // 3 matches neither 1 nor 2, so this actor never starts the script from here again.
            params[1] = 3;
            Script.start(this);
        }
    }

    // Counts down a timed action and the pause between hits.
    public void update() {
        if(attrs[6] > 0) {
            --attrs[6];
        }

        // The pre-decrement makes a timer of 4 end on the fourth update and return to standing.
        if(attrs[7] > 0 && --attrs[7] == 0) {
            setAction((byte) 0);
        }
    }

    public void draw(Graphics g, int screenX, int screenY) {
        AnimSet set = Resources.sets[animId];
        if(set != null && data != null) {
            // An action without its own sequence uses the first one. The frame is drawn half the
            // height above the feet because frames are centred, and facing left mirrors it.
            set.drawAnimated(g, data[1] + (state < data[2] ? state : 0), anim, screenX, screenY - (data[9] >> 1), dir == 1);
        }
    }

    // Loses life; at 0 the actor dies.
    public void hurt(int damage) {
        attrs[0] -= damage;
        // Life stops at 0. A killing blow does not play the hurt action.
        if(attrs[0] <= 0) {
            attrs[0] = 0;
            die();
        } else {
            setAction((byte) 3);
        }
    }

    public void die() {
        setFlag(128);
        // The death flag 128 and params[2] set the respawn countdown.
        respawnTimer = params[2];
    }

    // Moves by dx, dy unless a blocked tile or a solid actor is in the way; each axis on its own.
    public final boolean move(int dx, int dy) {
        boolean moved = false;
        // x is tried before y, and y is then tested at the new x, so an actor blocked on one axis
        // still slides along the other.
        if(dx != 0 && canStand((short) (x + dx), y)) {
            setPosition((short) (x + dx), y);
            moved = true;
        }

        if(dy != 0 && canStand(x, (short) (y + dy))) {
            setPosition(x, (short) (y + dy));
            moved = true;
        }

        return moved;
    }

    // Turns to the goal and walks a step of its speed toward it on each axis.
    public final void walkTo(Actor goal) {
        setDirection(directionTo(goal));
        setAction((byte) 1);
        move(goal.x == x ? 0 : goal.x > x ? attrs[3] : -attrs[3], goal.y == y ? 0 : goal.y > y ? attrs[3] : -attrs[3]);
    }

    public final boolean canStand(short nx, short ny) {
        short[] box = boundsAt(nx, ny);
        TileMap map = GameCanvas.world.map;
        // Only the two bottom corners are tested, at 1 and 6 pixels above the feet. The body above
        // them may overlap blocked tiles.
        if(map.blocked(box[0], ny - 1) || map.blocked(box[2], ny - 1) || map.blocked(box[0], ny - 6) || map.blocked(box[2], ny - 6)) {
            return false;
        }

        return GameCanvas.findCollider(this, nx, ny) == null;
    }

    public void save(DataOutputStream out) throws Exception {
        // The field order here must match load() exactly.
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(dir);
        out.writeInt(flags);
        out.writeShort(respawnTimer);
        UiUtil.writeShorts(out, attrs);
    }

    public void load(DataInputStream in) throws Exception {
        // setPosition also rebuilds the bounds from the saved spot.
        setPosition(in.readShort(), in.readShort());
        dir = in.readByte();
        flags = in.readInt();
        respawnTimer = in.readShort();
        // The saved array replaces attrs, with the length that was written.
        attrs = UiUtil.readShorts(in);
    }

    // Static data of the placed-actor row: home and params; what load() restored stays.
    public void applyData(short[] row) {
        homeX = row[1];
        homeY = row[2];
        // At most 8 params are copied. Slots past a short row keep their earlier values.
        System.arraycopy(row, 4, params, 0, Math.min(row.length - 4, params.length));
    }

    // The copy is not kept per screen (flag 32), since only placed actors are snapshotted.
    public static final Actor copy(Actor template, short x, short y, byte dir) {
        Actor actor = GameCanvas.createActor(template.templateId);
        actor.init(template.templateId);
        // Flag 32 is cleared after init, because init has just set the template's flags.
        actor.clearFlag(32);
        System.arraycopy(template.params, 0, actor.params, 0, actor.params.length);
        actor.homeX = template.homeX;
        actor.homeY = template.homeY;
        actor.setDirection(dir);
        actor.setPosition(x, y);
        return actor;
    }
}
