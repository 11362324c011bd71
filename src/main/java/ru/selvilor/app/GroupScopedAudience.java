/*
 * Checks that a server-supplied device list for an open group agrees, member by member, with each
 * member's roster certificate, and derives an audience hash from the result. verify first filters
 * the raw devices through GroupAuthorityClient.recipients, then validates them and groups them by
 * user and device id. It then walks the group's members in order, binds each user's sorted devices
 * to that user's certified roster state, and records one roster entry per member. The local device
 * must appear exactly once and everything else becomes a peer. Every rejection raises the same
 * SecurityException.
 */
package ru.selvilor.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupScopedAudience {
    /**
     * Holds its own copies: the arrays are re-parsed from their text, and the certificates are
     * kept as strings, so later edits to the caller's objects don't reach the result.
     */
    static final class Result {
        final String hash;
        final JSONArray devices;
        final JSONArray recipients;
        private final Map<String, String> certified;
        Result(String hash, JSONArray devices, JSONArray recipients, Map<String, JSONObject> certificates) throws Exception {
            this.hash = hash;
            this.devices = new JSONArray(devices.toString());
            this.recipients = new JSONArray(recipients.toString());
            Map<String, String> copy = new TreeMap<>();
            for (Map.Entry<String, JSONObject> entry : certificates.entrySet()) copy.put(entry.getKey(), entry.getValue().toString());
            certified = Collections.unmodifiableMap(copy);
        }
        /**
         * Returns a fresh parse on each call, so callers may modify it freely; an unknown user id
         * raises the same denial as a failed verification.
         */
        JSONObject certificate(String userId) throws Exception {
            String value = certified.get(userId);
            if (value == null) throw denied();
            return new JSONObject(value);
        }
    }

    private static SecurityException denied() { return new SecurityException("Не подтверждён полный состав устройств этой группы"); }

    /**
     * The element order (user, device, signal id, identity key) feeds the audience hash, so
     * reordering it changes every hash.
     */
    private static JSONArray tuple(JSONObject device) throws Exception {
        return new JSONArray().put(device.getString("user_id")).put(device.getString("device_id"))
            .put(GroupAuthority.integer(device.opt("signal_device_id"))).put(device.getString("identity_key"));
    }

    /**
     * Keeps only four fields and drops everything else; ids must be 1 to 128 characters from the
     * allowed set and signal ids must lie in 1..127, so a signal id of 0 or 128 is denied.
     */
    private static JSONObject projection(JSONObject source) throws Exception {
        String user = source.getString("user_id"), device = source.getString("device_id");
        String key = source.getString("identity_key");
        long signal = GroupAuthority.integer(source.opt("signal_device_id"));
        if (!user.matches("[a-zA-Z0-9._:-]{1,128}") || !device.matches("[a-zA-Z0-9._:-]{1,128}")
            || signal < 1 || signal > 127 || key.length() > 128) throw denied();
        return Api.obj("user_id", user, "device_id", device, "signal_device_id", signal, "identity_key", key);
    }

    static Result verify(JSONObject group, JSONArray rawDevices, Map<String, JSONObject> rawCertificates, JSONObject self, long now) throws Exception {
        // The size caps are applied before any per-device work, and only a group whose status is
        // exactly "open" proceeds.
        if (group == null || rawDevices == null || rawCertificates == null || self == null
            || rawDevices.length() > 63500 || rawDevices.toString().length() > 4_194_304
            || !"open".equals(group.optString("status"))) throw denied();
        JSONArray devices = GroupAuthorityClient.recipients(group, rawDevices, now);
        JSONArray members = group.getJSONArray("members");
        // A certificate map whose entry count differs from the member count is rejected before any
        // member is examined.
        if (rawCertificates.size() != members.length()) throw denied();
        // Maps user to device id to projected device; TreeMaps keep iteration sorted by device id,
        // so tuple order and the hash don't depend on the server's order, and a repeated user and
        // device pair is denied.
        Map<String, SortedMap<String, JSONObject>> expected = new TreeMap<>();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject projected = projection(devices.getJSONObject(i));
            String user = projected.getString("user_id"), device = projected.getString("device_id");
            if (expected.computeIfAbsent(user, ignored -> new TreeMap<>()).putIfAbsent(device, projected) != null)
                throw denied();
        }
        JSONArray rosterEntries = new JSONArray(), accepted = new JSONArray(), peers = new JSONArray();
        int selfSeen = 0;
        for (int memberIndex = 0; memberIndex < members.length(); memberIndex++) {
            JSONObject member = members.getJSONObject(memberIndex);
            JSONObject root = member.getJSONObject("root");
            String user = member.getString("user_id");
            JSONObject certificate = rawCertificates.get(user);
            SortedMap<String, JSONObject> userDevices = expected.get(user);
            // Each member needs both a certificate and at least one device, and the certificate
            // must name this group.
            if (certificate == null || userDevices == null || !group.getString("group_id").equals(certificate.optString("group_id")))
                throw denied();
            JSONObject anchor = certificate.getJSONObject("anchor"), state = certificate.getJSONObject("state");
            // The anchor and the state must both belong to the member, the anchor must be the same
            // device as the member's root, and the state hash must be 64 lowercase hex characters.
            if (!user.equals(anchor.optString("user_id")) || !user.equals(state.optString("user_id"))
                || !GroupHistoryCodec.sameDevice(anchor, root) || !state.getString("hash").matches("[a-f0-9]{64}"))
                throw denied();
            JSONArray userDeviceArray = new JSONArray(), tuples = new JSONArray();
            // Signal ids must be unique within one user: two devices of the same user both using
            // signal id 2 are denied.
            Set<Integer> signalIds = new HashSet<>();
            for (JSONObject device : userDevices.values()) {
                if (!signalIds.add(device.getInt("signal_device_id"))) throw denied();
                userDeviceArray.put(device);
                tuples.put(tuple(device));
                accepted.put(device);
                // The own device must appear exactly once and match the local identity
                if (user.equals(self.optString("user_id")) && device.getString("device_id").equals(self.optString("device_id"))) {
                    if (device.getInt("signal_device_id") != GroupAuthority.integer(self.opt("signal_device_id"))
                        || !device.getString("identity_key").equals(self.optString("identity_key"))) throw denied();
                    selfSeen++;
                } else peers.put(device);
            }
            // Each user's device set is checked against the certified roster state before the
            // entry is recorded.
            DeviceRoster.bindDevices(state, userDeviceArray, now);
            rosterEntries.put(new JSONArray().put(user).put(state.getString("hash")).put(tuples));
        }
        // For example, three members but devices spread over four users fails the size comparison
        // and is denied.
        if (selfSeen != 1 || expected.size() != members.length()) throw denied();
        // Audience hash over every member's roster state and device tuples
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(WireJson.encode(rosterEntries).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(64);
        // Masking with 0xff gives each byte two lowercase hex digits, so the byte -1 becomes "ff"
        // and the result is 64 characters.
        for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        // accepted includes the local device, while peers excludes it.
        return new Result(hex.toString(), accepted, peers, rawCertificates);
    }

    private GroupScopedAudience() {}
}
