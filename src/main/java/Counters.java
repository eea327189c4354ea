public final class Counters {
    public static Counters[] all = new Counters[0];
    public int value;

    public final int get(int key) {
        return 0;
    }

    public final void set(int key, int value) {
    }
}
