/*
 * Lists the two moments when a changed setting takes effect, each paired with the lower-case name
 * that protocolName() hands out for transmission.
 */
package com.obnovo.api.schema;

/** How and when a changed value takes effect. */
public enum ApplyMode {
    /** Applied immediately, without reloading. */
    LIVE("live"),
    /** Applies only after a server restart. */
    RESTART("restart");

    private final String protocolName;

    ApplyMode(String protocolName) {
        this.protocolName = protocolName;
    }

    /** The lower-case name used on the wire protocol. */
    public String protocolName() {
        return protocolName;
    }
}
