/*
 * Read-only view of one change request handed to a provider: the resource, operation, base
 * revision, current and proposed values, their field changes, the restart flag and the actor. Its
 * two scheduling methods let worker-thread code hand work to the server thread. callSync is the
 * only abstract scheduling method, and runSync is built on top of it.
 */
package com.obnovo.api;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Everything the bridge knows about a request to change one resource.
 *
 * <p>Work that needs the server thread and the Bukkit API goes through
 * {@link #callSync(Callable)} or {@link #runSync(Runnable)}.
 */
public interface ApplyContext {

    /** The resource being changed. */
    ResourceId resourceId();

    /** The id of the requested operation. */
    String operationId();

    /** The revision the change is based on. */
    String baseRevision();

    /** The proposed values. */
    ConfigValues proposed();

    /** The current configuration. */
    ConfigValues current();

    /** The field-level differences between {@link #current()} and {@link #proposed()}. */
    List<FieldChange> changes();

    /** Whether the changed fields need a server restart to take effect. */
    boolean requiresRestart();

    /** The user behind the request. */
    Actor actor();

    // --- scheduling ---

    /**
     * Runs {@code task} on the server thread and waits for its result.
     *
     * @param <T> the result type
     * @param task the work
     * @return the task result
     * @throws Exception whatever {@code task} throws, or the scheduling failure
     */
    <T> T callSync(Callable<T> task) throws Exception;

    /**
     * Runs {@code task} on the server thread and waits until it is done.
     *
     * @param task the work
     * @throws Exception whatever {@code task} throws, or the scheduling failure
     * @see #callSync(Callable)
     */
    default void runSync(Runnable task) throws Exception {
        // Adapts the Runnable to a Callable that returns null, so a task without a result uses the
        // same scheduling and exception path as callSync; an implementation only has to provide
        // callSync.
        callSync(() -> {
            task.run();
            return null;
        });
    }
}
