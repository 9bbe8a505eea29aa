/*
 * Acts as a fallback source that knows no key and answers every typed getter by supplying the
 * caller's default to the inherited getValue. CompositeSource returns it from findSource when none
 * of its own sources knows a key.
 */
package com.vallalor.config.source;

import com.google.gson.JsonElement;
import com.vallalor.config.IConfigSource;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultValueSource extends AbstractConfigSource {

    /**
     * A single shared instance; the private constructor keeps it the only one.
     */
    public static final IConfigSource INSTANCE = new DefaultValueSource();
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultValueSource.class);

    private DefaultValueSource() {
    }

    @NotNull
    @Contract(pure = true)
    @Override
    public String getName() {
        return "DefaultValue";
    }

    @Override
    protected boolean isExactKeyKnown(@NotNull final String exactKey) {
        LOGGER.trace("Checking if '{}' knows the key '{}'", this.getName(), exactKey);

        // Reports every key as unknown, since this source holds no values of its own.
        return false;
    }

    @SuppressWarnings("all")
    @Override
    public boolean getBool(@NotNull final String key,
                           final Map<String, Object> params,
                           final boolean defaultValue) {
        // The primitive default is boxed by the supplier and the generic result is unboxed back,
        // with the type witness fixing the value type. The same pattern is used by the double,
        // int, long, String and JsonElement getters.
        return this.<Boolean>getValue(key, params, () -> defaultValue);
    }

    @SuppressWarnings("all")
    @Override
    public double getDouble(@NotNull final String key,
                            final Map<String, Object> params,
                            final double defaultValue) {
        return this.<Double>getValue(key, params, () -> defaultValue);
    }

    @SuppressWarnings("all")
    @Override
    public int getInt(@NotNull final String key,
                      final Map<String, Object> params,
                      final int defaultValue) {
        return this.<Integer>getValue(key, params, () -> defaultValue);
    }

    @SuppressWarnings("all")
    @Override
    public long getLong(@NotNull final String key,
                        final Map<String, Object> params,
                        final long defaultValue) {
        return this.<Long>getValue(key, params, () -> defaultValue);
    }

    @NotNull
    @SuppressWarnings("all")
    @Override
    public String getString(@NotNull final String key,
                            @Nullable final Map<String, Object> params,
                            @NotNull final String defaultValue) {
        return this.<String>getValue(key, params, () -> defaultValue);
    }

    @NotNull
    @SuppressWarnings("all")
    @Override
    public JsonElement getJson(@NotNull final String key,
                               @Nullable final Map<String, Object> params,
                               @NotNull final JsonElement defaultValue) {
        return this.<JsonElement>getValue(key, params, () -> defaultValue);
    }

    @NotNull
    @SuppressWarnings("all")
    @Override
    public Map<String, JsonElement> getAllValues(final Map<String, Object> params) {
        // The supplier yields a new empty map, because this source holds no values of its own.
        return this.getAllValues(params, HashMap::new);
    }
}
