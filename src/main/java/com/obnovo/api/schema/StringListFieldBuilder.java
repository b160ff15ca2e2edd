/*
 * Builds a list-of-strings field with optional allowed choices, item count bounds, uniqueness and
 * ordering flags, and per-item length and pattern limits kept in the same inherited minLength,
 * maxLength and pattern state that a string field uses. validateType checks those limits and caps
 * the choices at 500. validateDefault checks a default list for its type, item count, membership
 * in the choices, the per-item string rules and, when uniqueItems is set, duplicates.
 */
package com.obnovo.api.schema;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** Builder for a 'stringList' field - a list of strings. */
public final class StringListFieldBuilder extends FieldBuilder<StringListFieldBuilder> {

    StringListFieldBuilder(String key) {
        super(key, FieldType.STRING_LIST);
    }

    @Override
    StringListFieldBuilder self() {
        return this;
    }

    /** Adds an allowed value. */
    public StringListFieldBuilder choice(String value) {
        // Choices accumulate in call order; nothing here rejects a repeated value.
        choices.add(Choice.of(value));
        return this;
    }

    /** Adds an allowed value with a human-friendly label. */
    public StringListFieldBuilder choice(String value, String label) {
        choices.add(Choice.of(value, label));
        return this;
    }

    /** Adds an allowed value with a label and a description. */
    public StringListFieldBuilder choice(String value, String label, @Nullable String description) {
        choices.add(new Choice(value, label, description));
        return this;
    }

    /** The minimum number of items. */
    public StringListFieldBuilder minItems(int minItems) {
        this.minItems = minItems;
        return this;
    }

    /** The maximum number of items. */
    public StringListFieldBuilder maxItems(int maxItems) {
        this.maxItems = maxItems;
        return this;
    }

    /** Rejects lists that repeat an item. */
    public StringListFieldBuilder uniqueItems() {
        this.uniqueItems = true;
        return this;
    }

    /** Whether the item order carries meaning. */
    public StringListFieldBuilder ordered(boolean ordered) {
        this.ordered = ordered;
        return this;
    }

    /** The shortest permitted item. */
    public StringListFieldBuilder itemMinLength(int minLength) {
        // Item length limits reuse the inherited minLength and maxLength fields.
        this.minLength = minLength;
        return this;
    }

    /** The longest permitted item. */
    public StringListFieldBuilder itemMaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    /** A regular expression every item must match. */
    public StringListFieldBuilder itemPattern(String pattern, String message) {
        this.pattern = Objects.requireNonNull(pattern, "pattern");
        this.patternMessage = Objects.requireNonNull(message, "message");
        return this;
    }

    /** Hint text shown while free text can be entered. */
    public StringListFieldBuilder placeholder(@Nullable String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    /** The value used when nothing else is known. */
    public StringListFieldBuilder defaultValue(@Nullable List<String> value) {
        // List.copyOf takes a snapshot, so later changes to the caller's list are not seen, and it
        // throws on a null item.
        this.defaultValue = value == null ? null : List.copyOf(value);
        return this;
    }

    @Override
    void validateType() {
        checkNoNumericAttributes();
        checkLengthRange();
        checkItemRange();
        checkChoicesUnique();
        // 501 choices fail; exactly 500 pass.
        if (choices.size() > 500) {
            throw fail("supports at most 500 choices");
        }
    }

    @Override
    void validateDefault(Object value) {
        if (!(value instanceof List<?> list)) {
            throw fail("default value must be a list of strings");
        }
        // The count is checked before the items: with minItems(2), a one-item default fails here
        // whatever its contents.
        if ((minItems != null && list.size() < minItems) || (maxItems != null && list.size() > maxItems)) {
            throw fail("default value has an invalid number of items");
        }
        for (Object item : list) {
            if (!(item instanceof String text)) {
                throw fail("default value must be a list of strings");
            }
            // With no choices any string is allowed; otherwise each item must equal a choice
            // value.
            if (!choices.isEmpty() && choices.stream().noneMatch(choice -> choice.value().equals(text))) {
                throw fail("default value contains an item that is not a choice");
            }
            checkString(text);
        }
        // distinct() uses equals, so ["a", "a"] counts 1 against a size of 2 and fails; without
        // uniqueItems, repeats pass.
        if (uniqueItems && list.stream().distinct().count() != list.size()) {
            throw fail("default value contains duplicate items");
        }
    }
}
