/*
 * Immutable value naming the user behind a request; the compact constructor throws
 * NullPointerException when id or label is null.
 */
package com.obnovo.api;

import java.util.Objects;

/**
 * The user behind an action.
 *
 * @param id    internal identifier
 * @param label short label shown to users
 */
public record Actor(String id, String label) {

    /** Creates an actor. */
    public Actor {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(label, "label");
    }
}
