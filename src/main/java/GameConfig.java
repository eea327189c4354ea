/**
 * Reads bin/config into static settings: a flags number, whether the music prompt is on, and the
 * about and help texts. load takes each line's first word as the key and the rest as the value,
 * and showPrompt turns the prompt off and moves the game to state 13.
 */
public final class GameConfig {
    public static String aboutText;
    public static String helpText;
    public static int flags;
    public static boolean promptEnabled;

    // bin/config: "key value" lines.
    public static final void load() {
        String[] lines = GameData.readLines("config");
        for(int i = 0; i < lines.length; ++i) {
            String key = GameData.word(lines[i], 0);
            String value = GameData.rest(lines[i], 1);
            // Unknown keys are skipped; a flags value that is not a number makes parseInt throw
            // out of load.
            if(key.equals("flags")) {
                flags = Integer.parseInt(value);
            } else if(key.equals("prompt")) {
                // Any prompt value other than "1" leaves the prompt off.
                promptEnabled = value.equals("1");
            } else if(key.equals("about")) {
                aboutText = value;
            } else if(key.equals("help")) {
                helpText = value;
            }
        }
    }

    // Opens the music prompt once; the caller then stays in the menu.
    public static final boolean showPrompt() {
        promptEnabled = false;
        GameCanvas.changeState((byte)13);
        return true;
    }
}
