/*
 * Immutable pair of values and the revision they were read at; the compact constructor rejects
 * null parts and malformed revisions.
 */
package com.obnovo.api;

import java.util.Objects;

/**
 * The current configuration: the values and the revision they came from.
 */
public record ConfigSnapshot(ConfigValues values, String revision) {

    /**
     * Creates a snapshot.
     *
     * @param values the current values
     * @param revision the revision, 1-128 printable ASCII characters without spaces
     * @throws IllegalArgumentException if the revision is invalid
     */
    public ConfigSnapshot {
        Objects.requireNonNull(values, "values");
        Objects.requireNonNull(revision, "revision");
        // Allowed characters run from 0x21 to 0x7E, so "v 2" fails on the space and "abc-12"
        // passes; the length must be 1 to 128.
        if (revision.isEmpty()
                || revision.length() > 128
                || revision.chars().anyMatch(c -> c <= 0x20 || c >= 0x7F)) {
            throw new IllegalArgumentException(
                    "revision must be 1-128 printable ASCII characters without spaces");
        }
    }

    /** Convenience factory. */
    public static ConfigSnapshot of(ConfigValues values, String revision) {
        return new ConfigSnapshot(values, revision);
    }
}
