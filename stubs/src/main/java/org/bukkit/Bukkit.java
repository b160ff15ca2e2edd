/*
 * Stand-in for the Bukkit API (org.bukkit.Bukkit), which no registry here serves. It holds only
 * what the ObnoVo API, the bridge stand-in and the example call: the server's services manager.
 */
package org.bukkit;

import org.bukkit.plugin.ServicesManager;

/** Static access to the server; here only its services manager. */
public final class Bukkit {
	/** One manager for the whole run, as a server has one. */
	private static final ServicesManager SERVICES = new ServicesManager();

	private Bukkit() {
	}

	/** The server's services manager. */
	public static ServicesManager getServicesManager() {
		return SERVICES;
	}
}
