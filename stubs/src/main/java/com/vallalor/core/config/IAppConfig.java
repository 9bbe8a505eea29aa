// Stand-in for the maker's core library, which no registry serves: only the members that the
// config library calls.
package com.vallalor.core.config;

import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * The application's configuration: typed reads of its properties.
 */
public interface IAppConfig {
  /**
   * Returns an empty Optional when the property is absent.
   */
  @NotNull
  <T> Optional<T> getProperty(@NotNull String key, @NotNull Class<T> type);

  @NotNull
  Map<String, String> getAllProperties();
}
