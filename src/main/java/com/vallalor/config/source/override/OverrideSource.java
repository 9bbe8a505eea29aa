package com.vallalor.config.source.override;

import com.google.gson.JsonElement;
import com.vallalor.config.IConfigSource;
import com.vallalor.config.source.AbstractConfigSource;
import com.vallalor.config.value.DefaultValue;
import com.vallalor.config.value.converter.JsonConverter;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CustomOverrides allow overriding some specific keys in a config implementation.
 *
 * If they match the given key, the override's resolver function will be applied.
 */
public class OverrideSource extends AbstractConfigSource {
	private static final Logger LOGGER = LoggerFactory.getLogger(OverrideSource.class);

	/**
	 * At most one override per key; the map key is the override's own getKey value.
	 */
	private final Map<String, CustomOverride> overrides = new HashMap<>();

	public OverrideSource() {
		// Null means start with no overrides.
		this(null);
	}

	/**
	 * Construct the config with some overrides to begin with
	 *
	 * @param overrides An optional collection of config overrides
	 */
	public OverrideSource(@Nullable Iterable<? extends CustomOverride> overrides) {
		if (overrides != null) {
			for (CustomOverride override : overrides) {
				// Overrides are added in iteration order, so a duplicate key in the input aborts
				// construction with IllegalArgumentException.
				addOverride(override);
			}
		}
	}

	/**
	 * Adds a new override on top of the internal known overrides
	 *
	 * @param override The CustomOverride to add
	 * @return The instance
	 * @throws IllegalArgumentException If a override already exists for the key
	 */
	public OverrideSource addOverride(@Nullable CustomOverride override) {
		// A null override is ignored and the call still returns this for chaining.
		if (override != null) {
			String key = override.getKey();
			// Duplicates are rejected rather than replaced, so the first override registered for a
			// key can never be swapped out.
			if (overrides.containsKey(key)) {
				throw new IllegalArgumentException("Cannot have more than one ConfigOverride for the config '" + key + "'");
			}

			this.overrides.put(key, override);
		}

		return this;
	}

	/**
	 * Returns if there are any overrides yet
	 *
	 * @return True if there are none
	 */
	public boolean isEmpty() {
		return overrides.isEmpty();
	}

	/**
	 * Set the backup source that will be called when the controlled key doesn't match
	 *
	 * @param next The backup check
	 * @return The instance
	 */
	public @NotNull OverrideSource setDownstreamSource(@Nullable IConfigSource next) {
		if (next != null) {
			// Only overrides present at this moment get this downstream. Ones added afterwards
			// keep whatever downstream they already had, which is DefaultValueSource.INSTANCE
			// unless set. A null next leaves every existing downstream as is.
			this.overrides.values().forEach(entry -> entry.setDownstream(next));
		}
		return this;
	}

	/**
	 * Checks the map of known overrides
	 *
	 * @param exactKey Key to check for
	 * @return True if the key is known (has an override).
	 */
	@Override
	protected boolean isExactKeyKnown(@NotNull String exactKey) {
		LOGGER.trace("Checking if '{}' knows the key '{}'", getName(), exactKey);
		return overrides.containsKey(exactKey);
	}

	/**
	 * Get the bool value from the controlled key, returning the default value if the key doesn't match</br>
	 *
	 * If resolved from the override, the string will be resolved if a formatter is available.</br>
	 * </br>
	 * <b>NOTE: if the override <u>does not</u> match, <u>NO STRING FORMATTING WILL HAPPEN</u>.
	 * Numbers = '#', dollars = '$', or curly brackets = '{}' MUST be escaped, ex: '\{\{'. </b>
	 *
	 * @param key The key to get the bool value for
	 * @param formatValues The values to use to format the bool; can be null
	 * @param defaultValue The fallback value
	 * @return The bool value
	 */
	@Override
	public boolean getBool(@NotNull String key, @Nullable Map<String, Object> formatValues, boolean defaultValue) {
		// The formatted key is used both for the lookup and for the call to the override, so the
		// override is asked with the same key that was found.
		String formattedKey = formatKey(key);
		if (!isKnown(formattedKey)) {
			// An unmatched key returns the caller's default without asking any downstream source;
			// downstream sources are reached only through a matching override.
			LOGGER.debug("Returning default value '{}' for key '{}'", defaultValue, key);
			return defaultValue;
		}

		// Relies on isKnown having confirmed an entry under formattedKey. That override then
		// supplies the value and handles any further fallback with the same default.
		return getValue(formattedKey, formatValues, () -> overrides.get(formattedKey).getBool(formattedKey, formatValues, defaultValue));
	}

	/**
	 * Get the double value from the controlled key, returning the default value if the key doesn't match</br>
	 *
	 * If resolved from the override, the string will be resolved if a formatter is available.</br>
	 * </br>
	 * <b>NOTE: if the override <u>does not</u> match, <u>NO STRING FORMATTING WILL HAPPEN</u>.
	 * Numbers = '#', dollars = '$', or curly brackets = '{}' MUST be escaped, ex: '\{\{'. </b>
	 *
	 * @param key The key to get the double value for
	 * @param formatValues The values to use to format the double; can be null
	 * @param defaultValue The fallback value
	 * @return The double value
	 */
	@Override
	public double getDouble(@NotNull String key, @Nullable Map<String, Object> formatValues, double defaultValue) {
		String formattedKey = formatKey(key);
		if (!isKnown(formattedKey)) {
			LOGGER.debug("Returning default value '{}' for key '{}'", defaultValue, key);
			return defaultValue;
		}

		return getValue(formattedKey, formatValues, () -> overrides.get(formattedKey).getDouble(formattedKey, formatValues, defaultValue));
	}

	/**
	 * Get the integer value from the controlled key, returning the default value if the key doesn't match</br>
	 *
	 * If resolved from the override, the string will be resolved if a formatter is available.</br>
	 * </br>
	 * <b>NOTE: if the override <u>does not</u> match, <u>NO STRING FORMATTING WILL HAPPEN</u>.
	 * Numbers = '#', dollars = '$', or curly brackets = '{}' MUST be escaped, ex: '\{\{'. </b>
	 *
	 * @param key The key to get the integer value for
	 * @param formatValues The values to use to format the integer; can be null
	 * @param defaultValue The fallback value
	 * @return The integer value
	 */
	@Override
	public int getInt(@NotNull String key, @Nullable Map<String, Object> formatValues, int defaultValue) {
		String formattedKey = formatKey(key);
		if (!isKnown(formattedKey)) {
			LOGGER.debug("Returning default value '{}' for key '{}'", defaultValue, key);
			return defaultValue;
		}

		return getValue(formattedKey, formatValues, () -> overrides.get(formattedKey).getInt(formattedKey, formatValues, defaultValue));
	}

	/**
	 * Get the long value from the controlled key, returning the default value if the key doesn't match</br>
	 *
	 * If resolved from the override, the string will be resolved if a formatter is available.</br>
	 * </br>
	 * <b>NOTE: if the override <u>does not</u> match, <u>NO STRING FORMATTING WILL HAPPEN</u>.
	 * Numbers = '#', dollars = '$', or curly brackets = '{}' MUST be escaped, ex: '\{\{'. </b>
	 *
	 * @param key The key to get the long value for
	 * @param formatValues The values to use to format the long; can be null
	 * @param defaultValue The fallback value
	 * @return The long value
	 */
	@Override
	public long getLong(@NotNull String key, @Nullable Map<String, Object> formatValues, long defaultValue) {
		String formattedKey = formatKey(key);
		if (!isKnown(formattedKey)) {
			LOGGER.debug("Returning default value '{}' for key '{}'", defaultValue, key);
			return defaultValue;
		}

		return getValue(formattedKey, formatValues, () -> overrides.get(formattedKey).getLong(formattedKey, formatValues, defaultValue));
	}

	/**
	 * Get the string value from the controlled key, returning the default value if the key doesn't match</br>
	 *
	 * If resolved from the override, the string will be resolved if a formatter is available.</br>
	 * </br>
	 * <b>NOTE: if the override <u>does not</u> match, <u>NO STRING FORMATTING WILL HAPPEN</u>.
	 * Numbers = '#', dollars = '$', or curly brackets = '{}' MUST be escaped, ex: '\{\{'. </b>
	 *
	 * @param key The key to get the string value for
	 * @param formatValues The values to use to format the string; can be null
	 * @param defaultValue The fallback value
	 * @return The string value
	 */
	@Override
	public @NotNull String getString(@NotNull String key, @Nullable Map<String, Object> formatValues, @NotNull String defaultValue) {
		String formattedKey = formatKey(key);
		if (!isKnown(formattedKey)) {
			LOGGER.debug("Returning default value '{}' for key '{}'", defaultValue, key);
			return defaultValue;
		}

		return getValue(formattedKey, formatValues, () -> overrides.get(formattedKey).getString(formattedKey, formatValues, defaultValue));
	}

	/**
	 * Get the JSON value from the controlled key, returning the default value if the key doesn't match</br>
	 *
	 * If resolved from the override, the string will be resolved if a formatter is available.</br>
	 * </br>
	 * <b>NOTE: if the override <u>does not</u> match, <u>NO STRING FORMATTING WILL HAPPEN</u>.
	 * Numbers = '#', dollars = '$', or curly brackets = '{}' MUST be escaped, ex: '\{\{'. </b>
	 *
	 * @param key The key to get the JSON value for
	 * @param formatValues The values to use to format the JSON; can be null
	 * @param defaultValue The fallback value
	 * @return The JSON value
	 */
	@Override
	public @NotNull JsonElement getJson(@NotNull String key, @Nullable Map<String, Object> formatValues, @NotNull JsonElement defaultValue) {
		String formattedKey = formatKey(key);
		if (!isKnown(formattedKey)) {
			LOGGER.debug("Returning default value '{}' for key '{}'", defaultValue, key);
			return defaultValue;
		}

		return getValue(formattedKey, formatValues, () -> overrides.get(formattedKey).getJson(formattedKey, formatValues, defaultValue));
	}

	/**
	 * Returns a map of all the override values for this source, skipping values equal to the default JSON value.
	 *
	 * @param formatValues The values to use to format any string values should a match occur; can be null
	 * @return A map of the values for the configuration
	 */
	@Override
	public @NotNull Map<String, JsonElement> getAllValues(@Nullable Map<String, Object> formatValues) {
		LOGGER.debug("Getting custom values for keys: '{}'", listKeys());
		// Every override is resolved here, even ones whose key is never requested. Any value whose
		// converted JSON equals DefaultValue.JSON, an empty-string primitive, is left out of the
		// result. Keys come from the map, so toMap never sees a duplicate.
		return getAllValues(formatValues,
				() -> overrides.entrySet().stream()
						.map(it -> new AbstractMap.SimpleImmutableEntry<>(
								it.getKey(),
								JsonConverter.INSTANCE.convert(it.getValue().resolve(formatValues)))
						)
						.filter(it -> !DefaultValue.JSON.equals(it.getValue()))
						.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
		);
	}

	/**
	 * Comma-separated keys for logging, in HashMap iteration order, which is unspecified. Keys a
	 * and b give "a, b" or "b, a", and no overrides gives an empty string.
	 */
	private String listKeys() {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (String key : overrides.keySet()) {
			// The separator goes before every key except the first, so there is no trailing comma.
			if (i++ > 0) {
				sb.append(", ");
			}
			sb.append(key);
		}
		return sb.toString();
	}
}
