package ru.selvilor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends MayakActivity {
    private final int ink = Design.INK;
    private final int muted = Design.MUTED;
    private final int red = Design.RED;
    private final int blue = Design.BLUE;
    private final int panel = Design.SURFACE;
    private final int line = Design.LINE;
    private final int green = Design.BLUE;
    private final int amber = Design.AMBER;

    private LinearLayout body;
    private JSONObject state;
    private String role = "";
    private String selected = "";

    private LinearLayout incidentTimeline(String alarmId) {
        LinearLayout box = column();
        ArrayList<JSONObject> incidentEvents = new ArrayList<>();
        JSONArray allEvents = state.optJSONArray("events");
        for (int j = 0; allEvents != null && j < allEvents.length(); j++) {
            JSONObject item = allEvents.optJSONObject(j);
            if (item == null || !alarmId.equals(item.optString("alarm_id"))) continue;
            String kind = item.optString("kind");
            // Chat messages and voice notes are left out of the timeline; showEvents still lists
            // them.
            if ("message".equals(kind) || "voice".equals(kind)) continue;
            incidentEvents.add(item);
        }
        // The sort is ascending by created_at, so the newest event ends up last. Events without
        // created_at sort as 0 and come first.
        Collections.sort(incidentEvents, (a, b) -> Long.compare(a.optLong("created_at"), b.optLong("created_at")));
        if (incidentEvents.isEmpty()) {
            box.addView(text("Событий пока нет", 13, muted, false));
            return box;
        }
        // Only the last 14 events are shown
        int first = Math.max(0, incidentEvents.size() - 14);
        for (int j = first; j < incidentEvents.size(); j++) {
            JSONObject item = incidentEvents.get(j);
            LinearLayout item_row = new LinearLayout(this);
            item_row.setGravity(Gravity.TOP);
            item_row.setPadding(dp(5), dp(5), dp(5), dp(5));
            // The final index is the newest event after the ascending sort, so only it gets the
            // filled green dot.
            TextView dot_view = text(j == incidentEvents.size() - 1 ? "●" : "○", 18,
                    j == incidentEvents.size() - 1 ? green : muted, true);
            dot_view.setGravity(Gravity.CENTER);
            item_row.addView(dot_view, new LinearLayout.LayoutParams(dp(28), dp(42)));
            LinearLayout texts = column();
            texts.addView(text(new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                            .format(new Date(item.optLong("created_at"))) + "  " + eventTitle(item),
                    13, ink, true));
            String actor = item.optString("user_name");
            if (!actor.isEmpty()) texts.addView(text(actor, 11, muted, false));
            item_row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
            box.addView(item_row);
        }
        return box;
    }

    /**
     * Returns the status of the first matching member row, or "" when the user has no row; callers
     * show "" as not confirmed.
     */
    private String memberStage(String alarmId, String userId) {
        JSONArray members = state.optJSONArray("members");
        for (int j = 0; members != null && j < members.length(); j++) {
            JSONObject item = members.optJSONObject(j);
            if (item != null && alarmId.equals(item.optString("alarm_id"))
                    && userId.equals(item.optString("user_id"))) return item.optString("status");
        }
        return "";
    }

    private LinearLayout assignedGroupsPanel(String alarmId) {
        LinearLayout box = column();
        JSONArray assignments = state.optJSONArray("assignments");
        JSONArray users = state.optJSONArray("users");
        long now = System.currentTimeMillis();
        int assigned = 0;
        for (int a = 0; assignments != null && a < assignments.length(); a++) {
            JSONObject assignment = assignments.optJSONObject(a);
            if (assignment == null || !alarmId.equals(assignment.optString("alarm_id"))) continue;
            assigned++;
            String groupId = assignment.optString("group_id");
            LinearLayout group_card = card();
            group_card.setBackground(glass(green, 18));
            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.addView(text(groupName(groupId), 17, ink, true), new LinearLayout.LayoutParams(0, -2, 1));
            header.addView(text("ГБР", 11, green, true));
            group_card.addView(header);
            int responders = 0;
            long groupLastSeen = 0;
            for (int u = 0; users != null && u < users.length(); u++) {
                JSONObject user = users.optJSONObject(u);
                if (user == null || !groupId.equals(user.optString("group_id")) || !hasRole(user, "responder")
                        || user.optInt("active", 1) == 0) continue;
                responders++;
                // Last contact takes the later of last_seen and location_at, but the online dot
                // below uses last_seen alone. A user can therefore show ○ next to a recent contact
                // time.
                long userLastSeen = Math.max(user.optLong("last_seen"), user.optLong("location_at"));
                groupLastSeen = Math.max(groupLastSeen, userLastSeen);
                String stage = memberStage(alarmId, user.optString("id"));
                // Online if seen within the last 90 seconds
                String live = now - user.optLong("last_seen") < 90_000 ? "●" : "○";
                TextView person = text(live + " " + user.optString("name") + " · "
                                + (stage.isEmpty() ? "не подтвердил" : label(stage)),
                        12, live.equals("●") ? green : muted, false);
                String userId = user.optString("id");
                person.setPadding(0, dp(5), 0, dp(5));
                person.setOnClickListener(v -> openPersonById(userId));
                group_card.addView(person);
            }
            if (responders == 0) {
                group_card.addView(text("В группе нет активных участников", 12, amber, false));
            }
            // This stays 0 when the group has no active responders or none has reported, and then
            // no contact line is shown.
            if (groupLastSeen > 0) {
                String prefix = "Последняя связь: ";
                // After more than 180000 ms (3 minutes) without contact the line turns red and
                // bold. For example, last seen 200 s ago gives 200000 > 180000, so it shows red.
                long silence = now - groupLastSeen;
                group_card.addView(text(prefix + elapsed(groupLastSeen), 11,
                        silence > 180_000 ? red : muted, silence > 180_000));
            }
            box.addView(group_card);
        }
        // This counts assignments, not responders, so an assigned group with nobody active still
        // suppresses this card.
        if (assigned == 0) {
            LinearLayout empty = card();
            empty.addView(text("ГБР ещё не назначена", 15, amber, true));
            empty.addView(text("Назначьте группу, чтобы участники получили задание и маршрут.", 12, muted, false));
            box.addView(empty);
        }
        return box;
    }

    private void detail() {
        JSONObject alarm = findAlarm(selected);
        // Clearing selected makes render show the list again.
        body.addView(compactRow("‹ Все вызовы", alarm == null ? "" : label(alarm.optString("status")), () -> {
            selected = "";
            render();
        }));
        // The selected alarm may be missing from state after a refresh. The back row added above
        // still lets the user return to the list.
        if (alarm == null) {
            body.addView(text("Вызов больше недоступен", 16, muted, false));
            return;
        }
        String id = alarm.optString("id");
        boolean closed = "closed".equals(alarm.optString("status"));
        boolean responder = "responder".equals(role);
        // Closed alarms use the line color as the accent, "new" alarms use red, and any other open
        // status uses green.
        int live_accent = closed ? line : "new".equals(alarm.optString("status")) ? red : green;
        LinearLayout hero = card();
        hero.setPadding(dp(17), dp(14), dp(17), dp(15));
        hero.setBackground(glass(live_accent, 22));
        LinearLayout hero_top = new LinearLayout(this);
        hero_top.setGravity(Gravity.CENTER_VERTICAL);
        hero_top.addView(text(closed ? "ЗАВЕРШЕНО" : "ТРЕВОГА · " + elapsed(alarm.optLong("created_at")), 12,
                closed ? muted : red, true), new LinearLayout.LayoutParams(0, -2, 1));
        hero_top.addView(text(label(alarm.optString("status")).toUpperCase(), 11, closed ? muted : amber, true));
        hero.addView(hero_top);
        TextView client = text(alarm.optString("client_name"), 25, ink, true);
        client.setOnClickListener(v -> openPersonById(alarm.optString("client_id")));
        hero.addView(client);
        hero.addView(text("Создано " + time(alarm.optLong("created_at")) + " · " + shortCoord(alarm),
                12, muted, false));
        LinearLayout coordinates_block = new LinearLayout(this);
        coordinates_block.setGravity(Gravity.CENTER_VERTICAL);
        coordinates_block.setPadding(dp(10), dp(9), dp(10), dp(9));
        coordinates_block.setBackground(glass(blue, 14));
        RoundIconView coordinate_icon = new RoundIconView(this);
        coordinate_icon.configure("map", blue, "Координаты");
        coordinates_block.addView(coordinate_icon, new LinearLayout.LayoutParams(dp(42), dp(42)));
        TextView details = text(coordText(alarm), 12, ink, true);
        LinearLayout.LayoutParams detailsLp = new LinearLayout.LayoutParams(0, -2, 1);
        detailsLp.setMargins(dp(8), 0, 0, 0);
        coordinates_block.addView(details, detailsLp);
        LinearLayout.LayoutParams coordinates_block_lp = new LinearLayout.LayoutParams(-1, -2);
        coordinates_block_lp.setMargins(0, dp(10), 0, dp(2));
        hero.addView(coordinates_block, coordinates_block_lp);
        String nearest = nearestGroup(alarm);
        if (!nearest.isEmpty()) hero.addView(text(nearest, 13, green, true));
        String warning = incidentWarning(alarm);
        if (!warning.isEmpty()) hero.addView(text("⚠ " + warning, 13, red, true));
        if (alarm.optInt("cancel_requested") == 1) {
            hero.addView(text("⚠ Клиент просит отменить вызов — уточните ситуацию", 14, red, true));
        }
        JSONObject result = alarm.optJSONObject("incident_result");
        if (closed && result != null) {
            hero.addView(text("Итог: " + resultLabel(result.optString("outcome")), 15, green, true));
        }
        body.addView(hero);
        // Responders follow their own member stage on the rail; other roles follow the alarm
        // status.
        String mine = responder ? myMemberStatus(id) : alarm.optString("status");
        body.addView(stageRail(mine, responder));
        if (!closed) body.addView(primaryIncidentAction(alarm));
        body.addView(sectionTitle("НАЗНАЧЕННЫЕ ГБР"));
        body.addView(assignedGroupsPanel(id));
        body.addView(sectionTitle("СВЯЗЬ И ДЕЙСТВИЯ"));
        ArrayList<Object[]> actions = new ArrayList<>();
        // Assigning a group is offered only to dispatchers and admins, and only while the alarm is
        // open.
        if (!closed && ("dispatcher".equals(role) || "admin".equals(role)))
            actions.add(new Object[]{"group", "ГБР", green, (Runnable) () -> assign(alarm)});
        if (!closed)
            actions.add(new Object[]{"chat", "Чат", blue, (Runnable) () ->
                    startActivity(new Intent(this, IncidentChatActivity.class).putExtra("alarm", id))});
        if (!closed)
            actions.add(new Object[]{"radio", "Рация", blue, (Runnable) () -> openRadio(id)});
        // The route needs a latitude, so alarms with a null lat get no route button.
        if (!alarm.isNull("lat"))
            actions.add(new Object[]{"route", "Маршрут", green, (Runnable) () -> map(alarm)});
        actions.add(new Object[]{"access", "Ещё", panel, (Runnable) () -> incidentInfoSheet(alarm)});
        quickRow(body, actions.toArray(new Object[0][]));
        body.addView(sectionTitle("ХРОНОЛОГИЯ"));
        LinearLayout timeline = card();
        timeline.addView(incidentTimeline(id));
        body.addView(timeline);
    }

    private void confirmClose(String alarmId) {
        String[] titles = {
                "Помощь оказана", "Ложная тревога", "Клиент отменил",
                "Ситуация урегулирована", "Передано полиции", "Передано скорой", "Другое"
        };
        // These server codes line up with titles by index. Both arrays must keep the same order
        // and length, or a chosen title posts a different outcome.
        String[] ids = {"helped", "false_alarm", "client_cancelled", "resolved", "police", "ambulance", "other"};
        LinearLayout box = column();
        box.setPadding(dp(10), 0, dp(10), 0);
        box.addView(text("Выберите итог вызова. Это попадёт в оперативную статистику.",
                13, muted, false));
        Spinner outcome = new Spinner(this);
        outcome.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, titles));
        box.addView(outcome, new LinearLayout.LayoutParams(-1, dp(54)));
        EditText note = input("Комментарий команды (необязательно)", false);
        note.setSingleLine(false);
        note.setMaxLines(4);
        box.addView(note, new LinearLayout.LayoutParams(-1, dp(92)));
        box.addView(text("Комментарий отправится в защищённый E2EE-журнал, сервер сохранит только тип результата.",
                11, green, false));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Завершить вызов")
                .setView(box)
                .setPositiveButton("Завершить", null)
                .setNegativeButton("Отмена", null)
                .create();
        // The positive button is rebound so the dialog stays open until the request finishes
        dialog.setOnShowListener(ignoredDialog -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            int index = outcome.getSelectedItemPosition();
            // getSelectedItemPosition can return -1 (AdapterView.INVALID_POSITION) when nothing is
            // selected. The clamp turns that into ids[0], "helped", and turns any index past the
            // end into "other".
            String value = ids[Math.max(0, Math.min(ids.length - 1, index))];
            String comment = note.getText().toString().trim();
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Disabling the button blocks a second submit while the requests run.
            positive.setEnabled(false);
            positive.setText("Завершаем…");
            task(() -> {
                // Only SecureTransport carries the comment; the server requests carry just the
                // outcome code. The order is message, then result, then status "closed", and the
                // status response is the task's result.
                if (!comment.isEmpty()) SecureTransport.sendAlarmMessage(this, alarmId, "Итог вызова: " + comment);
                Api.call(this, "POST", "/alarms/" + alarmId + "/result",
                        Api.obj("outcome", value));
                return Api.call(this, "POST", "/alarms/" + alarmId + "/status",
                        Api.obj("status", "closed"));
            }, ignoredResult -> {
                dialog.dismiss();
                toast("Вызов завершён · " + resultLabel(value));
                refresh(true);
            });
        }));
        dialog.show();
    }

    private void memberStatus(String alarmId) {
        String userId = state.optJSONObject("user").optString("id");
        JSONArray members = state.optJSONArray("members");
        String current = "";
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (!alarmId.equals(member.optString("alarm_id")) || !userId.equals(member.optString("user_id"))) continue;
            current = member.optString("status");
            break;
        }
        // Each call advances the stage by one step: "" to accepted, then enroute, then arrived,
        // then done. After done, or for any other status, next is empty and nothing is posted.
        String next = current.isEmpty() ? "accepted"
                : current.equals("accepted") ? "enroute"
                : current.equals("enroute") ? "arrived"
                : current.equals("arrived") ? "done" : "";
        if (next.isEmpty()) {
            toast("Ваш этап уже завершён");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Мой статус")
                .setMessage("Текущий: " + (current.isEmpty() ? "не отмечен" : label(current))
                        + "\nСледующий этап: " + label(next))
                .setPositiveButton(label(next), (dlg, button) -> {
            // Принять задание = звук отменяется
            if ("accepted".equals(next)) silenceAlarm(alarmId);
            post("/alarms/" + alarmId + "/member", Api.obj("status", next));
        })
                .setNegativeButton("Назад", null)
                .show();
    }

    private void showEvents(String alarmId, boolean short_mode) {
        body.addView(text(short_mode ? "Последние события" : "Ход вызова", 15, ink, true));
        JSONArray events = state.optJSONArray("events");
        int count = 0;
        // Short mode caps the list at 12 events and full mode at 16. Events are taken in array
        // order, not sorted, and voice and message events count toward the cap.
        int max = short_mode ? 12 : 16;
        for (int j = 0; j < events.length() && count < max; j++) {
            JSONObject event = events.optJSONObject(j);
            if (!event.optString("alarm_id").equals(alarmId)) continue;
            count++;
            String kind = event.optString("kind");
            String item = event.optString("body");
            // Status and member events store a code that label turns into display text.
            if (kind.equals("status") || kind.equals("member")) item = label(item);
            if (kind.equals("voice")) {
                // Тап — воспроизвести голосовое, долгий тап — переслать.
                String path = item;
                // For voice events the body field holds the recording path used by both play and
                // forward.
                LinearLayout v = compactRow("▶ Голосовое",
                        time(event.optLong("created_at")), () -> VoiceMessages.play(this, path));
                v.setOnLongClickListener(x -> {
                    forwardVoice(path);
                    return true;
                });
                body.addView(v);
            } else body.addView(compactRow(item,
                    time(event.optLong("created_at")) + (short_mode ? " · " + event.optString("user_name") : ""),
                    () -> {
                        // Only short-mode rows open the author; in full mode the tap does nothing.
                        if (short_mode) openPersonById(event.optString("user_id"));
                    }));
        }
    }
}
