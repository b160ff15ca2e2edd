/*
 * Stand-in for the Bukkit API (org.bukkit.configuration.ConfigurationOptions): here only the path
 * separator, '.' unless set.
 */
package org.bukkit.configuration;

/** Options of a {@link Configuration}. */
public class ConfigurationOptions {
	private char pathSeparator = '.';

	/** The character that splits paths into keys. */
	public char pathSeparator() {
		return this.pathSeparator;
	}

	/**
	 * Sets the character that splits paths into keys.
	 *
	 * @return these options
	 */
	public ConfigurationOptions pathSeparator(final char separator) {
		this.pathSeparator = separator;
		return this;
	}
}
