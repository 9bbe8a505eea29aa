// Stand-in for the maker's core library, which no registry serves: an IAppConfig over
// java.util.Properties, used by the example and the tests.
package com.vallalor.core.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Reads properties as text and converts them to the requested String, Boolean, Integer, Long or
 * Double.
 */
public class PropertiesAppConfig implements IAppConfig {
  @NotNull
  private final Properties properties;

  public PropertiesAppConfig(@NotNull Properties properties) {
    this.properties = properties;
  }

  @Override
  @NotNull
  public <T> Optional<T> getProperty(@NotNull String key, @NotNull Class<T> type) {
    String text = properties.getProperty(key);
    if (text == null) {
      return Optional.empty();
    }
    if (type == String.class) {
      return Optional.of(type.cast(text));
    }
    if (type == Boolean.class) {
      return Optional.of(type.cast(Boolean.valueOf(text.trim())));
    }
    if (type == Integer.class) {
      return Optional.of(type.cast(Integer.valueOf(text.trim())));
    }
    if (type == Long.class) {
      return Optional.of(type.cast(Long.valueOf(text.trim())));
    }
    if (type == Double.class) {
      return Optional.of(type.cast(Double.valueOf(text.trim())));
    }
    throw new IllegalArgumentException("The type " + type.getSimpleName() + " is not supported.");
  }

  @Override
  @NotNull
  public Map<String, String> getAllProperties() {
    Map<String, String> all = new HashMap<>();
    properties.stringPropertyNames().forEach(key -> all.put(key, properties.getProperty(key)));
    return all;
  }
}
