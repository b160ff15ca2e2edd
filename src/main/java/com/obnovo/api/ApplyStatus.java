package com.obnovo.api;

/** The outcome status of a change. */
public enum ApplyStatus {
    /** Saved and active immediately. */
    APPLIED,
    /** Saved, but only active after a restart. */
    SAVED_RESTART_REQUIRED,
    /** Rejected (validation error); nothing was saved. */
    REJECTED,
    /** The config changed since the edit was based on it. */
    CONFLICT,
    /** Saving failed. */
    FAILED
}
