/*
 * Immutable record of one registration made through ObnoVoApi.register: the plugin that owns it
 * and the resource it exposes.
 */
package com.obnovo.api;

import java.util.Objects;

import org.bukkit.plugin.Plugin;

/**
 * A {@link ConfigResource} registered under a plugin.
 *
 * @param plugin the plugin the resource belongs to
 * @param resource the registered resource
 */
public record ResourceRegistration(Plugin plugin, ConfigResource resource) {

    /** Creates a registration. */
    public ResourceRegistration {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(resource, "resource");
    }
}
