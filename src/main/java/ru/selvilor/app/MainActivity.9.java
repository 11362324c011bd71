package ru.selvilor.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends MayakActivity {
  private final int ink = Design.INK, red = Design.RED;
  private final Handler main = new Handler(Looper.getMainLooper()); private final ExecutorService io = Executors.newSingleThreadExecutor();
  private JSONObject state; private String screen = "home", selected = "";

  private interface Work { JSONObject run() throws Exception; }
  private interface Done { void run(JSONObject value); }

  private void forwardVoice(String messageId) {
    JSONArray alarms = state.optJSONArray("alarms"); ArrayList<String> ids = new ArrayList<>(), names = new ArrayList<>();
    // Closed alarms are skipped. ids and names grow together, so the index the user picks in the
    // list is also the index of the alarm id.
    for (int i = 0; i < alarms.length(); i++) { JSONObject a = alarms.optJSONObject(i); if (a.optString("status").equals("closed")) continue; ids.add(a.optString("id")); names.add(a.optString("client_name") + " · " + time(a.optLong("created_at"))); }
    if (ids.isEmpty()) { toast("Нет активного вызова для пересылки"); return; }
    // w is the picked row, which is also the position in ids because both lists were filled in the
    // same loop.
    new AlertDialog.Builder(this).setTitle("Переслать E2EE").setMessage("Запись будет расшифрована только на этом устройстве и заново зашифрована для выбранного вызова.").setItems(names.toArray(new String[0]), (d,w)-> task(() -> SecureTransport.forwardAlarmVoice(this, messageId, ids.get(w)), value-> { toast("🔒 Голосовое переслано E2EE"); refresh(true); })).show();
  }

  private void message(String id) {
    EditText input = input("Сообщение всем назначенным группам", false); input.setSingleLine(false); input.setMaxLines(5);
    // The positive button gets a null listener here and its real handler in the show listener, so
    // a tap no longer closes the dialog by itself. An empty or failed message keeps the dialog
    // open with the typed text.
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("🔒 Защищённая связь").setMessage("Текст шифруется на этом устройстве и недоступен серверу.").setView(input).setPositiveButton("Отправить", null).setNegativeButton("Назад", null).create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      String content = input.getText().toString().trim(); if (content.isEmpty()) { input.setError("Введите сообщение"); return; }
      // Disabling Send blocks a second tap from sending the message twice while encryption and
      // upload run. The failure path turns the button back on and restores its label.
      Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE); send.setEnabled(false); send.setText("Шифруем…");
      // io is a single-thread executor, so requests run one at a time in submission order. Every
      // view change is posted back to the main looper.
      io.execute(() -> { try { SecureTransport.sendAlarmMessage(this, id, content); main.post(() -> { dialog.dismiss(); toast("🔒 Сообщение отправлено E2EE"); refresh(true); }); } catch (Exception e) { main.post(() -> { send.setEnabled(true); send.setText("Отправить"); input.setError(e.getMessage()); }); } });
    }));
    dialog.show();
  }

  private void assign(JSONObject alarm) {
    // With no state loaded or no groups, only an explanation is shown and the map is never opened
    // in assign mode.
    JSONArray groups = state == null ? null : state.optJSONArray("groups");
    if (groups == null || groups.length() == 0) {
      new AlertDialog.Builder(this)
        .setTitle("Группы ГБР не созданы")
        .setMessage("Сначала создайте хотя бы одну группу ГБР, затем назначьте её на вызов.")
        .setPositiveButton("Понятно", null)
        .show();
      return;
    }
    Intent i = new Intent(this, MapActivity.class);
    i.putExtra("alarm", alarm.toString());
    i.putExtra("users", state.optJSONArray("users").toString());
    i.putExtra("assign_mode", true);
    startActivity(i);
  }

  private void createGroup() {
    JSONArray groups = state.optJSONArray("groups");
    ArrayList<String> items = new ArrayList<>();
    items.add("+ Новая группа");
    // Row 0 is always "+ Новая группа", so every group sits one row below its index in the array.
    for (int i = 0; groups != null && i < groups.length(); i++) items.add(groups.optJSONObject(i).optString("name"));
    new AlertDialog.Builder(this).setTitle("Группы").setItems(items.toArray(new String[0]), (d,w)->{
      // w-1 maps the tapped row back to the group's index. For example, tapping row 2 opens
      // groups[1].
      if (w == 0) newGroupDialog(); else editGroupDialog(groups.optJSONObject(w-1));
    }).setNegativeButton("Закрыть", null).show();
  }

  private void newGroupDialog() {
    EditText group = input("Например: Группа Север", false);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Новая группа").setMessage("Окно останется открытым, пока группа не будет сохранена.").setView(group).setPositiveButton("Создать", null).setNegativeButton("Назад", null).create();
    // setCancelable(false) also blocks the back button. The dialog closes only through "Назад" or
    // after a successful save.
    dialog.setCancelable(false); dialog.setCanceledOnTouchOutside(false);
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      String name = group.getText().toString().trim(); if (name.isEmpty()) { group.setError("Введите название"); return; }
      Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE); save.setEnabled(false);
      io.execute(() -> { try { Api.call(this,"POST","/admin/groups",Api.obj("name",name)); main.post(() -> { dialog.dismiss(); toast("Группа создана"); refresh(true); }); } catch (Exception e) { main.post(() -> { save.setEnabled(true); group.setError(e.getMessage()); }); } });
    }));
    dialog.show();
  }

  private void editGroupDialog(JSONObject group) {
    EditText name = input("Название группы", false); name.setText(group.optString("name"));
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Изменить группу").setView(name).setPositiveButton("Сохранить", null).setNeutralButton("Удалить", null).setNegativeButton("Назад", null).create();
    dialog.setCancelable(false); dialog.setCanceledOnTouchOutside(false);
    dialog.setOnShowListener(d -> {
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
        String value = name.getText().toString().trim(); if (value.isEmpty()) { name.setError("Введите название"); return; }
        Button update = dialog.getButton(AlertDialog.BUTTON_POSITIVE); update.setEnabled(false);
        // Rename and delete post to the same group path. A body holding only "name" renames the
        // group.
        io.execute(()->{ try{Api.call(this,"POST","/admin/groups/"+group.optString("id"),Api.obj("name",value));main.post(()->{dialog.dismiss();toast("Группа обновлена");refresh(true);});}catch(Exception e){main.post(()->{update.setEnabled(true);name.setError(e.getMessage());});} });
      });
      Button delete = dialog.getButton(AlertDialog.BUTTON_NEUTRAL); delete.setTextColor(red);
      // Delete uses the same path with {"delete": true}. The edit dialog closes only after the
      // server accepts. On failure it stays open and the error is shown as a toast, since there is
      // no input field to attach it to.
      delete.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Удалить группу?").setMessage(group.optString("name")).setPositiveButton("Удалить", (x,y)->io.execute(()->{ try{Api.call(this,"POST","/admin/groups/"+group.optString("id"),Api.obj("delete",true));main.post(()->{dialog.dismiss();toast("Группа удалена");refresh(true);});}catch(Exception e){main.post(()->Toast.makeText(MainActivity.this,e.getMessage(),Toast.LENGTH_LONG).show());} })).setNegativeButton("Отмена", null).show());
    });
    dialog.show();
  }

  private void createUser() {
    startActivity(new Intent(this, InvitePeopleActivity.class));
  }

  private String accessText(JSONObject result) {
    return InviteText.format(result.optString("url"), result.optString("name", ""));
  }

  private void showInviteResult(JSONObject result) {
    String text = accessText(result);
    TextView message = text(text, 16, ink, false);
    message.setTextIsSelectable(true);
    message.setPadding(dp(20), dp(15), dp(20), dp(15));
    new AlertDialog.Builder(this).setTitle("Доступ готов").setView(message)
      .setMessage("Приглашение действует 48 часов. Сначала установите приложение, затем нажмите вторую ссылку — вход выполнится автоматически.")
      .setPositiveButton("Копировать", (d,w)->{ ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Доступ в Маяк", text)); toast("Скопировано"); })
      .setNeutralButton("Поделиться", (d,w)->{ Intent share=new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,text); startActivity(Intent.createChooser(share,"Отправить доступ")); })
      .setNegativeButton("Закрыть", null).show();
  }

  private void inviteUser(String userId) {
    task(() -> Api.call(this,"POST","/admin/invitations",Api.obj("user_id",userId)), result -> {
      String text = InviteText.format(result.optString("url"), result.optString("name", ""));
      TextView message = text(text, 16, ink, false); message.setTextIsSelectable(true); message.setPadding(dp(20), dp(15), dp(20), dp(15));
      new AlertDialog.Builder(this).setTitle("Приглашение готово").setView(message)
        .setMessage("Отправьте ссылку лично участнику. Срок — 48 часов; войти можно один раз.")
        .setPositiveButton("Копировать", (d,w)->{ ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Приглашение в Маяк", text)); toast("Скопировано"); })
        .setNeutralButton("Поделиться", (d,w)->{ Intent share=new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,text); startActivity(Intent.createChooser(share,"Отправить приглашение")); })
        .setNegativeButton("Закрыть", null).show();
      // refresh runs right after the dialog is shown, so the list updates behind the dialog
      // without closing it.
      refresh(true);
    });
  }

  private void users() {
    startActivity(new Intent(this, PeopleActivity.class));
  }

  private void openHud(JSONObject a) {
    if (a == null) return;
    // SINGLE_TOP with REORDER_TO_FRONT brings an existing HUD to the front instead of stacking a
    // second copy.
    startActivity(new Intent(this, HudActivity.class).putExtra("alarm", a.optString("id")).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
  }

  private void map(JSONObject a) {
    Intent i = new Intent(this, MapActivity.class); i.putExtra("alarm", a.toString()); i.putExtra("users", state.optJSONArray("users").toString()); startActivity(i);
  }

  private void messages() {
    startActivity(new Intent(this, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
  }

  private void openDirectChat(String userId, String userName) {
    if (userId == null || userId.isEmpty()) return;
    startActivity(new Intent(this, ChatActivity.class).putExtra("user_id", userId).putExtra("user_name", userName));
  }

  private void directCall(String userId, String userName) {
    if (userId == null || userId.isEmpty()) return;
    // The server creates the call first. The call screen opens only with the id it returns.
    task(() -> Api.call(this, "POST", "/calls", Api.obj("callee_id", userId)), result ->
      openCall(result.optString("id"), userName));
  }

  /**
   * Picks the first directory entry that has a dispatcher or admin role, so directory order
   * decides who is called. If no entry has either role, a toast is shown.
   */
  private void callDispatcher() {
    if (state == null) { toast("Связь ещё загружается"); return; }
    JSONArray users = state.optJSONArray("directory");
    if (users != null) for (int i = 0; i < users.length(); i++) {
      JSONObject user = users.optJSONObject(i); JSONArray roles = user.optJSONArray("roles");
      for (int j = 0; roles != null && j < roles.length(); j++) if ("dispatcher".equals(roles.optString(j)) || "admin".equals(roles.optString(j))) {
        directCall(user.optString("id"), user.optString("name")); return;
      }
    }
    toast("Диспетчер сейчас недоступен");
  }

  private void settings() {
    startActivity(new Intent(this, SettingsActivity.class));
  }

  private void profile() {
    startActivity(new Intent(this, ProfileActivity.class));
  }

  private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
  /**
   * Back first clears a selection, then leaves settings for home, and only then falls through to
   * the default back behaviour. render() runs only in the first two cases.
   */
  @Override public void onBackPressed() { if (!selected.isEmpty()) selected = ""; else if (!screen.equals("settings")) { super.onBackPressed(); return; } else screen = "home"; render(); }

  /**
   * Always false, so every caller is told location sharing is unavailable.
   */
  private boolean canShareLocation() { return false; }

  private void maybeOpenGeneralRadio() {}

  private void widgetIntent(Intent intent) {}
}
