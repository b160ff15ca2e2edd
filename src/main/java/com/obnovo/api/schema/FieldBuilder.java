/*
 * Holds every attribute that any field type may carry, as package-private mutable fields.
 * Subclasses set them through their own chained methods, and ConfigField's constructor reads them
 * directly. Setters only store values; all validation happens in build(). build() resolves the
 * label, checks the shared texts and the visibility condition, and then calls validateType and
 * validateDefault in that order before creating the field. Errors come from fail(), which prefixes
 * the key and type. A builder is not reset, so a later build() after further changes creates a
 * separate field.
 */
package com.obnovo.api.schema;

import com.obnovo.api.ConfigPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jspecify.annotations.Nullable;

/**
 * Builds one {@link ConfigField}. Instances are created with the static factory methods of
 * {@link ConfigField}.
 *
 * <p>The field type is chosen by the factory method; details are set with chained calls.
 *
 * @param <B> the concrete builder type, to allow type-safe chaining
 */
public abstract class FieldBuilder<B extends FieldBuilder<B>> {

    // Maximum lengths of the free-form texts of a field.
    static final int MAX_LABEL = 80;
    static final int MAX_DESCRIPTION = 1000;
    static final int MAX_PLACEHOLDER = 200;
    static final int MAX_UNIT = 24;
    static final int MAX_PATTERN = 1000;
    static final int MAX_PATTERN_MESSAGE = 300;

    // The largest integer that a 64-bit floating-point number represents exactly (2^53 - 1).
    static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;

    final String key;
    final FieldType type;

    @Nullable String label;
    @Nullable String description;
    @Nullable String placeholder;
    /**
     * Fields start as required until optional() or required(false) is called.
     */
    boolean required = true;
    boolean readOnly;
    boolean sensitive;
    boolean writeOnly;
    ApplyMode applyMode = ApplyMode.LIVE;
    @Nullable VisibilityCondition visibleWhen;
    @Nullable Object defaultValue;

    @Nullable Integer minLength;
    @Nullable Integer maxLength;
    @Nullable String pattern;
    @Nullable String patternMessage;

    @Nullable Number min;
    @Nullable Number max;
    @Nullable Number step;
    @Nullable String unit;
    boolean slider;

    /**
     * Mutable and filled by subclasses; ConfigField takes an unmodifiable copy at build().
     */
    final List<Choice> choices = new ArrayList<>();

    @Nullable Integer minItems;
    @Nullable Integer maxItems;
    boolean uniqueItems;
    boolean ordered = true;
    @Nullable MaterialFilter materialFilter;

    final List<ConfigField> fields = new ArrayList<>();
    @Nullable String itemKey;
    @Nullable String itemTitle;
    @Nullable String itemLabel;

    /**
     * The key is checked at construction, so an invalid key throws from the ConfigField factory
     * method before any chained call runs.
     */
    FieldBuilder(String key, FieldType type) {
        if (!ConfigPath.isValidKey(key)) {
            throw new SchemaException("Invalid field key '" + key
                    + "': use 1-64 letters, digits, '_' or '-'");
        }
        this.key = key;
        this.type = type;
    }

    /**
     * Each subclass returns this, so the shared setters below return the concrete builder type and
     * a chain can continue with type-specific calls such as DecimalFieldBuilder.range.
     */
    abstract B self();

    /** Sets the label. Default: derived from the key ("guild-prefix" → "Guild prefix"). */
    public B label(String label) {
        this.label = Objects.requireNonNull(label, "label");
        return self();
    }

    /** Sets the longer explanation of the field. */
    public B description(@Nullable String description) {
        this.description = description;
        return self();
    }

    /** Marks the field as optional. */
    public B optional() {
        this.required = false;
        return self();
    }

    /** Marks whether the field must be set. Default: {@code true}. */
    public B required(boolean required) {
        this.required = required;
        return self();
    }

    /** Marks the field as read-only. */
    public B readOnly() {
        this.readOnly = true;
        return self();
    }

    /** Marks the field as requiring a server restart ({@link ApplyMode#RESTART}). */
    public B restartRequired() {
        this.applyMode = ApplyMode.RESTART;
        return self();
    }

    /** Sets how and when changes take effect. Default: {@link ApplyMode#LIVE}. */
    public B applyMode(ApplyMode applyMode) {
        this.applyMode = Objects.requireNonNull(applyMode, "applyMode");
        return self();
    }

    /** Shows the field only while the condition holds. The condition must not refer to the field itself. */
    public B visibleWhen(VisibilityCondition condition) {
        this.visibleWhen = Objects.requireNonNull(condition, "condition");
        return self();
    }

    /** Shows the field only while the given field equals the given value. */
    public B visibleWhen(String field, Object value) {
        // Only builds the condition; the self-reference check happens later, in build().
        return visibleWhen(VisibilityCondition.whenEquals(field, value));
    }

    /** Validates the settings and builds the field. */
    public final ConfigField build() {
        // The label is derived only when none was set. An explicit label that is blank fails the
        // required-text check on the next line.
        String resolvedLabel = label != null ? label : deriveLabel(key);
        checkText("label", resolvedLabel, MAX_LABEL, false);
        checkText("description", description, MAX_DESCRIPTION, true);
        checkText("placeholder", placeholder, MAX_PLACEHOLDER, true);
        // For optional texts, null and blank values both pass, and only the length is checked.
        checkText("unit", unit, MAX_UNIT, true);
        // Only a direct self-reference is caught, by comparing the field named in the condition
        // with this field's key.
        if (visibleWhen != null && visibleWhen.field().equals(key)) {
            throw fail("visibility condition must refer to a sibling field, not to the field itself");
        }
        // Type checks run before the default is checked, so validateDefault can rely on valid
        // bounds, patterns and choices.
        validateType();
        if (defaultValue != null) {
            validateDefault(defaultValue);
        }
        return new ConfigField(this, resolvedLabel);
    }

    /** Validates the type-specific settings; overridden by subclasses. */
    abstract void validateType();

    /** Validates the configured default value against the attributes of the field. */
    abstract void validateDefault(Object value);

    /**
     * Returns the exception instead of throwing it, so callers write throw fail(...) and each
     * branch visibly ends. A message looks like: Field 'rate' (decimal): step must be positive.
     */
    SchemaException fail(String message) {
        return new SchemaException("Field '" + key + "' (" + type.protocolName() + "): " + message);
    }

    /**
     * minLength 0 is allowed but maxLength 0 is not. The pattern is compiled here only to catch
     * syntax errors, and the message includes the description from PatternSyntaxException.
     */
    void checkLengthRange() {
        if (minLength != null && minLength < 0) {
            throw fail("minLength must not be negative");
        }
        if (maxLength != null && maxLength < 1) {
            throw fail("maxLength must be at least 1");
        }
        if (minLength != null && maxLength != null && minLength > maxLength) {
            throw fail("minLength must not exceed maxLength");
        }
        if (pattern != null) {
            if (pattern.length() > MAX_PATTERN) {
                throw fail("pattern must be at most " + MAX_PATTERN + " characters");
            }
            try {
                Pattern.compile(pattern);
            } catch (PatternSyntaxException e) {
                throw fail("pattern is not a valid regular expression: " + e.getDescription());
            }
        }
        if (patternMessage != null && patternMessage.length() > MAX_PATTERN_MESSAGE) {
            throw fail("pattern message must be at most " + MAX_PATTERN_MESSAGE + " characters");
        }
    }

    /**
     * Follows the same rules as the length checks: minItems may be 0 and maxItems must be at least
     * 1, so minItems 3 with maxItems 2 fails.
     */
    void checkItemRange() {
        if (minItems != null && minItems < 0) {
            throw fail("minItems must not be negative");
        }
        if (maxItems != null && maxItems < 1) {
            throw fail("maxItems must be at least 1");
        }
        if (minItems != null && maxItems != null && minItems > maxItems) {
            throw fail("minItems must not exceed maxItems");
        }
    }

    void checkString(String value) {
        // Counts code points, so a character outside the Basic Multilingual Plane counts as 1
        // toward the bounds, although it takes 2 chars in a Java String.
        int length = value.codePointCount(0, value.length());
        if (minLength != null && length < minLength) {
            throw fail("default value is shorter than minLength");
        }
        if (maxLength != null && length > maxLength) {
            throw fail("default value is longer than maxLength");
        }
        // matches() requires the whole value to match, so the pattern [a-z]+ rejects abc1. The
        // pattern is compiled again on each call.
        if (pattern != null && !Pattern.compile(pattern).matcher(value).matches()) {
            throw fail("default value does not match the pattern");
        }
    }

    void checkChoicesUnique() {
        // Compares counts: three choices with the values a, b and a give 2 distinct values against
        // a size of 3, so the check fails.
        long distinct = choices.stream().map(Choice::value).distinct().count();
        if (distinct != choices.size()) {
            throw fail("choice values must be unique");
        }
    }

    void checkNoNumericAttributes() {
        // A set unit or a slider() call also counts as a numeric attribute here.
        if (min != null || max != null || step != null || unit != null || slider) {
            throw fail("numeric attributes do not apply");
        }
    }

    /**
     * Lengths are in UTF-16 chars. Required texts must be non-null and non-blank; optional ones
     * may be null or blank and only have their length checked.
     */
    private void checkText(String name, @Nullable String value, int maxLength, boolean optional) {
        if (value == null) {
            if (!optional) {
                throw fail(name + " must not be null");
            }
            return;
        }
        if (!optional && value.isBlank()) {
            throw fail(name + " must not be blank");
        }
        if (value.length() > maxLength) {
            throw fail(name + " must be at most " + maxLength + " characters");
        }
    }

    /** The label derived from a key when no label was set: "guild-prefix" → "Guild prefix". */
    static String deriveLabel(String key) {
        // For guildPrefix, the P follows the lowercase d, so a space goes in before it, giving
        // guild prefix and then Guild prefix. Runs of separators collapse to one space, so a--b
        // gives A b. A split happens only at a lower-to-upper change, so HTTPPort gives Httpport.
        StringBuilder words = new StringBuilder();
        char previous = '\0';
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '-' || c == '_') {
                if (words.length() > 0 && words.charAt(words.length() - 1) != ' ') {
                    words.append(' ');
                }
            } else {
                if (Character.isUpperCase(c) && Character.isLowerCase(previous)) {
                    words.append(' ');
                }
                words.append(Character.toLowerCase(c));
            }
            previous = c;
        }
        String text = words.toString().trim();
        // A key made only of separators, such as ___, leaves nothing after the trim and is
        // returned unchanged.
        if (text.isEmpty()) {
            return key;
        }
        // Locale.ROOT keeps the capitalisation of the first letter independent of the default
        // locale; in a Turkish locale, for example, i would otherwise become a dotted capital I.
        return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }
}
