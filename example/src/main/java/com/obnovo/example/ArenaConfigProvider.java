/*
 * The example plugin's provider: it exposes the plugin's config section through SectionMapper,
 * with the kits stored as a keyed section. The revision counts the writes, so a change based on
 * an older read is answered with a conflict.
 */
package com.obnovo.example;

import com.obnovo.api.ApplyContext;
import com.obnovo.api.ApplyResult;
import com.obnovo.api.ConfigProvider;
import com.obnovo.api.ConfigSnapshot;
import com.obnovo.api.ConfigValues;
import com.obnovo.api.ValidationResult;
import com.obnovo.api.bukkit.SectionMapper;
import com.obnovo.api.schema.ConfigField;
import com.obnovo.api.schema.ConfigSchema;

import org.bukkit.configuration.ConfigurationSection;

/** Describes, reads, validates and writes the arena settings. */
final class ArenaConfigProvider implements ConfigProvider {

    private static final ConfigSchema SCHEMA = ConfigSchema.of(
            ConfigField.string("motd").label("Message of the day").maxLength(60),
            ConfigField.integer("max-players").range(1, 200).restartRequired(),
            ConfigField.bool("pvp").label("PvP"),
            ConfigField.objectList("kits").itemKey("id").fields(
                    ConfigField.string("id"),
                    ConfigField.integer("cost").min(0)));

    private static final SectionMapper MAPPER = SectionMapper.builder(SCHEMA).keyedSection("kits").build();

    private final ConfigurationSection section;
    private int revision = 1;

    ArenaConfigProvider(ConfigurationSection section) {
        this.section = section;
    }

    @Override
    public ConfigSchema describe() {
        return SCHEMA;
    }

    @Override
    public synchronized ConfigSnapshot read() {
        return ConfigSnapshot.of(MAPPER.read(section), "r" + revision);
    }

    @Override
    public ValidationResult validate(ConfigValues proposed) {
        return MAPPER.validate(proposed);
    }

    @Override
    public ApplyResult apply(ApplyContext ctx) throws Exception {
        // The section belongs to the server thread, so the check and the write run there together.
        return ctx.callSync(() -> {
            synchronized (this) {
                String current = "r" + revision;
                if (!current.equals(ctx.baseRevision())) {
                    return ApplyResult.conflict(current);
                }
                MAPPER.write(ctx.proposed(), section);
                revision++;
                return ctx.requiresRestart()
                        ? ApplyResult.savedRestartRequired("r" + revision, "Saved; the player limit changes after a restart")
                        : ApplyResult.applied("r" + revision, "Saved");
            }
        });
    }
}
