package com.obnovo.api;

/**
 * The thread on which the bridge calls a resource's {@link ConfigProvider}.
 *
 * <p>The default is {@link #WORKER}; a provider then only touches thread-safe code or itself jumps
 * to the server thread through {@link ApplyContext#callSync(java.util.concurrent.Callable)}.
 */
public enum CallbackThread {

    /**
     * Calls run on the bridge's worker threads (default).
     *
     * <p>For code that needs Bukkit, {@link ApplyContext#callSync} is required.
     */
    WORKER,

    /**
     * Calls run on the server thread.
     *
     * <p>Handy for small providers that only touch Bukkit APIs.
     */
    MAIN
}
