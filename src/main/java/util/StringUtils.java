package util;

public final class StringUtils {
    /** True for null or empty text. */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
