/*
 * Describes one immutable field. The static factories hand out a type-specific builder; its
 * build() validates the settings and then calls the package-private constructor, which copies
 * every attribute out of the builder. Child fields make the description recursive. depth() and
 * fieldCount() walk that tree, and ConfigSchema uses them to enforce its limits, while field(key)
 * searches only one level.
 */
package com.obnovo.api.schema;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * One field of a {@link ConfigSchema}.
 *
 * <p>Fields are immutable and are created with the builders returned by the factory methods of
 * this class, for example {@code ConfigField.string("currency")}.
 */
public final class ConfigField {

    private final String key;
    private final FieldType type;
    private final String label;
    private final @Nullable String description;
    private final @Nullable String placeholder;
    private final boolean required;
    private final boolean readOnly;
    private final boolean sensitive;
    private final boolean writeOnly;
    private final ApplyMode applyMode;
    /**
     * A null condition means the field is always shown; when set, FieldBuilder.build() has already
     * checked that it does not name this field's own key.
     */
    private final @Nullable VisibilityCondition visibleWhen;
    /**
     * The boxed default exactly as the builder stored it, such as a Double for decimal fields or a
     * String for enum fields; it was validated by the builder's validateDefault whenever it is
     * non-null.
     */
    private final @Nullable Object defaultValue;
    private final @Nullable Integer minLength;
    private final @Nullable Integer maxLength;
    private final @Nullable String pattern;
    private final @Nullable String patternMessage;
    /**
     * Typed as Number because the builders share these slots; DecimalFieldBuilder stores boxed
     * Double values, so a reader should go through Number's methods rather than assume one boxed
     * type.
     */
    private final @Nullable Number min;
    private final @Nullable Number max;
    private final @Nullable Number step;
    private final @Nullable String unit;
    private final boolean slider;
    private final List<Choice> choices;
    private final @Nullable Integer minItems;
    private final @Nullable Integer maxItems;
    private final boolean uniqueItems;
    private final boolean ordered;
    private final @Nullable MaterialFilter materialFilter;
    /**
     * Children of this field, each already built and validated on its own; depth(), fieldCount(),
     * field(key) and ConfigSchema.fieldAt all descend into this list.
     */
    private final List<ConfigField> fields;
    private final @Nullable String itemKey;
    private final @Nullable String itemTitle;
    private final @Nullable String itemLabel;

    /**
     * Only FieldBuilder.build() calls this, after validation; resolvedLabel is either the explicit
     * label or one derived from the key. Both lists go through List.copyOf, so later changes to
     * the builder do not reach this field and the getters return unmodifiable lists.
     */
    ConfigField(FieldBuilder<?> builder, String resolvedLabel) {
        this.key = builder.key;
        this.type = builder.type;
        this.label = resolvedLabel;
        this.description = builder.description;
        this.placeholder = builder.placeholder;
        this.required = builder.required;
        this.readOnly = builder.readOnly;
        this.sensitive = builder.sensitive;
        this.writeOnly = builder.writeOnly;
        this.applyMode = builder.applyMode;
        this.visibleWhen = builder.visibleWhen;
        this.defaultValue = builder.defaultValue;
        this.minLength = builder.minLength;
        this.maxLength = builder.maxLength;
        this.pattern = builder.pattern;
        this.patternMessage = builder.patternMessage;
        this.min = builder.min;
        this.max = builder.max;
        this.step = builder.step;
        this.unit = builder.unit;
        this.slider = builder.slider;
        this.choices = List.copyOf(builder.choices);
        this.minItems = builder.minItems;
        this.maxItems = builder.maxItems;
        this.uniqueItems = builder.uniqueItems;
        this.ordered = builder.ordered;
        this.materialFilter = builder.materialFilter;
        this.fields = List.copyOf(builder.fields);
        this.itemKey = builder.itemKey;
        this.itemTitle = builder.itemTitle;
        this.itemLabel = builder.itemLabel;
    }

    /** A short {@link FieldType#STRING single-line string} field. */
    public static StringFieldBuilder string(String key) {
        return new StringFieldBuilder(key, FieldType.STRING);
    }

    /** A longer {@link FieldType#TEXT multi-line text} field. */
    public static StringFieldBuilder text(String key) {
        return new StringFieldBuilder(key, FieldType.TEXT);
    }

    /** A {@link FieldType#BOOLEAN boolean} field. */
    public static BooleanFieldBuilder bool(String key) {
        return new BooleanFieldBuilder(key);
    }

    /** An {@link FieldType#INTEGER integer} field. */
    public static IntegerFieldBuilder integer(String key) {
        return new IntegerFieldBuilder(key);
    }

    /** A {@link FieldType#DECIMAL decimal} number field. */
    public static DecimalFieldBuilder decimal(String key) {
        return new DecimalFieldBuilder(key);
    }

    /** A single-choice {@link FieldType#ENUM enum} field. */
    public static EnumFieldBuilder enumeration(String key) {
        return new EnumFieldBuilder(key);
    }

    /**
     * A single-choice field based on a Java enum. Each constant becomes a choice whose value is
     * {@link Enum#name()}.
     */
    public static EnumFieldBuilder enumeration(String key, Class<? extends Enum<?>> enumType) {
        EnumFieldBuilder builder = new EnumFieldBuilder(key);
        // Constants are visited in declaration order, so the choices keep that order. A constant
        // named DARK_OAK gets the value DARK_OAK and, through deriveLabel, the label Dark oak.
        // Constant names are unique, so the uniqueness check at build() passes, but an enum with
        // more than 500 constants fails there.
        for (Enum<?> constant : enumType.getEnumConstants()) {
            builder.choice(constant.name(), FieldBuilder.deriveLabel(constant.name()));
        }
        return builder;
    }

    /** A list of plain strings. */
    public static StringListFieldBuilder stringList(String key) {
        return new StringListFieldBuilder(key);
    }

    /** A material field. */
    public static MaterialFieldBuilder material(String key) {
        return new MaterialFieldBuilder(key);
    }

    /** A nested group of fields. */
    public static ObjectFieldBuilder object(String key) {
        return new ObjectFieldBuilder(key);
    }

    /** A list of nested field groups. */
    public static ObjectListFieldBuilder objectList(String key) {
        return new ObjectListFieldBuilder(key);
    }

    public String key() {
        return key;
    }

    public FieldType type() {
        return type;
    }

    public String label() {
        return label;
    }

    public @Nullable String description() {
        return description;
    }

    public @Nullable String placeholder() {
        return placeholder;
    }

    public boolean required() {
        return required;
    }

    public boolean readOnly() {
        return readOnly;
    }

    public boolean sensitive() {
        return sensitive;
    }

    public boolean writeOnly() {
        return writeOnly;
    }

    public ApplyMode applyMode() {
        return applyMode;
    }

    public @Nullable VisibilityCondition visibleWhen() {
        return visibleWhen;
    }

    /**
     * null means no default was set; otherwise the value has the boxed type chosen by the builder
     * that set it.
     */
    public @Nullable Object defaultValue() {
        return defaultValue;
    }

    public @Nullable Integer minLength() {
        return minLength;
    }

    public @Nullable Integer maxLength() {
        return maxLength;
    }

    public @Nullable String pattern() {
        return pattern;
    }

    public @Nullable String patternMessage() {
        return patternMessage;
    }

    public @Nullable Number min() {
        return min;
    }

    public @Nullable Number max() {
        return max;
    }

    public @Nullable Number step() {
        return step;
    }

    public @Nullable String unit() {
        return unit;
    }

    public boolean slider() {
        return slider;
    }

    /**
     * An unmodifiable copy made at construction.
     */
    public List<Choice> choices() {
        return choices;
    }

    public @Nullable Integer minItems() {
        return minItems;
    }

    public @Nullable Integer maxItems() {
        return maxItems;
    }

    public boolean uniqueItems() {
        return uniqueItems;
    }

    public boolean ordered() {
        return ordered;
    }

    public @Nullable MaterialFilter materialFilter() {
        return materialFilter;
    }

    public List<ConfigField> fields() {
        return fields;
    }

    /** Looks up a direct child field by key. */
    public Optional<ConfigField> field(String key) {
        // Scans the direct children in display order and returns the first key match. For a field
        // without children the result is always empty.
        return fields.stream().filter(field -> field.key.equals(key)).findFirst();
    }

    public @Nullable String itemKey() {
        return itemKey;
    }

    public @Nullable String itemTitle() {
        return itemTitle;
    }

    public @Nullable String itemLabel() {
        return itemLabel;
    }

    /** The nesting depth of this field; a field without children has depth 1. */
    public int depth() {
        // Recursive: a scalar field returns 1, and a group holding one scalar child returns 2. An
        // object list whose items contain a group with a scalar child returns 3. ConfigSchema
        // rejects any top-level field whose result exceeds MAX_DEPTH.
        int deepest = 0;
        for (ConfigField child : fields) {
            deepest = Math.max(deepest, child.depth());
        }
        return deepest + 1;
    }

    /** The number of fields in this subtree, including this field itself. */
    public int fieldCount() {
        // Starts at 1 for this field and adds each child's subtree. For example, an object with
        // two scalar children counts 3.
        int count = 1;
        for (ConfigField child : fields) {
            count += child.fieldCount();
        }
        return count;
    }

    @Override
    public String toString() {
        // Uses the wire name of the type, for example ConfigField[currency: string].
        return "ConfigField[" + key + ": " + type.protocolName() + "]";
    }
}
