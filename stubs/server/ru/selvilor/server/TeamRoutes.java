package ru.selvilor.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dispatch team: groups (ГБР) and who is in them, sign-in invitations made by an admin, and
 * the duty schedule with each entry's change history. Group membership is the account's group_id,
 * which /state shows; moving a person moves their coming shifts with them.
 */
final class TeamRoutes {
    private TeamRoutes() {}

    private static final List<String> KINDS = Arrays.asList("duty", "day_off", "absence");

    /** One State's schedule, so a server reset drops it. */
    private static final class Schedule {
        final Map<String, JSONObject> entries = new LinkedHashMap<>();
        final Map<String, JSONArray> history = new HashMap<>();
    }

    private static final Map<State, Schedule> ALL = new WeakHashMap<>();

    static void register(Server s) {
        s.route("POST", "/admin/groups", c -> {
            admin(c);
            JSONObject group = new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name(c, null));
            c.state.groups.put(group);
            return new JSONObject().put("ok", true).put("group", group);
        });
        s.route("POST", "/admin/groups/([A-Za-z0-9-]+)", c -> {
            admin(c);
            JSONObject group = group(c.state, c.arg(1));
            if (!c.body.optBoolean("delete")) { group.put("name", name(c, group)); return new JSONObject().put("ok", true).put("group", group); }
            String replacement = c.body.optString("replacement_group_id", "");
            if (!replacement.isEmpty() && (replacement.equals(group.getString("id")) || group(c.state, replacement) == null))
                throw new Server.Fail(400, "Неверная группа для переноса");
            for (JSONObject a : c.state.accounts.values()) if (group.getString("id").equals(a.optString("group_id"))) {
                if (replacement.isEmpty()) a.remove("group_id"); else a.put("group_id", replacement);
            }
            if (replacement.isEmpty()) schedule(c.state).entries.values().removeIf(e -> group.optString("id").equals(e.optString("group_id")));
            else for (JSONObject e : schedule(c.state).entries.values()) if (group.getString("id").equals(e.optString("group_id"))) e.put("group_id", replacement);
            c.state.assignments.removeIf(a -> group.optString("id").equals(a.optString("group_id")));
            for (int i = 0; i < c.state.groups.length(); i++) if (c.state.groups.getJSONObject(i) == group) { c.state.groups.remove(i); break; }
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/admin/groups/([A-Za-z0-9-]+)/members/([A-Za-z0-9-]+)", c -> {
            admin(c);
            String groupId = group(c.state, c.arg(1)).getString("id");
            JSONObject user = c.state.accounts.get(c.arg(2));
            if (user == null || !c.state.staff(c.arg(2))) throw new Server.Fail(404, "Сотрудник не найден");
            long now = c.state.now();
            if (c.body.optBoolean("remove")) {
                if (!groupId.equals(user.optString("group_id"))) throw new Server.Fail(409, "Сотрудник уже не в этой группе");
                for (JSONObject e : schedule(c.state).entries.values())
                    if (c.arg(2).equals(e.optString("user_id")) && e.optLong("ends_at") > now) throw new Server.Fail(409, "У сотрудника есть смены: сначала измените расписание");
                user.remove("group_id");
                return new JSONObject().put("ok", true);
            }
            if (!c.body.optString("previous_group_id", "").equals(user.optString("group_id", ""))) throw new Server.Fail(409, "Состав групп уже изменился, обновите экран");
            user.put("group_id", groupId);
            for (JSONObject e : schedule(c.state).entries.values())
                if (c.arg(2).equals(e.optString("user_id")) && e.optLong("ends_at") > now) e.put("group_id", groupId);
            return new JSONObject().put("ok", true);
        });
        // The link signs the person in once, through /invitations/redeem.
        s.route("POST", "/admin/invitations", c -> {
            admin(c);
            JSONObject user = c.state.accounts.get(c.body.getString("user_id"));
            if (user == null) throw new Server.Fail(404, "Пользователь не найден");
            String token = Server.random();
            c.state.invitations.put(token, user.getString("id"));
            return new JSONObject().put("url", "https://app.example/link/i/" + token).put("name", user.getString("name"));
        });
        // A new account signed in once by its link: a team link for staff, a client link for clients.
        s.route("POST", "/admin/users/invite", c -> {
            admin(c);
            String name = c.body.getString("name").trim(), phone = c.body.getString("phone");
            JSONArray roles = c.body.getJSONArray("roles");
            if (name.isEmpty() || !phone.matches("\\+7\\d{10}") || roles.length() == 0) throw new Server.Fail(400, "Неверное имя, телефон или роль");
            if (c.state.account(phone) != null) throw new Server.Fail(409, "Этот телефон уже зарегистрирован");
            JSONObject user = new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("phone", phone).put("password", Server.random())
                    .put("roles", roles).put("position", c.body.optString("position")).put("note", c.body.optString("note"));
            if (!c.body.isNull("group_id")) user.put("group_id", group(c.state, c.body.getString("group_id")).getString("id"));
            c.state.accounts.put(user.getString("id"), user);
            String token = Server.random();
            c.state.invitations.put(token, user.getString("id"));
            boolean client = roles.length() == 1 && "client".equals(roles.optString(0));
            return new JSONObject().put("url", "https://app.example/i/" + (client ? "client" : "team") + "/" + token).put("user_id", user.getString("id"));
        });
        s.route("GET", "/schedule", c -> {
            if (!c.state.staff(c.me())) throw new Server.Fail(403, "Расписание доступно сотрудникам");
            long from = c.number("from", 0), to = c.number("to", Long.MAX_VALUE);
            String groupId = c.query.getOrDefault("group_id", "");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject e : schedule(c.state).entries.values())
                if (e.getLong("starts_at") >= from && e.getLong("starts_at") < to && (groupId.isEmpty() || groupId.equals(e.optString("group_id")))) list.add(view(c.state, e));
            list.sort((a, b) -> Long.compare(a.optLong("starts_at"), b.optLong("starts_at")));
            return new JSONObject().put("can_edit", editor(c)).put("entries", new JSONArray(list));
        });
        s.route("POST", "/schedule", c -> {
            if (!editor(c)) throw new Server.Fail(403, "Расписание меняет диспетчер");
            JSONObject e = fill(c, new JSONObject().put("id", UUID.randomUUID().toString()));
            schedule(c.state).entries.put(e.getString("id"), e);
            change(c, e, "Создано");
            return new JSONObject().put("ok", true).put("entry", view(c.state, e));
        });
        s.route("POST", "/schedule/([A-Za-z0-9-]+)", c -> {
            if (!editor(c)) throw new Server.Fail(403, "Расписание меняет диспетчер");
            JSONObject e = schedule(c.state).entries.get(c.arg(1));
            if (e == null) throw new Server.Fail(404, "Запись не найдена");
            if (c.body.optBoolean("delete")) { schedule(c.state).entries.remove(c.arg(1)); change(c, e, "Удалено"); return new JSONObject().put("ok", true); }
            fill(c, e);
            change(c, e, "Изменено");
            return new JSONObject().put("ok", true).put("entry", view(c.state, e));
        });
        s.route("GET", "/schedule/([A-Za-z0-9-]+)/history", c -> {
            if (!c.state.staff(c.me())) throw new Server.Fail(403, "Расписание доступно сотрудникам");
            JSONArray changes = schedule(c.state).history.get(c.arg(1));
            if (changes == null) throw new Server.Fail(404, "Запись не найдена");
            return new JSONObject().put("changes", changes);
        });
    }

    private static Schedule schedule(State st) { return ALL.computeIfAbsent(st, k -> new Schedule()); }

    private static void admin(Server.Call c) {
        if (!AlarmRoutes.role(c.state, c.me(), "admin")) throw new Server.Fail(403, "Только для администратора");
    }

    private static boolean editor(Server.Call c) {
        return AlarmRoutes.role(c.state, c.me(), "admin") || AlarmRoutes.role(c.state, c.me(), "dispatcher");
    }

    private static JSONObject group(State st, String id) {
        for (int i = 0; i < st.groups.length(); i++) if (id.equals(st.groups.optJSONObject(i).optString("id"))) return st.groups.optJSONObject(i);
        throw new Server.Fail(404, "Группа не найдена");
    }

    /** The body's trimmed name, unique among the other groups. */
    private static String name(Server.Call c, JSONObject self) {
        String name = c.body.optString("name", "").trim();
        if (name.isEmpty()) throw new Server.Fail(400, "Введите название");
        for (int i = 0; i < c.state.groups.length(); i++)
            if (c.state.groups.optJSONObject(i) != self && name.equalsIgnoreCase(c.state.groups.optJSONObject(i).optString("name")))
                throw new Server.Fail(409, "Группа с таким названием уже есть");
        return name;
    }

    /** Checks and copies an entry's fields from the body: a responder of the chosen group, a known kind, end after start. */
    private static JSONObject fill(Server.Call c, JSONObject e) throws Exception {
        String groupId = group(c.state, c.body.getString("group_id")).getString("id"), userId = c.body.getString("user_id");
        JSONObject user = c.state.accounts.get(userId);
        if (user == null || !AlarmRoutes.role(c.state, userId, "responder") || !groupId.equals(user.optString("group_id")))
            throw new Server.Fail(400, "Сотрудник не состоит в этой группе ГБР");
        String kind = c.body.getString("kind");
        if (!KINDS.contains(kind)) throw new Server.Fail(400, "Неверный вид записи");
        long starts = c.body.getLong("starts_at"), ends = c.body.getLong("ends_at");
        if (ends <= starts) throw new Server.Fail(400, "Время окончания должно быть позже начала");
        return e.put("group_id", groupId).put("user_id", userId).put("kind", kind).put("starts_at", starts).put("ends_at", ends)
                .put("note", c.body.optString("note", "").trim());
    }

    private static void change(Server.Call c, JSONObject e, String action) throws Exception {
        schedule(c.state).history.computeIfAbsent(e.getString("id"), k -> new JSONArray()).put(new JSONObject()
                .put("created_at", c.state.now()).put("actor_name", c.state.accounts.get(c.me()).getString("name")).put("action", action));
    }

    /** An entry with the person's and group's current names. */
    private static JSONObject view(State st, JSONObject e) throws Exception {
        JSONObject out = new JSONObject(e.toString()).put("user_name", st.accounts.get(e.getString("user_id")).getString("name"));
        for (int i = 0; i < st.groups.length(); i++)
            if (e.optString("group_id").equals(st.groups.optJSONObject(i).optString("id"))) out.put("group_name", st.groups.optJSONObject(i).optString("name"));
        return out;
    }
}
