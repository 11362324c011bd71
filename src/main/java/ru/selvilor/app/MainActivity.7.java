package ru.selvilor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends MayakActivity {
    private JSONObject state;
    private LinearLayout body;
    private final int ink = Design.INK;
    private final int muted = Design.MUTED;
    private final int red = Design.RED;
    private final int blue = Design.BLUE;
    private final int green = Design.BLUE;
    private final int amber = Design.AMBER;
    private String role = "", selected = "";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single-thread executor runs network calls one at a time, in submission order, off the main
     * thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private void staff() {
        boolean duty = Api.prefs(this).getBoolean("duty", false);
        JSONArray alarms = state.optJSONArray("alarms");
        // Responders get their own dashboard and return early. Both paths still end with
        // maybePromptIncident.
        if ("responder".equals(role)) {
            responderDashboard(alarms, duty);
            maybePromptIncident();
            return;
        }
        body.addView(Design.header(this, "admin".equals(role) ? "Оперативный центр" : "Вызовы", duty ? "Смена активна · realtime и E2EE онлайн" : "Вне смены · служебная связь доступна"));
        // The casts give each method reference a Runnable target type, because it sits in an
        // Object array.
        if ("admin".equals(role)) quickRow(body, new Object[][]{{"person", "Сотрудники и доступы", blue, (Runnable) this::users}, {"group", "Группы ГБР", blue, (Runnable) this::createGroup}, {"access", "Пригласить участника", blue, (Runnable) this::createUser}, {"settings", "Состояние системы", green, (Runnable) this::openSystemStatus}});
        body.addView(sectionTitle("ОБСТАНОВКА СЕЙЧАС"));
        body.addView(opsSummary(alarms));
        attentionPanel(alarms);
        int open = 0;
        // This count must use the same "not closed" test as the list below, so the header number
        // matches the rows shown.
        for (int i = 0; i < alarms.length(); i++) if (!"closed".equals(alarms.optJSONObject(i).optString("status"))) open++;
        body.addView(sectionTitle("ОПЕРАТИВНЫЕ ВЫЗОВЫ · " + open));
        if (open == 0) {
            LinearLayout quiet = card(); quiet.addView(text("Обстановка спокойная", 19, green, true)); quiet.addView(text("Маяк принимает новые тревоги, звонки и рацию в фоне.", 13, muted, false)); body.addView(quiet);
        }
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject a = alarms.optJSONObject(i);
            if ("closed".equals(a.optString("status"))) continue;
            String status = a.optString("status");
            // Any status other than "new" or "enroute" that is not closed gets the third colour.
            int color = "new".equals(status) ? red : "enroute".equals(status) ? amber : green;
            LinearLayout row = card(); row.setBackground(glass(color, 22));
            LinearLayout line = new LinearLayout(this); line.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = text(a.optString("client_name"), 19, ink, true); name.setOnClickListener(v -> openPersonById(a.optString("client_id")));
            line.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            line.addView(text(elapsed(a.optLong("created_at")), 12, color, true));
            row.addView(line);
            row.addView(text(label(status) + " · " + shortCoord(a), 12, muted, false));
            String warning = incidentWarning(a);
            if (!warning.isEmpty()) row.addView(text("⚠ " + warning, 13, red, true));
            String nearest = nearestGroup(a);
            if (!nearest.isEmpty()) row.addView(text(nearest, 12, green, true));
            if (a.optInt("cancel_requested") == 1) row.addView(text("⚠ Клиент просит отменить вызов", 13, red, true));
            a.optString("id");
            Button open2 = button("ОТКРЫТЬ ВЫЗОВ  →", color, () -> openHud(a));
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, dp(50)); actionParams.setMargins(0,dp(8),0,0); row.addView(open2, actionParams);
            body.addView(row);
        }
        int closedShown = 0;
        body.addView(sectionTitle("РАБОЧИЕ ИНСТРУМЕНТЫ"));
        quickRow(body, new Object[][]{{"map", "Карта команды", blue, (Runnable) this::openFleetMap}, {"radio", "Каналы рации", blue, (Runnable) this::openGeneralRadioPicker}, {"bell", "Остановить сирену", blue, (Runnable) () -> {silenceLocal(); toast("Сирена остановлена на этом устройстве");}}});
        body.addView(dutyPanel(duty));
        if (alarms.length() > 0) body.addView(sectionTitle("НЕДАВНО ЗАВЕРШЕНЫ"));
        // At most three closed alarms are listed, taken in array order.
        for (int i = 0; i < alarms.length() && closedShown < 3; i++) {
            JSONObject a = alarms.optJSONObject(i);
            if (!"closed".equals(a.optString("status"))) continue;
            closedShown++;
            // Tapping a closed alarm selects it and rebuilds the screen.
            body.addView(compactRow(a.optString("client_name"), time(a.optLong("updated_at")), () -> { selected = a.optString("id"); render(); }));
        }
        maybePromptIncident();
    }

    private String time(long ms) { return new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(new Date(ms)); }

    private String coordText(JSONObject a) {
        if (a.isNull("lat") || !a.has("lat")) return "Координаты пока не получены";
        // Age is in whole seconds and clamped at 0, so a location_at slightly in the future shows
        // "0 сек.". For example, 150 s is shown as "2 мин.".
        long age = Math.max(0, (System.currentTimeMillis() - a.optLong("location_at")) / 1000);
        return String.format(Locale.US, "%.5f, %.5f · ±%.0f м", a.optDouble("lat"), a.optDouble("lon"), a.optDouble("accuracy")) + "\nИзмерено " + (age < 60 ? age + " сек." : (age / 60) + " мин.") + " назад";
    }

    private String shortCoord(JSONObject a) {
        if (a == null || a.isNull("lat") || !a.has("lat")) return "координаты ожидаются";
        long age = Math.max(0, (System.currentTimeMillis() - a.optLong("location_at")) / 1000);
        return (age < 60 ? age + " сек." : (age / 60) + " мин.") + " назад";
    }

    // Great-circle distance in kilometres (haversine).
    private double km(double lat1, double lon1, double lat2, double lon2) {
        // 6371 is the Earth's mean radius in kilometres.
        double r=6371, a=Math.sin(Math.toRadians(lat2-lat1)/2), b=Math.sin(Math.toRadians(lon2-lon1)/2);
        double h=a*a+Math.cos(Math.toRadians(lat1))*Math.cos(Math.toRadians(lat2))*b*b;
        return r*2*Math.atan2(Math.sqrt(h),Math.sqrt(1-h));
    }

    private String groupName(String groupId) {
        JSONArray groups = state.optJSONArray("groups");
        // The name "ГБР" is returned when there are no groups or the id is not found.
        if (groups != null) for (int i=0;i<groups.length();i++){ JSONObject g=groups.optJSONObject(i); if(groupId.equals(g.optString("id"))) return g.optString("name"); }
        return "ГБР";
    }

    private String nearestGroup(JSONObject alarm) {
        if (alarm == null || alarm.isNull("lat") || state == null) return "";
        JSONArray users = state.optJSONArray("users");
        if (users == null) return "";
        // best starts at 1e9 km so any real distance replaces it. If bestGroup is still empty
        // afterwards, no user had a fresh position.
        long now = System.currentTimeMillis(); double best = 1e9; String bestGroup = "";
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            // Only users with a group_id count, because the hint names the nearest group and not
            // the person.
            if (u == null || u.optString("group_id").isEmpty() || u.isNull("lat") || u.isNull("lon")) continue;
            // Positions older than 10 minutes (600000 ms) are ignored. A user with no location_at
            // reads as 0 and is therefore always treated as stale.
            if (now - u.optLong("location_at") > 10 * 60 * 1000) continue;
            double d = km(alarm.optDouble("lat"), alarm.optDouble("lon"), u.optDouble("lat"), u.optDouble("lon"));
            if (d < best) { best = d; bestGroup = u.optString("group_id"); }
        }
        if (bestGroup.isEmpty()) return "";
        // Straight-line distance scaled by 1.22 for roads, travel time at 35 km/h.
        int minutes = Math.max(1, (int) Math.ceil(best * 1.22 / 35 * 60));
        // Distance and time both use the 1.22 road factor. For example, 10 km straight gives 12.2
        // km and ceil(12.2 / 35 * 60) = 21 min. A distance of zero would round to 0, so Math.max
        // raises it to 1 min.
        return "Ближайшая: " + groupName(bestGroup) + " · ≈ " + minutes + " мин · " + String.format(Locale.US, "%.1f км", best * 1.22);
    }

    private void openFleetMap() {
        if (state == null) return;
        Intent i = new Intent(this, MapActivity.class); i.putExtra("fleet_mode", true);
        // When a list is absent, "[]" is sent, so the map always receives a JSON array string.
        i.putExtra("users", state.optJSONArray("users") == null ? "[]" : state.optJSONArray("users").toString());
        i.putExtra("groups", state.optJSONArray("groups") == null ? "[]" : state.optJSONArray("groups").toString());
        startActivity(i);
    }

    private void openGeneralRadioPicker() {
        if (state == null) return;
        JSONObject me = state.optJSONObject("user"); JSONArray myRoles = me == null ? null : me.optJSONArray("roles");
        // A user who is a responder but neither admin nor dispatcher only sees groups and
        // colleagues from their own group_id.
        boolean responderOnly = me != null && contains(myRoles, "responder") && !contains(myRoles, "admin") && !contains(myRoles, "dispatcher");
        String myGroup = me == null ? "" : me.optString("group_id");
        JSONArray groups = state.optJSONArray("groups"); JSONArray users = state.optJSONArray("users");
        LinearLayout form = column(); form.setPadding(dp(8), 0, dp(8), 0);
        ArrayList<CheckBox> boxes = new ArrayList<>(); ArrayList<CheckBox> userBoxes = new ArrayList<>();
        form.addView(text("Группы ГБР", 15, ink, true));
        for (int i=0;groups!=null&&i<groups.length();i++) { JSONObject g=groups.optJSONObject(i); if(g==null||(responderOnly&&!myGroup.equals(g.optString("id")))) continue; CheckBox c=new CheckBox(this); c.setText(g.optString("name")); c.setTextColor(ink); c.setTag(g.optString("id")); form.addView(c); boxes.add(c); }
        form.addView(text("Отдельные сотрудники", 15, ink, true));
        for (int i=0;users!=null&&i<users.length();i++) {
            // Users without an "active" field count as active (default 1). The current user is
            // left out so they cannot call themselves.
            JSONObject u=users.optJSONObject(i); if(u==null||u.optInt("active",1)==0||u.optString("id").equals(me==null?"":me.optString("id"))) continue;
            JSONArray r=u.optJSONArray("roles"); boolean eligible=false; for(int j=0;r!=null&&j<r.length();j++) if("admin".equals(r.optString(j))||"dispatcher".equals(r.optString(j))||"responder".equals(r.optString(j))) eligible=true;
            if(!eligible||(responderOnly&&!myGroup.equals(u.optString("group_id")))) continue;
            // Only the first role is shown next to the name, even when the user has several.
            CheckBox c=new CheckBox(this); c.setText(u.optString("name") + " · " + label(r.optString(0))); c.setTextColor(ink); c.setTag(u.optString("id")); form.addView(c); userBoxes.add(c);
        }
        ScrollView scroll=new ScrollView(this); scroll.addView(form);
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Общий эфир").setMessage("Выберите одну или несколько ГБР или отдельных сотрудников. Им придёт входящий запрос на рацию.").setView(scroll).setPositiveButton("Вызвать",null).setNegativeButton("Отмена",null).create();
        // The positive button's listener is replaced after the dialog is shown so that an empty
        // selection keeps the dialog open. The button stays disabled while the request runs, so a
        // second tap cannot start another room. It is re-enabled only if the request fails.
        dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ JSONArray ids=new JSONArray(); JSONArray members=new JSONArray(); for(CheckBox b:boxes) if(b.isChecked()) ids.put(String.valueOf(b.getTag())); for(CheckBox b:userBoxes) if(b.isChecked()) members.put(String.valueOf(b.getTag())); if(ids.length()==0&&members.length()==0){toast("Выберите группу или сотрудника"); return;} Button ok=dialog.getButton(AlertDialog.BUTTON_POSITIVE); ok.setEnabled(false); io.execute(()->{ try{JSONObject room=Api.call(this,"POST","/radio-rooms",Api.obj("group_ids",ids,"member_ids",members)); main.post(()->{dialog.dismiss(); openRoomRadio(room.optString("id"));});}catch(Exception e){main.post(()->{ok.setEnabled(true); toast(e.getMessage());});}}); }));
        dialog.show();
    }

    /**
     * Any unknown result code maps to "Другое".
     */
    private String resultLabel(String code){ if("helped".equals(code))return "Помощь оказана"; if("false_alarm".equals(code))return "Ложная тревога"; if("client_cancelled".equals(code))return "Клиент отменил"; if("resolved".equals(code))return "Ситуация урегулирована"; if("police".equals(code))return "Передано полиции"; if("ambulance".equals(code))return "Передано скорой"; return "Другое"; }
    /**
     * An unknown event kind falls back to its body text, or to the kind itself when the body is
     * empty.
     */
    private String eventTitle(JSONObject e){ String kind=e.optString("kind"), body=e.optString("body"), name=e.optString("user_name"); if("created".equals(kind))return "Тревога создана"; if("ack".equals(kind))return "Тревога подтверждена"; if("assignment".equals(kind))return "Назначение ГБР"; if("status".equals(kind))return "Статус: "+label(body); if("member".equals(kind))return (name.isEmpty()?"Участник":name)+": "+label(body); if("cancel_requested".equals(kind))return "Клиент запросил отмену"; if("result".equals(kind))return "Результат: "+resultLabel(body); if("message".equals(kind))return "Сообщение команды"; if("voice".equals(kind))return "Голосовое сообщение"; return body.isEmpty()?kind:body; }
}
