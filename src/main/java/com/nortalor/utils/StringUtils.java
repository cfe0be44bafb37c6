package com.nortalor.utils;

public class StringUtils {

    /**
     * The value as a trimmed string, or defaultValue when it is null, empty or "null".
     */
    public static String trimNull(Object value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String s = String.valueOf(value).trim();
        return s.isEmpty() || "null".equalsIgnoreCase(s) ? defaultValue : s;
    }

    /** True for null or a string of blanks only. */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
