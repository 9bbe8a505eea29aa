/*
 * Declares a named, closeable source of configuration values read by key, optionally narrowed by a
 * scope map, as booleans, doubles, ints, longs, strings or JSON elements. Each typed getter comes
 * in four overloads (key only, key with default, key with scope, key with scope and default), and
 * AbstractConfigSource funnels the shorter ones into the four-argument form. getProperty and
 * getRequiredProperty read by requested class after checking isKnown. getAllValues exposes every
 * value as JSON, and listeners can be registered per feature and scope.
 */
package com.vallalor.config;

import com.google.gson.JsonElement;
import com.vallalor.config.listener.IConfigValueChangeListener;

import java.io.Closeable;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IConfigSource extends Closeable {
  @NotNull
  String getName();

  /**
   * Reports whether the key exists; AbstractConfigSource also accepts the key with the "features."
   * prefix added or removed.
   */
  boolean isKnown(@NotNull String key);

  @NotNull <T> Optional<T> getProperty(@NotNull String key, Class<? extends T> returnType);

  /**
   * Unlike getProperty, a missing key is an error rather than an empty result;
   * AbstractConfigSource throws NoSuchElementException.
   */
  @NotNull <T> T getRequiredProperty(@NotNull String key, @NotNull Class<T> returnType);

  boolean getBool(@NotNull String key);

  boolean getBool(@NotNull String key, boolean defaultValue);

  boolean getBool(@NotNull String key, @Nullable Map<String, Object> scope);

  boolean getBool(@NotNull String key, @Nullable Map<String, Object> scope, boolean defaultValue);

  double getDouble(@NotNull String key);

  double getDouble(@NotNull String key, double defaultValue);

  double getDouble(@NotNull String key, @Nullable Map<String, Object> scope);

  double getDouble(@NotNull String key, @Nullable Map<String, Object> scope, double defaultValue);

  int getInt(@NotNull String key);

  int getInt(@NotNull String key, int defaultValue);

  int getInt(@NotNull String key, @Nullable Map<String, Object> scope);

  int getInt(@NotNull String key, @Nullable Map<String, Object> scope, int defaultValue);

  long getLong(@NotNull String key);

  long getLong(@NotNull String key, long defaultValue);

  long getLong(@NotNull String key, @Nullable Map<String, Object> scope);

  long getLong(@NotNull String key, @Nullable Map<String, Object> scope, long defaultValue);

  @NotNull
  String getString(@NotNull String key);

  @NotNull
  String getString(@NotNull String key, @NotNull String defaultValue);

  @NotNull
  String getString(@NotNull String key, @Nullable Map<String, Object> scope);

  @NotNull
  String getString(@NotNull String key, @Nullable Map<String, Object> scope, @NotNull String defaultValue);

  @NotNull
  JsonElement getJson(@NotNull String key);

  @NotNull
  JsonElement getJson(@NotNull String key, @NotNull JsonElement defaultValue);

  @NotNull
  JsonElement getJson(@NotNull String key, @Nullable Map<String, Object> scope);

  @NotNull
  JsonElement getJson(@NotNull String key, @Nullable Map<String, Object> scope, @NotNull JsonElement defaultValue);

  @NotNull
  Map<String, JsonElement> getAllValues();

  @NotNull
  Map<String, JsonElement> getAllValues(@Nullable Map<String, Object> scope);

  /**
   * A null scope is allowed; AbstractConfigSource ignores the registration, so only overriding
   * sources report changes.
   */
  void addValueChangeListener(@NotNull String featureName, @Nullable Map<String, Object> scope, @NotNull IConfigValueChangeListener listener);
}
