package com.vallalor.config.value;

import com.google.gson.JsonElement;
import com.vallalor.config.value.converter.JsonConverter;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Utility functions for coercing types
 */
public final class CoercionUtils {

	private CoercionUtils() {} // prevent instantiation

	/**
	 * Converts a map of objects to a map of string -> {@link JsonElement} by utilizing {@link JsonConverter}
	 *
	 * @param values the source object map
	 * @return A new map with converted JsonElements
	 */
	public static Map<String, JsonElement> toJsonMap(Map<?, ?> values) {
		// Null or empty input yields a new empty map, never null.
		if (values == null || values.isEmpty()) return new HashMap<>();

		JsonConverter converter = JsonConverter.INSTANCE;
		// Unconvertible values are dropped. Keys become their toString, so keys 1 and "1" collide
		// and toMap throws.
		return values.entrySet()
				.parallelStream()
				.filter(e -> converter.canConvert(e.getValue()))
				.collect(Collectors.toMap(e -> e.getKey().toString(), e -> converter.convert(e.getValue()))
		);
	}
}
