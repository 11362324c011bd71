package ru.selvilor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends MayakActivity {
    private LinearLayout body;
    private JSONObject state;
    private final int ink = Design.INK;
    private final int muted = Design.MUTED;
    private final int red = Design.RED;
    private final int blue = Design.BLUE;
    private final int green = Design.BLUE;
    private final int amber = Design.AMBER;
    private String role = "";
    private String selected = "";
    private String screen = "home";
    private String lastPromptAlarm = "";
    private final Handler main = new Handler(Looper.getMainLooper());

    private void showParticipantsDialog(String id) {
        JSONArray a = state.optJSONArray("members");
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        // labels and ids are filled in step, so the item index w picked in the dialog maps
        // straight to ids.get(w).
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject m = a.optJSONObject(i);
            if (id.equals(m.optString("alarm_id"))) {
                labels.add(m.optString("user_name") + " — " + label(m.optString("status")));
                ids.add(m.optString("user_id"));
            }
        }
        // With no members on this alarm, a plain message dialog replaces the empty item list.
        AlertDialog.Builder b = labels.isEmpty()
                ? new AlertDialog.Builder(this)
                .setTitle("Участники вызова")
                .setMessage("Пока нет подтверждений от участников.")
                .setPositiveButton("Понятно", null)
                : new AlertDialog.Builder(this).setTitle("Участники вызова")
                .setItems(labels.toArray(new String[0]),
                        (d, w) -> openPersonById(ids.get(w)))
                .setNegativeButton("Закрыть", null);
        b.show();
    }

    private void showEventsDialog(String alarmId) {
        JSONArray events = state.optJSONArray("events");
        StringBuilder b = new StringBuilder();
        int count = 0;
        // At most 18 matching events are listed, in the order the events array holds them.
        // Non-matching events do not count toward the cap.
        for (int i = 0; events != null && i < events.length() && count < 18; i++) {
            JSONObject e = events.optJSONObject(i);
            if (!alarmId.equals(e.optString("alarm_id"))) continue;
            count++;
            String body = e.optString("body");
            // Only "status" and "member" events carry a code that label() can turn into text.
            // Other kinds show their body as is.
            if ("status".equals(e.optString("kind")) || "member".equals(e.optString("kind")))
                body = label(body);
            b.append(time(e.optLong("created_at"))).append(" · ")
                    .append(e.optString("user_name")).append("\n")
                    .append(body).append("\n\n");
        }
        new AlertDialog.Builder(this).setTitle("Журнал вызова")
                .setMessage(b.length() == 0 ? "Событий пока нет." : b.toString().trim())
                .setPositiveButton("Закрыть", null).show();
    }

    private void maybePromptIncident() {
        // Prompts appear only on the home screen with no alarm open. They are skipped until the
        // first state has arrived.
        if (state == null || !"home".equals(screen) || !selected.isEmpty()) return;
        JSONArray alarms = state.optJSONArray("alarms");
        JSONObject active = null;
        // Dispatchers and admins are prompted for the first alarm still "new". Responders are
        // prompted for the first unclosed alarm they have no member status on. Other roles never
        // get a prompt.
        if ("dispatcher".equals(role) || "admin".equals(role)) {
            for (int i = 0; alarms != null && i < alarms.length(); i++) {
                JSONObject alarm = alarms.optJSONObject(i);
                if ("new".equals(alarm.optString("status"))) {
                    active = alarm;
                    break;
                }
            }
        } else if ("responder".equals(role)) {
            // First open alarm this responder has not yet answered
            for (int i = 0; alarms != null && i < alarms.length(); i++) {
                JSONObject alarm = alarms.optJSONObject(i);
                if (!"closed".equals(alarm.optString("status"))
                        && myMemberStatus(alarm.optString("id")).isEmpty()) {
                    active = alarm;
                    break;
                }
            }
        }
        // The id is recorded before the dialog is posted, so later calls for the same alarm stay
        // silent. The prompt comes back only when a different alarm comes first.
        if (active == null || active.optString("id").equals(lastPromptAlarm)) return;
        final JSONObject promptAlarm = active;
        lastPromptAlarm = promptAlarm.optString("id");
        // This runs 220 ms later on the main looper. By then state may have changed, so the
        // lambdas use the captured promptAlarm rather than re-reading state.
        main.postDelayed(() -> {
            if ("responder".equals(role)) {
                new AlertDialog.Builder(this)
                        .setTitle("Вам назначен вызов · " + promptAlarm.optString("client_name"))
                        .setMessage((promptAlarm.isNull("lat") ? "Координаты ещё поступают."
                                : coordText(promptAlarm)) + "\n\nОткройте карточку и подтвердите принятие.")
                        .setPositiveButton("Открыть вызов", (d, w) -> {
                            selected = promptAlarm.optString("id");
                            render();
                        })
                        .setNegativeButton("Позже", null)
                        .show();
            } else {
                openHud(promptAlarm);
            }
        }, 220);
    }

    private String elapsed(long millis) {
        // A timestamp in the future clamps to 0 rather than going negative. For example, 125 s
        // gives "2 мин 5 сек." and 3725 s gives "1 ч 2 мин".
        long sec = Math.max(0, (System.currentTimeMillis() - millis) / 1000);
        if (sec < 60) return sec + " сек.";
        if (sec < 3600) return sec / 60 + " мин " + (sec % 60) + " сек.";
        return sec / 3600 + " ч " + (sec % 3600 / 60) + " мин";
    }

    private LinearLayout statTile(String number, String title, int color) {
        LinearLayout tile = column();
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(dp(8), dp(12), dp(8), dp(12));
        tile.setMinimumHeight(dp(100));
        tile.setBackground(Design.surface(this, Design.SURFACE_2, 20));
        TextView value = text(number, 26, color, true);
        value.setGravity(Gravity.CENTER);
        value.setIncludeFontPadding(false);
        // The fixed heights keep tiles in a row aligned when a caption wraps to two lines.
        tile.addView(value, new LinearLayout.LayoutParams(-1, dp(42)));
        TextView caption = text(title, 10, muted, true);
        caption.setGravity(Gravity.CENTER);
        caption.setMaxLines(2);
        caption.setSingleLine(false);
        caption.setIncludeFontPadding(false);
        tile.addView(caption, new LinearLayout.LayoutParams(-1, dp(34)));
        return tile;
    }

    private LinearLayout opsSummary(JSONArray alarms) {
        int newCount = 0;
        int activeCount = 0;
        int enroute = 0;
        for (int i = 0; alarms != null && i < alarms.length(); i++) {
            JSONObject a = alarms.optJSONObject(i);
            if (a == null || "closed".equals(a.optString("status"))) continue;
            String status = a.optString("status");
            // Every unclosed alarm that is not "new" counts as in work. "enroute" alarms are
            // counted both here and in the en-route tile.
            if ("new".equals(status)) newCount++; else activeCount++;
            if ("enroute".equals(status)) enroute++;
        }
        // A set, so a group assigned to several open alarms is counted once.
        java.util.HashSet<String> busyGroups = new java.util.HashSet<>();
        JSONArray assignments = state.optJSONArray("assignments");
        for (int i = 0; assignments != null && i < assignments.length(); i++) {
            JSONObject assignment = assignments.optJSONObject(i);
            JSONObject alarm = findAlarm(assignment.optString("alarm_id"));
            if (alarm != null && !"closed".equals(alarm.optString("status"))) {
                busyGroups.add(assignment.optString("group_id"));
            }
        }
        JSONArray groups = state.optJSONArray("groups");
        // The result is clamped at 0, since busy group ids are not checked against the groups
        // list. For example, 5 groups with 2 busy gives 3 idle.
        int idleGroups = Math.max(0, (groups == null ? 0 : groups.length())
                - busyGroups.size());
        LinearLayout box = column();
        LinearLayout firstLine = new LinearLayout(this);
        LinearLayout secondLine = new LinearLayout(this);
        int tileHeight = dp(104);
        LinearLayout.LayoutParams firstLeft = new LinearLayout.LayoutParams(
                0, tileHeight, 1);
        firstLeft.setMargins(0, 0, dp(4), dp(4));
        LinearLayout.LayoutParams firstRight = new LinearLayout.LayoutParams(
                0, tileHeight, 1);
        firstRight.setMargins(dp(4), 0, 0, dp(4));
        firstLine.addView(statTile(String.valueOf(newCount), "НОВЫЕ",
                newCount > 0 ? red : green), firstLeft);
        firstLine.addView(statTile(String.valueOf(activeCount), "В РАБОТЕ",
                blue), firstRight);
        LinearLayout.LayoutParams secondLeft = new LinearLayout.LayoutParams(
                0, tileHeight, 1);
        secondLeft.setMargins(0, dp(4), dp(4), 0);
        LinearLayout.LayoutParams secondRight = new LinearLayout.LayoutParams(
                0, tileHeight, 1);
        secondRight.setMargins(dp(4), dp(4), 0, 0);
        secondLine.addView(statTile(String.valueOf(enroute), "ГБР В ПУТИ",
                amber), secondLeft);
        secondLine.addView(statTile(String.valueOf(idleGroups),
                "СВОБОДНО ГБР", green), secondRight);
        box.addView(firstLine);
        box.addView(secondLine);
        return box;
    }

    private boolean hasRole(JSONObject user, String target) {
        // A null user or a user without "roles" has no role.
        JSONArray roles = user == null ? null : user.optJSONArray("roles");
        for (int i = 0; roles != null && i < roles.length(); i++) {
            if (target.equals(roles.optString(i))) return true;
        }
        return false;
    }

    private java.util.HashSet<String> activeGroupIds(JSONArray alarms) {
        java.util.HashSet<String> groups = new java.util.HashSet<>();
        // Ids of unclosed alarms are collected first, so each assignment is matched with a set
        // lookup.
        java.util.HashSet<String> activeIds = new java.util.HashSet<>();
        for (int i = 0; alarms != null && i < alarms.length(); i++) {
            JSONObject alarm = alarms.optJSONObject(i);
            if (alarm != null && !"closed".equals(alarm.optString("status"))) {
                activeIds.add(alarm.optString("id"));
            }
        }
        JSONArray assignments = state.optJSONArray("assignments");
        for (int i = 0; assignments != null && i < assignments.length(); i++) {
            JSONObject assignment = assignments.optJSONObject(i);
            if (assignment != null && activeIds.contains(assignment.optString("alarm_id"))) {
                groups.add(assignment.optString("group_id"));
            }
        }
        return groups;
    }

    private String incidentWarning(JSONObject alarm) {
        // An empty string means no warning. Only the first matching rule is reported: unaccepted
        // for over 30 s, then accepted but not en route for over 60 s since the last update, then
        // coordinates older than 3 min.
        if (alarm == null || "closed".equals(alarm.optString("status"))) return "";
        String status = alarm.optString("status");
        long now = System.currentTimeMillis();
        long createdAt = alarm.optLong("created_at");
        long updatedAt = alarm.optLong("updated_at");
        if ("new".equals(status) && now - createdAt > 30 * 1000L) {
            return "Не принят уже " + elapsed(createdAt);
        }
        if ("accepted".equals(status) && now - updatedAt > 60 * 1000L) {
            return "ГБР ещё не подтвердила выезд · " + elapsed(updatedAt);
        }
        // A location_at of 0 means no fix time is known, so no staleness warning is given.
        if (!alarm.isNull("lat") && alarm.optLong("location_at") > 0
                && now - alarm.optLong("location_at") > 3 * 60 * 1000L) {
            return "Координаты клиента устарели · "
                    + elapsed(alarm.optLong("location_at"));
        }
        return "";
    }

    private void attentionPanel(JSONArray alarms) {
        ArrayList<String> items = new ArrayList<>();
        // Alarm warnings are added before connection warnings. With the 5-line limit below, they
        // win over lost-connection entries.
        for (int i = 0; alarms != null && i < alarms.length(); i++) {
            JSONObject alarm = alarms.optJSONObject(i);
            String warning = incidentWarning(alarm);
            if (!warning.isEmpty()) {
                items.add(alarm.optString("client_name") + " — " + warning);
            }
        }
        // Responders are checked only when their group is assigned to an unclosed alarm. Idle
        // crews going quiet raise nothing.
        java.util.HashSet<String> activeGroups = activeGroupIds(alarms);
        JSONArray users = state.optJSONArray("users");
        long now = System.currentTimeMillis();
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user == null || !hasRole(user, "responder")
                    || !activeGroups.contains(user.optString("group_id"))) {
                continue;
            }
            long lastSeen = user.optLong("last_seen");
            // A last_seen of 0 is treated as never reported and is skipped, not flagged.
            if (lastSeen > 0 && now - lastSeen > 3 * 60 * 1000L) {
                items.add(groupName(user.optString("group_id")) + " · "
                        + user.optString("name") + " нет связи "
                        + elapsed(lastSeen));
            }
        }
        // With nothing to report, neither the section title nor the panel is added.
        if (items.isEmpty()) return;

        body.addView(sectionTitle("ТРЕБУЕТ ВНИМАНИЯ"));
        LinearLayout panel = card();
        panel.setBackground(glass(red, 20));
        panel.addView(
                text("⚠ Контроль диспетчера", 16, red, true));
        for (int i = 0; i < items.size() && i < 5; i++) {
            panel.addView(text("• " + items.get(i), 13, ink, false));
        }
        body.addView(panel);
    }

    private void responderDashboard(JSONArray alarms, boolean shift) {
        body.addView(Design.header(this, "Моё задание",
                shift ? "Смена активна · связь и геопозиция работают"
                        : "Вне смены · связь остаётся доступна"));
        JSONObject active = null;
        // The first unclosed alarm in array order becomes the main task. The rest are listed under
        // "ЕЩЁ НАЗНАЧЕНИЯ".
        for (int i = 0; alarms != null && i < alarms.length(); i++) {
            JSONObject a = alarms.optJSONObject(i);
            if (a != null && !"closed".equals(a.optString("status"))) {
                active = a;
                break;
            }
        }
        if (active == null) {
            LinearLayout idle = card();
            idle.addView(text("Нет активных заданий", 20, green, true));
            idle.addView(text(
                    "Когда диспетчер назначит вашу ГБР, вызов появится здесь автоматически.",
                    13, muted, false));
            body.addView(idle);
            body.addView(dutyPanel(shift));
            return;
        }

        String alarmId = active.optString("id");
        String status = myMemberStatus(alarmId);
        // The responder's own stage advances from none to accepted, enroute, arrived, then done.
        // After "done", or on an unknown status, no button is shown.
        String transition = status.isEmpty() ? "accepted"
                : "accepted".equals(status) ? "enroute"
                : "enroute".equals(status) ? "arrived"
                : "arrived".equals(status) ? "done" : "";
        // A final copy for the click lambdas, since active is reassigned in the loop and cannot be
        // captured.
        JSONObject alarm = active;

        LinearLayout card = card();
        card.setBackground(glass("new".equals(active.optString("status"))
                ? red : green, 24));
        TextView eyebrow = text("АКТИВНЫЙ ВЫЗОВ · "
                + elapsed(active.optLong("created_at")), 12, red, true);
        eyebrow.setLetterSpacing(0.08f);
        card.addView(eyebrow);
        TextView client = text(active.optString("client_name"), 25,
                ink, true);
        client.setOnClickListener(v ->
                openPersonById(alarm.optString("client_id")));
        card.addView(client);
        card.addView(text(label(active.optString("status")) + " · "
                + shortCoord(active), 13, muted, false));
        card.addView(text(coordText(active), 12, muted, false));
        String nearest = nearestGroup(active);
        if (!nearest.isEmpty()) card.addView(text(nearest, 12, green, true));
        if (!transition.isEmpty()) {
            Button confirm = button(actionTitle(transition, true),
                    transition.equals("accepted") ? red : green,
                    () -> transitionConfirm(alarmId, transition, true));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, dp(58));
            cp.setMargins(0, dp(12), 0, dp(4));
            card.addView(confirm, cp);
        } else {
            card.addView(text("✓ Ваш этап по этому вызову завершён", 14,
                    green, true));
        }
        body.addView(card);

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        actions.addView(roundAction("route", "Маршрут", green,
                () -> map(alarm)), new LinearLayout.LayoutParams(
                        0, dp(108), 1));
        actions.addView(roundAction("radio", "Рация", blue,
                () -> openRadio(alarmId)), new LinearLayout.LayoutParams(
                        0, dp(108), 1));
        actions.addView(roundAction("chat", "Чат", blue, () ->
                startActivity(new android.content.Intent(this,
                        IncidentChatActivity.class)
                        .putExtra("alarm", alarmId))), new LinearLayout.LayoutParams(
                        0, dp(108), 1));
        actions.addView(roundAction("phone", "Позвонить", green,
                () -> directCall(alarm.optString("client_id"),
                        alarm.optString("client_name"))), new LinearLayout.LayoutParams(
                        0, dp(108), 1));
        body.addView(actions);

        body.addView(sectionTitle("ХОД ЗАДАНИЯ"));
        // The rail shows the responder's own stage once set. Before the first answer it falls back
        // to the alarm's status.
        body.addView(stageRail(status.isEmpty() ? active.optString("status")
                : status, true));

        // This counts unclosed alarms other than the main one. The section is added only when this
        // is above 0.
        int other = 0;
        for (int i = 0; alarms != null && i < alarms.length(); i++) {
            JSONObject a = alarms.optJSONObject(i);
            if (a == null || alarmId.equals(a.optString("id"))) continue;
            if (!"closed".equals(a.optString("status"))) other++;
        }
        if (other > 0) {
            body.addView(sectionTitle("ЕЩЁ НАЗНАЧЕНИЯ · " + other));
            for (int i = 0; alarms != null && i < alarms.length(); i++) {
                JSONObject a = alarms.optJSONObject(i);
                if (a == null || alarmId.equals(a.optString("id"))
                        || "closed".equals(a.optString("status"))) continue;
                String id = a.optString("id");
                body.addView(compactRow(a.optString("client_name"),
                        label(a.optString("status")) + " · "
                                + elapsed(a.optLong("created_at")), () -> {
                                    selected = id;
                                    render();
                                }));
            }
        }
        body.addView(dutyPanel(shift));
    }

    private void openSystemStatus() {
        startActivity(new Intent(this, SystemStatusActivity.class));
    }
}
