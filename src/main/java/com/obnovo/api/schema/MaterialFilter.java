/*
 * Lists the three material filters, each paired with the name it is sent under in the protocol.
 */
package com.obnovo.api.schema;

/** Restricts which materials a {@code material} field offers. */
public enum MaterialFilter {
    ANY("any"),
    BLOCK("block"),
    ITEM("item");

    private final String protocolName;

    MaterialFilter(String protocolName) {
        this.protocolName = protocolName;
    }

    /** The name used for this filter in the protocol. */
    public String protocolName() {
        return protocolName;
    }
}
