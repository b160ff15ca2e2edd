/*
 * Collects the decimal-specific attributes, stored as boxed Doubles in the shared FieldBuilder
 * slots, and supplies the checks that build() runs. validateType checks the bounds, step and
 * slider; validateDefault then checks the default against those bounds.
 */
package com.obnovo.api.schema;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** Builds a {@link FieldType#DECIMAL decimal} number field. */
public final class DecimalFieldBuilder extends FieldBuilder<DecimalFieldBuilder> {

    DecimalFieldBuilder(String key) {
        super(key, FieldType.DECIMAL);
    }

    @Override
    DecimalFieldBuilder self() {
        return this;
    }

    /** The smallest allowed value. */
    public DecimalFieldBuilder min(double min) {
        // Each call overwrites the previous bound; range() sets both at once, and the same checks
        // apply at build().
        this.min = min;
        return this;
    }

    /** The largest allowed value. */
    public DecimalFieldBuilder max(double max) {
        this.max = max;
        return this;
    }

    /** The allowed value range, both bounds inclusive. */
    public DecimalFieldBuilder range(double min, double max) {
        this.min = min;
        this.max = max;
        return this;
    }

    /** The step size; must be positive. */
    public DecimalFieldBuilder step(double step) {
        this.step = step;
        return this;
    }

    /** A short unit for the value, such as {@code "%"}. */
    public DecimalFieldBuilder unit(String unit) {
        this.unit = Objects.requireNonNull(unit, "unit");
        return this;
    }

    /** Requests a slider; allowed only together with {@link #min} and {@link #max}. */
    public DecimalFieldBuilder slider() {
        this.slider = true;
        return this;
    }

    /** The value used until the field is set. */
    public DecimalFieldBuilder defaultValue(double value) {
        // Boxed to Double, the only type validateDefault accepts. A NaN or infinite value is
        // stored here and rejected at build().
        this.defaultValue = value;
        return this;
    }

    @Override
    void validateType() {
        // NaN and infinities are rejected first, because a NaN bound compares false against
        // everything and would otherwise pass the min-versus-max check.
        checkFinite("min", min);
        checkFinite("max", max);
        checkFinite("step", step);
        // Equal bounds, such as range(5, 5), are allowed and leave exactly one valid value.
        if (min != null && max != null && min.doubleValue() > max.doubleValue()) {
            throw fail("min must not exceed max");
        }
        // Both step(0) and step(-0.5) fail here.
        if (step != null && step.doubleValue() <= 0) {
            throw fail("step must be positive");
        }
        // slider() with only min(0) set fails here, while range(0, 100).slider() passes.
        if (slider && (min == null || max == null)) {
            throw fail("a slider needs both min and max");
        }
    }

    @Override
    void validateDefault(Object value) {
        if (!(value instanceof Double number) || !Double.isFinite(number)) {
            throw fail("default value must be a finite decimal");
        }
        // Bounds are inclusive: with range(0, 1), a default of 1.0 passes and a default of 1.5
        // fails.
        if ((min != null && number < min.doubleValue()) || (max != null && number > max.doubleValue())) {
            throw fail("default value is outside the allowed range");
        }
    }

    private void checkFinite(String name, @Nullable Number value) {
        if (value != null && !Double.isFinite(value.doubleValue())) {
            throw fail(name + " must be finite");
        }
    }
}
