// The game's keyed counters. Counters.all holds them; get and set reach one by its key.
public final class Counters {
    public static Counters[] all;
    public int key;
    public int value;

    public Counters(int key) {
        this.key = key;
    }

    // 0 for a key that is not there.
    public final int get(int key) {
        // The search runs over Counters.all, not over this counter, so any instance reaches any
        // key.
        Counters counter = find(key);
        return counter == null ? 0 : counter.value;
    }

    public final void set(int key, int value) {
        Counters counter = find(key);
        if(counter != null) {
            // Setting a key that is not there does nothing.
            counter.value = value;
        }
    }

    private static Counters find(int key) {
        // Counters.all must be set first. On duplicate keys the first match wins.
        for(int i = 0; i < all.length; ++i) {
            if(all[i].key == key) {
                return all[i];
            }
        }

        return null;
    }
}
