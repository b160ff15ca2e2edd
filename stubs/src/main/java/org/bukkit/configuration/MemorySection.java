/*
 * Stand-in for the Bukkit API (org.bukkit.configuration.MemorySection): an in-memory section.
 * Values and nested sections sit in insertion order, and comments are kept per key. A path is
 * split at the root's separator and walked through the nested sections; set creates the missing
 * ones on the way.
 */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/** A section held in memory. */
public class MemorySection implements ConfigurationSection {
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, List<String>> comments = new LinkedHashMap<>();
	private final Map<String, List<String>> inlineComments = new LinkedHashMap<>();
	private final Configuration root;
	private final String path;

	/** Creates the root section; only a configuration is its own root. */
	protected MemorySection() {
		this.root = (Configuration) this;
		this.path = "";
	}

	private MemorySection(final Configuration root, final String path) {
		this.root = root;
		this.path = path;
	}

	@Override
	public Set<String> getKeys(final boolean deep) {
		requireShallow(deep);
		return new LinkedHashSet<>(this.values.keySet());
	}

	@Override
	public Map<String, Object> getValues(final boolean deep) {
		requireShallow(deep);
		return new LinkedHashMap<>(this.values);
	}

	@Override
	public String getCurrentPath() {
		return this.path;
	}

	@Override
	public @Nullable Configuration getRoot() {
		return this.root;
	}

	@Override
	public @Nullable Object get(final String path, final @Nullable Object def) {
		final MemorySection section = this.holder(path, false);
		final Object value = section == null ? null : section.values.get(this.lastKey(path));
		return value == null ? def : value;
	}

	@Override
	public void set(final String path, final @Nullable Object value) {
		final MemorySection section = this.holder(path, true);
		final String key = this.lastKey(path);
		if (value == null) {
			section.values.remove(key);
			section.comments.remove(key);
			section.inlineComments.remove(key);
		} else {
			section.values.put(key, value);
		}
	}

	@Override
	public ConfigurationSection createSection(final String path) {
		final MemorySection section = this.holder(path, true);
		final String key = this.lastKey(path);
		final MemorySection created = new MemorySection(this.root,
			section.path.isEmpty() ? key : section.path + this.separator() + key);
		section.values.put(key, created);
		return created;
	}

	@Override
	public ConfigurationSection createSection(final String path, final Map<?, ?> map) {
		final ConfigurationSection created = this.createSection(path);
		for (final Map.Entry<?, ?> entry : map.entrySet()) {
			final String key = String.valueOf(entry.getKey());
			if (entry.getValue() instanceof final Map<?, ?> nested) {
				created.createSection(key, nested);
			} else {
				created.set(key, entry.getValue());
			}
		}
		return created;
	}

	@Override
	public List<String> getComments(final String path) {
		return this.comments(path, false);
	}

	@Override
	public void setComments(final String path, final @Nullable List<String> comments) {
		this.setComments(path, comments, false);
	}

	@Override
	public List<String> getInlineComments(final String path) {
		return this.comments(path, true);
	}

	@Override
	public void setInlineComments(final String path, final @Nullable List<String> comments) {
		this.setComments(path, comments, true);
	}

	@Override
	public String toString() {
		return this.values.toString();
	}

	private List<String> comments(final String path, final boolean inline) {
		final MemorySection section = this.holder(path, false);
		if (section == null) return List.of();
		final List<String> found = (inline ? section.inlineComments : section.comments).get(this.lastKey(path));
		return found == null ? List.of() : found;
	}

	private void setComments(final String path, final @Nullable List<String> comments, final boolean inline) {
		final MemorySection section = this.holder(path, false);
		// Comments belong to a key, so a path without a value has nowhere to keep them.
		if (section == null || !section.values.containsKey(this.lastKey(path))) return;
		final Map<String, List<String>> target = inline ? section.inlineComments : section.comments;
		if (comments == null || comments.isEmpty()) {
			target.remove(this.lastKey(path));
		} else {
			target.put(this.lastKey(path), List.copyOf(comments));
		}
	}

	/**
	 * The section holding the last key of a path. Missing sections on the way are created when
	 * {@code create} is set, replacing any value in the way; otherwise the answer is null.
	 */
	private @Nullable MemorySection holder(final String path, final boolean create) {
		final String[] keys = path.split(Pattern.quote(String.valueOf(this.separator())), -1);
		MemorySection section = this;
		for (int i = 0; i < keys.length - 1; i++) {
			if (section.values.get(keys[i]) instanceof final MemorySection nested) {
				section = nested;
			} else if (create) {
				section = (MemorySection) section.createSection(keys[i]);
			} else {
				return null;
			}
		}
		return section;
	}

	private String lastKey(final String path) {
		return path.substring(path.lastIndexOf(this.separator()) + 1);
	}

	private char separator() {
		return this.root.options().pathSeparator();
	}

	private static void requireShallow(final boolean deep) {
		if (deep) throw new UnsupportedOperationException("Deep listing is not part of this stand-in");
	}
}
