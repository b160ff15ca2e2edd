/*
 * The checks a schema rests on: each field builder's settings and defaults, sibling keys and
 * visibility conditions, and the depth and field limits of a whole schema.
 */
package com.obnovo.api.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class SchemaRulesTest {

    /**
     * Passes only when the lambda throws SchemaException; no exception, or any other exception,
     * fails the test.
     */
    private static void refused(Executable build) {
        assertThrows(SchemaException.class, build);
    }

    @Test
    void numberFieldsCheckRangesStepsAndDefaults() {
        refused(() -> ConfigField.integer("n").range(5, 4).build());
        refused(() -> ConfigField.integer("n").step(0).build());
        // The maximum refused here is 2^53, the same value that 1L << 53 gives in the visibility
        // checks below.
        refused(() -> ConfigField.integer("n").max(9_007_199_254_740_992L).build());
        // A slider is refused when only a minimum is set.
        refused(() -> ConfigField.integer("n").min(0).slider().build());
        refused(() -> ConfigField.integer("n").range(0, 10).defaultValue(11).build());
        // A default equal to the maximum builds, so both range bounds are inclusive.
        ConfigField.integer("n").range(0, 10).defaultValue(10).build();
        refused(() -> ConfigField.decimal("d").min(Double.NaN).build());
        refused(() -> ConfigField.decimal("d").step(-0.5).build());
        refused(() -> ConfigField.decimal("d").range(0, 1).defaultValue(1.5).build());
    }

    @Test
    void textFieldsCheckLengthsPatternsAndDefaults() {
        refused(() -> ConfigField.string("s").length(3, 2).build());
        refused(() -> ConfigField.string("s").maxLength(0).build());
        refused(() -> ConfigField.string("s").pattern("[a-").build());
        refused(() -> ConfigField.string("s").pattern("[a-z]+").defaultValue("abc1").build());
        refused(() -> ConfigField.string("s").maxLength(2).defaultValue("abc").build());
        refused(() -> ConfigField.string("s").sensitive().defaultValue("x").build());
        refused(() -> ConfigField.string("s").label(" ").build());
        // The key is refused by the factory call itself, before build, so key checks run as the
        // builder is created.
        refused(() -> ConfigField.string("bad key"));
    }

    @Test
    void choiceAndListFieldsCheckChoicesItemsAndDefaults() {
        refused(() -> ConfigField.enumeration("e").build());
        refused(() -> ConfigField.enumeration("e").choice("a").choice("a", "Again").build());
        // Choice matching is case-sensitive: "red" is not the choice "RED".
        refused(() -> ConfigField.enumeration("e").choice("RED").defaultValue("red").build());
        refused(() -> ConfigField.stringList("l").minItems(3).maxItems(2).build());
        refused(() -> ConfigField.stringList("l").choice("a").defaultValue(List.of("b")).build());
        refused(() -> ConfigField.stringList("l").uniqueItems().defaultValue(List.of("a", "a")).build());
        refused(() -> ConfigField.stringList("l").minItems(2).defaultValue(List.of("a")).build());
    }

    @Test
    void groupsCheckTheirItemsAndSiblings() {
        refused(() -> ConfigField.objectList("o").build());
        // The item key must name a required string field among the item fields; an optional field,
        // an integer field or an absent key are each refused.
        refused(() -> ConfigField.objectList("o").itemKey("id").fields(ConfigField.string("id").optional()).build());
        refused(() -> ConfigField.objectList("o").itemKey("id").fields(ConfigField.integer("id")).build());
        refused(() -> ConfigField.objectList("o").itemKey("x").fields(ConfigField.string("id")).build());
        // A sensitive field is refused even when it sits in an object nested inside the list
        // items.
        refused(() -> ConfigField.objectList("o").fields(ConfigField.object("g")
                .fields(ConfigField.string("secret").sensitive())).build());
        refused(() -> ConfigField.object("g").fields(ConfigField.bool("a"), ConfigField.string("a")).build());
        // A schema with no fields at all is refused.
        refused(() -> ConfigSchema.of());
    }

    @Test
    void schemaLimitsDepthAndFieldCount() {
        FieldBuilder<?> field = ConfigField.bool("leaf");
        // Starting at 2 adds MAX_DEPTH - 1 wrapping objects around the leaf, so the outermost
        // field spans exactly MAX_DEPTH levels; with MAX_DEPTH 3, g2 wraps leaf and g3 wraps g2,
        // and depth() of g3 is 3.
        for (int depth = 2; depth <= ConfigSchema.MAX_DEPTH; depth++) {
            field = ConfigField.object("g" + depth).fields(field);
        }
        assertEquals(ConfigSchema.MAX_DEPTH, ConfigSchema.of(field).fields().getFirst().depth());
        // One more wrapper gives MAX_DEPTH + 1 levels, one past the limit.
        FieldBuilder<?> tooDeep = ConfigField.object("top").fields(field);
        refused(() -> ConfigSchema.of(tooDeep));

        ConfigSchema.Builder builder = ConfigSchema.builder();
        for (int i = 0; i < ConfigSchema.MAX_FIELDS; i++) {
            builder.field(ConfigField.bool("f" + i));
        }
        assertEquals(ConfigSchema.MAX_FIELDS, builder.build().fieldCount());
        // The builder still holds its fields after build, so this adds field MAX_FIELDS + 1 and
        // the second build must fail.
        builder.field(ConfigField.bool("one-more"));
        refused(builder::build);
    }

    @Test
    void visibilityConditionsMatchAndAreChecked() {
        VisibilityCondition in = VisibilityCondition.whenIn("mode", "a", "b");
        assertTrue(in.test("b"));
        assertFalse(VisibilityCondition.whenNotIn("mode", "a", "b").test("b"));
        // An int expected value matches a long 5 but not the double 5.0, so integral and floating
        // values never compare equal here.
        assertTrue(VisibilityCondition.whenEquals("size", 5).test(5L));
        assertFalse(VisibilityCondition.whenEquals("size", 5).test(5.0));
        // An absent value, null, counts as not equal.
        assertTrue(VisibilityCondition.whenNotEquals("size", 5).test(null));
        // Each factory is refused on its own: an empty value set, a list as the value, and a key
        // containing a dot.
        refused(() -> VisibilityCondition.whenIn("mode"));
        refused(() -> VisibilityCondition.whenEquals("mode", List.of("a")));
        refused(() -> VisibilityCondition.whenEquals("a.b", "x"));

        // Schema-level checks: the referenced key must exist and differ from the field itself, the
        // value must suit the referenced field's type and range, an enum value must be one of its
        // choices, and sensitive or list fields cannot be referenced.
        refused(() -> ConfigSchema.of(ConfigField.string("x").visibleWhen("missing", "a")));
        refused(() -> ConfigSchema.of(ConfigField.string("x").visibleWhen("x", "a")));
        refused(() -> ConfigSchema.of(ConfigField.integer("n"), ConfigField.string("x").visibleWhen("n", 1.0)));
        refused(() -> ConfigSchema.of(ConfigField.integer("n"), ConfigField.string("x").visibleWhen("n", 1L << 53)));
        refused(() -> ConfigSchema.of(ConfigField.enumeration("e").choice("a"), ConfigField.string("x").visibleWhen("e", "b")));
        refused(() -> ConfigSchema.of(ConfigField.string("p").sensitive(), ConfigField.string("x").visibleWhen("p", "a")));
        refused(() -> ConfigSchema.of(ConfigField.stringList("l"), ConfigField.string("x").visibleWhen("l", "a")));
        // Referencing a field declared later builds, so references are resolved against the whole
        // schema rather than in declaration order.
        ConfigSchema.of(ConfigField.string("x").visibleWhen("n", 2), ConfigField.integer("n"));
    }
}
