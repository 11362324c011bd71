/*
 * Keeps snapshots as serialized JSON strings for one profile and revision at a time, bounded by
 * entry count and total UTF-8 size. Both put and get call scope first, so any call naming another
 * profile or revision empties the cache and adopts the new pair.
 */
package ru.selvilor.app;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

// Small LRU cache of thread snapshots, reset whenever the profile or revision changes.
final class RecentThreadSnapshots {
  private static final int MAX_COUNT = 6;
  private static final int MAX_BYTES = 8 * 1024 * 1024;
  /**
   * Access order (the true argument) moves an entry to the end on each get or put, so the first
   * entry in iteration is the least recently used and is evicted first.
   */
  private final LinkedHashMap<String, Entry> rows = new LinkedHashMap<>(8, 0.75f, true);
  private int bytes;
  private String profile = "";
  private long revision = -1;

  private static final class Entry {
    final String wire;
    final int size;
    Entry(String wire, int size) { this.wire = wire; this.size = size; }
  }

  private void scope(String profile, long revision) {
    if (this.profile.equals(profile) && this.revision == revision) return;
    clear();
    this.profile = profile;
    this.revision = revision;
  }

  void clear() {
    rows.clear();
    bytes = 0;
    profile = "";
    revision = -1;
  }

  void put(String profile, long revision, String threadId, JSONObject snapshot) throws Exception {
    scope(profile, revision);
    if (profile.isEmpty() || threadId.isEmpty() || snapshot == null
        || snapshot.optJSONObject("thread") == null
        || !threadId.equals(snapshot.getJSONObject("thread").optString("id"))) return;
    // The old copy is removed before the size check, so an oversized replacement also drops the
    // cached snapshot for that thread.
    Entry previous = rows.remove(threadId);
    if (previous != null) bytes -= previous.size;
    String wire = snapshot.toString();
    int size = wire.getBytes(StandardCharsets.UTF_8).length;
    if (size > MAX_BYTES) return;
    rows.put(threadId, new Entry(wire, size));
    bytes += size;
    while (rows.size() > MAX_COUNT || bytes > MAX_BYTES) {
      Map.Entry<String, Entry> eldest = rows.entrySet().iterator().next();
      bytes -= eldest.getValue().size;
      rows.remove(eldest.getKey());
    }
  }

  JSONObject get(String profile, long revision, String threadId) throws Exception {
    scope(profile, revision);
    Entry row = rows.get(threadId);
    // A new object is parsed from the stored string on each hit, so changes made by the caller
    // never reach the cache.
    return row == null ? null : new JSONObject(row.wire);
  }
}
