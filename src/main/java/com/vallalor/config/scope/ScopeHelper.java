package com.vallalor.config.scope;

import com.vallalor.config.value.SupportedTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Easy to use helper for defining configuration service scopes. The helper
 * ensures values defined are of a supported type.
 *
 * @see SupportedTypes
 *
 * @deprecated Please use {@link Scope} instead.
 */
@Deprecated
public class ScopeHelper extends HashMap<String, Object> {

  /**
   * The simple scope object used when requesting a server wide
   * configuration value. Ensures scopeless values only are given.
   */
  public static final Map<String, Object> SERVER_SCOPE = null;

  /**
   * Same key strings as Scope, so maps built by either class carry the same keys.
   */
  public static final String POD_KEY = "pod";
  public static final String SITE_LUID_KEY = "siteluid";
  public static final String USER_LUID_KEY = "userluid";

  /**
   * Only null removes the key. An empty string is stored, unlike in Scope.
   */
  public ScopeHelper withSiteLuid(@Nullable String siteLuid) {
    if (siteLuid == null) {
      remove(SITE_LUID_KEY);
    } else {
      put(SITE_LUID_KEY, siteLuid);
    }
    return this;
  }

  public ScopeHelper withSiteLuid(@Nullable UUID siteLuid) {
    return withSiteLuid(Scope.safeToString(siteLuid));
  }

  public ScopeHelper withUserLuid(@Nullable String userLuid) {
    if (userLuid == null) {
      remove(USER_LUID_KEY);
    } else {
      put(USER_LUID_KEY, userLuid);
    }
    return this;
  }

  public ScopeHelper withUserLuid(@Nullable UUID userLuid) {
    return withUserLuid(Scope.safeToString(userLuid));
  }

  public ScopeHelper withPodName(@Nullable String podName) {
    if (podName == null) {
      remove(POD_KEY);
    } else {
      put(POD_KEY, podName);
    }
    return this;
  }

  /**
   * The key is not checked here, so a null or empty key is stored as given. Only the value's type
   * is checked.
   */
  public ScopeHelper withCustom(@NotNull String customKey, @Nullable Object customValue) {
    SupportedTypes.assertIsSupportedValue(customValue);
    put(customKey, customValue);
    return this;
  }

  @NotNull
  public Map<String, Object> toMap() {
    return this;
  }

  @Nullable
  private static String safeToString(@Nullable Object obj) {
    return obj == null ? null : obj.toString();
  }

  public ScopeHelper withValues(@Nullable Map<String, Object> values) {
    if (values != null) {
      // Each entry goes through withCustom, so every value's type is checked.
      values.forEach(this::withCustom);
    }

    return this;
  }
}
