/*
 * Stand-in for the Bukkit API (org.bukkit.plugin.RegisteredServiceProvider): one provider of a
 * service, as the ServicesManager stand-in hands it out.
 */
package org.bukkit.plugin;

/**
 * A registered provider of a service.
 *
 * @param <T> the service type
 */
public final class RegisteredServiceProvider<T> {
	private final Plugin plugin;
	private final T provider;

	RegisteredServiceProvider(final Plugin plugin, final T provider) {
		this.plugin = plugin;
		this.provider = provider;
	}

	/** The plugin that registered the provider. */
	Plugin getPlugin() {
		return this.plugin;
	}

	/** The provider itself. */
	public T getProvider() {
		return this.provider;
	}
}
