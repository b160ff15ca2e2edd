/*
 * Stand-in for the Bukkit API (org.bukkit.configuration.MemoryConfiguration): an in-memory
 * configuration, the root section with its options.
 */
package org.bukkit.configuration;

/** A configuration held in memory. */
public class MemoryConfiguration extends MemorySection implements Configuration {
	private final ConfigurationOptions options = new ConfigurationOptions();

	/** Creates an empty configuration. */
	public MemoryConfiguration() {
		super();
	}

	@Override
	public ConfigurationOptions options() {
		return this.options;
	}
}
