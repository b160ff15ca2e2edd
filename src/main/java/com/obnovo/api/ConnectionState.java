package com.obnovo.api;

/**
 * The current connection state towards the web panel.
 */
public enum ConnectionState {
    /** Not connected. */
    DISCONNECTED,
    /** A connection attempt is running. */
    CONNECTING,
    /** Connected, but not paired yet. */
    UNPAIRED,
    /** Connected and paired. */
    CONNECTED
}
