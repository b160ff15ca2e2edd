/*
 * The path grammar that ConfigValues and ApplyResult rest on: malformed paths are refused.
 */
package com.obnovo.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ConfigPathTest {

    /**
     * The cases cover an empty key before, between or after dots, an index with no key before it,
     * brackets that are unclosed, empty, not digits or negative, text after a closing bracket, a
     * dot before an index, a stray closing bracket, a space in a key and a ten-digit index.
     */
    @ParameterizedTest
    @ValueSource(strings = {".a", "a..b", "a.", "[0]", "a[", "a[]", "a[x]", "a[-1]", "a[1]b", "a.[0]", "a]",
            "a b", "a[1234567890]"})
    void refusesMalformedPaths(String path) {
        assertThrows(IllegalArgumentException.class, () -> ConfigPath.parse(path));
    }

    @Test
    void readsNestedIndicesAndTheRoot() {
        // Keys come back as String and indices as Integer, in path order, and one key may carry
        // several indices in a row.
        assertEquals(List.of("a", 0, 12, "b"), ConfigPath.parse("a[0][12].b"));
        // The empty path is the root and has no parts.
        assertEquals(List.of(), ConfigPath.parse(""));
    }

    @Test
    void refusesBadPartsWhenBuilding() {
        // A key that itself holds a dot is refused, because it would parse back as two keys.
        assertThrows(IllegalArgumentException.class, () -> ConfigPath.child("a", "b.c"));
        // An index needs a parent path other than the root.
        assertThrows(IllegalArgumentException.class, () -> ConfigPath.index("", 0));
        // Negative indices are refused when building, as they are when parsing.
        assertThrows(IllegalArgumentException.class, () -> ConfigPath.index("a", -1));
    }
}
