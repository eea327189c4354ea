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

    // 130 values, all reset for a new game except 129 (kept); 100 is reset on each screen entry.
    public static final void initVars() {
        vars = new short[130];
        varKinds = new byte[130];
        for(int i = 0; i < varKinds.length; ++i) {
            varKinds[i] = 1;
        }

        varKinds[100] = 2;
        varKinds[129] = 0;
    }

    public static final void loadScreen(byte screen) {
    }

    public static final void update() {
    }

    public static final void draw(Graphics g) {
    }
}
