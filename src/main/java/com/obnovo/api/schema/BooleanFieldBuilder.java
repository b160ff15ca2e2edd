/*
 * Specialises FieldBuilder for yes/no fields. At build() it runs validateType, which rejects any
 * numeric attribute, and then validateDefault, which accepts only a Boolean default.
 */
package com.obnovo.api.schema;

/** Builds a {@link FieldType#BOOLEAN boolean} field. */
public final class BooleanFieldBuilder extends FieldBuilder<BooleanFieldBuilder> {

    BooleanFieldBuilder(String key) {
        super(key, FieldType.BOOLEAN);
    }

    @Override
    BooleanFieldBuilder self() {
        return this;
    }

    /** The value used until the field is set. */
    public BooleanFieldBuilder defaultValue(boolean value) {
        // The value is autoboxed to Boolean, so the instanceof check in validateDefault always
        // passes for a value set here.
        this.defaultValue = value;
        return this;
    }

    @Override
    void validateType() {
        checkNoNumericAttributes();
    }

    @Override
    void validateDefault(Object value) {
        if (!(value instanceof Boolean)) {
            throw fail("default value must be a boolean");
        }
    }
}
