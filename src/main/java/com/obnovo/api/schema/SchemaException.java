/*
 * Signals a schema assembled incorrectly; as an IllegalArgumentException, it needs no throws
 * clause.
 */
package com.obnovo.api.schema;

/** Thrown when a schema or one of its builders is assembled incorrectly. */
public final class SchemaException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public SchemaException(String message) {
        super(message);
    }
}
