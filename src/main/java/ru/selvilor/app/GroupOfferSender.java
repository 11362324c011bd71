/*
 * Checks that group-offer messages are bound to the Signal sender that delivered them.
 * requireConsent matches a consent's signer against a device descriptor, and requireCurrentConsent
 * confirms that signer is a member of its account's current roster. requireEvent chooses one of
 * three checks by event kind: history-ready, group-consent or group-invitation.
 */
package ru.selvilor.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupOfferSender {
    static void requireCurrentConsent(
            JSONObject consent, JSONObject roster, long nowMillis
    ) throws Exception {
        // The consent must belong to the same account as the roster's anchor before membership is
        // checked against that roster's state.
        JSONObject signer = consent.getJSONObject("signer");
        if (!signer.getString("user_id").equals(
                roster.getJSONObject("anchor").getString("user_id"))) {
            throw new SecurityException("Другой аккаунт согласия");
        }
        DeviceRoster.requireMembers(
                roster.getJSONObject("state"), new JSONArray().put(signer), nowMillis
        );
    }

    static void requireConsent(JSONObject consent, JSONObject response) throws Exception {
        JSONObject signer = consent.getJSONObject("signer");
        // Only version 2 consents are accepted, as read through GroupAuthority.integer.
        if (GroupAuthority.integer(consent.opt("version")) != 2) {
            throw new SecurityException("Нужно согласие на конкретное приглашение");
        }
        for (String field : new String[]{"user_id", "device_id", "identity_key"}) {
            if (!signer.getString(field).equals(response.getString(field))) {
                throw new SecurityException("Согласие не связано с отправителем Signal");
            }
        }
        // signal_device_id is compared through GroupAuthority.integer rather than as a string,
        // since receive builds the sender descriptor with getInt.
        if (GroupAuthority.integer(signer.opt("signal_device_id"))
                != GroupAuthority.integer(response.opt("signal_device_id"))) {
            throw new SecurityException("Signal ID согласия изменился");
        }
    }

    static void requireEvent(JSONObject event, JSONObject sender) throws Exception {
        // For a history announcement, payload and manifest pass GroupHistoryCodec.exact. The
        // document id must equal the operation id, its manager must be the same signer as the
        // sender, and the manifest signature must verify over the canonical document with the
        // sender's identity key.
        if ("group-history-ready".equals(event.getString("kind"))) {
            JSONObject payload = event.getJSONObject("payload");
            GroupHistoryCodec.exact(payload, "manifest");
            JSONObject manifest = payload.getJSONObject("manifest");
            GroupHistoryCodec.exact(manifest, "document", "signature");
            JSONObject document = GroupHistoryProof.document(manifest.getJSONObject("document"));
            if (!event.getString("operation_id").equals(document.getString("id"))
                    || !GroupHistoryCodec.sameSigner(document.getJSONObject("manager"), sender)
                    || !DeviceRoster.verifySignature(
                    sender.getString("identity_key"),
                    GroupHistoryProof.canonical(document),
                    manifest.opt("signature")
            )) {
                throw new SecurityException("Объявление истории не связано с отправителем Signal");
            }
            return;
        }
        String kind = event.getString("kind");
        JSONObject payload = event.getJSONObject("payload");
        // A consent passes the same binding check that receive applies, and it must answer the
        // operation it is filed under.
        if (kind.equals("group-consent")) {
            requireConsent(payload.getJSONObject("consent"), sender);
            if (!event.getString("operation_id").equals(payload.getString("invitation_id"))) {
                throw new SecurityException("Другой ответ на приглашение");
            }
            return;
        }
        // Any other kind is refused unless it is a group-invitation whose payload id equals the
        // operation id. Its document signer must then match the sender field by field.
        if (!kind.equals("group-invitation")
                || !event.getString("operation_id").equals(payload.getString("id"))) {
            throw new SecurityException("Неизвестное действие приглашения");
        }
        JSONObject signer = payload.getJSONObject("document").getJSONObject("signer");
        for (String field : new String[]{"user_id", "device_id", "identity_key"}) {
            if (!signer.getString(field).equals(sender.getString(field))) {
                throw new SecurityException("Приглашение другого локального отправителя");
            }
        }
        if (GroupAuthority.integer(signer.opt("signal_device_id"))
                != GroupAuthority.integer(sender.opt("signal_device_id"))) {
            throw new SecurityException("Signal ID отправителя изменился");
        }
    }

    private GroupOfferSender() {}
}
