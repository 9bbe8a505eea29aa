package com.vallalor.config.scope;

import com.launchdarkly.shaded.com.google.common.base.Strings;
import com.vallalor.config.value.SupportedTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A scope is a plain HashMap, so it can be passed anywhere a Map of scope values is expected.
 */
public class Scope extends HashMap<String, Object> {
  /**
   * The simple scope object used when requesting a server wide
   * configuration value. Ensures scopeless values only are given.
   */
  public static final Map<String, Object> SERVER_SCOPE = null;

  public static final String POD_KEY = "pod";
  public static final String SITE_LUID_KEY = "siteluid";
  public static final String USER_LUID_KEY = "userluid";
  public static final String EXTERNAL_VERSION_KEY = "tab.version.external";
  public static final String RSTR_SEMANTIC_VERSION_KEY = "tab.version.rstr.semver";
  public static final String HOST_KEY = "host";

  /**
   * The "flag" key in the configuration scope.
   */
  public static final String FLAG_KEY = "flag";

  @NotNull
  public Scope withSiteLuid(@Nullable String siteLuid) {
    // A null or empty id is never stored; any earlier value for the key is removed, so reusing a
    // scope cannot leave a stale id behind.
    if (Strings.isNullOrEmpty(siteLuid)) {
      remove(SITE_LUID_KEY);
    } else {
      put(SITE_LUID_KEY, siteLuid);
    }
    return this;
  }

  @NotNull
  public Scope withSiteLuid(@Nullable UUID siteLuid) {
    return withSiteLuid(safeToString(siteLuid));
  }

  @NotNull
  public Scope withUserLuid(@Nullable String userLuid) {
    if (Strings.isNullOrEmpty(userLuid)) {
      remove(USER_LUID_KEY);
    } else {
      put(USER_LUID_KEY, userLuid);
    }
    return this;
  }

  @NotNull
  public Scope withUserLuid(@Nullable UUID userLuid) {
    return withUserLuid(safeToString(userLuid));
  }

  @NotNull
  public Scope withPodName(@Nullable String podName) {
    if (Strings.isNullOrEmpty(podName)) {
      remove(POD_KEY);
    } else {
      put(POD_KEY, podName);
    }
    return this;
  }

  /**
   * Adds a new key to the scope.
   *
   * @param key the new key
   *
   * @param value the value of the key. Must be of a supported type.
   *
   * @return the scope with the new key/value properly configured
   *
   * @see SupportedTypes
   *
   */
  @NotNull
  public Scope withCustom(@NotNull String key, @Nullable Object value) {
    // A null or empty key is never stored; any entry under it is removed instead.
    if (Strings.isNullOrEmpty(key)) {
      remove(key);
    } else {
      SupportedTypes.assertIsSupportedValue(value);
      put(key, value);
    }
    return this;
  }

  /**
   * Adds an entire mapping of string to object to the scope.
   *
   * @param values the mapping of keys to properly typed values
   *
   * @return scope with all the values of the map added to it
   *
   * @see SupportedTypes
   */
  @NotNull
  public Scope withValues(@Nullable Map<String, Object> values) {
    if (values != null) {
      // Each entry goes through withCustom, so the same key and value rules apply.
      values.forEach(this::withCustom);
    }

    return this;
  }

  /**
   * A brief description of custom alternating keys and values. Order rules observed
   *
   * <p>
   * <pre>
   * <code>
   *   Scope customScope = Scope.custom("solo", "player", "table", "pedestal"); // Makes
   *
   *   <solo, player> <table, pedestal>
   * </code>
   * </pre>
   */
  @NotNull
  public static Scope custom(Object... values) {
    Scope scope = new Scope();

    if (values != null) {
      // Reads values as key/value pairs, converting keys with toString. A trailing key without a
      // value is dropped: custom("a", 1, "b") yields {a=1}.
      for (int i = 1; i < values.length; i += 2) {
        // Only allow non-null keys.
        if (values[i - 1] != null) {
          scope.withCustom(values[i - 1].toString(), values[i]);
        }
      }
    }

    return scope;
  }

  @NotNull
  public Map<String, Object> toMap() {
    // Returns this instance, not a copy, so later changes to the scope show through the map.
    return this;
  }

  @Nullable
  static String safeToString(@Nullable Object obj) {
    return obj == null ? null : obj.toString();
  }
}
