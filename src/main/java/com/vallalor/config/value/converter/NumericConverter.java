/*
 * Stateless singleton that turns numbers, JSON numbers and numeric text into a Number, with a
 * static check for whole numbers; all text goes through the private parse helper.
 */
package com.vallalor.config.value.converter;

import com.google.gson.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts config values to a {@link Number}.
 */
public final class NumericConverter {
	public static final NumericConverter INSTANCE = new NumericConverter();

	private NumericConverter() {}

	/**
	 * A Number as it is, a JSON number as its number, and a string or JSON string parsed: whole
	 * text as a long, otherwise as a double.
	 *
	 * @param value Value to convert
	 * @return The value as a number
	 * @throws IllegalArgumentException If the value is neither a number nor numeric text
	 */
	@NotNull
	public Number convert(@Nullable Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof JsonPrimitive && ((JsonPrimitive) value).isNumber()) {
			return ((JsonPrimitive) value).getAsNumber();
		}
		if (value instanceof JsonPrimitive && ((JsonPrimitive) value).isString()) {
			return parse(((JsonPrimitive) value).getAsString());
		}
		if (value instanceof String) {
			return parse((String) value);
		}
		// null, booleans and JSON objects end here. Non-numeric text fails earlier, inside parse,
		// with NumberFormatException, which is itself an IllegalArgumentException.
		throw new IllegalArgumentException("The value '" + value + "' is not a number.");
	}

	/**
	 * @param value Value to check, can be null
	 * @return If the value is a finite Number with no fractional part
	 */
	public static boolean isWholeNumber(@Nullable Object value) {
		if (!(value instanceof Number)) {
			return false;
		}
		double number = ((Number) value).doubleValue();
		// NaN fails because NaN never equals itself. Infinity needs the explicit check, since rint
		// of infinity is infinity. 5.0 gives rint 5.0 and is whole; 2.5 gives 2.0 and is not.
		return !Double.isInfinite(number) && number == Math.rint(number);
	}

	@NotNull
	private static Number parse(@NotNull String text) {
		String trimmed = text.trim();
		try {
			// "42" gives the Long 42, while "2.5" fails as a long and gives the Double 2.5.
			return Long.parseLong(trimmed);
		} catch (NumberFormatException e) {
			// Not a whole number; a text that is no number at all fails here too.
			return Double.parseDouble(trimmed);
		}
	}
}
