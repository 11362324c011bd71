/*
 * Manages location sharing: consent choices, incoming location checkpoints, signed outgoing
 * location leases and the link-location service. Most of the saved state lives in E2eeStore group
 * states keyed by "location-consent", "location-checkpoint:<owner id>" and "location-leases", and
 * each of these carries a "server" field, so a nonempty state saved for another Api.base is
 * rejected. The two writers that take E2eeManager.LOCK, choose and acceptLocation, compute the new
 * state first. They then check again that the store is still current and the server is unchanged
 * before saving, so a profile switch partway through throws instead of writing into the wrong
 * profile. start writes only SharedPreferences and starts or stops LinkLocationService.
 */
package ru.selvilor.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods; the private constructor blocks instances.
 */
final class LocationGrantRuntime {
    private LocationGrantRuntime() {
    }

    /**
     * Consent applies only when the "device-roster-policy" version is exactly 1. A missing state
     * gives optInt 0, so no consent is required.
     */
    static boolean consentRequired(Context context) throws Exception {
        return E2eeStore.open(context).groupState("device-roster-policy")
                .optInt("version") == 1;
    }

    /**
     * Does nothing unless consent is required. The token and base read before computing are
     * compared again just before saving.
     */
    static void choose(Context context, JSONObject config) throws Exception {
        synchronized (E2eeManager.LOCK) {
            if (!consentRequired(context)) {
                return;
            }
            E2eeStore store = E2eeStore.open(context);
            String token = Api.prefs(context).getString("token", "");
            String base = Api.base(context);
            JSONObject current = store.groupState("location-consent");
            // An empty state has no server yet, so any base is accepted for the first write.
            if (current.length() > 0 && !base.equals(current.optString("server"))) {
                throw new SecurityException("Локальные доступы относятся к другому серверу");
            }
            JSONObject updated = LocationConsent.apply(
                    current, store.owner(), config, System.currentTimeMillis()
            ).put("server", base);
            // Store state, token or base can change while LocationConsent.apply runs; any change
            // drops the update with a SecurityException.
            if (!E2eeStore.current(context, store)
                    || !token.equals(Api.prefs(context).getString("token", ""))
                    || !base.equals(Api.base(context))) {
                throw new SecurityException("Защищённый профиль закрыт");
            }
            // Passes the state the update was built from together with the new one.
            store.replaceLocationConsent(current, updated);
        }
    }

    /**
     * Read-only and unlocked; it returns the consent that is in effect at the current time.
     */
    static JSONObject localRecipients(Context context) throws Exception {
        E2eeStore store = E2eeStore.open(context);
        JSONObject current = store.groupState("location-consent");
        if (current.length() > 0 && !Api.base(context).equals(current.optString("server"))) {
            throw new SecurityException("Локальные доступы относятся к другому серверу");
        }
        return LocationConsent.effective(current, store.owner(), System.currentTimeMillis());
    }

    /**
     * Accepts an envelope only if its grant names this store's owner as recipient, then advances
     * the checkpoint kept for the sending owner.
     */
    static void acceptLocation(Context context, JSONObject envelope) throws Exception {
        synchronized (E2eeManager.LOCK) {
            E2eeStore store = E2eeStore.open(context);
            JSONObject grant = envelope.getJSONObject("grant");
            if (!store.owner().equals(grant.getString("recipient_user_id"))) {
                throw new SecurityException("Защищённый профиль закрыт");
            }
            String base = Api.base(context);
            String group = "location-checkpoint:" + grant.getString("owner_user_id");
            JSONObject current = store.groupState(group);
            JSONObject previous = current.optJSONObject("checkpoint");
            if (current.length() > 0 && !base.equals(current.optString("server"))) {
                throw new SecurityException("Геопозиция относится к другому серверу");
            }
            JSONObject checkpoint;
            try {
                checkpoint = LocationGrant.advance(
                        previous, envelope, System.currentTimeMillis()
                );
            } catch (Exception e) {
                // When advancing fails, transient signal data for the envelope's context is
                // purged, unless that context is the one the stored checkpoint still uses.
                if (previous == null || !previous.optString("context")
                        .equals(envelope.getString("context"))) {
                    SignalTransient.purge(context, envelope.getString("context"));
                }
                throw e;
            }
            if (!E2eeStore.current(context, store) || !base.equals(Api.base(context))) {
                throw new SecurityException("Защищённый профиль закрыт");
            }
            // Saves only when the checkpoint changed, compared by its JSON text. A save failure
            // invalidates the store before rethrowing.
            if (previous == null || !previous.toString().equals(checkpoint.toString())) {
                try {
                    store.saveGroupState(group, new JSONObject()
                            .put("server", base).put("checkpoint", checkpoint));
                } catch (RuntimeException e) {
                    E2eeStore.invalidate(store);
                    throw e;
                }
            }
            // After a context change, the old context's transient data is purged only once the new
            // checkpoint has been saved.
            if (previous != null && !previous.getString("context")
                    .equals(envelope.getString("context"))) {
                SignalTransient.purge(context, previous.getString("context"));
            }
            // Runs after saving, so an expired grant (expires_at at or before now) still leaves
            // the new checkpoint stored, yet the call throws.
            if (!E2eeStore.current(context, store) || !base.equals(Api.base(context))
                    || grant.getLong("expires_at") <= System.currentTimeMillis()) {
                throw new SecurityException("Профиль закрыт или разрешение геопозиции истекло");
            }
        }
    }

    /**
     * Returns a signed grant whose recipient_user_id is the owner argument and whose owner_user_id
     * is this store's owner. A cached lease for that recipient is reused or replaced, then
     * verified on every call.
     */
    static JSONObject signedLease(
            Context context, String owner, JSONObject policy
    ) throws Exception {
        E2eeStore store = null;
        JSONObject lease = null;
        String signature = null;
        byte[] bytes = null;
        byte[] signed = null;
        try {
            store = E2eeStore.open(context);
            long now = System.currentTimeMillis();
            JSONObject leases = store.groupState("location-leases");
            lease = leases.optJSONObject(owner);
            String identity = Base64.encodeToString(store.getIdentityKeyPair()
                    .getPublicKey().serialize(), Base64.NO_WRAP);
            JSONObject previous = lease == null ? null : lease.optJSONObject("document");
            JSONObject remembered = lease == null ? null : lease.optJSONObject("permit");
            // A stored lease is reused only while it is valid for the same key, device and permit.
            boolean stable = previous != null && remembered != null
                    && LocationConsent.reusableLease(
                    previous.optLong("expires_at"),
                    policy.isNull("access_until") ? 0 : policy.getLong("access_until"),
                    now
            )
                    && identity.equals(previous.optString("identity_key"))
                    && store.deviceId().equals(previous.optString("device_id"))
                    && store.signalDeviceId() == previous.optInt("signal_device_id");
            // Reuse also needs starts_at, access_until and session_id in the policy to equal the
            // remembered permit. policy.get throws if the policy lacks one of them.
            if (stable) {
                for (String field : new String[]{"starts_at", "access_until", "session_id"}) {
                    stable = policy.get(field).equals(remembered.opt(field));
                    if (!stable) {
                        break;
                    }
                }
            }
            if (!stable) {
                // A new document lives ten minutes or until access_until, whichever is earlier; a
                // null access_until sets no cap. Example: now 1,000,000 and access_until 1,300,000
                // give min(1,600,000, 1,300,000) = 1,300,000.
                long electionExpires = Math.min(
                        now + 10 * 60_000L,
                        policy.isNull("access_until") ? Long.MAX_VALUE
                                : policy.getLong("access_until")
                );
                if (electionExpires <= now) {
                    throw new SecurityException("Доступ к геопозиции завершён");
                }
                JSONObject document = Api.obj(
                        "version", 1,
                        "owner_user_id", store.owner(),
                        "recipient_user_id", owner,
                        "session_id", policy.getString("session_id"),
                        "grant_id", UUID.randomUUID().toString(),
                        "scope", "point-and-trail",
                        "device_id", store.deviceId(),
                        "signal_device_id", store.signalDeviceId(),
                        "identity_key", identity,
                        "issued_at", now,
                        "starts_at", policy.getLong("starts_at"),
                        "access_until", policy.get("access_until"),
                        "expires_at", electionExpires
                );
                // The identity private key signs the UTF-8 bytes of the canonical form of the
                // document.
                bytes = LocationGrant.canonical(document).getBytes(StandardCharsets.UTF_8);
                signed = store.getIdentityKeyPair().getPrivateKey()
                        .calculateSignature(bytes);
                signature = Base64.encodeToString(signed, Base64.NO_WRAP);
                lease = Api.obj("document", document, "signature", signature,
                        "permit", policy);
                // Other recipients' leases that expired at or before now are dropped. Keys are
                // gathered first so the object is not changed while its key iterator is in use.
                ArrayList<String> stale = new ArrayList<>();
                Iterator<String> keys = leases.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (leases.getJSONObject(key).getJSONObject("document")
                            .optLong("expires_at") <= now) {
                        stale.add(key);
                    }
                }
                for (String key : stale) {
                    leases.remove(key);
                }
                leases.put(owner, lease);
                try {
                    store.saveGroupState("location-leases", leases);
                } catch (RuntimeException e) {
                    E2eeStore.invalidate(store);
                    throw e;
                }
            }
            // Whether reused or fresh, the lease is checked against this device's identity at the
            // current time. The result supplies the grant document and its context.
            JSONObject verified = LocationGrant.verify(
                    lease.getJSONObject("document"), lease.getString("signature"),
                    store.owner(), owner, new JSONArray().put(Api.obj(
                            "device_id", store.deviceId(),
                            "signal_device_id", store.signalDeviceId(),
                            "identity_key", identity
                    )), System.currentTimeMillis()
            );
            return Api.obj("document", verified.getJSONObject("grant"),
                    "signature", lease.getString("signature"),
                    "context", verified.getString("context"));
        } finally {
            // Clears the byte buffers used for signing, whether or not an exception was thrown.
            if (bytes != null) {
                Arrays.fill(bytes, (byte) 0);
            }
            if (signed != null) {
                Arrays.fill(signed, (byte) 0);
            }
        }
    }

    /**
     * A null policy is ignored. Mode "off" clears the link state and stops the service.
     */
    static void start(Context context, JSONObject policy) {
        if (policy == null) {
            return;
        }
        if ("off".equals(policy.optString("mode"))) {
            Api.prefs(context).edit().putString("link_location_mode", "off")
                    .remove("link_location_expires").apply();
            LocationTelemetry.clearLink(context);
            context.stopService(new Intent(context, LinkLocationService.class));
            return;
        }
        SharedPreferences prefs = Api.prefs(context);
        long expires = prefs.getLong("link_location_expires", 0);
        // A previously off link, or one whose stored expiry has passed, starts a new session:
        // telemetry is cleared and the session time is reset. An expiry of 0 means none.
        if ("off".equals(prefs.getString("link_location_mode", "off"))
                || (expires > 0 && expires <= System.currentTimeMillis())) {
            LocationTelemetry.clearLink(context);
            prefs.edit().putLong("link_location_session_at",
                    System.currentTimeMillis()).apply();
        }
        LocationTelemetry.applyServerReset(context, policy);
        // interval_seconds defaults to 60, stored as 60,000 ms.
        prefs.edit().putString("link_location_mode", "selected")
                .putLong("link_location_interval",
                        policy.optInt("interval_seconds", 60) * 1000L)
                .putLong("link_location_expires", policy.optLong("expires_at", 0)).apply();
        context.startForegroundService(new Intent(context, LinkLocationService.class));
    }
}
