/*
 * Immutable outcome of one apply call, built only through static factories because the private
 * constructor takes every field. Each factory fixes the status and the persisted/activated pair:
 * applied sets both true, savedRestartRequired sets only persisted, and rejected, conflict and
 * failed set neither. Revisions are checked by requireRevision, non-null messages pass through
 * Texts.truncate in the constructor, and unused list fields hold empty lists rather than null.
 */
package com.obnovo.api;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * What happened when a change was offered, as reported back to the web panel.
 *
 * <p>The factory methods check their input: a revision has to be given where one is needed, and
 * a rejected result has to carry at least one error.
 */
public final class ApplyResult {

    /**
     * Length limit handed to Texts.truncate for every non-null message, whichever factory supplies
     * it.
     */
    private static final int MAX_MESSAGE = 1000;

    private final ApplyStatus status;
    private final @Nullable String message;
    private final @Nullable String newRevision;
    private final @Nullable String currentRevision;
    private final boolean persisted;
    private final boolean activated;
    private final List<ValidationIssue> issues;
    private final List<String> restartRequired;

    private ApplyResult(ApplyStatus status, @Nullable String message, @Nullable String newRevision,
                        @Nullable String currentRevision, boolean persisted, boolean activated,
                        List<ValidationIssue> issues, List<String> restartRequired) {
        this.status = status;
        // Null stays null so message() can show that no feedback was given; the rejected and
        // conflict factories always pass null here.
        this.message = message == null ? null : Texts.truncate(message, MAX_MESSAGE);
        this.newRevision = newRevision;
        this.currentRevision = currentRevision;
        this.persisted = persisted;
        this.activated = activated;
        this.issues = issues;
        this.restartRequired = restartRequired;
    }

    // === factories ===

    /**
     * The config was saved and is active immediately.
     *
     * @param newRevision the new revision (1-128 characters)
     */
    public static ApplyResult applied(String newRevision) {
        // Delegates with a null message, so applied("r7").message() is null while the revision
        // check still runs.
        return applied(newRevision, null);
    }

    /**
     * The config was saved and is active immediately.
     *
     * @param newRevision the new revision
     * @param message optional feedback for the panel (max. 1000 characters, longer messages
     *                are truncated)
     */
    public static ApplyResult applied(String newRevision, @Nullable String message) {
        // The revision is checked before construction, so an empty or over-long revision throws
        // IllegalArgumentException and no result is created.
        return new ApplyResult(ApplyStatus.APPLIED, message, requireRevision(newRevision),
                null, true, true, List.of(), List.of());
    }

    /**
     * The config was saved, but only takes effect after a restart.
     *
     * @param newRevision the new revision
     * @param message feedback for the panel
     */
    public static ApplyResult savedRestartRequired(String newRevision, String message) {
        return savedRestartRequired(newRevision, message, List.of());
    }

    /**
     * The config was saved, but only takes effect after a restart.
     *
     * @param newRevision the new revision
     * @param message feedback for the panel
     * @param restartRequiredPaths the affected field paths (may be empty)
     */
    public static ApplyResult savedRestartRequired(String newRevision, String message,
                                                   Collection<String> restartRequiredPaths) {
        Objects.requireNonNull(message, "message");
        Objects.requireNonNull(restartRequiredPaths, "restartRequiredPaths");
        // Each path is parsed only to fail early: a malformed entry such as "a..b" throws
        // IllegalArgumentException from ConfigPath.parse, and a null entry throws
        // NullPointerException there, before anything is built.
        for (String path : restartRequiredPaths) {
            ConfigPath.parse(path); // validates the paths
        }
        // List.copyOf takes a snapshot, so later changes to the caller's collection do not show up
        // in restartRequired().
        return new ApplyResult(ApplyStatus.SAVED_RESTART_REQUIRED, message,
                requireRevision(newRevision), null, true, false,
                List.of(), List.copyOf(restartRequiredPaths));
    }

    /**
     * The config was not applied, for example because of invalid input.
     *
     * @param validation the errors (at least one)
     */
    public static ApplyResult rejected(ValidationResult validation) {
        Objects.requireNonNull(validation, "validation");
        // A ValidationResult that reports itself valid is refused, so a REJECTED result never
        // carries a validation that claims to be valid.
        if (validation.isValid()) {
            throw new IllegalArgumentException("A rejected result needs at least one error");
        }
        return new ApplyResult(ApplyStatus.REJECTED, null, null, null,
                false, false, validation.issues(), List.of());
    }

    /**
     * The config was not applied; a general error is reported instead of a field error.
     *
     * @param message the error message
     */
    public static ApplyResult rejected(String message) {
        // Wraps the message with ValidationResult.error, using the empty root path in ConfigPath
        // notation, then goes through the checks of rejected(ValidationResult).
        return rejected(ValidationResult.error("", message));
    }

    /**
     * The config changed since the edit was based on it; nothing was written.
     *
     * @param currentRevision the current revision
     */
    public static ApplyResult conflict(String currentRevision) {
        // Only currentRevision is filled; newRevision stays null because nothing was written.
        return new ApplyResult(ApplyStatus.CONFLICT, null, null, requireRevision(currentRevision),
                false, false, List.of(), List.of());
    }

    /**
     * Saving failed.
     *
     * @param message the error message (max. 1000 characters)
     */
    public static ApplyResult failed(String message) {
        // Unlike applied, the message is required here: null throws NullPointerException before
        // construction, and over-long text is cut by the constructor.
        Objects.requireNonNull(message, "message");
        return new ApplyResult(ApplyStatus.FAILED, message, null, null,
                false, false, List.of(), List.of());
    }

    // === accessors ===

    /** The outcome status. */
    public ApplyStatus status() { return status; }

    /** Optional feedback for the panel. */
    public @Nullable String message() { return message; }

    /** The new revision after the save, if applicable. */
    public @Nullable String newRevision() { return newRevision; }

    /** The current revision for a {@linkplain ApplyStatus#CONFLICT conflict}. */
    public @Nullable String currentRevision() { return currentRevision; }

    /** Whether the change was saved. */
    public boolean persisted() { return persisted; }

    /** Whether the change is active immediately. */
    public boolean activated() { return activated; }

    /** Field-level errors for a {@linkplain ApplyStatus#REJECTED rejection}. */
    public List<ValidationIssue> issues() { return issues; }

    /** Field paths that only apply after a restart. */
    public List<String> restartRequired() { return restartRequired; }

    @Override
    public String toString() {
        // Only the status and the message appear, e.g. "ApplyResult[APPLIED, saved]", or
        // "ApplyResult[CONFLICT]" when the message is null.
        return "ApplyResult[" + status + (message == null ? "" : ", " + message) + "]";
    }

    /**
     * Only null and the length are checked, which must be 1 to 128 characters; "" throws
     * IllegalArgumentException, and so does a 129-character revision.
     */
    private static String requireRevision(String revision) {
        Objects.requireNonNull(revision, "revision");
        if (revision.isEmpty() || revision.length() > 128) {
            throw new IllegalArgumentException("revision must be 1-128 characters");
        }
        return revision;
    }
}
