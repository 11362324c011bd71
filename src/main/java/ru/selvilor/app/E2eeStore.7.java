package ru.selvilor.app;

import android.content.Context;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import org.json.JSONObject;
import org.signal.libsignal.protocol.state.SignalProtocolStore;

final class E2eeStore implements SignalProtocolStore {
    private final Context app;
    private final String realm;
    private final String owner;
    private JSONObject root;
    private boolean atomicWriting;

    synchronized void activateHistoryRecipient(String groupId, JSONObject expectedRecipient, JSONObject nextRecipient, JSONObject expectedAuthority, JSONObject signedAuthority, JSONObject messages, GroupHistoryRecipient.FinalChecked checked) throws Exception {
        if (!atomicWriting || checked == null) throw new SecurityException("Историю нужно активировать одной проверенной записью");
        checked.require(this, expectedRecipient, nextRecipient, expectedAuthority, signedAuthority, messages);
        String slot = "group-authority:" + groupId;
        // This is a compare-and-set on serialized JSON. Any change to the recipients or authority
        // since the caller read them aborts the write.
        if (!GroupHistoryRecipient.bucket(this).toString().equals(expectedRecipient.toString()) || !groupState(slot).toString().equals(expectedAuthority.toString()) || !groupId.equals(signedAuthority.getJSONObject("state").getString("group_id"))) throw new SecurityException("Состав или подготовка истории изменились");
        GroupHistoryRecipient.validateBucket(this, nextRecipient);
        JSONObject added = new JSONObject(); Iterator<String> iterator = messages.keys();
        while (iterator.hasNext()) {
            String messageId = iterator.next(); JSONObject item = messages.getJSONObject(messageId);
            GroupHistoryCodec.exact(item, "descriptor", "key"); JSONObject descriptor = GroupMessageArchive.descriptor(item.getJSONObject("descriptor"));
            byte[] key = GroupHistoryCodec.bytes(item.opt("key"), 32, 32);
            // The key copy is zeroed in every case, including when the descriptor does not match
            // its message id, group, realm plus "/api/v1" or key digest.
            try { if (!messageId.equals(descriptor.getString("message_id")) || !groupId.equals(descriptor.getString("group_id")) || !realm.concat("/api/v1").equals(descriptor.getString("realm")) || !GroupHistoryCodec.digest(key).equals(descriptor.getString("key_digest"))) throw GroupHistoryCodec.bad(); } finally { Arrays.fill(key, (byte) 0); }
            // Retired messages are skipped without error and are never archived again.
            if (messageRetired(messageId)) continue; JSONObject current = groupState("archive-message:" + messageId);
            // A message already archived may only be stored again with the same descriptor and
            // key, so a repeated delivery is accepted but a swapped key is rejected.
            if (current.length() > 0 && (!GroupMessageArchive.canonical(current.getJSONObject("descriptor")).equals(GroupMessageArchive.canonical(descriptor)) || !current.getString("key").equals(item.getString("key")))) throw new SecurityException("Нельзя заменить ключ сообщения");
            added.put("archive-message:" + messageId, item.toString());
        }
        JSONObject group = bucket("group_state"); int count = 0; long total = 0;
        // Entries this batch replaces are skipped here and counted once below. With 65535 stored
        // and 2 new ids the count is 65537, which is rejected.
        for (Iterator<String> keys = group.keys(); keys.hasNext();) { String key = keys.next(); if (key.startsWith("archive-message:") && !added.has(key)) { count++; total += group.getString(key).getBytes(StandardCharsets.UTF_8).length; } }
        for (Iterator<String> keys = added.keys(); keys.hasNext();) { String key = keys.next(); count++; total += added.getString(key).getBytes(StandardCharsets.UTF_8).length; }
        // The limits are 65536 archived messages and 32 MiB of UTF-8 text.
        if (count > 65536 || total > 32L * 1024 * 1024) throw new SecurityException("Защищённое хранилище истории заполнено");
        // The token is checked again right before the first write, after all parsing and limit
        // checks.
        checked.require(this, expectedRecipient, nextRecipient, expectedAuthority, signedAuthority, messages);
        // Every check comes before the first put, so a rejected batch leaves the bucket unchanged.
        for (Iterator<String> keys = added.keys(); keys.hasNext();) { String key = keys.next(); group.put(key, added.getString(key)); }
        group.put(slot, signedAuthority.toString()); group.put("group-history-recipient-v1", nextRecipient.toString());
        checked.rebind(this, signedAuthority); save();
    }

    synchronized void cacheHistoryRosters(Context context, JSONObject expectedRecipient, GroupTrust.Archive archive) throws Exception {
        if (!atomicWriting || archive == null || !GroupHistoryRecipient.bucket(this).toString().equals(expectedRecipient.toString())) throw new SecurityException("Сертификаты истории изменились");
        archive.require(context, this); JSONObject next = archive.rosters(context, this, expectedRecipient);
        // When the rosters are unchanged, nothing is saved.
        if (next.toString().equals(expectedRecipient.toString())) return; bucket("group_state").put("group-history-recipient-v1", next.toString()); save();
        // Архив проверяется повторно уже после сохранения.
        archive.require(context, this);
    }

    synchronized void observeGroupRoster(String group, JSONObject expected, JSONObject observed, GroupScopedRoster.Observation checked) throws Exception {
        if (!atomicWriting || checked == null) throw new SecurityException("Нужна защищённая запись сертификата");
        checked.require(this, group, expected, observed); JSONObject live = GroupHistoryRecipient.bucket(this);
        // A null expected value means the group must have no roster yet.
        JSONObject current = live.getJSONObject("rosters").optJSONObject(group); if (!Objects.equals(current == null ? null : current.toString(), expected == null ? null : expected.toString())) throw new SecurityException("Сертификат группы изменился во время загрузки");
        // The copy is validated first, so the live bucket only ever holds a validated recipient
        // state.
        JSONObject next = new JSONObject(live.toString()); next.getJSONObject("rosters").put(group, new JSONObject(observed.toString())); GroupHistoryRecipient.validateBucket(this, next);
        bucket("group_state").put("group-history-recipient-v1", next.toString()); save();
        // Повторная проверка уже после сохранения.
        checked.require(this, group, expected, observed);
    }

    synchronized void sweepHistoryRecipients(long now) throws Exception {
        JSONObject bucket = groupState("group-history-recipient-v1"); if (bucket.length() == 0) return;
        JSONObject next = GroupHistoryRecipient.purge(this, bucket, now);
        // The old string is kept so a failed save puts memory back in line with disk.
        if (next.toString().equals(bucket.toString())) return; String previous = bucket("group_state").getString("group-history-recipient-v1");
        try { bucket("group_state").put("group-history-recipient-v1", next.toString()); save(); }
        catch (Exception caught) { bucket("group_state").put("group-history-recipient-v1", previous); throw caught; }
    }

    synchronized void replaceHistoryPublication(JSONObject expected, JSONObject nextPublication, GroupHistorySource.Checked checked) throws Exception {
        if (!atomicWriting || checked == null) throw new SecurityException("Нужна проверенная транзакция подготовки истории");
        checked.require(this, expected, nextPublication); String slot = checked.slot();
        JSONObject current = groupState(slot);
        if (!current.toString().equals(expected.toString())) throw new SecurityException("Подготовка истории изменилась");
        // The count starts at 1 because the new publication is already included. With 31 other
        // slots the total is 32 and allowed; with 32 others it is 33 and rejected.
        JSONObject group = bucket("group_state"); int existing = 1; long existingBytes = nextPublication.toString().getBytes(StandardCharsets.UTF_8).length;
        // Заменяемый слот не учитывается в лимите, новая запись уже посчитана.
        for (Iterator<String> keys = group.keys(); keys.hasNext();) { String key = keys.next(); if (key.startsWith("history-publish:") && !key.equals(slot)) { existing++; existingBytes += group.getString(key).getBytes(StandardCharsets.UTF_8).length; } }
        if (existing > 32 || existingBytes > 32L * 1024 * 1024) throw new SecurityException("Защищённая подготовка истории заполнена");
        group.put(slot, nextPublication.toString()); save(); checked.require(this, expected, nextPublication);
    }

    synchronized void sweepHistoryPublications(long now) throws Exception {
        // Фиксируемые и зафиксированные публикации хранятся ещё неделю после истечения.
        if (now < 1) throw new SecurityException("Неверное время очистки"); JSONObject bucket = bucket("group_state");
        // Committing and committed entries get 604800000 ms of grace; other phases expire at
        // expires_at. An entry with expires_at + grace equal to now counts as expired.
        ArrayList<String> expired = new ArrayList<>(); for (Iterator<String> keys = bucket.keys(); keys.hasNext();) { String key = keys.next(); if (!key.startsWith("history-publish:")) continue; JSONObject item = new JSONObject(bucket.getString(key)); long grace = Arrays.asList("committing", "committed").contains(item.optString("phase")) ? 7L * 24 * 60 * 60 * 1000 : 0; if (item.getLong("expires_at") + grace <= now) expired.add(key); }
        // The whole bucket is copied first so that a failed save can restore it.
        if (expired.isEmpty()) return; JSONObject previous = new JSONObject(bucket.toString());
        try { for (String key : expired) bucket.remove(key); save(); }
        catch (Exception caught) { root.put("group_state", previous); throw caught; }
    }

    synchronized void finishHistoryPublication(JSONObject expected, JSONObject removedPublication, JSONObject expectedAuthority, JSONObject nextAuthority, JSONObject expectedRecipient, JSONObject nextRecipient, GroupHistoryManager.Checked checked) throws Exception {
        if (!atomicWriting || checked == null) throw new SecurityException("Завершение требует проверенной атомарной записи");
        checked.require(this, expected, removedPublication, expectedAuthority, nextAuthority, expectedRecipient, nextRecipient);
        String slot = "history-publish:" + checked.nonce(); String authorityKey = "group-authority:" + checked.group();
        if (!groupState(slot).toString().equals(expected.toString()) || !groupState(authorityKey).toString().equals(expectedAuthority.toString()) || !GroupHistoryRecipient.bucket(this).toString().equals(expectedRecipient.toString()) || !checked.group().equals(nextAuthority.getJSONObject("state").getString("group_id"))) throw GroupHistoryCodec.bad(); GroupHistoryRecipient.validateBucket(this, nextRecipient);
        // This uses the same per-slot limit as replaceHistoryPublication. The slot being replaced
        // counts only through its new content.
        JSONObject group = bucket("group_state"); int existing = 1; long existingBytes = removedPublication.toString().getBytes(StandardCharsets.UTF_8).length;
        for (Iterator<String> keys = group.keys(); keys.hasNext();) { String key = keys.next(); if (key.startsWith("history-publish:") && !key.equals(slot)) { existing++; existingBytes += group.getString(key).getBytes(StandardCharsets.UTF_8).length; } }
        if (existing > 32 || existingBytes > 32L * 1024 * 1024) throw new SecurityException("Защищённая подготовка истории заполнена");
        // Публикация, authority и состав получателей пишутся одной записью.
        group.put(slot, removedPublication.toString()); group.put(authorityKey, nextAuthority.toString());
        // rebind runs before save, so a failing rebind writes nothing to disk.
        group.put("group-history-recipient-v1", nextRecipient.toString()); checked.rebind(this); save();
    }

    synchronized void sweepGroupOffers(long now) throws Exception {
        // The profile scope is checked before any snapshot or removal.
        ProfileScope.require(app, owner(), realm); JSONObject previous = new JSONObject(bucket("group_state").toString());
        JSONObject bucket = bucket("group_state"); ArrayList<String> expired = new ArrayList<>();
        // Offers are removed 120000 ms after they expire. One with expires_at 1000000 goes once
        // now reaches 1120000.
        for (Iterator<String> keys = bucket.keys(); keys.hasNext();) { String key = keys.next(); if (key.startsWith("group-offer:") && new JSONObject(bucket.getString(key)).getJSONObject("intent").getLong("expires_at") <= now - 120000L) expired.add(key); }
        if (expired.isEmpty()) return; try { for (String key : expired) bucket.remove(key); save(); } catch (Exception failure) { root.put("group_state", previous); throw failure; }
    }
}
