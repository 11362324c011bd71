/*
 * Keeps a persisted ledger of share-queue operations that binds each operation id to one payload
 * hash and one creation time. begin records an "intent" entry before work starts, or returns true
 * if the id is already enqueued. accepted later marks the entry "enqueued". Storage, locking,
 * scope and liveness checks all come through Port, and each step reads, validates and rewrites the
 * whole JSON root under port.lock().
 */
package ru.selvilor.app;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class ShareQueueReceipts {
    static final String SLOT = "share-queue-receipts-v1";
    /**
     * Three days in ms (259,200,000). Entries older than this are pruned, or refused by begin.
     */
    static final long TTL = 3L * 24 * 60 * 60 * 1000;

    interface Active { void check() throws Exception; }

    interface Port {
        void check() throws Exception;
        Object lock();
        JSONObject read() throws Exception;
        void save(JSONObject value) throws Exception;
        JSONObject scope() throws Exception;
    }

    private ShareQueueReceipts() {}

    private static JSONObject copy(JSONObject value) throws Exception {
        return new JSONObject(value.toString());
    }

    static void validate(String id, String hash, long createdAt, long now) throws Exception {
        // The id must be a lowercase version-4 UUID, and the hash exactly 64 lowercase hex
        // characters. createdAt must be positive and at most 120 s ahead of now.
        if (id == null || !id.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                || hash == null || !hash.matches("[a-f0-9]{64}")
                || createdAt < 1 || createdAt > now + 120_000) {
            throw new SecurityException("Неверная операция отправки");
        }
    }

    private static JSONObject read(Port port) throws Exception {
        port.check();
        JSONObject root = port.read();
        JSONObject scope = port.scope();
        // An empty store is treated as a fresh version-1 root bound to the current scope.
        if (root.length() == 0) root = new JSONObject().put("version", 1).put("scope", scope).put("items", new JSONObject());
        // Rejects a store with another version, a store written for a different scope, more than
        // 2048 items, or more than 1 MiB of UTF-8. Scopes are compared as JSON text, so key order
        // matters.
        if (root.optInt("version") != 1 || !scope.toString().equals(root.getJSONObject("scope").toString())
                || root.getJSONObject("items").length() > 2048
                || root.toString().getBytes(StandardCharsets.UTF_8).length > 1048576) {
            throw new SecurityException("Повреждены подтверждения очереди");
        }
        return root;
    }

    private static JSONObject require(JSONObject root, String id, String hash, long created) throws Exception {
        JSONObject item = root.getJSONObject("items").optJSONObject(id);
        // An existing entry must match both hash and created_at exactly and be in a known state. A
        // missing entry returns null.
        if (item != null && (!hash.equals(item.optString("hash")) || created != item.optLong("created_at")
                || !Arrays.asList("intent", "enqueued").contains(item.optString("state")))) {
            throw new SecurityException("Этот идентификатор принадлежит другому вложению или получателю");
        }
        return item;
    }

    static boolean begin(Port port, String id, String hash, long created, Set<String> live, long now) throws Exception {
        validate(id, hash, created, now);
        synchronized (port.lock()) {
            // Checks run against the unmodified original while edits go to a copy. The final text
            // comparison can then skip the save when nothing changed.
            JSONObject original = read(port);
            JSONObject root = copy(original);
            JSONObject items = root.getJSONObject("items");
            JSONObject item = require(original, id, hash, created);
            // If the id is already enqueued, this returns true without pruning or saving.
            if (item != null && "enqueued".equals(item.getString("state"))) return true;
            // An expired operation may continue only if it already has an entry and its id is in
            // live. For example, one created 4 days ago with no entry is refused.
            if (created + TTL <= now && (item == null || !live.contains(id))) {
                throw new SecurityException("Срок операции истёк. Выберите получателей заново.");
            }
            List<String> expired = new ArrayList<>();
            Iterator<String> iterator = items.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject old = items.getJSONObject(key);
                // Entries past TTL are pruned, unless their id is in live or is the current id.
                if (!live.contains(key) && old.getLong("created_at") + TTL <= now && !key.equals(id)) expired.add(key);
            }
            for (String key : expired) items.remove(key);
            if (item == null) items.put(id, new JSONObject().put("hash", hash).put("created_at", created).put("state", "intent"));
            // The limit is checked after pruning and adding, so stale entries free up room first.
            if (items.length() > 2048) throw new SecurityException("Слишком много недавних операций. Повторите позже.");
            port.check();
            // port.check runs before and after the write, and an unchanged root is never
            // rewritten.
            if (!root.toString().equals(original.toString())) port.save(root);
            port.check();
            return false;
        }
    }

    static void accepted(Port port, String id, String hash, long created) throws Exception {
        synchronized (port.lock()) {
            JSONObject root = copy(read(port));
            // Unlike begin, this skips validate and requires an existing entry. Repeated calls are
            // harmless, since saving happens only when the state changes.
            JSONObject item = require(root, id, hash, created);
            if (item == null) throw new SecurityException("Нет сохранённого намерения отправки");
            port.check();
            if (!"enqueued".equals(item.getString("state"))) {
                item.put("state", "enqueued");
                port.save(root);
            }
            port.check();
        }
    }
}
