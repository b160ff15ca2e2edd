/*
 * Contract of the bridge service, looked up through the Bukkit ServicesManager. Plugins call
 * find() or get() to obtain the implementation. They then register one ConfigResource at a time
 * under their plugin, list or drop those registrations, and read the version and the panel
 * connection state. apiVersion() reports the bridge's interface version for comparison with
 * API_VERSION.
 */
package com.obnovo.api;

import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Entry point to register configs with the ObnoVo bridge.
 *
 * <p>The interface is looked up as a Bukkit service.
 *
 * <h3>Integration</h3>
 * <pre>{@code
 * ObnoVoApi.find().ifPresent(api -> {
 *     api.register(this, ConfigResource.builder("survival")
 *             .displayName("Survival")
 *             .provider(new SurvivalConfigProvider(this))
 *             .build());
 * });
 * }</pre>
 */
public interface ObnoVoApi {

    /** Version of this interface. */
    int API_VERSION = 1;

    /** The name of the bridge plugin. */
    String PLUGIN_NAME = "ObnoVo";

    /** The API version of this bridge (see {@link #API_VERSION}). */
    int apiVersion();

    /** The version of this bridge itself. */
    String bridgeVersion();

    /**
     * Registers a config for the given plugin.
     *
     * @param plugin the plugin the resource belongs to
     * @param resource the resource to expose
     * @return the registration
     */
    ResourceRegistration register(Plugin plugin, ConfigResource resource);

    /** Removes all registrations of the plugin. */
    void unregisterAll(Plugin plugin);

    /** The registrations of the given plugin. */
    List<ResourceRegistration> registrations(Plugin plugin);

    /**
     * The current connection state towards the web panel.
     *
     * @return the connection state
     */
    ConnectionState connectionState();

    // --- service access ---

    /** The service, if the bridge is installed and the service is registered. */
    static Optional<ObnoVoApi> find() {
        // getRegistration returns null when no provider of this interface is registered. Mapping
        // that null to an empty Optional keeps callers free of null checks and lets them skip the
        // integration.
        RegisteredServiceProvider<ObnoVoApi> registration =
                Bukkit.getServicesManager().getRegistration(ObnoVoApi.class);
        return registration == null ? Optional.empty() : Optional.of(registration.getProvider());
    }

    /**
     * Like {@link #find()}, but throws if the bridge is missing.
     *
     * @return the API instance
     * @throws IllegalStateException if the bridge is not installed or not enabled
     */
    static ObnoVoApi get() {
        // Same lookup as find(); an absent service becomes an IllegalStateException, so callers
        // that need the bridge fail at the call site with a readable message.
        return find().orElseThrow(() -> new IllegalStateException(
                "The ObnoVo bridge is not installed or not enabled"));
    }
}
