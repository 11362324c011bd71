/*
 * Validates a server's PQXDH prekey-bundle response for one group member and converts it into
 * libsignal PreKeyBundle objects. verify first ties the supplied roster to that member's root
 * device, and the response's roster_head to the roster state. It then checks the preliminary
 * devices against that state and pairs each bundle one to one with a device by device_id. Keys are
 * decoded as strict Base64, and both prekey signatures are verified with the device's identity
 * key. The resulting map is keyed by device id in response order.
 */
package ru.selvilor.app;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.kem.KEMPublicKey;
import org.signal.libsignal.protocol.state.PreKeyBundle;

final class GroupScopedBundles {
    /**
     * Every rejection uses this one message, so callers cannot tell which check failed.
     */
    private static SecurityException bad() { return new SecurityException("PQXDH-набор не соответствует подписанному составу группы"); }
    // Accepts only canonical Base64 whose decoded length lies within the bounds
    private static byte[] bytes(String text, int minimum, int maximum) throws Exception {
        // The cap allows the padded Base64 length of the maximum size plus four characters; for a
        // maximum of 33 bytes that is 44 + 4 = 48.
        if (text == null || text.length() > ((maximum + 2) / 3) * 4 + 4) throw bad();
        byte[] value;
        try { value = Base64.getDecoder().decode(text); } catch (IllegalArgumentException bad) { throw bad(); }
        // Re-encoding and comparing rejects any text that isn't the standard padded encoding of
        // its bytes, for example input without padding.
        if (value.length < minimum || value.length > maximum || !Base64.getEncoder().encodeToString(value).equals(text)) throw bad();
        return value;
    }

    static Map<String, PreKeyBundle> verify(JSONObject group, String userId, JSONObject roster, JSONArray preliminaryDevices, JSONObject response, long now) throws Exception {
        if (group == null || userId == null || roster == null || preliminaryDevices == null || response == null
            || preliminaryDevices.length() > 127 || response.toString().length() > 4_194_304) throw bad();
        JSONArray members = group.getJSONArray("members");
        JSONObject root = null;
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            // If the user id appears more than once, the root of the last matching member is used.
            if (userId.equals(member.getString("user_id"))) root = member.getJSONObject("root");
        }
        if (root == null || !group.getString("group_id").equals(roster.optString("group_id"))
            || !userId.equals(roster.getJSONObject("anchor").optString("user_id"))
            || !GroupHistoryCodec.sameDevice(root, roster.getJSONObject("anchor"))) throw bad();
        JSONObject state = roster.getJSONObject("state"), head = response.optJSONObject("roster_head");
        // The head must match the state exactly in hash, sequence and expiry, and an expiry equal
        // to now already counts as expired.
        if (head == null || !state.getString("hash").equals(head.optString("hash"))
            || GroupAuthority.integer(head.opt("sequence")) != state.getLong("sequence")
            || GroupAuthority.integer(head.opt("expires_at")) != state.getLong("expires_at")
            || state.getLong("expires_at") <= now) throw bad();
        DeviceRoster.requireMembers(state, preliminaryDevices, now);
        JSONArray bundles = response.optJSONArray("bundles");
        // Counting first means every bundle must match a device, with none left over.
        if (bundles == null || bundles.length() != preliminaryDevices.length()) throw bad();
        Map<String, JSONObject> expected = new LinkedHashMap<>();
        for (int i = 0; i < preliminaryDevices.length(); i++) {
            JSONObject device = preliminaryDevices.getJSONObject(i);
            // All preliminary devices must belong to this user; a repeated device id is rejected.
            if (!userId.equals(device.optString("user_id")) || expected.putIfAbsent(device.getString("device_id"), device) != null) throw bad();
        }
        Map<String, PreKeyBundle> adapted = new LinkedHashMap<>();
        for (int i = 0; i < bundles.length(); i++) {
            JSONObject item = bundles.getJSONObject(i);
            JSONObject device = expected.get(item.getString("device_id"));
            // Each bundle must name an expected device that hasn't been seen yet, repeat its
            // identity key text exactly, carry the same signal id, and have protocol version 2 or
            // higher.
            if (device == null || adapted.containsKey(item.getString("device_id"))
                || !item.getString("identity_key").equals(device.getString("identity_key"))
                || GroupAuthority.integer(item.opt("signal_device_id")) != device.getInt("signal_device_id")
                || GroupAuthority.integer(item.opt("protocol_version")) < 2) throw bad();
            IdentityKey identity = new IdentityKey(bytes(item.getString("identity_key"), 33, 33));
            JSONObject signedObject = item.getJSONObject("signed_prekey"), kemObject = item.getJSONObject("kyber_prekey");
            JSONObject oneTime = item.optJSONObject("prekey");
            byte[] signedKey = bytes(signedObject.getString("public_key"), 33, 33);
            byte[] signedSignature = bytes(signedObject.getString("signature"), 64, 64);
            // The KEM key length is only bounded to 100 to 4096 bytes; its structure is left to
            // the KEMPublicKey constructor.
            byte[] kemKey = bytes(kemObject.getString("public_key"), 100, 4096);
            byte[] kemSignature = bytes(kemObject.getString("signature"), 64, 64);
            ECPublicKey signed = new ECPublicKey(signedKey);
            KEMPublicKey kem = new KEMPublicKey(kemKey);
            // Both prekeys must be signed by the identity key over their serialized form,
            // otherwise the bundle is rejected.
            if (!identity.getPublicKey().verifySignature(signed.serialize(), signedSignature)
                || !identity.getPublicKey().verifySignature(kem.serialize(), kemSignature)) throw bad();
            long registration = GroupAuthority.integer(item.opt("registration_id"));
            long signedId = GroupAuthority.integer(signedObject.opt("key_id"));
            long kemId = GroupAuthority.integer(kemObject.opt("key_id"));
            // -1 marks an absent one-time prekey and skips its range check below.
            long oneTimeId = oneTime == null ? -1 : GroupAuthority.integer(oneTime.opt("key_id"));
            // Registration ids must lie in 1..16380, and every key id must fit in a positive int,
            // so the casts below lose nothing.
            if (registration < 1 || registration > 16380 || signedId < 1 || signedId > Integer.MAX_VALUE
                || kemId < 1 || kemId > Integer.MAX_VALUE
                || (oneTime != null && (oneTimeId < 1 || oneTimeId > Integer.MAX_VALUE))) throw bad();
            adapted.put(item.getString("device_id"), new PreKeyBundle((int) registration,
                device.getInt("signal_device_id"), (int) oneTimeId,
                oneTime == null ? null : new ECPublicKey(bytes(oneTime.getString("public_key"), 33, 33)),
                (int) signedId, signed, signedSignature, identity, (int) kemId, kem, kemSignature));
        }
        // Together with the length and repeat checks, this confirms every preliminary device
        // received exactly one bundle.
        if (adapted.size() != expected.size()) throw bad();
        return adapted;
    }

    private GroupScopedBundles() {}
}
