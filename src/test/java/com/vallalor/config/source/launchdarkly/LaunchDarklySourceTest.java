/*
 * Runs LaunchDarklySource and its builder against a LaunchDarkly TestData source, so flags are set
 * in memory and no network or events are involved. The tests cover typed and JSON reads through
 * CompositeSource, rules on scope attributes, change listeners, and evaluation counts recorded in
 * a global OpenTelemetry meter. They also cover client sharing by SDK key, the version and key
 * helpers, and how LDUserUtils builds a user from a scope. Cached clients are static, so they are
 * cleared after every test.
 */
package com.vallalor.config.source.launchdarkly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.launchdarkly.sdk.LDUser;
import com.launchdarkly.sdk.LDValue;
import com.launchdarkly.sdk.UserAttribute;
import com.launchdarkly.sdk.server.Components;
import com.launchdarkly.sdk.server.LDClient;
import com.launchdarkly.sdk.server.LDConfig;
import com.launchdarkly.sdk.server.integrations.TestData;
import com.launchdarkly.sdk.server.interfaces.DataSourceStatusProvider;
import com.vallalor.config.scope.Scope;
import com.vallalor.config.source.CompositeSource;
import com.vallalor.core.config.PropertiesAppConfig;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.data.LongPointData;
import io.opentelemetry.sdk.testing.exporter.InMemoryMetricReader;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

// Runs first (junit-platform.properties), so the meter is set globally before LaunchDarklySource loads.
@Order(1)
class LaunchDarklySourceTest {
  private static final InMemoryMetricReader METRICS = InMemoryMetricReader.create();

  static {
    // GlobalOpenTelemetry.set may run only once per JVM, and a second call throws
    // IllegalStateException; hence the static block.
    GlobalOpenTelemetry.set(OpenTelemetrySdk.builder()
        .setMeterProvider(SdkMeterProvider.builder().registerMetricReader(METRICS).build()).build());
  }

  private final TestData testData = TestData.dataSource();

  private LDConfig.Builder config() {
    return new LDConfig.Builder().dataSource(testData).events(Components.noEvents());
  }

  @AfterEach
  void clearClients() {
    // ldClients is a static cache keyed by SDK key and shared by all builders. Without clearing
    // it, a later test would get an earlier test's client.
    LaunchDarklySourceBuilder.clearExistingClients();
  }

  @Test
  void flagsFromAGivenClient() throws Exception {
    testData.update(testData.flag("dark").booleanFlag().variationForAllUsers(true));
    testData.update(testData.flag("features.limit").valueForAllUsers(LDValue.of(5)));
    testData.update(testData.flag("theme").valueForAllUsers(LDValue.parse("{\"color\":\"red\"}")));
    // beta is false unless the user's tier attribute is "gold".
    testData.update(testData.flag("beta").booleanFlag().fallthroughVariation(false)
        .ifMatch(UserAttribute.forName("tier"), LDValue.of("gold")).thenReturn(true));
    LDClient client = new LDClient("sdk-key", config().build());
    CompositeSource source = CompositeSource.builder().setLdClient(client).setPodName("pod-1").build();

    assertTrue(source.getBool("dark"));
    // The flag "features.limit" answers "limit", and its integer value 5 also reads as the double
    // 5.0.
    assertEquals(5, source.getInt("limit"));
    assertEquals(5.0, source.getDouble("features.limit"));
    assertEquals("{\"color\":\"red\"}", source.getString("theme"));
    // Silver misses the rule and gets the fallthrough false. A scope with no user id still matches
    // on tier and gets true.
    assertFalse(source.getBool("beta", new Scope().withUserLuid("u1").withCustom("tier", "silver")));
    assertTrue(source.getBool("beta", Scope.custom("tier", "gold")));
    assertEquals(7, source.getInt("unknown", 7));
    Map<String, JsonElement> all = source.getAllValues(Scope.custom("tier", "gold"));
    assertEquals(new JsonPrimitive(true), all.get("beta"));
    assertEquals(JsonParser.parseString("{\"color\":\"red\"}"), all.get("theme"));

    BlockingQueue<String> changes = new LinkedBlockingQueue<>();
    // Change events arrive on another thread, so the listener writes to a queue that the test
    // polls for up to five seconds.
    source.addValueChangeListener("dark", null, (flag, value) -> changes.add(flag + "=" + value));
    testData.update(testData.flag("dark").booleanFlag().variationForAllUsers(false));
    assertEquals("dark=false", changes.poll(5, TimeUnit.SECONDS));
    // Only the single getBool("dark") read is counted for pod-1; the getAllValues call and the
    // change event add nothing to the counter.
    assertEquals(1L, evaluations("dark", "pod-1"));

    source.close();
    // Closing the source shuts the client it was given, so that client's data source turns OFF.
    assertEquals(DataSourceStatusProvider.State.OFF, client.getDataSourceStatusProvider().getStatus().getState());
  }

  @Test
  void flagsFromAnSdkKeyShareAClientAndSeeTheVersions() {
    // new-ui matches on the semantic version attribute, which the builder derives from the
    // four-part version in the app config: 2024.1.2.345 becomes 2024.1.2+345.
    testData.update(testData.flag("new-ui").booleanFlag().fallthroughVariation(false)
        .ifMatch(UserAttribute.forName(Scope.RSTR_SEMANTIC_VERSION_KEY), LDValue.of("2024.1.2+345")).thenReturn(true));
    testData.update(testData.flag("channel").variations(LDValue.of("stable"), LDValue.of("edge")).fallthroughVariation(0)
        .ifMatch(UserAttribute.forName("region"), LDValue.of("eu")).thenReturn(1));
    Properties properties = new Properties();
    properties.setProperty(LaunchDarklySourceBuilder.APPCONFIG_LD_SDKKEY_KEY, "sdk-key-1");
    properties.setProperty(LaunchDarklySourceBuilder.APPCONFIG_VERSION_EXTERNAL_KEY, "2024.1");
    properties.setProperty(LaunchDarklySourceBuilder.APPCONFIG_VERSION_RSTR_KEY, "2024.1.2.345");

    LaunchDarklySource source = new LaunchDarklySourceBuilder(config())
        .withAppConfig(new PropertiesAppConfig(properties))
        .withCustomParameters(Map.of("region", "eu"))
        .withPodName("pod-2")
        .build();
    // The SDK key is the same, so the cached client is reused. This builder has no app config,
    // hence no version attribute, and new-ui is false for it.
    LaunchDarklySource again = new LaunchDarklySourceBuilder(config()).withSdkKey("sdk-key-1").build();

    assertTrue(source.getBool("new-ui"));
    assertEquals("edge", source.getString("channel"));
    // The call's region "us" overrides the builder's custom "eu", so the rule misses and channel
    // is "stable".
    assertEquals("stable", source.getString("channel", Map.of("region", "us"), ""));
    // With no call parameters, the folded map still carries the external version and the pod name
    // from the builder.
    assertEquals("2024.1", source.foldRequestParams(null).get(Scope.EXTERNAL_VERSION_KEY));
    assertEquals("pod-2", source.foldRequestParams(null).get(Scope.POD_KEY));
    assertFalse(again.getBool("new-ui"));
    // For a cached key, getOrCreateClient returns the stored client, and only one client exists
    // for both sources.
    assertSame(LaunchDarklySourceBuilder.ldClients.get("sdk-key-1"),
        new LaunchDarklySourceBuilder(config()).getOrCreateClient("sdk-key-1", config().build()));
    assertEquals(1, LaunchDarklySourceBuilder.ldClients.size());
  }

  @Test
  void builderRefusesNoKeyAndNoClientAndConvertsVersions() {
    assertThrows(IllegalArgumentException.class, () -> new LaunchDarklySourceBuilder(config()).withSdkKey(" ").build());
    assertFalse(CompositeSource.builder().setPodName("pod").build().isKnown("anything"));

    assertEquals("2024.1.2+345", LaunchDarklySourceBuilder.toSemanticVersion("2024.1.2.345"));
    // Only four dot-separated numeric parts convert; three parts, or a part that is not numeric,
    // give null.
    assertNull(LaunchDarklySourceBuilder.toSemanticVersion("2024.1.2"));
    assertNull(LaunchDarklySourceBuilder.toSemanticVersion("2024.x.2.345"));
    assertEquals("abcd***-wxyz", LaunchDarklySourceBuilder.getMaskedSdkKey("abcdefghwxyz"));
    assertEquals("short", LaunchDarklySourceBuilder.getMaskedSdkKey("short"));
  }

  @Test
  void evaluationRulesOfTheSource() throws Exception {
    testData.update(testData.flag("big").valueForAllUsers(LDValue.of(3)));
    LaunchDarklySource source = LaunchDarklySource.builder().withLdClient(new LDClient("sdk-key", config().build()))
        .withCustomParameters(Map.of("host", "h1", "region", "eu")).build();

    // A default outside the int range is refused even though the flag exists; a default that fits
    // gives the flag's value 3.
    assertThrows(IllegalArgumentException.class, () -> source.getLong("big", null, 3_000_000_000L));
    assertEquals(3L, source.getLong("big", null, 1L));
    assertEquals(Map.of("host", "h2", "region", "eu"), source.foldRequestParams(Map.of("host", "h2")));
    source.close();
  }

  @Test
  void userIsBuiltFromTheScope() {
    // With no user id the user gets the anonymous key. The whole number 5 becomes a long
    // attribute, 2.5 stays a double, and the JSON array is carried as JSON.
    LDUser anonymous = LDUserUtils.createUser(Scope.custom("whole", 5, "fraction", 2.5, "json", JsonParser.parseString("[1,2]")));
    LDUser user = LDUserUtils.createUser(new Scope().withUserLuid("u1"));

    assertEquals(LDUserUtils.ANONYMOUS_LD_USER_ID, anonymous.getKey());
    assertEquals(LDValue.of(5L), anonymous.getAttribute(UserAttribute.forName("whole")));
    assertEquals(LDValue.of(2.5), anonymous.getAttribute(UserAttribute.forName("fraction")));
    assertEquals(LDValue.parse("[1,2]"), anonymous.getAttribute(UserAttribute.forName("json")));
    assertEquals("u1", user.getKey());
    assertEquals(LDUserUtils.ANONYMOUS_LD_USER_ID, LDUserUtils.createUserId(null));
    Map<String, Object> nullId = new HashMap<>();
    nullId.put(Scope.USER_LUID_KEY, null);
    assertEquals(LDUserUtils.ANONYMOUS_LD_USER_ID, LDUserUtils.createUser(nullId).getKey());
  }

  private static long evaluations(String flag, String pod) {
    // Sums the points of the evaluation counter whose flag and pod attributes both match. The
    // reader is shared, so counts add up across the tests of the class.
    return METRICS.collectAllMetrics().stream()
        .filter(metric -> metric.getName().equals("gater.feature_flag.evaluation.total"))
        .flatMap(metric -> metric.getLongSumData().getPoints().stream())
        .filter(point -> flag.equals(point.getAttributes().get(AttributeKey.stringKey("flag")))
            && pod.equals(point.getAttributes().get(AttributeKey.stringKey("pod"))))
        .mapToLong(LongPointData::getValue).sum();
  }
}
