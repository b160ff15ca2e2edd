/*
 * One test for each job a plugin does with the API, through the API as a plugin calls it, with
 * the Bukkit and bridge stand-ins where the job needs the server or the bridge.
 */
package com.obnovo.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnovo.api.bukkit.SectionMapper;
import com.obnovo.api.schema.ApplyMode;
import com.obnovo.api.schema.ConfigField;
import com.obnovo.api.schema.ConfigSchema;
import com.obnovo.api.schema.FieldType;
import com.obnovo.bridge.ObnoVoBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class JobsTest {

    private static final Plugin PLUGIN = () -> "Survival";

    private static final ConfigSchema SCHEMA = ConfigSchema.of(
            ConfigField.string("motd"),
            ConfigField.integer("slots").range(1, 100).restartRequired());

    /** A provider over fixed values that records what the bridge hands to apply. */
    private static final class RecordingProvider implements ConfigProvider {
        final List<ApplyContext> contexts = new ArrayList<>();

        @Override
        public ConfigSchema describe() {
            return SCHEMA;
        }

        @Override
        public ConfigSnapshot read() {
            return ConfigSnapshot.of(ConfigValues.of(Map.of("motd", "Hi", "slots", 10)), "r1");
        }

        @Override
        public ValidationResult validate(ConfigValues proposed) {
            return proposed.getInt("slots", 1) > 100 ? ValidationResult.error("slots", "Too many") : ValidationResult.ok();
        }

        @Override
        public ApplyResult apply(ApplyContext ctx) throws Exception {
            contexts.add(ctx);
            return ctx.callSync(() -> ctx.requiresRestart()
                    ? ApplyResult.savedRestartRequired("r2", "restart")
                    : ApplyResult.applied("r2"));
        }
    }

    @Test
    void findsTheBridgeOnlyWhileItIsRegistered() {
        assertTrue(ObnoVoApi.find().isEmpty());
        assertThrows(IllegalStateException.class, ObnoVoApi::get);
        ObnoVoBridge bridge = ObnoVoBridge.start();
        try {
            assertSame(bridge, ObnoVoApi.find().orElseThrow());
            assertSame(bridge, ObnoVoApi.get());
        } finally {
            bridge.stop();
        }
    }

    @Test
    void registersAConfigUnderItsPlugin() {
        ObnoVoBridge bridge = ObnoVoBridge.start();
        try {
            ObnoVoApi api = ObnoVoApi.get();
            ConfigResource resource = ConfigResource.builder("survival")
                    .description("Main game settings")
                    .callbackThread(CallbackThread.MAIN)
                    .provider(new RecordingProvider())
                    .build();
            ResourceRegistration registration = api.register(PLUGIN, resource);
            assertEquals("survival", resource.displayName());
            assertEquals(List.of(registration), api.registrations(PLUGIN));
            assertEquals(ObnoVoApi.API_VERSION, api.apiVersion());
            assertEquals(ConnectionState.DISCONNECTED, api.connectionState());
            api.unregisterAll(PLUGIN);
            assertEquals(List.of(), api.registrations(PLUGIN));
        } finally {
            bridge.stop();
        }
    }

    @Test
    void buildsReadsAndChangesAValueTree() {
        ConfigValues values = ConfigValues.builder()
                .put("database.host", "db1")
                .put("database.port", 5432)
                .put("shops", List.of(Map.of("slot", 1), Map.of("slot", 2)))
                .build();
        assertEquals("db1", values.getString("database.host"));
        assertEquals(5432L, values.get("database.port"));
        assertEquals(2, values.getInt("shops[1].slot"));
        assertEquals(7.5, values.getDouble("missing", 7.5));
        ConfigValues changed = values.with("shops[0].slot", 9).without("database.host");
        assertEquals(9, changed.getObjectList("shops").getFirst().getInt("slot"));
        assertFalse(changed.contains("database.host"));
        assertEquals(ConfigValues.of(Map.of("port", 5432)), changed.getObject("database"));
        assertEquals(1L, values.get("shops[0].slot"));
    }

    @Test
    void buildsAndSplitsPaths() {
        String path = ConfigPath.child(ConfigPath.index(ConfigPath.child("", "shops"), 2), "slot");
        assertEquals("shops[2].slot", path);
        assertEquals(List.of("shops", 2, "slot"), ConfigPath.parse(path));
        assertTrue(ConfigPath.isValidKey("guild-prefix_2"));
        assertFalse(ConfigPath.isValidKey("a.b"));
    }

    @Test
    void declaresASchema() {
        ConfigSchema schema = ConfigSchema.builder()
                .field(ConfigField.bool("enabled"))
                .field(ConfigField.objectList("shops").itemKey("id").fields(
                        ConfigField.string("id"),
                        ConfigField.enumeration("kind").choice("buy").choice("sell").visibleWhen("id", "main"),
                        ConfigField.material("icon").blocksOnly()))
                .build();
        assertEquals(5, schema.fieldCount());
        assertEquals(FieldType.ENUM, schema.fieldAt("shops[0].kind").orElseThrow().type());
        assertTrue(schema.fieldAt("shops.kind").isEmpty());
        assertEquals("Enabled", schema.field("enabled").orElseThrow().label());
        assertEquals(ApplyMode.RESTART, SCHEMA.fieldAt("slots").orElseThrow().applyMode());
    }

    @Test
    void offersAChangeThroughTheBridge() throws Exception {
        ObnoVoBridge bridge = ObnoVoBridge.start();
        try {
            RecordingProvider provider = new RecordingProvider();
            ConfigResource resource = ConfigResource.builder("survival").provider(provider).build();
            ObnoVoApi.get().register(PLUGIN, resource);
            Actor actor = new Actor("u1", "Admin");
            ConfigValues proposed = provider.read().values().with("slots", 20);

            ApplyResult result = bridge.request(resource.id(), proposed, actor, "r1");
            assertEquals(ApplyStatus.SAVED_RESTART_REQUIRED, result.status());
            ApplyContext ctx = provider.contexts.getFirst();
            assertEquals(List.of(new FieldChange("slots", ChangeKind.MODIFIED)), ctx.changes());
            assertEquals(proposed, ctx.proposed());
            assertEquals("r1", ctx.baseRevision());

            ApplyResult rejected = bridge.request(resource.id(), proposed.with("slots", 500), actor, "r1");
            assertEquals(ApplyStatus.REJECTED, rejected.status());
            assertEquals(List.of(new ValidationIssue("slots", "Too many")), rejected.issues());
            assertEquals(1, provider.contexts.size());
        } finally {
            bridge.stop();
        }
    }

    @Test
    void mapsAConfigSection() {
        MemoryConfiguration config = new MemoryConfiguration();
        config.set("motd", "Hi");
        config.set("slots", 10);
        SectionMapper mapper = SectionMapper.of(SCHEMA);
        ConfigValues values = mapper.read(config);
        assertEquals(ConfigValues.of(Map.of("motd", "Hi", "slots", 10)), values);
        mapper.write(values.with("motd", "Bye").with("slots", null), config);
        assertEquals("Bye", config.get("motd", null));
        assertNull(config.get("slots", null));
        assertFalse(mapper.validate(values.with("motd", "\u0007")).isValid());
    }
}
