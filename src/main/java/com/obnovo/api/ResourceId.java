/*
 * Immutable id of one exposed config. parse is the only way in and applies the key rule of
 * ConfigPath, so an id is always usable as a single path key; toString prints the bare name, as
 * ConfigResource.toString shows it.
 */
package com.obnovo.api;

import java.util.Objects;

/**
 * The id of a {@link ConfigResource}, such as {@code survival}.
 *
 * @param name the id itself, following {@link ConfigPath#KEY_PATTERN}
 */
public record ResourceId(String name) {

    /**
     * Checks the name.
     *
     * @throws IllegalArgumentException if the name does not follow {@link ConfigPath#KEY_PATTERN}
     */
    public ResourceId {
        Objects.requireNonNull(name, "name");
        // Same rule as a field key, so the id never needs its own grammar.
        if (!ConfigPath.isValidKey(name)) {
            throw new IllegalArgumentException("Invalid resource id '" + name
                    + "': use 1-64 letters, digits, '_' or '-'");
        }
    }

    /**
     * Parses an id.
     *
     * @param name the id text
     * @return the id
     * @throws IllegalArgumentException if the text is not a valid id
     */
    public static ResourceId parse(String name) {
        return new ResourceId(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
