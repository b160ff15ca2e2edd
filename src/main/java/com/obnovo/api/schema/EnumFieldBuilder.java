/*
 * Accumulates the options of a single-choice field through the choice overloads. Each overload
 * builds a Choice and so applies its length checks immediately. At build() the field needs 1 to
 * 500 choices with distinct values, and any default must match one of them.
 */
package com.obnovo.api.schema;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** Builds an {@link FieldType#ENUM enum} field. */
public final class EnumFieldBuilder extends FieldBuilder<EnumFieldBuilder> {

    EnumFieldBuilder(String key) {
        super(key, FieldType.ENUM);
    }

    @Override
    EnumFieldBuilder self() {
        return this;
    }

    /** Adds a choice whose label equals its value. */
    public EnumFieldBuilder choice(String value) {
        choices.add(Choice.of(value));
        return this;
    }

    /** Adds a choice with an explicit label. */
    public EnumFieldBuilder choice(String value, String label) {
        choices.add(Choice.of(value, label));
        return this;
    }

    /** Adds a choice with a label and a longer description. */
    public EnumFieldBuilder choice(String value, String label, @Nullable String description) {
        choices.add(new Choice(value, label, description));
        return this;
    }

    /** Adds an already built choice. */
    public EnumFieldBuilder choice(Choice choice) {
        choices.add(Objects.requireNonNull(choice, "choice"));
        return this;
    }

    /** The value used until the field is set; it must match one of the choices. */
    public EnumFieldBuilder defaultValue(@Nullable String value) {
        // null clears an earlier default, because build() skips validateDefault for a null default
        // and keeps it as null.
        this.defaultValue = value;
        return this;
    }

    @Override
    void validateType() {
        checkNoNumericAttributes();
        if (choices.isEmpty()) {
            throw fail("needs at least one choice");
        }
        if (choices.size() > 500) {
            throw fail("supports at most 500 choices");
        }
        // Uniqueness compares values only, so two choices may share a label. String equality is
        // case-sensitive, so the values a and A count as distinct.
        checkChoicesUnique();
    }

    @Override
    void validateDefault(Object value) {
        // Matching is exact and case-sensitive: with choices RED and BLUE, a default of red fails.
        if (!(value instanceof String text) || choices.stream().noneMatch(choice -> choice.value().equals(text))) {
            throw fail("default value must be one of the choices");
        }
    }
}
