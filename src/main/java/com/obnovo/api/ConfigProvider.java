/*
 * Callback contract a plugin implements for one resource. describe returns the field schema, read
 * returns the current values with a revision, validate checks proposed values, and apply writes
 * them and reports an ApplyResult. The revision from read is the value a later ApplyContext
 * carries as baseRevision, so apply can compare it with the stored revision and answer conflict
 * when they differ. Any of the methods may throw, and the thread they run on follows the
 * resource's CallbackThread setting.
 */
package com.obnovo.api;

import com.obnovo.api.schema.ConfigSchema;

/**
 * Describes, loads, validates and changes one resource.
 *
 * <p>The thread the bridge calls these methods on is chosen with
 * {@link ConfigResource.Builder#callbackThread(CallbackThread)}.
 */
public interface ConfigProvider {

    /**
     * Describes the provider's editable fields.
     *
     * @return the schema
     */
    ConfigSchema describe();

    /**
     * Creates a snapshot of the current configuration.
     *
     * <p>The revision of the snapshot is what later changes are based on
     * (see {@link ApplyContext#baseRevision()}).
     *
     * @return the current values and their revision
     * @throws Exception if values or revisions cannot be read
     */
    ConfigSnapshot read() throws Exception;

    /**
     * Validates proposed values before they are saved.
     *
     * <p>Optional; the default implementation accepts everything. Proposed values should be
     * treated as untrusted input.
     *
     * @param proposed the proposed changes
     * @return the validation result
     * @throws Exception if the validation cannot be done
     */
    default ValidationResult validate(ConfigValues proposed) throws Exception {
        // Returns ok for any input, so a provider without its own validate leaves every check to
        // apply.
        return ValidationResult.ok();
    }

    /**
     * Writes the changed values.
     *
     * <p>Work on the server thread runs through
     * {@link ApplyContext#callSync(java.util.concurrent.Callable)} or
     * {@link ApplyContext#runSync(Runnable)}. Possible results:
     * <ul>
     *   <li>{@link ApplyResult#applied(String, String)} - saved and active immediately.</li>
     *   <li>{@link ApplyResult#savedRestartRequired(String, String)} - saved, active after a
     *       restart.</li>
     *   <li>{@link ApplyResult#rejected(ValidationResult)} or {@link ApplyResult#rejected(String)} -
     *       input error.</li>
     *   <li>{@link ApplyResult#conflict(String)} - the current revision does not match
     *       {@link ApplyContext#baseRevision()}.</li>
     *   <li>{@link ApplyResult#failed(String)} - saving failed.</li>
     * </ul>
     *
     * @param ctx the concrete change request
     * @return the result
     * @throws Exception if the result cannot be created or saved
     */
    ApplyResult apply(ApplyContext ctx) throws Exception;

}
