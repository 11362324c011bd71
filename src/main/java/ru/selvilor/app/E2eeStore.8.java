package ru.selvilor.app;

import android.content.Context;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;
import org.signal.libsignal.protocol.state.SignalProtocolStore;

final class E2eeStore implements SignalProtocolStore {
    private final Context app;
    private final String realm;
    private final String owner;
    private JSONObject root;

    /**
     * Advances a stored group offer one step: none to intent, intent to offered, or offered to
     * consented. Every step is validated against locally stored rosters before the bucket is
     * saved.
     */
    synchronized void replaceGroupOffer(String groupId, JSONObject storedOffer, JSONObject offer,
                                        DeviceRosterHistory.Verified managerHistory,
                                        DeviceRosterHistory.Verified targetHistory) throws Exception {
        requireLocalSendingAuthority();
        String key = "group-offer:" + groupId;
        // The token is captured at entry so the active check can detect a login change while the
        // call runs.
        String token = Api.prefs(app).getString("token", "");
        // The group ID must be a lowercase version-4 UUID. The caller's storedOffer must still
        // equal what is on disk, so a caller holding a stale copy cannot overwrite a newer offer.
        if (!groupId.matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                || !groupState(key).toString().equals(storedOffer.toString())) {
            throw new SecurityException("Сохранённое приглашение изменилось");
        }
        // An identical offer is a no-op. It returns before any validation, expiry pruning or save.
        if (storedOffer.toString().equals(offer.toString())) return;
        JSONObject intent = offer.getJSONObject("intent");
        JSONObject signer = new JSONObject()
                .put("device_id", deviceId())
                .put("signal_device_id", signalDeviceId())
                .put("identity_key", b64(getIdentityKeyPair().getPublicKey().serialize()));
        String target = intent.getJSONObject("target_roster").getJSONObject("anchor").getString("user_id");
        String previousId = intent.getJSONObject("previous").getString("group_id");
        String phase = offer.getString("phase");
        // Fails once the profile, sending authority or login session changed since the call began.
        DeviceRosterClient.Active active = () -> {
            ProfileScope.require(app, owner(), realm);
            requireLocalSendingAuthority();
            if (!token.equals(Api.prefs(app).getString("token", "")))
                throw new SecurityException("Сессия приглашения закрыта");
        };
        GroupOffer.active(offer, owner(), realm + "/api/v1", signer, active, System::currentTimeMillis);
        // The intent must name this group. Once an offer is stored, its intent must stay the same
        // through every later phase.
        if (!groupId.equals(intent.optString("id"))
                || storedOffer.length() > 0
                && !storedOffer.getJSONObject("intent").toString().equals(intent.toString()))
            throw new SecurityException("Нельзя заменить локальное намерение пригласить");
        JSONObject stored = groupState("device-roster:" + owner());
        JSONObject targetStored = groupState("device-roster:" + target);
        checkRosterRoots(owner(), stored.getJSONObject("state"));
        checkRosterRoots(target, targetStored.getJSONObject("state"));
        // Both roster anchors named in the intent must equal the ones stored independently on this
        // device.
        if (!stored.getJSONObject("anchor").toString().equals(
                intent.getJSONObject("manager_roster").getJSONObject("anchor").toString())
                || !targetStored.getJSONObject("anchor").toString().equals(
                intent.getJSONObject("target_roster").getJSONObject("anchor").toString()))
            throw new SecurityException("Изменился независимо подтверждённый корень подписанта");

        JSONObject next;
        // Created_at is in milliseconds. For example, with now = 1,000,000, a created_at below
        // 880,000 is rejected.
        if (storedOffer.length() == 0) {
            // A new offer must start in the intent phase and be created within the last two minutes.
            if (!phase.equals("intent")
                    || intent.getLong("created_at")
                    < System.currentTimeMillis() - 120000L)
                throw new SecurityException("Сначала сохраните локальное действие приглашения");
            JSONObject state = groupState("group-authority:" + previousId);
            next = GroupOffer.intent(groupId, realm + "/api/v1", owner(), signer,
                    state.getJSONObject("state"), state.getJSONObject("anchor"), stored, targetStored,
                    intent.getString("name"), intent.getString("description"),
                    intent.getLong("created_at"));
        } else if (storedOffer.getString("phase").equals("intent")
                && phase.equals("offered")) {
            JSONObject state = groupState("group-authority:" + previousId);
            // The previous group's anchor and state hash must still match the intent. Otherwise
            // membership changed after the intent was saved.
            if (!state.getJSONObject("anchor").toString()
                    .equals(intent.getJSONObject("anchor").toString())
                    || !state.getJSONObject("state").getString("hash").equals(
                    intent.getJSONObject("previous").getString("hash")))
                throw new SecurityException("Состав группы изменился. Создайте новое приглашение");
            next = GroupOffer.offered(storedOffer, offer.getJSONObject("invitation"),
                    active, System::currentTimeMillis);
        } else if (storedOffer.getString("phase").equals("offered")
                && phase.equals("consented")) {
            // Consent is the only step that needs verified roster histories. Null is rejected here
            // rather than earlier.
            if (managerHistory == null || targetHistory == null)
                throw new SecurityException("Нет проверенных исторических сертификатов");
            GroupOfferSender.requireCurrentConsent(offer.getJSONObject("consent"), targetStored,
                    System.currentTimeMillis());
            JSONObject managerDevice = managerHistory.requireCurrent(
                    owner(), stored, System.currentTimeMillis());
            JSONObject targetDevice = targetHistory.requireCurrent(
                    target, targetStored, System.currentTimeMillis());
            next = GroupOffer.consented(storedOffer, offer.getJSONObject("consent"),
                    managerDevice, targetDevice, active, System::currentTimeMillis);
        } else throw new SecurityException("Неверный переход состояния приглашения");
        // The offer is accepted only if it serializes identically to the object rebuilt locally
        // from stored state. Any extra, missing or altered field is rejected.
        if (!next.toString().equals(offer.toString()))
            throw new SecurityException("Ответ не соответствует сохранённому приглашению");
        JSONObject groups = bucket("group_state");
        // This deep copy of the whole bucket is what the catch block restores. The rollback
        // therefore also brings back expired offers removed below, not just the new key.
        JSONObject previousGroups = new JSONObject(groups.toString());
        try {
            JSONObject targetGroups = bucket("group_state");
            // Drop other offers that expired more than two minutes ago.
            List<String> expired = new ArrayList<>();
            long now = System.currentTimeMillis();
            Iterator<String> storedKeys = targetGroups.keys();
            while (storedKeys.hasNext()) {
                String name = storedKeys.next();
                if (name.startsWith("group-offer:") && !name.equals(key)) {
                    // A stored offer without intent or expires_at throws here, which aborts the
                    // whole call and rolls back.
                    JSONObject oldIntent = new JSONObject(targetGroups.getString(name)).getJSONObject("intent");
                    // The offer is pruned only after a two-minute grace period. With now =
                    // 500,000, an offer expiring at 380,000 is removed, but one expiring at
                    // 380,001 is kept.
                    if (oldIntent.getLong("expires_at") <= now - 120000L)
                        expired.add(name);
                }
            }
            for (String name : expired) targetGroups.remove(name);
            targetGroups.put(key, new JSONObject(offer.toString()).toString());
            int offers = 0;
            long bytes = 0;
            Iterator<String> keys = targetGroups.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                if (!name.startsWith("group-offer:")) continue;
                offers++;
                bytes += targetGroups.getString(name).getBytes(StandardCharsets.UTF_8).length;
            }
            // The limits count every pending offer, including the one just added: at most 50
            // offers and 4 MiB of UTF-8 text in total.
            if (offers > 50 || bytes > 4194304L)
                throw new SecurityException("Слишком много незавершённых приглашений");
            // The session is re-checked immediately before writing, so a logout or profile switch
            // during validation aborts the call before save.
            active.check();
            save();
        } catch (Exception error) {
            root.put("group_state", previousGroups);
            throw error;
        }
    }

    /**
     * Replaces the stored creation record for a group with the server's response. The response
     * must describe this user, realm, device and identity key, and an already stored creation
     * cannot change.
     */
    synchronized void replaceGroupCreation(String groupId, JSONObject stored, JSONObject response)
            throws Exception {
        requireLocalSendingAuthority();
        String key = "group-creation:" + groupId;
        if (!groupId.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                || !groupState(key).toString().equals(stored.toString()))
            throw new SecurityException("Сохранённое создание группы изменилось");
        JSONObject creation = response.getJSONObject("creation");
        JSONObject device = creation.getJSONObject("device");
        JSONObject serverOwner = creation.getJSONObject("owner_root");
        JSONObject expectedOwner = groupState("device-roster:" + owner()).getJSONObject("anchor");
        // optInt yields 0 when version is absent, so a missing version fails this check.
        if (creation.optInt("version") != 1 || !owner().equals(creation.optString("user"))
                || !(realm + "/api/v1").equals(creation.optString("realm"))
                || !groupId.equals(creation.optString("nonce"))
                || !deviceId().equals(device.optString("device_id"))
                || signalDeviceId() != device.optInt("signal_device_id")
                || !b64(getIdentityKeyPair().getPublicKey().serialize()).equals(device.optString("identity_key"))
                || !serverOwner.toString().equals(expectedOwner.toString())
                || stored.has("creation")
                && !stored.getJSONObject("creation").toString().equals(creation.toString()))
            throw new SecurityException("Нельзя заменить профиль или действие создания группы");
        if (response.has("receipt") && !groupId.equals(response.getJSONObject("receipt").optString("group_id")))
            throw new SecurityException("Сервер вернул другой ID группы");
        JSONObject groups = bucket("group_state");
        // The previous value is null when the key was absent, so a failed save removes the key
        // instead of restoring an empty value.
        String previous = groups.optString(key, null);
        try {
            bucket("group_state").put(key, new JSONObject(response.toString()).toString());
            save();
        } catch (Exception error) {
            if (previous == null) bucket("group_state").remove(key); else bucket("group_state").put(key, previous);
            throw error;
        }
    }

    /**
     * Stores a pending authority operation for a group. The operation must be signed by this
     * device and based on the confirmed state hash, or on an empty hash when no state is confirmed
     * yet.
     */
    synchronized void prepareGroupAuthority(String groupId, JSONObject state, JSONObject pending)
            throws Exception {
        requireLocalSendingAuthority();
        String key = "group-authority:" + groupId;
        if (!groupState(key).toString().equals(state.toString()))
            throw new SecurityException("Сохранённый состав группы изменился");
        JSONObject anchor = pending.getJSONObject("anchor");
        JSONObject operation = pending.getJSONObject("pending");
        JSONObject document = operation.getJSONObject("document");
        if (!(realm + "/api/v1").equals(anchor.optString("realm"))
                || !groupId.equals(anchor.optString("group_id"))
                || !anchor.toString().equals(operation.getJSONObject("anchor").toString())
                || !groupId.equals(document.optString("group_id"))
                || !(realm + "/api/v1").equals(document.optString("realm"))
                || !owner().equals(document.getJSONObject("signer").optString("user_id"))
                || !deviceId().equals(document.getJSONObject("signer").optString("device_id"))
                || signalDeviceId() != document.getJSONObject("signer").optInt("signal_device_id")
                || !b64(getIdentityKeyPair().getPublicKey().serialize()).equals(document.getJSONObject("signer").optString("identity_key"))
                || !operation.optString("base_hash")
                .equals(state.has("state") ? state.getJSONObject("state").getString("hash") : ""))
            throw new SecurityException("Операция относится к другой группе или устройству");
        // An existing group keeps its anchor. A new group needs a saved creation whose receipt and
        // owner root match.
        if (state.has("anchor")) {
            if (!anchor.toString().equals(state.getJSONObject("anchor").toString()))
                throw new SecurityException("Нельзя заменить подтверждённый корень группы");
        } else {
            JSONObject creation = groupState("group-creation:" + groupId);
            if (!groupId.equals(creation.getJSONObject("receipt").optString("group_id"))
                    || !anchor.getJSONObject("owner").toString().equals(
                    creation.getJSONObject("creation").getJSONObject("owner_root").toString()))
                throw new SecurityException("Нет сохранённого нового создания группы");
        }
        // A pending operation must carry the confirmed state unchanged, so it cannot replace that
        // state.
        if (state.has("state") && (!pending.has("state")
                || !state.getJSONObject("state").toString().equals(pending.getJSONObject("state").toString())))
            throw new SecurityException("Нельзя заменить подтверждённое состояние сохранённой операцией");
        JSONObject groups = bucket("group_state");
        String previous = groups.optString(key, null);
        try {
            bucket("group_state").put(key, new JSONObject(pending.toString()).toString());
            save();
        } catch (Exception error) {
            if (previous == null) bucket("group_state").remove(key); else bucket("group_state").put(key, previous);
            throw error;
        }
    }

}
