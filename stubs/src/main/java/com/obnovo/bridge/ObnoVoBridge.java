/*
 * Stand-in for the ObnoVo bridge plugin, the host program that implements ObnoVoApi and is not
 * rebuilt here. It registers itself as a Bukkit service, keeps each plugin's registrations and
 * makes the panel's change request as the bridge would: read, validate, then apply with an
 * ApplyContext. No panel is connected, and work for the server thread runs on the calling thread.
 */
package com.obnovo.bridge;

import com.obnovo.api.Actor;
import com.obnovo.api.ApplyContext;
import com.obnovo.api.ApplyResult;
import com.obnovo.api.ChangeKind;
import com.obnovo.api.ConfigPath;
import com.obnovo.api.ConfigProvider;
import com.obnovo.api.ConfigResource;
import com.obnovo.api.ConfigSnapshot;
import com.obnovo.api.ConfigValues;
import com.obnovo.api.ConnectionState;
import com.obnovo.api.FieldChange;
import com.obnovo.api.ObnoVoApi;
import com.obnovo.api.ResourceId;
import com.obnovo.api.ResourceRegistration;
import com.obnovo.api.ValidationResult;
import com.obnovo.api.schema.ApplyMode;
import com.obnovo.api.schema.ConfigSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/** The bridge's side of the API. */
public final class ObnoVoBridge implements ObnoVoApi {

    /** The bridge as a plugin, under which its service is registered. */
    private final Plugin self = () -> PLUGIN_NAME;

    private final Map<Plugin, List<ResourceRegistration>> registrations = new LinkedHashMap<>();

    private ObnoVoBridge() {
    }

    /**
     * Enables the bridge: registers it with the services manager, so {@link ObnoVoApi#find()}
     * finds it.
     *
     * @return the running bridge
     */
    public static ObnoVoBridge start() {
        ObnoVoBridge bridge = new ObnoVoBridge();
        Bukkit.getServicesManager().register(ObnoVoApi.class, bridge, bridge.self);
        return bridge;
    }

    /** Disables the bridge: drops its service and every registration. */
    public synchronized void stop() {
        Bukkit.getServicesManager().unregisterAll(self);
        registrations.clear();
    }

    @Override
    public int apiVersion() {
        return API_VERSION;
    }

    @Override
    public String bridgeVersion() {
        return "stand-in";
    }

    @Override
    public synchronized ResourceRegistration register(Plugin plugin, ConfigResource resource) {
        // The panel addresses a resource by its id alone, so one id can be registered only once.
        if (registrationOf(resource.id()) != null) {
            throw new IllegalStateException("A resource with the id '" + resource.id() + "' is already registered");
        }
        ResourceRegistration registration = new ResourceRegistration(plugin, resource);
        registrations.computeIfAbsent(plugin, key -> new ArrayList<>()).add(registration);
        return registration;
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        registrations.remove(plugin);
    }

    @Override
    public synchronized List<ResourceRegistration> registrations(Plugin plugin) {
        return List.copyOf(registrations.getOrDefault(plugin, List.of()));
    }

    @Override
    public ConnectionState connectionState() {
        return ConnectionState.DISCONNECTED;
    }

    /**
     * Offers a change to a registered resource, as the panel asks for it.
     *
     * @param id the resource
     * @param proposed the complete proposed values
     * @param actor the user behind the change
     * @param baseRevision the revision the change was based on
     * @return the provider's result, or a rejection when validation fails
     * @throws Exception whatever the provider throws
     */
    public ApplyResult request(ResourceId id, ConfigValues proposed, Actor actor, String baseRevision)
            throws Exception {
        ResourceRegistration registration;
        synchronized (this) {
            registration = registrationOf(id);
        }
        if (registration == null) {
            throw new IllegalArgumentException("No resource '" + id + "' is registered");
        }
        ConfigProvider provider = registration.resource().provider();
        ConfigSnapshot current = provider.read();
        ValidationResult validation = provider.validate(proposed);
        if (!validation.isValid()) {
            return ApplyResult.rejected(validation);
        }
        List<FieldChange> changes = new ArrayList<>();
        diff(current.values().asMap(), proposed.asMap(), "", changes);
        ConfigSchema schema = provider.describe();
        boolean restart = changes.stream().anyMatch(change -> schema.fieldAt(change.path())
                .filter(field -> field.applyMode() == ApplyMode.RESTART).isPresent());
        return provider.apply(new Context(id, UUID.randomUUID().toString(), baseRevision, proposed,
                current.values(), List.copyOf(changes), restart, actor));
    }

    private @Nullable ResourceRegistration registrationOf(ResourceId id) {
        for (List<ResourceRegistration> list : registrations.values()) {
            for (ResourceRegistration registration : list) {
                if (registration.resource().id().equals(id)) {
                    return registration;
                }
            }
        }
        return null;
    }

    /**
     * Lists the keys that differ between two objects, descending into objects both sides hold;
     * any other differing value, lists included, is one modified field.
     */
    @SuppressWarnings("unchecked")
    private static void diff(Map<String, ?> current, Map<String, ?> proposed, String path, List<FieldChange> changes) {
        for (Map.Entry<String, ?> entry : current.entrySet()) {
            String child = ConfigPath.child(path, entry.getKey());
            if (!proposed.containsKey(entry.getKey())) {
                changes.add(new FieldChange(child, ChangeKind.REMOVED));
            } else if (entry.getValue() instanceof Map<?, ?> before
                    && proposed.get(entry.getKey()) instanceof Map<?, ?> after) {
                // Objects in a value tree are always keyed by strings.
                diff((Map<String, ?>) before, (Map<String, ?>) after, child, changes);
            } else if (!Objects.equals(entry.getValue(), proposed.get(entry.getKey()))) {
                changes.add(new FieldChange(child, ChangeKind.MODIFIED));
            }
        }
        for (String key : proposed.keySet()) {
            if (!current.containsKey(key)) {
                changes.add(new FieldChange(ConfigPath.child(path, key), ChangeKind.ADDED));
            }
        }
    }

    /** The request as handed to the provider. */
    private record Context(ResourceId resourceId, String operationId, String baseRevision, ConfigValues proposed,
                           ConfigValues current, List<FieldChange> changes, boolean requiresRestart, Actor actor)
            implements ApplyContext {

        @Override
        public <T> T callSync(Callable<T> task) throws Exception {
            // No server thread exists here, so the caller's thread stands in for it.
            return task.call();
        }
    }
}
