/*
 * Two helpers built on the server profile and the device address book. admin scans the profile's
 * user.roles array for "admin". contacts returns the registered users whose numbers appear in the
 * address book, backed by an encrypted cache. It serves the cache when permission is absent, when
 * the cache is under five minutes old, or when a refresh fails. Otherwise it resolves numbers with
 * the server in batches and rewrites the cache.
 */
package ru.selvilor.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Contact importing and role inspection. */
final class LinkContactSync {
    /**
     * A missing user object or roles array yields false.
     */
    static boolean admin(JSONObject profile) {
        JSONObject user = profile.optJSONObject("user");
        JSONArray roles = user == null ? null : user.optJSONArray("roles");
        for (int i = 0; roles != null && i < roles.length(); i++)
            if ("admin".equals(roles.optString(i))) return true;
        return false;
    }

    static JSONArray contacts(Context c, boolean permission) throws Exception {
        JSONObject cached = EncryptedChatCache.get(c, "contacts", "registered");
        JSONArray users = cached == null ? new JSONArray() : cached.optJSONArray("users");
        if (users == null) users = new JSONArray();
        // Cache entries whose name_schema is not 2 are dropped, so older-format users are never
        // returned.
        if (cached == null || cached.optInt("name_schema") != 2) users = new JSONArray();
        // Without both the caller's flag and the runtime grant, the address book is not read and
        // the cached list, possibly empty, is returned.
        if (!permission || c.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) return users;
        // The cache counts as fresh for 300,000 ms, so an entry written four minutes ago is
        // returned as is.
        if (cached != null && cached.optInt("name_schema") == 2
                && System.currentTimeMillis() - cached.optLong("at") < 5 * 60_000) return users;
        // If the query, a resolve request or the cache write fails, the previously cached list is
        // returned unchanged.
        try {
            // LinkedHashSet removes duplicate normalised numbers while keeping first-seen order.
            // Numbers that normalise to empty are skipped.
            LinkedHashSet<String> phones = new LinkedHashSet<>();
            try (var cur = c.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract
                            .CommonDataKinds.Phone.NUMBER}, null, null, null)) {
                while (cur != null && cur.moveToNext()) {
                    String n = PhoneNumbers.normalize(cur.getString(0));
                    if (!n.isEmpty()) phones.add(n);
                }
            }
            JSONArray out = new JSONArray();
            ArrayList<String> all = new ArrayList<>(phones);
            String you = Api.prefs(c).getString("user_id", "");
            // Numbers go to the server in groups of at most 100, so 250 numbers become requests of
            // 100, 100 and 50.
            for (int i = 0; i < all.size(); i += 100) {
                JSONArray batch = new JSONArray();
                for (int j = i; j < Math.min(i + 100, all.size()); j++) batch.put(all.get(j));
                var res = Api.call(c, "POST", "/link/contacts/resolve",
                        Api.obj("phones", batch)).optJSONArray("matches");
                for (int j = 0; res != null && j < res.length(); j++) {
                    JSONObject o = res.getJSONObject(j);
                    // The signed-in user's own account is left out of the results.
                    if (!you.equals(o.optString("id")))
                        out.put(new JSONObject(o.toString()).put("active", 1)
                                .put("roles", new JSONArray().put("messenger")));
                }
            }
            // The cache is written only after every batch succeeds, and the write stamps the new
            // freshness time.
            EncryptedChatCache.put(c, "contacts", "registered", Api.obj(
                    "at", System.currentTimeMillis(), "name_schema", 2, "users", out));
            return out;
        } catch (Exception e) { return users; }
    }
}
