/*
 * Stand-in for the Bukkit API (org.bukkit.configuration.ConfigurationSection), with the members
 * that SectionMapper calls. Paths are split at the root configuration's path separator.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** A section of a configuration: keys holding values or nested sections. */
public interface ConfigurationSection {
	/** The keys of this section; only direct children are supported, so {@code deep} must be false. */
	Set<String> getKeys(boolean deep);

	/** The values of this section by key; only direct children are supported, so {@code deep} must be false. */
	Map<String, Object> getValues(boolean deep);

	/** The path of this section from the root, "" for the root itself. */
	String getCurrentPath();

	/** The configuration this section belongs to. */
	@Nullable Configuration getRoot();

	/** The value at a path, or {@code def} when none is set. */
	@Nullable Object get(String path, @Nullable Object def);

	/** Sets the value at a path, creating sections on the way; {@code null} removes the key with its comments. */
	void set(String path, @Nullable Object value);

	/** Creates an empty section at a path, replacing what was there. */
	ConfigurationSection createSection(String path);

	/** Creates a section at a path holding the entries of a map; nested maps become sections. */
	ConfigurationSection createSection(String path, Map<?, ?> map);

	/** The comment lines above the key at a path; empty when there are none. */
	List<String> getComments(String path);

	/** Sets the comment lines above the key at a path. */
	void setComments(String path, @Nullable List<String> comments);

	/** The comments after the value at a path; empty when there are none. */
	List<String> getInlineComments(String path);

	/** Sets the comments after the value at a path. */
	void setInlineComments(String path, @Nullable List<String> comments);
}
