/*
 * Turns a parameter map into a LaunchDarkly LDUser. The user key comes from the
 * Scope.USER_LUID_KEY entry and falls back to ANONYMOUS_LD_USER_ID. Every map entry then becomes a
 * custom attribute, converted according to its runtime type.
 */
package com.vallalor.config.source.launchdarkly;

import com.google.gson.JsonElement;
import com.launchdarkly.sdk.LDUser;
import com.launchdarkly.sdk.LDValue;
import com.vallalor.config.scope.Scope;
import com.vallalor.config.value.converter.NumericConverter;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public final class LDUserUtils {

    public static final String ANONYMOUS_LD_USER_ID = "ANONYMOUS_USER_ID";

    private LDUserUtils() {
    }

    @NotNull
    public static String createUserId(@Nullable final Map<String, Object> params) {
        // A null map, a missing or null "userluid" entry, or an empty id all yield
        // ANONYMOUS_LD_USER_ID.
        if (params == null) {
            return ANONYMOUS_LD_USER_ID;
        }

        // Objects.toString substitutes the anonymous id when the entry is absent or null, and
        // otherwise stringifies it. For example, a value of 7 yields "7", while "" is turned into
        // the anonymous id by defaultIDIfEmpty.
        final String id = Objects.toString(params.get(Scope.USER_LUID_KEY), ANONYMOUS_LD_USER_ID);

        return defaultIDIfEmpty(id);
    }

    @NotNull
    public static LDUser createUser(@Nullable final Map<String, Object> params) {

        return createUser(createUserId(params), params);
    }

    @NotNull
    public static LDUser createUser(@Nullable final String userId, @Nullable final Map<String, Object> params) {

        final LDUser.Builder ldUserBuilder = new LDUser.Builder(defaultIDIfEmpty(userId));

        // Every entry is added as a custom attribute, including the entry that supplied the user
        // id.
        if (params != null && !params.isEmpty()) {
            addParametersToLdUser(ldUserBuilder, params);
        }

        return ldUserBuilder.build();
    }

    private static void addParametersToLdUser(@NotNull final LDUser.Builder ldUserBuilder, @NotNull final Map<String, Object> params) {

        for (Map.Entry<String, Object> entry : params.entrySet()) {

            addObjectToLdUser(ldUserBuilder, entry.getKey(), entry.getValue());
        }
    }

    private static void addObjectToLdUser(@NotNull final LDUser.Builder ldUserBuilder,
                                          @NotNull final String key,
                                          @Nullable final Object value) {

        // Dispatches on type: null becomes an LDValue null and a Boolean stays boolean. A Number
        // becomes a long when NumericConverter.isWholeNumber accepts it and a double otherwise. A
        // JsonElement is reparsed from its JSON text, and anything else falls back to toString.
        if (value == null) {
            ldUserBuilder.custom(key, LDValue.ofNull());
        } else if (value instanceof Boolean) {
            ldUserBuilder.custom(key, (Boolean) value);
        } else if (value instanceof Number) {
            if (NumericConverter.isWholeNumber(value)) {
                ldUserBuilder.custom(key, ((Number) value).longValue());
            } else {
                ldUserBuilder.custom(key, NumericConverter.INSTANCE.convert(value).doubleValue());
            }
        } else if (value instanceof JsonElement) {
            ldUserBuilder.custom(key, LDValue.parse(value.toString()));
        } else {
            ldUserBuilder.custom(key, value.toString());
        }
    }

    @VisibleForTesting
    @NotNull
    static String defaultIDIfEmpty(@Nullable final String id) {
        // Only null and zero-length ids are replaced; a blank id such as " " is kept as is.
        if (id == null || id.isEmpty()) {
            return ANONYMOUS_LD_USER_ID;
        }
        return id;
    }
}
