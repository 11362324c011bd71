/*
 * Publishes or withdraws the account's ringback melody, and while a call is ringing and is not yet
 * active, downloads that call's melody and hands it to the running CallSessionService. Downloads
 * run one at a time on a single named thread. The attempts, busy and done collections are shared
 * and are only touched while holding the attempts lock. Values captured when the call is observed
 * are checked again before each step, so a changed session or server drops the result.
 */
package ru.selvilor.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class RingbackMusic {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> new Thread(r, "MayakRingback"));
    private static final Map<String, Long> attempts = new LinkedHashMap<>();
    private static final Set<String> busy = new HashSet<>();
    private static final Set<String> done = new HashSet<>();

    static boolean enabled(Context c) { return Api.prefs(c).getBoolean("ringback_music", false); }

    /**
     * When disabling, the server is told first and the local flag is cleared only if that call
     * returns. When enabling, the loaded sound is uploaded as Base64 with its mime type and
     * duration, and the finally block zeroes the raw bytes whether or not the upload succeeded.
     */
    static void publish(Context c, boolean enabled) throws Exception {
        if (!enabled) {
            Api.call(c, "POST", "/account/ringback", Api.obj("enabled", false));
            Api.prefs(c).edit().putBoolean("ringback_music", false).apply();
            return;
        }
        SoundAsset sound = SoundAsset.load(c, "ringback");
        try {
            Api.call(c, "POST", "/account/ringback", Api.obj("enabled", true, "mime", sound.mime,
                    "duration", sound.duration, "media", Base64.encodeToString(sound.data, Base64.NO_WRAP)));
            Api.prefs(c).edit().putBoolean("ringback_music", true).apply();
        } finally { Arrays.fill(sound.data, (byte) 0); }
    }

    static void observe(Context c, JSONObject call, boolean active) {
        if (active || !"ringing".equals(call.optString("status"))) return;
        Context app = c.getApplicationContext();
        String id = call.optString("id");
        // User, base URL and session stamp are captured on the caller's thread so the background
        // task can compare them later.
        String user = Api.prefs(c).getString("user_id", "");
        String base = Api.base(c);
        String session = SecurePrefs.sessionStamp(c);
        // The key joins the profile-scoped cache key with the call id, so the same call id under
        // another user gets its own entry.
        String key = ProfileScope.cacheKey(c, user) + ":" + id;
        if (id.isEmpty() || !id.equals(CallSessionService.callId())) return;

        synchronized (attempts) {
            long now = SystemClock.elapsedRealtime();
            // A key is skipped if it is already settled, if a fetch is in flight, or if its last
            // attempt was under 2.5 s ago. For example, an attempt at 10000 ms blocks a retry at
            // 11000 but allows one at 12600.
            if (done.contains(key) || busy.contains(key) || now - attempts.getOrDefault(key, 0L) < 2500L) return;
            attempts.put(key, now);
            busy.add(key);
            // Entries are dropped oldest-inserted first once there are more than 64, and they are
            // removed from done as well.
            while (attempts.size() > 64) {
                String old = attempts.keySet().iterator().next();
                attempts.remove(old);
                done.remove(old);
            }
        }
        IO.execute(() -> {
            try {
                if (!session.equals(SecurePrefs.sessionStamp(app)) || !base.equals(Api.base(app))) return;
                JSONObject media = Api.call(app, "GET", "/calls/" + id + "/ringback", null);
                // An unavailable melody marks the key done, so this call is not asked again.
                if (!media.optBoolean("available")) {
                    synchronized (attempts) { done.add(key); }
                    return;
                }
                // The call id must match, the duration must be 1–30000, the mime type must be
                // audio/mpeg or audio/mp4, and the Base64 text must be at most 1,400,000
                // characters. A failure is caught below without marking the key done, so a later
                // observe can retry after 2.5 s.
                if (!id.equals(media.optString("call_id")) || media.optLong("duration") < 1 || media.optLong("duration") > 30000
                        || !Arrays.asList("audio/mpeg", "audio/mp4").contains(media.optString("mime"))
                        || media.optString("media").length() > 1_400_000) throw new SecurityException("Некорректная мелодия");
                byte[] audio = Base64.decode(media.getString("media"), Base64.DEFAULT);
                // The decoded audio is capped at 1,048,576 bytes, and the buffer is zeroed before
                // the throw.
                if (audio.length > 1_048_576) { Arrays.fill(audio, (byte) 0); throw new SecurityException("Мелодия слишком большая"); }
                if (!session.equals(SecurePrefs.sessionStamp(app))) { Arrays.fill(audio, (byte) 0); return; }
                synchronized (attempts) { done.add(key); }
                // On the main thread the service, the call id and the session are checked again.
                // If any no longer match the buffer is zeroed; otherwise it passes to
                // service.ringback.
                new Handler(Looper.getMainLooper()).post(() -> {
                    CallSessionService service = CallSessionService.current();
                    if (service == null || !id.equals(CallSessionService.callId()) || !session.equals(SecurePrefs.sessionStamp(app))) {
                        Arrays.fill(audio, (byte) 0);
                        return;
                    }
                    service.ringback(audio);
                });
            } catch (Api.ApiException error) {
                // Only 404 and 405 settle the key; other API errors leave it open for retry.
                if (error.code == 404 || error.code == 405) { synchronized (attempts) { done.add(key); } }
            } catch (Exception ignored) {
            } finally { synchronized (attempts) { busy.remove(key); } }
        });
    }
}
