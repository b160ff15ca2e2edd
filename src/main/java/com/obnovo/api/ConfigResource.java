/*
 * Immutable description of one config exposed to the panel: its id, display text, provider and
 * callback thread. The nested Builder collects values, and its setters only reject null. The
 * private constructor reads the Builder's fields directly and does the real checks when build()
 * runs, so invalid text surfaces as IllegalArgumentException at build time.
 */
package com.obnovo.api;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A config in the web panel. Built with a fluent builder, usually in one chain with
 * {@link ObnoVoApi#register(org.bukkit.plugin.Plugin, ConfigResource)}.
 *
 * <pre>{@code
 * ConfigResource.builder("survival")
 *         .displayName("Survival")
 *         .description("Main game settings")
 *         .callbackThread(CallbackThread.MAIN) // only if the provider is simple
 *         .provider(new SurvivalConfigProvider(this))
 *         .build();
 * }</pre>
 *
 * <p><strong>Thread for provider callbacks:</strong> the bridge calls the provider by default
 * on worker threads ({@link CallbackThread#WORKER}). Set {@link CallbackThread#MAIN} to have the
 * calls run on the server thread.
 */
public final class ConfigResource {

    /**
     * Limits enforced by requireText at build time; lengths count Java chars, that is UTF-16
     * units.
     */
    private static final int MAX_DISPLAY_NAME = 80;
    private static final int MAX_DESCRIPTION = 500;

    private final ResourceId id;
    private final String displayName;
    private final @Nullable String description;
    private final ConfigProvider provider;
    private final CallbackThread callbackThread;

    private ConfigResource(Builder builder) {
        // Already non-null, because the Builder constructor checks it.
        this.id = builder.id;
        // An unset display name falls back to id.name(), and the result is checked either way, so
        // a name that is all blanks or longer than 80 characters throws.
        this.displayName = requireText(builder.displayName == null ? builder.id.name() : builder.displayName,
                "displayName", MAX_DISPLAY_NAME);
        // null means no description and skips the checks; an explicit blank description throws
        // instead of being treated as absent.
        this.description = builder.description == null ? null
                : requireText(builder.description, "description", MAX_DESCRIPTION);
        // The provider has no default, so build() without a provider(...) call throws
        // NullPointerException here.
        this.provider = Objects.requireNonNull(builder.provider, "provider");
        // Never null: the field starts as WORKER and its setter rejects null.
        this.callbackThread = builder.callbackThread;
    }

    /**
     * Starts building a resource.
     *
     * @param id the id for {@link ResourceId#parse(String)}
     * @return the builder
     */
    public static Builder builder(String id) {
        // ResourceId.parse runs first, so an invalid id fails here, before any other builder call.
        return new Builder(ResourceId.parse(id));
    }

    /**
     * Starts building a resource.
     *
     * @param id the resource id
     * @return the builder
     */
    public static Builder builder(ResourceId id) {
        return new Builder(id);
    }

    /** The resource id. */
    public ResourceId id() {
        return id;
    }

    /** The name shown in the panel; defaults to the name of the resource id. */
    public String displayName() {
        return displayName;
    }

    /** The description shown in the panel, or {@code null}. */
    public @Nullable String description() {
        return description;
    }

    /** The provider that exposes this config. */
    public ConfigProvider provider() {
        return provider;
    }

    /** On which thread the provider callbacks run. */
    public CallbackThread callbackThread() {
        return callbackThread;
    }

    @Override
    public String toString() {
        return "ConfigResource[" + id + "]";
    }

    /**
     * Blank means empty or whitespace only, so "   " throws; the value is returned unchanged, not
     * trimmed.
     */
    private static String requireText(String value, String name, int maxLength) {
        if (value.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        if (value.length() > maxLength) {
            throw new IllegalArgumentException(name + " must be at most " + maxLength + " characters");
        }
        return value;
    }

    /** Builder for {@link ConfigResource}; methods return the builder for chaining, build with {@link #build()}. */
    public static final class Builder {

        /**
         * Mutable state that the ConfigResource constructor reads directly; id is fixed, and the
         * other fields stay null until set, except callbackThread.
         */
        private final ResourceId id;
        private @Nullable String displayName;
        private @Nullable String description;
        private @Nullable ConfigProvider provider;
        private CallbackThread callbackThread = CallbackThread.WORKER;

        private Builder(ResourceId id) {
            this.id = Objects.requireNonNull(id, "id");
        }

        /**
         * The display name in the panel (max. 80 characters); defaults to the name of the
         * resource id.
         *
         * @param displayName the name
         * @return this builder
         */
        public Builder displayName(String displayName) {
            // Only null is refused here; blankness and length are checked in build(), so
            // displayName(" ") is accepted now and fails later.
            this.displayName = Objects.requireNonNull(displayName, "displayName");
            return this;
        }

        /**
         * A short description in the panel (max. 500 characters); optional.
         *
         * @param description the description, or {@code null} to remove it
         * @return this builder
         */
        public Builder description(@Nullable String description) {
            // Null is allowed and resets to no description; a later call overwrites an earlier
            // one.
            this.description = description;
            return this;
        }

        /**
         * The provider that exposes the config.
         *
         * @param provider the provider
         * @return this builder
         */
        public Builder provider(ConfigProvider provider) {
            this.provider = Objects.requireNonNull(provider, "provider");
            return this;
        }

        /**
         * The thread for provider callbacks; the default is {@link CallbackThread#WORKER}.
         *
         * @param callbackThread the thread
         * @return this builder
         */
        public Builder callbackThread(CallbackThread callbackThread) {
            this.callbackThread = Objects.requireNonNull(callbackThread, "callbackThread");
            return this;
        }

        /**
         * Builds the resource.
         *
         * @return the resource
         */
        public ConfigResource build() {
            // Each call builds a new resource from the current builder state, so one builder can
            // produce several resources that share the same provider instance.
            return new ConfigResource(this);
        }
    }
}
