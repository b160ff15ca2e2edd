/*
 * Collects integer bounds, step, unit, slider flag and default into state inherited from
 * FieldBuilder, then checks them in two override hooks. validateType requires every bound and step
 * that is set to fit the JSON-safe range, min not above max, a step of at least 1, and both bounds
 * whenever a slider is requested. validateDefault requires a Long that lies inside the safe range
 * and inside any set bounds, inclusive at both ends.
 */
package com.obnovo.api.schema;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** Builder for an 'integer' field. */
public final class IntegerFieldBuilder extends FieldBuilder<IntegerFieldBuilder> {

    IntegerFieldBuilder(String key) {
        super(key, FieldType.INTEGER);
    }

    @Override
    IntegerFieldBuilder self() {
        return this;
    }

    /** The smallest permitted value. */
    public IntegerFieldBuilder min(long min) {
        this.min = min;
        return this;
    }

    /** The largest permitted value. */
    public IntegerFieldBuilder max(long max) {
        this.max = max;
        return this;
    }

    /** Shorthand for {@link #min(long)} and {@link #max(long)}. */
    public IntegerFieldBuilder range(long min, long max) {
        this.min = min;
        this.max = max;
        return this;
    }

    /** The granularity steps are taken in. Must be at least 1. */
    public IntegerFieldBuilder step(long step) {
        this.step = step;
        return this;
    }

    /** A display unit such as {@code "ticks"} or {@code "%"}. */
    public IntegerFieldBuilder unit(String unit) {
        this.unit = Objects.requireNonNull(unit, "unit");
        return this;
    }

    /** Asks for a slider instead of a numeric input. Requires both bounds. */
    public IntegerFieldBuilder slider() {
        // Only sets the flag; the missing-bounds error comes later from validateType, so bounds
        // may still be set after this call.
        this.slider = true;
        return this;
    }

    /** The value used when nothing else is known. */
    public IntegerFieldBuilder defaultValue(long value) {
        // Boxed to Long, which is the one type validateDefault accepts.
        this.defaultValue = value;
        return this;
    }

    @Override
    void validateType() {
        checkSafe("min", min);
        checkSafe("max", max);
        checkSafe("step", step);
        // Only compared when both bounds are set; equal bounds such as range(5, 5) pass.
        if (min != null && max != null && min.longValue() > max.longValue()) {
            throw fail("min must not exceed max");
        }
        // Rejects zero as well as negatives; an unset step is not checked.
        if (step != null && step.longValue() < 1L) {
            throw fail("step must be at least 1");
        }
        if (slider && (min == null || max == null)) {
            throw fail("a slider needs both min and max");
        }
    }

    @Override
    void validateDefault(Object value) {
        if (!(value instanceof Long number)) {
            throw fail("default value must be an integer");
        }
        checkSafe("default value", number);
        // Inclusive: with range(0, 10) a default of 10 passes and 11 fails; an unset bound leaves
        // that side open.
        if ((min != null && number < min.longValue()) || (max != null && number > max.longValue())) {
            throw fail("default value is outside the allowed range");
        }
    }

    /** The integer range that round-trips exactly through JSON doubles (2^53 - 1). */
    static boolean isSafe(long value) {
        // 2^53 - 1 is 9007199254740991, so 9007199254740992 already fails here.
        return value >= -MAX_SAFE_INTEGER && value <= MAX_SAFE_INTEGER;
    }

    private void checkSafe(String name, @Nullable Number value) {
        // Null means the attribute was never set, and it is accepted.
        if (value != null && !isSafe(value.longValue())) {
            throw fail(name + " must be within \u00b19007199254740991");
        }
    }
}
