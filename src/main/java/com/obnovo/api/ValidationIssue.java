/*
 * Immutable value for one problem found while validating proposed values: where it is, as a
 * ConfigPath path with "" for the root, and what is wrong, as text for the panel.
 */
package com.obnovo.api;

import java.util.Objects;

/**
 * One issue of a {@link ValidationResult}.
 *
 * @param path the path of the value in {@link ConfigPath} notation ({@code ""} is the root)
 * @param message what is wrong, shown in the panel
 */
public record ValidationIssue(String path, String message) {

    /** Creates an issue. */
    public ValidationIssue {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(message, "message");
    }
}
