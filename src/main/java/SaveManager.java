public final class SaveManager {
    public static boolean hasSave;
    public static byte currentSlot = 1;
    public static byte lastSlot = 1;
    public static PlayerStats[] slots = new PlayerStats[2];
    public static String[] slotInfo = new String[2];

    public static final void init() {
        for(int i = 0; i < 2; ++i) {
            slotInfo[i] = "Lưu trữ " + (i + 1) + "|Trống";
        }
    }

    public static final void load(String store, int slot) {
    }

    public static final void save(String store, int slot) {
    }

    public static final void delete(int slot) {
    }
}
