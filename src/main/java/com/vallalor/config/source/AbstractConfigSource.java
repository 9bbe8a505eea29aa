/*
 * Implements the shared behaviour of configuration sources, so a subclass mainly supplies whether
 * an exact key exists and the JSON element for a key, scope and default. Every typed getter
 * narrows to its four-argument form. That form wraps the default in a JsonPrimitive, calls getJson
 * and converts the result with a boolean or numeric converter, so JSON lookup is the single path
 * values take. Keys may be written with or without the "features." prefix: isKnown and formatKey
 * try the other spelling when the exact one is missing. Class-driven reads check isKnown first,
 * then pick a typed getter by the requested class.
 */
package com.vallalor.config.source;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.vallalor.config.IConfigSource;
import com.vallalor.config.listener.IConfigValueChangeListener;
import com.vallalor.config.scope.Scope;
import com.vallalor.config.value.DefaultValue;
import com.vallalor.config.value.converter.BooleanConverter;
import com.vallalor.config.value.converter.NumericConverter;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConfigSource implements IConfigSource {
  /**
   * Prefix that isKnown and formatKey add to or strip from a key when the exact spelling is not
   * found.
   */
  @NotNull
  protected static final String FEATURE_PREFIX = "features.";

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractConfigSource.class);
  private static final String SOURCE_SUFFIX = "Source";
  /**
   * Precomputed so getName can trim the suffix: "FileConfigSource" becomes "FileConfig".
   */
  private static final int SOURCE_SUFFIX_LENGTH = SOURCE_SUFFIX.length();

  /**
   * Subclasses answer for the key exactly as written, with no prefix handling; isKnown and
   * formatKey build on it and may call it more than once per lookup.
   */
  protected abstract boolean isExactKeyKnown(@NotNull String exactKey);

  @Override
  public boolean isKnown(@NotNull String key) {
    // Checks the given spelling, then the other one: "darkMode" also matches a stored
    // "features.darkMode", and "features.darkMode" also matches "darkMode".
    return isExactKeyKnown(key) || isExactKeyKnown(formatKey(key));
  }

  @Override
  @NotNull
  public String getName() {
    // Derived from the runtime class, so each subclass gets its own name unless it overrides this;
    // a class not ending in "Source" keeps its full simple name.
    final String className = this.getClass().getSimpleName();
    if (className.endsWith(SOURCE_SUFFIX)) {
      return className.substring(0, className.length() - SOURCE_SUFFIX_LENGTH);
    }
    return className;
  }

  @NotNull
  protected <T> T getValue(@NotNull final String key, @Nullable Map<String, Object> scope, @NotNull final Supplier<@NotNull T> block) {
    // Spaces become underscores only in the logged name. The supplier runs exactly once, on the
    // calling thread, between the two trace lines.
    @NotNull final String name = getName().replace(' ', '_');
    LOGGER.trace("Getting the value of '{}' from the source '{}'", key, name);
    @NotNull final T value = block.get();
    LOGGER.trace("The value of '{}' is '{}' in the source '{}'", key, value, name);
    return value;
  }

  protected Map<String, JsonElement> getAllValues(
      @Nullable Map<String, Object> scope,
      @NotNull final Supplier<? extends @NotNull Map<String, JsonElement>> block) {
    @NotNull final String name = getName().replace(' ', '_');
    LOGGER.trace("Getting the all values from the source '{}'", name);
    @NotNull final Map<String, JsonElement> values = block.get();
    LOGGER.trace("There are'{}' values configured in the source '{}'", values.size(), name);
    // Returns a copy, so a caller changing the result does not alter the map the supplier
    // produced.
    return new HashMap<>(values);
  }

  @NotNull
  private <T> T getByType(@NotNull final String key, @NotNull Class<T> returnType) {
    // Every branch reads with Scope.SERVER_SCOPE, so class-driven reads never see scope-specific
    // values.
    if (returnType == Boolean.class) {
      return returnType.cast(getBool(key, Scope.SERVER_SCOPE));
    }
    if (returnType == String.class) {
      return returnType.cast(getString(key, Scope.SERVER_SCOPE));
    }
    // Short and Byte are read as int and narrowed with a plain cast, which wraps instead of
    // failing: a stored 300 read as Byte gives 44.
    if (returnType == Integer.class || returnType == Short.class || returnType == Byte.class) {
      final int value = getInt(key, Scope.SERVER_SCOPE);
      if (returnType == Short.class) {
        return returnType.cast((short) value);
      }
      if (returnType == Byte.class) {
        return returnType.cast((byte) value);
      }
      return returnType.cast(value);
    }
    if (returnType == Long.class) {
      return returnType.cast(getLong(key, Scope.SERVER_SCOPE));
    }
    if (returnType == Float.class) {
      // Float is the double value narrowed, so precision beyond float is lost.
      return returnType.cast((float) getDouble(key, Scope.SERVER_SCOPE));
    }
    // Read through getLong, so the result is limited to the long range.
    if (returnType == BigInteger.class) {
      return returnType.cast(BigInteger.valueOf(getLong(key, Scope.SERVER_SCOPE)));
    }
    if (returnType == BigDecimal.class) {
      return returnType.cast(BigDecimal.valueOf(getDouble(key, Scope.SERVER_SCOPE)));
    }
    // Remaining Number classes, Double among them, get the boxed double from getDouble, which is
    // then cast to the requested class.
    if (Number.class.isAssignableFrom(returnType)) {
      return returnType.cast(getDouble(key, Scope.SERVER_SCOPE));
    }
    // Reached for any class not handled above, even when the key exists.
    throw new IllegalArgumentException("The requested type '" + returnType.getSimpleName() + "' is not supported.");
  }

  @Override
  public boolean getBool(@NotNull final String key) {
    return getBool(key, Scope.SERVER_SCOPE, DefaultValue.BOOLEAN);
  }

  @Override
  public boolean getBool(@NotNull final String key, final boolean defaultValue) {
    return getBool(key, Scope.SERVER_SCOPE, defaultValue);
  }

  @Override
  public boolean getBool(@NotNull final String featureName, @Nullable final Map<String, Object> scope) {
    return getBool(featureName, scope, DefaultValue.BOOLEAN);
  }

  @Override
  public boolean getBool(@NotNull final String featureName, @Nullable final Map<String, Object> scope,
      final boolean defaultValue) {
    // All boolean reads end here: the default is wrapped so getJson can hand it back when nothing
    // is found, and BooleanConverter turns whatever element comes back into a boolean.
    return BooleanConverter.INSTANCE.convert(getJson(featureName, scope, new JsonPrimitive(defaultValue)));
  }

  @Override
  public double getDouble(@NotNull final String key) {
    return getDouble(key, Scope.SERVER_SCOPE, DefaultValue.DOUBLE);
  }

  @Override
  public double getDouble(@NotNull final String key, final double defaultValue) {
    return getDouble(key, Scope.SERVER_SCOPE, defaultValue);
  }

  @Override
  public double getDouble(@NotNull final String key, @Nullable final Map<String, Object> scope) {
    return getDouble(key, scope, DefaultValue.DOUBLE);
  }

  @Override
  public double getDouble(@NotNull final String key, @Nullable final Map<String, Object> scope,
      final double defaultValue) {
    // Same path as getBool, with NumericConverter yielding a Number narrowed to double; getInt and
    // getLong below do likewise with intValue and longValue.
    return NumericConverter.INSTANCE.convert(getJson(key, scope, new JsonPrimitive(defaultValue))).doubleValue();
  }

  @Override
  public int getInt(@NotNull final String key) {
    return getInt(key, Scope.SERVER_SCOPE, DefaultValue.INT);
  }

  @Override
  public int getInt(@NotNull final String key, final int defaultValue) {
    return getInt(key, Scope.SERVER_SCOPE, defaultValue);
  }

  @Override
  public int getInt(@NotNull final String key, @Nullable final Map<String, Object> scope) {
    return getInt(key, scope, DefaultValue.INT);
  }

  @Override
  public int getInt(@NotNull final String key, @Nullable final Map<String, Object> scope,
      final int defaultValue) {
    return NumericConverter.INSTANCE.convert(getJson(key, scope, new JsonPrimitive(defaultValue))).intValue();
  }

  @Override
  public long getLong(@NotNull final String key) {
    return getLong(key, Scope.SERVER_SCOPE, DefaultValue.LONG);
  }

  @Override
  public long getLong(@NotNull final String key, final long defaultValue) {
    return getLong(key, Scope.SERVER_SCOPE, defaultValue);
  }

  @Override
  public long getLong(@NotNull final String key, @Nullable final Map<String, Object> scope) {
    return getLong(key, scope, DefaultValue.LONG);
  }

  @Override
  public long getLong(@NotNull final String key, @Nullable final Map<String, Object> scope,
      final long defaultValue) {
    return NumericConverter.INSTANCE.convert(getJson(key, scope, new JsonPrimitive(defaultValue))).longValue();
  }

  @Override
  @NotNull
  public String getString(@NotNull final String key) {
    // The string overloads without a default fall back to an empty string.
    return getString(key, Scope.SERVER_SCOPE, "");
  }

  @Override
  @NotNull
  public String getString(@NotNull final String key, @NotNull final String defaultValue) {
    return getString(key, Scope.SERVER_SCOPE, defaultValue);
  }

  @Override
  @NotNull
  public String getString(@NotNull final String key, @Nullable final Map<String, Object> scope) {
    return getString(key, scope, "");
  }

  @Override
  @NotNull
  public String getString(@NotNull final String key, @Nullable final Map<String, Object> scope,
      @NotNull final String defaultValue) {
    // Gson's getAsString gives a primitive's text, so a stored number or boolean comes back in its
    // string form.
    return getJson(key, scope, new JsonPrimitive(defaultValue)).getAsString();
  }

  @Override
  @NotNull
  public JsonElement getJson(@NotNull final String key, @NotNull final JsonElement defaultValue) {
    return getJson(key, Scope.SERVER_SCOPE, defaultValue);
  }

  @Override
  @NotNull
  public JsonElement getJson(@NotNull String key) {
    return getJson(key, Scope.SERVER_SCOPE, DefaultValue.JSON);
  }

  @Override
  @NotNull
  public JsonElement getJson(@NotNull String key, @Nullable Map<String, Object> scope) {
    return getJson(key, scope, DefaultValue.JSON);
  }

  @Override
  @NotNull
  public Map<String, JsonElement> getAllValues() {
    // Null is the same value as Scope.SERVER_SCOPE.
    return getAllValues(null);
  }

  @NotNull
  @Override
  public <T> Optional<T> getProperty(@NotNull String key, Class<? extends T> returnType) {
    // An unknown key yields an empty Optional without calling getByType, so an unsupported class
    // is only reported for known keys.
    if (!isKnown(key)) {
      return Optional.empty();
    }
    return Optional.of(getByType(key, returnType));
  }

  @NotNull
  @Override
  public <T> T getRequiredProperty(@NotNull String key, @NotNull Class<T> returnType) {
    if (isKnown(key)) {
      return getByType(key, returnType);
    }
    // The message names the class and key, for example "Reading non-existent java.lang.Integer
    // key: timeout".
    throw new NoSuchElementException("Reading non-existent " + returnType.getName() + " key: " + key);
  }

  protected String formatKey(@NotNull String key) {
    // An exact match wins, so a key stored in both spellings is read as given.
    if(isExactKeyKnown(key)) {
      return key;
    }
    // Otherwise the prefix is toggled without checking that the new spelling exists:
    // "features.darkMode" becomes "darkMode" and "darkMode" becomes "features.darkMode".
    if(key.startsWith(FEATURE_PREFIX)) {
      return key.substring(FEATURE_PREFIX.length());
    }else{
      return FEATURE_PREFIX + key;
    }
  }

  @Override
  public void addValueChangeListener(@NotNull String key, @Nullable Map<String, Object> scope, @NotNull IConfigValueChangeListener listener) {
    // The listener is dropped and never called here; sources that can report changes have to
    // override this.
    LOGGER.debug("Registering a change listener is a NOP for class: {}", getClass());
  }

  @Override
  public void close() throws IOException {
    // Only logs; subclasses that hold resources need to override it to release them.
    LOGGER.debug("Starting to shutdown config source: {}", getClass());
  }
}
