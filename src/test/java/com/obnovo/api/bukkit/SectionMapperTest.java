/*
 * The rules SectionMapper rests on, against the in-memory Bukkit configuration: mistyped and big
 * stored values, keyed sections, what a write keeps, and the configuration's path separator.
 */
package com.obnovo.api.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnovo.api.ConfigValues;
import com.obnovo.api.ValidationIssue;
import com.obnovo.api.schema.ConfigField;
import com.obnovo.api.schema.ConfigSchema;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.junit.jupiter.api.Test;

class SectionMapperTest {

    private static final ConfigSchema SCHEMA = ConfigSchema.of(
            ConfigField.string("motd").optional(),
            ConfigField.integer("slots").optional(),
            ConfigField.decimal("rate").optional(),
            ConfigField.stringList("tags").optional(),
            ConfigField.object("db").fields(ConfigField.string("host").optional()),
            ConfigField.objectList("kits").itemKey("id").fields(
                    ConfigField.string("id"), ConfigField.integer("cost").optional()));

    private static final SectionMapper KEYED = SectionMapper.builder(SCHEMA).keyedSection("kits").build();

    private static MemoryConfiguration config(Object... pathsAndValues) {
        MemoryConfiguration config = new MemoryConfiguration();
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        return config;
    }

    private static Map<String, Object> kit(String id, long cost) {
        return Map.of("id", id, "cost", cost);
    }

    @Test
    void readsLooseShapesAndRefusesOthers() {
        ConfigValues values = KEYED.read(config("motd", 5, "slots", 3.0, "rate", 2, "tags", List.of("a", true, 7)));
        assertEquals("5", values.get("motd"));
        assertEquals(3L, values.get("slots"));
        assertEquals(2.0, values.get("rate"));
        assertEquals(List.of("a", "true", "7"), values.get("tags"));
        assertEquals(3.5, KEYED.read(config("slots", 3.5)).get("slots"));
        assertEquals(List.of(), KEYED.read(config()).get("kits"));

        assertThrows(IllegalStateException.class, () -> KEYED.read(config("motd.inner", "x")));
        assertThrows(IllegalStateException.class, () -> KEYED.read(config("tags", List.of(List.of("a")))));
        assertThrows(IllegalStateException.class, () -> KEYED.read(config("db", "scalar")));
        assertThrows(IllegalStateException.class, () -> KEYED.read(config("kits.a", 5)));
        assertThrows(IllegalStateException.class, () -> KEYED.read(config("rate", Double.POSITIVE_INFINITY)));
        IllegalStateException binary = assertThrows(IllegalStateException.class,
                () -> KEYED.read(config("motd", new byte[] {1})));
        assertTrue(binary.getMessage().contains("binary"));
        IllegalStateException hint = assertThrows(IllegalStateException.class,
                () -> SectionMapper.of(SCHEMA).read(config("kits.a.cost", 1)));
        assertTrue(hint.getMessage().contains("keyedSection(\"kits\")"));
        assertThrows(IllegalArgumentException.class, () -> SectionMapper.builder(SCHEMA).keyedSection("tags"));
        assertThrows(IllegalArgumentException.class, () -> SectionMapper.builder(SCHEMA).keyedSection("db..host"));
    }

    @Test
    void readsAndWritesBigNumbers() {
        assertEquals(Long.MAX_VALUE, KEYED.read(config("slots", BigInteger.valueOf(Long.MAX_VALUE))).get("slots"));
        assertThrows(IllegalStateException.class,
                () -> KEYED.read(config("slots", BigInteger.ONE.shiftLeft(63))));
        assertEquals(1.0E16, KEYED.read(config("slots", 1.0E16)).get("slots"));

        MemoryConfiguration config = config();
        KEYED.write(ConfigValues.of(Map.of("slots", 3_000_000_000L, "rate", 5L)), config);
        assertEquals(3_000_000_000L, config.get("slots", null));
        KEYED.write(ConfigValues.of(Map.of("slots", 5L)), config);
        assertEquals(5, config.get("slots", null));
    }

    @Test
    void writesKeyedSectionsAndRefusesBadItemKeys() {
        MemoryConfiguration config = config("kits.b.cost", 2, "kits.b.note", "kept", "kits.gone.cost", 1);
        config.setComments("kits", List.of(" Kits"));
        KEYED.write(ConfigValues.of(Map.of("kits", List.of(kit("a", 1), kit("b", 3)))), config);
        ConfigurationSection kits = (ConfigurationSection) config.get("kits", null);
        assertEquals(List.of("a", "b"), List.copyOf(kits.getKeys(false)));
        assertEquals("kept", config.get("kits.b.note", null));
        assertEquals(3, config.get("kits.b.cost", null));
        assertEquals(List.of(" Kits"), config.getComments("kits"));
        assertEquals(List.of(kit("a", 1), kit("b", 3)), KEYED.read(config).getObjectList("kits").stream()
                .map(ConfigValues::asMap).toList());

        for (Object badKeys : List.of(List.of(Map.of("id", 5)), List.of(kit("a", 1), kit("a", 2)), List.of(kit("a.b", 1)))) {
            assertThrows(IllegalArgumentException.class,
                    () -> KEYED.write(ConfigValues.of(Map.of("kits", badKeys)), config));
        }
        assertEquals(List.of("a", "b"), List.copyOf(kits.getKeys(false)));

        // A list still stored in list form survives a refused write.
        List<Map<String, Object>> listForm = List.of(Map.of("id", "a", "cost", 1));
        MemoryConfiguration old = config("kits", listForm);
        assertThrows(IllegalArgumentException.class,
                () -> KEYED.write(ConfigValues.of(Map.of("kits", List.of(kit("a", 1), kit("a", 2)))), old));
        assertEquals(listForm, old.get("kits", null));
        KEYED.write(ConfigValues.of(Map.of("kits", List.of(kit("a", 2)))), old);
        assertEquals(2, old.get("kits.a.cost", null));
    }

    @Test
    void keepsCommentsUnknownKeysAndUnchangedValues() {
        MemoryConfiguration config = config("motd", "Hi", "slots", 3.0, "extra", true, "db.port", 1);
        config.setComments("motd", List.of(" Greeting"));
        config.setInlineComments("slots", List.of(" players"));
        KEYED.write(KEYED.read(config).with("motd", "Bye").with("db.host", "h"), config);
        assertEquals("Bye", config.get("motd", null));
        assertEquals(List.of(" Greeting"), config.getComments("motd"));
        assertInstanceOf(Double.class, config.get("slots", null));
        assertEquals(List.of(" players"), config.getInlineComments("slots"));
        assertEquals(true, config.get("extra", null));
        assertEquals(1, config.get("db.port", null));
        assertEquals("h", config.get("db.host", null));

        KEYED.write(KEYED.read(config).with("motd", null), config);
        assertEquals("", config.get("motd", null));
        assertNull(KEYED.read(config).get("motd"));
    }

    @Test
    void listItemsKeepUnknownKeysByTheirItemKey() {
        MemoryConfiguration config = config("kits", List.of(Map.of("id", "a", "note", "kept"), Map.of("id", "b")));
        SectionMapper mapper = SectionMapper.of(SCHEMA);
        mapper.write(ConfigValues.of(Map.of("kits", List.of(kit("b", 2), kit("a", 1)))), config);
        assertEquals(List.of(Map.of("id", "b", "cost", 2), Map.of("id", "a", "note", "kept", "cost", 1)),
                config.get("kits", null));
    }

    @Test
    void followsTheConfigurationsPathSeparator() {
        MemoryConfiguration config = new MemoryConfiguration();
        config.options().pathSeparator('/');
        config.set("kits/a.b/cost", 4);
        assertEquals("a.b", KEYED.read(config).get("kits[0].id"));
        KEYED.write(ConfigValues.of(Map.of("kits", List.of(kit("c.d", 1)))), config);
        assertEquals(1, config.get("kits/c.d/cost", null));
        assertThrows(IllegalArgumentException.class,
                () -> KEYED.write(ConfigValues.of(Map.of("kits", List.of(kit("c/d", 1)))), config));

        MemoryConfiguration dashed = new MemoryConfiguration();
        dashed.options().pathSeparator('-');
        SectionMapper withDash = SectionMapper.of(ConfigSchema.of(ConfigField.integer("max-players")));
        assertThrows(IllegalArgumentException.class, () -> withDash.read(dashed));
    }

    @Test
    void validationReportsEveryProblem() {
        ConfigValues values = ConfigValues.of(Map.of("motd", "a\u001Bb", "tags", List.of("ok", "\u0000"),
                "db", Map.of("host", "\u007F"), "kits", List.of(kit("x.y", 1))));
        assertEquals(List.of("motd", "tags[1]", "db.host", "kits[0].id"),
                KEYED.validate(values).issues().stream().map(ValidationIssue::path).toList());
        assertTrue(SectionMapper.of(SCHEMA).validate(values.without("motd").without("tags").without("db")).isValid());
    }
}
