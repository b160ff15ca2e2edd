/*
 * The rules of the value tree: numbers are normalised to Long or Double, bad input is refused,
 * and with/without change nested objects and list items without touching the original.
 */
package com.obnovo.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ConfigValuesTest {

    /**
     * A dotted key in put builds nested objects, so "db.port" yields an object db holding port.
     * The explicit null under "none" is kept. The tests never change this shared tree; with and
     * without return new trees.
     */
    private static final ConfigValues TREE = ConfigValues.builder()
            .put("db.port", 5432)
            .put("shops", List.of(Map.of("slot", 1)))
            .put("none", null)
            .build();

    @Test
    void normalisesNumbers() {
        // Every integral box widens to Long, so short 7 becomes 7L.
        assertEquals(7L, ConfigValues.normalizeValue((short) 7));
        // A BigInteger that fits in a long becomes a Long.
        assertEquals(Long.MAX_VALUE, ConfigValues.normalizeValue(BigInteger.valueOf(Long.MAX_VALUE)));
        // A BigDecimal becomes a Double: "5" turns into 5.0.
        assertEquals(5.0, ConfigValues.normalizeValue(new BigDecimal("5")));
        assertEquals(1.5, ConfigValues.normalizeValue(1.5f));
        // Normalising reaches into nested lists, so the inner 2 becomes 2L as well.
        assertEquals(List.of(1L, List.of(2L)), ConfigValues.normalizeValue(List.of(1, List.of(2))));
        // Long 1 and Double 1.0 stay different kinds, so trees holding them are not equal.
        assertNotEquals(ConfigValues.of(Map.of("n", 1)), ConfigValues.of(Map.of("n", 1.0)));
    }

    @Test
    void refusesValuesATreeCannotHold() {
        // 2^63 is one past Long.MAX_VALUE and is refused rather than wrapped.
        assertThrows(IllegalArgumentException.class,
                () -> ConfigValues.normalizeValue(BigInteger.ONE.shiftLeft(63)));
        assertThrows(IllegalArgumentException.class, () -> ConfigValues.normalizeValue(Double.NaN));
        // 1e400 lies beyond the double range, so it cannot become a finite Double.
        assertThrows(IllegalArgumentException.class,
                () -> ConfigValues.normalizeValue(new BigDecimal("1e400")));
        // A null list item is refused, although a null map value, as under "none", is kept.
        assertThrows(IllegalArgumentException.class, () -> ConfigValues.normalizeValue(Arrays.asList("a", null)));
        // A Set is not a container the tree accepts.
        assertThrows(IllegalArgumentException.class, () -> ConfigValues.normalizeValue(Set.of("a")));
        // Keys of nested maps must follow the key rule; "bad key" holds a space.
        assertThrows(IllegalArgumentException.class, () -> ConfigValues.of(Map.of("db", Map.of("bad key", 1))));
        // Map keys must be strings.
        assertThrows(IllegalArgumentException.class, () -> ConfigValues.normalizeValue(Map.of(1, "a")));
    }

    @Test
    void typedGettersTellMissingFromMistyped() {
        // A null value counts as missing, while a value of the wrong kind throws
        // IllegalStateException instead.
        assertThrows(NoSuchElementException.class, () -> TREE.getString("none"));
        assertThrows(IllegalStateException.class, () -> TREE.getString("db.port"));
        // A default covers only a missing value; a mistyped one still throws.
        assertThrows(IllegalStateException.class, () -> TREE.getString("db.port", "x"));
        // 3,000,000,000 is more than the int maximum of 2,147,483,647, so getInt refuses it.
        assertThrows(IllegalStateException.class,
                () -> TREE.with("big", 3_000_000_000L).getInt("big"));
        // getLong refuses a Double even when it is whole, like 2.0.
        assertThrows(IllegalStateException.class, () -> TREE.with("d", 2.0).getLong("d"));
        assertThrows(IllegalStateException.class, () -> TREE.getObjectList("db"));
        // getDouble widens a stored Long: 5432 gives 5432.0.
        assertEquals(5432.0, TREE.getDouble("db.port"));
        // contains is true for a key that holds null.
        assertTrue(TREE.contains("none"));
    }

    @Test
    void withChangesNestedObjectsAndExistingListItemsOnly() {
        // with merges host into the existing db object and creates the objects a and b that are
        // missing along a.b.c.
        ConfigValues changed = TREE.with("db.host", "db1").with("shops[0].slot", 4).with("a.b.c", true);
        assertEquals(Map.of("port", 5432L, "host", "db1"), changed.getObject("db").asMap());
        assertEquals(4L, changed.get("shops[0].slot"));
        assertEquals(true, changed.get("a.b.c"));
        // The original tree still holds 1L after the change.
        assertEquals(1L, TREE.get("shops[0].slot"));
        // Subtrees a change does not touch are shared, not copied.
        assertSame(TREE.get("db"), TREE.with("other", 1).get("db"));
        // with only replaces list items that exist: index 1 is past the end of a one-item list,
        // and missing is not a list.
        assertThrows(IllegalArgumentException.class, () -> TREE.with("shops[1].slot", 1));
        assertThrows(IllegalArgumentException.class, () -> TREE.with("missing[0]", 1));
        // A path cannot go below a scalar such as port.
        assertThrows(IllegalArgumentException.class, () -> TREE.with("db.port.x", 1));
        // A list item cannot become null, and the root at "" cannot be replaced.
        assertThrows(IllegalArgumentException.class, () -> TREE.with("shops[0]", null));
        assertThrows(IllegalArgumentException.class, () -> TREE.with("", 1));
    }

    @Test
    void withoutRemovesKeysButNotListItems() {
        // Removing the only key of a list item leaves an empty object; the item itself stays.
        assertEquals(Map.of(), TREE.without("shops[0].slot").getObjectList("shops").getFirst().asMap());
        assertEquals(Set.of("shops", "none"), TREE.without("db").keys());
        // Removing a path that is not there gives back the same instance.
        assertSame(TREE, TREE.without("a.b"));
        // A list item cannot be removed by index, and the root cannot be removed.
        assertThrows(IllegalArgumentException.class, () -> TREE.without("shops[0]"));
        assertThrows(IllegalArgumentException.class, () -> TREE.without(""));
    }
}
