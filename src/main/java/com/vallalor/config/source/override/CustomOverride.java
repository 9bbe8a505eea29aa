package com.vallalor.config.source.override;

import com.google.gson.JsonElement;
import com.vallalor.config.IConfigSource;
import com.vallalor.config.source.AbstractConfigSource;
import com.vallalor.config.source.DefaultValueSource;
import com.vallalor.config.value.converter.BooleanConverter;
import com.vallalor.config.value.converter.JsonConverter;
import com.vallalor.config.value.converter.NumericConverter;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An override for a particular configuration.
 *
 * This override is stored by OverrideSource. OverrideSource will delegate down to it if the key matches.
 */
public abstract class CustomOverride extends AbstractConfigSource {
	private static final Logger LOGGER = LoggerFactory.getLogger(CustomOverride.class);

	/**
	 * Fixed at construction. It is compared by exact equality in isExactKeyKnown and is the only
	 * map key that getAllValues produces.
	 */
	private final String key;
	@NotNull
	private IConfigSource downstream;

	/**
	 * Construct the class for the specific key
	 *
	 * @param key The key to override, this might be a solitary string.
	 */
	public CustomOverride(@NotNull final String key) {
		this.key = key;
		// Starts at DefaultValueSource.INSTANCE so delegation never meets a null downstream, even
		// if setDownstream is never called.
		this.downstream = DefaultValueSource.INSTANCE;
	}

	/**
	 * Sets the downstream config to use if this one doesn't resolve the value
	 *
	 * @param downstream The downstream config
	 */
	public void setDownstream(@NotNull IConfigSource downstream) {
		this.downstream = downstream;
	}

	/**
	 * Gets the downstream config to use if this one doesn't resolve the value
	 *
	 * @return The downstream config
	 */
	@NotNull
	public IConfigSource getDownstream() {
		return downstream;
	}

	/**
	 * Returns the computed override for the matched key.
	 */
	@NotNull
	public abstract Object resolve(@Nullable Map<String, Object> formatValues);

	@NotNull
	public String getKey() {
		return this.key;
	}

	@Override
	public @NotNull String getName() {
		// Shown in the debug lines logged when a lookup falls through to the downstream source.
		return "ConfigOverride-" + key;
	}

	/**
	 * Check to see if an "exact" match for the known key has been determined
	 *
	 * @param exactKey Key to check for
	 * @return {@code true} if the key is known
	 */
	@Override
	protected boolean isExactKeyKnown(@NotNull String exactKey) {
		// Case-sensitive, whole-string match; no other spelling of the key counts as exact here.
		return key.equals(exactKey);
	}

	/**
	 * Get the bool value from the controlled key, delegating down to the downstream config if the key doesn't match
	 *
	 * @param key The key to get the bool value for
	 * @param defaultValue The fallback value
	 * @return The bool value
	 */
	@Override
	public boolean getBool(@NotNull String key, Map<String, Object> formatValues, boolean defaultValue) {
		if (isKnown(key)) {
			// On a matched key defaultValue is not used. resolve is handed to getValue as a
			// supplier under this.key, not under the caller's key.
			return BooleanConverter.INSTANCE.convert(getValue(this.key, formatValues, () -> resolve(formatValues)));
		} else {
			LOGGER.debug("The '{}' source does not know the value for '{}'. Returning downstream value.", getName(), key);
			// Unmatched keys go to the downstream source with the caller's key, format values and
			// default unchanged.
			return downstream.getBool(key, formatValues, defaultValue);
		}
	}

	/**
	 * Get the double value from the controlled key, delegating down to the downstream config if the key doesn't match
	 *
	 * @param key The key to get the double value for
	 * @param defaultValue The fallback value
	 * @return The double value
	 */
	@Override
	public double getDouble(@NotNull String key, Map<String, Object> formatValues, double defaultValue) {
		if (isKnown(key)) {
			return NumericConverter.INSTANCE.convert(getValue(this.key, formatValues, () -> resolve(formatValues))).doubleValue();
		} else {
			LOGGER.debug("The '{}' source does not know the value for '{}'. Returning downstream value.", getName(), key);
			return downstream.getDouble(key, formatValues, defaultValue);
		}
	}

	/**
	 * Get the integer value from the controlled key, delegating down to the downstream config if the key doesn't match
	 *
	 * @param key The key to get the integer value for
	 * @param defaultValue The fallback value
	 * @return The integer value
	 */
	@Override
	public int getInt(@NotNull String key, Map<String, Object> formatValues, int defaultValue) {
		if (isKnown(key)) {
			// intValue narrows the converted number the same way getDouble and getLong do, so a
			// Double 2.7 gives 2 and a long of 3000000000 wraps to -1294967296.
			return NumericConverter.INSTANCE.convert(getValue(this.key, formatValues, () -> resolve(formatValues))).intValue();
		} else {
			LOGGER.debug("The '{}' source does not know the value for '{}'. Returning downstream value.", getName(), key);
			return downstream.getInt(key, formatValues, defaultValue);
		}
	}

	/**
	 * Get the long value from the controlled key, delegating down to the downstream config if the key doesn't match
	 *
	 * @param key The key to get the long value for
	 * @param defaultValue The fallback value
	 * @return The long value
	 */
	@Override
	public long getLong(@NotNull String key, Map<String, Object> formatValues, long defaultValue) {
		if (isKnown(key)) {
			return NumericConverter.INSTANCE.convert(getValue(this.key, formatValues, () -> resolve(formatValues))).longValue();
		} else {
			LOGGER.debug("The '{}' source does not know the value for '{}'. Returning downstream value.", getName(), key);
			return downstream.getLong(key, formatValues, defaultValue);
		}
	}

	/**
	 * Get the string value from the controlled key, delegating down to the downstream config if the key doesn't match
	 *
	 * @param key The key to get the string value for
	 * @param defaultValue The fallback value
	 * @return The string value
	 */
	@NotNull
	@Override
	public String getString(@NotNull String key, Map<String, Object> formatValues, @NotNull String defaultValue) {
		if (isKnown(key)) {
			// Unlike the other getters, this calls resolve directly and takes its toString,
			// without going through getValue or a converter.
			return resolve(formatValues).toString();
		} else {
			LOGGER.debug("The '{}' source does not know the value for '{}'. Returning downstream value.", getName(), key);
			return downstream.getString(key, formatValues, defaultValue);
		}
	}

	/**
	 * Get the JSON value from the controlled key, delegating down to the downstream config if the key doesn't match
	 *
	 * @param key The key to get the JSON value for
	 * @param defaultValue The fallback value
	 * @return The JSON value
	 */
	@NotNull
	@Override
	public JsonElement getJson(@NotNull String key, Map<String, Object> formatValues, @NotNull JsonElement defaultValue) {
		if (isKnown(key)) {
			return JsonConverter.INSTANCE.convert(getValue(this.key, formatValues, () -> resolve(formatValues)));
		} else {
			LOGGER.debug("The '{}' source does not know the value for '{}'. Returning downstream value.", getName(), key);
			return downstream.getJson(key, formatValues, defaultValue);
		}
	}

	@Override
	public @NotNull Map<String, JsonElement> getAllValues(Map<String, Object> formatValues) {
		LOGGER.debug("Getting the value of '{}' for getAllValues from '{}'", key, getName());
		Map<String, JsonElement> elements = new HashMap<>();
		// Always exactly one entry, resolved on every call with no isKnown check; the downstream
		// source contributes nothing here.
		elements.put(this.key, JsonConverter.INSTANCE.convert(resolve(formatValues)));
		return elements;
	}
}
