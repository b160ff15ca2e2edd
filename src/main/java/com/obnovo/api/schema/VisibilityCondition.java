/*
 * Describes when a field is shown by comparing one sibling's value against a fixed set of values
 * with one of four operators. The four factories feed a single constructor, which validates the
 * sibling key and normalizes every value through ConfigValues into a String, Boolean, Long or
 * Double, then stores them as an unmodifiable list. test normalizes the sibling's current value
 * the same way and checks list membership, while SchemaChecks separately checks that the values
 * suit the sibling's type.
 */
package com.obnovo.api.schema;

import com.obnovo.api.ConfigPath;
import com.obnovo.api.ConfigValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** Hides this field unless a sibling field matches. */
public final class VisibilityCondition {

    /** How the referenced field's current value is compared. */
    public enum Operator {
        EQUALS("equals"),
        NOT_EQUALS("notEquals"),
        IN("in"),
        NOT_IN("notIn");

        private final String protocolName;

        Operator(String protocolName) {
            this.protocolName = protocolName;
        }

        /** The name used for this operator in the protocol. */
        public String protocolName() {
            return protocolName;
        }
    }

    private final String field;
    private final Operator operator;
    private final List<Object> values;

    private VisibilityCondition(String field, Operator operator, List<Object> values) {
        if (!ConfigPath.isValidKey(field)) {
            throw new SchemaException("Invalid visibility condition field '" + field + "'");
        }
        // whenIn("mode") with no values fails here.
        if (values.isEmpty()) {
            throw new SchemaException("A visibility condition needs at least one value");
        }
        List<Object> normalized = new ArrayList<>(values.size());
        for (Object value : values) {
            // A null value throws NullPointerException rather than SchemaException; any other
            // value that does not normalize to one of the four scalar types is rejected.
            Object scalar = ConfigValues.normalizeValue(Objects.requireNonNull(value, "value"));
            if (!(scalar instanceof String) && !(scalar instanceof Boolean)
                    && !(scalar instanceof Long) && !(scalar instanceof Double)) {
                throw new SchemaException("Visibility condition values must be strings, booleans or numbers");
            }
            normalized.add(scalar);
        }
        this.field = field;
        this.operator = operator;
        this.values = List.copyOf(normalized);
    }

    /** Visible when the sibling field equals {@code value}. */
    public static VisibilityCondition whenEquals(String field, Object value) {
        // List.of rejects a null value before the constructor runs.
        return new VisibilityCondition(field, Operator.EQUALS, List.of(value));
    }

    /** Visible when the sibling field does not equal {@code value}. */
    public static VisibilityCondition whenNotEquals(String field, Object value) {
        return new VisibilityCondition(field, Operator.NOT_EQUALS, List.of(value));
    }

    /** Visible when the sibling field is one of {@code values}. */
    public static VisibilityCondition whenIn(String field, Object... values) {
        // Arrays.asList accepts null entries, so nulls reach the constructor's null check.
        return new VisibilityCondition(field, Operator.IN, Arrays.asList(values));
    }

    /** Visible when the sibling field is none of {@code values}. */
    public static VisibilityCondition whenNotIn(String field, Object... values) {
        return new VisibilityCondition(field, Operator.NOT_IN, Arrays.asList(values));
    }

    /** The sibling field this condition reads. */
    public String field() {
        return field;
    }

    public Operator operator() {
        return operator;
    }

    /** The compared values; one value except for the list operators. */
    public List<Object> values() {
        return values;
    }

    /** Evaluates the condition against the sibling field's current value. {@code null} means unset. */
    public boolean test(@Nullable Object siblingValue) {
        Object value = ConfigValues.normalizeValue(siblingValue);
        // Membership uses equals, so a normalized Long never matches a normalized Double; for
        // whenIn("mode", "a", "b"), a value "b" matches, making IN true and NOT_IN false. An unset
        // value matches nothing; the immutable list would throw on contains(null).
        boolean matches = value != null && values.contains(value);
        return switch (operator) {
            case EQUALS, IN -> matches;
            case NOT_EQUALS, NOT_IN -> !matches;
        };
    }

    @Override
    public boolean equals(Object other) {
        // List equality is order-sensitive, so whenIn(f, "a", "b") and whenIn(f, "b", "a") are
        // unequal.
        return other instanceof VisibilityCondition that
                && field.equals(that.field) && operator == that.operator && values.equals(that.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(field, operator, values);
    }

    @Override
    public String toString() {
        // whenEquals("mode", "fast") prints as mode equals [fast].
        return field + " " + operator.protocolName() + " " + values;
    }
}
