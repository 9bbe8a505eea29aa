package com.vallalor.config.value;

import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.Nullable;

/**
 * Checks whether values are of a type supported as config values.
 */
public final class SupportedTypes {
	/**
	 * Checked with isAssignableFrom, so subclasses count: Integer and Long via Number, JsonObject
	 * via JsonElement.
	 */
	private static final Collection<Class<?>> SUPPORTED_VALUE_TYPES = new HashSet<>(4);
	static {
		SUPPORTED_VALUE_TYPES.add(String.class);
		SUPPORTED_VALUE_TYPES.add(Boolean.class);
		SUPPORTED_VALUE_TYPES.add(JsonElement.class);
		SUPPORTED_VALUE_TYPES.add(Number.class);
	}

	private SupportedTypes() {}

	/**
	 * Asserts that the value is a supported type of:
	 *  - String
	 *  - Number
	 *  - Boolean
	 *  - JsonElement
	 *
	 * @param value Value to check
	 */
	public static void assertIsSupportedValue(@Nullable Object value) {
		// Null passes the check, so getClass in the message is only reached for a non-null value.
		if (!isSupportedValueType(value)) {
			throw new IllegalArgumentException("The type " + value.getClass().getSimpleName() + " is not supported."
							+ " Only Strings, Numbers, Booleans, and JsonElements are supported.");
		}
	}

	/**
	 * Returns if the value is a supported type of:
	 *  - String
	 *  - Number
	 *  - Boolean
	 *  - JsonElement
	 *
	 * @param value Value to check, can be null
	 * @return If the object is null or a supported type
	 */
	public static boolean isSupportedValueType(@Nullable Object value) {
		// Null is treated as supported and short-circuits before getClass.
		return value == null || SUPPORTED_VALUE_TYPES.stream().anyMatch((type) -> type.isAssignableFrom(value.getClass()));
	}
}
