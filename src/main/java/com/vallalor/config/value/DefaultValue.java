package com.vallalor.config.value;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * Well known, non-null default values for each supported value type.
 */
public final class DefaultValue {
	public static final Boolean BOOLEAN = false;
	public static final Double DOUBLE = 0.0;
	public static final Integer INT = 0;
	public static final Long LONG = 0L;
	public static final String STRING = "";
	/**
	 * Built from STRING, so the JSON default is an empty-string primitive;
	 * OverrideSource.getAllValues drops values equal to it.
	 */
	public static final JsonElement JSON = new JsonPrimitive(STRING);

	private DefaultValue() {
		//Only static fields
	}
}
