/*
 * Sends authenticated JSON requests over HTTPS and opens the server's event stream, using the
 * server address and bearer token from the app's preferences. The Context-based call captures the
 * token and address before the request, then rejects the request if either changes while the
 * upload runs, and discards the response if either changed by the time it arrives. Message sends
 * to the chat and group message routes are tracked through OutgoingRetry and OutgoingProgress. The
 * private call performs the request itself: it streams the body in chunks, limits the response
 * size and turns non-2xx statuses into ApiException.
 */
package ru.selvilor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

public class Api {
  /**
   * Carries the HTTP status so callers can tell server rejections apart from network errors.
   */
  public static class ApiException extends IOException {
    public int code;
    ApiException(String msg, int code) { super(msg); this.code = code; }
  }

  public static SharedPreferences prefs(Context ctx) { return SecurePrefs.wrap(ctx, ctx.getSharedPreferences("selvilor", Context.MODE_PRIVATE)); }
  public static String base(Context ctx) { return prefs(ctx).getString("server", "https://messenger.example/link"); }

  /**
   * Arguments alternate key and value, so obj("id", "x", "n", 2) gives {"id":"x","n":2}; an odd
   * count or a non-String key is rethrown as IllegalArgumentException.
   */
  public static JSONObject obj(Object... kv) {
    JSONObject o = new JSONObject();
    try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); } catch (Exception e) { throw new IllegalArgumentException(e); }
    return o;
  }

  public static JSONObject call(Context ctx, String method, String path, JSONObject body) throws Exception {
    boolean exactMedia = body != null && (body.has("media") || body.has("audio"));
    // Measured with SystemClock.elapsedRealtime, so the duration given to TestTelemetry is in
    // milliseconds.
    long mediaStartNs = SystemClock.elapsedRealtime();
    // Checked before the try block, so a blocked session records no telemetry and no retry state.
    if (EmergencyClear.blocked(ctx)) throw new SecurityException("Сессия закрыта");
    String outboxId = "";
    // optString returns "" when the body has no id, which turns off outbox tracking for that send.
    if ("POST".equals(method) && body != null && (path.matches("/chats/[a-zA-Z0-9-]+/(secure|e2ee)-messages")
        || path.matches("/chat-groups/[a-zA-Z0-9-]+/messages"))) outboxId = body.optString("id");
    String transferKey = outboxId.isEmpty() ? "" : OutgoingProgress.key(ctx, outboxId);
    String sentToken = prefs(ctx).getString("token", "");
    String sentBase = base(ctx);
    // Runs before the try, so success or failure is recorded only for errors raised inside it.
    if (!outboxId.isEmpty()) OutgoingRetry.begin(ctx, outboxId);
    JSONObject result;
    try {
      // Copied because outboxId is assigned twice and cannot be captured by the lambda.
      String queuedId = outboxId;
      result = call(sentBase, sentToken, method, path, body, transferKey, () -> {
        // The guard runs before each upload chunk and before reading the response, so a retry
        // cancellation or a session switch stops the transfer mid-way.
        if (!queuedId.isEmpty()) OutgoingRetry.check(ctx, queuedId);
        // Never let slow I/O commit under a revoked or replaced identity.
        if (!sentToken.equals(prefs(ctx).getString("token", "")) || !sentBase.equals(base(ctx)))
          throw new IOException("Сессия изменилась");
      });
      if (!outboxId.isEmpty()) OutgoingRetry.success(ctx, outboxId);
    } catch (Exception e) {
      // Only security and device paths are logged, with the query string removed; a status of 0
      // means the error was not an ApiException.
      if (path.equals("/chat-security")
          || path.equals("/e2ee/devices")
          || path.equals("/e2ee/devices/register")
          || path.equals("/e2ee/devices/heartbeat")
          || path.equals("/e2ee/prekeys")
          || path.startsWith("/e2ee/device-roster"))
        Log.e("MayakChatApi", "failed path=" + path.split("\\?", 2)[0]
            + " status=" + (e instanceof ApiException ? ((ApiException) e).code : 0)
            + " type=" + e.getClass().getSimpleName());
      TestTelemetry.api(ctx, path, exactMedia, SystemClock.elapsedRealtime() - mediaStartNs, false);
      if (!outboxId.isEmpty()) OutgoingRetry.failure(ctx, outboxId, e);
      throw e;
    }
    // Do not let a stale response overwrite the active identity.
    if (!sentToken.equals(prefs(ctx).getString("token", "")) || !sentBase.equals(base(ctx)))
      throw new IOException("Сессия изменилась; прежний ответ отменён");
    JSONObject user = result.optJSONObject("user");
    // Stores the signed-in user id from any response that includes a user object with a non-empty
    // id.
    if (user != null && !user.optString("id").isEmpty())
      prefs(ctx).edit().putString("user_id", user.optString("id")).apply();
    TestTelemetry.api(ctx, path, exactMedia, SystemClock.elapsedRealtime() - mediaStartNs, true);
    return result;
  }

  // Opens the server event stream with the current token.
  public static HttpURLConnection openRealtime(Context ctx) throws Exception {
    String remote = base(ctx);
    String token = prefs(ctx).getString("token", "");
    // Refuses plain HTTP and an empty token before any connection is opened.
    if (!remote.startsWith("https://") || token.isEmpty()) throw new IOException("Нет защищённой сессии");
    HttpURLConnection c = (HttpURLConnection) new URL(remote + "/api/v1/realtime").openConnection();
    // The 125 s read timeout allows long idle gaps between events; redirects are not followed so
    // the token is not sent elsewhere.
    c.setConnectTimeout(8000); c.setReadTimeout(125000); c.setInstanceFollowRedirects(false);
    c.setRequestMethod("GET"); c.setRequestProperty("Authorization", "Bearer " + token);
    c.setRequestProperty("Accept", "text/event-stream"); c.setRequestProperty("Cache-Control", "no-cache");
    c.setRequestProperty("X-Mayak-Realtime-Profile", "eco-v2");
    // On success the caller owns the open connection and must disconnect it; on any other status
    // the error stream is closed first.
    int code = c.getResponseCode(); if (code != 200) { InputStream err = c.getErrorStream(); if (err != null) err.close(); c.disconnect(); throw new ApiException("Realtime недоступен", code); }
    return c;
  }

  public static JSONObject call(String base, String token, String method, String path, JSONObject body) throws Exception {
    // No progress key and a no-op guard, so nothing is tracked and nothing can cancel the request.
    return call(base, token, method, path, body, "", () -> {});
  }

  private interface RequestGuard { void check() throws IOException; }

  private static JSONObject call(String base, String token, String method, String path, JSONObject body, String transferKey, RequestGuard guard) throws Exception {
    try {
    if (!base.startsWith("https://")) throw new IOException("Нужен защищённый адрес https://");
    HttpURLConnection c = (HttpURLConnection) new URL(base + "/api/v1" + path).openConnection();
    boolean sessionRoute = path.matches("/chats/[a-zA-Z0-9-]+/(secure|e2ee)-messages")
        || path.matches("/chat-groups/[a-zA-Z0-9-]+/messages");
    // Unlike the Context-based call, this flag also requires a message send route.
    boolean exactMedia = body != null && (body.has("audio") || body.has("media")) && sessionRoute;
    boolean mediaRoute = path.split("\\?", 2)[0].matches("/chat-(media|voice)/[a-zA-Z0-9-]+");
    // Media sends and media/voice routes get longer deadlines than ordinary requests.
    boolean sessionStream = exactMedia || mediaRoute;
    c.setConnectTimeout(sessionStream ? 20000 : 8000);
    // For example, /chat-media/abc?stream_offset=10 gets a 30 s read timeout, /chat-media/abc gets
    // 300 s, and /chats gets 8 s.
    c.setReadTimeout(mediaRoute && path.contains("?stream_offset=") ? 30000 : sessionStream ? 300000 : 8000);
    c.setInstanceFollowRedirects(false);
    c.setRequestMethod(method);
    c.setRequestProperty("Authorization", "Bearer " + token);
    c.setRequestProperty("Accept", "application/json");
    if (!transferKey.isEmpty()) c.setRequestProperty("X-Mayak-Outbox-Version", "2");
    try {
      if (body != null) {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        byte[] jsonBytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // The length is fixed in advance, so the body is streamed and never buffered again by the
        // connection.
        c.setFixedLengthStreamingMode(jsonBytes.length);
        // Write in 32 KiB chunks, re-checking the guard and reporting progress after each one.
        try (OutputStream out = c.getOutputStream()) {
          int off = 0;
          while (off < jsonBytes.length) {
            guard.check();
            // A 70000-byte body goes out as 32768, 32768 and 4464 bytes, reporting progress of
            // 32768, 65536 and 70000.
            int count = Math.min(32768, jsonBytes.length - off);
            out.write(jsonBytes, off, count);
            off += count;
            if (!transferKey.isEmpty()) OutgoingProgress.upload(transferKey, off, jsonBytes.length);
          }
        } finally {
          // Clear the plaintext request bytes once they are no longer needed.
          Arrays.fill(jsonBytes, (byte) 0);
        }
        if (!transferKey.isEmpty()) OutgoingProgress.set(transferKey, 3, -1);
      }
      guard.check();
      int code = c.getResponseCode();
      // Only a 5xx response counts as a server failure.
      ServerConnection.report(base, code < 500);
      InputStream stream = code < 400 ? c.getInputStream() : c.getErrorStream();
      String text = "";
      if (stream != null) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[32768];
          // The size is checked before each write, so the buffer never exceeds 80,000,000 bytes
          // for media or 2,000,000 bytes otherwise.
          long limit = mediaRoute ? 80_000_000L : 2_000_000L; int read;
          while ((read = stream.read(buffer)) != -1) {
            if (bytes.size() + (long) read > limit) throw new IOException("Ответ слишком большой");
            bytes.write(buffer, 0, read);
          }
          // When there is no stream, text stays "" and the parse below fails with the HTTP status
          // in the message.
          text = bytes.toString("UTF-8");
        } finally { stream.close(); }
      }
      // A non-JSON body is reported as a generic HTTP error instead of a parser failure.
      JSONObject out;
      try { out = new JSONObject(text); }
      catch (Exception invalidBody) {
        throw new IOException("Сервер недоступен для приложения (HTTP " + code + ")");
      }
      // Redirects are not followed, so a 3xx also ends up here with the server's error text or a
      // default message.
      if (code < 200 || code >= 300) throw new ApiException(out.optString("error", "Ошибка сервера"), code);
      if (!transferKey.isEmpty()) OutgoingProgress.set(transferKey, 4, 100);
      return out;
    } catch (Exception e) {
      if (ServerConnection.networkFailure(e)) ServerConnection.report(base, false);
      // A 4xx other than 429 sets state 5; for example, 404 gives 5, while 429, 503 or an
      // IOException give 0.
      if (!transferKey.isEmpty()) OutgoingProgress.set(transferKey, e instanceof ApiException
          && ((ApiException) e).code >= 400 && ((ApiException) e).code < 500
          && ((ApiException) e).code != 429 ? 5 : 0, -1);
      throw e;
    }
    finally { c.disconnect(); }
    } catch (Throwable error) {
      // Rethrow any throwable without wrapping it.
      throw sneakyThrow(error);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
    // Generics are erased, so this cast never fails: the original throwable, checked or Error,
    // propagates unchanged, and the return type lets callers write throw.
    throw (T) error;
  }
}
