/*
 * Keeps the game's saves in three record stores, each record a byte array built with
 * DataOutputStream and read back with DataInputStream. save() serializes into memory and then
 * writes the record. After a player save it reloads that slot, so slots and slotInfo match what
 * was stored. load() picks its decoder by store name, and an empty record clears a player slot or
 * leaves the shared and screen state as they are. Load, save and delete catch and log any
 * exception, so none reaches their callers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;

/**
 * The saves, in record stores: "ARPG_ROL" holds the player of each slot and "ARPG_SEN" its screen
 * (record N for slot N, empty when the slot is), "ARPG_PUB" what the slots share (record 1: the
 * last slot used and the music setting).
 */
public final class SaveManager {
    public static boolean hasSave;
    /**
     * init() sets this from lastSlot, so play resumes on the slot saved last.
     */
    public static byte currentSlot = 1;
    public static byte lastSlot = 1;
    public static PlayerStats[] slots = new PlayerStats[2];
    public static String[] slotInfo = new String[2];

    public static final void init() {
        load("ARPG_PUB", 1);
        load("ARPG_ROL", 1);
        load("ARPG_ROL", 2);
        currentSlot = lastSlot;
    }

    public static final void load(String store, int slot) {
        try {
            byte[] data = read(store, slot);
            // A missing record still gets a stream, one over no bytes, and each branch below
            // checks data before reading from it.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
            if(store.equals("ARPG_PUB")) {
                if(data != null) {
                    lastSlot = in.readByte();
                    AudioPlayer.enabled = in.readBoolean();
                }
            } else if(store.equals("ARPG_ROL")) {
                // Slots are numbered from 1, so slot 1 is index 0.
                slots[slot - 1] = data == null ? null : readPlayer(in, slot);
                describe(slot);
            } else if(data != null) {
                readScreen(in);
            }
        } catch (Exception e) {
            Debug.log("SaveManager.load(" + store + "): " + e);
        }
    }

    public static final void save(String store, int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if(store.equals("ARPG_PUB")) {
                out.writeByte(lastSlot);
                out.writeBoolean(AudioPlayer.enabled);
            } else if(store.equals("ARPG_ROL")) {
                writePlayer(out);
                // lastSlot only reaches storage when ARPG_PUB is saved afterwards.
                lastSlot = (byte) slot;
            } else {
                writeScreen(out);
            }

            write(store, slot, bytes.toByteArray());
            // Reading the player back rebuilds slots and the slot's summary line from the bytes
            // just written.
            if(store.equals("ARPG_ROL")) {
                load(store, slot);
            }
        } catch (Exception e) {
            Debug.log("SaveManager.save(" + store + "): " + e);
        }
    }

    public static final void delete(int slot) {
        try {
            write("ARPG_ROL", slot, new byte[0]);
            write("ARPG_SEN", slot, new byte[0]);
        } catch (Exception e) {
            Debug.log("SaveManager.delete(): " + e);
        }

        slots[slot - 1] = null;
        describe(slot);
    }

    // The record of a slot, or null when it is empty. A new store gets an empty record per slot.
    private static byte[] read(String name, int slot) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // Record ids start at 1, so adding records until there are two makes ids 1 and 2 exist
            // before getRecord or setRecord uses them.
            while(store.getNumRecords() < 2) {
                store.addRecord(new byte[0], 0, 0);
            }

            byte[] data = store.getRecord(slot);
            // A zero-length record is an empty slot, whether the store is new or delete() cleared
            // it.
            return data == null || data.length == 0 ? null : data;
        } finally {
            store.closeRecordStore();
        }
    }

    private static void write(String name, int slot, byte[] data) throws Exception {
        // Called only so that both records exist before setRecord, which needs the record id to be
        // there already.
        read(name, slot);
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            store.setRecord(slot, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    private static void writePlayer(DataOutputStream out) throws Exception {
        PlayerStats p = GameCanvas.player;
        // The field order must match readPlayer exactly, since the stream carries no field names.
        out.writeShort(p.templateId);
        out.writeShort(p.x);
        out.writeShort(p.y);
        out.writeByte(p.dir);
        UiUtil.writeShorts(out, p.attrs);
        out.writeShort(p.chapter);
        out.writeBoolean(p.activated);
        out.writeByte(PlayerStats.reviveCount);
        out.writeShort(PlayerStats.tickets);
        out.writeBoolean(PlayerStats.questFlag);
        out.writeBoolean(PlayerStats.eventFlag);
        out.writeLong(FrameClock.clocks[0]);
        // Only the companion's template id is kept, with -1 for none.
        out.writeShort(p.companion == null ? -1 : p.companion.templateId);
    }

    // Reads a slot's player and rebuilds its companion from the template; its revives, tickets,
    // flags and play time become the game's.
    private static PlayerStats readPlayer(DataInputStream in, int slot) throws Exception {
        PlayerStats p = new PlayerStats();
        p.init(in.readShort());
        p.setPosition(in.readShort(), in.readShort());
        p.setDirection(in.readByte());
        p.attrs = UiUtil.readShorts(in);
        p.chapter = in.readShort();
        p.activated = in.readBoolean();
        PlayerStats.reviveCount = in.readByte();
        PlayerStats.tickets = in.readShort();
        PlayerStats.questFlag = in.readBoolean();
        PlayerStats.eventFlag = in.readBoolean();
        FrameClock.clocks[0] = in.readLong();
        short pet = in.readShort();
        if(pet >= 0) {
            // The companion is rebuilt as a copy of a fresh template actor on the player's spot.
            // Its params[0] of -1 keeps fire from starting a script on it.
            p.companion = (Pet) Actor.copy(Monster.template(pet), p.x, p.y, p.dir);
            p.companion.params[0] = -1;
        }
        return p;
    }

    // The screen, the snapshots of every screen visited (the current one taken now) and the variables.
    private static void writeScreen(DataOutputStream out) throws Exception {
        // The current screen is snapshotted first so its latest state is among the snapshots
        // written below.
        GameCanvas.snapshotScreen(GameCanvas.screen);
        out.writeByte(GameCanvas.screen);
        out.writeShort(GameCanvas.screenSnapshots.size());
        for(Enumeration keys = GameCanvas.screenSnapshots.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            UiUtil.writeBytes(out, (byte[]) GameCanvas.screenSnapshots.get(key));
        }

        UiUtil.writeShorts(out, Script.vars);
    }

    private static void readScreen(DataInputStream in) throws Exception {
        GameCanvas.screen = in.readByte();
        GameCanvas.lastScreen = -1;
        GameCanvas.screenSnapshots.clear();
        // The count written first gives how many key and snapshot pairs follow.
        for(int i = in.readShort(); i > 0; --i) {
            GameCanvas.screenSnapshots.put(in.readUTF(), UiUtil.readBytes(in));
        }

        Script.vars = UiUtil.readShorts(in);
    }

    // A slot's line on the save-slot screen: chapter, level and play time, or empty.
    private static void describe(int slot) {
        PlayerStats p = slots[slot - 1];
        String info = "Lưu trữ " + slot + "|";
        if(p == null) {
            info += "Trống";
        } else {
            // attrs[12] rises by one per monster the player kills, and the level is that count
            // shifted right by 3, plus 1, so a count of 20 shows level 3. The time is
            // FrameClock.clocks[0], which readPlayer has just set to this slot's value when load()
            // calls here.
            info += "Chương " + p.chapter + " - Cấp " + ((p.attrs[12] >> 3) + 1) + "|" + playTime();
        }

        slotInfo[slot - 1] = info;
        // hasSave stays true while either slot holds a player.
        hasSave = slots[0] != null || slots[1] != null;
    }

    // The play time as hours:minutes:seconds.
    public static final String playTime() {
        long time = FrameClock.clocks[0];
        return UiUtil.getTimePart((byte) 2, time) + ":" + two(UiUtil.getTimePart((byte) 1, time)) + ":" + two(UiUtil.getTimePart((byte) 0, time));
    }

    private static String two(int value) {
        // Pads a time part to two digits: 7 gives "07" and 42 stays "42".
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
