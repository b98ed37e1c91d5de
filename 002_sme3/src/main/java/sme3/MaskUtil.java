package sme3;

public class MaskUtil {
    /**
     * Replaces all but the last visible characters with '*'. Example: ("secret", 2) gives "****et".
     */
    public static String mask(String value, int visible) {
        int hidden = Math.max(0, value.length() - visible);
        return "*".repeat(hidden) + value.substring(hidden);
    }
}
