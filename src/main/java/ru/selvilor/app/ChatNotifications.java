/*
 * Posts and clears one notification per chat thread. sync fetches the thread list and records each
 * thread's mute flag, tone and direct peer. For each unmuted thread with unread messages, it
 * fetches the thread, decrypts incoming messages newer than the read mark to build previews, sends
 * a delivery receipt, and passes the newest incoming message to alert. alert drops the event if
 * the thread is muted, open, disabled in settings or already notified for that message id, then
 * reposts the notification and shows a banner. The thread ids seen are stored as a comma list, so
 * a thread missing from a later sync has its notification cancelled.
 */
package ru.selvilor.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatNotifications {
  private static final int MASK = 0x43484154;
  private ChatNotifications() {}

  public static void read(Context ctx, String id) {
    ChatUnread.read(ctx, id);
    ctx.getSystemService(NotificationManager.class).cancel(id(id));
  }
  /**
   * The same thread id always gives the same number, so notify, cancel and the PendingIntent
   * request code all hit one slot per thread. Different ids whose hashCodes match would share a
   * slot.
   */
  private static int id(String id) { return id.hashCode() ^ MASK; }
  /**
   * Opens ChatActivity on the thread, reusing the instance on top. For a hidden reaction, the
   * target message id and time are added so the chat can seek to it.
   */
  private static Intent destination(Context ctx, String id, JSONObject message) {
    var intent = new Intent(ctx, ChatActivity.class)
        .putExtra("thread_id", id)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    MessageReactionProtocol.Reaction reaction =
        MessageReactions.hidden(message) ? MessageReactions.reaction(message) : null;
    if (reaction != null) {
      intent.putExtra("seek_message_id", reaction.target)
          .putExtra("seek_created_at", reaction.targetAt);
    }
    return intent;
  }
  private static Notification note(Context ctx, String id, String title, String body, int count,
                                   JSONObject message) {
    // The per-thread request code keeps one content intent per thread, and FLAG_UPDATE_CURRENT
    // replaces its extras with the latest destination.
    var open = PendingIntent.getActivity(ctx, id(id), destination(ctx, id, message),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Request code 0 and no extras mean every thread shares one delete intent.
    var dismiss = PendingIntent.getBroadcast(ctx, 0,
        new Intent(ctx, MessageDismissReceiver.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // While a call is busy, the "watch" channel is used instead of the thread's delivery channel,
    // both here and in the public version shown on the lock screen.
    return new Notification.Builder(ctx,
            CallCoordinator.get(ctx).busy() ? "watch"
                : MessageTone.deliveryChannel(ctx, id))
        .setSmallIcon(android.R.drawable.sym_action_chat).setContentTitle(title).setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setContentIntent(open)
        .setAutoCancel(true).setCategory(Notification.CATEGORY_MESSAGE)
        .setPriority(Notification.PRIORITY_HIGH).setVisibility(Notification.VISIBILITY_PRIVATE)
        .setPublicVersion(NotificationPrivacy.publicVersion(ctx,
            CallCoordinator.get(ctx).busy() ? "watch" : MessageTone.channel(ctx),
            android.R.drawable.sym_action_chat, "Новое защищённое сообщение"))
        .setNumber(count).setOnlyAlertOnce(false).setGroup("mayak_messages")
        .setGroupAlertBehavior(MessageTone.systemAlertsSuppressed(ctx, id)
            ? Notification.GROUP_ALERT_SUMMARY : Notification.GROUP_ALERT_ALL)
        .setDeleteIntent(dismiss).build();
  }
  /**
   * The public entry has no message JSON. With wire null, no seek extras are added and the tone
   * receives an empty sender id.
   */
  public static synchronized void alert(Context ctx, String id, String title, String body,
                                        String messageId, int count) {
    alert(ctx, id, title, body, messageId, count, null);
  }
  private static synchronized void alert(Context ctx, String id, String title, String body,
                                         String messageId, int count, JSONObject wire) {
    var prefs = Api.prefs(ctx);
    // Nothing is posted for a muted or open thread, an empty message id, or the message already
    // notified. For example, two syncs that see the same latest id post only once.
    if (prefs.getBoolean("group_muted_" + id, false) || ChatActivity.isViewing(id) || messageId.isEmpty()
        || messageId.equals(prefs.getString("chat_notified_" + id, ""))) return;
    var manager = ctx.getSystemService(NotificationManager.class);
    // Runs before the lookup, because getNotificationChannel returns null for a channel that is
    // not registered.
    MessageTone.channels(ctx);
    var channel = manager.getNotificationChannel(MessageTone.channel(ctx, id));
    if (!prefs.getBoolean("profile_notify_messages", true)
        || !manager.areNotificationsEnabled() || channel == null
        || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
    // While the app lock gate is needed, both the notification and the banner show fixed text
    // instead of the message.
    String visibleBody = AppLockManager.needsGate(ctx)
        ? "Новое защищённое сообщение" : body;
    // The thread's previous notification is cancelled before the new one is posted under the same
    // id.
    manager.cancel(id(id));
    manager.notify(id(id), note(ctx, id, title, visibleBody, count, wire));
    MessageTone.afterNotification(ctx, id, wire == null ? "" : wire.optString("user_id"));
    MessageBanner.show(ctx, title, visibleBody, destination(ctx, id, wire));
    // The last-notified id is written only after posting, so any early return leaves it unchanged
    // and a later call can still post this message.
    prefs.edit().putString("chat_notified_" + id, messageId).apply();
  }

  /**
   * An exception from /chats or from a per-thread call outside a try stops the loop. The stored
   * thread list is then left as it was.
   */
  public static synchronized void sync(Context ctx) throws Exception {
    GroupInvitations.requestSync(ctx);
    try { ContactPreferences.load(ctx); } catch (Exception ignored) {}
    JSONObject data = Api.call(ctx, "GET", "/chats", null);
    JSONArray threads = data.optJSONArray("threads");
    ChatUnread.update(ctx, threads);
    NotificationManager manager = ctx.getSystemService(NotificationManager.class);
    String user = Api.prefs(ctx).getString("user_id", "");
    Set<String> current = new HashSet<>();
    Set<String> previous = new HashSet<>();
    String stored = Api.prefs(ctx).getString("chat_notification_threads", "");
    // Without the empty check, splitting "" would add an empty id to the set.
    if (!stored.isEmpty()) previous.addAll(Arrays.asList(stored.split(",")));
    for (int i = 0; threads != null && i < threads.length(); i++) {
      JSONObject thread = threads.optJSONObject(i);
      if (thread == null) continue;
      String id = thread.optString("id");
      if (id.isEmpty()) continue;
      current.add(id);
      // In a direct thread, the member who is not the current user is stored as the peer; the
      // display name is resolved from it further down.
      if ("direct".equals(thread.optString("kind"))) {
        JSONArray members = data.optJSONArray("members");
        for (int m = 0; members != null && m < members.length(); m++) {
          JSONObject member = members.optJSONObject(m);
          if (member != null && id.equals(member.optString("thread_id"))
              && !user.equals(member.optString("id"))) {
            Api.prefs(ctx).edit().putString(
                "direct_peer_" + user + "_" + id, member.optString("id")).apply();
          }
        }
      }
      // Mute and tone are saved before the mute check, so alert and MessageTone read the current
      // server values.
      Api.prefs(ctx).edit()
          .putBoolean("group_muted_" + id, thread.optBoolean("group_muted"))
          .putString("group_tone_" + id, thread.optString("group_notification_tone", "default"))
          .apply();
      if (thread.optBoolean("group_muted")) {
        manager.cancel(id(id));
        continue;
      }
      int unread = thread.optInt("unread_count", 0);
      // The thread still counts in current here, so it is not treated as stale at the end.
      if (unread <= 0 || ChatActivity.isViewing(id)) {
        manager.cancel(id(id));
        continue;
      }
      JSONObject chat = Api.call(ctx, "GET", "/chats/" + id, null);
      JSONObject post = chat.optJSONObject("my_state");
      // Messages at or before the user's read_at are ignored. If my_state is missing, since is 0
      // and every incoming message counts.
      long since = post == null ? 0L : post.optLong("read_at");
      JSONArray messages = chat.optJSONArray("messages");
      long delivered = 0;
      String body = "Новое защищённое сообщение";
      JSONObject latest = null;
      Map<String, String> bodies = new HashMap<>();
        for (int j = 0; messages != null && j < messages.length(); j++) {
          JSONObject message = messages.optJSONObject(j);
          if (message == null) continue;
          MessageReactions.clearUntrusted(message);
          if (user.equals(message.optString("user_id"))
            || message.optLong("created_at") <= since) continue;
          // Messages without a positive crypto_version get no preview.
          if (message.optInt("crypto_version", 0) <= 0) continue;
          try {
            String kind = message.optString("kind", "text");
            // For example, thread t1 with kind voice gives "chat:t1:voice", and a text message
            // gives "chat:t1:text".
            String aad = "chat:" + id + ":" + ("text".equals(kind) ? "text" : kind);
            // Versions 1 and 4 go through E2eeManager. Any other positive version decrypts the
            // envelopes for the sender's device with the aad above.
            String plain = message.optInt("crypto_version") == 1
                || message.optInt("crypto_version") == 4
              ? E2eeManager.decryptForDisplay(ctx, message)
              : SecureTransport.decryptText(ctx, message.optJSONArray("envelopes"),
                        message.optString("user_id"),
                        message.optString("sender_device_id"), aad);
            // The placeholder for text encrypted to another device is skipped, so it never becomes
            // a preview.
            if (plain.startsWith("🔒 Сообщение было зашифровано для другого устройства")) continue;
            // The decrypted text is stored on the message object itself, which is the same object
            // the later passes over messages read.
            message.put("_display_body", plain).put("_decrypt_ok", true);
            String preview = MessageReactionProtocol.preview(plain);
            // For non-text kinds, the decrypted text must be JSON. Known kinds get a fixed label,
            // other kinds show the file name, and a parse failure drops the message into the
            // catch.
            if (!"text".equals(kind)) {
              JSONObject content = new JSONObject(plain);
              preview = "voice".equals(kind) ? "🎤 Голосовое сообщение"
                  : "image".equals(kind) ? "📷 Фото"
                  : "video".equals(kind) ? "🎬 Видео"
                  : "round_video".equals(kind) ? "◉ Видеокружок"
                  : "📎 " + content.optString("name", "Файл");
            }
            if (!user.equals(message.optString("user_id"))
                && message.optLong("created_at") > since) {
              // delivered becomes the largest created_at among decrypted incoming messages. For
              // example, messages at 100 and 250 give 250.
              delivered = Math.max(delivered, message.optLong("created_at"));
            }
            // A message that failed to decrypt has no entry here, so it falls back to the generic
            // body.
            bodies.put(message.optString("id"), preview);
          } catch (Exception ignored) {}
        }
      boolean locationCards = false;
      try {
        for (int m = 0; messages != null && m < messages.length(); m++) {
          MessageReactionProtocol.Reaction reaction =
              MessageReactions.reaction(messages.optJSONObject(m));
          // Any reaction aimed at a location target makes the whole chat go to LocationEvents.
          // Failures in this block are ignored so the notification still goes out.
          if (reaction != null && reaction.target.startsWith("location:")) locationCards = true;
        }
        if (locationCards) LocationEvents.append(ctx, chat);
        MessageReactions.prepare(ctx, chat);
      } catch (Exception ignored) {}
        // This pass picks the newest incoming message after the read mark, including ones that
        // failed to decrypt. Hidden reactions count only when they add a reaction to the current
        // user's message, and then the reaction text becomes their preview.
        for (int j = 0; messages != null && j < messages.length(); j++) {
          JSONObject message = messages.optJSONObject(j);
          if (message == null || user.equals(message.optString("user_id"))
              || message.optLong("created_at") <= since) continue;
          MessageReactionProtocol.Reaction reaction =
              MessageReactions.hidden(message) ? MessageReactions.reaction(message) : null;
          if (reaction != null) {
            if (reaction.remove || !user.equals(message.optString("_reaction_target_user"))) continue;
            bodies.put(message.optString("id"), reaction.emoji + " Реакция на ваше сообщение");
          }
          if (latest == null || message.optLong("created_at") > latest.optLong("created_at")) {
            latest = message;
          }
        }
      // If the newest message has no preview entry, the generic body stays.
      if (latest != null) body = bodies.getOrDefault(latest.optString("id"), body);
      if (delivered > 0) {
        try {
          Api.call(ctx, "POST", "/chats/" + id + "/receipt", Api.obj("delivered_at", delivered));
        } catch (Exception e) {
          // A failed delivery receipt is recorded in prefs instead of aborting the sync.
          Api.prefs(ctx).edit()
              .putString("chat_receipt_error", String.valueOf(e.getMessage()))
              .apply();
        }
      }
      // If the thread was opened during the sync, a second receipt also marks it read and the
      // notification is removed. An exception from that call is not caught.
      if (ChatActivity.isViewing(id)) {
        if (delivered > 0) Api.call(ctx, "POST", "/chats/" + id + "/receipt",
            Api.obj("delivered_at", delivered, "read_at", delivered));
        manager.cancel(id(id));
        continue;
      }
      if (latest != null) {
        String messageId = latest.optString("id");
        String notified = Api.prefs(ctx).getString("chat_notified_" + id, "");
        // This repeats alert's last-notified check, so the name lookup below is skipped for a
        // message already shown.
        if (!messageId.equals(notified)) {
          if ("group".equals(thread.optString("kind"))) {
            String sender = latest.optString("user_name");
            // In group threads the sender's name is put before the preview, for example "Anna:
            // text".
            if (!sender.isEmpty()) body = sender + ": " + body;
          }
          String name = thread.optString("name").trim();
          // An empty thread name falls back to the sender's name, then to the app's default name.
          if (name.isEmpty()) name = latest.optString("user_name", "Маяк");
          if ("direct".equals(thread.optString("kind"))) {
            // The peer comes from prefs written earlier in this sync or a previous one. The peer's
            // phone from the members list feeds the contact-name lookup.
            String peerId = Api.prefs(ctx).getString("direct_peer_" + user + "_" + id, "");
            JSONArray members = data.optJSONArray("members");
            String phone = "";
            for (int m = 0; members != null && m < members.length(); m++) {
              JSONObject member = members.optJSONObject(m);
              if (member != null && peerId.equals(member.optString("id")))
                phone = member.optString("phone");
            }
            name = PrivateContactNames.display(ctx, peerId, name, phone,
                RecipientNames.cached(ctx, phone));
          }
          // The server's unread count becomes the notification number. The latest message is
          // passed so reaction seek extras and the sender id reach alert.
          alert(ctx, id, name, body, messageId, unread, latest);
        }
      }
    }
    for (String stale : previous) {
      // Threads present in the last completed sync but absent now have their notifications
      // cancelled.
      if (!current.contains(stale)) manager.cancel(id(stale));
    }
    // current is saved only when the loop finishes, and becomes previous for the next sync.
    Api.prefs(ctx).edit()
        .putString("chat_notification_threads", String.join(",", current))
        .apply();
  }
}
