/*
 * Holds the static checks that container builders run over their child lists: unique sibling keys,
 * visibility conditions that are valid for the sibling they target, and no sensitive fields inside
 * object-list rows.
 */
package com.obnovo.api.schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Checks shared by the container-typed field builders. */
final class SchemaChecks {

    private SchemaChecks() {}

    /**
     * Validates a list of sibling fields as children of one container: unique keys and visibility
     * conditions that point at an existing sibling, target a non-sensitive scalar field, and
     * compare values the target field can actually hold.
     */
    static void checkSiblings(List<ConfigField> fields, String container) {
        Map<String, ConfigField> byKey = new HashMap<>();
        for (ConfigField field : fields) {
            // put returns the field already stored under that key, so a second 'color' throws
            // here, before any condition is looked at.
            if (byKey.put(field.key(), field) != null) {
                throw new SchemaException("Duplicate field key '" + field.key() + "' in " + container);
            }
        }
        // A separate second pass is needed because a condition may point at a sibling that appears
        // later in the list.
        for (ConfigField field : fields) {
            VisibilityCondition condition = field.visibleWhen();
            if (condition == null) {
                continue;
            }
            ConfigField sibling = byKey.get(condition.field());
            String prefix = "Field '" + field.key() + "' in " + container + ": visibility condition ";
            if (sibling == null) {
                throw new SchemaException(prefix + "refers to unknown sibling '" + condition.field() + "'");
            }
            // A condition may not read a sensitive or non-scalar sibling.
            if (!sibling.type().isScalar() || sibling.sensitive()) {
                throw new SchemaException(prefix + "must refer to a non-sensitive scalar field");
            }
            for (Object value : condition.values()) {
                if (!matchesType(sibling, value)) {
                    throw new SchemaException(prefix + "compares '" + sibling.key() + "' ("
                            + sibling.type().protocolName() + ") with incompatible value " + value);
                }
            }
        }
    }

    /** Sensitive fields may not live inside object-list rows, at any depth. */
    static void checkNoSensitive(ConfigField field, String listKey) {
        if (field.sensitive()) {
            throw new SchemaException("Field '" + field.key() + "' inside object list '" + listKey
                    + "' cannot be sensitive");
        }
        // Depth-first; the first sensitive field found at any nesting level throws.
        for (ConfigField child : field.fields()) {
            checkNoSensitive(child, listKey);
        }
    }

    private static boolean matchesType(ConfigField field, Object value) {
        return switch (field.type()) {
            case BOOLEAN -> value instanceof Boolean;
            // A Long must also lie in the JSON-safe range, so a condition value of 2^53 on an
            // integer field is rejected.
            case INTEGER -> value instanceof Long number && IntegerFieldBuilder.isSafe(number);
            // Only a Double matches: a condition value 5L against a decimal field fails, while 5.0
            // passes.
            case DECIMAL -> value instanceof Double;
            case STRING, TEXT, MATERIAL -> value instanceof String;
            // An enum value must equal one of the field's choice values, not a label.
            case ENUM -> value instanceof String text
                    && field.choices().stream().anyMatch(choice -> choice.value().equals(text));
            // Any type not listed here never matches.
            default -> false;
        };
    }
}
