package ru.selvilor.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The replacement server's memory: accounts from stubs/server/accounts.json, sessions, devices, chats. */
final class State {
    static final class Session {
        final String token, userId;
        String e2eeDevice = "", secureDevice = "";
        Session(String token, String userId) { this.token = token; this.userId = userId; }
    }

    /** An attachment sent with a message: the sealed bytes (Base64) and the optional chunk-sealed stream. */
    static final class Blob {
        final String threadId, field, data; final byte[] stream; final int crypto;
        Blob(String threadId, String field, String data, byte[] stream, int crypto) {
            this.threadId = threadId; this.field = field; this.data = data; this.stream = stream; this.crypto = crypto;
        }
    }

    final JSONArray groups;
    final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    final Map<String, String> invitations = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Long> lastSeen = new HashMap<>();
    final Map<String, JSONObject> installs = new HashMap<>(), pushes = new HashMap<>();
    final Map<String, JSONObject> devices = new LinkedHashMap<>(), secureDevices = new LinkedHashMap<>();
    final Map<String, JSONObject> threads = new LinkedHashMap<>();
    final Map<String, List<JSONObject>> messages = new HashMap<>();
    final Map<String, Blob> blobs = new HashMap<>();
    final Map<String, JSONObject> avatars = new HashMap<>(), ringbacks = new HashMap<>();
    final List<JSONObject> deletions = new ArrayList<>();
    final List<JSONObject> alarms = new ArrayList<>(), calls = new ArrayList<>(), events = new ArrayList<>(),
            assignments = new ArrayList<>(), alarmMembers = new ArrayList<>();
    final List<JSONObject> conferences = new ArrayList<>(), radioRooms = new ArrayList<>();
    final Map<String, byte[]> downloads = new HashMap<>();
    final List<JSONObject> releases = new ArrayList<>(List.of(new JSONObject()
            .put("version_code", 116).put("version_name", "0.2.3").put("notes", "").put("required", false).put("title", "Маяк Связь 0.2.3")));
    final Map<String, JSONObject> diagnostics = new LinkedHashMap<>();
    private long clock;

    State() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/accounts.json")), StandardCharsets.UTF_8));
        groups = data.getJSONArray("groups");
        JSONArray list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            accounts.put(account.getString("id"), account);
            if (account.has("invitation")) invitations.put(account.getString("invitation"), account.getString("id"));
        }
    }

    /** Server time in epoch ms, strictly increasing so that (created_at, id) orders records. */
    long now() { return clock = Math.max(System.currentTimeMillis(), clock + 1); }

    JSONObject account(String login) {
        for (JSONObject a : accounts.values())
            if (login.equals(a.optString("phone")) || login.equalsIgnoreCase(a.optString("username"))) return a;
        return null;
    }

    /** The public view of a person: the data file's fields without the secrets. */
    JSONObject user(String id) throws Exception {
        return pick(accounts.get(id), "id", "name", "roles", "phone", "username", "group_id", "position", "note");
    }

    boolean staff(String userId) {
        JSONArray roles = accounts.get(userId).optJSONArray("roles");
        for (int i = 0; roles != null && i < roles.length(); i++) if (!"client".equals(roles.optString(i))) return true;
        return false;
    }

    Session open(String userId) {
        Session s = new Session(Server.random(), userId);
        sessions.put(s.token, s);
        return s;
    }

    /** Active (not revoked) E2EE devices of a user. */
    List<JSONObject> devicesOf(String userId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : devices.values()) if (userId.equals(d.optString("user_id")) && d.isNull("revoked_at")) out.add(d);
        return out;
    }

    List<String> members(JSONObject thread) {
        List<String> out = new ArrayList<>();
        JSONArray m = thread.optJSONArray("members");
        for (int i = 0; m != null && i < m.length(); i++) out.add(m.optString(i));
        return out;
    }

    /** The thread if the user is in it, else 404. */
    JSONObject thread(String id, String userId) {
        JSONObject t = threads.get(id);
        if (t == null || !members(t).contains(userId)) throw new Server.Fail(404, "Диалог не найден");
        return t;
    }

    /** A copy of the named fields that the record has. */
    static JSONObject pick(JSONObject from, String... keys) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : keys) if (from.has(key)) out.put(key, from.get(key));
        return out;
    }

    List<String> others(String userId) {
        List<String> out = new ArrayList<>(accounts.keySet());
        out.remove(userId);
        return out;
    }

    /** Records that a message left a thread, as the next deletion event that GET /chats/deletions pages through. */
    void deleted(String threadId, String messageId, long at) throws Exception {
        long event = deletions.isEmpty() ? 1 : deletions.get(deletions.size() - 1).getLong("event_id") + 1;
        deletions.add(new JSONObject().put("event_id", event).put("thread_id", threadId).put("message_id", messageId).put("deleted_at", at));
    }

    List<JSONObject> messages(String threadId) { return messages.computeIfAbsent(threadId, k -> new ArrayList<>()); }
}
