/*
 * Validates and holds the top-level fields of a schema. Fields are built first, either through
 * FieldBuilder.build() in Builder.field or ahead of time. The private constructor then checks the
 * whole tree: at least one field, the sibling checks, the depth of each field and the total field
 * count. Only then does it keep an unmodifiable copy. fieldAt walks the same tree along a parsed
 * data path.
 */
package com.obnovo.api.schema;

import com.obnovo.api.ConfigPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The complete description of a plugin's configurable settings: the list of top-level fields.
 *
 * <p>A schema is immutable. Build one with {@link #builder()} or with
 * {@link #of(FieldBuilder[])}.
 *
 * <p>Structure limits are enforced when the schema is built: nesting depth is at most
 * {@value #MAX_DEPTH}, and at most {@value #MAX_FIELDS} fields may exist in total, counting
 * nested fields.
 */
public final class ConfigSchema {

    /** The supported schema format version. */
    public static final int FORMAT_VERSION = 1;

    /** The maximum nesting depth of groups and lists. */
    public static final int MAX_DEPTH = 8;

    /** The maximum number of fields in the whole schema, including nested fields. */
    public static final int MAX_FIELDS = 2000;

    private final List<ConfigField> fields;

    /**
     * Depth is checked per top-level field, so a root field of depth 8 passes and one of depth 9
     * fails. The total sums each field's subtree, so three top-level objects with ten scalar
     * children each count 33.
     */
    private ConfigSchema(List<ConfigField> fields) {
        if (fields.isEmpty()) {
            throw new SchemaException("A schema needs at least one field");
        }
        SchemaChecks.checkSiblings(fields, "the schema root");
        int total = 0;
        for (ConfigField field : fields) {
            if (field.depth() > MAX_DEPTH) {
                throw new SchemaException("Field '" + field.key() + "' is nested deeper than " + MAX_DEPTH + " levels");
            }
            total += field.fieldCount();
        }
        if (total > MAX_FIELDS) {
            throw new SchemaException("A schema supports at most " + MAX_FIELDS + " fields, found " + total);
        }
        // The copy makes the schema independent of the builder's list. A Builder can keep adding
        // fields and build again without changing schemas it already returned.
        this.fields = List.copyOf(fields);
    }

    /** Creates a schema from the given fields. */
    public static ConfigSchema of(FieldBuilder<?>... fields) {
        // Each builder is built right away in Builder.field, so a bad field throws before later
        // ones are looked at. An empty argument list reaches the constructor and fails there.
        Builder builder = builder();
        for (FieldBuilder<?> field : fields) {
            builder.field(field);
        }
        return builder.build();
    }

    /** Creates a schema builder. */
    public static Builder builder() {
        return new Builder();
    }

    /** The top-level fields, in display order. */
    public List<ConfigField> fields() {
        return fields;
    }

    /** Looks up a top-level field by key. */
    public Optional<ConfigField> field(String key) {
        return fields.stream().filter(field -> field.key().equals(key)).findFirst();
    }

    /**
     * Looks up any field, including nested fields, by path.
     *
     * <p>The path uses the same key and index notation as data paths, such as
     * {@code place.visible} or {@code lines[0].text}. An index selects the item type of the list.
     */
    public Optional<ConfigField> fieldAt(String path) {
        // The loop treats Integer segments as indexes and casts every other segment to String. For
        // lines[0].text, lines is found at the root, 0 only confirms that lines is a list, and
        // text is then looked up among the item fields of lines.
        List<Object> segments = ConfigPath.parse(path);
        if (segments.isEmpty()) {
            return Optional.empty();
        }
        // container is where the next key is searched; current is the field matched so far and
        // stays null until the first key is found.
        List<ConfigField> container = fields;
        ConfigField current = null;
        for (int i = 0; i < segments.size(); i++) {
            Object segment = segments.get(i);
            if (segment instanceof Integer) {
                // An index addresses an item of the list the current field describes.
                if (current == null || (current.type() != FieldType.OBJECT_LIST && current.type() != FieldType.STRING_LIST)) {
                    return Optional.empty();
                }
                // An index into a string list must be the last segment. For example, tags[0]
                // resolves to the tags field itself, because the index only continues the loop.
                if (current.type() == FieldType.STRING_LIST && i != segments.size() - 1) {
                    return Optional.empty(); // String-list items are scalar and have no sub-fields.
                }
                continue;
            }
            if (current != null) {
                // current is non-null only after a key segment, so i is at least 1 here. An object
                // list needs an index before its item fields, so lines.text yields empty, while a
                // plain object takes keys directly, as in place.visible.
                boolean afterIndex = segments.get(i - 1) instanceof Integer;
                if ((current.type() == FieldType.OBJECT_LIST && !afterIndex)
                        || (current.type() != FieldType.OBJECT && current.type() != FieldType.OBJECT_LIST)) {
                    return Optional.empty();
                }
                // Object and object-list children both live in fields(), so the key lookup is the
                // same once the index rule is met.
                container = current.fields();
            }
            String key = (String) segment;
            current = container.stream()
                    .filter(field -> field.key().equals(key))
                    .findFirst()
                    .orElse(null);
            if (current == null) {
                return Optional.empty();
            }
        }
        // A path ending in an index returns the list field itself; for example, lines[0] returns
        // lines.
        return Optional.ofNullable(current);
    }

    /** The total number of fields, counting nested fields. */
    public int fieldCount() {
        // Recomputes the same total that the constructor checked, so the result is at most
        // MAX_FIELDS.
        int count = 0;
        for (ConfigField field : fields) {
            count += field.fieldCount();
        }
        return count;
    }

    @Override
    public String toString() {
        return "ConfigSchema" + fields;
    }

    /** Builds a {@link ConfigSchema}. */
    public static final class Builder {

        /**
         * Fields are built as they are added, so an invalid field throws from field(...), while
         * rules that span fields wait until build().
         */
        private final List<ConfigField> fields = new ArrayList<>();

        private Builder() {}

        /** Adds a top-level field. */
        public Builder field(FieldBuilder<?> field) {
            fields.add(Objects.requireNonNull(field, "field").build());
            return this;
        }

        /** Adds an already built top-level field. */
        public Builder field(ConfigField field) {
            fields.add(Objects.requireNonNull(field, "field"));
            return this;
        }

        /** Builds the schema, validating its structure. */
        public ConfigSchema build() {
            return new ConfigSchema(fields);
        }
    }
}
