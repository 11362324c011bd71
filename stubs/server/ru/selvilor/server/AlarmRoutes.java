package ru.selvilor.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SOS alarms: raise, acknowledge, status, the responders' own stages, group assignment, outcome,
 * the client's cancel request, and the incident's E2EE texts and voice messages, which are kept
 * only as the envelopes the sender's device sealed for each audience device. Every change is an
 * event of the alarm and an "alarm" event on the realtime stream of everyone who sees it:
 * its client, dispatchers and admins, and responders of an assigned group or on the crew.
 */
final class AlarmRoutes {
    private AlarmRoutes() {}

    private static final List<String> STATUSES = Arrays.asList("accepted", "enroute", "arrived", "closed"),
            STAGES = Arrays.asList("accepted", "enroute", "arrived", "done"),
            OUTCOMES = Arrays.asList("helped", "false_alarm", "client_cancelled", "resolved", "police", "ambulance", "other");

    /** One State's voice messages and location-sharing flags, so a server reset drops them. */
    private static final class Voices {
        final Map<String, JSONObject> voices = new HashMap<>();
        final Map<String, Boolean> sharing = new HashMap<>();
    }

    private static final Map<State, Voices> ALL = new WeakHashMap<>();

    static void register(Server s) {
        s.route("POST", "/alarms", c -> {
            String id = c.body.getString("id");
            if (!id.matches("[A-Za-z0-9-]{8,64}")) throw new Server.Fail(400, "Неверный id тревоги");
            JSONObject alarm = find(c.state, id);
            if (alarm != null && !c.me().equals(alarm.optString("client_id"))) throw new Server.Fail(409, "Тревога с таким id уже есть");
            if (alarm != null) return view(alarm);
            long now = c.state.now();
            alarm = new JSONObject().put("id", id).put("client_id", c.me()).put("client_name", c.state.accounts.get(c.me()).getString("name"))
                    .put("status", "new").put("cancel_requested", 0).put("incident_result", JSONObject.NULL)
                    .put("location_envelopes", new JSONArray()).put("created_at", now).put("updated_at", now);
            c.state.alarms.add(alarm);
            event(s, c, alarm, "created", "");
            return view(alarm);
        });
        s.route("POST", "/alarms/([A-Za-z0-9-]+)/ack", c -> {
            JSONObject alarm = alarm(c, true);
            for (JSONObject e : c.state.events)
                if (alarm.getString("id").equals(e.optString("alarm_id")) && "ack".equals(e.optString("kind")) && c.me().equals(e.optString("user_id")))
                    return new JSONObject().put("ok", true);
            event(s, c, alarm, "ack", "");
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/alarms/([A-Za-z0-9-]+)/status", c -> {
            JSONObject alarm = open(alarm(c, true));
            String status = c.body.getString("status");
            if (!STATUSES.contains(status)) throw new Server.Fail(400, "Неверный статус вызова");
            alarm.put("status", status).put("updated_at", c.state.now());
            event(s, c, alarm, "status", status);
            return view(alarm);
        });
        s.route("POST", "/alarms/([A-Za-z0-9-]+)/member", c -> {
            JSONObject alarm = open(alarm(c, true));
            String stage = c.body.getString("status");
            if (!STAGES.contains(stage)) throw new Server.Fail(400, "Неверный этап");
            JSONObject row = null;
            for (JSONObject m : c.state.alarmMembers) if (alarm.getString("id").equals(m.optString("alarm_id")) && c.me().equals(m.optString("user_id"))) row = m;
            if (row == null) c.state.alarmMembers.add(row = new JSONObject().put("alarm_id", alarm.getString("id")).put("user_id", c.me())
                    .put("user_name", c.state.accounts.get(c.me()).getString("name")));
            row.put("status", stage).put("updated_at", c.state.now());
            event(s, c, alarm, "member", stage);
            return new JSONObject().put("ok", true).put("status", stage);
        });
        s.route("POST", "/alarms/([A-Za-z0-9-]+)/result", c -> {
            JSONObject alarm = open(alarm(c, true));
            String outcome = c.body.getString("outcome");
            if (!OUTCOMES.contains(outcome)) throw new Server.Fail(400, "Неверный результат вызова");
            alarm.put("incident_result", new JSONObject().put("outcome", outcome).put("user_id", c.me())
                    .put("user_name", c.state.accounts.get(c.me()).getString("name")).put("created_at", c.state.now())).put("updated_at", c.state.now());
            event(s, c, alarm, "result", outcome);
            return view(alarm);
        });
        s.route("POST", "/alarms/([A-Za-z0-9-]+)/cancel", c -> {
            JSONObject alarm = open(alarm(c, false));
            if (!c.me().equals(alarm.optString("client_id"))) throw new Server.Fail(403, "Отмену запрашивает только клиент");
            alarm.put("cancel_requested", 1).put("updated_at", c.state.now());
            event(s, c, alarm, "cancel_requested", "");
            return view(alarm);
        });
        s.route("POST", "/alarms/([A-Za-z0-9-]+)/assign", c -> {
            JSONObject alarm = open(alarm(c, true));
            if (!role(c.state, c.me(), "admin") && !role(c.state, c.me(), "dispatcher")) throw new Server.Fail(403, "Назначать ГБР может диспетчер");
            JSONArray ids = c.body.getJSONArray("group_ids");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < ids.length(); i++) names.add(groupName(c.state, ids.getString(i)));
            c.state.assignments.removeIf(a -> alarm.optString("id").equals(a.optString("alarm_id")));
            for (int i = 0; i < ids.length(); i++)
                c.state.assignments.add(new JSONObject().put("alarm_id", alarm.getString("id")).put("group_id", ids.getString(i)).put("created_at", c.state.now()));
            alarm.put("updated_at", c.state.now());
            event(s, c, alarm, "assignment", names.isEmpty() ? "Назначения сняты" : String.join(", ", names));
            if (!names.isEmpty() && "new".equals(alarm.optString("status"))) event(s, c, alarm.put("status", "accepted"), "status", "accepted");
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/alarms/([A-Za-z0-9-]+)/secure-message", c -> {
            JSONObject alarm = alarm(c, false);
            return sealed(s, c, alarm, "message", "alarm_staff", null);
        });
        s.route("POST", "/alarms/([A-Za-z0-9-]+)/secure-voice", c -> {
            JSONObject alarm = open(alarm(c, false));
            return sealed(s, c, alarm, "voice", "alarm", c.body.getString("audio"));
        });
        s.route("GET", "/voice/([A-Za-z0-9-]+)", c -> {
            JSONObject voice = family(c.state).voices.get(c.arg(1)), alarm = voice == null ? null : find(c.state, voice.getString("alarm_id"));
            if (alarm == null || !sees(c.state, c.me(), alarm)) throw new Server.Fail(404, "Голосовое не найдено");
            JSONArray all = voice.getJSONArray("envelopes"), mine = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject d = c.state.secureDevices.get(all.getJSONObject(i).getString("recipient_device_id"));
                if (d != null && c.me().equals(d.optString("user_id"))) mine.put(all.get(i));
            }
            return new JSONObject(voice.toString()).put("envelopes", mine);
        });
        // Other scopes belong to other route families, so the next /secure/audience route answers them.
        s.route("GET", "/secure/audience", c -> {
            String scope = c.query.getOrDefault("scope", "");
            if (!scope.equals("alarm") && !scope.equals("alarm_staff")) return null;
            JSONObject alarm = find(c.state, c.query.getOrDefault("id", ""));
            if (alarm == null || !sees(c.state, c.me(), alarm)) throw new Server.Fail(404, "Тревога не найдена");
            JSONArray out = new JSONArray();
            for (String user : audience(c.state, alarm, scope.equals("alarm"))) for (JSONObject d : c.state.secureDevices.values()) {
                JSONObject e2ee = c.state.devices.get(d.optString("e2ee_device_id"));
                if (user.equals(d.optString("user_id")) && e2ee != null && e2ee.isNull("revoked_at"))
                    out.put(new JSONObject(d.toString()).put("signal_device_id", e2ee.get("signal_device_id")).put("identity_key", e2ee.get("identity_key")));
            }
            return new JSONObject().put("devices", out);
        });
        s.route("POST", "/members/location", c -> {
            if (!c.state.staff(c.me())) throw new Server.Fail(403, "Только для сотрудников");
            boolean sharing = c.body.getBoolean("sharing");
            family(c.state).sharing.put(c.me(), sharing);
            return new JSONObject().put("ok", true).put("sharing", sharing);
        });
    }

    /** The alarm is shown to its client, dispatchers and admins, and responders of an assigned group or on its crew. */
    static boolean sees(State st, String userId, JSONObject alarm) {
        if (userId.equals(alarm.optString("client_id")) || role(st, userId, "admin") || role(st, userId, "dispatcher")) return true;
        if (!role(st, userId, "responder")) return false;
        String id = alarm.optString("id"), group = st.accounts.get(userId).optString("group_id");
        for (JSONObject a : st.assignments) if (id.equals(a.optString("alarm_id")) && !group.isEmpty() && group.equals(a.optString("group_id"))) return true;
        for (JSONObject m : st.alarmMembers) if (id.equals(m.optString("alarm_id")) && userId.equals(m.optString("user_id"))) return true;
        return false;
    }

    /** The events of these alarms, newest first; the team's texts go to the team only. */
    static JSONArray events(State st, String me, Set<String> alarmIds) {
        JSONArray out = new JSONArray();
        for (JSONObject e : st.events)
            if (alarmIds.contains(e.optString("alarm_id")) && (st.staff(me) || !"message".equals(e.optString("kind")))) out.put(e);
        return out;
    }

    static boolean role(State st, String userId, String role) {
        JSONObject account = st.accounts.get(userId);
        JSONArray roles = account == null ? null : account.optJSONArray("roles");
        for (int i = 0; roles != null && i < roles.length(); i++) if (role.equals(roles.optString(i))) return true;
        return false;
    }

    private static Voices family(State st) { return ALL.computeIfAbsent(st, k -> new Voices()); }

    private static JSONObject find(State st, String id) {
        for (JSONObject a : st.alarms) if (id.equals(a.optString("id"))) return a;
        return null;
    }

    /** The path's alarm if this user sees it (and is on the team when asked), else 404/403. */
    private static JSONObject alarm(Server.Call c, boolean team) {
        JSONObject alarm = find(c.state, c.arg(1));
        if (alarm == null || !sees(c.state, c.me(), alarm)) throw new Server.Fail(404, "Тревога не найдена");
        if (team && !c.state.staff(c.me())) throw new Server.Fail(403, "Только для сотрудников");
        return alarm;
    }

    private static JSONObject open(JSONObject alarm) {
        if ("closed".equals(alarm.optString("status"))) throw new Server.Fail(409, "Вызов уже завершён");
        return alarm;
    }

    private static String groupName(State st, String id) {
        for (int i = 0; i < st.groups.length(); i++) if (id.equals(st.groups.optJSONObject(i).optString("id"))) return st.groups.optJSONObject(i).optString("name");
        throw new Server.Fail(404, "Группа не найдена");
    }

    /** Who a sealed item is for: the team that sees the alarm, and with the client for "alarm". */
    private static Set<String> audience(State st, JSONObject alarm, boolean withClient) {
        Set<String> out = new LinkedHashSet<>();
        for (String id : st.accounts.keySet())
            if (sees(st, id, alarm) && (st.staff(id) || withClient && id.equals(alarm.optString("client_id")))) out.add(id);
        return out;
    }

    /** Stores a text or voice whose envelopes go to audience devices only; a repeated id is answered once. */
    private static JSONObject sealed(Server s, Server.Call c, JSONObject alarm, String kind, String scope, String audio) throws Exception {
        String id = c.me() + "-" + c.body.getString("id");
        for (JSONObject e : c.state.events) if (id.equals(e.optString("id"))) return new JSONObject().put("ok", true).put("id", id).put("duplicate", true);
        JSONObject sender = c.state.secureDevices.get(c.body.getString("sender_device_id"));
        if (sender == null || !c.me().equals(sender.optString("user_id"))) throw new Server.Fail(409, "Устройство отправителя уже недоступно");
        Set<String> users = audience(c.state, alarm, scope.equals("alarm"));
        JSONArray recipients = c.body.getJSONArray("recipients"), envelopes = new JSONArray();
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject r = recipients.getJSONObject(i), d = c.state.secureDevices.get(r.getString("device_id"));
            if (d == null || !users.contains(d.optString("user_id"))) throw new Server.Fail(409, "Набор устройств получателей изменился");
            envelopes.put(new JSONObject().put("recipient_device_id", d.getString("device_id")).put("envelope", r.getJSONObject("envelope")));
        }
        if (audio != null) family(c.state).voices.put(id, new JSONObject().put("id", id).put("alarm_id", alarm.getString("id")).put("crypto_version", 3)
                .put("sender_user_id", c.me()).put("sender_device_id", sender.getString("device_id")).put("envelopes", envelopes).put("audio", audio)
                .put("created_at", c.state.now()));
        JSONObject e = event(s, c, alarm, kind, audio != null ? id : "🔒 Зашифрованное сообщение")
                .put("id", id).put("sender_device_id", sender.getString("device_id")).put("crypto_version", 3).put("envelopes", envelopes);
        return new JSONObject().put("ok", true).put("id", id).put("created_at", e.getLong("created_at"));
    }

    /** Records an event (newest first) and tells everyone who sees the alarm. */
    private static JSONObject event(Server s, Server.Call c, JSONObject alarm, String kind, String body) throws Exception {
        JSONObject e = new JSONObject().put("id", Server.random().substring(0, 24)).put("alarm_id", alarm.getString("id")).put("kind", kind).put("body", body)
                .put("user_id", c.me()).put("user_name", c.state.accounts.get(c.me()).getString("name")).put("created_at", c.state.now());
        c.state.events.add(0, e);
        List<String> viewers = new ArrayList<>();
        for (String id : c.state.accounts.keySet()) if (sees(c.state, id, alarm)) viewers.add(id);
        s.publish(viewers, "alarm", new JSONObject().put("alarm_id", alarm.getString("id")).put("status", alarm.getString("status")).put("event", kind));
        return e;
    }

    private static JSONObject view(JSONObject alarm) throws Exception {
        return State.pick(alarm, "id", "status", "client_id", "client_name", "cancel_requested", "created_at", "updated_at");
    }
}
