/*
 * Stand-in for the Bukkit API (org.bukkit.configuration.Configuration): the root section, with
 * the options that hold its path separator.
 */
package org.bukkit.configuration;

/** The root section of a configuration. */
public interface Configuration extends ConfigurationSection {
	/** The options of this configuration. */
	ConfigurationOptions options();
}
