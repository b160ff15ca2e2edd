/*
 * Converts between a Bukkit configuration section and a tree of plain maps, lists and scalars
 * shaped by a schema, and checks such a tree for values the file cannot hold. Reading walks the
 * schema's fields through readObject and readField, and each field type picks a reader that turns
 * stored sections, maps and boxed numbers into strings, longs, doubles, lists and maps, throwing
 * IllegalStateException on any shape it cannot represent. Writing walks the same fields through
 * writeObject and writeField, re-reads each stored value with readLeniently, and sets it only when
 * the result differs. Writes go through the Target classes, which cover a live section, a detached
 * map copy and a child created lazily. The keyed-section paths fixed by the Builder decide, in
 * read, write and validate alike, whether an object list is stored as a list or as a section.
 */
package com.obnovo.api.bukkit;

import com.obnovo.api.ConfigPath;
import com.obnovo.api.ConfigValues;
import com.obnovo.api.ValidationResult;
import com.obnovo.api.schema.ConfigField;
import com.obnovo.api.schema.ConfigSchema;
import com.obnovo.api.schema.FieldType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.jspecify.annotations.Nullable;

/**
 * Maps a Bukkit {@link ConfigurationSection} to {@link ConfigValues} and back, guided by a
 * {@link ConfigSchema}.
 *
 * <p>Writing sets only the fields whose stored value does not already read as the new one, so
 * untouched keys keep their comments. Writes go through the section's own
 * {@link ConfigurationSection#set(String, Object)}.
 *
 * <p>An object list is stored as a list of sections or, when declared with
 * {@link Builder#keyedSection(String)}, as a section holding each item under the value of its
 * <code>itemKey</code> field.
 */
public final class SectionMapper {
	/**
	 * Largest whole number up to which a {@code double} holds every integer exactly:
	 * 2<sup>53</sup> - 1. A floating value beyond it is not read as an integer.
	 */
	private static final double MAX_SAFE_INTEGER = 9007199254740991.0;

	/** Why text this file cannot store fails validation. */
	private static final String UNSTORABLE_TEXT =
		"Contains a control character, such as a pasted terminal escape code,"
			+ " that a YAML file cannot store as text.";

	/** Why an item key with a separator fails validation in a keyed section. */
	private static final String KEY_WITH_SEPARATOR =
		"Cannot contain '.', because it is the key of this item in the configuration file.";

	/** Stands for a stored value that cannot be read, so that it never equals a value to write. */
	private static final Object UNREADABLE = new Object();

	private final ConfigSchema schema;

	/**
	 * Schema paths of object lists stored as keyed sections, each path being field keys joined by
	 * '.'. Build passes an immutable copy, so a built mapper's choices never change.
	 */
	private final Set<String> keyedSections;

	/**
	 * Reached only through Builder.build, which supplies the copied keyed-section set.
	 */
	private SectionMapper(final ConfigSchema schema, final Set<String> keyedSections) {
		this.schema = schema;
		this.keyedSections = keyedSections;
	}

	/**
	 * Creates a mapper that stores every object list as a list. Keyed sections can be named with
	 * {@link #builder(ConfigSchema)}.
	 *
	 * @param schema the schema to apply
	 */
	public static SectionMapper of(final ConfigSchema schema) {
		// Goes through the builder with no keyed sections, so the null check on the schema happens
		// there.
		return builder(schema).build();
	}

	/**
	 * Creates a builder for a mapper whose keyed sections are named before it is built.
	 *
	 * @param schema the schema to apply
	 */
	public static Builder builder(final ConfigSchema schema) {
		return new Builder(Objects.requireNonNull(schema, "schema"));
	}

	public ConfigSchema schema() {
		return this.schema;
	}

	/**
	 * Reads the schema's fields from a section into a value tree.
	 *
	 * <p>Text fields also accept booleans and numbers, read as their text. A field the section
	 * does not hold reads as {@code null}, except a required list, which reads as empty.
	 *
	 * @param section the section to read
	 * @return the section's values
	 * @throws IllegalStateException if a field is stored in a shape its type cannot represent or
	 *                               a numeric value is not finite
	 */
	public ConfigValues read(final ConfigurationSection section) {
		Objects.requireNonNull(section, "section");
		// The separator itself is unused when reading; the call only rejects a schema whose field
		// keys contain a non-default separator.
		this.checkSeparator(section);
		// The current path makes error messages name the full path in the file, while the schema
		// path starts empty, because keyed sections are looked up relative to the schema.
		return ConfigValues.of(this.readObject(this.schema.fields(), section, section.getCurrentPath(), ""));
	}

	/**
	 * Writes a value tree into a section, touching only what changed.
	 *
	 * <p>A field whose stored value already reads as the new value is left alone. A field set to
	 * {@code null} is removed, or stored as empty text when it is optional text.
	 *
	 * @param values  the values to write
	 * @param section the section to write them into
	 * @throws IllegalArgumentException if {@code values} diverges from the schema's shape, or the
	 *                                  schema holds a field key containing the path separator
	 */
	public void write(final ConfigValues values, final ConfigurationSection section) {
		Objects.requireNonNull(values, "values");
		Objects.requireNonNull(section, "section");
		// The separator is later used by writeKeyed to reject item keys that would split into
		// nested paths.
		final char separator = this.checkSeparator(section);
		this.writeObject(this.schema.fields(), values.asMap(), new SectionTarget(section), "", "", separator);
	}

	/**
	 * Validates a value tree against the schema.
	 *
	 * <p>Reports text that a YAML file cannot store, and item keys of keyed sections that
	 * contain '.'.
	 */
	public ValidationResult validate(final ConfigValues values) {
		Objects.requireNonNull(values, "values");
		// Problems are collected into the result instead of thrown, so one call reports every bad
		// value.
		final ValidationResult.Builder result = ValidationResult.builder();
		this.checkObject(this.schema.fields(), values.asMap(), "", "", result);
		return result.build();
	}

	/**
	 * Yields one entry for each schema field, in schema order. Stored keys the schema does not
	 * name are ignored, and a null container, meaning the enclosing section is absent, makes every
	 * field read as absent.
	 */
	private Map<String, @Nullable Object> readObject(final List<ConfigField> fields, final @Nullable Object container,
													 final String path, final String fieldPath) {
		final Map<String, @Nullable Object> result = new LinkedHashMap<>();
		for (final ConfigField field : fields) {
			final Object stored = container == null ? null : stored(container, field.key());
			result.put(field.key(), this.readField(field, stored, filePath(path, field.key()),
				schemaPath(fieldPath, field.key())));
		}
		return result;
	}

	private @Nullable Object readField(final ConfigField field, final @Nullable Object stored,
										 final String path, final String fieldPath) {
		// BOOLEAN goes through single unchanged, so a stored string or number is returned in its
		// own type and not converted to a boolean. DECIMAL converts any Number to a finite double,
		// while text or a boolean is returned as it is.
		return switch (field.type()) {
			case STRING, TEXT, ENUM, MATERIAL -> readText(field, stored, path);
			case BOOLEAN -> single(stored, path, "a single value");
			case INTEGER -> readInteger(stored, path);
			case DECIMAL -> stored instanceof final Number number ? finite(number.doubleValue(), path) :
				single(stored, path, "a single value");
			case STRING_LIST -> readStringList(field, stored, path);
			// An absent object reads as a map whose fields are all read as absent, not as null.
			case OBJECT -> this.readObject(field.fields(), requireObject(stored, path), path, fieldPath);
			case OBJECT_LIST -> this.readObjectList(field, stored, path, fieldPath);
		};
	}

	private static @Nullable Object readText(final ConfigField field, final @Nullable Object stored,
											   final String path) {
		// For example, a stored true reads as "true", 5 as "5" and 1.5 as "1.5".
		final Object value = switch (stored) {
			case null -> null;
			case final Boolean flag -> flag.toString();
			case final Number number -> String.valueOf(number);
			default -> single(stored, path, "text");
		};
		// Optional text that is empty reads as null. This pairs with writeField, which stores ""
		// for a null optional text field, so null survives a write followed by a read.
		return "".equals(value) && !field.required() ? null : value;
	}

	/**
	 * Reads an integer, taking a floating value that holds a whole number within the exact
	 * integer range of {@code double} as that number. Anything else is read as a single value.
	 */
	private static @Nullable Object readInteger(final @Nullable Object stored, final String path) {
		// Whole numbers stored as Integer or Long skip this branch and are widened by single.
		if (stored instanceof Double || stored instanceof Float) {
			final double number = ((Number) stored).doubleValue();
			// For example, 3.0 reads as 3L, while 3.5 and 1.0E16 are left to single and read as
			// doubles. NaN fails the first test and infinity fails the second, so both end in the
			// finite check, which throws.
			if (number == Math.rint(number) && Math.abs(number) <= MAX_SAFE_INTEGER) {
				return (long) number;
			}
		}
		return single(stored, path, "a single value");
	}

	/**
	 * Reads a string list, keeping booleans and numbers as their text and skipping {@code null}
	 * elements. Any other element cannot be read as text.
	 */
	private static @Nullable Object readStringList(final ConfigField field, final @Nullable Object stored,
													 final String path) {
		// A required list reads as empty when absent and an optional one as null.
		if (stored == null) return field.required() ? List.of() : null;
		if (!(stored instanceof final List<?> elements)) {
			if (isObject(stored)) throw unreadable(stored, path, "a list");
			// A lone scalar is not wrapped: a stored string "a" reads as the string itself, and 5
			// reads as 5L, not as a one-element list.
			return single(stored, path, "a list");
		}
		final List<String> result = new ArrayList<>(elements.size());
		for (int index = 0; index < elements.size(); index++) {
			final Object item = elements.get(index);
			switch (item) {
				case null -> { }
				case final String text -> result.add(text);
				case Boolean ignored -> result.add(String.valueOf(item));
				case Number ignored -> result.add(String.valueOf(item));
				// The path names the element's position in the stored list, for example
				// "items[2]".
				default -> throw unreadable(item, path + "[" + index + "]", "text");
			}
		}
		return result;
	}

	/**
	 * Reads an object list, stored as a list of sections or, when declared, as a keyed section
	 * whose keys become the values of the item key field. {@code null} list elements are skipped,
	 * and an empty list reads as an empty keyed section.
	 */
	private @Nullable Object readObjectList(final ConfigField field, final @Nullable Object stored,
											  final String path, final String fieldPath) {
		if (stored == null) return field.required() ? List.of() : null;
		final List<Map<String, @Nullable Object>> items = new ArrayList<>();
		final String itemKey = field.itemKey();
		// The lookup uses the schema path, so a declaration made for a list nested inside list
		// items applies to that list in every item.
		if (this.keyedSections.contains(fieldPath)) {
			// An empty list, such as "rewards: []", is accepted where a section is expected and
			// reads as no items.
			if (stored instanceof final List<?> list && list.isEmpty()) return items;
			if (!isObject(stored)) throw unreadable(stored, path, "a section of items keyed by " + itemKey);
			// Entries drops null values and turns keys into strings, and each key becomes the
			// item's value for the item key field.
			for (final Map.Entry<String, Object> entry : entries(stored).entrySet()) {
				final String itemPath = filePath(path, entry.getKey());
				// Any value under an item key that is not a section throws.
				final Object container = requireObject(entry.getValue(), itemPath);
				final Map<String, @Nullable Object> item = new LinkedHashMap<>();
				for (final ConfigField child : field.fields()) {
					// The item key always comes from the section key, even when the item's section
					// also stores a key of that name.
					if (child.key().equals(itemKey)) {
						item.put(child.key(), entry.getKey());
						continue;
					}
					final Object value = container == null ? null : stored(container, child.key());
					item.put(child.key(), this.readField(child, value, filePath(itemPath, child.key()),
						schemaPath(fieldPath, child.key())));
				}
				items.add(item);
			}
			return items;
		}
		// Null elements are skipped, but error paths still use their position in the stored list,
		// nulls included.
		if (stored instanceof final List<?> list) {
			for (int index = 0; index < list.size(); index++) {
				final Object item = list.get(index);
				if (item == null) continue;
				final String itemPath = path + "[" + index + "]";
				if (!isObject(item)) throw unreadable(item, itemPath, "a section");
				items.add(this.readObject(field.fields(), item, itemPath, fieldPath));
			}
			return items;
		}
		IllegalStateException problem = unreadable(stored, path, "a list");
		// A section found where a list is expected gets a hint naming the builder call, if the
		// field has an item key that would make a keyed section possible.
		if (isObject(stored) && itemKey != null) {
			problem = new IllegalStateException(problem.getMessage() + "; to read a section keyed by "
				+ itemKey + ", declare it with SectionMapper.Builder.keyedSection(\"" + fieldPath + "\")");
		}
		throw problem;
	}

	private static @Nullable Object requireObject(final @Nullable Object stored, final String path) {
		// Null passes through, so an absent object reads as one whose fields are all absent.
		if (stored != null && !isObject(stored)) throw unreadable(stored, path, "a section");
		return stored;
	}

	/**
	 * The expected text is used only in the error message.
	 */
	private static @Nullable Object single(final @Nullable Object stored, final String path, final String expected) {
		return switch (stored) {
			case null -> null;
			case final String text -> text;
			case final Boolean flag -> flag;
			// Whole numbers are widened to long.
			case final Integer number -> number.longValue();
			case final Long number -> number;
			case final Short number -> number.longValue();
			case final Byte number -> number.longValue();
			// A BigInteger is read only when it fits in a long.
			case final BigInteger number -> {
				// A bit length of at most 63 means the value fits in a signed long: -2^63 has bit
				// length 63 and fits, while 2^63 has bit length 64 and throws.
				if (number.bitLength() <= 63) {
					yield number.longValue();
				}
				throw new IllegalStateException(path + " is a whole number that does not fit in a long");
			}
			// Other numbers are read as finite doubles.
			case final Number number -> finite(number.doubleValue(), path);
			// Lists, sections and any other values are not single values.
			default -> throw unreadable(stored, path, expected);
		};
	}

	/**
	 * Returns a boxed Double, so the result compares with Objects.equals just like the other read
	 * values.
	 */
	private static Double finite(final double number, final String path) {
		if (Double.isFinite(number)) return number;
		throw new IllegalStateException(path + " is not a finite number");
	}

	/**
	 * The exception is returned, not thrown, so each caller writes throw itself and the compiler
	 * sees that the branch ends there.
	 */
	private static IllegalStateException unreadable(final Object stored, final String path, final String expected) {
		return new IllegalStateException(switch (stored) {
			// Binary data is matched first, so it gets a message telling the user what to replace
			// it with, instead of the generic type message.
			case byte[] ignored -> path + " is stored as binary data (!!binary) instead of text; replace it with text in the file";
			case ConfigurationSection ignored -> path + " is a section, not " + expected;
			case Map<?, ?> ignored -> path + " is a section, not " + expected;
			case List<?> ignored -> path + " is a list, not " + expected;
			case String ignored -> path + " is a single value, not " + expected;
			case Boolean ignored -> path + " is a single value, not " + expected;
			case Number ignored -> path + " is a single value, not " + expected;
			default -> path + " holds a value of type " + stored.getClass().getSimpleName()
				+ ", which cannot be read as " + expected;
		});
	}

	private void writeObject(final List<ConfigField> fields, final Map<?, ?> values, final Target target,
							  final String path, final String fieldPath, final char separator) {
		// Only schema fields are written, so stored keys the schema lacks are left alone. A schema
		// field missing from the map reads as null there and is therefore removed, unless the
		// stored value already reads as null.
		for (final ConfigField field : fields) {
			this.writeField(field, values.get(field.key()), target, ConfigPath.child(path, field.key()),
				schemaPath(fieldPath, field.key()), separator);
		}
	}

	private void writeField(final ConfigField field, final @Nullable Object value, final Target target,
							 final String path, final String fieldPath, final char separator) {
		final String key = field.key();
		switch (field.type()) {
			// Child(key, false) returns a lazy target when no section exists yet. A null object is
			// written as an empty map, whose fields all compare equal to absent values, so an
			// absent section is never created just to stay empty.
			case OBJECT -> this.writeObject(field.fields(), object(value, path), target.child(key, false),
				path, fieldPath, separator);
			case OBJECT_LIST -> this.writeObjectList(field, value, target, path, fieldPath, separator);
			default -> {
				// A field whose stored value already reads as the new value is left alone.
				final Object stored = target.get(key);
				// Comparing read values rather than raw ones means a stored Integer 5 matches a
				// new 5L, and a stored 5.0 in an integer field matches as well. UNREADABLE equals
				// nothing, so a stored value of the wrong shape is always overwritten.
				if (Objects.equals(readLeniently(field, stored, path, fieldPath), value)) return;
				if (value == null) {
					// Required text and every other type is removed. Optional text becomes "",
					// which readText reads back as null.
					target.set(key, isText(field) && !field.required() ? "" : null);
				} else {
					target.set(key, toStored(value));
				}
			}
		}
	}

	/**
	 * Writes an object list, as a keyed section when it is declared as one and as a list
	 * otherwise.
	 */
	private void writeObjectList(final ConfigField field, final @Nullable Object value, final Target target,
								   final String path, final String fieldPath, final char separator) {
		final String key = field.key();
		final Object stored = target.get(key);
		// The whole list, keyed or not, is read and compared first, and nothing is touched when it
		// already matches.
		if (Objects.equals(readLeniently(field, stored, path, fieldPath), value)) return;
		if (value == null) {
			target.set(key, null);
			return;
		}
		if (value instanceof final List<?> list) {
			final List<Map<?, ?>> items = new ArrayList<>(list.size());
			// A null item becomes an empty map, and an item that is not a map throws with its
			// indexed path.
			for (int index = 0; index < list.size(); index++) items.add(object(list.get(index), ConfigPath.index(path, index)));
			if (this.keyedSections.contains(fieldPath)) {
				// Replace is false, so a value stored in another shape, such as the list form, is
				// dropped for a new section only at the first write, after writeKeyed has checked
				// every item key.
				this.writeKeyed(field, items, target.child(key, false), path, fieldPath, separator);
			} else {
				this.writeList(field, items, stored, target, path, fieldPath, separator);
			}
			return;
		}
		throw new IllegalArgumentException(path + " must be a list of objects");
	}

	private void writeList(final ConfigField field, final List<Map<?, ?>> items, final @Nullable Object stored,
							final Target target, final String path, final String fieldPath, final char separator) {
		// Stored items are matched to the new ones by item key, or by position when the field has
		// none; null entries are dropped.
		final List<Object> storedItems = new ArrayList<>();
		// A stored value that is not a list gives no stored items, so every new item starts from
		// an empty map.
		if (stored instanceof final List<?> list) for (final Object item : list) if (item != null) storedItems.add(item);
		final String itemKey = field.itemKey();
		final Map<String, Object> storedByKey = new HashMap<>();
		if (itemKey != null) {
			for (final Object item : storedItems) {
				final Object id = isObject(item) ? stored(item, itemKey) : null;
				// Ids are compared as strings, so a stored id 5 matches a new "5". When two stored
				// items share an id, the first one wins.
				if (id != null) storedByKey.putIfAbsent(String.valueOf(id), item);
			}
		}
		final List<Object> result = new ArrayList<>(items.size());
		for (int index = 0; index < items.size(); index++) {
			final Map<?, ?> item = items.get(index);
			final Object match;
			if (itemKey != null) {
				final Object id = item.get(itemKey);
				// An item without a key value gets no match and starts empty. Stored items that no
				// new item matches are dropped.
				match = id == null ? null : storedByKey.get(String.valueOf(id));
			} else {
				match = index < storedItems.size() ? storedItems.get(index) : null;
			}
			// Starting from a copy of the matched stored item keeps keys the schema does not name.
			// The copy is shallow, but MapTarget.child copies nested maps before writing into
			// them, so the stored item is not changed.
			final Map<Object, @Nullable Object> copy = copy(match);
			this.writeObject(field.fields(), item, new MapTarget(copy), ConfigPath.index(path, index),
				fieldPath, separator);
			result.add(copy);
		}
		// An unchanged list is not set again.
		if (!result.equals(stored)) target.set(field.key(), result);
	}

	/**
	 * Writes items as the keys of a section, each under the value of its item key. Keys no item
	 * names are removed, and the rest are ordered as the items are.
	 */
	private void writeKeyed(final ConfigField field, final List<Map<?, ?>> items, final Target container,
							 final String path, final String fieldPath, final char separator) {
		// The builder accepts only object lists that have an item key, so this check holds for
		// every declared field.
		final String itemKey = Objects.requireNonNull(field.itemKey(), "itemKey");
		final List<String> keys = new ArrayList<>(items.size());
		final Set<String> seen = new HashSet<>();
		for (int index = 0; index < items.size(); index++) {
			final String keyPath = ConfigPath.child(ConfigPath.index(path, index), itemKey);
			// A numeric id fails here, because the key of a section must be a string.
			if (!(items.get(index).get(itemKey) instanceof final String key) || key.isEmpty()) {
				throw new IllegalArgumentException(keyPath + " must be a non-empty string, the key of the item's section");
			}
			if (key.indexOf(separator) >= 0) {
				throw new IllegalArgumentException(keyPath + " contains the path separator '" + separator + "'");
			}
			// All the items are checked before any stored key is removed or written, so a bad item
			// leaves the existing item sections as they were.
			if (!seen.add(key)) throw new IllegalArgumentException(keyPath + " repeats the key of an earlier item");
			keys.add(key);
		}
		// keys() returns a copy, so removing keys while iterating over it is fine.
		for (final String stored : container.keys()) if (!seen.contains(stored)) container.set(stored, null);
		// The item key lives as the section key, so it is never written inside the item's own
		// section.
		final List<ConfigField> fields = field.fields().stream().filter(child -> !child.key().equals(itemKey)).toList();
		for (int index = 0; index < items.size(); index++) {
			// Replace is true, so a non-section value under an item's key is replaced by a
			// section.
			this.writeObject(fields, items.get(index), container.child(keys.get(index), true),
				ConfigPath.index(path, index), fieldPath, separator);
		}
		// New keys are added at the end, so ordering runs last, after every item has been written.
		container.order(keys);
	}

	/**
	 * Reads the stored value for comparison, or {@link #UNREADABLE} when it is in a shape its
	 * field cannot represent.
	 */
	private @Nullable Object readLeniently(final ConfigField field, final @Nullable Object stored,
											 final String path, final String fieldPath) {
		try {
			// Only IllegalStateException, the error every reader uses, is caught. A malformed
			// stored value therefore counts as a change instead of failing the write.
			return this.readField(field, stored, path, fieldPath);
		} catch (final IllegalStateException e) {
			return UNREADABLE;
		}
	}

	private static Map<?, ?> object(final @Nullable Object value, final String path) {
		if (value == null) return Map.of();
		// The map is used as it is; writeObject only reads from it.
		if (value instanceof final Map<?, ?> map) return map;
		throw new IllegalArgumentException(path + " must be an object");
	}

	/** Stores a long that fits in an int as an int, and a list as a copy. */
	private static Object toStored(final Object value) {
		// For example, 5L is stored as 5, while 3000000000L stays a Long.
		if (value instanceof final Long number && number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
			return number.intValue();
		}
		// A new ArrayList is stored, so later changes to the value tree's list do not reach the
		// section.
		return value instanceof final List<?> list ? new ArrayList<>(list) : value;
	}

	/** Whether a field holds a single piece of text. */
	private static boolean isText(final ConfigField field) {
		final FieldType type = field.type();
		return type == FieldType.STRING || type == FieldType.TEXT || type == FieldType.ENUM
			|| type == FieldType.MATERIAL;
	}

	private void checkObject(final List<ConfigField> fields, final Map<?, ?> values, final String path,
							  final String fieldPath,
							  final ValidationResult.Builder result) {
		// Only the value tree is checked, never a stored section. Values of the wrong shape are
		// skipped here and are rejected by write instead.
		for (final ConfigField field : fields) {
			final String childPath = ConfigPath.child(path, field.key());
			final String childFieldPath = schemaPath(fieldPath, field.key());
			final Object value = values.get(field.key());
			switch (field.type()) {
				case STRING, TEXT, ENUM, MATERIAL -> {
					if (value instanceof final String text && !storesAsText(text)) {
						result.error(childPath, UNSTORABLE_TEXT);
					}
				}
				case STRING_LIST -> {
					if (value instanceof final List<?> list) {
						for (int index = 0; index < list.size(); index++) {
							if (list.get(index) instanceof final String text && !storesAsText(text)) {
								result.error(ConfigPath.index(childPath, index), UNSTORABLE_TEXT);
							}
						}
					}
				}
				case OBJECT -> {
					if (value instanceof final Map<?, ?> map) {
						this.checkObject(field.fields(), map, childPath, childFieldPath, result);
					}
				}
				case OBJECT_LIST -> {
					if (value instanceof final List<?> list) {
						final String itemKey = field.itemKey();
						final boolean keyed = this.keyedSections.contains(childFieldPath);
						for (int index = 0; index < list.size(); index++) {
							// Items that are not maps are skipped, as in the other branches.
							if (!(list.get(index) instanceof final Map<?, ?> item)) continue;
							final String itemPath = ConfigPath.index(childPath, index);
							this.checkObject(field.fields(), item, itemPath, childFieldPath, result);
							// In a keyed section the item key becomes a key of the file.
							if (keyed && itemKey != null && item.get(itemKey) instanceof final String key && key.indexOf('.') >= 0) {
								result.error(ConfigPath.child(itemPath, itemKey), KEY_WITH_SEPARATOR);
							}
						}
					}
				}
				default -> { }
			}
		}
	}

	/**
	 * Whether text holds only characters a YAML file can store as text: tab, line feed, carriage
	 * return and printable characters.
	 */
	private static boolean storesAsText(final String text) {
		// Other C0 controls, DEL, C1 controls, lone surrogates and U+FFFE and U+FFFF all fail. For
		// example, ESC (0x1B) fails and é (0xE9) passes.
		return text.codePoints().allMatch(c -> c == 0x09 || c == 0x0A || c == 0x0D || (c >= 0x20 && c <= 0x7E)
			|| (c >= 0xA0 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF));
	}

	/**
	 * Returns the path separator of the section's configuration, refusing it when a field key of
	 * the schema contains it.
	 */
	private char checkSeparator(final ConfigurationSection section) {
		final Configuration root = section.getRoot();
		// A section with no root configuration is assumed to use '.'.
		final char separator = root == null ? '.' : root.options().pathSeparator();
		// Field keys are searched only when the separator is not '.'.
		if (separator == '.') {
			return separator;
		}
		final String key = keyContaining(this.schema.fields(), separator);
		if (key != null) {
			throw new IllegalArgumentException("Field key '" + key
				+ "' contains the path separator '" + separator + "' of the configuration");
		}
		return separator;
	}

	/**
	 * Returns the first field key, at any depth, that contains {@code separator}, or {@code null}
	 * when none does.
	 */
	private static @Nullable String keyContaining(final List<ConfigField> fields, final char separator) {
		// The search is depth-first and checks each field's own key before its children.
		for (final ConfigField field : fields) {
			if (field.key().indexOf(separator) >= 0) {
				return field.key();
			}
			final String nested = keyContaining(field.fields(), separator);
			if (nested != null) {
				return nested;
			}
		}
		return null;
	}

	private static boolean isObject(final @Nullable Object value) {
		return value instanceof ConfigurationSection || value instanceof Map<?, ?>;
	}

	private static @Nullable Object stored(final Object container, final String key) {
		// Passing null as the default means an absent key reads as null, not as the
		// configuration's default value.
		if (container instanceof final ConfigurationSection section) return section.get(key, null);
		// A map may hold keys that are not strings: the exact key wins, then the first key whose
		// string form matches.
		final Map<?, ?> map = (Map<?, ?>) container;
		// For example, a YAML key 5 loaded as an Integer is still found when looked up as "5".
		if (map.containsKey(key)) return map.get(key);
		for (final Map.Entry<?, ?> entry : map.entrySet()) {
			if (key.equals(String.valueOf(entry.getKey()))) return entry.getValue();
		}
		return null;
	}

	/** The non-null entries in their stored order, keyed by their string form; the first of colliding keys wins. */
	private static Map<String, Object> entries(final Object container) {
		final Map<String, Object> result = new LinkedHashMap<>();
		if (container instanceof final ConfigurationSection section) {
			// Only direct children are listed, not nested paths.
			for (final String key : section.getKeys(false)) {
				final Object value = section.get(key, null);
				if (value != null) result.put(key, value);
			}
		} else {
			for (final Map.Entry<?, ?> entry : ((Map<?, ?>) container).entrySet()) {
				if (entry.getValue() != null) result.putIfAbsent(String.valueOf(entry.getKey()), entry.getValue());
			}
		}
		return result;
	}

	private static Map<Object, @Nullable Object> copy(final @Nullable Object container) {
		final Map<Object, @Nullable Object> copy = new LinkedHashMap<>();
		if (container instanceof final ConfigurationSection section) {
			// Only the top level is copied; nested sections and maps remain the stored objects.
			copy.putAll(section.getValues(false));
		} else if (container instanceof final Map<?, ?> map) {
			copy.putAll(map);
		}
		return copy;
	}

	private static String filePath(final String parent, final String key) {
		// Builds the file path used in error messages.
		return parent.isEmpty() ? key : parent + "." + key;
	}

	private static String schemaPath(final String parent, final String key) {
		// Builds the schema path used to look up keyed sections; item positions never appear in
		// it.
		return parent.isEmpty() ? key : parent + "." + key;
	}

	/**
	 * Where writes land. Get reads the current stored value, set writes it or removes it when
	 * given null, keys lists keys holding non-null values, child returns the nested target and
	 * optionally replaces a non-section value, and order rearranges keys.
	 */
	private abstract static sealed class Target permits SectionTarget, MapTarget, LazyTarget {
		abstract @Nullable Object get(String key);
		abstract void set(String key, @Nullable Object value);
		abstract List<String> keys();
		abstract Target child(String key, boolean replace);
		abstract void order(List<String> keys);
	}

	/**
	 * Writes directly into a live section, so untouched keys keep their comments.
	 */
	static final class SectionTarget extends Target {
		private final ConfigurationSection section;
		SectionTarget(final ConfigurationSection section) { this.section = section; }
		@Override @Nullable Object get(final String key) { return this.section.get(key, null); }
		@Override void set(final String key, final @Nullable Object value) { this.section.set(key, value); }
		/**
		 * Going through entries leaves out keys whose value is null.
		 */
		@Override List<String> keys() { return List.copyOf(entries(this.section).keySet()); }
		@Override Target child(final String key, final boolean replace) {
			// Replacing discards whatever the value was, list or scalar.
			final Object stored = this.section.get(key, null);
			// An existing section is reused, which keeps its comments and the keys the schema does
			// not name.
			if (stored instanceof final ConfigurationSection nested) return new SectionTarget(nested);
			// A value that is not a section is left untouched until a write reaches into it.
			return replace ? this.replace(key, stored)
				: new LazyTarget(() -> this.replace(key, stored), isObject(stored) ? stored : null);
		}
		/**
		 * A stored map becomes a section with the same contents, so reads after the replacement
		 * still see its values.
		 */
		private Target replace(final String key, final @Nullable Object stored) {
			// Creating the section drops the comments of its key, so they are put back.
			final List<String> comments = this.section.getComments(key);
			final List<String> inlineComments = this.section.getInlineComments(key);
			final ConfigurationSection created = stored instanceof final Map<?, ?> map
				? this.section.createSection(key, map)
				: this.section.createSection(key);
			this.section.setComments(key, comments);
			this.section.setInlineComments(key, inlineComments);
			return new SectionTarget(created);
		}
		@Override void order(final List<String> keys) {
			// set(key, null) removes the key together with its comments, so a reorder carries
			// them along explicitly.
			record Entry(Object value, List<String> comments, List<String> inlineComments) { }
			final List<String> current = this.keys();
			// Nothing is removed or re-added when the order already matches.
			if (current.equals(keys)) return;
			final Map<String, Entry> entries = new LinkedHashMap<>();
			for (final String key : current) {
				// Each key came from keys(), which skips null values, so the value is never null
				// here.
				entries.put(key, new Entry(Objects.requireNonNull(this.section.get(key, null)),
					this.section.getComments(key), this.section.getInlineComments(key)));
				// Every key is removed first, so re-adding them places them in the new order.
				this.section.set(key, null);
			}
			// The requested keys first, then the remaining ones; keys the section lacks are skipped.
			final Set<String> order = new LinkedHashSet<>(keys);
			order.addAll(current);
			for (final String key : order) {
				final Entry entry = entries.get(key);
				if (entry == null) continue;
				this.section.set(key, entry.value());
				this.section.setComments(key, entry.comments());
				this.section.setInlineComments(key, entry.inlineComments());
			}
		}
	}

	/**
	 * Used for copies of list items, which writeList gathers into a new list and sets on the
	 * section as a whole.
	 */
	private static final class MapTarget extends Target {
		private final Map<Object, @Nullable Object> map;
		MapTarget(final Map<Object, @Nullable Object> map) { this.map = map; }
		@Override @Nullable Object get(final String key) { return stored(this.map, key); }
		@Override void set(final String key, final @Nullable Object value) {
			// Keys are compared stringified, so the one stored under another spelling must go
			// before the key is stored plainly.
			this.map.keySet().removeIf(existing -> !key.equals(existing) && key.equals(String.valueOf(existing)));
			if (value == null) this.map.remove(key); else this.map.put(key, value);
		}
		@Override List<String> keys() { return List.copyOf(entries(this.map).keySet()); }
		@Override Target child(final String key, final boolean replace) {
			// Replacing discards whatever the value was, list or scalar.
			final Object stored = this.get(key);
			// A missing or non-map value is not replaced yet; the lazy target creates it on the
			// first write.
			if (!isObject(stored) && !replace) return new LazyTarget(() -> this.child(key, true), null);
			// The nested map is copied before anything is written, so a map shared with the stored
			// item is never changed. A section is turned into a plain map in the same step.
			final Map<Object, @Nullable Object> copy = copy(stored);
			this.set(key, copy);
			return new MapTarget(copy);
		}
		/**
		 * Listed keys come first. Unlisted keys, including any key that is not a String, keep
		 * their relative order after them.
		 */
		@Override void order(final List<String> keys) {
			final Map<Object, @Nullable Object> previous = new LinkedHashMap<>(this.map);
			this.map.clear();
			for (final String key : keys) if (previous.containsKey(key)) this.map.put(key, previous.remove(key));
			this.map.putAll(previous);
		}
	}

	/** Creates its target only once a write reaches it, reading from the stored value until then. */
	private static final class LazyTarget extends Target {
		/**
		 * Called at most once, because its result is kept in created.
		 */
		private final Supplier<Target> creator;
		private final @Nullable Object stored;
		private @Nullable Target created;

		LazyTarget(final Supplier<Target> creator, final @Nullable Object stored) {
			this.creator = creator;
			this.stored = stored;
		}

		private Target target() {
			Target target = this.created;
			if (target == null) {
				target = this.creator.get();
				this.created = target;
			}
			return target;
		}

		@Override @Nullable Object get(final String key) {
			// Until creation, reads come from the stored value, so comparing values never forces a
			// section to be created.
			return this.created != null ? this.created.get(key)
				: this.stored == null ? null : stored(this.stored, key);
		}
		@Override void set(final String key, final @Nullable Object value) { this.target().set(key, value); }
		@Override List<String> keys() {
			return this.created != null ? this.created.keys()
				: this.stored == null ? List.of() : List.copyOf(entries(this.stored).keySet());
		}
		/**
		 * A lazy child's creator first creates this target and then replaces the key in it. A
		 * write reaching deep into absent sections therefore creates each level once, from the
		 * outside in.
		 */
		@Override Target child(final String key, final boolean replace) {
			if (this.created != null || replace) return this.target().child(key, replace);
			final Object nested = this.stored == null ? null : stored(this.stored, key);
			return new LazyTarget(() -> this.target().child(key, true), isObject(nested) ? nested : null);
		}
		/**
		 * Ordering needs a real target, so it forces creation.
		 */
		@Override void order(final List<String> keys) { this.target().order(keys); }
	}

	/** Declares which object lists are stored as keyed sections before building the mapper. */
	public static final class Builder {
		private final ConfigSchema schema;

		/**
		 * Naming the same path twice has no further effect.
		 */
		private final Set<String> keyedSections = new LinkedHashSet<>();

		private Builder(final ConfigSchema schema) {
			this.schema = schema;
		}

		/**
		 * Stores an object list as a keyed section, each item under the value of its
		 * {@code itemKey} field. The list is named by its field path, its keys joined by '.'.
		 *
		 * @throws IllegalArgumentException if the schema has no such field, or it is not an
		 *                                  object list with an {@code itemKey}
		 */
		public Builder keyedSection(final String fieldPath) {
			Objects.requireNonNull(fieldPath, "fieldPath");
			List<ConfigField> fields = this.schema.fields();
			ConfigField field = null;
			// A limit of -1 keeps empty segments, so a doubled or trailing '.' gives an empty key
			// that must match a field or fail.
			for (final String key : fieldPath.split("\\.", -1)) {
				// Each segment after the first is looked up among the fields of the one matched
				// before it.
				if (field != null) fields = field.fields();
				field = null;
				for (final ConfigField candidate : fields) {
					if (candidate.key().equals(key)) { field = candidate; break; }
				}
				if (field == null) {
					throw new IllegalArgumentException("The schema has no field '" + fieldPath + "'");
				}
			}
			if (field == null || field.type() != FieldType.OBJECT_LIST || field.itemKey() == null) {
				throw new IllegalArgumentException("Field '" + fieldPath
					+ "' must be an object list with an itemKey to be stored as a keyed section");
			}
			this.keyedSections.add(fieldPath);
			return this;
		}

		public SectionMapper build() {
			// Copying lets the builder keep changing without affecting mappers it has already
			// built.
			return new SectionMapper(this.schema, Set.copyOf(this.keyedSections));
		}
	}
}
