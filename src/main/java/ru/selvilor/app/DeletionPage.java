/*
 * Checks one page of history deletion events and returns a re-parsed copy, throwing
 * SecurityException when a field is malformed or ids break order past the caller's cursor.
 */
package ru.selvilor.app;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validates a page of history deletion events: event ids must strictly increase
 * past the requested cursor and the page's next cursor must match the last event.
 */
final class DeletionPage {
    private DeletionPage() {}

    static JSONObject check(JSONObject raw, long afterEventId) throws Exception {
        JSONObject page = new JSONObject(raw.toString());
        JSONArray deletions = page.optJSONArray("deletions");
        // The page is rejected before any event is read if the cursor is negative, the deletions
        // array is missing, it holds more than 500 entries, or has_more is not a boolean.
        if (afterEventId < 0 || deletions == null || deletions.length() > 500
                || !(page.opt("has_more") instanceof Boolean)) {
            throw new SecurityException("Неверная страница удаления истории");
        }
        long previous = afterEventId;
        for (int i = 0; i < deletions.length(); i++) {
            JSONObject deletion = deletions.getJSONObject(i);
            long eventId = GroupAuthority.integer(deletion.opt("event_id"));
            // Ids must strictly increase. With afterEventId 10, ids 11 then 12 pass, but 11 then
            // 11, or a first id of 10, throw.
            if (eventId <= previous || !(deletion.opt("message_id") instanceof String)
                    || !(deletion.opt("thread_id") instanceof String)
                    || !deletion.getString("thread_id").matches("[A-Za-z0-9._:-]{1,128}")) {
                throw new SecurityException("Нарушен порядок удаления истории");
            }
            // The results of these two calls are discarded; only whether they complete matters
            // here.
            MessageRetirement.hash(deletion.getString("message_id"));
            GroupAuthority.integer(deletion.opt("deleted_at"));
            previous = eventId;
        }
        long next = GroupAuthority.integer(page.opt("next_event_id"));
        // Because && binds first, an empty page passes only when next_event_id equals afterEventId
        // and has_more is false. A non-empty page needs next_event_id equal to its last id.
        if (next != previous || deletions.length() == 0 && page.getBoolean("has_more")) {
            throw new SecurityException("Неверный указатель удаления истории");
        }
        return page;
    }
}
