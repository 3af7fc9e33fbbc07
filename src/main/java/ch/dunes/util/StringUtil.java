package ch.dunes.util;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True when the string is not null and holds at least one non-whitespace character.
     */
    public static boolean hasText(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for null, the empty string and whitespace only.
     */
    public static boolean isBlank(String s) {
        return !hasText(s);
    }
}
