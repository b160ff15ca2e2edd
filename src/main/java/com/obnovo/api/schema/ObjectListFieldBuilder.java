/*
 * Builds a list whose rows share one set of child fields, with an optional row key, title, label,
 * item count bounds and ordering flag. validateType checks the children as siblings, forbids
 * sensitive fields anywhere inside a row, and then resolves the row key and title against the
 * children. An unset title is filled in from the key during that check, so validation writes to
 * builder state.
 */
package com.obnovo.api.schema;

import java.util.Objects;

/** Builder for an 'objectList' field - a list of rows sharing the same child fields. */
public final class ObjectListFieldBuilder extends FieldBuilder<ObjectListFieldBuilder> {

    ObjectListFieldBuilder(String key) {
        super(key, FieldType.OBJECT_LIST);
    }

    @Override
    ObjectListFieldBuilder self() {
        return this;
    }

    /** The row's child fields. At least one is required. */
    public ObjectListFieldBuilder fields(FieldBuilder<?>... children) {
        for (FieldBuilder<?> child : children) {
            // Children are built immediately, in argument order; a null child stops the loop with
            // earlier children already added.
            fields.add(Objects.requireNonNull(child, "child").build());
        }
        return this;
    }

    /** The row's child fields. At least one is required. */
    public ObjectListFieldBuilder field(ConfigField child) {
        fields.add(Objects.requireNonNull(child, "child"));
        return this;
    }

    /** The child field identifying each row; must be a required string field. */
    public ObjectListFieldBuilder itemKey(String fieldKey) {
        this.itemKey = Objects.requireNonNull(fieldKey, "fieldKey");
        return this;
    }

    /** The child field naming each row. Defaults to the item key. */
    public ObjectListFieldBuilder itemTitle(String fieldKey) {
        this.itemTitle = Objects.requireNonNull(fieldKey, "fieldKey");
        return this;
    }

    /** The word used for one entry, e.g. "rank". */
    public ObjectListFieldBuilder itemLabel(String itemLabel) {
        this.itemLabel = Objects.requireNonNull(itemLabel, "itemLabel");
        return this;
    }

    /** The minimum number of rows. */
    public ObjectListFieldBuilder minItems(int minItems) {
        this.minItems = minItems;
        return this;
    }

    /** The maximum number of rows. */
    public ObjectListFieldBuilder maxItems(int maxItems) {
        this.maxItems = maxItems;
        return this;
    }

    /** Whether the row order is meaningful. */
    public ObjectListFieldBuilder ordered(boolean ordered) {
        this.ordered = ordered;
        return this;
    }

    @Override
    void validateType() {
        checkNoNumericAttributes();
        checkItemRange();
        if (fields.isEmpty()) {
            throw fail("needs at least one item field");
        }
        // A label of only spaces counts as blank, and 41 characters is one too many.
        if (itemLabel != null && (itemLabel.isBlank() || itemLabel.length() > 40)) {
            throw fail("itemLabel must be 1-40 characters");
        }
        // Runs before the itemKey and itemTitle lookups, so keys are unique by then and findFirst
        // finds the only match.
        SchemaChecks.checkSiblings(fields, "items of '" + key + "'");
        for (ConfigField field : fields) {
            // Checked for each child and recursively through that child's own fields.
            SchemaChecks.checkNoSensitive(field, key);
        }

        if (itemKey != null) {
            ConfigField keyField = fields.stream()
                    .filter(field -> field.key().equals(itemKey))
                    .findFirst()
                    .orElseThrow(() -> fail("itemKey '" + itemKey + "' is not an item field"));
            // A key field of type text or an optional string field is rejected; only a required
            // STRING passes.
            if (keyField.type() != FieldType.STRING || !keyField.required()) {
                throw fail("itemKey '" + itemKey + "' must be a required string field");
            }
        }
        // The title falls back to the key field; with neither set, the title check below is
        // skipped.
        if (itemTitle == null) {
            itemTitle = itemKey;
        }
        if (itemTitle != null) {
            ConfigField titleField = fields.stream()
                    .filter(field -> field.key().equals(itemTitle))
                    .findFirst()
                    .orElseThrow(() -> fail("itemTitle '" + itemTitle + "' is not an item field"));
            // The title may be any scalar type, unlike the key, which must be a string.
            if (!titleField.type().isScalar()) {
                throw fail("itemTitle '" + itemTitle + "' must be a scalar field");
            }
        }
    }

    @Override
    void validateDefault(Object value) {
        throw fail("object list fields have no default value");
    }
}
