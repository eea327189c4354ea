/**
 * Prints one line of diagnostic text to standard output.
 */
public final class Debug {
    public static final void log(String line) {
        System.out.println(line);
    }
}
