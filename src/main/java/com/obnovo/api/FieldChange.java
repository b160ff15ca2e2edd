/*
 * Immutable value for one entry of ApplyContext.changes(): the path of a field that differs
 * between the current and the proposed values, and how it differs.
 */
package com.obnovo.api;

import java.util.Objects;

/**
 * One field-level difference of a change request.
 *
 * @param path the path of the field in {@link ConfigPath} notation
 * @param kind how the field changed
 */
public record FieldChange(String path, ChangeKind kind) {

    /** Creates a change. */
    public FieldChange {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(kind, "kind");
    }
}
