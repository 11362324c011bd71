/*
 * Keeps scroll positions for lists by string id, in a map in insertion order with at most 24
 * entries. Each entry holds a pixel offset "y" and up to four anchor rows. remember stores the
 * current state, and position turns it back into an offset for a possibly changed row list. save
 * and restore move the whole map to and from a JSON string.
 */
package ru.selvilor.app;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Позиции прокрутки списков по ключу: смещение и несколько якорных строк.
final class ListViewport {
    private static final int MAX_PAGES = 24;
    private static final int MAX_ANCHORS = 4;

    /**
     * A visible row: an id and its pixel top and bottom edges in list coordinates.
     */
    static final class Row {
        final String id;
        final int top;
        final int bottom;

        Row(String id, int top, int bottom) {
            this.id = id;
            this.top = top;
            this.bottom = bottom;
        }
    }

    /**
     * Insertion order serves as recency: remember re-inserts its key at the end, so trim evicts
     * the entry remembered longest ago.
     */
    private final LinkedHashMap<String, JSONObject> pages = new LinkedHashMap<>();

    void remember(String id, List<Row> rows, int top) {
        if (id == null || id.isEmpty() || rows.isEmpty()) return;
        try {
            // A negative offset is stored as 0. At offset 0 no anchors are kept, since the list is
            // at its top.
            int y = Math.max(0, top);
            JSONArray anchors = new JSONArray();
            if (y > 0) {
                for (Row row : rows) {
                    if (row.bottom <= y || row.bottom <= row.top || row.id.isEmpty()) continue;
                    // Only rows whose bottom lies below the offset, with a non-empty id and
                    // positive height, are kept, with the top stored relative to the offset.
                    // Example: offset 300 and a row at 280..400 gives the anchor [id, -20].
                    anchors.put(new JSONArray().put(row.id).put(row.top - y));
                    if (anchors.length() == MAX_ANCHORS) break;
                }
            }
            // Removing first moves an existing key to the end of the insertion order.
            pages.remove(id);
            pages.put(id, new JSONObject().put("y", y).put("anchors", anchors));
            trim();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    int position(String id, List<Row> rows) {
        JSONObject page = pages.get(id);
        if (page == null || page.optInt("y", 0) == 0) return 0;
        JSONArray anchors = page.optJSONArray("anchors");
        // The first stored anchor still present in rows decides. Example: anchor [id, -20] and
        // that row now at top 500 gives 520. If no anchor matches, the saved raw offset is used.
        for (int index = 0; anchors != null && index < anchors.length(); index++) {
            JSONArray anchor = anchors.optJSONArray(index);
            if (anchor == null) continue;
            String rowId = anchor.optString(0);
            for (Row row : rows) {
                if (row.id.equals(rowId)) return Math.max(0, row.top - anchor.optInt(1));
            }
        }
        return Math.max(0, page.optInt("y"));
    }

    void top(String id) { pages.remove(id); }

    void topPrefix(String prefix) {
        // Clears saved positions for every list whose id starts with the prefix, so they reopen at
        // the top.
        pages.keySet().removeIf(id -> id.startsWith(prefix));
    }

    private void trim() {
        while (pages.size() > MAX_PAGES) pages.remove(pages.keySet().iterator().next());
    }

    String save() {
        try {
            JSONObject out = new JSONObject();
            for (Map.Entry<String, JSONObject> item : pages.entrySet()) out.put(item.getKey(), item.getValue());
            return out.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The map is cleared first, so null, oversized or unparsable input leaves no saved positions.
     */
    void restore(String data) {
        pages.clear();
        // Input over 131,072 characters is ignored outright.
        if (data == null || data.length() > 128 * 1024) return;
        try {
            JSONObject source = new JSONObject(data);
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                JSONObject page = source.optJSONObject(id);
                // A missing "y" reads as -1 and drops the entry, as do negative offsets and ids
                // over 2000 characters.
                if (page == null || id.length() > 2000 || page.optInt("y", -1) < 0) continue;
                JSONArray anchors = page.optJSONArray("anchors");
                if (anchors == null || anchors.length() > MAX_ANCHORS) continue;
                boolean valid = true;
                for (int index = 0; index < anchors.length(); index++) {
                    JSONArray anchor = anchors.optJSONArray(index);
                    // Each anchor must be exactly a string id and a number, the shape that
                    // position reads.
                    if (anchor == null || anchor.length() != 2
                            || !(anchor.opt(0) instanceof String)
                            || !(anchor.opt(1) instanceof Number)) {
                        valid = false;
                        break;
                    }
                }
                if (valid) pages.put(id, page);
                // Trimming after each entry keeps the last 24 valid entries in the source's key
                // order.
                trim();
            }
        } catch (JSONException e) {
            pages.clear();
        }
    }
}
