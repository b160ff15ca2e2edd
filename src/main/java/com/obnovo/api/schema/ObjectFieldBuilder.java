/*
 * Builds a required group of child fields. Children are built as they are added and are checked
 * together as siblings in validateType.
 */
package com.obnovo.api.schema;

import java.util.Objects;

/** Builder for an 'object' field - a group of fields under one key. */
public final class ObjectFieldBuilder extends FieldBuilder<ObjectFieldBuilder> {

    ObjectFieldBuilder(String key) {
        super(key, FieldType.OBJECT);
    }

    @Override
    ObjectFieldBuilder self() {
        return this;
    }

    /** The group's children. At least one is required. */
    public ObjectFieldBuilder fields(FieldBuilder<?>... children) {
        for (FieldBuilder<?> child : children) {
            // build() runs on each child now, in argument order; a null child throws before any
            // later child is added, while earlier ones stay in the list.
            fields.add(Objects.requireNonNull(child, "child").build());
        }
        return this;
    }

    /** The group's children. At least one is required. */
    public ObjectFieldBuilder field(ConfigField child) {
        fields.add(Objects.requireNonNull(child, "child"));
        return this;
    }

    @Override
    void validateType() {
        checkNoNumericAttributes();
        // required is inherited state; an object field marked optional is rejected here.
        if (!required) {
            throw fail("object fields are always present and cannot be optional");
        }
        if (fields.isEmpty()) {
            throw fail("needs at least one child field");
        }
        SchemaChecks.checkSiblings(fields, "object '" + key + "'");
    }

    @Override
    void validateDefault(Object value) {
        throw fail("object fields have no default value");
    }
}
