/*
 * Static helpers for dot-path strings. child and index build paths one segment at a time, parse
 * splits a path back into key and index segments, and isValidKey and requireKey check single keys
 * against KEY_PATTERN. ConfigValues relies on parse for every lookup and change, and ApplyResult
 * uses it to check restart paths, so the grammar here decides which paths those classes accept.
 */
package com.obnovo.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The dot-path notation for addressing single values in nested settings.
 *
 * <p>A path is either empty (the root itself) or built from keys separated by {@code .}:
 * {@code database.host}, {@code motd}. Numeric segments in {@code [index]} notation address
 * individual entries in lists: {@code shops[2].items[0].slot}.
 *
 * <p>Keys are built from the characters {@code A-Z a-z 0-9 _ -}.
 */
public final class ConfigPath {

    /** The pattern a field key has to match. */
    public static final Pattern KEY_PATTERN = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    /**
     * No instances; every member is static.
     */
    private ConfigPath() {
    }

    /**
     * Combines a parent path with a child key. The empty parent yields the child alone.
     *
     * @param parent the parent path ({@code ""} for root-level fields)
     * @param key the child key
     * @return the child path
     * @throws IllegalArgumentException if the key does not match {@link #KEY_PATTERN}
     */
    public static String child(String parent, String key) {
        Objects.requireNonNull(parent, "parent");
        requireKey(key);
        // Only the key is checked, not the parent: child("", "motd") gives "motd" and
        // child("database", "host") gives "database.host".
        return parent.isEmpty() ? key : parent + "." + key;
    }

    /**
     * Appends an index to a parent path: {@code shops} to {@code shops[0]}.
     *
     * @param parent the parent path; {@code ""} (the root) is not allowed since list entries
     *        need a named list
     * @param index the position in the list, {@code >= 0}
     * @return the path of the list entry
     * @throws IllegalArgumentException if the parent is the root or the index is negative
     */
    public static String index(String parent, int index) {
        Objects.requireNonNull(parent, "parent");
        // The root has no name to attach an index to, so "" is refused; "shops" with 2 gives
        // "shops[2]". The parent's own format is not checked.
        if (parent.isEmpty()) {
            throw new IllegalArgumentException("A list index needs a parent path");
        }
        if (index < 0) {
            throw new IllegalArgumentException("index must not be negative");
        }
        return parent + "[" + index + "]";
    }

    /**
     * Splits a path into its segments (keys and list indices). The empty path yields the
     * empty list.
     *
     * @param path the path to split
     * @return the segments, keys as {@link String}, positions as {@link Integer}
     * @throws IllegalArgumentException if the path is malformed
     */
    public static List<Object> parse(String path) {
        Objects.requireNonNull(path, "path");
        List<Object> segments = new ArrayList<>();
        // The empty path means the root and yields an empty list, which ConfigValues uses to reach
        // the whole map.
        if (path.isEmpty()) {
            return segments;
        }
        int i = 0;
        int length = path.length();
        // expectKey is true at the start and after each dot; a '[' or '.' while it is set is
        // malformed, so ".a", "a..b" and "a.[0]" all throw.
        boolean expectKey = true;
        while (i < length) {
            char c = path.charAt(i);
            if (c == '[') {
                // An index must follow a key or another index, so "[0]" on its own throws.
                if (segments.isEmpty() || expectKey) {
                    throw malformed(path);
                }
                int end = path.indexOf(']', i);
                // A missing ']' or empty brackets, as in "a[" or "a[]", are malformed.
                if (end < 0 || end == i + 1) {
                    throw malformed(path);
                }
                String digits = path.substring(i + 1, end);
                // ASCII digits only: Character.isDigit would also accept other scripts, which
                // Integer.parseInt handles differently.
                if (!digits.chars().allMatch(d -> d >= '0' && d <= '9') || digits.length() > 9) {
                    throw malformed(path);
                }
                segments.add(Integer.parseInt(digits));
                i = end + 1;
                // After an index only '.', '[' or the end may follow; "a[1]b" reaches the final
                // else and throws.
                expectKey = false;
            } else if (c == '.') {
                if (segments.isEmpty() || expectKey) {
                    throw malformed(path);
                }
                i++;
                expectKey = true;
                // A trailing dot, as in "a.", leaves no key to read.
                if (i == length) {
                    throw malformed(path);
                }
            } else if (expectKey) {
                int end = i;
                // A key runs until the next '.' or '['; a stray ']' or space stays inside the key
                // and fails KEY_PATTERN, e.g. "a]".
                while (end < length && path.charAt(end) != '.' && path.charAt(end) != '[') {
                    end++;
                }
                String key = path.substring(i, end);
                if (!KEY_PATTERN.matcher(key).matches()) {
                    throw malformed(path);
                }
                segments.add(key);
                i = end;
                expectKey = false;
            } else {
                throw malformed(path);
            }
        }
        // Example: "shops[2].items[0].slot" yields ["shops", 2, "items", 0, "slot"].
        return segments;
    }

    /**
     * Checks whether a field key follows the rules ({@code [A-Za-z0-9_-]{1,64}}).
     *
     * @param key the key to check ({@code null} is not valid)
     * @return {@code true} if the key is usable in config paths
     */
    public static boolean isValidKey(String key) {
        // null is answered with false rather than an exception, so callers can test unknown input
        // directly.
        return key != null && KEY_PATTERN.matcher(key).matches();
    }

    /**
     * Package-private throwing variant used by child; the message repeats the offending key.
     */
    static void requireKey(String key) {
        if (!isValidKey(key)) {
            throw new IllegalArgumentException("Invalid field key '" + key
                    + "': use 1-64 letters, digits, '_' or '-'");
        }
    }

    /**
     * Returned, not thrown, so each call site writes throw malformed(path) and the compiler sees
     * that branch end.
     */
    private static IllegalArgumentException malformed(String path) {
        return new IllegalArgumentException("Malformed config path '" + path + "'");
    }
}
