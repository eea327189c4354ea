import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public final class GameData {
    // Per actor template: set, first sequence, action sequences, life, attack, speed, flags,
    // traits, half width, height.
    public static short[][] templates;

    public static final void init() {
        String[] rows = readLines("actors");
        // There is one template for each line, with numbers from the first word on.
        templates = new short[rows.length][];
        for(int i = 0; i < rows.length; ++i) {
            templates[i] = numbers(rows[i], 0);
        }


        // bin/text: one message a line, "id text".
        String[] lines = readLines("text");
        int count = 0;
        for(int i = 0; i < lines.length; ++i) {
            // The size is the highest id plus one. Ids with no line stay null.
            count = Math.max(count, Integer.parseInt(word(lines[i], 0)) + 1);
        }

        GameCanvas.msgTemplates = new String[count];
        for(int i = 0; i < lines.length; ++i) {
            // If an id appears twice, the later line wins.
            GameCanvas.msgTemplates[Integer.parseInt(word(lines[i], 0))] = rest(lines[i], 1);
        }
    }

    /**
     * Reads the UTF-8 text file bin/name, one entry a line. Blank lines and lines that start with
     * '#' are notes for the reader and are left out.
     */
    public static final String[] readLines(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = GameData.class.getResourceAsStream("/bin/" + name);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The file is read to the end. A missing file fails here, and the read then gives an
            // empty array.
            for(int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }

            in.close();
            // Decoding the whole file at once keeps multi-byte characters from being split across
            // buffer reads.
            String text = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            while(start < text.length()) {
                int end = text.indexOf('\n', start);
                end = end < 0 ? text.length() : end;
                // trim also removes the '\r' of CRLF line ends.
                String line = text.substring(start, end).trim();
                if(line.length() > 0 && line.charAt(0) != '#') {
                    lines.addElement(line);
                }

                start = end + 1;
            }
        } catch (Exception e) {
            Debug.log("readLines(): cannot read bin/" + name);
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // The index-th word of a line; words are split at single spaces.
    public static final String word(String line, int index) {
        int start = 0;
        for(; index > 0; --index) {
            start = line.indexOf(' ', start) + 1;
        }

        int end = line.indexOf(' ', start);
        return line.substring(start, end < 0 ? line.length() : end);
    }

    // The line from its index-th word to the end; empty past the last word.
    public static final String rest(String line, int index) {
        int start = 0;
        for(; index > 0; --index) {
            start = line.indexOf(' ', start) + 1;
            // If there is no further space, indexOf gives -1, so start becomes 0. This is the
            // point where the line has run out of words.
            if(start == 0) {
                return "";
            }
        }

        return line.substring(start);
    }

    // The numbers of a line from its index-th word on.
    public static final short[] numbers(String line, int index) {
        String text = rest(line, index);
        // The count is the number of spaces plus one. For example, "3 -1 20" gives 3 numbers. A
        // double space makes an empty word, and that word fails to parse.
        int count = text.length() == 0 ? 0 : 1;
        for(int i = text.indexOf(' '); i >= 0; i = text.indexOf(' ', i + 1)) {
            ++count;
        }

        short[] values = new short[count];
        for(int i = 0; i < count; ++i) {
            // parseShort throws on values outside -32768 to 32767.
            values[i] = Short.parseShort(word(text, i));
        }

        return values;
    }
}
