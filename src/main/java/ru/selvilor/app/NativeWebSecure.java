/*
 * Turns JSON-string calls into calls on the secure transport. ensure readies end-to-end encryption
 * and the transport and reports this device's id, and encrypt and decrypt exchange per-device
 * envelopes for signalling payloads bound to an "rtc:" context. Each method catches all exceptions
 * and returns a JSON string with an "ok" flag, and error builds the failure form.
 */
package ru.selvilor.app;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

final class NativeWebSecure {
    private NativeWebSecure() {}

    static String ensure(Context context) {
        try {
            E2eeManager.ensureReady(context);
            SecureTransport.ensureReady(context);
            return Api.obj("ok", true, "device_id", SecureTransport.deviceId(context)).toString();
        } catch (Exception e) { return error(e); }
    }

    static String encrypt(
        Context context,
        String peerJson,
        String plaintext,
        String contextText
    ) {
        // The context must start with "rtc:" and be at most 160 characters, and plaintext is
        // capped at 160000 characters; a violation throws and the catch turns it into an ok:false
        // result.
        try {
            if (
                contextText == null ||
                !contextText.startsWith("rtc:") ||
                contextText.length() > 160 ||
                plaintext == null ||
                plaintext.length() > 160_000
            ) throw new SecurityException(
                "Некорректный контекст сигнализации"
            );
            // Malformed peerJson throws a JSONException, which is reported the same way.
            JSONObject peer = new JSONObject(peerJson);
            if (
                peer.optString("user_id").isEmpty() ||
                peer.optString("device_id").isEmpty()
            ) throw new SecurityException(
                "Устройство собеседника не указано"
            );
            // The context text goes into the envelope call, so decrypt only succeeds if it is
            // given the same context.
            JSONObject envelope = SecureTransport.encryptForDevice(
                context,
                peer,
                plaintext.getBytes(StandardCharsets.UTF_8),
                contextText
            );
            return Api.obj(
                "ok",
                true,
                "envelope",
                envelope
            ).toString();
        } catch (Exception e) { return error(e); }
    }

    static String decrypt(
        Context context,
        String envelopeJson,
        String senderId,
        String senderDeviceId,
        String contextText
    ) {
        try {
            // Decrypt applies the same context rules and requires a non-empty sender and sender
            // device; it does not limit envelope size.
            if (
                contextText == null ||
                !contextText.startsWith("rtc:") ||
                contextText.length() > 160 ||
                senderId == null ||
                senderId.isEmpty() ||
                senderDeviceId == null ||
                senderDeviceId.isEmpty()
            ) throw new SecurityException(
                "Некорректный контекст сигнализации"
            );
            byte[] bytes = SecureTransport.decryptFromDevice(
                context,
                new JSONObject(envelopeJson),
                senderId,
                senderDeviceId,
                contextText
            );
            try {
                return Api.obj(
                    "ok",
                    true,
                    "plaintext",
                    new String(bytes, StandardCharsets.UTF_8)
                ).toString();
            } finally {
                // Zeroes the decrypted bytes whether or not the JSON result is built; the String
                // made from them is not cleared.
                Arrays.fill(bytes, (byte) 0);
            }
        } catch (Exception e) { return error(e); }
    }

    /**
     * A null message is replaced by a generic one; if even the JSON build fails, a fixed ok:false
     * literal is returned.
     */
    private static String error(Exception exception) {
        try {
            String message = exception.getMessage() == null ?
                "Не удалось открыть защищённую связь" :
                exception.getMessage();
            return Api.obj("ok", false, "error", message).toString();
        } catch (Exception ignored) {
            return "{\"ok\":false}";
        }
    }
}
