package ru.selvilor.server;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The own profile: the display name, the profile photo and the ringback music. The photo is kept
 * as the owner's device sealed it, with one key envelope per recipient device; a reader gets only
 * the envelope of a device of its own.
 */
final class ProfileRoutes {
    private ProfileRoutes() {}

    static void register(Server s) {
        s.route("GET", "/link/display-name", c -> {
            JSONObject a = c.state.accounts.get(c.me());
            return new JSONObject().put("name", a.optString("name")).put("confirmed", a.optBoolean("name_confirmed"));
        });
        s.route("POST", "/link/display-name", c -> {
            String name = name(c);
            c.state.accounts.get(c.me()).put("name", name).put("name_confirmed", true).put("name_confirmed_at", c.state.now());
            return new JSONObject().put("ok", true).put("name", name).put("confirmed", true);
        });
        // The first-run guide's form: the same name with position and note; the phone is the login and stays.
        s.route("GET", "/account/profile", c -> new JSONObject().put("user", c.state.user(c.me())));
        s.route("POST", "/account/profile", c -> {
            c.state.accounts.get(c.me()).put("name", name(c)).put("name_confirmed", true).put("name_confirmed_at", c.state.now())
                    .put("position", c.body.optString("position")).put("note", c.body.optString("note"));
            return new JSONObject().put("user", c.state.user(c.me()));
        });
        s.route("GET", "/link/avatar", c -> {
            String user = c.query.getOrDefault("user_id", "");
            if (!c.state.accounts.containsKey(user)) throw new Server.Fail(404, "Пользователь не найден");
            JSONObject photo = c.state.avatars.get(user);
            if (photo == null) return new JSONObject().put("avatar", JSONObject.NULL);
            JSONObject device = c.state.devices.get(c.query.getOrDefault("device_id", ""));
            Object envelope = device != null && c.me().equals(device.optString("user_id"))
                    ? photo.getJSONObject("keys").opt(device.getString("device_id")) : null;
            return new JSONObject().put("avatar", State.pick(photo, "user_id", "revision", "ciphertext", "digest", "sender_device_id", "sender_signal_device_id")
                    .put("envelope", envelope == null ? JSONObject.NULL : envelope));
        });
        s.route("POST", "/link/avatar", c -> {
            JSONObject b = c.body, sender = c.state.devices.get(b.getString("sender_device_id"));
            if (sender == null || !c.me().equals(sender.optString("user_id")) || !sender.isNull("revoked_at")
                    || sender.getInt("signal_device_id") != b.getInt("sender_signal_device_id")) throw new Server.Fail(409, "Устройство отправителя уже недоступно");
            if (!b.getString("revision").matches("[0-9a-f]{32}")) throw new Server.Fail(400, "Неверная версия фото");
            byte[] sealed = Base64.getDecoder().decode(b.getString("ciphertext"));
            if (sealed.length < 20 || sealed.length > 128 * 1024 + 16
                    || !b.getString("digest").equals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(sealed))))
                throw new Server.Fail(400, "Фото не подтверждено");
            JSONObject photo = State.pick(b, "revision", "ciphertext", "digest", "sender_device_id", "sender_signal_device_id")
                    .put("user_id", c.me()).put("updated_at", c.state.now()).put("keys", new JSONObject());
            keys(c, photo, b.getJSONArray("recipients"));
            c.state.avatars.put(c.me(), photo);
            return new JSONObject().put("ok", true).put("revision", photo.getString("revision"));
        });
        // Envelopes for devices trusted after the photo was published (LinkAvatar.refreshAfterTrust).
        s.route("POST", "/link/avatar/keys", c -> {
            JSONObject photo = c.state.avatars.get(c.me());
            if (photo == null || !photo.getString("revision").equals(c.body.getString("revision"))) throw new Server.Fail(409, "Фото профиля уже заменено");
            keys(c, photo, c.body.getJSONArray("recipients"));
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/account/ringback", c -> {
            if (!c.body.optBoolean("enabled")) { c.state.ringbacks.remove(c.me()); return new JSONObject().put("ok", true).put("enabled", false); }
            long duration = c.body.getLong("duration");
            if (!Arrays.asList("audio/mpeg", "audio/mp4").contains(c.body.getString("mime")) || duration < 1 || duration > 30_000
                    || c.body.getString("media").length() > 1_400_000) throw new Server.Fail(400, "Мелодия не подходит: MP3 или M4A до 30 секунд и 1 МБ");
            c.state.ringbacks.put(c.me(), State.pick(c.body, "mime", "duration", "media").put("updated_at", c.state.now()));
            return new JSONObject().put("ok", true).put("enabled", true);
        });
    }

    /** The posted name trimmed with inner whitespace collapsed, 1–80 characters without control characters. */
    private static String name(Server.Call c) {
        String name = c.body.optString("name").trim().replaceAll("\\s+", " ");
        if (name.isEmpty() || name.length() > 80 || name.matches("(?s).*\\p{Cntrl}.*")) throw new Server.Fail(400, "Введите имя от 1 до 80 символов");
        return name;
    }

    /** Stores each recipient's envelope under its device, which must be that user's active device with the keys it was sealed for. */
    private static void keys(Server.Call c, JSONObject photo, JSONArray recipients) throws Exception {
        JSONObject keys = photo.getJSONObject("keys");
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject r = recipients.getJSONObject(i), d = c.state.devices.get(r.getString("device_id"));
            if (d == null || !d.isNull("revoked_at") || !d.getString("user_id").equals(r.getString("user_id"))
                    || d.getInt("signal_device_id") != r.optInt("recipient_signal_device_id") || !d.getString("identity_key").equals(r.optString("recipient_identity_key")))
                throw new Server.Fail(409, "Набор устройств изменился: ключ устройства уже недоступен");
            keys.put(d.getString("device_id"), State.pick(r, "ciphertext_type", "ciphertext"));
        }
    }
}
