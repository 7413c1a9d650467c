package K0;

/** Stand-in for the language's string search helpers. */
public final class k_2 {
    /** Index of string in text from start (a negative start counts as 0), or -1. */
    public static int m(CharSequence text, String string, int start, int mask) {
        // Mask bit 4 says ignoreCase was not given, so it takes its default, false.
        boolean ignoreCase = false;
        for (int index = Math.max(start, 0); index <= text.length() - string.length(); index++) {
            if (o(string, text, index, string.length(), ignoreCase)) {
                return index;
            }
        }
        return -1;
    }

    /** Does delimiter match text at offset, over length characters. */
    public static boolean n(String delimiter, String text, int offset, int length, boolean ignoreCase) {
        return delimiter.regionMatches(ignoreCase, 0, text, offset, length);
    }

    public static boolean o(String delimiter, CharSequence text, int offset, int length, boolean ignoreCase) {
        return n(delimiter, text.toString(), offset, length, ignoreCase);
    }
}
