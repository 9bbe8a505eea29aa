package com.vallalor.config.listener;

import com.google.gson.JsonElement;

import org.jetbrains.annotations.NotNull;

/**
 * A lambda taking the flag name and its new value can be registered as a listener.
 */
@FunctionalInterface
public interface IConfigValueChangeListener {
  /**
   * A callback to be triggered when a flag value is changed
   *
   * @param flagName the flag's name that changed
   * @param newValue a `JsonElement` representing the value of the flag after the change
   *
   * */
  void onChange(@NotNull final String flagName, @NotNull final JsonElement newValue);
}
