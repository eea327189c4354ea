/*
 * Loads a screen's dialog texts, option lists and scripts from its script data file, turning each
 * script line into a compact command byte array, and runs those commands once an actor's script
 * starts. start() sets the speaker and the command list and switches to state 7. update() then
 * runs commands in order until one switches state or waits on a message, and on a later call it
 * goes on from next. NAMES and SIZES give each opcode its name and argument byte sizes and must
 * stay in step, because encode() writes the arguments by them and arg() reads them back. vars
 * holds the variables that jump tests and set writes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The scripts of a screen, read from bin/script<screen>, and their runner (state 7). A command is
 * a byte array: its opcode, then its arguments, each one to two bytes, big-endian.
 */
public final class Script {
    public static short[] vars;
    // Per variable: 0 kept, 1 reset for a new game, 2 reset on each screen entry.
    public static byte[] varKinds;
    public static byte[][][] scriptData;
    public static byte[][][] eventData;
    public static String[] dialogTexts;
    // Per text: triples of text index, kind (0 line break, 1 icon, 2 palette colour, 3 default
    // colour) and argument.
    public static short[][] dialogSigns;
    public static String[] optionTitles;
    public static String[][] optionItems;
    public static int[] optionResults;
    // The actor whose script runs.
    public static Actor speaker;
    // The commands, and the byte size of each argument.
    static final String[] NAMES = {"dialog", "skip", "choice", "jump", "set", "pan", "fx", "message", "push", "goto",
            "timer", "mode", "spawn", "focus", "pet", "chapter"};
    /**
     * Each digit is one argument's byte count, so "1221" is four arguments in six bytes. With the
     * opcode byte that makes a seven-byte command.
     */
    private static final String[] SIZES = {"221", "", "1", "1221", "22", "221", "122", "11", "2", "1221",
            "2", "1", "2221", "2", "2", ""};
    private static byte[][] commands;
    /**
     * Index of the next command to run; jump overwrites it with a command index.
     */
    private static int next;

    public static final void init() {
        GameCanvas.iconIds = new short[5][2];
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

    /**
     * Rebuilds every table from scratch, replacing the previous screen's, so screen 3 reads the
     * lines of script3.
     */
    public static final void loadScreen(byte screen) {
        String[] lines = GameData.readLines("script" + screen);
        Vector texts = new Vector();
        Vector options = new Vector();
        Vector scripts = new Vector();
        Vector current = null;
        for(int i = 0; i < lines.length; ++i) {
            String key = GameData.word(lines[i], 0);
            if(key.equals("text")) {
                // Texts and options are numbered by their order in the file, and command arguments
                // refer to them by those numbers.
                texts.addElement(GameData.rest(lines[i], 2));
            } else if(key.equals("option")) {
                options.addElement(GameData.rest(lines[i], 2));
            } else if(key.equals("script")) {
                current = new Vector();
                scripts.addElement(current);
            } else {
                // Any other line is a command added to the script opened by the latest script
                // line, and the script order gives the numbers that params[0] selects.
                current.addElement(encode(lines[i]));
            }
        }

        dialogTexts = new String[texts.size()];
        dialogSigns = new short[texts.size()][];
        for(int i = 0; i < dialogTexts.length; ++i) {
            parseTags((String) texts.elementAt(i), i);
        }

        optionTitles = new String[options.size()];
        optionItems = new String[options.size()][];
        optionResults = new int[options.size()];
        for(int i = 0; i < optionTitles.length; ++i) {
            String[] parts = split((String) options.elementAt(i));
            optionTitles[i] = parts[0];
            optionItems[i] = new String[parts.length - 1];
            System.arraycopy(parts, 1, optionItems[i], 0, optionItems[i].length);
        }

        scriptData = new byte[scripts.size()][][];
        for(int i = 0; i < scriptData.length; ++i) {
            Vector list = (Vector) scripts.elementAt(i);
            scriptData[i] = new byte[list.size()][];
            list.copyInto(scriptData[i]);
        }
    }

    // "name arg arg ..." to the opcode and its arguments in their byte sizes.
    static byte[] encode(String line) {
        String name = GameData.word(line, 0);
        int op = 0;
        // The opcode is the name's index in NAMES, and a name that is not there ends in
        // ArrayIndexOutOfBoundsException.
        while(!NAMES[op].equals(name)) {
            ++op;
        }

        short[] args = GameData.numbers(line, 1);
        // The length is the opcode byte plus the SIZES digits, however many arguments the line
        // holds, so missing arguments stay zero bytes.
        int length = 1;
        for(int i = 0; i < SIZES[op].length(); ++i) {
            length += SIZES[op].charAt(i) - '0';
        }

        byte[] command = new byte[length];
        command[0] = (byte) op;
        for(int i = 0, at = 1; i < args.length; ++i) {
            int size = SIZES[op].charAt(i) - '0';
            for(int b = size - 1; b >= 0; --b) {
                // Bytes go high first: b = size - 1 takes the lowest byte, so a two-byte 300 is
                // stored as 1, 44.
                command[at + b] = (byte) (args[i] >> 8 * (size - 1 - b));
            }
            at += size;
        }

        return command;
    }

    // Takes the tags out of a dialog text: [N] line break, [I=n] icon n, [C=n] palette colour n, [/C].
    static void parseTags(String tagged, int index) {
        StringBuffer text = new StringBuffer();
        Vector signs = new Vector();
        for(int i = 0; i < tagged.length(); ++i) {
            char c = tagged.charAt(i);
            if(c != '[') {
                text.append(c);
                continue;
            }

            int end = tagged.indexOf(']', i);
            String tag = tagged.substring(i + 1, end);
            // Each sign records its position in the plain text as the text length at that point,
            // so "ab[N]c" gives the text "abc" and the sign 2, 0, 0.
            int at = text.length();
            if(tag.equals("N")) {
                signs.addElement(new short[]{(short) at, 0, 0});
            } else if(tag.startsWith("I=")) {
                // The stored icon number is one above the tag's, so [I=0] gives 1.
                signs.addElement(new short[]{(short) at, 1, (short) (Short.parseShort(tag.substring(2)) + 1)});
            } else if(tag.startsWith("C=")) {
                signs.addElement(new short[]{(short) at, 2, Short.parseShort(tag.substring(2))});
            } else if(tag.equals("/C")) {
                signs.addElement(new short[]{(short) at, 3, 0});
            }
            // Unknown tags leave no sign. i jumps to the ']', and the loop's increment moves past
            // it.
            i = end;
        }

        dialogTexts[index] = text.toString();
        // Signs are flattened into one array in text order, three shorts each.
        dialogSigns[index] = new short[signs.size() * 3];
        for(int i = 0; i < signs.size(); ++i) {
            System.arraycopy((short[]) signs.elementAt(i), 0, dialogSigns[index], i * 3, 3);
        }
    }

    private static String[] split(String text) {
        Vector parts = new Vector();
        int start = 0;
        // Splits on '|', so "Title|A|B" gives the title Title and the items A and B, while a text
        // with no bar gives only a title and no items.
        for(int bar; (bar = text.indexOf('|', start)) >= 0; start = bar + 1) {
            parts.addElement(text.substring(start, bar));
        }

        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // Starts the actor's script (params[0]).
    public static final void start(Actor actor) {
        speaker = actor;
        // params[0] picks the script by its order in the screen's file.
        commands = scriptData[actor.params[0]];
        next = 0;
        GameCanvas.changeState((byte) 7);
    }

    // Runs commands until one hands over to another state; at the end, play goes on (state 3).
    public static final void update() {
        // A skip request moves next to the end, so the remaining commands never run and the script
        // ends on this call.
        if(GameCanvas.skipRequested) {
            GameCanvas.skipRequested = false;
            next = commands.length;
        }

        while(next < commands.length) {
            // next advances before the command runs, so a jump that sets next is kept, and after a
            // waiting message the next call resumes with the command that follows it.
            if(run(commands[next++]) || GameCanvas.gameState != 7) {
                return;
            }
        }

        GameCanvas.skipArmed = false;
        speaker = null;
        GameCanvas.changeState((byte) 3);
    }

    private static int arg(byte[] command, int index) {
        String sizes = SIZES[command[0]];
        int at = 1;
        for(int i = 0; i < index; ++i) {
            at += sizes.charAt(i) - '0';
        }

        // The offset is 1 plus the sizes of the earlier arguments, so in a jump ("1221") argument
        // 3 starts at byte 6 and is one byte long.
        return UiUtil.readIntFromBytes(command, at, sizes.charAt(index) - '0');
    }

    private static Actor actor(int id) {
        // A negative id means the actor whose script is running.
        return id < 0 ? speaker : GameCanvas.getActor(id);
    }

    // Runs one command; true when it waits for a message to be dismissed.
    private static boolean run(byte[] c) {
        switch(c[0]) {
        case 0:
            // dialog: the state 8 switch makes update() return, so the remaining commands wait
            // until play comes back to state 7.
            GameCanvas.dialogId = actor(arg(c, 0)).id;
            GameCanvas.dialogIndex = (short) arg(c, 1);
            GameCanvas.menuMode = (short) arg(c, 2);
            GameCanvas.changeState((byte) 8);
            break;
        case 1:
            GameCanvas.skipArmed = true;
            break;
        case 2:
            GameCanvas.optionId = (byte) arg(c, 0);
            GameCanvas.changeState((byte) 12);
            break;
        case 3:
            // jump: mode 0 tests an option result and any other mode tests a variable, while mode
            // 2 jumps whatever the value. For example, mode 1, variable 5, value 3 and target 12
            // jump to command 12 when vars[5] is 3.
            int value = arg(c, 0) == 0 ? optionResults[arg(c, 1)] : vars[arg(c, 1)];
            if(arg(c, 0) == 2 || value == arg(c, 2)) {
                next = arg(c, 3);
            }
            break;
        case 4:
            vars[arg(c, 0)] = (short) arg(c, 1);
            break;
        case 5:
            Actor focus = GameCanvas.focusActor;
            // pan: a negative coordinate takes the focus actor's, and state 9 takes over from the
            // script.
            GameCanvas.aimTargetX = arg(c, 0) < 0 ? focus.x : arg(c, 0);
            GameCanvas.aimTargetY = arg(c, 1) < 0 ? focus.y : arg(c, 1);
            GameCanvas.aimSpeed = arg(c, 2);
            GameCanvas.changeState((byte) 9);
            break;
        case 6:
            GameCanvas.setFxValue((byte) arg(c, 0), (short) arg(c, 1), (short) arg(c, 2));
            break;
        case 7:
            GameCanvas.showMessage((byte) arg(c, 0), (byte) arg(c, 1), null);
            // message is the only command that returns true, so update() stops here and resumes
            // after it on a later call.
            return true;
        case 8:
            GameCanvas.pushMessage(dialogTexts[arg(c, 0)], (byte) 5, null);
            break;
        case 9:
            GameCanvas.transitionMode = (byte) arg(c, 0);
            GameCanvas.spawnX = (short) arg(c, 1);
            GameCanvas.spawnY = (short) arg(c, 2);
            GameCanvas.spawnDir = (byte) arg(c, 3);
            GameCanvas.changeState((byte) 11);
            break;
        case 10:
            vars[57] = (short) arg(c, 0);
            GameCanvas.timedEvent = true;
            break;
        case 11:
            GameCanvas.setWorldMode((byte) arg(c, 0));
            break;
        case 12:
            GameCanvas.spawnActor(actor(arg(c, 0)), (short) arg(c, 1), (short) arg(c, 2), (byte) arg(c, 3));
            break;
        case 13:
            GameCanvas.focusActorId = (short) arg(c, 0);
            // focus: a negative id focuses the player.
            GameCanvas.setFocus(arg(c, 0) < 0 ? GameCanvas.player : GameCanvas.getActor(arg(c, 0)));
            break;
        case 14:
            Actor pet = actor(arg(c, 0));
            // pet: the actor is copied into the player's companion with no script and added to the
            // world, and the original gets flag 128, the same flag a taken pickup sets.
            GameCanvas.player.companion = (Pet) Actor.copy(pet, pet.x, pet.y, pet.dir);
            GameCanvas.player.companion.params[0] = -1;
            GameCanvas.addActor(GameCanvas.player.companion);
            pet.setFlag(128);
            break;
        case 15:
            ++GameCanvas.player.chapter;
            break;
        }

        return false;
    }

    public static final void draw(Graphics g) {
        // While a script runs, the screen shows the world and the HUD as in play.
        GameCanvas.drawWorld(g);
        GameMenu.drawHud(g);
    }
}
