/*
 * Assembles a LaunchDarklySource from an SDK key or a ready client plus context settings such as
 * pod name, version strings and custom parameters. Settings may be given one by one, from a string
 * map, or from an IAppConfig. build then adds version entries to the custom parameters, configures
 * the LDConfig builder for an optional relay proxy stream URI, and obtains a client. Clients
 * created from SDK keys are cached process-wide per key and reused by later builds, so the first
 * config used for a key is the one that sticks.
 */
package com.vallalor.config.source.launchdarkly;

import com.launchdarkly.sdk.server.Components;
import com.launchdarkly.sdk.server.LDClient;
import com.launchdarkly.sdk.server.LDConfig;
import com.launchdarkly.sdk.server.interfaces.LDClientInterface;
import com.vallalor.config.scope.Scope;
import com.vallalor.core.config.IAppConfig;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchDarklySourceBuilder {

  public static final String APPCONFIG_LD_SDKKEY_KEY = "saas.launchdarkly.sdkkey";
  public static final String APPCONFIG_LD_STREAM_URI_KEY = "saas.launchdarkly.streamuri";
  public static final String APPCONFIG_VERSION_EXTERNAL_KEY = "version.external";
  public static final String APPCONFIG_VERSION_RSTR_KEY = "version.rstr";
  private static final Logger LOGGER = LoggerFactory.getLogger(LaunchDarklySourceBuilder.class);

  /**
   * Inserted between the first and last four characters when an SDK key is written to the log.
   */
  public static final String VALUE_MASK = "***-";

  /**
   * Client cache keyed by SDK key. Writers replace the whole map under MUTEX instead of mutating
   * it, and the field is volatile, so unlocked readers never see a half-updated map.
   */
  @VisibleForTesting static volatile Map<String, LDClientInterface> ldClients = new HashMap<>();
  /**
   * Serializes client creation so two builds with the same SDK key cannot each construct a client.
   */
  private static final Object MUTEX = new Object();

  @Nullable private String sdkKey = null;

  @Nullable private String podName = null;

  @Nullable private URI streamURI = null;

  @NotNull private Map<String, Object> customParameters = new HashMap<>();

  @Nullable private LDClientInterface ldClient = null;

  @Nullable private String externalVersion = null;
  @Nullable private String rstrVersion = null;
  @Nullable private String rstrSemanticVersion = null;

  /**
   * Changed by build only when a stream URI is set, and read only when no client was supplied.
   */
  @NotNull private final LDConfig.Builder ldBuilder;

  LaunchDarklySourceBuilder() {
    this(new LDConfig.Builder());
  }

  @VisibleForTesting
  LaunchDarklySourceBuilder(@NotNull LDConfig.Builder builder) {
    ldBuilder = builder;
  }

  /** Clears the saved clients. Intended for use in test scenarios. */
  @VisibleForTesting
  static void clearExistingClients() {
    // Close failures are ignored so every cached client still gets a close attempt before the map
    // is emptied.
    ldClients.forEach(
        (key, value) -> {
          try {
            value.close();
          } catch (Exception e) {
          }
        });
    ldClients.clear();
  }

  public LaunchDarklySourceBuilder withSdkKey(@Nullable String sdkKey) {
    this.sdkKey = sdkKey;
    return this;
  }

  public LaunchDarklySourceBuilder withLdClient(@NotNull LDClientInterface ldClient) {
    this.ldClient = ldClient;
    return this;
  }

  /**
   * @deprecated Use {@link #withAppConfig(IAppConfig)} instead.
   */
  @Deprecated
  public LaunchDarklySourceBuilder withSdkKey(
      @Nullable String sdkKey, @Nullable Map<String, String> settings) {
    // A null or empty map sets only the SDK key; otherwise map entries that are missing set the
    // stream URI and versions to null.
    if (settings == null || settings.isEmpty()) {
      return withSdkKey(sdkKey);
    }
    return withSdkKey(sdkKey)
        .withStreamURI(settings.get(APPCONFIG_LD_STREAM_URI_KEY))
        .withExternalVersion(settings.get(APPCONFIG_VERSION_EXTERNAL_KEY))
        .withRstrVersion(settings.get(APPCONFIG_VERSION_RSTR_KEY));
  }

  public LaunchDarklySourceBuilder withAppConfig(@Nullable IAppConfig config) {
    if (config == null) {
      return this;
    }
    // Each lookup that finds nothing returns null and so clears any value set earlier through the
    // individual with methods.
    return withSdkKey(getOptionalString(config, APPCONFIG_LD_SDKKEY_KEY))
        .withStreamURI(getOptionalString(config, APPCONFIG_LD_STREAM_URI_KEY))
        .withExternalVersion(getOptionalString(config, APPCONFIG_VERSION_EXTERNAL_KEY))
        .withRstrVersion(getOptionalString(config, APPCONFIG_VERSION_RSTR_KEY));
  }

  @NotNull
  public LaunchDarklySourceBuilder withStreamURI(@Nullable String streamURI) {
    // An empty string counts as no URI; a malformed one makes URI.create throw
    // IllegalArgumentException.
    return isNotNullOrEmpty(streamURI) ? withStreamURI(URI.create(streamURI)) : withStreamURI((URI) null);
  }

  @NotNull
  public LaunchDarklySourceBuilder withStreamURI(@Nullable URI streamURI) {
    this.streamURI = streamURI;
    return this;
  }

  /** @deprecated Sending events to custom URLs is no longer supported. */
  @Deprecated
  @NotNull
  public LaunchDarklySourceBuilder withEventsURI(@Nullable String eventsURI) {
    // Accepts and discards the value so that call chains keep working.
    return this;
  }

  /** @deprecated Sending events to custom URLs is no longer supported. */
  @Deprecated
  @NotNull
  public LaunchDarklySourceBuilder withEventsURI(@Nullable URI eventsURI) {
    return this;
  }

  public LaunchDarklySourceBuilder withPodName(String podName) {
    this.podName = podName;
    return this;
  }

  public LaunchDarklySourceBuilder withExternalVersion(@Nullable String versionExternal) {
    this.externalVersion = versionExternal;
    return this;
  }

  public LaunchDarklySourceBuilder withRstrVersion(@Nullable String versionRstr) {
    this.rstrVersion = versionRstr;
    // The semantic form is derived at once, and build reads only this converted value.
    this.rstrSemanticVersion = toSemanticVersion(this.rstrVersion);
    return this;
  }

  @VisibleForTesting
  static String toSemanticVersion(@Nullable String rstrVersion) {
    try {
      if (rstrVersion == null || rstrVersion.isEmpty()) {
        return null;
      }
      String[] parts = rstrVersion.split("\\.");
      if (parts.length != 4) {
        return null;
      }
      int major = Integer.parseInt(parts[0]);
      int minor = Integer.parseInt(parts[1]);
      int patch = Integer.parseInt(parts[2]);
      String buildMetadata = parts[3];
      return major + "." + minor + "." + patch + "+" + buildMetadata;
    } catch (Exception e) {
      LOGGER.warn("Failed to convert rstrVersion '{}' to semantic version", rstrVersion, e);
      return null;
    }
  }

  public LaunchDarklySourceBuilder withCustomParameters(Map<String, Object> customParams) {
    if (customParams != null) {
      // Replaces any earlier parameters with a copy; null keeps the current ones.
      this.customParameters = new HashMap<>(customParams);
    }
    return this;
  }

  public LaunchDarklySource build() {
    // putIfAbsent lets an explicit version key already in the custom parameters win over the
    // configured version; the entries stay in the builder's map, so a second build reuses them.
    if (this.externalVersion != null) {
      LOGGER.info("Config Source is using version.external: {} ", this.externalVersion);
      this.customParameters.putIfAbsent(Scope.EXTERNAL_VERSION_KEY, this.externalVersion);
    }
    if (this.rstrSemanticVersion != null) {
      LOGGER.info("Config Source is using version.rstr.semver: {}", this.rstrSemanticVersion);
      this.customParameters.putIfAbsent(Scope.RSTR_SEMANTIC_VERSION_KEY, this.rstrSemanticVersion);
    }

    // A supplied client takes precedence, and then the SDK key, stream URI and ldBuilder are
    // ignored.
    if (this.ldClient != null) {
      LOGGER.info("Using the provided LDClient instead of the SDK Key.");
      return new LaunchDarklySource(this.ldClient, this.podName, this.customParameters);
    } else if (this.sdkKey == null || this.sdkKey.trim().isEmpty()) {
      // Without a client or an integration key there is no way to construct the client.
      throw new IllegalArgumentException(
          "Cannot create a Launch Darkly client with a null or blank integration key.");
    }

    // Check for alternate Stream URL
    if (this.streamURI != null) {
      // The stream URI becomes a relay proxy endpoint, and events are switched off on the same
      // config.
      ldBuilder.serviceEndpoints(Components.serviceEndpoints().relayProxy(this.streamURI));
      LOGGER.info("streaming datasource changes to new base URI: {}.", this.streamURI);

      // Events are discarded when a relay proxy is used
      ldBuilder.events(Components.noEvents());
      LOGGER.info("Sending events to custom URLs is not supported. The event will be discarded.");
    } else {
      LOGGER.info("streaming datasource uses default base URI.");
    }

    LOGGER.info("Initialized streaming datasource.");

    // If a client already exists for this key, the config built here is not applied to it.
    final var ldclient = getOrCreateClient(this.sdkKey, ldBuilder.build());

    return new LaunchDarklySource(ldclient, this.podName, this.customParameters);
  }

  @VisibleForTesting
  LDClientInterface getOrCreateClient(String sdkKey, LDConfig config) {
    // Null inputs return null without touching the cache.
    if (sdkKey == null || config == null) {
      return null;
    }

    // The unlocked check skips the lock once a client exists, and the second check inside the lock
    // stops a racing thread from creating another client for the key.
    if (!ldClients.containsKey(sdkKey)) {
      synchronized (MUTEX) {
        if (!ldClients.containsKey(sdkKey)) {
          // Copy-on-write, so readers of the volatile field see either the old or the new map and
          // never one being filled.
          final var clientCopy = new HashMap<>(ldClients);

          final var maskedSdkKey = getMaskedSdkKey(sdkKey);
          LOGGER.info(
              "There is no client registered for the SDK Key '{}'. A new client will be created.",
              maskedSdkKey);
          clientCopy.put(sdkKey, new LDClient(sdkKey, config));
          ldClients = clientCopy;
        }
      }
    }

    return ldClients.get(sdkKey);
  }

  @VisibleForTesting
  @NotNull
  static String getMaskedSdkKey(@Nullable String sdkKey) {
    if (sdkKey == null) {
      return "";
    }

    if (sdkKey.length() < 8 || sdkKey.trim().isEmpty()) {
      return sdkKey;
    }
    // A 10-character key abcdefghij is logged as abcd***-ghij.
    return sdkKey.substring(0, 4) + VALUE_MASK + sdkKey.substring(sdkKey.length() - 4);
  }

  /**
   * Get optional string from {@link IAppConfig} for a given key.
   *
   * @param key The key.
   * @return The string if it is found in the app configuration, or null.
   */
  @Nullable
  private static String getOptionalString(@NotNull IAppConfig config, @NotNull String key) {
    // Missing properties are logged at info and mapped to null, which callers pass straight to the
    // with methods.
    Optional<String> value = config.getProperty(key, String.class);
    if (value.isEmpty()) {
      LOGGER.info("Property with key '{}' was not found", key);
      return null;
    }

    return value.get();
  }

  private static boolean isNotNullOrEmpty(@Nullable String s) {
    return s != null && !s.isEmpty();
  }
}
