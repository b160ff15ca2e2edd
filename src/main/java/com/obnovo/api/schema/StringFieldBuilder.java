/*
 * Builds a string or text field from length limits, a pattern with an optional message, a
 * placeholder, a default and sensitivity flags held in inherited state. validateType forbids a
 * default or readOnly on a sensitive field, and validateDefault accepts only a String, which then
 * goes through checkString.
 */
package com.obnovo.api.schema;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** Builder for a string-shaped field: {@code string} or {@code text}. */
public final class StringFieldBuilder extends FieldBuilder<StringFieldBuilder> {

    StringFieldBuilder(String key, FieldType type) {
        // The caller picks the type, so one builder serves both string and text fields.
        super(key, type);
    }

    @Override
    StringFieldBuilder self() {
        return this;
    }

    /** The shortest permitted value. */
    public StringFieldBuilder minLength(int minLength) {
        this.minLength = minLength;
        return this;
    }

    /** The longest permitted value. */
    public StringFieldBuilder maxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    /** Shorthand for {@link #minLength(int)} and {@link #maxLength(int)}. */
    public StringFieldBuilder length(int minLength, int maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        return this;
    }

    /** A regular expression the value must match. */
    public StringFieldBuilder pattern(String pattern) {
        // Leaves in place any message set earlier by the two-argument overload.
        this.pattern = Objects.requireNonNull(pattern, "pattern");
        return this;
    }

    /** A regular expression the value must match, with a custom error message. */
    public StringFieldBuilder pattern(String pattern, String message) {
        this.pattern = Objects.requireNonNull(pattern, "pattern");
        this.patternMessage = Objects.requireNonNull(message, "message");
        return this;
    }

    /** Hint text shown while the field is empty. Not a value. */
    public StringFieldBuilder placeholder(@Nullable String placeholder) {
        // Null clears a placeholder set earlier.
        this.placeholder = placeholder;
        return this;
    }

    /** The value used when nothing else is known, e.g. {@code "white"}. */
    public StringFieldBuilder defaultValue(@Nullable String value) {
        this.defaultValue = value;
        return this;
    }

    /** Marks the value as sensitive. */
    public StringFieldBuilder sensitive() {
        this.sensitive = true;
        return this;
    }

    /** Like {@link #sensitive()}, and additionally marks the value as write-only. */
    public StringFieldBuilder writeOnly() {
        // Write-only always implies sensitive, so the sensitive rules in validateType apply too.
        this.sensitive = true;
        this.writeOnly = true;
        return this;
    }

    @Override
    void validateType() {
        checkLengthRange();
        checkNoNumericAttributes();
        // Reads the stored default, so a later defaultValue(null) after an earlier default lifts
        // this error.
        if (sensitive && defaultValue != null) {
            throw fail("sensitive fields cannot declare a default value");
        }
        // readOnly is inherited; combining it with sensitive() or writeOnly() fails.
        if (sensitive && readOnly) {
            throw fail("sensitive fields are already hidden; readOnly does not apply");
        }
    }

    @Override
    void validateDefault(Object value) {
        // A non-string default, such as a Long, fails before checkString runs.
        if (!(value instanceof String text)) {
            throw fail("default value must be a string");
        }
        checkString(text);
    }
}
