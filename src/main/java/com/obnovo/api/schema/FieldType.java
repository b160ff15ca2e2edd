/*
 * Enumerates the ten kinds of value a field can hold, each with the name that protocolName()
 * returns for the wire. isScalar() separates single values from containers. STRING_LIST, OBJECT
 * and OBJECT_LIST are the three non-scalar kinds, the same three that ConfigSchema.fieldAt treats
 * as lists or groups.
 */
package com.obnovo.api.schema;

/** The kind of value a {@link ConfigField} holds. */
public enum FieldType {
    /** A short single-line text. */
    STRING("string"),
    /** A longer multi-line text. */
    TEXT("text"),
    /** A yes/no switch. */
    BOOLEAN("boolean"),
    /** A whole number. */
    INTEGER("integer"),
    /** A decimal number. */
    DECIMAL("decimal"),
    /** A single choice from a list. */
    ENUM("enum"),
    /** A list of plain strings. */
    STRING_LIST("stringList"),
    /** A material. */
    MATERIAL("material"),
    /** A nested group of fields. */
    OBJECT("object"),
    /** A list of nested field groups. */
    OBJECT_LIST("objectList");

    private final String protocolName;

    FieldType(String protocolName) {
        this.protocolName = protocolName;
    }

    /** The name used on the wire protocol. */
    public String protocolName() {
        return protocolName;
    }

    /** Whether this is a single scalar value, as opposed to a list or a nested group. */
    public boolean isScalar() {
        // Written as an exclusion, so a newly added constant counts as scalar unless it is listed
        // here.
        return this != STRING_LIST && this != OBJECT && this != OBJECT_LIST;
    }
}
