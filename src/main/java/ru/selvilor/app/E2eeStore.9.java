package ru.selvilor.app;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.signal.libsignal.protocol.state.SignalProtocolStore;

final class E2eeStore implements SignalProtocolStore {
  private static final String LOCAL_IDENTITY_MESSAGE = "Не удалось открыть локальные ключи. Откройте Связь → Связанные устройства для восстановления.";

  interface LocalWork<T> {
    T run() throws Exception;
  }

  /**
   * Carries the fixed message that sends the user to linked devices for recovery.
   */
  private static final class LocalIdentityUnavailable extends IOException {
    LocalIdentityUnavailable(Throwable cause) {
      super(LOCAL_IDENTITY_MESSAGE, cause);
    }
  }

  private final String realm;
  private final String owner;
  private final File file;

  synchronized void commitGroupAuthority(String group, JSONObject previous, JSONObject document) throws Exception {
    String key = "group-authority:" + group;
    JSONObject current = groupState(key);
    // The stored authority must still match the caller's snapshot exactly. If another update
    // committed in between, this one is refused rather than overwriting it.
    if (!current.toString().equals(previous.toString()))
      throw new SecurityException("Локальное доверие группы изменилось");
    JSONObject anchor = previous.getJSONObject("anchor");
    JSONObject next = document.getJSONObject("state");
    JSONObject old = previous.optJSONObject("state");
    String shardRealm = realm + "/api/v1";
    // The anchor may not change between versions, and both anchor and state must name this group
    // on realm + "/api/v1". The hash must be 64 lowercase hex characters.
    if (!shardRealm.equals(anchor.optString("realm"))
        || !group.equals(anchor.optString("group_id"))
        || !anchor.toString().equals(document.getJSONObject("anchor").toString())
        || !shardRealm.equals(next.optString("realm"))
        || !group.equals(next.optString("group_id"))
        || !next.getString("hash").matches("[a-f0-9]{64}"))
      throw new SecurityException("Нельзя заменить корень или сервер группы при обновлении состава");
    // The sequence must be a non-negative integer within the exactly representable double range.
    Object rawSequence = next.opt("sequence");
    if (!(rawSequence instanceof Number)
        || !Double.isFinite(((Number) rawSequence).doubleValue())
        || ((Number) rawSequence).doubleValue() < 0
        || ((Number) rawSequence).doubleValue() > 9007199254740991d
        || ((Number) rawSequence).doubleValue() != Math.rint(((Number) rawSequence).doubleValue()))
      throw new SecurityException("Некорректная версия локального состава группы");
    // longValue is exact here because the value passed the integer check and is at most 2^53 − 1.
    long sequence = ((Number) rawSequence).longValue();
    // A lower sequence is a rollback. An equal sequence is accepted only with the same hash, so
    // two different states can never share one version.
    if (old != null && (sequence < old.getLong("sequence")
        || sequence == old.getLong("sequence") && !next.getString("hash").equals(old.getString("hash"))))
      throw new SecurityException("Откат или разветвление локального состава группы");
    // The previous serialized value is kept so that a failed save can restore the in-memory bucket
    // and memory keeps matching the file.
    String existing = bucket("group_state").optString(key, null);
    try {
      // A copy is stored, so later changes to the caller's document do not reach the store.
      bucket("group_state").put(key, new JSONObject(document.toString()).toString());
      save();
    } catch (Exception e) {
      if (existing == null) bucket("group_state").remove(key);
      else bucket("group_state").put(key, existing);
      throw e;
    }
  }

  synchronized void cacheSearchMessages(JSONArray messages) {
    JSONObject store = bucket("search_messages");
    boolean changed = false;
    for (int index = 0; messages != null && index < messages.length(); index++) {
      try {
        JSONObject message = messages.optJSONObject(index);
        // Entries without an id or with a body over 8000 characters are skipped. Any failure below
        // drops only that entry.
        if (message == null || message.optString("id").isEmpty() || message.optString("body").length() > 8000) continue;
        requireMessagePresent(message.getString("id"));
        String packet = message.optString("packet");
        if (!packet.isEmpty() && !message.getString("body").equals(ChatPacket.open(packet, message))) {
          throw new SecurityException("Подмена кэша истории");
        }
        String id = message.getString("id");
        String next = message.toString();
        String current = store.optString(id, null);
        // The store is written only when the encoded content differs, so repeated caching of the
        // same messages causes no save.
        if (current == null || !next.equals(new String(un64(current), StandardCharsets.UTF_8))) {
          store.put(id, b64(next.getBytes(StandardCharsets.UTF_8)));
          changed = true;
        }
      } catch (Exception exception) {
      }
    }
    // Only the 5000 newest entries by created_at are kept. An entry that can't be decoded sorts as
    // Long.MIN_VALUE and is pruned first.
    if (store.length() > 5000) {
      java.util.ArrayList<String> keys = new java.util.ArrayList<>();
      java.util.Iterator<String> iterator = store.keys();
      while (iterator.hasNext()) keys.add(iterator.next());
      keys.sort(java.util.Comparator.comparingLong(item -> {
        try {
          return new JSONObject(new String(un64(store.getString(item)),
              StandardCharsets.UTF_8)).optLong("created_at");
        } catch (Exception exception) {
          return Long.MIN_VALUE;
        }
      }));
      for (int index = 0; index < keys.size() - 5000; index++) {
        store.remove(keys.get(index));
        changed = true;
      }
    }
    if (changed) save();
  }


  synchronized void forgetMessages(JSONArray removed) {
    if (removed == null || removed.length() == 0) return;
    try {
      atomic(() -> {}, () -> {
        JSONObject root = bucket("group_state");
        JSONObject previous = new JSONObject(root.optString("retired-messages-v1", "{}"));
        JSONObject next = MessageRetirement.append(MessageRetirement.read(previous), removed);
        JSONObject history = bucket("search_messages");
        JSONObject local = bucket("local_messages");
        JSONObject pending = bucket("e2ee_outbox");
        // The retired list counts as a change even when no cached copy of a removed message
        // exists.
        boolean changed = !previous.toString().equals(next.toString());
        for (int index = 0; index < removed.length(); index++) {
          String id = removed.getJSONObject(index).getString("message_id");
          changed |= history.has(id) || local.has(id)
              || root.has("archive-message:" + id) || root.has("group-archive-send:" + id);
          history.remove(id);
          local.remove(id);
          root.remove("archive-message:" + id);
          root.remove("group-archive-send:" + id);
          // Outbox keys are local ids, while own message ids carry the owner prefix. For owner
          // "a", the message "a-17" clears outbox entry "17".
          if (id.startsWith(owner + "-")) {
            String localId = id.substring(owner.length() + 1);
            changed |= pending.has(localId);
            pending.remove(localId);
          }
        }
        if (changed) {
          root.put("retired-messages-v1", next.toString());
          save();
        }
        return null;
      });
    } catch (Exception error) {
      // Any failure while recording removals surfaces as an IllegalStateException to the caller.
      throw new IllegalStateException("Не удалось сохранить удаление сообщений", error);
    }
  }

  synchronized JSONArray historyRecords() {
    JSONObject messages = bucket("search_messages");
    java.util.ArrayList<JSONObject> sorted = new java.util.ArrayList<>();
    java.util.Iterator<String> keys = messages.keys();
    while (keys.hasNext()) try {
      sorted.add(new JSONObject(new String(un64(messages.getString(keys.next())), StandardCharsets.UTF_8)));
    } catch (Exception ignored) {}
    // Records without created_at count as 0 and come first. Entries that can't be decoded are
    // dropped.
    sorted.sort(java.util.Comparator.comparingLong(record -> record.optLong("created_at", 0)));
    JSONArray rebuilt = new JSONArray();
    for (JSONObject record : sorted) rebuilt.put(record);
    return rebuilt;
  }

  synchronized int importHistoryRecords(JSONArray records) {
    if (records == null || records.length() > 5000)
      throw new IllegalArgumentException("Архив содержит больше 5000 сообщений");
    JSONObject messages = bucket("search_messages");
    JSONObject localCache = bucket("local_messages");
    java.util.ArrayList<JSONObject> validated = new java.util.ArrayList<>();
    // Validation covers every record before anything is written. One bad record rejects the whole
    // archive.
    for (int index = 0; index < records.length(); index++) {
      try {
        JSONObject source = records.getJSONObject(index);
        String id = source.getString("id");
        String threadId = source.getString("thread_id");
        String body = source.getString("body");
        if (id.isEmpty() || id.length() > 160 || threadId.isEmpty() || threadId.length() > 100
            || body.length() > 8_000_000) {
          throw new IllegalArgumentException("Запись истории неверного формата");
        }
        requireMessagePresent(id);
        String packet = source.optString("packet");
        if (packet.isEmpty()) {
          throw new SecurityException("Прежнюю переписку нельзя импортировать после перехода");
        }
        // Only context packets with the /1 or /2 header are accepted, and the body must equal what
        // the packet opens to.
        if ((packet.startsWith("MAYAK-CHAT-CONTEXT/1\n")
            || packet.startsWith("MAYAK-CHAT-CONTEXT/2\n"))
            && body.equals(ChatPacket.open(packet, source))) {
          validated.add(source);
        } else throw new IllegalArgumentException("Подмена контекста истории");
      } catch (Exception error) {
        throw new IllegalArgumentException("Запись истории неверного формата", error);
      }
    }
    int importedCount = 0;
    try {
      for (JSONObject item : validated) {
        String id = item.optString("id");
        String packet = item.optString("packet");
        messages.put(id, b64(item.toString().getBytes(StandardCharsets.UTF_8)));
        // Every validated record has a packet, so the local cache holds the packet rather than the
        // body.
        localCache.put(id, b64((packet.isEmpty() ? item.optString("body")
            : packet).getBytes(StandardCharsets.UTF_8)));
        importedCount++;
      }
    } catch (JSONException error) {
      throw new IllegalStateException("Не удалось сохранить проверенную историю", error);
    }
    while (messages.length() > 5000) {
      java.util.Iterator<String> keys = messages.keys();
      String oldest = null;
      long created = Long.MAX_VALUE;
      while (keys.hasNext()) try {
        String id = keys.next();
        long value = new JSONObject(new String(
            un64(messages.getString(id)), StandardCharsets.UTF_8)).optLong("created_at", 0);
        if (value < created) {
          created = value;
          oldest = id;
        }
      } catch (Exception ignored) {}
      // A null here means no entry could be parsed. Without this break the loop would never end.
      if (oldest == null) break;
      messages.remove(oldest);
      localCache.remove(oldest);
    }
    save();
    return importedCount;
  }

  synchronized JSONArray searchCachedMessages(String query, int limit) {
    JSONArray matches = new JSONArray();
    // Locale.ROOT keeps case folding the same on every device locale.
    String needle = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
    // Queries shorter than two characters after trimming return no matches.
    if (needle.length() < 2) return matches;
    java.util.ArrayList<JSONObject> candidates = new java.util.ArrayList<>();
    JSONObject messages = bucket("search_messages");
    java.util.Iterator<String> keys = messages.keys();
    while (keys.hasNext()) {
      try {
        JSONObject item = new JSONObject(new String(
            un64(messages.getString(keys.next())), StandardCharsets.UTF_8));
        String searchable = (item.optString("body") + " " + item.optString("thread_name")
            + " " + item.optString("user_name")).toLowerCase(java.util.Locale.ROOT);
        if (searchable.contains(needle)) candidates.add(item);
      } catch (Exception ignored) {}
    }
    candidates.sort((left, right) -> Long.compare(
        right.optLong("created_at"), left.optLong("created_at")));
    // Results are newest first. A limit below 1 still returns one match when any exist.
    for (int index = 0; index < Math.min(Math.max(1, limit), candidates.size()); index++) {
      matches.put(candidates.get(index));
    }
    return matches;
  }

  synchronized int searchCacheCount() {
    return bucket("search_messages").length();
  }

  synchronized long e2eeStoreBytes() {
    return file.exists() ? file.length() : 0;
  }

  synchronized void clearThreadSearchCache(String threadId) {
    JSONObject messages = bucket("search_messages");
    JSONObject localCache = bucket("local_messages");
    JSONObject outbox = bucket("e2ee_outbox");
    java.util.HashSet<String> pending = new java.util.HashSet<>();
    java.util.Iterator<String> pendingKeys = outbox.keys();
    while (pendingKeys.hasNext()) pending.add(owner + "-" + pendingKeys.next());
    java.util.ArrayList<String> remove = new java.util.ArrayList<>();
    java.util.Iterator<String> keys = messages.keys();
    while (keys.hasNext()) {
      try {
        String id = keys.next();
        JSONObject item = new JSONObject(new String(
            un64(messages.getString(id)), StandardCharsets.UTF_8));
        if (threadId.equals(item.optString("thread_id"))) remove.add(id);
      } catch (Exception ignored) {}
    }
    for (String id : remove) {
      messages.remove(id);
      // Messages still waiting in the outbox keep their local copy, so a pending send still has
      // its content after the thread cache is cleared.
      if (!pending.contains(id)) localCache.remove(id);
    }
    if (!remove.isEmpty()) save();
  }

  synchronized void clearMessageSearchCache() {
    JSONObject outbox = bucket("e2ee_outbox");
    JSONObject localCache = bucket("local_messages");
    java.util.HashSet<String> pending = new java.util.HashSet<>();
    java.util.Iterator<String> pendingKeys = outbox.keys();
    while (pendingKeys.hasNext()) pending.add(owner + "-" + pendingKeys.next());
    java.util.Iterator<String> messageKeys = localCache.keys();
    while (messageKeys.hasNext()) {
      String id = messageKeys.next();
      if (!pending.contains(id)) messageKeys.remove();
    }
    JSONObject messages = bucket("search_messages");
    java.util.Iterator<String> search = messages.keys();
    while (search.hasNext()) {
      search.next();
      search.remove();
    }
    // This method saves even when nothing was removed.
    save();
  }

  synchronized String cachedMessage(String messageId) {
    requireMessagePresent(messageId);
    byte[] value = get("local_messages", messageId);
    return value == null ? null : new String(value, StandardCharsets.UTF_8);
  }

  synchronized void putPending(String localId, JSONObject value) {
    requireMessagePresent(owner + "-" + localId);
    try {
      // The thread index is written first. A value without thread_id fails here, before anything
      // goes to the outbox.
      bucket("e2ee_outbox_threads").put(localId, value.getString("thread_id"));
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
    put("e2ee_outbox", localId, value.toString().getBytes(StandardCharsets.UTF_8));
  }

  synchronized JSONObject pending(String localId) {
    byte[] value = get("e2ee_outbox", localId);
    if (value == null) return null;
    try {
      return new JSONObject(new String(value, StandardCharsets.UTF_8));
    } catch (Exception e) {
      return null;
    }
  }

  synchronized java.util.Map<String, String> pendingIndex() {
    java.util.LinkedHashMap<String, String> result = new java.util.LinkedHashMap<>();
    JSONObject pending = bucket("e2ee_outbox");
    JSONObject index = bucket("e2ee_outbox_threads");
    java.util.Iterator<String> iterator = pending.keys();
    while (iterator.hasNext()) {
      String localId = iterator.next();
      String threadId = index.optString(localId, "");
      // A missing index entry is rebuilt from the outbox payload. This method doesn't call save,
      // so a repaired entry reaches the file only when a later write saves.
      if (threadId.isEmpty()) {
        JSONObject outbox = pending(localId);
        if (outbox != null) threadId = outbox.optString("thread_id");
        if (!threadId.isEmpty()) try {
          index.put(localId, threadId);
        } catch (Exception error) {
          throw new IllegalStateException(error);
        }
      }
      // Outbox entries with no thread id are left out of the index.
      if (!threadId.isEmpty()) result.put(localId, threadId);
    }
    return result;
  }

  synchronized java.util.Map<String, JSONObject> pendingForThread(String threadId) {
    java.util.LinkedHashMap<String, JSONObject> result = new java.util.LinkedHashMap<>();
    for (java.util.Map.Entry<String, String> entry : pendingIndex().entrySet()) {
      if (threadId.equals(entry.getValue())) {
        JSONObject value = pending(entry.getKey());
        if (value != null) result.put(entry.getKey(), value);
      }
    }
    return result;
  }


  synchronized java.util.Map<String, JSONObject> allPending() {
    java.util.LinkedHashMap<String, JSONObject> result = new java.util.LinkedHashMap<>();
    JSONObject root = bucket("e2ee_outbox");
    java.util.Iterator<String> iterator = root.keys();
    while (iterator.hasNext()) {
      String id = iterator.next();
      try {
        result.put(id, new JSONObject(new String(un64(root.getString(id)), StandardCharsets.UTF_8)));
      } catch (Exception ignored) {}
    }
    return result;
  }

  synchronized void removePending(String localId) {
    // Index and outbox entry are removed together so the index doesn't point at a missing send.
    bucket("e2ee_outbox_threads").remove(localId);
    remove("e2ee_outbox", localId);
  }

}
