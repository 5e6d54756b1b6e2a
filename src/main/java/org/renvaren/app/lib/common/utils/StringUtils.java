package org.renvaren.app.lib.common.utils;

public final class StringUtils {

    private StringUtils() {
    }

    // Null, empty and whitespace-only strings are blank.
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
