/*
 * Immutable tree of config values rooted at a string-keyed map, created by of(), by the Builder,
 * or by with() and without() on an existing instance. Every entry point sends input through
 * normalize, which checks keys, converts numbers to Long or Double and turns containers into
 * unmodifiable copies, so the private constructor can trust its map. Reads parse a dot path with
 * ConfigPath.parse and walk the tree in lookup, where the MISSING sentinel tells an absent path
 * from a stored null. Changes call the recursive set, which copies only the containers on the path
 * and returns a new root.
 */
package com.obnovo.api;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * An immutable object of config values (a JSON object).
 *
 * <h3>Design notes</h3>
 * <ul>
 *   <li><b>Two number types.</b> Integers become {@code Long} (64 bit, exact),
 *       fractional numbers become {@code Double}. There is no {@code Integer}/{@code Float}/
 *       {@code Byte}/{@code Short} in a value tree; NaN and infinite numbers are rejected.</li>
 *   <li>Values are plain Java objects: booleans, numbers, strings, lists and maps.</li>
 *   <li><b>Paths</b> use the dot notation from {@link ConfigPath}: {@code database.host}. The root
 *       is addressed with the empty path ({@code ""}).</li>
 *   <li><b>Structural sharing.</b> {@link #with(String, Object)} and {@link #without(String)}
 *       copy only the containers along the path; unmodified subtrees are shared.</li>
 * </ul>
 *
 * <p>A modification of a small part looks like this:
 * <pre>{@code
 * ConfigValues changed = current.with("database.host", "db2");
 * }</pre>
 */
public final class ConfigValues {

    /**
     * Shared empty instance returned by empty(), by of() on an empty map, by getObject on a
     * missing path and by wrap on an empty map; its Map.of() is never mutated.
     */
    private static final ConfigValues EMPTY = new ConfigValues(Map.of());

    /**
     * Always an unmodifiable map whose keys match KEY_PATTERN and whose values are null, String,
     * Boolean, Long, Double, or unmodifiable maps and lists of the same; list items are never
     * null.
     */
    private final Map<String, @Nullable Object> values;

    /**
     * Stores the map without copying; each caller passes a map that normalize, set or the tree
     * itself already produced.
     */
    private ConfigValues(Map<String, @Nullable Object> normalized) {
        this.values = normalized;
    }

    /**
     * The empty value.
     *
     * @return an empty value
     */
    public static ConfigValues empty() {
        return EMPTY;
    }

    /**
     * Creates values from a (possibly nested) map. Numbers become {@code Long}/{@code Double},
     * nested maps and lists are converted recursively.
     *
     * @param map the structure to convert
     * @return the values
     * @throws IllegalArgumentException if a key or value is not a valid config value
     */
    public static ConfigValues of(Map<String, ?> map) {
        Objects.requireNonNull(map, "map");
        // Empty input skips normalization and reuses EMPTY.
        if (map.isEmpty()) {
            return EMPTY;
        }
        // The root path "" makes error messages name the full key path, e.g. "Invalid key 'a b' at
        // 'database'" for a bad key inside the database map.
        return new ConfigValues(normalizeMap(map, ""));
    }

    /**
     * Builder for values; more convenient than nested map literals.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Converts one value into the API representation.
     *
     * <p>Strings, {@link Boolean}s, numbers, nested objects and lists are converted into their API
     * types. Nested maps and lists are processed recursively. Keys must follow {@link ConfigPath};
     * list items must not be {@code null}.
     *
     * @param value the value to convert; {@code null} is preserved
     * @return the API representation of the value
     * @throws IllegalArgumentException if the value, a number, key or list item is unsupported
     */
    public static @Nullable Object normalizeValue(@Nullable Object value) {
        // Starts at the root path, so paths in error messages are relative to the given value,
        // such as "[1]" for the second item of a list.
        return normalize(value, "");
    }

    /**
     * The values as an immutable structure of {@code Map}, {@code List},
     * {@link String}, {@link Boolean} and {@link Long}/{@link Double}. Nested values are
     * immutable too.
     *
     * @return the values as a structure
     */
    public Map<String, @Nullable Object> asMap() {
        // Hands out the internal map itself, which is unmodifiable and keeps the insertion order
        // from the source map or from set.
        return values;
    }

    /**
     * The keys of the top-level entries.
     *
     * @return the key set (immutable)
     */
    public Set<String> keys() {
        return values.keySet();
    }

    /**
     * Whether the object contains no entries.
     *
     * @return {@code true} if empty
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    // === reading ===

    /**
     * Whether the path exists. An explicit {@code null} value counts as existing; a missing path
     * does not.
     *
     * @param path the path to check ({@code ""} for the root)
     * @return {@code true} if the path exists
     * @throws IllegalArgumentException if the path is malformed
     */
    public boolean contains(String path) {
        // Compares with the sentinel rather than null: for {a: null}, contains("a") is true and
        // contains("b") is false, although get returns null for both.
        return lookup(path) != MISSING;
    }

    /**
     * The raw value at {@code path}, or {@code null} if the path is missing or explicitly
     * {@code null}. Use {@link #contains(String)} when that distinction matters.
     *
     * @param path the path to resolve ({@code ""} for the root)
     * @return the value, or {@code null}
     * @throws IllegalArgumentException if the path is malformed
     */
    public @Nullable Object get(String path) {
        Object value = lookup(path);
        // Collapses both an absent path and an explicit null to null.
        return value == MISSING ? null : value;
    }

    /**
     * The string at {@code path}.
     *
     * @param path the path of the value
     * @return the string value
     * @throws java.util.NoSuchElementException if the path is missing
     * @throws IllegalStateException if the value is not a string
     */
    public String getString(String path) {
        // Through require, an explicit null throws NoSuchElementException just like a missing
        // path, and a non-string value throws IllegalStateException.
        return require(path, String.class);
    }

    /**
     * The string at {@code path} or {@code fallback}.
     *
     * @param path the path of the value
     * @param fallback the default if the path is missing or {@code null}
     * @return the string value or the fallback
     * @throws IllegalStateException if the value is not a string
     */
    public String getString(String path, String fallback) {
        Object value = get(path);
        // The fallback only covers a missing or null value; a stored value of another type still
        // throws, e.g. getString("port", "x") on the Long 25565.
        return value == null ? fallback : cast(path, value, String.class);
    }

    /**
     * The boolean at {@code path}.
     *
     * @param path the path of the value
     * @return the boolean value
     * @throws java.util.NoSuchElementException if the path is missing
     * @throws IllegalStateException if the value is not a boolean
     */
    public boolean getBoolean(String path) {
        return require(path, Boolean.class);
    }

    /**
     * The boolean at {@code path} or {@code fallback}.
     *
     * @param path the path of the value
     * @param fallback the default if the path is missing or {@code null}
     * @return the boolean value or the fallback
     * @throws IllegalStateException if the value is not a boolean
     */
    public boolean getBoolean(String path, boolean fallback) {
        Object value = get(path);
        return value == null ? fallback : cast(path, value, Boolean.class);
    }

    /**
     * The number at {@code path} as a {@code long}.
     *
     * @param path the path of the value
     * @return the integer
     * @throws java.util.NoSuchElementException if the path is missing
     * @throws IllegalStateException if the value is not a whole number
     */
    public long getLong(String path) {
        // Only Long matches: a stored Double such as 2.0 throws IllegalStateException, because
        // normalize keeps Double, Float and BigDecimal inputs as Double even when they are whole.
        return require(path, Long.class);
    }

    /**
     * The number at {@code path} as a {@code long} or {@code fallback}.
     *
     * @param path the path of the value
     * @param fallback the default if the path is missing or {@code null}
     * @return the integer or the fallback
     * @throws IllegalStateException if the value is not a whole number
     */
    public long getLong(String path, long fallback) {
        Object value = get(path);
        return value == null ? fallback : cast(path, value, Long.class);
    }

    /**
     * The number at {@code path} as an {@code int}.
     *
     * @param path the path of the value
     * @return the integer
     * @throws java.util.NoSuchElementException if the path is missing
     * @throws IllegalStateException if the value is not an integer or does not fit in {@code int}
     */
    public int getInt(String path) {
        // Reads as a long first, then narrows; 3000000000 exceeds Integer.MAX_VALUE (2147483647)
        // and throws IllegalStateException.
        return toInt(path, getLong(path));
    }

    /**
     * The number at {@code path} as an {@code int} or {@code fallback}.
     *
     * @param path the path of the value
     * @param fallback the default if the path is missing or {@code null}
     * @return the integer or the fallback
     * @throws IllegalStateException if the value is not an integer or does not fit in {@code int}
     */
    public int getInt(String path, int fallback) {
        Object value = get(path);
        return value == null ? fallback : toInt(path, cast(path, value, Long.class));
    }

    /**
     * The number at {@code path} as a {@code double}.
     *
     * <p>For fractional numbers, the stored {@link Double} value is returned, for whole numbers
     * the {@link Long} value is converted.
     *
     * @param path the path of the value
     * @return the decimal
     * @throws java.util.NoSuchElementException if the path is missing
     * @throws IllegalStateException if the value is not a number
     */
    public double getDouble(String path) {
        Object value = get(path);
        if (value == null) {
            throw new NoSuchElementException("No value at '" + path + "'");
        }
        // Accepts both number types: a Long 5 becomes 5.0, a Double is returned as it is, and
        // anything else throws.
        return toDouble(path, value);
    }

    /**
     * The number at {@code path} as a {@code double} or {@code fallback}.
     *
     * @param path the path of the value
     * @param fallback the default if the path is missing or {@code null}
     * @return the decimal or the fallback
     * @throws IllegalStateException if the value is not a number
     */
    public double getDouble(String path, double fallback) {
        Object value = get(path);
        return value == null ? fallback : toDouble(path, value);
    }

    /**
     * The list of strings at {@code path}. A missing or {@code null} list results in an empty
     * list.
     *
     * @param path the path of the value
     * @return the strings
     * @throws IllegalStateException if the value is not a list of strings
     */
    @SuppressWarnings("unchecked")
    public List<String> getStringList(String path) {
        Object value = get(path);
        if (value == null) {
            return List.of();
        }
        // A value that is not a list throws IllegalStateException before the items are checked.
        List<?> list = cast(path, value, List.class);
        for (Object item : list) {
            if (!(item instanceof String)) {
                throw new IllegalStateException("Expected a list of strings at '" + path + "'");
            }
        }
        // Returns the stored list itself after the check; stored lists are unmodifiable, so the
        // unchecked cast does not expose the tree to changes.
        return (List<String>) list;
    }

    /**
     * A nested object at {@code path}. A missing or {@code null} object is empty.
     *
     * @param path the path of the value
     * @return the nested object (or the empty value)
     * @throws IllegalStateException if the value is not an object
     */
    public ConfigValues getObject(String path) {
        Object value = get(path);
        if (value == null) {
            // A missing or null value gives EMPTY, so further reads on the result take their own
            // missing-value path.
            return EMPTY;
        }
        return wrap(path, value);
    }

    /**
     * A list of objects at {@code path}. A missing or {@code null} list results in an empty
     * list.
     *
     * @param path the path of the list
     * @return the nested objects (immutable)
     * @throws IllegalStateException if the list does not contain objects
     */
    public List<ConfigValues> getObjectList(String path) {
        Object value = get(path);
        if (value == null) {
            return List.of();
        }
        List<?> list = cast(path, value, List.class);
        List<ConfigValues> result = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            // Each item is wrapped with its indexed path, so a second item that is not an object
            // reports "Expected an object at 'shops[1]'".
            result.add(wrap(ConfigPath.index(path, i), list.get(i)));
        }
        return Collections.unmodifiableList(result);
    }

    // === change ===

    /**
     * A new object with {@code path} set to {@code value}. Missing objects along the path are
     * created.
     *
     * @param path the path of the value; must not be the root {@code ""}
     * @param value the new value
     * @return the changed object
     * @throws IllegalArgumentException if the path or the value is invalid, or the path crosses
     *         a value that is not an object
     */
    @SuppressWarnings("unchecked")
    public ConfigValues with(String path, @Nullable Object value) {
        List<Object> segments = ConfigPath.parse(path);
        // The root cannot be replaced, since set needs at least one segment to descend into.
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("Cannot replace the root with with(); use ConfigValues.of()");
        }
        // Normalizing with the target path puts that path into error messages, and the value is
        // converted before any copying starts.
        Object normalized = normalize(value, path);
        // set returns the new root map; a null value is stored as an explicit null under the key,
        // unlike without(), which removes the key.
        Map<String, @Nullable Object> updated = (Map<String, @Nullable Object>)
                set(values, segments, 0, normalized, path, false);
        return new ConfigValues(updated);
    }

    /**
     * A new object without {@code path}. Missing paths are ignored.
     *
     * <p>The last path segment must be an object key, not a list index.
     *
     * @param path the path to remove
     * @return the changed object
     * @throws IllegalArgumentException if the path is malformed or points to a list entry
     */
    @SuppressWarnings("unchecked")
    public ConfigValues without(String path) {
        List<Object> segments = ConfigPath.parse(path);
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("Cannot remove the root");
        }
        // A final index is refused up front, since set only removes map keys and would otherwise
        // try to store null in the list.
        if (segments.getLast() instanceof Integer) {
            throw new IllegalArgumentException(
                    "without() removes object keys, not list items: '" + path + "'");
        }
        // Checking first keeps a missing path from changing the tree: set would create empty maps
        // for absent parents, turning {} into {a: {}} for without("a.b"), and it would throw on
        // missing list items. The unchanged instance is returned.
        if (!contains(path)) {
            return this;
        }
        Map<String, @Nullable Object> updated = (Map<String, @Nullable Object>)
                set(values, segments, 0, null, path, true);
        return new ConfigValues(updated);
    }

    @Override
    public boolean equals(Object other) {
        // Equality follows the normalized map, so number types matter: {n: 1} and {n: 1.0} differ
        // because Long.equals(Double) is false.
        return other instanceof ConfigValues that && values.equals(that.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }

    // === internals ===

    /** Sentinel for "no value" so that an explicit null value is distinguishable from a missing path. */
    private static final Object MISSING = new Object();

    /**
     * Walks the parsed segments from the root; the empty path returns the root map itself.
     */
    private Object lookup(String path) {
        List<Object> segments = ConfigPath.parse(path);
        Object current = values;
        for (Object segment : segments) {
            if (segment instanceof String key) {
                // containsKey keeps a present key holding null apart from an absent key; a scalar
                // or null standing in the way also yields MISSING.
                if (current instanceof Map<?, ?> map && map.containsKey(key)) {
                    current = map.get(key);
                } else {
                    return MISSING;
                }
            } else {
                int index = (Integer) segment;
                // Indices from parse are never negative, so only the upper bound is checked; index
                // 3 on a three-item list yields MISSING.
                if (current instanceof List<?> list && index < list.size()) {
                    current = list.get(index);
                } else {
                    return MISSING;
                }
            }
        }
        return current;
    }

    /**
     * Shared by the typed getters that have no fallback: a null from get, whether missing or
     * stored, becomes NoSuchElementException.
     */
    private <T> T require(String path, Class<T> type) {
        Object value = get(path);
        if (value == null) {
            throw new NoSuchElementException("No value at '" + path + "'");
        }
        return cast(path, value, type);
    }

    private static <T> T cast(String path, Object value, Class<T> type) {
        // The message names both types, e.g. "Expected Long at 'port' but found Double".
        if (!type.isInstance(value)) {
            throw new IllegalStateException("Expected " + type.getSimpleName()
                    + " at '" + path + "' but found " + value.getClass().getSimpleName());
        }
        return type.cast(value);
    }

    private static int toInt(String path, long value) {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalStateException("Value at '" + path + "' does not fit in an int: " + value);
        }
        return (int) value;
    }

    private static double toDouble(String path, Object value) {
        // Long values are widened with doubleValue; any other value that is not a Double throws
        // through cast.
        if (value instanceof Long l) {
            return l.doubleValue();
        }
        return cast(path, value, Double.class);
    }

    private static ConfigValues wrap(String path, @Nullable Object value) {
        // Maps found in the tree are already normalized, so the unchecked cast and the missing
        // copy rest on the invariant of values; an empty map collapses to EMPTY.
        if (value instanceof Map<?, ?> map) {
            @SuppressWarnings("unchecked")
            Map<String, @Nullable Object> normalized = (Map<String, @Nullable Object>) map;
            return normalized.isEmpty() ? EMPTY : new ConfigValues(normalized);
        }
        throw new IllegalStateException("Expected an object at '" + path + "'");
    }

    /**
     * Recursive copy-on-write. At each position it copies the current map or list, replaces one
     * entry and returns a new unmodifiable container, so only the containers along the path are
     * new and their siblings keep their references. position indexes into segments, and remove
     * only acts on a final map key.
     */
    @SuppressWarnings("unchecked")
    private static Object set(Object container, List<Object> segments, int position,
                              @Nullable Object value, String path, boolean remove) {
        Object segment = segments.get(position);
        boolean last = position == segments.size() - 1;
        if (segment instanceof String key) {
            if (!(container instanceof Map<?, ?> source)) {
                throw new IllegalArgumentException(
                        "Path '" + path + "' crosses a value that is not an object");
            }
            // LinkedHashMap keeps the original key order; the String cast holds because tree keys
            // are always strings.
            Map<String, @Nullable Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                copy.put((String) entry.getKey(), entry.getValue());
            }
            if (last) {
                if (remove) {
                    copy.remove(key);
                } else {
                    copy.put(key, value);
                }
            } else {
                Object child = copy.get(key);
                // A missing or null child is replaced by a new empty map, so with("a.b", 1) on {a:
                // null} gives {a: {b: 1}}. A list cannot be created this way, hence the error when
                // an index follows.
                if (child == null) {
                    if (segments.get(position + 1) instanceof Integer) {
                        throw new IllegalArgumentException(
                                "Path '" + path + "' addresses a missing list item");
                    }
                    child = Map.of();
                }
                copy.put(key, set(child, segments, position + 1, value, path, remove));
            }
            return Collections.unmodifiableMap(copy);
        }
        int index = (Integer) segment;
        // Lists are only updated in place, never grown: index 3 on a three-item list throws, and
        // so does an index into a value that is not a list.
        if (!(container instanceof List<?> source) || index >= source.size()) {
            throw new IllegalArgumentException("Path '" + path + "' addresses a missing list item");
        }
        List<@Nullable Object> copy = new ArrayList<>(source);
        if (last) {
            // Maps may hold null, but list items may not, matching the rule that normalize
            // enforces.
            if (value == null) {
                throw new IllegalArgumentException("List items must not be null: '" + path + "'");
            }
            copy.set(index, value);
        } else {
            // Descends into the existing item; if that item is a scalar and a key follows, the
            // next call throws the crosses-a-value error.
            copy.set(index, set(source.get(index), segments, position + 1, value, path, remove));
        }
        return Collections.unmodifiableList(copy);
    }

    /** Converts {@code map} recursively into an immutable map, checking keys and values. */
    private static Map<String, @Nullable Object> normalizeMap(Map<?, ?> map, String path) {
        // The source's iteration order becomes the key order of the copy.
        Map<String, @Nullable Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Non-string keys are refused, not converted with toString.
            if (!(entry.getKey() instanceof String key)) {
                throw new IllegalArgumentException("Object keys must be strings at '" + path + "'");
            }
            if (!ConfigPath.isValidKey(key)) {
                throw new IllegalArgumentException("Invalid key '" + key + "' at '" + path + "'");
            }
            // Builds the same dot path that ConfigPath.child would build, for nested error
            // messages, without validating the key a second time.
            String childPath = path.isEmpty() ? key : path + "." + key;
            copy.put(key, normalize(entry.getValue(), childPath));
        }
        return Collections.unmodifiableMap(copy);
    }

    private static @Nullable Object normalize(@Nullable Object value, String path) {
        // Type switch over the accepted Java types; case null keeps explicit nulls, and every
        // branch either yields an already normalized value or throws IllegalArgumentException
        // naming the path.
        return switch (value) {
            case null -> null;
            case String s -> s;
            case Boolean b -> b;
            case Long l -> l;
            // Integer, Short and Byte widen to Long, so a map holding 8080 as an Integer reads
            // back with getLong.
            case Integer i -> i.longValue();
            case Short s -> (long) s;
            case Byte b -> (long) b;
            case BigInteger big -> {
                // bitLength excludes the sign, so 2^63-1 and -2^63 have 63 bits and fit, while
                // 2^63 has 64 bits and is rejected.
                if (big.bitLength() <= 63) {
                    yield big.longValue();
                }
                throw new IllegalArgumentException("Integer at '" + path + "' does not fit in a long");
            }
            case Double d -> requireFinite(d, path);
            case Float f -> requireFinite(f.doubleValue(), path);
            // BigDecimal always becomes a Double, even for whole values such as 5, and a value too
            // large for double turns infinite and is rejected.
            case BigDecimal decimal -> requireFinite(decimal.doubleValue(), path);
            // Reuses the nested instance's map without copying, since that map already meets the
            // invariant.
            case ConfigValues nested -> nested.values;
            case Map<?, ?> map -> normalizeMap(map, path);
            case List<?> list -> {
                List<Object> copy = new ArrayList<>(list.size());
                for (int i = 0; i < list.size(); i++) {
                    Object item = list.get(i);
                    // Built by plain concatenation rather than ConfigPath.index, so it also works
                    // at the root, where it gives "[0]".
                    String itemPath = path + "[" + i + "]";
                    // Null list items are rejected here, while null map values are allowed.
                    if (item == null) {
                        throw new IllegalArgumentException("List items must not be null: '" + itemPath + "'");
                    }
                    copy.add(normalize(item, itemPath));
                }
                yield Collections.unmodifiableList(copy);
            }
            // Anything else is rejected with its class name, including arrays, Sets and Character.
            default -> throw new IllegalArgumentException("Unsupported value type "
                    + value.getClass().getName() + " at '" + path + "'");
        };
    }

    /**
     * Rejects NaN and both infinities, and returns the boxed value that is stored in the tree.
     */
    private static Double requireFinite(double value, String path) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Number at '" + path + "' must be finite");
        }
        return value;
    }

    /** Builder for {@link ConfigValues}; each method returns the builder for chaining, build with {@link #build()}. */
    public static final class Builder {

        /**
         * Each put replaces this field with a new immutable instance, so a value from build() is a
         * snapshot that later puts do not alter.
         */
        private ConfigValues current = EMPTY;

        private Builder() {
        }

        /**
         * Sets the value at the given path; nested objects are created as needed.
         *
         * @param path the path (dot notation, {@code ""} is not allowed here)
         * @param value the value
         * @return this builder
         */
        public Builder put(String path, @Nullable Object value) {
            // Errors from with() propagate; putting "a" as 1 and then "a.b" throws because the
            // path crosses a Long.
            current = current.with(path, value);
            return this;
        }

        /**
         * Sets multiple entries; keys are paths, values as in {@link #put(String, Object)}.
         *
         * @param map the entries
         * @return this builder
         * @throws IllegalArgumentException if a path is malformed
         */
        public Builder putAll(Map<String, ?> map) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                // Entries are applied one by one in the map's iteration order; if a path fails,
                // the earlier entries stay applied to the builder.
                put(entry.getKey(), entry.getValue());
            }
            return this;
        }

        /**
         * Creates the object.
         *
         * @return the value
         */
        public ConfigValues build() {
            // Returns the current immutable state; the builder stays usable and can build again.
            return current;
        }
    }
}
