package ru.selvilor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends MayakActivity {
    private final int ink = Design.INK;
    private final int muted = Design.MUTED;
    private final int red = Design.RED;
    private final int blue = Design.BLUE;
    private final int green = Design.BLUE;
    private LinearLayout root;
    private LinearLayout toolbar;
    private LinearLayout body;
    private TextView connection;
    private Button roleButton;
    private ScrollView mainScroll;
    private JSONObject state;
    private String role = "";
    private String selected = "";
    private String screen = "home";
    private String fingerprint = "";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so network calls and decryption run one at a time, in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private void shell() {
        screen = "home"; base();
        LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(0,dp(2),0,dp(2));
        ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.griffin_icon_link); logo.setScaleType(ImageView.ScaleType.CENTER_CROP); logo.setBackground(Design.surface(this,0xff0b2b19,18)); logo.setClipToOutline(true); logo.setContentDescription("Грифон Маяка"); head.addView(logo,new LinearLayout.LayoutParams(dp(42),dp(42)));
        TextView title=text("Маяк · Помощь",20,ink,true); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,dp(42),1); tp.setMargins(dp(10),0,dp(6),0); head.addView(title,tp);
        // The lock button opens settings when protection is off and opens setup when it is not
        // configured. Otherwise it locks immediately and shows the lock screen.
        if(AppLockManager.supported()){ RoundIconView lock=new RoundIconView(this); lock.configure("lock",blue,"Заблокировать Маяк"); lock.setOnClickListener(v->{ if(!AppLockManager.protectionEnabled(this)){toast("Защита приложения выключена — включите её в настройках");settings();} else if(!AppLockManager.configured(this)) AppLockActivity.launch(this); else{AppLockManager.lockNow(); AppLockActivity.launch(this);} }); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(34),dp(34)); lp.setMargins(0,0,dp(6),0); head.addView(lock,lp); }
        RoundIconView gear=new RoundIconView(this); gear.configure("settings",blue,"Настройки"); gear.setOnClickListener(v->settings()); head.addView(gear,new LinearLayout.LayoutParams(dp(40),dp(40))); toolbar.addView(head);
        LinearLayout line=new LinearLayout(this); line.setGravity(Gravity.CENTER_VERTICAL); connection=text("Подключаем защищённый канал…",11,muted,false); connection.setSingleLine(true); line.addView(connection,new LinearLayout.LayoutParams(0,dp(38),1)); toolbar.addView(line);
        root.addView(Design.navigation(this,"Помощь"));
        // With cached state the screen is drawn without a network call. Without it, an empty
        // screen is drawn first and loading starts 80 ms later.
        if(state!=null){JSONArray r=state.optJSONObject("user").optJSONArray("roles"); Api.prefs(this).edit().putBoolean("can_share", contains(r,"responder")).apply(); if(role.isEmpty()&&r!=null)role=r.optString(0); connection.setText("● Онлайн · 🔒 E2EE"); connection.setTextColor(green); if(roleButton!=null)roleButton.setText(label(role)+" ▾"); fingerprint=visualFingerprint(state); render(); lastRender=System.currentTimeMillis(); maybeOpenGeneralRadio(); }
        else { render(); main.postDelayed(this::bootstrapState,80); }
    }

    private void bootstrapState(){
        if(screen.equals("login")) return;
        io.execute(() -> { try { SecureTransport.ensureReady(this); JSONObject st=SecureTransport.decryptState(this, Api.call(this,"GET","/state",null)); main.post(() -> { try{
            // Checked again here because the screen may have switched to login while the request
            // was in flight.
            if(isDestroyed()||screen.equals("login")) return;
            state=st; JSONArray r=state.optJSONObject("user").optJSONArray("roles"); if(role.isEmpty()&&r!=null) role=r.optString(0); Api.prefs(this).edit().putBoolean("can_share", contains(r,"responder")).apply(); if(connection!=null){connection.setText("● Онлайн · 🔒 E2EE"); connection.setTextColor(green);} if(roleButton!=null)roleButton.setText(label(role)+" ▾"); fingerprint=visualFingerprint(st); render(); lastRender=System.currentTimeMillis(); maybeOpenGeneralRadio();
        } catch(Throwable e){ if(connection!=null){connection.setText("Ошибка интерфейса · "+e.getClass().getSimpleName());connection.setTextColor(red);} body.removeAllViews(); body.addView(text("Не удалось отобразить данные: "+e.getMessage(),15,red,true)); body.addView(button("Повторить загрузку",blue,this::bootstrapState)); } }); }
        catch(Exception e){ main.post(() -> { if(connection!=null){connection.setText("Нет связи · "+e.getMessage());connection.setTextColor(red);} body.removeAllViews(); body.addView(text("Сервер не загрузился: "+e.getMessage(),15,red,true)); body.addView(button("Повторить",blue,this::bootstrapState)); }); } });
    }

    private void chooseRole() {
        if (state == null) return;
        JSONArray roles = state.optJSONObject("user").optJSONArray("roles");
        String[] labels = new String[roles.length()];
        for (int i=0; i<roles.length(); i++) labels[i] = label(roles.optString(i));
        new AlertDialog.Builder(this).setTitle("Рабочая роль").setMessage("Интерфейс и доступные действия меняются под выбранную роль.")
                .setSingleChoiceItems(labels, Math.max(0, indexOf(roles, role)), (d,w) -> { role = roles.optString(w); selected=""; screen="home"; fingerprint=""; if(roleButton!=null) roleButton.setText(label(role)+" ▾"); d.dismiss(); render(); })
                .setNegativeButton("Отмена", null).show();
    }

    /**
     * Returns 0 both for a null array and for a missing value, so the first role is preselected.
     * value must not be null.
     */
    private int indexOf(JSONArray a, String value){ if(a==null) return 0; for(int i=0;i<a.length();i++) if(value.equals(a.optString(i))) return i; return 0; }
    private boolean contains(JSONArray a, String value){ if(a==null) return false; for(int i=0;i<a.length();i++) if(a.optString(i).equals(value)) return true; return false; }

    /**
     * Role keys and status keys share one table. Unknown keys are shown as is.
     */
    private String label(String key) {
        switch (key) {
            case "accepted": return "Принято";
            case "responder": return "Участник ГБР";
            case "enroute": return "В пути";
            case "client": return "Клиент";
            case "closed": return "Завершён";
            case "dispatcher": return "Диспетчер";
            case "arrived": return "На месте";
            case "new": return "Сервер получил";
            case "done": return "Работа выполнена";
            case "admin": return "Администратор";
            default: return key;
        }
    }

    private interface Done { void run(JSONObject data); }
    /**
     * Read and written only on the main thread. It is shared by task() and refresh(), so a refresh
     * is skipped while any request runs. bootstrapState() ignores it.
     */
    private boolean busy = false;

    private interface Work { JSONObject run() throws Exception; }
    private void task(Work work, Done done) {
        // A second request is rejected with a toast, not queued.
        if (busy) { toast("Дождитесь завершения запроса"); return; }
        busy = true;
        io.execute(() -> {
            // busy is cleared before the destroyed check, so the flag never stays set after the
            // activity goes away.
            try { JSONObject data = work.run(); main.post(() -> { busy=false; if(!isDestroyed()) done.run(data); }); }
            catch (Exception e) { main.post(() -> { busy=false; if(!isDestroyed()) new AlertDialog.Builder(this).setTitle("Не удалось выполнить").setMessage(e.getMessage()).setPositiveButton("Понятно", null).show(); }); }
        });
    }
    /**
     * Forces a full rebuild after a successful save. This works because done runs after busy is
     * cleared.
     */
    private void post(String path, JSONObject data) { task(() -> Api.call(this, "POST", path, data), d -> { toast("Сохранено"); refresh(true); }); }

    /**
     * Any failure to start the service is ignored, so the calling action still goes ahead.
     */
    private void silenceLocal() { try { startService(new Intent(this, WatchService.class).setAction("SILENCE")); } catch (Exception e) {} }
    private void silenceAlarm(String id) { try { startService(new Intent(this, WatchService.class).setAction("SILENCE").putExtra("alarm", id)); } catch (Exception e) {} }
    /**
     * The local alarm is silenced before the request is sent, and it stays silenced if the status
     * update fails.
     */
    private void setAlarmStatus(String id, String status) { if ("accepted".equals(status)) silenceAlarm(id); post("/alarms/" + id + "/status", Api.obj("status", status)); }

    private long lastRender = 0L;

    // Signature of the visible state; a refresh re-renders only when it changes.
    private String visualFingerprint(JSONObject d) {
        StringBuilder b = new StringBuilder();
        JSONArray nested;
        nested=d.optJSONArray("alarms"); for(int i=0;nested!=null&&i<nested.length();i++){ JSONObject o=nested.optJSONObject(i); if(o!=null) b.append("a:").append(o.optString("id")).append(':').append(o.optString("status")).append(':').append(o.optInt("cancel_requested")).append(';'); }
        nested=d.optJSONArray("assignments"); for(int i=0;nested!=null&&i<nested.length();i++){ JSONObject o=nested.optJSONObject(i); if(o!=null) b.append("g:").append(o.optString("alarm_id")).append(':').append(o.optString("group_id")).append(';'); }
        nested=d.optJSONArray("members"); for(int i=0;nested!=null&&i<nested.length();i++){ JSONObject o=nested.optJSONObject(i); if(o!=null) b.append("m:").append(o.optString("alarm_id")).append(':').append(o.optString("user_id")).append(':').append(o.optString("status")).append(';'); }
        nested=d.optJSONArray("groups"); for(int i=0;nested!=null&&i<nested.length();i++){ JSONObject o=nested.optJSONObject(i); if(o!=null) b.append("G:").append(o.optString("id")).append(':').append(o.optString("name")).append(';'); }
        nested=d.optJSONArray("users"); for(int i=0;nested!=null&&i<nested.length();i++){ JSONObject o=nested.optJSONObject(i); if(o!=null) b.append("u:").append(o.optString("id")).append(':').append(o.optString("name")).append(':').append(o.optString("roles")).append(':').append(o.optString("group_id")).append(':').append(o.optInt("active",1)).append(';'); }
        nested=d.optJSONArray("calls"); for(int i=0;nested!=null&&i<nested.length();i++){ JSONObject o=nested.optJSONObject(i); if(o!=null) b.append("c:").append(o.optString("id")).append(':').append(o.optString("status")).append(':').append(o.optString("ended_reason")).append(';'); }
        // Changes to events after index 29 leave the fingerprint unchanged, so they alone never
        // trigger a re-render.
        nested=d.optJSONArray("events"); for(int i=0;nested!=null&&i<nested.length()&&i<30;i++){ JSONObject o=nested.optJSONObject(i); if(o!=null) b.append("e:").append(o.optString("id")).append(':').append(o.optString("kind")).append(':').append(o.optString("body")).append(';'); }
        return b.toString();
    }
    private void refresh(boolean rebuild) {
        if (busy || screen.equals("login")) return;
        busy = true;
        io.execute(() -> { try {
            SecureTransport.ensureReady(this);
            JSONObject d = SecureTransport.decryptState(this, Api.call(this,"GET","/state",null));
            main.post(() -> { busy=false;
                if(isDestroyed()||screen.equals("login")) return;
                state=d;
                JSONArray sr=state.optJSONObject("user").optJSONArray("roles");
                Api.prefs(this).edit().putBoolean("can_share", contains(sr,"responder")).apply();
                if(role.isEmpty()) role=state.optJSONObject("user").optJSONArray("roles").optString(0);
                if(connection!=null){connection.setText("● Онлайн · 🔒 E2EE"); connection.setTextColor(green);} if(roleButton!=null) roleButton.setText(label(role)+" ▾");
                String next=visualFingerprint(d);
                // The fingerprint is stored even off the home screen, so a later refresh with the
                // same data will not render again unless rebuild is true.
                if(rebuild || !next.equals(fingerprint)){ fingerprint=next; if(screen.equals("home")){render(); lastRender=System.currentTimeMillis();} }
            });
        } catch(Exception e){ main.post(() -> { busy=false; if(e instanceof Api.ApiException && ((Api.ApiException)e).code==401){ stopService(new Intent(this,WatchService.class)); Api.prefs(this).edit().remove("token").putBoolean("duty",false).apply(); login(); toast("Войдите по новому приглашению. Сохранённая тревога останется на устройстве."); return; } if(connection!=null){connection.setText("Нет подтверждения связи · "+e.getMessage()); connection.setTextColor(red);} if(screen.equals("home")) render(); }); }
        });
    }
    private void render() {
    if(!screen.equals("home")) return;
    // Cancels any running transition and resets alpha and offset, so a rebuild never leaves the
    // body faded or shifted.
    body.animate().cancel(); body.setAlpha(1f); body.setTranslationY(0f);
    // The scroll position is read before the children are removed. It is restored in a posted
    // call, after the new content has been laid out.
    int previousScroll=mainScroll==null?0:mainScroll.getScrollY(); body.removeAllViews();
    if(mainScroll!=null) mainScroll.post(()->mainScroll.scrollTo(0,previousScroll));
    if(state!=null) callBanner();
    client();
}

    private JSONObject findAlarm(String id){ if(state==null) return null; JSONArray a=state.optJSONArray("alarms"); for(int i=0;i<a.length();i++) if(a.optJSONObject(i).optString("id").equals(id)) return a.optJSONObject(i); return null; }
    /**
     * users is searched before directory, so on a duplicate id the users entry wins.
     */
    private JSONObject findUser(String id){ if(state==null||id==null) return null; for(String name:new String[]{"users","directory"}){JSONArray a=state.optJSONArray(name); for(int i=0;a!=null&&i<a.length();i++){JSONObject o=a.optJSONObject(i); if(o!=null&&id.equals(o.optString("id")))return o;}} return null; }
    /**
     * Returns "" when the user is null or the group id matches no group.
     */
    private String userGroup(JSONObject u){ if(u==null||state==null)return ""; String g=u.optString("group_id"); JSONArray a=state.optJSONArray("groups"); for(int i=0;a!=null&&i<a.length();i++){JSONObject o=a.optJSONObject(i); if(g.equals(o.optString("id")))return o.optString("name");} return ""; }
    /**
     * Only directory entries count. A user listed only in users cannot be contacted.
     */
    private boolean canContactUser(String id){ JSONArray a=state==null?null:state.optJSONArray("directory"); for(int i=0;a!=null&&i<a.length();i++)if(id.equals(a.optJSONObject(i).optString("id")))return true; return false; }
}
