package text;

public final class StringUtils {
    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }
}
