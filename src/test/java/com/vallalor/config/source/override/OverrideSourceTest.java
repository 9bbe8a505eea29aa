/*
 * Checks CustomOverride values computed through getDownstream(): in a composite and in a chain,
 * the downstream sees the other layers and the other overrides. Also checks that OverrideSource
 * refuses a second override for a key and leaves out empty values.
 */
package com.vallalor.config.source.override;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonPrimitive;
import com.vallalor.config.source.CompositeSource;
import com.vallalor.config.source.InMemorySource;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class OverrideSourceTest {
	/** An override whose value is computed by the given function of itself and the scope. */
	private static CustomOverride override(String key, Function<CustomOverride, Object> value) {
		// resolve ignores the scope and passes the override itself, so the function can call
		// getDownstream().
		return new CustomOverride(key) {
			@Override
			public Object resolve(Map<String, Object> formatValues) {
				return value.apply(this);
			}
		};
	}

	@Test
	void overrideComputesItsValueThroughTheComposite() {
		CompositeSource source = CompositeSource.builder()
				.setStaticValue("base", 20)
				.setOverride(override("doubled", o -> o.getDownstream().getInt("base") * 2))
				.setOverrides(List.of(override("features.label", o -> "size-" + o.getDownstream().getString("doubled"))))
				.build();

		// "doubled" reads the static 20 and gives 40. "label" reads "doubled", another override,
		// so one override can build on another.
		assertEquals(40, source.getInt("doubled"));
		assertEquals(40L, source.getLong("features.doubled"));
		assertEquals("size-40", source.getString("label"));
		assertEquals(Map.of("base", new JsonPrimitive(20), "doubled", new JsonPrimitive(40),
				"features.label", new JsonPrimitive("size-40")), source.getAllValues());
	}

	@Test
	void overridesAddedByThenCheckReadTheChain() {
		OverrideSource overrides = new OverrideSource(List.of(override("flag", o -> o.getDownstream().getBool("on"))));
		// The OverrideSource comes after the in-memory source in the chain, yet its downstream
		// still reaches "on" there.
		CompositeSource chain = CompositeSource.firstCheck(new InMemorySource("Memory").withValue("on", true)).thenCheck(overrides);

		assertEquals(true, chain.getBool("flag"));
	}

	@Test
	void secondOverrideForAKeyIsRefusedAndEmptyValuesAreLeftOut() {
		OverrideSource overrides = new OverrideSource(List.of(override("empty", o -> ""), override("name", o -> "x")));

		// Adding a second override for "name" fails, and the first one stays.
		assertThrows(IllegalArgumentException.class, () -> overrides.addOverride(override("name", o -> "y")));
		assertEquals("x", overrides.getString("name", null, "dflt"));
		assertEquals("dflt", overrides.getString("other", null, "dflt"));
		assertFalse(overrides.isKnown("other"));
		// The override that resolves to "" is left out of the map.
		assertEquals(Map.of("name", new JsonPrimitive("x")), overrides.getAllValues());
	}
}
