/*
 * Creates a chat group on the server. When group trust is required, it first stores a creation
 * intent and afterwards publishes or resumes the group's signed authority, renewing it when
 * expired. Everything runs under E2eeManager.LOCK and stops if the store, account, server or token
 * changes midway.
 */
package ru.selvilor.app;

import android.content.Context;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupCreation {
    static JSONObject create(Context ctx, String id, String name, String description,
            JSONArray members, boolean legacy, String owner, String base) throws Exception {
        synchronized (E2eeManager.LOCK) {
            E2eeManager.ensureReady(ctx);
            E2eeStore store = E2eeStore.open(ctx);
            // The caller's expected account and server must still be the ones in effect.
            if (!owner.equals(store.owner()) || !base.equals(Api.base(ctx)))
                throw new SecurityException("Аккаунт или сервер изменились");
            JSONObject req = Api.obj("id", id, "name", name, "description", description,
                    "member_ids", new JSONArray(members.toString()), "legacy", legacy,
                    "sender_device_id", store.deviceId());
            // Without required group trust, the group is created by a single request with no
            // signed authority.
            if (!GroupTrust.required(store)) return Api.call(ctx, "POST", "/chat-groups", req);
            String realm = ProfileScope.realm(ctx) + "/api/v1";
            String token = Api.prefs(ctx).getString("token", "");
            E2eeManager.targets(ctx, store.owner());
            store.requireLocalSendingAuthority();
            JSONObject rosterRecord = store.groupState("device-roster:" + store.owner());
            store.checkRosterRoots(store.owner(), rosterRecord.getJSONObject("state"));
            // Rechecked after each wait; it fails if the store is no longer current or the owner,
            // server or login token captured above has changed.
            DeviceRosterClient.Active active = () -> {
                if (!E2eeStore.current(ctx, store) || !owner.equals(store.owner())
                    || !base.equals(Api.base(ctx)) || !token.equals(Api.prefs(ctx).getString("token", "")))
                    throw new SecurityException("Защищённый профиль закрыт");
            };
            active.check();
            JSONObject creationState = store.groupState("group-creation:" + id);
            JSONObject creation = creationState.optJSONObject("creation");
            // The first call stores the intent; repeated calls with the same id reuse it, keeping
            // its original device, root and time.
            if (creation == null) {
                creation = Api.obj("version", 1, "realm", realm, "user", store.owner(), "nonce", id,
                    "device", Api.obj("device_id", store.deviceId(), "signal_device_id", store.signalDeviceId(),
                        "identity_key", Base64.getEncoder().encodeToString(
                            store.getIdentityKeyPair().getPublicKey().serialize())),
                    "owner_root", rosterRecord.getJSONObject("anchor"), "name", name,
                    "description", description, "member_ids", new JSONArray(members.toString()),
                    "created_at", System.currentTimeMillis());
                JSONObject oldState = creationState;
                creationState = Api.obj("creation", creation);
                store.replaceGroupCreation(id, oldState, creationState);
            }
            // A retry must repeat the saved name, description and member list in the same order,
            // since members are compared as serialised strings.
            if (!name.equals(creation.getString("name")) || !description.equals(creation.getString("description"))
                    || !members.toString().equals(creation.getJSONArray("member_ids").toString()))
                throw new SecurityException("Сохранено создание «" + creation.getString("name")
                    + "». Завершите его с прежними выбранными участниками");
            req.put("authority_version", 1);
            active.check();
            JSONObject response = Api.call(ctx, "POST", "/chat-groups", req);
            active.check();
            // The server must keep the client's id, because the creation intent and authority are
            // keyed by it.
            if (!id.equals(response.optString("id")))
                throw new SecurityException("Сервер вернул другой ID. Подписание группы остановлено");
            // The receipt is recorded once, after the server has confirmed the id.
            if (!creationState.has("receipt")) store.replaceGroupCreation(id, creationState,
                    new JSONObject(creationState.toString()).put("receipt", Api.obj("group_id", id)));
            JSONObject authorityState = store.groupState("group-authority:" + id);
            // A pending publication is resumed and an absent one is initialized; when authority
            // state already exists, nothing is published here.
            JSONObject result = authorityState.has("pending")
                ? GroupTrust.publish(ctx, store, id, "resume")
                : authorityState.has("state") ? null : GroupTrust.publish(ctx, store, id, "initialize");
            // The authority is renewed when publishing reports it expired, or when the stored
            // state has expired by the wall clock.
            if ((result != null && result.optBoolean("needs_renewal"))
                    || store.groupState("group-authority:" + id).getJSONObject("state")
                        .getLong("expires_at") <= System.currentTimeMillis())
                GroupTrust.publish(ctx, store, id, "renew");
            active.check();
            return response;
        }
    }
}
