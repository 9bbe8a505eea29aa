/*
 * Keeps configuration in a HashMap from key to JsonElement, which callers fill through the
 * constructors, withValue or withAll. isExactKeyKnown is a plain map membership check. getJson
 * reads the formatted key and uses the caller's default when it is absent, and getAllValues hands
 * the inherited logic a copy of the map.
 */
package com.vallalor.config.source;

import com.google.gson.JsonElement;
import com.vallalor.config.value.converter.JsonConverter;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemorySource extends AbstractConfigSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(InMemorySource.class);

    /**
     * Owned by this source. Initial maps are copied in entry by entry, so later changes to the
     * caller's map are not seen here.
     */
    private final Map<String, JsonElement> values = new HashMap<>();

    @NotNull
    private final String name;

    public InMemorySource(@NotNull final String sourceName) {
        this(sourceName, new HashMap<>());
    }

    public InMemorySource(@NotNull final String sourceName, @Nullable final Map<String, JsonElement> initialElements) {
        this.name = sourceName;

        if (initialElements != null) {
            this.values.putAll(initialElements);
        }
    }

    public boolean isEmpty() {
        return this.values.isEmpty();
    }

    @NotNull
    public InMemorySource withValue(@NotNull final String key, @Nullable final Object value) {
        // A null value removes the key instead of storing a JSON null. A non-null value is
        // converted to JSON once, when it is stored, and the raw value is written to the info log.
        if (value == null) {
            LOGGER.info("Removing the key '{}' from the '{}' Source", key, this.name);
            this.values.remove(key);
        } else {
            LOGGER.info("Adding the config '{} -> {}' to the '{}' Source", key, value, this.name);
            this.values.put(key, JsonConverter.INSTANCE.convert(value));
        }

        return this;
    }

    @NotNull
    public InMemorySource withAll(@Nullable final Map<String, ?> values) {
        if (values != null) {
            // Each entry goes through withValue, so entries with null values remove their keys.
            values.forEach(this::withValue);
        }

        return this;
    }

    @NotNull
    @Contract(pure = true)
    @Override
    public String getName() {
        return this.name;
    }

    @Override
    protected boolean isExactKeyKnown(@NotNull final String exactKey) {
        LOGGER.trace("Checking if '{}' knows the key '{}'", this.name, exactKey);

        return this.values.containsKey(exactKey);
    }

    @NotNull
    @Override
    public JsonElement getJson(@NotNull final String key,
                               @Nullable final Map<String, Object> params,
                               @NotNull final JsonElement defaultValue) {
        String formattedKey = this.formatKey(key);
        // The map is read under formatKey(key) rather than the raw key, and that same formatted
        // key is passed to the inherited getValue.
        return this.getValue(formattedKey, params, () -> this.values.getOrDefault(formattedKey, defaultValue));
    }

    @SuppressWarnings("all")
    @NotNull
    @Override
    public Map<String, JsonElement> getAllValues(@Nullable final Map<String, Object> params) {
        // Supplies a copy so the result does not share this source's backing map.
        return this.getAllValues(params, () -> new HashMap<>(values));
    }
}
