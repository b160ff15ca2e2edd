/*
 * Stand-in for the Bukkit API (org.bukkit.plugin.ServicesManager): keeps one provider per service
 * class, registered and dropped by the plugin that offers it.
 */
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Lets plugins offer services to each other. */
public final class ServicesManager {
	private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new LinkedHashMap<>();

	/**
	 * Registers a provider of a service; a later registration of the same service replaces it.
	 *
	 * @param service the service type
	 * @param provider the implementation
	 * @param plugin the plugin offering it
	 */
	public synchronized <T> void register(final Class<T> service, final T provider, final Plugin plugin) {
		this.providers.put(service, new RegisteredServiceProvider<>(plugin, provider));
	}

	/** Drops every service the plugin registered. */
	public synchronized void unregisterAll(final Plugin plugin) {
		this.providers.values().removeIf(registration -> registration.getPlugin() == plugin);
	}

	/**
	 * The registration of a service.
	 *
	 * @return the registration, or {@code null} when nothing provides the service
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> @Nullable RegisteredServiceProvider<T> getRegistration(final Class<T> service) {
		return (RegisteredServiceProvider<T>) this.providers.get(service);
	}
}
