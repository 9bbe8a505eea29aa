/*
 * Serves configuration from an IAppConfig by overriding each four-argument getter to read the
 * matching typed property, returning the given default when it is absent. Every read goes through
 * getValue for trace logging. Boolean and string reads resolve the key through formatKey, so the
 * "features." prefix may be present or not, while numeric reads use the key as given. JSON values
 * are read as strings and parsed.
 */
package com.vallalor.config.source;

import com.google.gson.JsonElement;
import com.vallalor.config.value.CoercionUtils;
import com.vallalor.config.value.DefaultValue;
import com.vallalor.config.value.converter.JsonConverter;
import com.vallalor.core.config.IAppConfig;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the `IConfigSource` interface by delegating to an instance of `IAppConfig`.
 */
public class AppConfigSource extends AbstractConfigSource {
  private static final Logger LOGGER = LoggerFactory.getLogger(AppConfigSource.class);

  /**
   * The `IAppConfig` instance that will be used to resolve the configuration values
   */
  @NotNull
  private final IAppConfig appConfig;

  public AppConfigSource(@NotNull final IAppConfig appConfig) {
    this.appConfig = appConfig;
  }

  @Override
  @NotNull
  public String getName() {
    // Named after the wrapped config's class, without trimming a "Source" suffix, so logs show the
    // delegate's class.
    return appConfig.getClass().getSimpleName();
  }

  @Override
  protected boolean isExactKeyKnown(@NotNull final String exactKey) {
    LOGGER.trace("Checking if '{}' knows the key '{}'", getName(), exactKey);
    // A key counts as known when reading it as a String yields a value.
    return appConfig.getProperty(exactKey, String.class).isPresent();
  }

  @Override
  public boolean getBool(@NotNull final String key, @Nullable Map<String, Object> scope, final boolean defaultValue) {
    final String featureName = formatKey(key);
    return getValue(featureName, scope, () -> appConfig.getProperty(featureName, Boolean.class).orElse(defaultValue));
  }

  @Override
  public double getDouble(@NotNull final String key, @Nullable Map<String, Object> scope, final double defaultValue) {
    // Unlike getBool and getString, the key is looked up exactly as given, without formatKey.
    return getValue(key, scope, () -> appConfig.getProperty(key, Double.class).orElse(defaultValue));
  }

  @Override
  public int getInt(@NotNull final String key, @Nullable Map<String, Object> scope, final int defaultValue) {
    return getValue(key, scope, () -> appConfig.getProperty(key, Integer.class).orElse(defaultValue));
  }

  @Override
  public long getLong(@NotNull final String key, @Nullable Map<String, Object> scope, final long defaultValue) {
    return getValue(key, scope, () -> appConfig.getProperty(key, Long.class).orElse(defaultValue));
  }

  @Override
  @NotNull
  public String getString(@NotNull final String key, @Nullable Map<String, Object> scope, @NotNull String defaultValue) {
    String featureName = formatKey(key);
    return getValue(featureName, scope, () -> appConfig.getProperty(featureName, String.class).orElse(defaultValue));
  }

  @NotNull
  @Override
  public JsonElement getJson(@NotNull final String key, @Nullable Map<String, Object> scope, @NotNull JsonElement defaultValue) {
    // The string read falls back to the text of DefaultValue.JSON; a parsed result equal to
    // DefaultValue.JSON returns the caller's default, so a stored value identical to it does too.
    JsonElement val = JsonConverter.INSTANCE.convert(getString(key, scope, DefaultValue.JSON.getAsString()));
    return val.equals(DefaultValue.JSON) ? defaultValue : val;
  }

  @Override
  @NotNull
  public Map<String, JsonElement> getAllValues(@Nullable Map<String, Object> scope) {
    // CoercionUtils turns the raw properties into JSON elements; the inherited getAllValues logs
    // the count and returns a copy.
    return getAllValues(scope, () -> CoercionUtils.toJsonMap(appConfig.getAllProperties()));
  }
}
