// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CommonUtils {
    private CommonUtils() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String trim(String value) {
        return value == null ? null : value.trim();
    }

    public static String nullIfEmpty(String value) {
        return isEmpty(value) ? null : value;
    }

    public static boolean getBoolean(String value) {
        return Boolean.parseBoolean(value);
    }

    public static boolean getBoolean(String value, boolean defaultValue) {
        return isEmpty(value) ? defaultValue : Boolean.parseBoolean(value);
    }

    public static boolean toBoolean(Object value) {
        return value instanceof Boolean b ? b : value != null && Boolean.parseBoolean(value.toString());
    }

    public static int toInt(Object value) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return value == null ? 0 : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean equalObjects(Object o1, Object o2) {
        return Objects.equals(o1, o2);
    }

    public static <T> List<T> safeList(List<T> list) {
        return list == null ? List.of() : list;
    }

    public static <T> Collection<T> safeCollection(Collection<T> collection) {
        return collection == null ? List.of() : collection;
    }
}
