/*
 * Serves typed configuration values from a LaunchDarkly client. Every typed getter funnels through
 * getJson, which merges the source's fixed custom parameters with the per-call params, builds an
 * LDUser from them, and hands the inherited getValue a supplier that evaluates the flag. Each
 * evaluation may be sampled into the log, as decided by another flag, and adds one to an
 * OpenTelemetry counter tagged with the value, a normalized reason and a fixed set of context
 * keys. getAllValues and change listeners use the same parameter merge, and close shuts down the
 * wrapped client, which the builder may have cached for its SDK key.
 */
package com.vallalor.config.source.launchdarkly;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.launchdarkly.sdk.EvaluationDetail;
import com.launchdarkly.sdk.LDUser;
import com.launchdarkly.sdk.LDValue;
import com.launchdarkly.sdk.server.interfaces.FlagValueChangeEvent;
import com.launchdarkly.sdk.server.interfaces.LDClientInterface;
import com.vallalor.config.listener.IConfigValueChangeListener;
import com.vallalor.config.scope.Scope;
import com.vallalor.config.source.AbstractConfigSource;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.Meter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchDarklySource extends AbstractConfigSource {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(LaunchDarklySource.class);
  /**
   * Flag read for each user to get a logging percentage from 0 to 100; see
   * shouldLogEvaluationResult.
   */
  public static final String FEATURE_FLAG_LOG_SAMPLE_RATE_KEY = "feature_flag_log_percentage";
  private static final String HOST_NAME = getHostName();
  private static final Meter METER =
      GlobalOpenTelemetry.get().getMeter("com.vallalor.launchdarkly");
  /**
   * Captures the rule index from a reason text, so that, for example, RULE_MATCH(3,abc) is reduced
   * to RULE_MATCH_3 and rule ids do not become separate metric attribute values.
   */
  private static final Pattern RULE_MATCH_PATTERN =
      Pattern.compile("RULE_MATCH\\((\\d+)[^)]*\\)");
  /**
   * Only these merged parameters are copied into metric attributes; any other caller-supplied
   * parameter is left out of the counter.
   */
  private static final Set<String> ALLOWED_METRIC_KEYS =
      Set.of(Scope.FLAG_KEY, Scope.HOST_KEY, Scope.POD_KEY, Scope.EXTERNAL_VERSION_KEY, Scope.RSTR_SEMANTIC_VERSION_KEY);
  private static final LongCounter EVALUATION_TOTAL_COUNTER =
      METER
          .counterBuilder("gater.feature_flag.evaluation.total")
          .setDescription("Total number of feature flag evaluations via gater")
          .build();

  @NotNull private final LDClientInterface ldClient;
  /**
   * Private copy holding the base context for every evaluation; request params are layered over it
   * in foldRequestParams and never written into it.
   */
  @NotNull private final Map<String, Object> customParameters;

  LaunchDarklySource(
      @NotNull LDClientInterface ldClient,
      @Nullable String podName,
      @Nullable Map<String, Object> customParameters) {
    this.ldClient = ldClient;
    this.customParameters =
        (customParameters == null) ? new HashMap<>() : new HashMap<>(customParameters);
    // A given pod name overwrites any POD_KEY in the passed map, while the host name is filled in
    // only when the map lacks HOST_KEY.
    if (podName != null) {
      this.customParameters.put(Scope.POD_KEY, podName);
    }
    this.customParameters.putIfAbsent(Scope.HOST_KEY, HOST_NAME);

    LOGGER.info("New LaunchDarklySource is created with content: '{}'.", this.customParameters);
  }

  @NotNull
  public static LaunchDarklySourceBuilder builder() {
    return new LaunchDarklySourceBuilder();
  }

  @Override
  @NotNull
  public String getName() {
    return "LaunchDarkly";
  }

  @Override
  protected boolean isExactKeyKnown(@NotNull String exactKey) {
    LOGGER.trace("Checking if '{}' knows the key '{}'", getName(), exactKey);
    return this.ldClient.isFlagKnown(exactKey);
  }

  @Override
  public boolean getBool(@NotNull String key, @Nullable Map<String, Object> params, boolean defaultValue) {
    return getJson(key, params, new JsonPrimitive(defaultValue)).getAsBoolean();
  }

  @Override
  public double getDouble(@NotNull String key, @Nullable Map<String, Object> params, double defaultValue) {
    return getJson(key, params, new JsonPrimitive(defaultValue)).getAsDouble();
  }

  @Override
  public int getInt(@NotNull String key, @Nullable Map<String, Object> params, int defaultValue) {
    return getJson(key, params, new JsonPrimitive(defaultValue)).getAsInt();
  }

  @Override
  public long getLong(@NotNull String key, @Nullable Map<String, Object> params, long defaultValue) {
    // Rejects defaults outside int range before any evaluation, so a default of 3000000000 throws
    // IllegalArgumentException even when the flag exists.
    if (defaultValue < Integer.MIN_VALUE || defaultValue > Integer.MAX_VALUE) {
      throw new IllegalArgumentException(
          "Cannot use defaults that are outside of the range of Integers.");
    }
    return getJson(key, params, new JsonPrimitive(defaultValue)).getAsLong();
  }

  @Override
  @NotNull
  public String getString(@NotNull String key, @Nullable Map<String, Object> params, @NotNull String defaultValue) {
    JsonElement value = getJson(key, params, new JsonPrimitive(defaultValue));
    // JSON objects come back as their serialized text, while primitives go through getAsString, so
    // a numeric value 5 becomes "5".
    return value.isJsonObject() ? value.toString() : value.getAsString();
  }

  @Override
  @NotNull
  public JsonElement getJson(@NotNull String key, @Nullable Map<String, Object> params, @NotNull JsonElement defaultValue) {
    // The same formatted key is used for the evaluation, for FLAG_KEY and for the getValue call.
    String formattedKey = formatKey(key);
    Map<String, Object> paramsPlusCustom = foldRequestParams(params);
    // FLAG_KEY is added only when neither the custom nor the request params set it.
    paramsPlusCustom.putIfAbsent(Scope.FLAG_KEY, formattedKey);
    final LDUser user = LDUserUtils.createUser(paramsPlusCustom);

    // The Gson default is converted to an LDValue by reparsing its JSON text, with JsonNull mapped
    // to LDValue null; the result goes back to Gson the same way.
    final LDValue defaultLDValue =
        JsonNull.INSTANCE.equals(defaultValue)
            ? LDValue.ofNull()
            : LDValue.parse(defaultValue.toString());

    return getValue(
        formattedKey,
        paramsPlusCustom,
        () -> {
          EvaluationDetail<LDValue> evaluationDetail =
              this.ldClient.jsonValueVariationDetail(formattedKey, user, defaultLDValue);

          // The sampling check costs one more flag evaluation for the same user on every call.
          if (shouldLogEvaluationResult(user)) {
            LOGGER.info(
                "key: {}, user: {}, value: {}, reason: {}",
                formattedKey,
                user,
                evaluationDetail.getValue(),
                evaluationDetail.getReason());
          }

          // Metrics use the merged params, so attributes reflect both custom and request values.
          recordEvaluation(evaluationDetail, paramsPlusCustom);

          LDValue value = evaluationDetail.getValue();
          return value.isNull() ? JsonNull.INSTANCE : JsonParser.parseString(value.toJsonString());
        });
  }

  /**
   * Any failure while building attributes or adding to the counter is logged at debug and
   * swallowed, so metrics cannot change the value getJson returns.
   */
  private static void recordEvaluation(EvaluationDetail<LDValue> evaluationDetail, Map<String, Object> paramsPlusCustom) {
    try {
      AttributesBuilder attrsBuilder = Attributes.builder();
      attrsBuilder.put("value", String.valueOf(evaluationDetail.getValue()));
      String reason = String.valueOf(evaluationDetail.getReason());
      // Reasons that start with none of the three prefixes are kept as their full text.
      if (reason.startsWith("RULE_MATCH")) {
        reason = RULE_MATCH_PATTERN.matcher(reason).replaceAll("RULE_MATCH_$1");
      } else if (reason.startsWith("PREREQUISITE_FAILED")) {
        reason = "PREREQUISITE_FAILED";
      } else if (reason.startsWith("ERROR")) {
        reason = "ERROR";
      }
      attrsBuilder.put("reason", reason);
      attrsBuilder.put("lang", "java");
      
      // Values are stringified with String.valueOf; keys absent from the merged params add no
      // attribute.
      ALLOWED_METRIC_KEYS.forEach(k -> {
        Object v = paramsPlusCustom.get(k);
        if (v != null) {
          attrsBuilder.put(AttributeKey.stringKey(k), String.valueOf(v));
        }
      });

      Attributes attrs = attrsBuilder.build();
      EVALUATION_TOTAL_COUNTER.add(1L, attrs);
    } catch (Exception e) {
      LOGGER.debug("Failed to record evaluation metric", e);
    }
  }

  /**
   * Reads the percentage flag with default 0, then draws an integer from 0 to 100 inclusive and
   * logs when the draw is at most the rate: a rate of 100 logs every time, a rate of 0 or below
   * never does.
   */
  private boolean shouldLogEvaluationResult(LDUser user) {
    int sampleRate = this.ldClient.intVariation(FEATURE_FLAG_LOG_SAMPLE_RATE_KEY, user, 0);
    return sampleRate > 0 && ThreadLocalRandom.current().nextInt(0, 101) <= sampleRate;
  }

  @Override
  @NotNull
  public Map<String, JsonElement> getAllValues(@Nullable Map<String, Object> params) {
    // Unlike getJson, no FLAG_KEY is added and no sampling or metrics happen here.
    Map<String, Object> paramsPlusCustom = foldRequestParams(params);
    Map<String, LDValue> flags =
        this.ldClient
            .allFlagsState(LDUserUtils.createUser(paramsPlusCustom))
            .toValuesMap();

    Map<String, JsonElement> jsonFlags = new HashMap<>();

    // Null flag values are stored as Java null rather than JsonNull, so callers see the key mapped
    // to null.
    flags.forEach(
        (flagName, flagValue) ->
            jsonFlags.put(
                flagName,
                flagValue.isNull()
                    ? null
                    : JsonParser.parseString(flagValue.toJsonString())));

    return jsonFlags;
  }

  @Override
  public void addValueChangeListener(@NotNull String key, @Nullable Map<String, Object> params, @NotNull IConfigValueChangeListener listener) {
    // The user is fixed when the listener is added; later changes to the params map do not alter
    // the context the tracker evaluates.
    String formattedKey = formatKey(key);

    Map<String, Object> paramsPlusCustom = foldRequestParams(params);
    LDUser user = LDUserUtils.createUser(paramsPlusCustom);
    LOGGER.debug("Adding change listener for key {} for user {}", formattedKey, user);

    this.ldClient
        .getFlagTracker()
        .addFlagValueChangeListener(
            formattedKey,
            user,
            (FlagValueChangeEvent event) -> {
              LDValue newValue = event.getNewValue();
              LOGGER.debug(
                  "FlagValueChangeEvent called for flag {} and value {}",
                  event.getKey(),
                  newValue);
              listener.onChange(
                  event.getKey(),
                  newValue.isNull()
                      ? JsonNull.INSTANCE
                      : JsonParser.parseString(newValue.toJsonString()));
            });
  }

  @NotNull
  @VisibleForTesting
  Map<String, Object> foldRequestParams(@Nullable Map<String, Object> requestParams) {
    // Request params are applied after the custom ones, so on a shared key the request value wins;
    // the result is a new map, so getJson can add FLAG_KEY without altering customParameters.
    Map<String, Object> foldedParams = new HashMap<>(customParameters);
    if (requestParams != null) {
      foldedParams.putAll(requestParams);
    }
    return foldedParams;
  }

  private static String getHostName() {
    try {
      // Keeps only the first label of the host name, so app1.corp.local becomes app1; if the local
      // host cannot be resolved the value is "unknown".
      return InetAddress.getLocalHost().getHostName().split("\\.")[0];
    } catch (UnknownHostException ex) {
      LOGGER.warn("Could not get host name for LaunchDarklySource, exception: {}", ex);
      return "unknown";
    }
  }

  @Override
  public void close() throws IOException {
    LOGGER.info("Start to shutdown LaunchDarkly client.");
    // The client may be the builder's cached instance for this SDK key, which other sources built
    // with the same key also hold.
    ldClient.close();
    LOGGER.info("Shutdown LaunchDarkly client successfully.");
  }
}
