/*
 * Queues content shared from outside the app, or messages forwarded from a chat, to up to 128
 * target chats as one batch session. start validates the request, then creates or reuses a Session
 * kept in a static map under its id. It records that id in the activity intent so resume can find
 * the session again, and hands it to run. run prepares each part once on a single background
 * thread and sends it to every target that has not yet accepted it, storing outcomes in the
 * session's accepted set and errors map. report then shows a toast when every target has every
 * part, or a dialog that lets the user retry the rest. Session.active is called at many steps and
 * throws SecurityException once the stored account, server or token no longer matches the current
 * one.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sends shared or forwarded content to several chats; the account is rechecked before every item. */
final class ShareBatchDispatcher {
  /**
   * Intent extra that holds the session id, so that resume can reattach a recreated activity to
   * its running session.
   */
  private static final String EXTRA = "mayak_share_batch";
  /**
   * A single thread, so only one dispatch runs at a time and later sessions wait in order.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor();
  /**
   * Shared between the UI thread (start, resume, report) and the IO thread.
   */
  private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private static final Handler UI = new Handler(Looper.getMainLooper());

  /**
   * Deterministic: the same session id, chat id and part index always give the same UUID string,
   * so a retry of a part reuses the id it was first queued with.
   */
  static String partId(String sessionId, String chatId, int partIndex) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(
      ("MAYAK-MULTISHARE/1\n" + sessionId + "\n" + chatId + "\n" + partIndex)
        .getBytes(StandardCharsets.UTF_8)
    );
    // Forces the version nibble to 4 and the variant bits to binary 10, so the string has the same
    // shape as a random UUID.
    hash[6] = (byte) ((hash[6] & 0x0f) | 0x40);
    hash[8] = (byte) ((hash[8] & 0x3f) | 0x80);
    ByteBuffer buffer = ByteBuffer.wrap(hash);
    // Only the first 16 of the 32 digest bytes are used, read as the most and then the least
    // significant halves.
    return new UUID(buffer.getLong(), buffer.getLong()).toString();
  }

  /**
   * The caller's session id is kept, so repeating the same share with that id reaches the existing
   * session instead of a new one.
   */
  static void external(Activity activity, String sessionId, List<JSONObject> targets, List<Uri> uris, String text) {
    start(activity, sessionId, targets, uris, text, "", null);
  }

  static void forward(Activity activity, List<JSONObject> targets, String sourceChatId, JSONObject message) {
    forwardMany(activity, targets, sourceChatId, java.util.Collections.singletonList(message));
  }

  /**
   * Each call draws a fresh random UUID, so a forward never merges with an earlier session. start
   * handles its own errors, so this catch covers only the ordering step and the JSON building.
   */
  static void forwardMany(Activity activity, List<JSONObject> targets, String sourceChatId, List<JSONObject> messages) {
    try {
      messages = ForwardedContent.ordered(messages);
      start(
        activity, UUID.randomUUID().toString(), targets, java.util.Collections.<Uri>emptyList(), "",
        sourceChatId, new JSONObject().put("messages", new JSONArray(messages))
      );
    } catch (Exception error) {
      Toast.makeText(
        activity,
        "Выбранные сообщения пока нельзя переслать",
        Toast.LENGTH_LONG
      ).show();
    }
  }

  private static void start(Activity activity, String sessionId, List<JSONObject> targets, List<Uri> uris, String text, String sourceChatId, JSONObject message) {
    try {
      Map<String, Session> active = sessions;
      // Drops sessions that are idle and older than 10 minutes (600000 ms). A busy session is kept
      // whatever its age.
      active.entrySet().removeIf(
        entry -> !entry.getValue().busy && System.currentTimeMillis() - entry.getValue().created > 10 * 60_000L
      );
      // The pattern accepts only lowercase version-4 UUID text, which UUID.randomUUID().toString()
      // always produces. The limit of 32 counts the map after the purge.
      if (
        sessionId == null
          || !sessionId.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
          || targets.isEmpty()
          || targets.size() > 128
          || active.size() >= 32
      ) throw new IllegalArgumentException();
      Session session = sessions.get(sessionId);
      if (session == null) {
        session = new Session(activity, sessionId, targets, uris, text, sourceChatId, message);
        sessions.put(sessionId, session);
      } else {
        // Target ids are compared as sets, so order and duplicates do not matter. URIs, however,
        // must match in the same order.
        Set<String> oldIds = new java.util.HashSet<>();
        Set<String> newIds = new java.util.HashSet<>();
        for (JSONObject target : session.targets) oldIds.add(target.getString("id"));
        for (JSONObject target : targets) newIds.add(target.getString("id"));
        boolean sameOperation = oldIds.equals(newIds)
          && session.uris.equals(uris)
          && session.text.equals(text == null ? "" : text)
          && session.source.equals(sourceChatId)
          && (session.message == null
              ? message == null
              : message != null && session.message.toString().equals(message.toString()));
        // A known id that arrives with different content is refused rather than overwritten.
        if (!sameOperation) throw new SecurityException("Операция относится к другому содержимому");
      }
      session.active();
      // Later reports go to the newest activity. The reference is weak, so the session does not
      // keep a destroyed activity alive.
      session.activity = new WeakReference<>(activity);
      // Zero parts happens, for example, with no URIs and blank text.
      if (session.parts() == 0) throw new IllegalArgumentException("Нет содержимого");
      // Storing the id here is what lets resume find the session after the activity is recreated.
      activity.getIntent().putExtra(EXTRA, sessionId).setAction(null);
      run(session);
    } catch (Exception error) {
      Toast.makeText(
        activity,
        "Не удалось начать отправку выбранным получателям",
        Toast.LENGTH_LONG
      ).show();
    }
  }

  /**
   * Intent without the extra: nothing to do. Id no longer in the map (finished or purged): the
   * extra is removed and the user is told to share again.
   */
  static void resume(Activity activity) {
    String sessionId = activity.getIntent().getStringExtra(EXTRA);
    if (sessionId == null) return;
    Session session = sessions.get(sessionId);
    if (session == null) {
      activity.getIntent().removeExtra(EXTRA);
      Toast.makeText(
        activity,
        "Уже подготовленные сообщения сохранены. Для неподготовленных файлов повторите «Поделиться».",
        Toast.LENGTH_LONG
      ).show();
      return;
    }
    try {
      session.active();
      session.activity = new WeakReference<>(activity);
      // While busy, the running job's finally block posts its own report, so none is shown here.
      if (!session.busy) report(session);
    } catch (Exception error) {
      activity.getIntent().removeExtra(EXTRA);
    }
  }

  /**
   * Throws unless the message id can be shown to be absent from the retired-messages journal. An
   * empty journal means nothing is retired.
   */
  private static void requireAvailable(Context context, String messageId) throws Exception {
    JSONObject journal = E2eeStore.open(context).groupState("retired-messages-v1");
    if (journal.length() == 0) return;
    // Any journal shape other than exactly the keys version (numeric 1) and hashes (an array) is
    // treated as a failure, not as a pass.
    if (
      messageId == null
        || !messageId.matches("[A-Za-z0-9._:-]{1,256}")
        || journal.length() != 2
        || !(journal.opt("version") instanceof Number)
        || ((Number) journal.opt("version")).doubleValue() != 1.0
        || journal.optJSONArray("hashes") == null
    ) {
      throw new SecurityException("Не удалось проверить удаление сообщения");
    }
    JSONArray hashes = journal.getJSONArray("hashes");
    if (hashes.length() > 65536) throw new SecurityException("Журнал удаления недоступен");
    StringBuilder hashText = new StringBuilder();
    byte[] messageHash = MessageDigest.getInstance("SHA-256").digest(
      ("MAYAK-RETIRED-MESSAGE/1\n" + messageId).getBytes(StandardCharsets.UTF_8)
    );
    // Lowercase hex of the 32-byte digest gives 64 characters, the same form the journal entries
    // must have.
    for (byte value : messageHash) hashText.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xff));
    java.util.Set<String> seen = new java.util.HashSet<>();
    for (int index = 0; index < hashes.length(); index++) {
      Object value = hashes.opt(index);
      // Entries are checked only up to a match. A malformed or repeated entry before it aborts the
      // check.
      if (
        !(value instanceof String)
          || !((String) value).matches("[a-f0-9]{64}")
          || !seen.add((String) value)
      ) throw new SecurityException("Повреждён журнал удаления");
      if (hashText.toString().equals(value)) throw new SecurityException("Сообщение удалено");
    }
  }

  /**
   * Fills part with the content for position index. On the forward path index selects a message;
   * on the share path it selects the text or a URI.
   */
  private static void prepare(Session session, int index, Part part) throws Exception {
    session.active();
    if (session.message != null) {
      JSONObject message = session.forwardMessages.get(index);
      // Service messages become wrapped text and skip the retired-journal and verification checks.
      if (ForwardedContent.service(message)) {
        part.kind = "text";
        part.text = ForwardedContent.wrap(ForwardedContent.serviceText(message));
        return;
      }
      part.forwarded = true;
      requireAvailable(session.app, message.getString("id"));
      // A missing crypto_version reads as 0 and is rejected, as is any message still flagged for
      // key verification.
      if (
        message.optInt("crypto_version") <= 0 || message.optBoolean("_key_verification_required")
      ) throw new SecurityException("Сообщение не проверено");
      part.kind = message.optString("kind", "text");
      if ("text".equals(part.kind)) {
        part.text = ForwardedContent.wrap(message.optString("_display_body", message.optString("body")));
        return;
      }
      // The media descriptor is stored as a JSON string inside the message and must be present for
      // non-text kinds.
      JSONObject desc = new JSONObject(message.getString("_secure_media_desc"));
      part.mime = desc.optString("mime", "application/octet-stream");
      part.name = desc.optString("name", "Вложение");
      part.duration = desc.optLong("duration", 0);
      part.width = desc.optInt("width", 0);
      part.height = desc.optInt("height", 0);
      part.thumb = desc.optString("thumb", "");
      // Voice audio is fetched encrypted and decrypted with the descriptor under the
      // "chat:<source>:voice" context. Other media goes through the attachment download.
      if ("voice".equals(part.kind)) {
        JSONObject encrypted = Api.call(
          session.app,
          "GET",
          "/chat-voice/" + message.getString("voice_id"),
          null
        );
        part.bytes = SecureTransport.decryptMedia(
          encrypted.getString("audio"),
          message.getString("_secure_media_desc"),
          "chat:" + session.source + ":voice"
        );
      } else {
        part.bytes = SecureTransport.downloadChatAttachment(session.app, session.source, message);
      }
      // Checked again after the network work, because the account may have changed during it.
      session.active();
      return;
    }
    // Nonblank text takes index 0 and shifts the URIs by one. With text "hi" and two URIs there
    // are 3 parts, and index 2 reads URI 1.
    int uriIndex = index;
    if (!session.text.trim().isEmpty()) {
      if (index == 0) {
        part.kind = "text";
        part.text = session.text.trim();
        return;
      }
      uriIndex = index - 1;
    }
    ChatMedia.Prepared media = ChatMedia.prepare(session.app, session.uris.get(uriIndex), "");
    part.kind = media.kind;
    part.bytes = media.bytes;
    part.mime = media.mime;
    part.name = media.name;
    part.duration = media.duration;
    part.width = media.width;
    part.height = media.height;
    part.thumb = media.thumb;
    session.active();
  }

  /**
   * The id comes from partId, so it is the same on every retry. session::active is passed as the
   * authorization callback for the queue calls.
   */
  private static void send(Session session, JSONObject target, int index, Part part) throws Exception {
    String chatId = target.getString("id");
    String id = partId(session.id, chatId, index);
    ShareQueueReceipts.Active authorized = session::active;
    // Text is checked first, so forwarded text and service text also use the plain text queue. The
    // forwarded flag only selects the media variant.
    if ("text".equals(part.kind)) {
      SecureTransport.queueChatTextWithId(
        session.app,
        chatId,
        part.text,
        id,
        session.created,
        authorized
      );
    } else if (part.forwarded) {
      SecureTransport.queueForwardedChatMediaWithId(
        session.app,
        chatId,
        part.kind,
        part.bytes,
        part.mime,
        part.name,
        part.duration,
        part.width,
        part.height,
        part.thumb,
        id,
        session.created,
        authorized
      );
    } else {
      SecureTransport.queueChatMediaWithId(
        session.app,
        chatId,
        part.kind,
        part.bytes,
        part.mime,
        part.name,
        part.duration,
        part.width,
        part.height,
        part.thumb,
        id,
        session.created,
        authorized
      );
    }
  }

  private static void dispatchParts(Session session) throws Exception {
    session.active();
    int parts = session.parts();
    for (int partIndex = 0; partIndex < parts; partIndex++) {
      // A part that every target has already accepted is skipped without preparing it again.
      boolean missing = false;
      for (JSONObject target : session.targets) {
        if (!session.accepted.contains(target.getString("id") + ":" + partIndex)) missing = true;
      }
      if (!missing) continue;
      // The part's bytes are wiped before any failure is recorded.
      try (Part part = new Part()) {
        // Prepared once and sent to all remaining targets, so a large attachment is read or
        // downloaded a single time per run.
        prepare(session, partIndex, part);
        for (JSONObject target : session.targets) {
          String key = target.getString("id") + ":" + partIndex;
          if (session.accepted.contains(key)) continue;
          try {
            session.active();
            // A send failure is recorded for that target only; the remaining targets are still
            // tried.
            send(session, target, partIndex, part);
            session.accepted.add(key);
            session.errors.remove(key);
            // Flushed after each accepted item, so queued work can start before the batch ends.
            OutgoingWork.flush(session.app);
          } catch (Exception error) {
            // If the account has changed, active throws here, the outer catch calls it again, and
            // the exception ends the whole loop. run then catches it.
            session.active();
            session.errors.put(key, reason(error));
          }
        }
      } catch (Exception error) {
        session.active();
        for (JSONObject target : session.targets) {
          String key = target.getString("id") + ":" + partIndex;
          if (!session.accepted.contains(key)) {
            session.errors.put(key, reason(error));
          }
        }
      }
    }
  }

  private static void run(Session session) {
    // The check and the set happen together under the lock, so two calls cannot start the same
    // session twice. Clearing reported lets the same activity see the next report.
    synchronized (session) {
      if (session.busy) return;
      session.busy = true;
      session.reported = new WeakReference<>(null);
    }
    IO.execute(() -> {
      try {
        dispatchParts(session);
      } catch (Exception ignored) {
        // Parts left unfinished are listed by report().
      } finally {
        // Cleared before the report is posted, because report returns early while busy is true.
        session.busy = false;
        UI.post(() -> report(session));
      }
    });
  }

  /**
   * The text checks come before the type check, so a size or queue message wins even when it is
   * carried by a SecurityException.
   */
  private static String reason(Exception error) {
    String text = error.getMessage() == null ? "" : error.getMessage();
    if (text.contains("20 МБ") || text.contains("огранич")) {
      return "Вложение превышает лимит этой сборки";
    }
    if (text.contains("Очеред") || text.contains("очеред")) {
      return "Очередь заполнена, повторите позже";
    }
    if (error instanceof SecurityException) return "Проверьте доступ и ключи";
    return "Не удалось подготовить, повторите";
  }

  private static void report(Session session) {
    Activity activity = session.activity.get();
    // The session waits for the next resume if no live activity is attached.
    if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
    // Shown at most once per activity per run; run resets reported.
    if (session.busy || session.reported.get() == activity) return;
    try {
      session.active();
    } catch (Exception error) {
      return;
    }
    session.reported = new WeakReference<>(activity);
    int parts = session.parts();
    int complete = 0;
    StringBuilder message = new StringBuilder();
    for (JSONObject target : session.targets) {
      String chatId = target.optString("id");
      int accepted = 0;
      String error = "";
      // Counts accepted parts per target. error ends up as the last recorded reason among the
      // unaccepted parts. With 3 parts and 2 accepted the line reads "2 / 3 подготовлено ·
      // <reason>".
      for (int index = 0; index < parts; index++) {
        String key = chatId + ":" + index;
        if (session.accepted.contains(key)) accepted++;
        else if (session.errors.containsKey(key)) error = session.errors.get(key);
      }
      if (accepted == parts) complete++;
      message.append(target.optString("_recipient_label", target.optString("name", "Диалог")))
        .append(": ")
        .append(accepted == parts ? "отправка начата" : (accepted + " / " + parts + " подготовлено · " + (error.isEmpty() ? "не завершено" : error)))
        .append('\n');
    }
    // Removed only while still mapped to this very object, so a newer session under the same id is
    // left in place.
    if (complete == session.targets.size()) {
      sessions.remove(session.id, session);
      activity.getIntent().removeExtra(EXTRA);
      Toast.makeText(activity, "Отправка начата · " + complete, Toast.LENGTH_LONG).show();
      return;
    }
    new AlertDialog.Builder(activity)
      .setTitle("Отправлено не всем")
      .setMessage(
        message
          + "\nПовтор касается только неподготовленных частей. "
          + "Принятые очередью сообщения не дублируются."
      )
      .setPositiveButton("Повторить оставшееся", (dialog, which) -> run(session))
      .setNegativeButton("Закрыть", null)
      .show();
  }

  /**
   * Holds one prepared part. close zeroes bytes, and dispatchParts uses it in try-with-resources
   * so the wipe happens whether the sends succeed or fail.
   */
  private static final class Part implements AutoCloseable {
    String kind, text, mime, name, thumb;
    long duration;
    int width, height;
    boolean forwarded;
    byte[] bytes;

    @Override
    public void close() {
      if (bytes != null) java.util.Arrays.fill(bytes, (byte) 0);
    }
  }

  private static final class Session {
    final Context app;
    /**
     * user, server and token are a snapshot of the account taken at creation; active compares the
     * current values against them.
     */
    final String id, text, source, user, server, token;
    final List<JSONObject> targets;
    final List<Uri> uris;
    final JSONObject message;
    final List<JSONObject> forwardMessages = new ArrayList<>();
    final long created = System.currentTimeMillis();
    /**
     * Keys have the form "<chatId>:<partIndex>". A key is removed from errors when it is accepted.
     */
    final Set<String> accepted = new java.util.HashSet<>();
    final Map<String, String> errors = new LinkedHashMap<>();
    /**
     * Volatile because it is written on the IO thread and read on the UI thread by report and
     * resume.
     */
    volatile boolean busy;
    WeakReference<Activity> activity = new WeakReference<>(null);
    WeakReference<Activity> reported = new WeakReference<>(null);

    Session(
      Activity origin,
      String sessionId,
      List<JSONObject> chats,
      List<Uri> sharedUris,
      String caption,
      String chatId,
      JSONObject sourceMessage
    ) throws Exception {
      app = origin.getApplicationContext();
      id = sessionId;
      targets = new ArrayList<>();
      // Targets and the message are copied through their JSON text, so later changes to the
      // caller's objects do not reach the session.
      for (JSONObject chat : chats) targets.add(new JSONObject(chat.toString()));
      uris = new ArrayList<>(sharedUris);
      text = caption == null ? "" : caption;
      source = chatId;
      message = sourceMessage == null ? null : new JSONObject(sourceMessage.toString());
      if (message != null) {
        JSONArray messages = message.getJSONArray("messages");
        // A forward must contain between 1 and 100 messages.
        if (messages.length() < 1 || messages.length() > 100) {
          throw new SecurityException("Неверное число сообщений");
        }
        for (int index = 0; index < messages.length(); index++) {
          forwardMessages.add(new JSONObject(messages.getJSONObject(index).toString()));
        }
      }
      user = Api.prefs(origin).getString("user_id", "");
      server = Api.base(origin);
      token = Api.prefs(origin).getString("token", "");
    }

    void active() throws Exception {
      if (
        !user.equals(Api.prefs(app).getString("user_id", ""))
          || !server.equals(Api.base(app))
          || !token.equals(Api.prefs(app).getString("token", ""))
      ) throw new SecurityException("Аккаунт отправки изменился");
    }

    /**
     * A forward has one part per message. A share has one part per URI, plus one when the text is
     * not blank.
     */
    int parts() {
      return message != null ? forwardMessages.size() : uris.size() + (text.trim().isEmpty() ? 0 : 1);
    }
  }

  private ShareBatchDispatcher() {}
}
