/*
 * Stand-in for the Bukkit API (org.bukkit.plugin.Plugin): a plugin is known by its name here.
 */
package org.bukkit.plugin;

/** A plugin of the server. */
public interface Plugin {
	/** The plugin's name. */
	String getName();
}
