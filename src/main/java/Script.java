import javax.microedition.lcdui.Graphics;

public final class Script {
    public static short[] vars;
    // Per variable: 0 kept, 1 reset for a new game, 2 reset on each screen entry.
    public static byte[] varKinds;
    public static byte[][][] scriptData;
    public static byte[][][] eventData;
    public static String[] dialogTexts;
    public static short[][] dialogSigns;
    public static String[] optionTitles;
    public static String[][] optionItems;
    public static int[] optionResults;
    public static Actor speaker;

    public static final void init() {
    }

    public static final void initVars() {
    }

    public static final void loadScreen(byte screen) {
    }

    public static final void update() {
    }

    public static final void draw(Graphics g) {
    }
}
