/*
 * Holds one option of an enum field and enforces its limits in the canonical constructor. So every
 * Choice, whether made directly or through the of factories, has a 1-128 character value, a
 * non-blank label of at most 80 characters, and either no description or one of at most 300.
 */
package com.obnovo.api.schema;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * One option of an {@link FieldType#ENUM enum} field.
 *
 * @param value the stored value
 * @param label the human-readable text
 * @param description an optional longer explanation
 */
public record Choice(String value, String label, @Nullable String description) {

    public Choice(String value, String label, @Nullable String description) {
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(label, "label");
        // Lengths count UTF-16 chars, not code points. An empty value is rejected, but a value
        // made only of spaces passes.
        if (value.isEmpty() || value.length() > 128) {
            throw new SchemaException("Choice value must be 1-128 characters: '" + value + "'");
        }
        if (label.isBlank() || label.length() > 80) {
            throw new SchemaException("Choice label must be 1-80 characters: '" + label + "'");
        }
        if (description != null && description.length() > 300) {
            throw new SchemaException("Choice description must be at most 300 characters");
        }
        this.value = value;
        this.label = label;
        this.description = description;
    }

    /** A choice whose label equals its value. */
    public static Choice of(String value) {
        return new Choice(value, value, null);
    }

    /** A choice with an explicit label. */
    public static Choice of(String value, String label) {
        return new Choice(value, label, null);
    }
}
