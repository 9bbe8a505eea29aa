/*
 * Stateless singleton that turns any config value into a primitive boolean without throwing.
 */
package com.vallalor.config.value.converter;

import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import org.jetbrains.annotations.Nullable;

/**
 * Converts config values to a boolean.
 */
public final class BooleanConverter {
	public static final BooleanConverter INSTANCE = new BooleanConverter();

	private BooleanConverter() {}

	/**
	 * A Boolean as it is, a JSON primitive by Gson's rules, JSON null as false, and anything else
	 * by parsing its text, so only "true" in any case is true.
	 *
	 * @param value Value to convert, can be null
	 * @return The value as a boolean
	 */
	public boolean convert(@Nullable Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof JsonPrimitive) {
			// Gson parses the text of a primitive that is not a boolean, so the number 1 gives
			// false.
			return ((JsonPrimitive) value).getAsBoolean();
		}
		if (value instanceof JsonNull) {
			return false;
		}
		// null becomes the text "null" and so false; "TRUE" is true, while "yes" or "1" are false.
		return Boolean.parseBoolean(String.valueOf(value));
	}
}
