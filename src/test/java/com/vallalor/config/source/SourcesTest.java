/*
 * Exercises the sources other than LaunchDarkly: static values, in-memory values and the app
 * config read through CompositeSource, text-to-type conversion, map coercion, typed property
 * lookup, and a chain that asks sources in order. Most reads show the same rules: a key is found
 * with or without the "features." prefix, and getAllValues returns the stored keys with JSON
 * values.
 */
package com.vallalor.config.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.vallalor.config.listener.IConfigValueChangeListener;
import com.vallalor.config.value.CoercionUtils;
import com.vallalor.config.value.DefaultValue;
import com.vallalor.config.value.converter.NumericConverter;
import com.vallalor.core.config.PropertiesAppConfig;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SourcesTest {
  /**
   * A caller default that differs from DefaultValue.JSON, so the tests can tell which of the two a
   * read returned.
   */
  private static final JsonElement FALLBACK = new JsonPrimitive("fallback");

  private static PropertiesAppConfig appConfig(String... keysAndValues) {
    Properties properties = new Properties();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return new PropertiesAppConfig(properties);
  }

  /** Records the listeners and the close calls that reach it. */
  private static final class RecordingSource extends InMemorySource {
    /**
     * Holds "listen KEY" and "close" in call order. The overrides log instead of delegating, so
     * the chain test sees exactly what was forwarded.
     */
    final List<String> calls = new ArrayList<>();

    RecordingSource(String name) {
      super(name);
    }

    @Override
    public void addValueChangeListener(String key, Map<String, Object> scope, IConfigValueChangeListener listener) {
      calls.add("listen " + key);
    }

    @Override
    public void close() {
      calls.add("close");
    }
  }

  @Test
  void staticValuesAreReadTypedWithOrWithoutThePrefix() {
    Map<String, Object> values = new HashMap<>();
    values.put("features.dark", true);
    values.put("ratio", 0.25);
    // The null static value is not stored, so "skipped" stays unknown. 42L is read as an int, as a
    // long under "features.limit" and as the text "42".
    CompositeSource source = CompositeSource.builder()
        .setStaticValue("limit", 42L)
        .setStaticValues(values)
        .setStaticValue("skipped", null)
        .build();

    assertEquals(42, source.getInt("limit"));
    assertEquals(42L, source.getLong("features.limit"));
    assertTrue(source.getBool("dark"));
    assertEquals(0.25, source.getDouble("ratio"));
    assertEquals("42", source.getString("limit"));
    assertFalse(source.isKnown("skipped"));
    assertEquals(Map.of("limit", new JsonPrimitive(42L), "features.dark", new JsonPrimitive(true),
        "ratio", new JsonPrimitive(0.25)), source.getAllValues());

    // Setting null removes the key that was just set, which leaves the source empty.
    InMemorySource memory = new InMemorySource("Memory").withValue("gone", 1).withValue("gone", null);
    assertFalse(memory.isKnown("gone"));
    assertTrue(memory.isEmpty());
  }

  @Test
  void textValuesConvertByTheirContent() {
    InMemorySource source = new InMemorySource("Memory")
        .withAll(Map.of("flag", "TRUE", "count", "42", "ratio", "2.5", "object", "{\"a\":1}", "list", "[1]", "empty", ""));

    assertTrue(source.getBool("flag"));
    assertEquals(42, source.getInt("count"));
    assertEquals(2.5, source.getDouble("ratio"));
    assertEquals(JsonParser.parseString("{\"a\":1}"), source.getJson("object"));
    assertTrue(source.getJson("list") instanceof JsonArray);
    // Empty text is known, so the caller's default is not used; the read gives DefaultValue.JSON
    // instead. A blank app-config value behaves otherwise, as shown below.
    assertEquals(DefaultValue.JSON, source.getJson("empty", FALLBACK));
    assertEquals(FALLBACK, source.getJson("unknown", FALLBACK));
    // "TRUE" fails as a long and then as a double, so the error is the NumberFormatException from
    // Double.parseDouble.
    assertThrows(NumberFormatException.class, () -> source.getInt("flag"));
    // assertThrows also accepts subclasses, so a NumberFormatException would pass here too.
    assertThrows(IllegalArgumentException.class, () -> source.getInt("object"));
    assertThrows(IllegalArgumentException.class, () -> source.withValue("list", List.of(1)));

    assertTrue(NumericConverter.isWholeNumber(5.0));
    assertFalse(NumericConverter.isWholeNumber(2.5));
    assertFalse(NumericConverter.isWholeNumber(Double.NaN));
    assertFalse(NumericConverter.isWholeNumber(Double.POSITIVE_INFINITY));
    assertFalse(NumericConverter.isWholeNumber("5"));
  }

  @Test
  void appConfigIsReadTypedAndAsJson() {
    CompositeSource source = CompositeSource.builder()
        .setAppConfig(appConfig("features.on", "true", "port", "8080", "big", "3000000000", "ratio", "0.5",
            "name", "svc", "limits", "{\"max\":3}", "blank", ""))
        .build();

    // "on" is stored as "features.on". 3000000000 exceeds the int range and is read through
    // getLong.
    assertTrue(source.getBool("on"));
    assertEquals(8080, source.getInt("port"));
    assertEquals(3_000_000_000L, source.getLong("big"));
    assertEquals(0.5, source.getDouble("ratio"));
    assertEquals("svc", source.getString("features.name"));
    assertEquals(3, source.getJson("limits").getAsJsonObject().get("max").getAsInt());
    // Unlike empty in-memory text, a blank app-config value falls back to the caller's default.
    assertEquals(FALLBACK, source.getJson("blank", FALLBACK));
    assertEquals(7, source.getInt("missing", 7));
    Map<String, JsonElement> all = source.getAllValues();
    // getAllValues keeps app-config text as string primitives, so "8080" stays text rather than
    // 8080, yet JSON object text becomes an object.
    assertEquals(new JsonPrimitive("8080"), all.get("port"));
    assertTrue(all.get("limits") instanceof JsonObject);
  }

  @Test
  void coercionDropsUnsupportedValues() {
    Map<Object, Object> values = new HashMap<>();
    values.put("list", List.of(1));
    values.put("none", null);
    values.put(1, true);

    // The list and the null value are dropped, and the Integer key 1 becomes the string "1".
    assertEquals(Map.of("1", new JsonPrimitive(true)), CoercionUtils.toJsonMap(values));
  }

  @Test
  void chainAnswersFromTheFirstSourceThatKnowsTheKey() throws Exception {
    RecordingSource first = new RecordingSource("First");
    first.withValue("shared", "first").withValue("x", 1);
    RecordingSource second = new RecordingSource("Second");
    second.withValue("shared", "second").withValue("features.x", 2).withValue("only", 3);
    CompositeSource chain = CompositeSource.firstCheck(first).thenCheck(null).thenCheck(second);

    assertEquals("first", chain.getString("shared"));
    // "features.x" is answered by first's "x" rather than by second's literal "features.x": both
    // key forms are tried in one source before the next source is asked.
    assertEquals(1, chain.getInt("features.x"));
    assertEquals(3, chain.getInt("only"));
    assertEquals("dflt", chain.getString("unknown", "dflt"));
    assertEquals(9L, chain.getLong("unknown", 9L));
    assertFalse(chain.isKnown("unknown"));
    // The merged map takes each key from the first source that knows it. Second's "features.x" is
    // left out because first already gave "x".
    assertEquals(Map.of("shared", new JsonPrimitive("first"), "x", new JsonPrimitive(1), "only", new JsonPrimitive(3)),
        chain.getAllValues());

    // The listener and the close reach every source in the chain, not only the one that knows the
    // key.
    chain.addValueChangeListener("shared", null, (name, value) -> { });
    chain.close();
    assertEquals(List.of("listen shared", "close"), first.calls);
    assertEquals(List.of("listen shared", "close"), second.calls);
  }

  @Test
  void propertiesAreLookedUpByType() {
    InMemorySource source = new InMemorySource("Memory")
        .withAll(Map.of("on", true, "name", "svc", "count", 7, "big", 3_000_000_000L, "ratio", 0.5));

    assertEquals(Optional.of(true), source.getProperty("on", Boolean.class));
    assertEquals(Optional.of("svc"), source.getProperty("features.name", String.class));
    assertEquals(Optional.of(7), source.getProperty("count", Integer.class));
    // The stored Integer 7 is also given as Short and Byte; 0.5 is given as Float and BigDecimal,
    // and the long as BigInteger.
    assertEquals(Optional.of((short) 7), source.getProperty("count", Short.class));
    assertEquals(Optional.of((byte) 7), source.getProperty("count", Byte.class));
    assertEquals(Optional.of(3_000_000_000L), source.getProperty("big", Long.class));
    assertEquals(Optional.of(0.5), source.getProperty("ratio", Double.class));
    assertEquals(Optional.of(0.5f), source.getProperty("ratio", Float.class));
    assertEquals(Optional.of(BigDecimal.valueOf(0.5)), source.getProperty("ratio", BigDecimal.class));
    assertEquals(Optional.of(BigInteger.valueOf(3_000_000_000L)), source.getProperty("big", BigInteger.class));
    assertEquals(Optional.empty(), source.getProperty("unknown", String.class));
    assertEquals(7, source.getRequiredProperty("count", Integer.class));
    // getRequiredProperty turns an absent key into NoSuchElementException, and an unsupported type
    // such as List is refused with IllegalArgumentException.
    assertThrows(NoSuchElementException.class, () -> source.getRequiredProperty("unknown", String.class));
    assertThrows(IllegalArgumentException.class, () -> source.getProperty("on", List.class));
  }
}
