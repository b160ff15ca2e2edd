/*
 * The start of the example: a plugin author's part. main starts the bridge stand-in, then the
 * plugin registers its config through ObnoVoApi.find(), and a change and an invalid change are
 * offered as the panel would offer them. Each result and the section afterwards are printed.
 */
package com.obnovo.example;

import com.obnovo.api.Actor;
import com.obnovo.api.ApplyResult;
import com.obnovo.api.ConfigResource;
import com.obnovo.api.ConfigSnapshot;
import com.obnovo.api.ConfigValues;
import com.obnovo.api.ObnoVoApi;
import com.obnovo.api.ResourceRegistration;
import com.obnovo.bridge.ObnoVoBridge;

import java.util.List;

import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.plugin.Plugin;

/** An example plugin that shows its arena settings in the panel. */
public final class ExamplePlugin implements Plugin {

    private final MemoryConfiguration config = new MemoryConfiguration();

    @Override
    public String getName() {
        return "ArenaExample";
    }

    /** Fills the config as a plugin's config.yml would, comments and a key the panel does not show included. */
    void loadConfig() {
        config.set("motd", "Welcome to the arena");
        config.setComments("motd", List.of(" Shown in the server list"));
        config.set("max-players", 20);
        config.set("pvp", true);
        config.set("kits.starter.cost", 0);
        config.set("kits.warrior.cost", 150);
        config.set("database-password", "kept-out-of-the-panel");
    }

    /**
     * Starts the bridge stand-in and the plugin, then offers the changes.
     *
     * @param args unused
     * @throws Exception if the provider fails
     */
    public static void main(String[] args) throws Exception {
        ObnoVoBridge bridge = ObnoVoBridge.start();
        ExamplePlugin plugin = new ExamplePlugin();
        plugin.loadConfig();
        ArenaConfigProvider provider = new ArenaConfigProvider(plugin.config);
        ConfigResource resource = ConfigResource.builder("arena")
                .displayName("Arena")
                .provider(provider)
                .build();
        ObnoVoApi.find().ifPresent(api -> api.register(plugin, resource));
        for (ResourceRegistration registration : ObnoVoApi.get().registrations(plugin)) {
            System.out.println("Registered " + registration.resource() + " of " + registration.plugin().getName()
                    + " with bridge " + ObnoVoApi.get().bridgeVersion() + " (" + ObnoVoApi.get().connectionState() + ")");
        }

        Actor actor = new Actor("admin", "Admin");
        ConfigSnapshot before = provider.read();
        System.out.println("Read " + before.revision() + ": " + before.values());
        ConfigValues change = before.values()
                .with("max-players", 32)
                .with("kits[1].cost", 200)
                .with("motd", "Season 2 is live");
        print("Change", bridge.request(resource.id(), change, actor, before.revision()));
        ConfigSnapshot after = provider.read();
        ConfigValues invalid = after.values().with("motd", "Bad \u001B[31m colour");
        print("Invalid change", bridge.request(resource.id(), invalid, actor, after.revision()));
        print("Stale change", bridge.request(resource.id(), change, actor, before.revision()));
        System.out.println("Section afterwards: " + plugin.config + ", comments on motd: " + plugin.config.getComments("motd"));
        bridge.stop();
    }

    private static void print(String label, ApplyResult result) {
        System.out.println(label + ": " + result + (result.issues().isEmpty() ? "" : " " + result.issues()));
    }
}
