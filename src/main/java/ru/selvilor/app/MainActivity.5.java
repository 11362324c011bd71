package ru.selvilor.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends MayakActivity {

  private JSONObject state;

  private final int ink = Design.INK;

  private final int muted = Design.MUTED;

  private final int red = Design.RED;

  private final int blue = Design.BLUE;

  private final int panel = Design.SURFACE;

  private final int line = Design.LINE;

  /**
   * green and violet both hold Design.BLUE, so in the stage rail a reached step and an active
   * dispatcher step get the same color as an active responder step.
   */
  private final int green = Design.BLUE;

  private final int violet = Design.BLUE;

  private String role = "";

  private String pendingRadioAlarm = "";

  private void openRadio(String alarmId) {
    openRadioTarget(alarmId, false);
  }

  private void openRadioTarget(String id, boolean room) {
    if (id == null || id.isEmpty()) return;
    String target = room ? ("room:" + id) : id;
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      // Keeps the target while the microphone prompt is open, with a "room:" prefix so a room can
      // be told apart from an alarm id; request code 9 tags this request.
      pendingRadioAlarm = target;
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9);
    } else {
      // Permission is already held, so any earlier pending target is dropped.
      pendingRadioAlarm = "";
      Intent i = new Intent(this, RadioActivity.class);
      // The extra key, not the id, tells RadioActivity which kind of target it is; the id goes in
      // without the "room:" prefix.
      i.putExtra(room ? "room" : "alarm", id);
      startActivity(i);
    }
  }

  private void openRoomRadio(String roomId) {
    openRadioTarget(roomId, true);
  }

  private void startWatch() {
    // With no background delivery needed, the watch service is not started and delivery is
    // reconciled instead.
    if (!BackgroundDelivery.required(this)) {
      BackgroundDelivery.reconcile(this);
      return;
    }
    // startForegroundService can throw, so the failure is shown as a toast rather than ending the
    // activity.
    try { startForegroundService(new Intent(this, WatchService.class)); } catch (Exception ex) { toast("Не удалось включить службу: " + ex.getMessage()); }
  }

  /**
   * Returns the current user's status in this alarm's member list, or "" when state is not loaded
   * or no row matches.
   */
  private String myMemberStatus(String alarmId) {
    if (state == null) return "";
    String myId = state.optJSONObject("user").optString("id");
    JSONArray members = state.optJSONArray("members");
    for (int i = 0; members != null && i < members.length(); i++) {
      JSONObject member = members.optJSONObject(i);
      if (alarmId.equals(member.optString("alarm_id")) && myId.equals(member.optString("user_id"))) return member.optString("status");
    }
    return "";
  }

  /**
   * Ranks follow the rail order. "done" (responder) and "closed" (dispatcher) are both the last
   * step. Empty or unknown status gives -1, meaning nothing is accepted yet.
   */
  private int stageRank(String status) {
    if ("accepted".equals(status)) return 0;
    if ("enroute".equals(status)) return 1;
    if ("arrived".equals(status)) return 2;
    if ("done".equals(status) || "closed".equals(status)) return 3;
    return -1;
  }

  private View stageRail(String status, boolean responder) {
    LinearLayout rail = new LinearLayout(this);
    rail.setOrientation(LinearLayout.HORIZONTAL);
    rail.setGravity(Gravity.CENTER);
    rail.setPadding(dp(2), dp(8), dp(2), dp(5));
    String[] ids = responder ? new String[]{"accepted", "enroute", "arrived", "done"}
        : new String[]{"accepted", "enroute", "arrived", "closed"};
    String[] icons = new String[]{"bell", "route", "map", "access"};
    // With current -1, step 0 is active, red and labelled "Принять". Steps before current are
    // reached. For example, "enroute" (rank 1) makes step 0 reached, step 1 active and steps 2–3
    // pending.
    int current = stageRank(status);
    for (int i = 0; i < ids.length; i++) {
      boolean reached = i < current;
      boolean active = i == current || (current < 0 && i == 0);
      int color;
      if (active) color = current < 0 ? red : (responder ? blue : violet);
      else if (reached) color = green;
      else color = Color.rgb(48, 79, 98);

      LinearLayout step = column();
      step.setGravity(Gravity.CENTER);
      RoundIconView icon = new RoundIconView(this);
      icon.configure(icons[i], color, label(ids[i]));
      step.addView(icon, new LinearLayout.LayoutParams(dp(54), dp(54)));

      TextView label = text(current < 0 && i == 0 ? "Принять" : label(ids[i]), 10, active || reached ? ink : muted, true);
      label.setGravity(Gravity.CENTER);
      label.setMaxLines(1);
      step.addView(label, new LinearLayout.LayoutParams(-1, dp(27)));

      View marker;
      LinearLayout.LayoutParams markerParams;
      if (active) {
        TextView current_marker = text("●", 8, color, true);
        current_marker.setGravity(Gravity.CENTER);
        marker = current_marker;
        markerParams = new LinearLayout.LayoutParams(-1, dp(12));
      } else {
        marker = new Space(this);
        markerParams = new LinearLayout.LayoutParams(-1, dp(12));
      }
      step.addView(marker, markerParams);
      // Weight 1 with zero width gives the four steps equal shares of the rail.
      LinearLayout.LayoutParams stepParams = new LinearLayout.LayoutParams(0, dp(94), 1);
      stepParams.setMargins(dp(2), 0, dp(2), 0);
      rail.addView(step, stepParams);
    }
    LinearLayout.LayoutParams railParams = new LinearLayout.LayoutParams(-1, dp(96));
    railParams.setMargins(0, dp(5), 0, dp(5));
    rail.setLayoutParams(railParams);
    return rail;
  }

  private String nextHint(String status, boolean responder) {
    if ("accepted".equals(status)) return responder
        ? "Подтвердите, что вы увидели вызов и берёте его в работу."
        : "Назначьте группу ГБР — вызов автоматически станет принятым.";
    if ("enroute".equals(status)) return responder
        ? "Нажмите только после фактического выезда к клиенту."
        : "Подтвердите, что назначенная группа начала движение.";
    if ("arrived".equals(status)) return responder
        ? "Отметьте прибытие только после фактического прибытия на адрес."
        : "Подтвердите прибытие группы на место.";
    if ("done".equals(status)) return "Отметьте выполнение задачи после завершения работы на месте.";
    if ("closed".equals(status)) return "Завершите вызов только после подтверждения, что помощь оказана.";
    return "Следуйте текущему этапу вызова.";
  }

  private String actionTitle(String status, boolean responder) {
    if ("accepted".equals(status)) return responder ? "ПРИНЯТЬ ВЫЗОВ" : "НАЗНАЧИТЬ ГБР И ПРИНЯТЬ";
    if ("enroute".equals(status)) return responder ? "Я ВЫЕХАЛ" : "ГБР ВЫЕХАЛА";
    if ("arrived".equals(status)) return responder ? "Я НА МЕСТЕ" : "ГБР НА МЕСТЕ";
    if ("done".equals(status)) return "РАБОТА ВЫПОЛНЕНА";
    if ("closed".equals(status)) return "ЗАВЕРШИТЬ ВЫЗОВ";
    return "ЭТАП ЗАВЕРШЁН";
  }

  private void transitionConfirm(String alarmId, String status, boolean responder) {
    String title = actionTitle(status, responder);
    String body = nextHint(status, responder)
        + (responder ? "\n\nСтатус увидит диспетчер и остальные участники." : "\n\nДействие попадёт в журнал вызова.");
    new AlertDialog.Builder(this).setTitle(title).setMessage(body)
        .setPositiveButton(responder ? "Подтвердить" : "Выполнить", (dialog, which) -> {
          // A responder accepting silences the alarm before posting its own member status. The
          // dispatcher's close path goes through confirmClose, and other dispatcher steps set the
          // alarm status.
          if (responder) {
            if ("accepted".equals(status)) silenceAlarm(alarmId);
            post("/alarms/" + alarmId + "/member", Api.obj("status", status));
          } else if ("closed".equals(status)) confirmClose(alarmId);
          else setAlarmStatus(alarmId, status);
        }).setNegativeButton("Отмена", null).show();
  }

  private LinearLayout primaryIncidentAction(JSONObject alarm) {
    LinearLayout wrap = column();
    wrap.setPadding(dp(14), dp(14), dp(14), dp(15));
    boolean responder = "responder".equals(role);
    // A responder moves through their own member status; everyone else moves through the alarm
    // status.
    String marker = responder ? myMemberStatus(alarm.optString("id")) : alarm.optString("status");
    String next = "";
    if (responder) {
      if (marker.isEmpty()) next = "accepted";
      else if ("accepted".equals(marker)) next = "enroute";
      else if ("enroute".equals(marker)) next = "arrived";
      else if ("arrived".equals(marker)) next = "done";
    } else if (!"new".equals(marker)) {
      if ("accepted".equals(marker)) next = "enroute";
      else if ("enroute".equals(marker)) next = "arrived";
      else if ("arrived".equals(marker)) next = "closed";
    } else {
      next = "accepted";
    }

    int accent = "accepted".equals(next) ? red : "enroute".equals(next) ? Color.rgb(0, 199, 245)
        : "arrived".equals(next) ? violet : "done".equals(next) ? green
        : "closed".equals(next) ? red : line;
    wrap.setBackground(glass(accent, 24));
    wrap.setElevation(dp(7));
    // Colored outline shadows need API 28; older devices keep the default shadow.
    if (Build.VERSION.SDK_INT >= 28) {
      wrap.setOutlineAmbientShadowColor(accent);
      wrap.setOutlineSpotShadowColor(accent);
    }
    TextView small = text(next.isEmpty() ? "ЭТАП ЗАВЕРШЁН" : "СЛЕДУЮЩЕЕ ДЕЙСТВИЕ", 10,
        next.isEmpty() ? muted : accent, true);
    small.setLetterSpacing(.18f);
    small.setGravity(Gravity.CENTER);
    wrap.addView(small);

    TextView title = text(next.isEmpty() ? "Ожидайте дальнейших указаний" : actionTitle(next, responder), 22, ink, true);
    title.setGravity(Gravity.CENTER);
    title.setPadding(0, dp(7), 0, dp(2));
    wrap.addView(title);

    TextView hint = text(next.isEmpty() ? "Ваш статус уже передан." : nextHint(next, responder), 12, muted, false);
    hint.setGravity(Gravity.CENTER);
    wrap.addView(hint);

    if (!next.isEmpty()) {
      final String nextStatus = next;
      Button done = button(actionTitle(next, responder) + "   ›", accent, () -> {
        // A dispatcher accepts by assigning a group and closes through confirmClose; every other
        // step first shows transitionConfirm.
        if (!responder && "accepted".equals(nextStatus)) assign(alarm);
        else if (!responder && "closed".equals(nextStatus)) confirmClose(alarm.optString("id"));
        else transitionConfirm(alarm.optString("id"), nextStatus, responder);
      });
      done.setTextSize(17);
      done.setLetterSpacing(.025f);
      done.setMinHeight(dp(78));
      LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(-1, dp(78));
      doneParams.setMargins(0, dp(12), 0, 0);
      done.setLayoutParams(doneParams);
      wrap.addView(done);
    }
    LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(-1, -2);
    wrapParams.setMargins(0, dp(8), 0, dp(9));
    wrap.setLayoutParams(wrapParams);
    return wrap;
  }

  private void communicationSheet(JSONObject alarm) {
    String id = alarm.optString("id");
    LinearLayout view = column();
    view.setPadding(dp(4), dp(4), dp(4), 0);
    view.addView(text("Связь по вызову", 20, ink, true));
    view.addView(text("Все каналы собраны здесь. Выберите нужный способ связи.", 13, muted, false));
    // Each row is {icon key, label, color, action}, in the order quickRow takes them.
    Object[][] actions = {
        {"phone", "Позвонить", green, (Runnable) () -> directCall(alarm.optString("client_id"), alarm.optString("client_name"))},
        {"chat", "Чат команды", blue, (Runnable) () -> startActivity(new Intent(this, IncidentChatActivity.class).putExtra("alarm", id))},
        {"radio", "Рация", violet, (Runnable) () -> openRadio(id)},
        {"mic", "Голосовое", panel, (Runnable) () -> VoiceMessages.record(this, id)}
    };
    quickRow(view, actions);
    new AlertDialog.Builder(this).setView(view).setNegativeButton("Закрыть", null).show();
  }

  private void incidentInfoSheet(JSONObject alarm) {
    String id = alarm.optString("id");
    // "admin" gets the same options as "dispatcher".
    boolean dispatcher = "dispatcher".equals(role) || "admin".equals(role);
    boolean closed = "closed".equals(alarm.optString("status"));
    String[] options = dispatcher && !closed ? new String[]{"Назначить / изменить ГБР", "Участники и статусы", "Журнал событий", "Завершить вызов"}
        : new String[]{"Участники и статусы", "Журнал событий"};
    new AlertDialog.Builder(this).setTitle("Дополнительно").setItems(options, (dialog, which) -> {
      // The `which` indices follow the order of the options arrays above, so both must change
      // together.
      if (dispatcher && !closed) {
        if (which == 0) assign(alarm); else if (which == 1) showParticipantsDialog(id);
        else if (which == 2) showEventsDialog(id); else confirmClose(id);
      } else {
        if (which == 0) showParticipantsDialog(id); else showEventsDialog(id);
      }
    }).setNegativeButton("Закрыть", null).show();
  }

}
