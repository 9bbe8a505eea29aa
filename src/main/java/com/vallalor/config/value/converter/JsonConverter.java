/*
 * Stateless singleton that turns values SupportedTypes accepts into Gson elements. Elements pass
 * through, booleans and numbers are wrapped, and strings are parsed when they look like a JSON
 * object or array. canConvert is the non-throwing check callers can run first, since convert
 * throws on unsupported types.
 */
package com.vallalor.config.value.converter;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.vallalor.config.value.SupportedTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts supported config values to {@link JsonElement}.
 */
public final class JsonConverter {
	public static final JsonConverter INSTANCE = new JsonConverter();

	private JsonConverter() {}

	/**
	 * @param value Value to check, can be null
	 * @return If the value is non-null and of a supported type
	 */
	public boolean canConvert(@Nullable Object value) {
		return value != null && SupportedTypes.isSupportedValueType(value);
	}

	/**
	 * Strings holding JSON object or array text are parsed; any other string, "" included, becomes
	 * a string primitive.
	 *
	 * @param value Value to convert
	 * @return The value as JSON
	 * @throws IllegalArgumentException If the value's type is not supported
	 */
	@NotNull
	public JsonElement convert(@Nullable Object value) {
		SupportedTypes.assertIsSupportedValue(value);
		if (value == null) {
			return JsonNull.INSTANCE;
		}
		if (value instanceof JsonElement) {
			return (JsonElement) value;
		}
		if (value instanceof Boolean) {
			return new JsonPrimitive((Boolean) value);
		}
		if (value instanceof Number) {
			return new JsonPrimitive((Number) value);
		}
		String text = (String) value;
		String trimmed = text.trim();
		// Only a leading { or [ after trimming triggers parsing. Gson's parser is lenient, so "
		// {a:1} " becomes an object, while "{oops" fails and falls through.
		if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
			try {
				return JsonParser.parseString(trimmed);
			} catch (JsonParseException e) {
				// Not JSON after all, so it stays a plain string.
			}
		}
		// The untrimmed text is kept, so " 42 " stays " 42 ".
		return new JsonPrimitive(text);
	}
}
