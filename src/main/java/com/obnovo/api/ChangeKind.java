/*
 * Kinds of change between config entries, each carrying the lowercase name sent to the panel;
 * protocolName() returns it, e.g. REORDERED gives "reordered".
 */
package com.obnovo.api;

/** The kind of a change. */
public enum ChangeKind {
    /** An entry changed in place. */
    MODIFIED("modified"),
    /** A new entry was added. */
    ADDED("added"),
    /** An entry was removed. */
    REMOVED("removed"),
    /** Entries changed their place in a list. */
    REORDERED("reordered");

    private final String protocolName;

    ChangeKind(String protocolName) {
        this.protocolName = protocolName;
    }

    /** The wire name for the panel. */
    public String protocolName() {
        return protocolName;
    }
}
