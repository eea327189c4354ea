/*
 * Parses the res table into counts, icon set ids, actor types, per-screen set lists and per-set
 * frame sequences, and later builds animation sets from those sequences on request. init() must
 * run before load(), which reads setData and imageNames and fills the sets and images arrays that
 * init() allocates. A set is built at most once and kept in sets, so a second load of it returns
 * at once. Each image is loaded at most once and kept in images, even when several sets use it.
 */
import java.util.Vector;

public final class Resources {
    public static int setCount;
    public static int imageCount;
    public static int dialogIconSet;
    public static int publicIconSet;
    public static int effectSet;
    // Per actor template: its type.
    public static short[] actorTypes;
    // Per screen: the animation sets it needs.
    public static short[][] screenSets;
    public static AnimSet[] sets;
    public static ImageSlot[] images;
    private static String[] imageNames;
    // Per set, per sequence: its frames, six numbers each.
    private static short[][][] setData;

    // Reads bin/res; sets and images are only loaded by load().
    public static final void init() {
        String[] lines = GameData.readLines("res");
        Vector screens = new Vector();
        Vector[] sequences = null;
        for(int i = 0; i < lines.length; ++i) {
            String key = GameData.word(lines[i], 0);
            if(key.equals("image")) {
                // imageNames only exists once the counts line has been read, so counts must come
                // before any image or seq line in the file.
                imageNames[Integer.parseInt(GameData.word(lines[i], 1))] = GameData.word(lines[i], 2);
                continue;
            }

            short[] values = GameData.numbers(lines[i], 1);
            if(key.equals("counts")) {
                setCount = values[0];
                imageCount = values[1];
                sets = new AnimSet[setCount];
                images = new ImageSlot[imageCount];
                imageNames = new String[imageCount];
                sequences = new Vector[setCount];
            } else if(key.equals("icons")) {
                dialogIconSet = values[0];
                publicIconSet = values[1];
                effectSet = values[2];
            } else if(key.equals("types")) {
                actorTypes = values;
            } else if(key.equals("screen")) {
                screens.addElement(values);
            } else if(key.equals("seq")) {
                // Sequences join their set in file order, so the order of one set's seq lines
                // gives their sequence numbers.
                if(sequences[values[0]] == null) {
                    sequences[values[0]] = new Vector();
                }

                // The first number picks the set and the rest are frame data, so a seq line for
                // set 3 with six more numbers adds one six-number frame sequence to set 3.
                short[] frames = new short[values.length - 1];
                System.arraycopy(values, 1, frames, 0, frames.length);
                sequences[values[0]].addElement(frames);
            }
        }

        screenSets = new short[screens.size()][];
        screens.copyInto(screenSets);
        setData = new short[setCount][][];
        for(int i = 0; i < setCount; ++i) {
            // A set with no seq lines keeps a null entry in setData.
            if(sequences[i] != null) {
                setData[i] = new short[sequences[i].size()][];
                sequences[i].copyInto(setData[i]);
            }
        }
    }

    // Loads a set and the images its frames use, each once.
    public static final void load(short setId) {
        if(sets[setId] != null) {
            return;
        }

        short[][] frames = setData[setId];
        for(int seq = 0; seq < frames.length; ++seq) {
            for(int i = 0; i < frames[seq].length; i += 6) {
                // The first of each six numbers is an image index, and an image shared by several
                // sets or frames is loaded only on its first use.
                short image = frames[seq][i];
                if(images[image] == null) {
                    images[image] = new ImageSlot(UiUtil.loadImage(imageNames[image]));
                }
            }
        }

        sets[setId] = new AnimSet(frames);
    }
}
