package ru.selvilor.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends MayakActivity {
    private LinearLayout body;
    private JSONObject state;
    private final int ink = Design.INK, muted = Design.MUTED, red = Design.RED, blue = Design.BLUE;
    private boolean pendingLoginHome;
    private String pendingRadioAlarm = "";
    /**
     * A single thread keeps background posts in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * A missing user shows a toast instead of opening an empty card.
     */
    private void openPersonById(String id) { JSONObject user = findUser(id); if (user == null) { toast("Карточка человека недоступна"); return; } startActivity(new Intent(this, PersonActivity.class).putExtra("person", user.toString()).putExtra("group", userGroup(user)).putExtra("contactable", canContactUser(id))); }
    private void callBanner() {
        CallCoordinator.get(this).requestSync();
    }
    private void openCall(String callId, String name) {
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("call", callId);
        intent.putExtra("name", name);
        startActivity(intent);
    }
    private void openIncomingCall(String callId, String name) { Intent intent=new Intent(this,CallActivity.class); intent.putExtra("call",callId); intent.putExtra("name",name); intent.putExtra("incoming",true); startActivity(intent); }

    private void client() {
        String aid=Api.prefs(this).getString("alarm",""); JSONObject a=findAlarm(aid);
        // With no stored alarm id, the first alarm in state that is not closed is adopted and
        // marked delivered, because the server already holds it. The stored id is then set so
        // later renders go through findAlarm.
        if(state!=null&&aid.isEmpty()){ JSONArray alarms=state.optJSONArray("alarms"); for(int i=0;i<alarms.length();i++){ JSONObject candidate=alarms.optJSONObject(i); if(!candidate.optString("status").equals("closed")){a=candidate;aid=a.optString("id");Api.prefs(this).edit().putString("alarm",aid).putBoolean("delivered",true).apply();break;}} }
        // A closed alarm wipes every SOS-related preference and restarts the watch. The method
        // then falls through to the idle SOS layout in this same pass.
        if(a!=null&&a.optString("status").equals("closed")){Api.prefs(this).edit().remove("alarm").putBoolean("delivered",false).remove("sos_started_at").remove("sos_delivery_error").remove("location_error").remove("location_sent_at").apply(); a=null;aid=""; startWatch();}
        body.addView(text(state==null?"Ваша тревожная кнопка":state.optJSONObject("user").optString("name"),23,ink,true));
        TextView statusTitle=text(aid.isEmpty()?"Нажмите SOS,\nесли нужна помощь":Api.prefs(this).getBoolean("delivered",false)?"Тревога передана":"Передаём тревогу…",aid.isEmpty()?25:22,ink,true);
        statusTitle.setGravity(Gravity.CENTER);
        statusTitle.setLineSpacing(dp(2),1.05f);
        LinearLayout.LayoutParams statusLp=new LinearLayout.LayoutParams(-1,-2);
        statusLp.setMargins(0,dp(8),0,0);
        body.addView(statusTitle,statusLp);
        // The beacon height is half the screen minus 70 dp, clamped to 238–300 dp. For example,
        // 800 dp gives 330, capped to 300; 600 dp gives 230, raised to 238.
        int visualHeight=Math.min(300,Math.max(238,getResources().getConfiguration().screenHeightDp/2-70));
        BeaconView beacon=new BeaconView(this,true);
        // The beacon only starts SOS while no alarm is stored, so a second alarm cannot be raised
        // from it.
        if(aid.isEmpty()) beacon.setOnClickListener(x->{x.performHapticFeedback(16);sos();}); else beacon.setClickable(false);
        LinearLayout.LayoutParams beaconLp=new LinearLayout.LayoutParams(-1,dp(visualHeight));beaconLp.setMargins(0,0,0,dp(8));body.addView(beacon,beaconLp);
        if(aid.isEmpty()){ LinearLayout call=contactTile("phone","Позвонить","диспетчеру",Design.BLUE,this::callDispatcher); body.addView(call,new LinearLayout.LayoutParams(-1,dp(78))); addEmergencyServicesLink(); body.addView(statusGlass(state==null?"Подключаемся к диспетчерской":"Сервер доступен","Готовность телефона — Меню → Настройки")); TextView connectivity=text("При тревоге координаты передаются автоматически до завершения вызова.",11,Color.rgb(92,132,155),false); connectivity.setGravity(Gravity.CENTER); body.addView(connectivity); } else {
            // Delivery counts as confirmed once the flag is set or the server's state already
            // lists the alarm.
            boolean delivery=Api.prefs(this).getBoolean("delivered",false)||a!=null; LinearLayout deliveryCard=card(); deliveryCard.addView(text(delivery?(a==null?"Сервер получил тревогу":label(a.optString("status"))):"Отправляем тревогу…",25,delivery?blue:red,true)); deliveryCard.addView(text(delivery?"Ожидайте подтверждения действий команды.":"Доставка ещё не подтверждена. Повторяем отправку при появлении связи.",17,muted,false)); if(a!=null){deliveryCard.addView(text(coordText(a),15,muted,false)); if(a.optInt("cancel_requested")==1)deliveryCard.addView(text("Запрос отмены передан диспетчеру",16,red,true));}
            // aid is reassigned above, so it is copied into a final local for the cancel lambda.
            deliveryCard.addView(button("Проверить связь",ink,()->startWatch())); String alarm=aid; deliveryCard.addView(button("Запросить отмену",ink,()->new AlertDialog.Builder(this).setTitle("Запросить отмену?").setMessage("Вызов закроет диспетчер после проверки.").setPositiveButton("Отправить",(d,w)->post("/alarms/"+alarm+"/cancel",Api.obj())).setNegativeButton("Назад",null).show())); body.addView(deliveryCard); if(delivery){ LinearLayout call=contactTile("phone","Позвонить","диспетчеру",Design.BLUE,this::callDispatcher); body.addView(call,new LinearLayout.LayoutParams(-1,dp(78))); addEmergencyServicesLink(); } if(state!=null) showEvents(aid,false); }
        body.addView(text("Учебный пилот · реальные экстренные службы не подключены · экстренный номер 112",12,muted,false));
    }
    private void addEmergencyServicesLink(){ TextView link=text("Экстренные службы · выбрать номер",12,Design.BLUE,true); link.setGravity(Gravity.CENTER); link.setContentDescription("Открыть список официальных номеров экстренных служб"); link.setOnClickListener(v->showEmergencyServices()); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(38)); lp.setMargins(0,dp(1),0,dp(4)); body.addView(link,lp); }
    /**
     * The dialog is created before the options are added so that each option can dismiss it.
     */
    private void showEmergencyServices(){ LinearLayout content=column(); content.setPadding(dp(16),dp(6),dp(16),dp(6)); content.addView(text("Для мобильных телефонов в Челябинской области номера едины у операторов. Рекомендуемый общий номер — 112. Выберите службу, затем проверьте номер и сами подтвердите звонок в приложении телефона.",13,muted,false)); AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Экстренные службы").setView(content).setNegativeButton("Закрыть",null).create(); if(dialog.getWindow()!=null)dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog); addEmergencyChoice(content,"112","Единая служба спасения",Design.RED,dialog); addEmergencyChoice(content,"101","Пожарные и спасатели",red,dialog); addEmergencyChoice(content,"102","Полиция",red,dialog); addEmergencyChoice(content,"103","Скорая помощь",red,dialog); addEmergencyChoice(content,"104","Аварийная газовая служба",red,dialog); dialog.show(); }
    /**
     * ACTION_DIAL only fills in the number, and the user confirms the call in the phone app. The
     * catch covers a device with no dialer.
     */
    private void addEmergencyChoice(LinearLayout parent,String number,String label,int color,AlertDialog dialog){ TextView option=text(number+"   ·   "+label,15,ink,true); option.setGravity(Gravity.CENTER_VERTICAL); option.setPadding(dp(14),dp(3),dp(14),dp(3)); option.setBackground(Design.surface(this,Design.SURFACE,14)); option.setContentDescription("Открыть номеронабиратель: "+number+", "+label); option.setOnClickListener(v->{dialog.dismiss(); try{startActivity(new Intent(Intent.ACTION_DIAL,Uri.fromParts("tel",number,null)));}catch(Exception e){toast("Не удалось открыть номеронабиратель");}}); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(48)); lp.setMargins(0,dp(4),0,dp(4)); parent.addView(option,lp); }
    /**
     * SosRequest.begin runs before render so the redraw sees the new alarm state.
     */
    private void sos() { SosRequest.begin(this); permissions(); startWatch(); render(); }

    private boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED;
    }
    private boolean needsBackgroundLocation() {
        if(Build.VERSION.SDK_INT<29 || !canShareLocation()) return false;
        // Background access matters only while an alarm id is stored.
        return !Api.prefs(this).getString("alarm","").isEmpty();
    }
    // Request code 7: location and notifications, 8: background location.
    private boolean permissions() {
        ArrayList<String> requested=new ArrayList<>();
        if(canShareLocation() && !hasLocationPermission()){requested.add(Manifest.permission.ACCESS_COARSE_LOCATION);requested.add(Manifest.permission.ACCESS_FINE_LOCATION);}
        if(Build.VERSION.SDK_INT>=33 && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) requested.add(Manifest.permission.POST_NOTIFICATIONS);
        if(!requested.isEmpty()){requestPermissions(requested.toArray(new String[0]),7);return true;}
        // Background location is requested here only on API 29, and only after foreground location
        // and notifications are settled. A true result means a permission dialog is pending.
        if(Build.VERSION.SDK_INT==29 && needsBackgroundLocation() && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},8);return true;}
        return false;
    }
    private void toggleDuty(boolean current){
        String text;
        if(current){
            Api.prefs(this).edit().putBoolean("duty",false).commit();
            // A missing "sharing" preference counts as sharing, so the stop is sent unless sharing
            // was explicitly turned off.
            boolean wasSharing=Api.prefs(this).getBoolean("can_share",false)&&Api.prefs(this).getBoolean("sharing",true);
            // Runs on the single io thread. On failure it leaves a sync_error message, and success
            // clears it.
            if(wasSharing) io.execute(()->{ try{Api.call(this,"POST","/members/location",Api.obj("sharing",Boolean.valueOf(false)));Api.prefs(this).edit().remove("sync_error").apply();}catch(Exception e){Api.prefs(this).edit().putString("sync_error","Не удалось подтвердить остановку передачи геопозиции").apply();} });
            startWatch(); text="Смена завершена · связь и рация остаются на приёме";
        } else { Api.prefs(this).edit().putBoolean("duty",true).commit(); permissions(); startWatch(); text="Смена включена"; }
        toast(text); render();
    }
    // Request code 9: microphone for the radio; a pending "room:" entry opens room radio.
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){super.onRequestPermissionsResult(code,permissions,results);if(code==7&&!Api.prefs(this).getString("token","").isEmpty()){if(Build.VERSION.SDK_INT==29&&needsBackgroundLocation()&&hasLocationPermission()&&checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},8);return;}startWatch();}if(code==8&&!Api.prefs(this).getString("token","").isEmpty())startWatch();if((code==7||code==8)&&pendingLoginHome)finishLoginHome();if(code==9){boolean granted=results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED;String alarm=pendingRadioAlarm;pendingRadioAlarm="";if(granted&&!alarm.isEmpty()){if(alarm.startsWith("room:"))openRoomRadio(alarm.substring(5));else openRadio(alarm);}else if(!granted)toast("Без микрофона голосовая связь не работает");}}
}
