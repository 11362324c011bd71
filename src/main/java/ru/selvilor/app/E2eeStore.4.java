package ru.selvilor.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.state.SignalProtocolStore;

/**
 * Signal protocol store whose state lives in JSON buckets under root. The checked writers compare
 * the stored value with what the caller read, and restore the old value if save fails.
 */
final class E2eeStore implements SignalProtocolStore {
    private final String owner;
    private JSONObject root;
    private boolean atomicWriting;

    /**
     * This is a compare-and-swap. The caller passes the roster and retired list it read, and any
     * change since then aborts. On success, every session, identity and peer entry for the user is
     * dropped and the new root is stored.
     */
    synchronized void replacePeerRoot(String user, JSONObject oldRoster, JSONArray oldRetired,
            JSONObject newAnchor, JSONObject newState, long now) throws Exception {
        // The owner's own root never changes here, and both the new anchor and the new state must
        // name this user.
        if (user.equals(owner()) || !user.equals(newAnchor.optString("user_id"))
                || !user.equals(newState.optString("user_id"))
                || !groupState("device-roster:" + user).toString().equals(oldRoster.toString())
                || !retiredRoots(user).toString().equals(oldRetired.toString())) {
            throw new SecurityException("Корень или аккаунт изменились");
        }
        JSONObject oldAnchor = oldRoster.getJSONObject("anchor");
        // A pending roster or an unchanged identity key needs a separate check, so this method
        // only handles a real key change.
        if (oldRoster.has("pending") ||
                oldAnchor.getString("identity_key").equals(newAnchor.getString("identity_key"))) {
            throw new SecurityException("Нужна отдельная сверка нового корня");
        }
        JSONArray retired = PeerRootReset.validateRetired(oldRetired);
        // The check runs before the append, so the stored list holds at most 128 keys: 127 old
        // keys plus this one gives 128.
        if (retired.length() >= 128) {
            throw new SecurityException("Прежние корни требуют отдельного восстановления");
        }
        retired.put(oldAnchor.getString("identity_key"));
        // The list is checked again with the appended key, and the new state must not reuse any
        // retired key.
        PeerRootReset.validateRetired(retired);
        PeerRootReset.rejectRetired(newState, retired, newAnchor);
        DeviceRoster.bindDevices(newState, newState.getJSONArray("devices"), now);
        // These are deep copies made by a string round trip, because the loops below remove keys
        // in place; on any failure all three buckets go back to these snapshots.
        JSONObject originalIdentities = new JSONObject(bucket("identities").toString());
        JSONObject originalSessions = new JSONObject(bucket("sessions").toString());
        JSONObject originalGroup = new JSONObject(bucket("group_state").toString());
        try {
            for (String name : new String[]{"identities","sessions"}) {
                JSONObject store = bucket(name); ArrayList<String> remove = new ArrayList<>();
                Iterator<String> keys = store.keys();
                // The "|" ends the user prefix, so resetting "ab" never drops keys of "abc|…";
                // removal is collected first because removing inside the loop would change the map
                // under its own key iterator.
                while (keys.hasNext()) { String k = keys.next(); if (k.startsWith(user + "|")) remove.add(k); }
                for (String k : remove) store.remove(k);
            }
            JSONObject store = bucket("group_state"); ArrayList<String> remove = new ArrayList<>();
            Iterator<String> keys = store.keys();
            // Both prefixes end in ":" for the same reason: user "ab" must not match
            // "roster-peer:abc:…".
            while (keys.hasNext()) { String k = keys.next(); if (k.startsWith("roster-peer:" + user + ":") ||
                k.startsWith("verified-peer:" + user + ":")) remove.add(k); }
            for (String k : remove) store.remove(k);
            store.put("device-roster:" + user, new JSONObject().put("anchor", newAnchor).put("state", newState).toString());
            store.put("device-roster-retired:" + user, new JSONObject().put("version", 1).put("keys", retired).toString());
            save();
        } catch (Exception e) { root.put("identities", originalIdentities); root.put("sessions", originalSessions); root.put("group_state", originalGroup); throw e; }
    }

    synchronized void replaceDeviceSetup(JSONObject oldSetup, JSONObject oldRoster,
            JSONObject next) throws Exception {
        if (!groupState("device-setup").toString().equals(oldSetup.toString()) ||
                !groupState("device-roster:" + owner()).toString().equals(oldRoster.toString())) {
            throw new SecurityException("Настройка защиты изменилась");
        }
        JSONObject group = bucket("group_state");
        // optString with a null default tells "absent" from a stored value, so rollback can remove
        // the key instead of writing an empty one.
        String oldValue = group.optString("device-setup", null);
        try {
            // The value is reparsed and stored as a string, so later changes to the caller's
            // object are not kept.
            group.put("device-setup", new JSONObject(next.toString()).toString());
            save();
        } catch (Exception error) {
            if (oldValue == null) group.remove("device-setup");
            else group.put("device-setup", oldValue);
            throw error;
        }
    }

    synchronized void replaceRootRecoveryIntent(JSONObject oldIntent, JSONObject oldRoster,
            JSONObject next) throws Exception {
        // This only applies while the owner's roster is still empty, meaning the device is not yet
        // rooted.
        if (!groupState("root-recovery-intent").toString().equals(oldIntent.toString()) ||
                !groupState("device-roster:" + owner()).toString().equals(oldRoster.toString()) ||
                oldRoster.length() != 0) {
            throw new SecurityException("Собственное восстановление изменилось");
        }
        JSONObject previous = new JSONObject(bucket("group_state").toString());
        try {
            JSONObject group = bucket("group_state");
            // If an intent already exists, either the stashed previous intent is being restored,
            // and the stash is dropped, or the current one must be signed and expired before it is
            // stashed.
            if (oldIntent.length() > 0) {
                JSONObject replaced = groupState("root-recovery-previous-intent");
                if (replaced.length() > 0 && replaced.toString().equals(next.toString())) group.remove("root-recovery-previous-intent");
                else if (!"signed".equals(oldIntent.optString("phase")) ||
                        oldIntent.getJSONObject("context").getLong("expires_at") > System.currentTimeMillis())
                    throw new SecurityException("Прежнее подтверждение ещё действует");
                else group.put("root-recovery-previous-intent", oldIntent.toString());
            }
            group.put("root-recovery-intent", next.toString());
            save();
        } catch (Exception error) {
            root.put("group_state", previous);
            throw error;
        }
    }

    synchronized void acknowledgeRootRecovery(String server, JSONObject oldIntent,
            JSONObject oldRoster) throws Exception {
        // Acknowledgement needs a signed intent and a still-empty own roster.
        if (!groupState("root-recovery-intent").toString().equals(oldIntent.toString()) ||
                !groupState("device-roster:" + owner()).toString().equals(oldRoster.toString()) ||
                oldRoster.length() != 0 || !"signed".equals(oldIntent.optString("phase"))) {
            throw new SecurityException("Собственное восстановление изменилось");
        }
        JSONObject context = oldIntent.getJSONObject("context");
        JSONObject local = new JSONObject()
                .put("device_id", deviceId())
                .put("signal_device_id", signalDeviceId())
                .put("identity_key", b64(getIdentityKeyPair().getPublicKey().serialize()));
        JSONObject setup = groupState("device-setup");
        DeviceSetup.review(server, owner(), local, oldRoster,
                setup, context.getLong("issued_at"));
        if (!"recovery".equals(setup.optString("phase")) ||
                !server.equals(context.getString("server")) ||
                !owner().equals(context.getString("user_id"))) {
            throw new SecurityException("Восстановление другого профиля");
        }
        // The recovery context must describe this very device: same device id, identity key and
        // Signal device id.
        for (String name : new String[]{"device_id", "identity_key"}) {
            if (!local.get(name).equals(context.getJSONObject("device").get(name))) {
                throw new SecurityException("Ключ восстановления изменился");
            }
        }
        if (signalDeviceId() != context.getJSONObject("device").getInt("signal_device_id")) {
            throw new SecurityException("Signal ID восстановления изменился");
        }
        JSONObject roster = OwnRootRecovery.verify(context, oldIntent.getString("proof"),
                oldIntent.getString("signature"), context.getLong("issued_at"));
        JSONArray retired = PeerRootReset.validateRetired(oldIntent.getJSONArray("retired"));
        JSONArray previous = retiredRoots(owner());
        Set<String> values = new HashSet<>();
        for (int i = 0; i < retired.length(); i++) values.add(retired.getString(i));
        // The intent's retired list must contain every key already retired for the owner, so
        // recovery can add revocations but never undo one.
        for (int i = 0; i < previous.length(); i++)
            if (!values.contains(previous.getString(i)))
                throw new SecurityException("Нельзя отменить прежний отзыв ключа");
        PeerRootReset.rejectRetired(roster.getJSONObject("state"), retired, roster.getJSONObject("anchor"));
        JSONObject savedGroup = new JSONObject(bucket("group_state").toString());
        try {
            JSONObject group = bucket("group_state");
            group.put("device-roster:" + owner(), roster.toString());
            group.put("device-roster-retired:" + owner(),
                    new JSONObject().put("version", 1).put("keys", retired).toString());
            // The intent is kept, marked "acknowledged", because finishRootRecovery requires that
            // phase.
            group.put("root-recovery-intent", new JSONObject(oldIntent.toString())
                    .put("phase", "acknowledged").toString());
            save();
        } catch (Exception error) {
            root.put("group_state", savedGroup);
            throw error;
        }
    }

    synchronized void finishRootRecovery(String server, JSONObject oldIntent, JSONObject oldSetup,
            JSONObject oldRoster, long now) throws Exception {
        if (!groupState("root-recovery-intent").toString().equals(oldIntent.toString()) ||
                !groupState("device-setup").toString().equals(oldSetup.toString()) ||
                !groupState("device-roster:" + owner()).toString().equals(oldRoster.toString()) ||
                !"acknowledged".equals(oldIntent.optString("phase")) ||
                !"recovery".equals(oldSetup.optString("phase"))) {
            throw new SecurityException("Собственное восстановление изменилось");
        }
        JSONObject local = new JSONObject()
                .put("device_id", deviceId())
                .put("signal_device_id", signalDeviceId())
                .put("identity_key", b64(getIdentityKeyPair().getPublicKey().serialize()));
        JSONObject target = oldIntent.getJSONObject("context").getJSONObject("device");
        JSONObject anchor = oldRoster.getJSONObject("anchor");
        for (String name : new String[]{"device_id", "identity_key"}) {
            // The local device must match both the intent's target and the stored roster anchor.
            if (!local.get(name).equals(target.get(name)) || !local.get(name).equals(anchor.get(name))) {
                throw new SecurityException("Корень восстановления изменился");
            }
        }
        if (local.getInt("signal_device_id") != target.getInt("signal_device_id") ||
                local.getInt("signal_device_id") != anchor.getInt("signal_device_id")) {
            throw new SecurityException("Signal ID восстановления изменился");
        }
        JSONObject active = DeviceSetup.activate(server, owner(), local, oldRoster, oldSetup, now);
        // Activation must yield the primary phase before the intent and the stash are cleared.
        if (!"active-primary".equals(active.getString("phase"))) {
            throw new SecurityException("Сначала восстановите основное устройство");
        }
        checkRosterRoots(owner(), oldRoster.getJSONObject("state"));
        JSONObject savedGroup = new JSONObject(bucket("group_state").toString());
        try {
            JSONObject group = bucket("group_state");
            group.put("device-setup", active.toString());
            // The policy marker, the new setup and the cleared intent keys are saved together, and
            // the whole group_state is restored on failure.
            group.put("device-roster-policy", new JSONObject().put("version", 1).toString());
            group.remove("root-recovery-intent");
            group.remove("root-recovery-previous-intent");
            save();
        } catch (Exception error) {
            root.put("group_state", savedGroup); throw error;
        }
    }

    synchronized JSONObject activateDeviceSetup(String server, JSONObject oldSetup,
            JSONObject roster, long now) throws Exception {
        if (!groupState("device-setup").toString().equals(oldSetup.toString()) ||
                !groupState("device-roster:" + owner()).toString().equals(roster.toString())) {
            throw new SecurityException("Настройка защиты изменилась");
        }
        JSONObject local = new JSONObject()
                .put("device_id", deviceId())
                .put("signal_device_id", signalDeviceId())
                .put("identity_key", b64(getIdentityKeyPair().getPublicKey().serialize()));
        JSONObject next = DeviceSetup.activate(server, owner(), local, roster, oldSetup, now);
        JSONObject group = bucket("group_state");
        // Both keys are remembered one by one, so each can be restored or removed on failure.
        String oldSetupValue = group.optString("device-setup", null);
        String oldPolicyValue = group.optString("device-roster-policy", null);
        try {
            group.put("device-setup", next.toString());
            group.put("device-roster-policy",
                    new JSONObject().put("version", 1).toString());
            save();
            return next;
        } catch (Exception error) {
            if (oldSetupValue == null) group.remove("device-setup");
            else group.put("device-setup", oldSetupValue);
            if (oldPolicyValue == null) group.remove("device-roster-policy");
            else group.put("device-roster-policy", oldPolicyValue);
            throw error;
        }
    }

    synchronized void savePrivateContactNames(String preferenceKey, JSONObject oldValue,
            JSONObject newValue) throws Exception {
        // Only the "contact-preferences" key may be written through this path.
        if (!preferenceKey.equals("contact-preferences") ||
                !groupState(preferenceKey).toString().equals(oldValue.toString())) {
            throw new SecurityException("Локальные имена изменились");
        }
        JSONObject group = bucket("group_state");
        String oldString = group.optString(preferenceKey, null);
        try {
            group.put(preferenceKey, new JSONObject(newValue.toString()).toString());
            save();
        } catch (Exception error) {
            if (oldString == null) group.remove(preferenceKey);
            else group.put(preferenceKey, oldString);
            throw error;
        }
    }

    synchronized void saveBatteryNoticeState(String noticeKey, JSONObject oldValue,
            JSONObject newValue) throws Exception {
        // Only keys under the "battery-notice-v3:" prefix are accepted.
        if (!noticeKey.startsWith("battery-notice-v3:") ||
                !groupState(noticeKey).toString().equals(oldValue.toString())) {
            throw new SecurityException("Предупреждение изменилось");
        }
        JSONObject group = bucket("group_state");
        String previous = group.optString(noticeKey, null);
        try {
            group.put(noticeKey, new JSONObject(newValue.toString()).toString());
            save();
        } catch (Exception error) {
            if (previous == null) group.remove(noticeKey);
            else group.put(noticeKey, previous);
            throw error;
        }
    }

    synchronized void saveGroupState(String key, JSONObject value) {
        // Keys tied to history, group sessions and archives are refused here and must go through
        // their own checked writers.
        if (key.startsWith("history-publish:") || key.equals("group-signal-sessions-v1") ||
                key.equals("group-history-recipient-v1") ||
                key.equals("retired-messages-v1") ||
                key.startsWith("archive-message:") ||
                key.startsWith("group-archive-send:") ||
                key.startsWith("sender-v2:")) {
            throw new SecurityException("Для записи ключа истории нужен проверенный пакет");
        }
        try {
            bucket("group_state").put(key, value.toString());
            save();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void writeGroupSignalSession(GroupSignalSession owner, String key, byte[] value) {
        // Writes are accepted only while atomicWriting is set and an owning session is given.
        if (!atomicWriting || owner == null) {
            throw new SecurityException("Сеанс группы требует атомарной защищённой записи");
        }
        owner.require(this, key);
        // A null value deletes the session. A stored value must be 1 to 786,432 bytes (768 *
        // 1024).
        if (value != null && (value.length == 0 || value.length > 768 * 1024)) {
            throw new SecurityException("Неверный размер сеанса группы");
        }
        try {
            JSONObject global = GroupSignalSession.bucket(this);
            JSONObject sessions = global.getJSONObject("sessions");
            if (value == null) sessions.remove(key);
            else sessions.put(key, b64(value));
            // The limits are checked after the change: at most 4,096 sessions, and serialized JSON
            // of at most 33,554,432 chars (32 * 1024 * 1024).
            if (sessions.length() > 4_096 || global.toString().length() > 32 * 1024 * 1024) {
                throw new SecurityException("Хранилище сеансов группы заполнено");
            }
            bucket("group_state").put("group-signal-sessions-v1", global.toString());
            save();
            // The owner is checked again after save, against the stored state.
            owner.require(this, key);
        } catch (SecurityException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException("Не удалось сохранить сеанс группы", error);
        }
    }

}
