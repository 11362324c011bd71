/*
 * Stores which service notifications a user has hidden, as a set of ids in preferences under a key
 * derived from realm, user id and bucket. hidden reads that set, and hide validates messages,
 * merges their ids in and writes the set back synchronously.
 */
package ru.selvilor.app;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/** Per-realm, per-user local set of hidden service notification ids. */
final class ServiceMessageHistory {
    private ServiceMessageHistory() {}

    /**
     * Joins realm, user_id and bucket with newlines, hashes the result with SHA-256 and
     * hex-encodes it. Each combination therefore gets its own fixed-length preference key.
     */
    private static String key(Context context, String bucket) throws Exception {
        String material = ProfileScope.realm(context) + "\n" + Api.prefs(context).getString("user_id", "")
                + "\n" + bucket;
        StringBuilder builder = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8))) {
            builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return "hidden-service-v1-" + builder;
    }

    static Set<String> hidden(Context context, String bucket) {
        try {
            // Returns a new HashSet, so callers can change it without touching the stored set; any
            // exception yields an empty set instead.
            return new HashSet<>(Api.prefs(context).getStringSet(key(context, bucket), Collections.emptySet()));
        } catch (Exception ignored) { return Collections.emptySet(); }
    }

    static void hide(Context context, String bucket, Collection<JSONObject> messages) throws Exception {
        Set<String> hidden = hidden(context, bucket);
        for (JSONObject item : messages) {
            // Every message must pass ForwardedContent.service; a single failure aborts before
            // anything is saved.
            if (!ForwardedContent.service(item)) throw new SecurityException("Это не служебное уведомление");
            hidden.add(item.getString("id"));
        }
        // The cap of 4000 ids is checked after merging, and exceeding it saves nothing.
        if (hidden.size() > 4000) throw new IllegalStateException("Слишком много скрытых уведомлений");
        // commit is synchronous and reports success, so a failed write surfaces as an IOException.
        if (!Api.prefs(context).edit().putStringSet(key(context, bucket), hidden).commit()) {
            throw new IOException("Не удалось сохранить скрытие");
        }
    }
}
