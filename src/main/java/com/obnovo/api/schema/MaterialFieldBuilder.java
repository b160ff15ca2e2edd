/*
 * Builds a material field whose filter starts as ANY and can be narrowed to blocks or items, and
 * whose default must be a non-empty upper-case name. Numeric attributes are rejected by the shared
 * check.
 */
package com.obnovo.api.schema;

import java.util.Locale;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** Builder for a 'material' field. */
public final class MaterialFieldBuilder extends FieldBuilder<MaterialFieldBuilder> {

    MaterialFieldBuilder(String key) {
        super(key, FieldType.MATERIAL);
        // Set here so that a field built without filter() still carries a non-null filter.
        this.materialFilter = MaterialFilter.ANY;
    }

    @Override
    MaterialFieldBuilder self() {
        return this;
    }

    /** Restricts the selectable materials. Defaults to {@link MaterialFilter#ANY}. */
    public MaterialFieldBuilder filter(MaterialFilter filter) {
        this.materialFilter = Objects.requireNonNull(filter, "filter");
        return this;
    }

    /** Only block materials, e.g. {@code STONE}. */
    public MaterialFieldBuilder blocksOnly() {
        // Replaces any earlier filter; the last call among filter, blocksOnly and itemsOnly wins.
        return filter(MaterialFilter.BLOCK);
    }

    /** Only item materials, e.g. {@code STICK}. */
    public MaterialFieldBuilder itemsOnly() {
        return filter(MaterialFilter.ITEM);
    }

    /** The value used when nothing else is known, e.g. {@code "DIAMOND"}. */
    public MaterialFieldBuilder defaultValue(@Nullable String material) {
        this.defaultValue = material;
        return this;
    }

    @Override
    void validateType() {
        checkNoNumericAttributes();
    }

    @Override
    void validateDefault(Object value) {
        // Locale.ROOT keeps the upper-case comparison independent of the default locale; 'diamond'
        // fails, while 'DIAMOND' and 'OAK_LOG' pass.
        if (!(value instanceof String text) || text.isEmpty() || !text.equals(text.toUpperCase(Locale.ROOT))) {
            throw fail("default value must be an upper-case material name such as DIAMOND");
        }
    }
}
