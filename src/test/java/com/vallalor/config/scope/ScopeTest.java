/*
 * Checks that Scope turns ids and custom pairs into a plain map under fixed lower-case keys, drops
 * entries for null or empty ids and keys, and refuses list values. It also checks that the
 * deprecated ScopeHelper differs by removing only on null.
 */
package com.vallalor.config.scope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ScopeTest {
  @Test
  void buildsScopeFromIdsAndCustomValues() {
    UUID site = UUID.randomUUID();
    Map<String, Object> scope = new Scope().withUserLuid("u1").withSiteLuid(site).withPodName("pod-a")
        .withCustom("tier", 3).withValues(Map.of("beta", true)).toMap();

    assertEquals(Map.of("userluid", "u1", "siteluid", site.toString(), "pod", "pod-a", "tier", 3, "beta", true), scope);
    // Keys and values alternate, and the unpaired trailing key is dropped.
    assertEquals(Map.of("a", 1, "b", "x"), Scope.custom("a", 1, "b", "x", "trailing"));
  }

  @Test
  void nullOrEmptyIdsAndKeysRemoveEntriesAndUnsupportedValuesAreRefused() {
    Scope scope = new Scope().withUserLuid("u1").withSiteLuid("s1").withPodName("p").withCustom("", "x");

    // The with-methods change the scope in place: the chain's result is discarded, yet the
    // removals show below, where Scope compares equal to an empty Map.
    scope.withUserLuid("").withSiteLuid((UUID) null).withPodName(null).withCustom("", null);

    assertEquals(Map.of(), scope);
    assertThrows(IllegalArgumentException.class, () -> new Scope().withCustom("list", List.of(1)));
    assertThrows(IllegalArgumentException.class, () -> Scope.custom("list", List.of(1)));
  }

  @SuppressWarnings("deprecation")
  @Test
  void scopeHelperRemovesOnlyOnNullAndChecksValueTypes() {
    ScopeHelper helper = new ScopeHelper().withUserLuid("u1").withSiteLuid("").withPodName("p").withCustom("n", 2.5);

    helper.withPodName(null);

    assertEquals(Map.of("userluid", "u1", "siteluid", "", "n", 2.5), helper.toMap());
    assertThrows(IllegalArgumentException.class, () -> helper.withValues(Map.of("list", List.of())));
  }
}
