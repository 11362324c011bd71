/*
 * Fills in a missing phone number on contact objects from a directory JSON and builds comparable
 * summaries of contact lists. resolve does the lookup. callPeer builds a contact from the other
 * side of a call record and passes it through resolve. fingerprint resolves each list entry and
 * then reduces it to its ids, name and normalized phone. When a phone is filled in, resolve
 * returns a new copy, so the caller's object is left unchanged.
 */
package ru.selvilor.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ContactDirectory {
    /**
     * Returns one array per contact, [thread_id, id, name, normalized phone], as a string, so two
     * lists can be compared with equals. A null list yields "[]". Entries that are not objects are
     * skipped. Order follows the input, so reordering the contacts changes the string.
     */
    static String fingerprint(JSONArray contacts, JSONObject directory) {
        JSONArray result = new JSONArray();
        for (int index = 0; contacts != null && index < contacts.length(); index++) {
            JSONObject contact = resolve(contacts.optJSONObject(index), directory);
            if (contact == null) continue;
            result.put(new JSONArray()
                    .put(contact.optString("thread_id"))
                    .put(contact.optString("id"))
                    .put(contact.optString("name"))
                    .put(PhoneNumbers.normalize(contact.optString("phone"))));
        }
        return result.toString();
    }

    /**
     * Returns the peer as {id, name, phone}, with the phone taken from the directory when it is
     * missing. It returns null when an argument is absent, the user is not part of the call, or
     * the peer id is empty.
     */
    static JSONObject callPeer(JSONObject call, String currentUserId, JSONObject directory) {
        if (call == null || currentUserId == null || currentUserId.isEmpty()) return null;
        // The role names the other party. If the current user is the callee, the caller_ fields
        // are read, and the reverse. When the user is neither, role stays empty.
        String role = currentUserId.equals(call.optString("callee_id")) ? "caller"
                : currentUserId.equals(call.optString("caller_id")) ? "callee" : "";
        if (role.isEmpty() || call.optString(role + "_id").isEmpty()) return null;
        try {
            return resolve(new JSONObject()
                    .put("id", call.optString(role + "_id"))
                    .put("name", call.optString(role + "_name"))
                    .put("phone", call.optString(role + "_phone")), directory);
        } catch (JSONException error) {
            throw new IllegalArgumentException("Повреждены данные звонка", error);
        }
    }
    /**
     * Returns the contact unchanged when it is null or already has a phone that normalizes to
     * non-empty. Otherwise it searches "directory" and then "users" for the first entry with the
     * same id and a usable phone.
     */
    static JSONObject resolve(JSONObject contact, JSONObject directory) {
        if (contact == null || !PhoneNumbers.normalize(contact.optString("phone")).isEmpty()) return contact;
        String id = contact.optString("id");
        if (id.isEmpty() || directory == null) return contact;
        for (String key : new String[] {"directory", "users"}) {
            JSONArray users = directory.optJSONArray(key);
            for (int index = 0; users != null && index < users.length(); index++) {
                JSONObject user = users.optJSONObject(index);
                if (user == null || !id.equals(user.optString("id"))) continue;
                String phone = PhoneNumbers.normalize(user.optString("phone"));
                // A matching id without a usable phone is skipped, so a later entry, even one in
                // the second array, can still supply the phone.
                if (phone.isEmpty()) continue;
                try {
                    return new JSONObject(contact.toString()).put("phone", phone);
                } catch (JSONException error) {
                    throw new IllegalArgumentException("Повреждены данные контакта", error);
                }
            }
        }
        return contact;
    }

    private ContactDirectory() {}
}
