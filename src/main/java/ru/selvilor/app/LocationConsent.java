/*
 * Keeps a local, owner-scoped lease of location-sharing consent as JSON: version 1, owner, general
 * and extra maps of recipient to {starts_at, session_id, access_until}, plus last_id and
 * last_action. apply validates an action and returns a new lease built from a copy of current.
 * effective merges both maps into the live grant for each recipient. reusableLease is a separate
 * timing check on server and local timestamps.
 */
package ru.selvilor.app;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocationConsent {
    /**
     * Accepts only Strings of 1 to 128 ASCII letters, digits or . _ : -.
     */
    private static boolean isValidId(Object value) {
        return value instanceof String && ((String) value)
                .matches("[A-Za-z0-9._:-]{1,128}");
    }

    /**
     * Makes a deep copy by serializing and reparsing.
     */
    private static JSONObject copy(JSONObject value) throws Exception {
        return new JSONObject(value.toString());
    }

    /**
     * A null access_until never expires; otherwise a grant is live only while strictly after now,
     * so equal means expired.
     */
    private static boolean isLive(JSONObject grant, long now) throws Exception {
        return grant.isNull("access_until") || grant.getLong("access_until") > now;
    }

    /**
     * NULL stands for no end and wins; otherwise the larger value wins, e.g. 1000 and 2000 give
     * 2000.
     */
    private static Object laterOf(Object left, Object right) {
        if (left == JSONObject.NULL || right == JSONObject.NULL) {
            return JSONObject.NULL;
        }
        return Math.max(((Number) left).longValue(),
                ((Number) right).longValue());
    }

    static JSONObject apply(JSONObject current, String owner, JSONObject action,
                            long now) throws Exception {
        if (!isValidId(owner) || now <= 0) {
            throw new SecurityException("Неверный владелец геопозиции");
        }
        JSONObject lease = current.length() == 0
                ? new JSONObject().put("version", 1).put("owner", owner)
                .put("general", new JSONObject()).put("extra", new JSONObject())
                : copy(current);
        if (lease.getInt("version") != 1 || !owner.equals(lease.getString("owner"))) {
            throw new SecurityException("Локальное согласие другого аккаунта");
        }
        String kind = action.getString("kind");
        String id = action.getString("id");
        if (!isValidId(id) || !java.util.Arrays.asList(
                "replace", "add", "set-extra", "revoke-extra", "off")
                .contains(kind)) {
            throw new SecurityException("Неверное действие доступа");
        }
        JSONArray recipientArray = action.getJSONArray("recipients");
        java.util.TreeSet<String> recipients = new java.util.TreeSet<>();
        for (int i = 0; i < recipientArray.length(); i++) {
            Object value = recipientArray.get(i);
            // Rejects the owner and duplicates, and the TreeSet sorts recipients so the
            // fingerprint does not depend on input order.
            if (!isValidId(value) || owner.equals(value) || !recipients.add((String) value)) {
                throw new SecurityException("Неверный локальный получатель");
            }
        }
        // Caps the list at 500, and only off may have an empty list.
        if (recipients.size() > 500 || (!kind.equals("off") && recipients.isEmpty())) {
            throw new SecurityException("Выберите получателей");
        }
        Object rawHours = action.get("hours");
        // hours must be exactly 0, 1, 12 or 24; 12.5 passes the list check via intValue 12 but
        // fails the doubleValue test.
        if (!(rawHours instanceof Number)
                || !java.util.Arrays.asList(0, 1, 12, 24)
                .contains(((Number) rawHours).intValue())
                || ((Number) rawHours).doubleValue() != ((Number) rawHours).intValue()) {
            throw new SecurityException("Неверный срок согласия");
        }
        int hours = ((Number) rawHours).intValue();
        boolean resume = action.optBoolean("preserve_expiry", false);
        // For example ["add",["a","b"],12,false].
        String fingerprint = new JSONArray().put(kind).put(new JSONArray(recipients))
                .put(hours).put(resume).toString();
        // Replaying the last id with an identical fingerprint returns the lease unchanged, while
        // the same id with different content throws.
        if (id.equals(lease.optString("last_id"))) {
            if (!fingerprint.equals(lease.optString("last_action"))) {
                throw new SecurityException("Изменённый повтор доступа: откройте настройки заново");
            }
            return lease;
        }

        JSONObject general = lease.getJSONObject("general");
        JSONObject extra = lease.getJSONObject("extra");
        // 0 hours means no end; now=1000 with hours=12 gives 1000 + 43,200,000 = 43,201,000.
        Object accessUntil = hours == 0 ? JSONObject.NULL : now + hours * 3_600_000L;
        if (kind.equals("off")) {
            general = new JSONObject();
            extra = new JSONObject();
        } else if (kind.equals("replace")) {
            JSONObject replacement = new JSONObject();
            Object kept = accessUntil;
            // Only replace writes general and gives every grant the same expiry, so the first
            // grant's live expiry stands for all of them.
            if (resume && general.length() > 0) {
                JSONObject existing = general.getJSONObject(general.keys().next());
                if (isLive(existing, now)) kept = existing.get("access_until");
            }
            for (String recipient : recipients) {
                replacement.put(recipient, grant(general.optJSONObject(recipient), kept, now));
            }
            general = replacement;
        } else {
            for (String recipient : recipients) {
                if (kind.equals("revoke-extra")) {
                    extra.remove(recipient);
                    continue;
                }
                JSONObject existing = extra.optJSONObject(recipient);
                // add extends a live extra grant to the later expiry, while set-extra overwrites
                // it; with an existing 5000 and a new 3000, add keeps 5000 and set-extra sets
                // 3000.
                Object until = kind.equals("add") && existing != null && isLive(existing, now)
                        ? laterOf(existing.get("access_until"), accessUntil) : accessUntil;
                extra.put(recipient, grant(existing, until, now));
            }
        }
        lease.put("general", general).put("extra", extra).put("last_id", id)
                .put("last_action", fingerprint);
        // The cap counts merged live recipients after the change, and a throw here leaves current
        // untouched because lease is a copy.
        if (effective(lease, owner, now).length() > 500) {
            throw new SecurityException("Слишком много локальных получателей");
        }
        return lease;
    }

    /**
     * A live existing grant keeps its starts_at and session_id; a missing or expired one restarts
     * at now with a random UUID session.
     */
    private static JSONObject grant(JSONObject existing, Object accessUntil, long now)
            throws Exception {
        return new JSONObject()
                .put("starts_at", existing != null && isLive(existing, now)
                        ? existing.getLong("starts_at") : now)
                .put("session_id", existing != null && isLive(existing, now)
                        ? existing.getString("session_id") : UUID.randomUUID().toString())
                .put("access_until", accessUntil);
    }

    /**
     * An empty lease yields no grants; otherwise the owner and every key are checked again before
     * merging.
     */
    static JSONObject effective(JSONObject lease, String owner, long now) throws Exception {
        if (lease.length() == 0) return new JSONObject();
        if (lease.getInt("version") != 1 || !owner.equals(lease.getString("owner"))) {
            throw new SecurityException("Локальное согласие другого аккаунта");
        }
        JSONObject result = new JSONObject();
        for (String scope : new String[]{"general", "extra"}) {
            JSONObject grants = lease.getJSONObject(scope);
            for (java.util.Iterator<String> it = grants.keys(); it.hasNext(); ) {
                String recipient = it.next();
                if (!isValidId(recipient) || recipient.equals(owner)) {
                    throw new SecurityException("Неверный локальный получатель");
                }
                JSONObject grant = grants.getJSONObject(recipient);
                if (!isLive(grant, now)) continue;
                JSONObject existing = result.optJSONObject(recipient);
                if (existing == null) result.put(recipient, copy(grant));
                else {
                    Object newest = laterOf(existing.get("access_until"), grant.get("access_until"));
                    // A recipient in both maps keeps the grant with the earlier starts_at, with
                    // ties going to general, and takes the later expiry of the two.
                    if (grant.getLong("starts_at") < existing.getLong("starts_at")) {
                        result.put(recipient, copy(grant));
                    }
                    result.getJSONObject(recipient).put("access_until", newest);
                }
            }
        }
        return result;
    }

    /**
     * Needs a past server time: true once more than 30 s after serverAt, or within that window
     * only when now equals localAt. With serverAt=1000, now=20000 is false unless localAt=20000,
     * and now=31001 is true.
     */
    static boolean reusableLease(long now, long localAt, long serverAt) {
        return serverAt > 0 && now > serverAt
                && (now > serverAt + 30_000 || (localAt > 0 && now == localAt));
    }
}
