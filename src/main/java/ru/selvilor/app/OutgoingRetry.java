package ru.selvilor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Keeps a per-message retry budget in the app preferences. begin claims an attempt before a send,
 * failure records a backoff and sets the progress phase, and success or retry clears the counters.
 * cancel marks the message so that later checks refuse it. Five attempts are allowed, and a
 * permanent client error uses them all at once.
 */
final class OutgoingRetry {
    /**
     * Deferred is an IOException, so send paths can throw it like a network error, while failure
     * ignores it and uses no attempt.
     */
    static final class Deferred extends IOException {
        Deferred() { super("Автоматическая отправка отложена. Можно повторить или удалить сообщение."); }
    }

    private static String key(Context context, String clientId) {
        try {
            // Hashing the server base, user id and client id gives a preference prefix of
            // send_retry_ plus 64 hex digits, kept apart per server and account.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((Api.base(context) + "\n" + Api.prefs(context).getString("user_id", "") + "\n" + clientId).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder("send_retry_");
            for (byte value : hash) result.append(String.format(Locale.ROOT, "%02x", value & 255));
            return result.toString();
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    static synchronized boolean ready(Context context, String clientId) {
        SharedPreferences prefs = Api.prefs(context);
        String key = key(context, clientId);
        return !prefs.getBoolean(key + "_cancel", false) && prefs.getInt(key + "_attempt", 0) < 5 && prefs.getLong(key + "_next", 0) <= System.currentTimeMillis();
    }

    static synchronized void begin(Context context, String clientId) throws IOException {
        if (!ready(context, clientId)) throw new Deferred();
        String key = key(context, clientId);
        SharedPreferences prefs = Api.prefs(context);
        // Pushing the next time six minutes ahead makes another begin for this message fail until
        // failure sets a shorter delay or success clears it.
        if (!prefs.edit().putInt(key + "_attempt", prefs.getInt(key + "_attempt", 0) + 1).putLong(key + "_next", System.currentTimeMillis() + 360_000).commit())
            throw new IOException("Не удалось сохранить попытку отправки");
    }

    static synchronized void failure(Context context, String clientId, Exception error) {
        if (error instanceof Deferred) return;
        String key = key(context, clientId);
        SharedPreferences prefs = Api.prefs(context);
        int attempt = prefs.getInt(key + "_attempt", 1);
        // Client errors other than 408 and 429 count as permanent and set the count to 5, so ready
        // stays false.
        boolean permanent = error instanceof Api.ApiException && ((Api.ApiException) error).code >= 400 && ((Api.ApiException) error).code < 500 && ((Api.ApiException) error).code != 408 && ((Api.ApiException) error).code != 429;
        // The delay is 30 s doubled for each earlier attempt, with the exponent capped at 5 and
        // the result at 15 minutes. Attempt 1 waits 30 s, attempt 3 waits 120 s, and attempt 6
        // would wait 960 s but is cut to 900 s.
        prefs.edit()
                .putInt(key + "_attempt", permanent ? 5 : attempt)
                .putLong(key + "_next", System.currentTimeMillis() + Math.min(15 * 60_000L, (1L << Math.min(5, Math.max(0, attempt - 1))) * 30_000L))
                .commit();
        OutgoingProgress.set(context, clientId, permanent || attempt >= 5 ? OutgoingProgress.FAILED : OutgoingProgress.WAITING, -1);
    }

    static synchronized void success(Context context, String clientId) {
        String key = key(context, clientId);
        Api.prefs(context).edit().remove(key + "_attempt").remove(key + "_next").commit();
    }

    /** Resets the attempt counter and backoff unless the message was cancelled. */
    static synchronized void retry(Context context, String clientId) {
        String key = key(context, clientId);
        if (!Api.prefs(context).getBoolean(key + "_cancel", false)) success(context, clientId);
    }

    static synchronized void cancel(Context context, String clientId) {
        Api.prefs(context).edit().putBoolean(key(context, clientId) + "_cancel", true).commit();
        OutgoingProgress.set(context, clientId, OutgoingProgress.FAILED, -1);
    }

    /** Throws {@link Deferred} if the message has been cancelled. */
    static void check(Context context, String clientId) throws IOException {
        if (Api.prefs(context).getBoolean(key(context, clientId) + "_cancel", false)) throw new Deferred();
    }
}
