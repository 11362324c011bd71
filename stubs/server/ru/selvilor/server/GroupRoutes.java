package ru.selvilor.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.selvilor.app.GroupWire;

/**
 * Chat groups. A group is a chat thread (kind "group") whose members are the joined people, plus
 * this family's record: roles, pending invitations and requests, the membership revision, the
 * invite link and who blocked it. Compatible groups (protocol 0) are written pairwise through the
 * chat routes; signed groups (protocol 3) keep an append-only authority chain, per-device sender
 * key grants, archived messages and the history handed from an inviting device to a new member's.
 */
final class GroupRoutes {
    private GroupRoutes() {}

    private static final String GROUP = "/chat-groups/([A-Za-z0-9-]+)";

    private static final class Family {
        final Map<String, JSONObject> groups = new HashMap<>(), preparations = new HashMap<>();
        final Map<String, String> links = new HashMap<>();
        final Map<String, List<JSONObject>> chains = new HashMap<>(), keys = new HashMap<>();
        final Map<String, List<String>> blocked = new HashMap<>();
    }

    private static final Map<State, Family> ALL = new WeakHashMap<>();

    private static Family of(State st) { return ALL.computeIfAbsent(st, k -> new Family()); }

    static void register(Server s) {
        s.route("GET", "/chat-groups/capabilities", c -> new JSONObject().put("management_enabled", true));
        s.route("POST", "/chat-groups", c -> {
            String id = c.body.getString("id");
            if (!id.matches("[A-Za-z0-9-]{1,128}")) throw new Server.Fail(400, "Неверный ID группы");
            JSONObject old = c.state.threads.get(id);
            if (old != null) {
                if (!c.me().equals(record(c.state, id).optString("created_by"))) throw new Server.Fail(409, "ID группы занят");
                return new JSONObject().put("ok", true).put("id", id).put("duplicate", true);
            }
            String name = c.body.getString("name").trim();
            JSONArray ids = c.body.getJSONArray("member_ids");
            if (name.isEmpty() || name.length() > 80 || ids.length() > 29) throw new Server.Fail(400, "Неверное название или состав группы");
            boolean signed = c.body.has("authority_version");
            long now = c.state.now();
            c.state.threads.put(id, new JSONObject().put("id", id).put("kind", "group").put("name", name).put("group_protocol", signed ? 3 : 0)
                    .put("created_at", now).put("members", new JSONArray().put(c.me())).put("marks", new JSONObject()));
            JSONObject group = new JSONObject().put("id", id).put("description", c.body.optString("description", "")).put("created_by", c.me())
                    .put("roles", new JSONObject().put(c.me(), "owner")).put("revision", 1).put("status", "open")
                    .put("pending", new JSONObject()).put("history_revision", 0);
            of(c.state).groups.put(id, group);
            // Signed groups admit people only through signed invitations.
            for (int i = 0; !signed && i < ids.length(); i++) invite(c.state, group, ids.getString(i), now);
            List<String> told = new ArrayList<>(List.of(c.me()));
            for (int i = 0; !signed && i < ids.length(); i++) told.add(ids.getString(i));
            s.publish(told, "chat", new JSONObject().put("thread_id", id));
            return new JSONObject().put("ok", true).put("id", id);
        });
        s.route("GET", "/chat-groups/invitations", c -> {
            JSONArray out = new JSONArray();
            for (JSONObject g : of(c.state).groups.values()) {
                JSONObject row = g.getJSONObject("pending").optJSONObject(c.me());
                if (row == null) continue;
                String creator = g.getString("created_by");
                out.put(new JSONObject().put("id", g.getString("id")).put("name", c.state.threads.get(g.getString("id")).getString("name"))
                        .put("creator_name", c.state.accounts.get(creator).getString("name")).put("created_by", creator)
                        .put("state", row.getString("state")).put("updated_at", String.valueOf(row.getLong("updated_at"))));
            }
            return new JSONObject().put("invitations", out);
        });
        // Requests a manager still has to approve with keys: rows accepted in groups that are not compatible ones.
        s.route("GET", "/chat-groups/admissions", c -> {
            JSONArray out = new JSONArray();
            for (JSONObject g : of(c.state).groups.values()) {
                if (!manager(g, c.me()) || protocol(c.state, g) == 0) continue;
                JSONObject pending = g.getJSONObject("pending");
                for (String user : pending.keySet())
                    if ("accepted".equals(pending.getJSONObject(user).getString("state"))) out.put(new JSONObject().put("thread_id", g.getString("id")).put("user_id", user));
            }
            return new JSONObject().put("requests", out);
        });
        s.route("GET", "/chat-groups/blocked", c -> {
            JSONArray out = new JSONArray();
            for (String id : of(c.state).blocked.getOrDefault(c.me(), new ArrayList<>())) {
                JSONObject t = c.state.threads.get(id);
                if (t != null) out.put(new JSONObject().put("id", id).put("name", t.getString("name")));
            }
            return new JSONObject().put("groups", out);
        });
        s.route("GET", "/chat-groups/links/([a-f0-9]{64})", c -> {
            JSONObject g = linked(c);
            JSONObject view = new JSONObject().put("id", g.getString("id")).put("name", c.state.threads.get(g.getString("id")).getString("name"))
                    .put("creator_name", c.state.accounts.get(g.getString("created_by")).getString("name"))
                    .put("description", g.getString("description")).put("history", "since_join");
            return new JSONObject().put("group", view).put("history", "since_join");
        });
        s.route("POST", "/chat-groups/links/([a-f0-9]{64})", c -> {
            JSONObject g = linked(c);
            if (blocked(c.state, c.me(), g)) throw new Server.Fail(403, "Вы запретили приглашения в эту группу");
            if (!members(c.state, g).contains(c.me())) {
                g.getJSONObject("pending").put(c.me(), new JSONObject().put("state", "requested").put("updated_at", c.state.now()));
                s.publish(managers(c.state, g), "chat", new JSONObject().put("thread_id", g.getString("id")));
            }
            return new JSONObject().put("ok", true).put("id", g.getString("id"));
        });
        s.route("GET", GROUP, c -> {
            JSONObject g = member(c), t = c.state.threads.get(g.getString("id"));
            JSONArray members = new JSONArray(), pending = new JSONArray();
            for (String user : members(c.state, g))
                members.put(new JSONObject().put("user_id", user).put("name", c.state.accounts.get(user).getString("name")).put("role", g.getJSONObject("roles").getString(user)));
            JSONObject rows = g.getJSONObject("pending");
            for (String user : rows.keySet())
                pending.put(new JSONObject().put("user_id", user).put("name", c.state.accounts.get(user).getString("name")).put("state", rows.getJSONObject(user).getString("state")));
            JSONObject mark = t.getJSONObject("marks").optJSONObject(c.me());
            JSONObject out = new JSONObject().put("group", new JSONObject().put("id", g.getString("id")).put("name", t.getString("name"))
                            .put("description", g.getString("description")).put("membership_revision", g.getLong("revision"))
                            .put("group_status", g.getString("status")).put("group_protocol", t.getInt("group_protocol")))
                    .put("me", new JSONObject().put("role", g.getJSONObject("roles").getString(c.me())).put("muted", mark != null && mark.optBoolean("group_muted")))
                    .put("members", members).put("pending", pending);
            if (g.has("transfer_to")) out.put("transfer", new JSONObject().put("to_user_id", g.getString("transfer_to")));
            return out;
        });
        s.route("POST", GROUP + "/respond", c -> {
            JSONObject g = record(c.state, c.arg(1)), row = g.getJSONObject("pending").optJSONObject(c.me());
            if (row == null || !"invited".equals(row.getString("state"))) throw new Server.Fail(404, "Приглашение не найдено");
            String answer = c.body.getString("response");
            if (answer.equals("accept")) {
                if (protocol(c.state, g) == 0) join(s, c.state, g, c.me());
                else row.put("state", "accepted").put("updated_at", c.state.now());
            } else if (answer.equals("decline") || answer.equals("block")) {
                g.getJSONObject("pending").remove(c.me());
                if (answer.equals("block")) of(c.state).blocked.computeIfAbsent(c.me(), k -> new ArrayList<>()).add(g.getString("id"));
            } else throw new Server.Fail(400, "Неверный ответ");
            s.publish(managers(c.state, g), "chat", new JSONObject().put("thread_id", g.getString("id")));
            return new JSONObject().put("ok", true);
        });
        s.route("POST", GROUP + "/unblock", c -> {
            if (!of(c.state).blocked.getOrDefault(c.me(), new ArrayList<>()).remove(c.arg(1))) throw new Server.Fail(404, "Группа не заблокирована");
            return new JSONObject().put("ok", true);
        });
        s.route("POST", GROUP + "/invite", c -> {
            JSONObject g = managed(c, false);
            JSONArray ids = c.body.getJSONArray("member_ids");
            if (members(c.state, g).size() + g.getJSONObject("pending").length() + ids.length() > 30) throw new Server.Fail(409, "В совместимой группе максимум 30 участников");
            for (int i = 0; i < ids.length(); i++) {
                if (blocked(c.state, ids.getString(i), g)) throw new Server.Fail(403, "Пользователь запретил приглашения в эту группу");
                invite(c.state, g, ids.getString(i), c.state.now());
            }
            List<String> told = new ArrayList<>();
            for (int i = 0; i < ids.length(); i++) told.add(ids.getString(i));
            s.publish(told, "chat", new JSONObject().put("thread_id", g.getString("id")));
            return new JSONObject().put("ok", true);
        });
        s.route("POST", GROUP + "/approve", c -> {
            JSONObject g = managed(c, false), row = g.getJSONObject("pending").optJSONObject(c.body.getString("user_id"));
            if (row == null || "invited".equals(row.getString("state"))) throw new Server.Fail(404, "Запрос на вступление не найден");
            join(s, c.state, g, c.body.getString("user_id"));
            return new JSONObject().put("ok", true).put("membership_revision", g.getLong("revision"));
        });
        s.route("POST", GROUP + "/settings", c -> {
            JSONObject g = member(c), marks = c.state.threads.get(g.getString("id")).getJSONObject("marks");
            revision(c, g);
            if (!marks.has(c.me())) marks.put(c.me(), new JSONObject());
            marks.getJSONObject(c.me()).put("group_muted", c.body.getBoolean("muted"));
            return new JSONObject().put("ok", true);
        });
        s.route("POST", GROUP + "/edit", c -> {
            JSONObject g = managed(c, false);
            String name = c.body.getString("name").trim();
            if (name.isEmpty() || name.length() > 80) throw new Server.Fail(400, "Название от 1 до 80 символов");
            c.state.threads.get(g.getString("id")).put("name", name);
            g.put("description", c.body.optString("description", ""));
            s.publish(members(c.state, g), "chat", new JSONObject().put("thread_id", g.getString("id")));
            return new JSONObject().put("ok", true);
        });
        s.route("POST", GROUP + "/link", c -> {
            JSONObject g = managed(c, false);
            if (c.body.optBoolean("revoke")) {
                of(c.state).links.values().remove(g.getString("id"));
                return new JSONObject().put("ok", true);
            }
            if (protocol(c.state, g) != 0) throw new Server.Fail(409, "В подписанную группу приглашают подписанным приглашением");
            String token = null;
            for (Map.Entry<String, String> e : of(c.state).links.entrySet()) if (e.getValue().equals(g.getString("id"))) token = e.getKey();
            if (token == null) of(c.state).links.put(token = Server.random(), g.getString("id"));
            return new JSONObject().put("url", "https://app.example/link/g/" + token);
        });
        s.route("POST", GROUP + "/role", c -> {
            JSONObject g = managed(c, true);
            String user = other(c, g), role = c.body.getString("role");
            if (!role.equals("member") && !role.equals("moderator")) throw new Server.Fail(400, "Неверная роль");
            g.getJSONObject("roles").put(user, role);
            return bump(s, c.state, g);
        });
        s.route("POST", GROUP + "/transfer", c -> {
            if (c.body.optBoolean("accept")) {
                JSONObject g = member(c);
                revision(c, g);
                if (!c.me().equals(g.optString("transfer_to"))) throw new Server.Fail(404, "Передача владения не найдена");
                JSONObject roles = g.getJSONObject("roles");
                for (String user : roles.keySet()) if ("owner".equals(roles.getString(user))) roles.put(user, "moderator");
                roles.put(c.me(), "owner");
                g.remove("transfer_to");
                return bump(s, c.state, g);
            }
            JSONObject g = managed(c, true);
            g.put("transfer_to", other(c, g));
            return new JSONObject().put("ok", true);
        });
        s.route("POST", GROUP + "/remove", c -> {
            JSONObject g = managed(c, false);
            String user = other(c, g);
            if (!"member".equals(g.getJSONObject("roles").getString(user)) && !"owner".equals(g.getJSONObject("roles").getString(c.me())))
                throw new Server.Fail(403, "Помощник исключает только участников");
            return part(s, c.state, g, user);
        });
        s.route("POST", GROUP + "/leave", c -> {
            JSONObject g = member(c);
            revision(c, g);
            if ("owner".equals(g.getJSONObject("roles").getString(c.me()))) throw new Server.Fail(409, "Сначала передайте владение группой");
            return part(s, c.state, g, c.me());
        });
        s.route("POST", GROUP + "/clear", c -> {
            JSONObject g = managed(c, true);
            confirmed(c, g);
            List<JSONObject> messages = c.state.messages(g.getString("id"));
            long now = c.state.now();
            for (JSONObject m : messages) {
                c.state.deleted(g.getString("id"), m.getString("id"), now);
            }
            messages.clear();
            g.put("history_revision", g.getLong("history_revision") + 1);
            s.publish(members(c.state, g), "chat", new JSONObject().put("thread_id", g.getString("id")).put("deleted", true));
            return new JSONObject().put("ok", true);
        });
        s.route("POST", GROUP + "/close", c -> {
            JSONObject g = managed(c, true);
            g.put("status", "closed");
            of(c.state).links.values().remove(g.getString("id"));
            g.put("pending", new JSONObject());
            return bump(s, c.state, g);
        });
        s.route("POST", GROUP + "/delete", c -> {
            JSONObject g = managed(c, true);
            confirmed(c, g);
            List<String> told = members(c.state, g);
            c.state.threads.remove(g.getString("id"));
            c.state.messages.remove(g.getString("id"));
            of(c.state).groups.remove(g.getString("id"));
            of(c.state).links.values().remove(g.getString("id"));
            s.publish(told, "chat", new JSONObject().put("thread_id", g.getString("id")).put("deleted", true));
            return new JSONObject().put("ok", true);
        });
        // "Delete my history": the group's messages so far stay hidden from this person's devices.
        s.route("POST", "/chats/([A-Za-z0-9-]+)/delete", c -> {
            JSONObject t = c.state.threads.get(c.arg(1));
            if (t == null || !"group".equals(t.optString("kind")) || c.body.optBoolean("for_everyone")) return null;
            member(c);
            JSONObject marks = t.getJSONObject("marks");
            if (!marks.has(c.me())) marks.put(c.me(), new JSONObject());
            marks.getJSONObject(c.me()).put("cleared_at", c.state.now());
            s.publish(List.of(c.me()), "chat", new JSONObject().put("thread_id", t.getString("id")).put("deleted", true));
            return new JSONObject().put("ok", true);
        });
        signed(s);
    }

    /** The signed group's authority chain, key grants, messages and history transfer. */
    private static void signed(Server s) {
        s.route("POST", GROUP + "/authority", c -> {
            JSONObject g = record(c.state, c.arg(1)), document = c.body.getJSONObject("document");
            if (protocol(c.state, g) != 3 || !members(c.state, g).contains(c.me())) throw new Server.Fail(404, "Группа не найдена");
            if (!c.me().equals(document.getJSONObject("signer").optString("user_id"))) throw new Server.Fail(403, "Подписант — другой пользователь");
            String hash = hash(document);
            List<JSONObject> chain = chain(c.state, g);
            for (JSONObject e : chain) if (hash.equals(e.getString("hash"))) return accepted(e, true);
            if (document.getLong("sequence") != chain.size() || !document.getString("previous").equals(chain.isEmpty() ? "" : last(chain).getString("hash")))
                throw new Server.Fail(409, "Состав группы уже изменился");
            JSONObject entry = new JSONObject().put("document", document).put("proof", c.body.getJSONObject("proof")).put("hash", hash);
            chain.add(entry);
            return accepted(entry, false);
        });
        // Members read the chain, and so does a person whose admission history is being handed over.
        s.route("GET", GROUP + "/authority", c -> {
            JSONObject g = record(c.state, c.arg(1));
            boolean invitee = false;
            for (JSONObject prep : of(c.state).preparations.values())
                invitee |= g.getString("id").equals(prep.getString("group_id"))
                        && c.me().equals(prep.getJSONObject("manifest").getJSONObject("document").getJSONObject("recipient").getString("user_id"));
            if (!invitee) signedMember(c);
            List<JSONObject> chain = chain(c.state, g);
            if (chain.isEmpty()) throw new Server.Fail(404, "Состав группы ещё не опубликован");
            long after = c.number("after", -1), limit = Math.max(1, Math.min(16, c.number("limit", 16)));
            JSONArray entries = new JSONArray();
            for (JSONObject e : chain)
                if (e.getJSONObject("document").getLong("sequence") > after && entries.length() < limit)
                    entries.put(new JSONObject().put("document", e.get("document")).put("proof", e.get("proof")));
            JSONObject head = last(chain);
            long next = after + entries.length(), top = head.getJSONObject("document").getLong("sequence");
            return new JSONObject().put("group_id", g.getString("id")).put("realm", head.getJSONObject("document").getString("realm"))
                    .put("head", new JSONObject().put("sequence", top).put("hash", head.getString("hash")))
                    .put("entries", entries).put("next_after", next).put("has_more", next < top);
        });
        s.route("GET", GROUP + "/devices", c -> {
            JSONObject g = member(c);
            JSONArray out = new JSONArray();
            for (String user : members(c.state, g)) for (JSONObject d : c.state.devicesOf(user))
                out.put(State.pick(d, "device_id", "signal_device_id", "identity_key", "chat_context_version", "group_archive_version").put("user_id", user));
            return new JSONObject().put("membership_revision", g.getLong("revision")).put("archive_version", protocol(c.state, g) == 3 ? 2 : 1).put("devices", out);
        });
        // One record per sender key: its author and the ciphertext of the key for each recipient device.
        s.route("POST", GROUP + "/keys", c -> {
            JSONObject g = member(c), b = c.body;
            JSONObject sender = c.state.devices.get(b.getString("sender_device_id"));
            if (sender == null || !c.me().equals(sender.optString("user_id"))) throw new Server.Fail(409, "Устройство отправителя уже недоступно");
            if (b.getLong("membership_revision") != g.getLong("revision")) throw new Server.Fail(409, "Состав группы изменился");
            String head = chain(c.state, g).isEmpty() ? "" : last(chain(c.state, g)).getString("hash");
            JSONObject authority = b.optJSONObject("group_authority");
            if (authority != null && !head.equals(authority.getString("hash"))) throw new Server.Fail(409, "Состав группы изменился");
            JSONObject grants = new JSONObject();
            JSONArray list = b.getJSONArray("grants");
            for (int i = 0; i < list.length(); i++) {
                JSONObject grant = list.getJSONObject(i), d = c.state.devices.get(grant.getString("device_id"));
                if (d == null || !members(c.state, g).contains(d.optString("user_id")) || !d.isNull("revoked_at")) throw new Server.Fail(409, "Набор устройств группы изменился");
                grants.put(grant.getString("device_id"), State.pick(grant, "ciphertext_type", "ciphertext"));
            }
            keys(c.state, g).add(new JSONObject().put("id", b.getString("key_id")).put("sender_user_id", c.me()).put("sender_device_id", sender.getString("device_id"))
                    .put("sender_signal_device_id", sender.getInt("signal_device_id")).put("sender_identity_key", sender.getString("identity_key")).put("grants", grants));
            return State.pick(b, "archive_version", "key_id", "request_hash").put("ok", true).put("membership_revision", g.getLong("revision")).put("authority_hash", head);
        });
        s.route("GET", GROUP + "/keys", c -> {
            JSONObject g = member(c);
            String device = own(c, c.query.getOrDefault("device_id", "")), key = c.query.get("key_id");
            JSONArray out = new JSONArray();
            for (JSONObject k : keys(c.state, g)) {
                JSONObject grant = k.getJSONObject("grants").optJSONObject(device);
                if (grant == null || key != null && !key.equals(k.getString("id"))) continue;
                out.put(State.pick(k, "id", "sender_user_id", "sender_device_id", "sender_signal_device_id", "sender_identity_key").put("grant_kind", "sender")
                        .put("grant_sender_user_id", k.get("sender_user_id")).put("grant_sender_device_id", k.get("sender_device_id"))
                        .put("grant_sender_signal_device_id", k.get("sender_signal_device_id")).put("ciphertext_type", grant.get("ciphertext_type")).put("ciphertext", grant.get("ciphertext")));
            }
            return new JSONObject().put("archive_version", 2).put("required_key_ids", new JSONArray()).put("membership_revision", g.getLong("revision")).put("keys", out);
        });
        s.route("POST", GROUP + "/messages", c -> {
            JSONObject g = signedMember(c), b = c.body;
            String clientId = b.getString("id");
            if (!clientId.matches("[A-Za-z0-9-]{1,128}")) throw new Server.Fail(400, "Неверный id сообщения");
            String id = c.me() + "-" + clientId;
            List<JSONObject> thread = c.state.messages(g.getString("id"));
            for (JSONObject m : thread) if (id.equals(m.getString("id"))) return new JSONObject().put("ok", true).put("id", id).put("created_at", m.get("created_at")).put("duplicate", true);
            JSONObject sender = c.state.devices.get(b.getString("sender_device_id"));
            if (sender == null || !c.me().equals(sender.optString("user_id")) || !sender.isNull("revoked_at")) throw new Server.Fail(409, "Устройство отправителя уже недоступно");
            if (b.getLong("membership_revision") != g.getLong("revision")) throw new Server.Fail(409, "Состав группы изменился");
            long now = c.state.now();
            thread.add(State.pick(b, "content_format", "group_authority").put("id", id).put("thread_id", g.getString("id")).put("user_id", c.me())
                    .put("user_name", c.state.accounts.get(c.me()).getString("name")).put("sender_device_id", sender.getString("device_id"))
                    .put("sender_signal_device_id", sender.getInt("signal_device_id")).put("kind", b.optString("kind", "text")).put("crypto_version", 4)
                    .put("created_at", now).put("envelopes", new JSONArray())
                    .put("group_payload", State.pick(b, "key_id", "archive_descriptor", "sender_ciphertext", "archive_ciphertext", "archive_signature")
                            .put("sender_identity_key", sender.getString("identity_key"))));
            s.publish(members(c.state, g), "chat", new JSONObject().put("thread_id", g.getString("id")).put("message_id", id));
            return new JSONObject().put("ok", true).put("id", id).put("created_at", now);
        });
        // The archive as the inviting device reads it for a new member: 8 messages a page, ids ascending.
        s.route("GET", GROUP + "/history-source", c -> {
            JSONObject g = signedMember(c);
            own(c, c.query.getOrDefault("device_id", ""));
            String base = c.query.getOrDefault("base_hash", ""), after = c.query.getOrDefault("after_id", "");
            if (!base.equals(last(chain(c.state, g)).getString("hash"))) throw new Server.Fail(409, "Состав группы изменился");
            if (c.query.containsKey("history_revision") && (c.number("history_revision", -1) != g.getLong("history_revision")
                    || c.number("membership_revision", -1) != g.getLong("revision"))) throw new Server.Fail(409, "История группы изменилась");
            TreeMap<String, JSONObject> archive = archive(c.state, g);
            JSONArray page = new JSONArray();
            String next = after;
            for (JSONObject m : archive.tailMap(after, false).values()) {
                if (page.length() == 8) break;
                page.put(envelope(m));
                next = m.getString("id");
            }
            return new JSONObject().put("group_id", g.getString("id")).put("base_hash", base).put("history_revision", g.getLong("history_revision"))
                    .put("membership_revision", g.getLong("revision")).put("message_count", archive.size()).put("after_id", after)
                    .put("next_after", next).put("has_more", !archive.tailMap(next, false).isEmpty()).put("messages", page);
        });
        s.route("POST", GROUP + "/history-prepare", c -> {
            JSONObject g = signedMember(c), b = c.body;
            own(c, b.getString("device_id"));
            JSONObject old = of(c.state).preparations.get(b.getString("id"));
            if (old != null) {
                if (!old.getString("publisher_device").equals(b.getString("device_id"))) throw new Server.Fail(409, "ID подготовки занят");
                return new JSONObject().put("ok", true).put("id", old.getString("id")).put("state", old.getString("state"));
            }
            JSONObject document = b.getJSONObject("manifest").getJSONObject("document");
            if (!g.getString("id").equals(document.getString("group_id"))) throw new Server.Fail(400, "Подготовка другой группы");
            JSONObject prep = State.pick(b, "id", "manifest", "invitation", "consent").put("group_id", g.getString("id"))
                    .put("publisher_device", b.getString("device_id")).put("pages", new JSONObject())
                    .put("state", document.getLong("page_count") == 0 ? "ready" : "preparing");
            of(c.state).preparations.put(prep.getString("id"), prep);
            return new JSONObject().put("ok", true).put("id", prep.getString("id")).put("state", prep.getString("state"));
        });
        s.route("POST", GROUP + "/history-page", c -> {
            JSONObject prep = preparation(c, c.body.getString("id"), c.body.getString("device_id"), true), page = c.body.getJSONObject("page");
            JSONObject document = prep.getJSONObject("manifest").getJSONObject("document");
            String hash = GroupWire.pageHash(page, document);
            JSONObject pages = prep.getJSONObject("pages");
            pages.put(String.valueOf(page.getLong("index")), page);
            if ("preparing".equals(prep.getString("state")) && pages.length() == document.getLong("page_count")) prep.put("state", "ready");
            return new JSONObject().put("ok", true).put("id", prep.getString("id")).put("index", page.getLong("index")).put("page_hash", hash);
        });
        s.route("GET", GROUP + "/history-prepare", c -> {
            JSONObject prep = preparation(c, c.query.getOrDefault("id", ""), c.query.getOrDefault("device_id", ""), false);
            return State.pick(prep, "id", "manifest", "state", "invitation", "consent");
        });
        s.route("GET", GROUP + "/history-page", c -> {
            JSONObject prep = preparation(c, c.query.getOrDefault("id", ""), c.query.getOrDefault("device_id", ""), false);
            JSONObject page = prep.getJSONObject("pages").optJSONObject(String.valueOf(c.number("index", -1)));
            if (page == null) throw new Server.Fail(404, "Страница истории не найдена");
            return new JSONObject().put("id", prep.getString("id")).put("page", page);
        });
        s.route("GET", GROUP + "/history-message", c -> {
            JSONObject prep = preparation(c, c.query.getOrDefault("id", ""), c.query.getOrDefault("device_id", ""), false);
            JSONObject m = archive(c.state, record(c.state, c.arg(1))).get(c.query.getOrDefault("message_id", ""));
            if (m == null) throw new Server.Fail(404, "Сообщение истории не найдено");
            return new JSONObject().put("id", prep.getString("id")).put("envelope", envelope(m));
        });
        s.route("POST", GROUP + "/history-ack", c -> {
            JSONObject prep = preparation(c, c.body.getString("id"), c.body.getString("device_id"), false);
            if (prep.getString("publisher_device").equals(c.body.getString("device_id"))) throw new Server.Fail(403, "Историю подтверждает получатель");
            if (prep.has("receipt")) return prep.getJSONObject("receipt");
            if (!"ready".equals(prep.getString("state")) && !"acknowledged".equals(prep.getString("state"))) throw new Server.Fail(409, "История ещё не готова");
            prep.put("ack", c.body.getString("signature")).put("state", "acknowledged");
            return new JSONObject().put("ok", true).put("id", prep.getString("id")).put("state", "acknowledged");
        });
        // The publisher's commit appends the invitation's document, with the consent and the acknowledged
        // history as its proof, and the new member joins.
        s.route("POST", GROUP + "/history-commit", c -> {
            JSONObject prep = preparation(c, c.body.getString("id"), c.body.getString("device_id"), true), g = record(c.state, c.arg(1));
            if (prep.has("receipt")) return prep.getJSONObject("receipt");
            if (!"acknowledged".equals(prep.getString("state"))) throw new Server.Fail(409, "Получатель ещё не подтвердил историю");
            JSONObject invitation = prep.getJSONObject("invitation"), document = invitation.getJSONObject("document");
            String target = invitation.getString("target_user_id");
            List<JSONObject> chain = chain(c.state, g);
            if (document.getLong("sequence") != chain.size() || !document.getString("previous").equals(last(chain).getString("hash")))
                throw new Server.Fail(409, "Состав группы уже изменился");
            JSONObject proof = new JSONObject().put("signature", invitation.getJSONObject("manager").getString("signature"))
                    .put("signer_roster_hash", invitation.getJSONObject("manager").getString("signer_roster_hash"))
                    .put("admissions", new JSONObject().put(target, prep.getJSONObject("consent")))
                    .put("history_admissions", new JSONObject().put(target, new JSONObject().put("manifest", prep.getJSONObject("manifest")).put("ack", prep.getString("ack"))));
            JSONObject entry = new JSONObject().put("document", document).put("proof", proof).put("hash", hash(document));
            chain.add(entry);
            join(s, c.state, g, target);
            prep.put("state", "committed").put("receipt", new JSONObject().put("ok", true).put("id", prep.getString("id")).put("state", "committed")
                    .put("authority_hash", entry.getString("hash")).put("membership_revision", g.getLong("revision")));
            return prep.getJSONObject("receipt");
        });
    }

    private static JSONObject record(State st, String id) {
        JSONObject g = of(st).groups.get(id);
        if (g == null || !st.threads.containsKey(id)) throw new Server.Fail(404, "Группа не найдена");
        return g;
    }

    private static List<String> members(State st, JSONObject g) { return st.members(st.threads.get(g.optString("id"))); }

    private static int protocol(State st, JSONObject g) { return st.threads.get(g.optString("id")).optInt("group_protocol"); }

    private static boolean manager(JSONObject g, String user) {
        String role = g.optJSONObject("roles").optString(user);
        return role.equals("owner") || role.equals("moderator");
    }

    private static List<String> managers(State st, JSONObject g) {
        List<String> out = new ArrayList<>();
        for (String user : members(st, g)) if (manager(g, user)) out.add(user);
        return out;
    }

    private static boolean blocked(State st, String user, JSONObject g) {
        return of(st).blocked.getOrDefault(user, new ArrayList<>()).contains(g.optString("id"));
    }

    /** The group of the path if the caller is in it, else 404. */
    private static JSONObject member(Server.Call c) {
        JSONObject g = record(c.state, c.arg(1));
        if (!members(c.state, g).contains(c.me())) throw new Server.Fail(404, "Группа не найдена");
        return g;
    }

    private static JSONObject signedMember(Server.Call c) {
        JSONObject g = member(c);
        if (protocol(c.state, g) != 3) throw new Server.Fail(409, "Группа без подписанного состава");
        return g;
    }

    /** The open group of the path when the caller manages it (owns it, with owner) at the revision the body names. */
    private static JSONObject managed(Server.Call c, boolean owner) throws Exception {
        JSONObject g = member(c);
        if (owner ? !"owner".equals(g.getJSONObject("roles").getString(c.me())) : !manager(g, c.me()))
            throw new Server.Fail(403, owner ? "Только для владельца группы" : "Только для владельца или помощника");
        if (!"open".equals(g.getString("status"))) throw new Server.Fail(409, "Группа закрыта");
        revision(c, g);
        return g;
    }

    private static void revision(Server.Call c, JSONObject g) throws Exception {
        if (c.body.has("membership_revision") && c.body.getLong("membership_revision") != g.getLong("revision"))
            throw new Server.Fail(409, "Состав группы уже изменился, обновите экран");
    }

    /** The body's user_id: another member of the group. */
    private static String other(Server.Call c, JSONObject g) throws Exception {
        String user = c.body.getString("user_id");
        if (user.equals(c.me()) || !members(c.state, g).contains(user)) throw new Server.Fail(404, "Участник не найден");
        if ("owner".equals(g.getJSONObject("roles").getString(user))) throw new Server.Fail(403, "Владельца нельзя изменить");
        return user;
    }

    private static void confirmed(Server.Call c, JSONObject g) throws Exception {
        if (!c.state.threads.get(g.getString("id")).getString("name").equals(c.body.optString("confirm_name")))
            throw new Server.Fail(400, "Название группы не совпадает");
    }

    private static JSONObject linked(Server.Call c) {
        String id = of(c.state).links.get(c.arg(1));
        if (id == null || !of(c.state).groups.containsKey(id)) throw new Server.Fail(404, "Ссылка недействительна или отозвана");
        return of(c.state).groups.get(id);
    }

    private static void invite(State st, JSONObject g, String user, long now) throws Exception {
        if (!st.accounts.containsKey(user)) throw new Server.Fail(404, "Пользователь не найден");
        if (!st.members(st.threads.get(g.getString("id"))).contains(user))
            g.getJSONObject("pending").put(user, new JSONObject().put("state", "invited").put("updated_at", now));
    }

    private static void join(Server s, State st, JSONObject g, String user) throws Exception {
        g.getJSONObject("pending").remove(user);
        JSONObject t = st.threads.get(g.getString("id"));
        if (!st.members(t).contains(user)) t.getJSONArray("members").put(user);
        g.getJSONObject("roles").put(user, "member");
        bump(s, st, g);
    }

    private static JSONObject part(Server s, State st, JSONObject g, String user) throws Exception {
        if (protocol(st, g) == 3) throw new Server.Fail(409, "Состав подписанной группы меняет только подписанный документ");
        JSONArray members = st.threads.get(g.getString("id")).getJSONArray("members");
        for (int i = 0; i < members.length(); i++) if (user.equals(members.getString(i))) { members.remove(i); break; }
        g.getJSONObject("roles").remove(user);
        if (user.equals(g.optString("transfer_to"))) g.remove("transfer_to");
        s.publish(List.of(user), "chat", new JSONObject().put("thread_id", g.getString("id")));
        return bump(s, st, g);
    }

    /** A membership change: the revision moves on and every member reloads. */
    private static JSONObject bump(Server s, State st, JSONObject g) throws Exception {
        g.put("revision", g.getLong("revision") + 1);
        s.publish(members(st, g), "chat", new JSONObject().put("thread_id", g.getString("id")));
        return new JSONObject().put("ok", true).put("membership_revision", g.getLong("revision"));
    }

    private static List<JSONObject> chain(State st, JSONObject g) { return of(st).chains.computeIfAbsent(g.optString("id"), k -> new ArrayList<>()); }

    private static List<JSONObject> keys(State st, JSONObject g) { return of(st).keys.computeIfAbsent(g.optString("id"), k -> new ArrayList<>()); }

    private static JSONObject last(List<JSONObject> chain) {
        if (chain.isEmpty()) throw new Server.Fail(409, "Состав группы ещё не опубликован");
        return chain.get(chain.size() - 1);
    }

    private static String hash(JSONObject document) {
        try { return GroupWire.authorityHash(document); }
        catch (Exception e) { throw new Server.Fail(400, "Неверный документ состава группы"); }
    }

    private static JSONObject accepted(JSONObject entry, boolean duplicate) throws Exception {
        return new JSONObject().put("ok", true).put("sequence", entry.getJSONObject("document").getLong("sequence"))
                .put("hash", entry.getString("hash")).put("duplicate", duplicate);
    }

    /** The caller's own active device, else 403. */
    private static String own(Server.Call c, String device) {
        JSONObject d = c.state.devices.get(device);
        if (d == null || !c.me().equals(d.optString("user_id")) || !d.isNull("revoked_at")) throw new Server.Fail(403, "Устройство не ваше");
        return device;
    }

    /** The group's archived (signed-format) messages by id. */
    private static TreeMap<String, JSONObject> archive(State st, JSONObject g) {
        TreeMap<String, JSONObject> out = new TreeMap<>();
        for (JSONObject m : st.messages(g.optString("id"))) if (m.optInt("crypto_version") == 4) out.put(m.optString("id"), m);
        return out;
    }

    private static JSONObject envelope(JSONObject m) throws Exception {
        JSONObject p = m.getJSONObject("group_payload");
        return new JSONObject().put("descriptor", p.get("archive_descriptor")).put("sender_ciphertext", p.get("sender_ciphertext"))
                .put("archive_ciphertext", p.get("archive_ciphertext")).put("archive_signature", p.get("archive_signature"));
    }

    /** A history preparation of the path's group, seen by its publishing device or (unless publisher only) its recipient's. */
    private static JSONObject preparation(Server.Call c, String id, String device, boolean publisher) throws Exception {
        JSONObject prep = of(c.state).preparations.get(id);
        own(c, device);
        if (prep == null || !c.arg(1).equals(prep.getString("group_id"))) throw new Server.Fail(404, "Подготовка истории не найдена");
        JSONObject recipient = prep.getJSONObject("manifest").getJSONObject("document").getJSONObject("recipient");
        boolean mine = prep.getString("publisher_device").equals(device), theirs = !publisher && recipient.getString("device_id").equals(device);
        if (!mine && !theirs) throw new Server.Fail(403, "Подготовка другого устройства");
        return prep;
    }
}
