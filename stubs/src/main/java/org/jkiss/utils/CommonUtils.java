// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.utils;

import java.math.BigDecimal;
import java.util.*;

public class CommonUtils {
    public static boolean isEmpty(CharSequence value) { return value == null || value.isEmpty(); }
    public static boolean isEmpty(Collection<?> value) { return value == null || value.isEmpty(); }
    public static boolean isNotEmpty(CharSequence value) { return !isEmpty(value); }
    public static boolean isEmptyTrimmed(String value) { return value == null || value.isBlank(); }
    public static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    public static boolean equalObjects(Object a, Object b) { return Objects.equals(a, b); }
    public static <T> Collection<T> safeCollection(Collection<T> value) { return value == null ? List.of() : value; }

    public static String getSingleLineString(String value) {
        return value == null ? "" : value.replaceAll("\\s*[\\r\\n]+\\s*", " ").strip();
    }

    /** By value, whatever the classes. */
    public static int compareNumbers(Number a, Number b) {
        return decimal(a).compareTo(decimal(b));
    }

    private static BigDecimal decimal(Number n) {
        return n instanceof BigDecimal d ? d : n instanceof Double || n instanceof Float ? BigDecimal.valueOf(n.doubleValue()) : new BigDecimal(n.toString());
    }
}
