/*
 * Chains several config sources behind one IConfigSource, so each lookup is answered by the first
 * source, in the order added, that reports the key as known. When no source knows the key, the
 * lookup falls back to DefaultValueSource.INSTANCE, which hands back the caller's default. Sources
 * come from the varargs constructor, from firstCheck followed by thenCheck calls, or from the
 * Builder, which orders them static values, overrides, the LaunchDarkly source, then the app
 * config source. Any OverrideSource added is given this composite as its downstream source.
 * getAllValues merges every source using the same priority, while listener registration and close
 * are fanned out to all sources.
 */
package com.vallalor.config.source;

import com.google.gson.JsonElement;
import com.launchdarkly.sdk.server.interfaces.LDClientInterface;
import com.vallalor.config.IConfigSource;
import com.vallalor.config.listener.IConfigValueChangeListener;
import com.vallalor.config.source.launchdarkly.LaunchDarklySource;
import com.vallalor.config.source.launchdarkly.LaunchDarklySourceBuilder;
import com.vallalor.config.source.override.CustomOverride;
import com.vallalor.config.source.override.OverrideSource;
import com.vallalor.core.config.IAppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("all")
public class CompositeSource extends AbstractConfigSource {

    /**
     * The name for the composite source.  If one isn't set, the value specified by {@link #getName()}
     * will be used.
     */
    @Nullable
    private final String name;

    /**
     * Lookup order: index 0 is consulted first, so a source added earlier shadows later ones for
     * any key both know. Null entries are never stored here.
     */
    private final List<IConfigSource> sources = new ArrayList<>();

    /**
     * Null entries in the varargs are dropped, and the remaining sources keep their argument
     * order. Each OverrideSource is pointed back at this composite before it is added.
     */
    CompositeSource(@Nullable final String name, @Nullable final IConfigSource... sources) {
        this.name = name;
        Arrays.stream(sources)
                .filter(Objects::nonNull)
                .peek(s -> {
                    if (s instanceof OverrideSource) {
                        ((OverrideSource) s).setDownstreamSource(this);
                    }
                })
                .forEach(this.sources::add);
    }

    /**
     * Create an anonymous {@link CompositeSource} starting with the provided {@link IConfigSource}
     *
     * @param source the first {@link IConfigSource} to check for values
     * @return the newly created {@link CompositeSource}
     */
    @NotNull
    public static CompositeSource firstCheck(@Nullable final IConfigSource source) {
        // The name is fixed to "Composite", so composites made this way never fall back to the
        // inherited name in getName.
        return new CompositeSource("Composite", source);
    }

    /**
     * Add a new {@link IConfigSource} that will be checked for values if the previous sources did not contain a value
     *
     * @param source the {@link IConfigSource} to check for values
     * @return the {@link CompositeSource}
     */
    @NotNull
    public CompositeSource thenCheck(@Nullable final IConfigSource source) {
        // Null is ignored. As in the constructor, an OverrideSource gets this composite as its
        // downstream source.
        if (source instanceof OverrideSource) {
            ((OverrideSource) source).setDownstreamSource(this);
        }
        if (source != null) {
            this.sources.add(source);
        }
        return this;
    }

    /**
     * Returns a fresh Builder; Builder.build decides the order, and so the priority, of the
     * sources it supplies.
     */
    public static Builder builder() {
        return new Builder();
    }

    @NotNull
    @Contract(pure = true)
    @Override
    public String getName() {
        // A null name falls back to the inherited name. The Builder leaves the name null when
        // setName never received a non-blank value.
        return Optional.ofNullable(name).orElseGet(super::getName);
    }

    @Override
    protected boolean isExactKeyKnown(@NotNull final String exactKey) {
        // Asks only the first source whose isKnown accepts the key. When none does, the
        // default-value source answers, and it reports every key as unknown.
        return this.sourceFor(exactKey).isKnown(exactKey);
    }

    @Override
    public boolean getBool(@NotNull final String key,
                           final Map<String, Object> params,
                           final boolean defaultValue) {
        // The same routing applies to every typed getter: only the chosen source is asked, with
        // the caller's default passed through. Later sources are not consulted, even if the chosen
        // one ends up returning that default.
        return this.sourceFor(key).getBool(key, params, defaultValue);
    }

    @Override
    public double getDouble(@NotNull final String key,
                            final Map<String, Object> params,
                            final double defaultValue) {
        return this.sourceFor(key).getDouble(key, params, defaultValue);
    }

    @Override
    public int getInt(@NotNull final String key,
                      final Map<String, Object> params,
                      final int defaultValue) {
        return this.sourceFor(key).getInt(key, params, defaultValue);
    }

    @Override
    public long getLong(@NotNull final String key,
                        final Map<String, Object> params,
                        final long defaultValue) {
        return this.sourceFor(key).getLong(key, params, defaultValue);
    }

    @NotNull
    @Override
    public String getString(@NotNull final String key,
                            final Map<String, Object> params,
                            @NotNull final String defaultValue) {
        return this.sourceFor(key).getString(key, params, defaultValue);
    }

    @NotNull
    @Override
    public JsonElement getJson(@NotNull final String key,
                               final Map<String, Object> params,
                               @NotNull final JsonElement defaultValue) {
        return this.sourceFor(key).getJson(key, params, defaultValue);
    }

    @NotNull
    @Override
    public Map<String, JsonElement> getAllValues(final Map<String, Object> params) {
        Map<String, JsonElement> allValues = new HashMap<>();
        // Walks from the lowest-priority source to the highest so that putAll lets earlier sources
        // overwrite later ones. Example: with sources A then B both holding key k, B's value goes
        // in first and A's then replaces it.
        for (int i = sources.size() - 1; i >= 0; i--) {
            Map<String, JsonElement> srcValues = sources.get(i).getAllValues(params);
            // Before a higher-priority source's entries go in, lower-priority entries for the same
            // key are removed, both with and without FEATURE_PREFIX. This keeps the prefixed and
            // unprefixed spellings of a key from surviving side by side out of different sources.
            for (String key : srcValues.keySet()) {
                allValues.remove(key.replace(FEATURE_PREFIX, ""));
                allValues.remove(FEATURE_PREFIX + key);
            }
            allValues.putAll(srcValues);
        }
        return allValues;
    }

    @Override
    public void addValueChangeListener(@NotNull final String key,
                                       @Nullable final Map<String, Object> params,
                                       @NotNull final IConfigValueChangeListener listener) {
        // Registers the same listener with every source, rather than only with the source that
        // currently answers the key.
        this.sources.forEach(source -> source.addValueChangeListener(key, params, listener));
    }

    @Override
    public void close() throws IOException {
        // Closes sources in lookup order; an IOException from one source propagates out of this
        // method at once.
        for (IConfigSource source : this.sources) {
            source.close();
        }
    }

    /**
     * Linear scan in list order, where the first match wins. Never returns null: with no match, or
     * with an empty list, the default-value source is returned, so callers can invoke getters
     * without a null check.
     */
    @NotNull
    private IConfigSource findSource(@NotNull final Predicate<? super IConfigSource> predicate) {
        for (IConfigSource source : this.sources) {
            if (predicate.test(source)) {
                return source;
            }
        }

        return DefaultValueSource.INSTANCE;
    }

    @NotNull
    private IConfigSource sourceFor(@NotNull final String key) {
        return this.findSource(it -> it.isKnown(key));
    }

    /**
     * Collects up to four sources plus the settings for a LaunchDarkly source. build passes them
     * in the fixed order static, override, LaunchDarkly, app config, which is also the lookup
     * priority. Any source left unset stays null and is dropped by the constructor.
     */
    public static class Builder {
        /**
         * The name for the composite source.  If one isn't set, the value specified by
         * {@link CompositeSource#getName()} will be used.
         */
        @Nullable
        private String name = null;

        @Nullable
        private InMemorySource staticSource = null;

        @Nullable
        private OverrideSource overrideSource = null;

        /**
         * Configured by setSdkKey, setLdClient and setPodName. build uses it only when no
         * LaunchDarklySource was supplied through setLdSource.
         */
        private final LaunchDarklySourceBuilder ldSourceBuilder = LaunchDarklySource.builder();

        @Nullable
        private LaunchDarklySource ldSource = null;

        @Nullable
        private AppConfigSource appConfigSource = null;

        public CompositeSource build() {
            // The built LaunchDarkly source is stored in ldSource, so later build calls on this
            // Builder reuse that same instance. If building throws, ldSource stays null and the
            // composite is created without a LaunchDarkly source.
            if (this.ldSource == null) {
                try {
                    this.ldSource = this.ldSourceBuilder.build();
                } catch (Throwable ignored) {
                }
            }
            return new CompositeSource(
                    this.name,
                    this.staticSource,
                    this.overrideSource,
                    this.ldSource,
                    this.appConfigSource
            );
        }

        public Builder setName(@Nullable final String name) {
            // Null or blank names are ignored and keep whatever name was set before; for example,
            // setName("  ") leaves an earlier name in place.
            if (name != null && !name.trim().isEmpty()) {
                this.name = name;
            }

            return this;
        }

        public Builder setStaticValue(@NotNull final String key, @Nullable final Object value) {
            // A null value is skipped rather than removing the key. The in-memory source named
            // StaticValueSource is created on the first non-null value and filled by later calls.
            if (value != null) {
                if (this.staticSource == null) {
                    this.setStaticSource(new InMemorySource("StaticValueSource"));
                }
                this.staticSource.withValue(key, value);
            }

            return this;
        }

        public Builder setStaticValues(@Nullable final Map<String, Object> staticValues) {
            if (staticValues != null) {
                // Each entry goes through setStaticValue, so entries with null values are skipped.
                staticValues.forEach(this::setStaticValue);
            }

            return this;
        }

        public Builder setStaticSource(@Nullable final InMemorySource staticSource) {
            // Replaces any source built up by earlier setStaticValue calls, and later
            // setStaticValue calls add to this one. Passing null lets the next setStaticValue
            // start a fresh source.
            this.staticSource = staticSource;

            return this;
        }

        public Builder setOverride(@Nullable final CustomOverride override) {
            // Follows the same lazy pattern as setStaticValue: the first non-null override creates
            // an OverrideSource, which setOverrideSource can later replace.
            if (override != null) {
                if (this.overrideSource == null) {
                    this.setOverrideSource(new OverrideSource());
                }
                this.overrideSource.addOverride(override);
            }

            return this;
        }

        public Builder setOverrides(@Nullable final Iterable<? extends CustomOverride> overrides) {
            if (overrides != null) {
                overrides.forEach(this::setOverride);
            }

            return this;
        }

        public Builder setOverrideSource(@Nullable final OverrideSource overrideSource) {
            this.overrideSource = overrideSource;

            return this;
        }

        public Builder setSdkKey(@Nullable final String sdkKey) {
            // A null argument leaves the LaunchDarkly builder unchanged. This setter, setLdClient
            // and setPodName have no effect on build once setLdSource has supplied a source.
            if (sdkKey != null) {
                this.ldSourceBuilder.withSdkKey(sdkKey);
            }

            return this;
        }

        public Builder setLdClient(@Nullable final LDClientInterface ldClient) {
            if (ldClient != null) {
                this.ldSourceBuilder.withLdClient(ldClient);
            }

            return this;
        }

        public Builder setPodName(@Nullable final String podName) {
            if (podName != null) {
                this.ldSourceBuilder.withPodName(podName);
            }

            return this;
        }

        public Builder setLdSource(@Nullable final LaunchDarklySource ldSource) {
            this.ldSource = ldSource;

            return this;
        }

        public Builder setAppConfig(@Nullable final IAppConfig appConfig) {
            // Null clears any app config source set before, instead of being skipped as it is in
            // setSdkKey.
            return appConfig == null ?
                    this.setAppConfigSource(null) :
                    this.setAppConfigSource(new AppConfigSource(appConfig));
        }

        public Builder setAppConfigSource(@Nullable final AppConfigSource appConfigSource) {
            this.appConfigSource = appConfigSource;

            return this;
        }
    }

}
