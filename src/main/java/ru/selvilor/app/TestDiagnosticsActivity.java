/*
 * An Android screen that fetches a diagnostics summary for test devices from the server, shows one
 * card per device and filters the cards as the user types. onCreate builds the views and then
 * calls load, which requests the summary on a background thread and hands the devices array back
 * to the UI thread. render rebuilds every card from that array and the current filter, using name,
 * androidVersion and summary for the card text. details and title build the per-metric text shown
 * in a dialog. devices and filter are only read and written on the UI thread.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lists the latest diagnostic reports of test devices, filtered by the search text. */
public final class TestDiagnosticsActivity extends Activity {
    /**
     * list holds the cards and is cleared on every render; devices is the last array returned by
     * the server and starts empty, so a render before the response arrives sees no reports.
     */
    private LinearLayout list; private JSONArray devices = new JSONArray();
    /**
     * Lower-cased search text; the empty string matches every device because contains("") is true.
     */
    private String filter = "";
    /**
     * Every label on this screen goes through this helper so all text gets the same 10/8 pixel
     * padding on top of Design.text styling.
     */
    private TextView l(String s, int sp, boolean b) { TextView v = Design.text(this, s, sp, b); v.setPadding(10,8,10,8); return v; }
    /**
     * Builds a vertical column of header, back button, search field and a scrolling card list,
     * then starts the request.
     */
    @Override public void onCreate(Bundle b) {
        // FLAG_SECURE keeps this window out of screenshots and screen recordings, since the cards
        // show user names and phone-derived names.
        Design.prepare(this); super.onCreate(b); Design.window(this); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(12,12,12,12);
        root.addView(Design.header(this,"\u0421\u0432\u043e\u0434\u043a\u0430 \u0442\u0435\u0441\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f","\u0422\u0435\u0445\u043d\u0438\u0447\u0435\u0441\u043a\u0438\u0435 \u043e\u0442\u0447\u0451\u0442\u044b \u0437\u0430 \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0435 7 \u0434\u043d\u0435\u0439"));
        Button back=new Button(this); back.setText("\u041d\u0430\u0437\u0430\u0434"); back.setAllCaps(false); back.setTextColor(Design.INK); back.setBackground(Design.surface(this,Design.SURFACE,14)); back.setOnClickListener(v->finish()); root.addView(back);
        EditText search=new EditText(this); search.setSingleLine(true); search.setTextColor(Design.INK); search.setHintTextColor(Design.MUTED); search.setHint("\u0418\u043c\u044f, \u043c\u043e\u0434\u0435\u043b\u044c, \u0432\u0435\u0440\u0441\u0438\u044f \u0438\u043b\u0438 Android"); root.addView(search);
        // Height 0 with weight 1 makes the ScrollView take whatever vertical space the header,
        // button and search field leave.
        ScrollView sv=new ScrollView(this); list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); sv.addView(list); root.addView(sv,new LinearLayout.LayoutParams(-1,0,1));
        // The placeholder label stays until load's callback replaces it with cards or an error
        // message.
        setContentView(Design.brandFrame(this,root)); list.addView(l("\u041f\u043e\u043b\u0443\u0447\u0430\u0435\u043c \u0441\u0432\u043e\u0434\u043a\u0443\u2026",14,false));
        // Every keystroke re-renders the full list from devices; lower-casing with Locale.ROOT
        // matches the lower-casing of the card text in render, so matching is case-insensitive.
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int d){}public void onTextChanged(CharSequence s,int a,int c,int d){filter=s.toString().toLowerCase(Locale.ROOT);render();}public void afterTextChanged(Editable s){}});
        // Called last because its callbacks use list and filter, which are only ready at this
        // point.
        load();
    }
    /**
     * RecipientNames.ensureLoaded runs before the request so that RecipientNames.cached, used
     * later by name during render, has data to read. A missing "devices" key becomes an empty
     * array. Both callbacks return early if the activity is destroyed, so no view is touched after
     * finish. Any exception shows a message in place of the list; an Api.ApiException with code
     * 403 gets its own message, and everything else, including parse errors, gets the general one.
     */
    private void load(){new Thread(()->{try{RecipientNames.ensureLoaded(this);JSONObject j=Api.call(this,"GET","/diagnostics/summary",null);JSONArray d=j.optJSONArray("devices");runOnUiThread(()->{if(isDestroyed())return;devices=d==null?new JSONArray():d;render();});}catch(Exception e){runOnUiThread(()->{if(isDestroyed())return;list.removeAllViews();list.addView(l(e instanceof Api.ApiException&&((Api.ApiException)e).code==403?"\u0421\u0432\u043e\u0434\u043a\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u0443":"\u0421\u0432\u043e\u0434\u043a\u0430 \u043f\u043e\u043a\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430. \u0412\u0435\u0440\u043d\u0438\u0442\u0435\u0441\u044c \u0438 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435.",14,false));});}},"MayakDiagnosticSummary").start();}
    /**
     * Maps an API level to its Android release label, e.g. 33 gives "13" and 32 gives "12L". Any
     * other level, including 0 when android_sdk is missing, falls back to "SDK " plus the number.
     */
    private String androidVersion(int s){switch(s){case 26:return"8";case 27:return"8.1";case 28:return"9";case 29:return"10";case 30:return"11";case 31:return"12";case 32:return"12L";case 33:return"13";case 34:return"14";case 35:return"15";case 36:return"16";default:return"SDK "+s;}}
    /**
     * Builds the display name for a device's user; missing fields arrive as empty strings because
     * optString defaults to "".
     */
    private String name(JSONObject device){
        String phone=device.optString("user_phone");
        // The locally cached recipient name for the phone is passed as an extra candidate;
        // PrivateContactNames.display makes the final choice.
        return PrivateContactNames.display(this,device.optString("user_id"),device.optString("user_name"),phone,RecipientNames.cached(this,phone));
    }
    /**
     * Clears the list and rebuilds it from devices. An empty array shows a single message and
     * stops. For each object entry, non-objects being skipped, the name, device and build strings
     * are joined with spaces, lower-cased and tested against filter; for example android_sdk 34
     * gives a build string starting "Android 14", so the filter "android 14" keeps that card.
     * shown counts kept cards, and zero shown adds a no-match message. seen_at is read as epoch
     * milliseconds for DateFormat. The snapshot line appears only when a snapshot object exists,
     * and its sensor text prefers pickup_sensor over accelerometer. Each card's button keeps its
     * own metrics array and name, so the dialog shows that device's counters in selectable text.
     */
    private void render(){list.removeAllViews();if(devices.length()==0){list.addView(l("\u041e\u0442\u0447\u0451\u0442\u043e\u0432 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442. \u041e\u043d\u0438 \u043f\u043e\u044f\u0432\u044f\u0442\u0441\u044f \u043f\u043e\u0441\u043b\u0435 \u0434\u043e\u0431\u0440\u043e\u0432\u043e\u043b\u044c\u043d\u043e\u0433\u043e \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u0434\u0438\u0430\u0433\u043d\u043e\u0441\u0442\u0438\u043a\u0438 \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0430\u043c\u0438 \u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 \u043f\u043e Wi\u2011Fi.",14,false));return;}int shown=0;for(int i=0;i<devices.length();i++){JSONObject d=devices.optJSONObject(i);if(d==null)continue;String view=name(d),device=d.optString("manufacturer")+" "+d.optString("model"),build="Android "+androidVersion(d.optInt("android_sdk"))+" \u00b7 \u041c\u0430\u044f\u043a "+d.optString("version_name");if(!(view+" "+device+" "+build).toLowerCase(Locale.ROOT).contains(filter))continue;shown++;LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);card.setBackground(Design.surface(this,Design.SURFACE,14));LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2);cp.setMargins(0,6,0,6);list.addView(card,cp);card.addView(l(view,16,true));card.addView(l(device+"\n"+build+"\n\u0421\u043d\u0438\u043c\u043e\u043a: "+DateFormat.format("dd.MM HH:mm",d.optLong("seen_at")),13,false));JSONObject snapshot=d.optJSONObject("snapshot");if(snapshot!=null)card.addView(l("Push: "+snapshot.optString("push")+(snapshot.optBoolean("push_ready")?" \u00b7 \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442":" \u00b7 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043d")+"\n\u0414\u0430\u0442\u0447\u0438\u043a\u0438: "+(snapshot.optBoolean("pickup_sensor")?"\u0440\u0430\u0441\u043f\u043e\u0437\u043d\u0430\u0432\u0430\u043d\u0438\u0435 \u043f\u043e\u0434\u043d\u044f\u0442\u0438\u044f":snapshot.optBoolean("accelerometer")?"\u0430\u043a\u0441\u0435\u043b\u0435\u0440\u043e\u043c\u0435\u0442\u0440":"\u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b")+"\n\u041e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d\u0438\u044f \u0431\u0430\u0442\u0430\u0440\u0435\u0438: "+(snapshot.optBoolean("battery_free")?"\u0441\u043d\u044f\u0442\u044b":"\u0435\u0441\u0442\u044c")+" \u00b7 \u0441\u0435\u0442\u044c "+snapshot.optString("network"),12,false));JSONArray metrics=d.optJSONArray("metrics");card.addView(l(summary(metrics),13,false));Button details=new Button(this);details.setAllCaps(false);details.setTextColor(Design.INK);details.setBackground(Design.surface(this,Design.SURFACE,14));details.setText("\u0421\u043e\u0431\u044b\u0442\u0438\u044f \u0438 \u0437\u0430\u0434\u0435\u0440\u0436\u043a\u0438");details.setMinHeight(Design.dp(this,48));details.setOnClickListener(v->{ScrollView scroll=new ScrollView(this);TextView detail=l(details(metrics),13,false);detail.setTextIsSelectable(true);scroll.addView(detail);new AlertDialog.Builder(this).setTitle(view+" \u00b7 \u0442\u0435\u0445\u043d\u0438\u0447\u0435\u0441\u043a\u0438\u0435 \u0441\u0447\u0451\u0442\u0447\u0438\u043a\u0438").setView(scroll).setPositiveButton("\u0417\u0430\u043a\u0440\u044b\u0442\u044c",null).show();});card.addView(details);}if(shown==0)list.addView(l("\u041d\u0435\u0442 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432 \u043f\u043e \u044d\u0442\u043e\u043c\u0443 \u0437\u0430\u043f\u0440\u043e\u0441\u0443",14,false));}
    /**
     * Adds the n values of four code groups across the metrics array; a null array gives all
     * zeros. Error and timeout codes share one total, e.g. chat.load.ok n=5, chat.load.error n=1
     * and chat.load.timeout n=2 give 5 loads and 3 failures. Codes outside these groups are left
     * out here and appear only in details.
     */
    private String summary(JSONArray metrics){long dialogs=0,failures=0,video=0,pickup=0;for(int i=0;metrics!=null&&i<metrics.length();i++){JSONObject m=metrics.optJSONObject(i);String code=m.optString("code");long n=m.optLong("n");if(code.equals("chat.load.ok"))dialogs+=n;if(code.equals("chat.load.error")||code.equals("chat.load.timeout"))failures+=n;if(code.equals("round.playing"))video+=n;if(code.equals("pickup.trigger"))pickup+=n;}return"\u0414\u0438\u0430\u043b\u043e\u0433\u0438: "+dialogs+" \u0437\u0430\u0433\u0440\u0443\u0437\u043e\u043a, "+failures+" \u043e\u0448\u0438\u0431\u043e\u043a/\u0442\u0430\u0439\u043c\u0430\u0443\u0442\u043e\u0432\n\u0412\u0438\u0434\u0435\u043e: "+video+" \u0437\u0430\u043f\u0443\u0441\u043a\u043e\u0432 \u00b7 \u043f\u043e\u0434\u043d\u044f\u0442\u0438\u0435: "+pickup+" \u0441\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u043d\u0438\u0439";}
    /**
     * Starts with a fixed explanatory paragraph, then writes one block per array entry in server
     * order, so the same code with different version_code values appears as separate blocks.
     * Average and maximum are added only when total_ms is above zero. The average is integer
     * division guarded against n=0, e.g. total_ms 1500 over n 4 gives 375 ms.
     */
    private String details(JSONArray metrics){StringBuilder b=new StringBuilder();b.append("\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u0435\u043b\u0438 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u044b \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435\u043c, \u043d\u0435 \u044f\u0432\u043b\u044f\u044e\u0442\u0441\u044f \u043d\u0435\u0437\u0430\u0432\u0438\u0441\u0438\u043c\u043e\u0439 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u043e\u0439 \u0434\u0430\u0442\u0447\u0438\u043a\u043e\u0432. ").append("\u0421\u043e\u0434\u0435\u0440\u0436\u0438\u043c\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439 \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442.\n\n");for(int i=0;metrics!=null&&i<metrics.length();i++){JSONObject m=metrics.optJSONObject(i);long n=m.optLong("n"),ms=m.optLong("total_ms");b.append(title(m.optString("code"))).append(" \u00b7 \u0432\u0435\u0440\u0441\u0438\u044f-\u043a\u043e\u0434 ").append(m.optInt("version_code")).append("\n").append("\u0421\u043e\u0431\u044b\u0442\u0438\u0439: ").append(n);if(ms>0)b.append(" \u00b7 ").append("\u0441\u0440\u0435\u0434\u043d\u0435\u0435 ").append(n>0?ms/n:0).append(" \u043c\u0441 \u00b7 \u043c\u0430\u043a\u0441\u0438\u043c\u0443\u043c ").append(m.optLong("max_ms")).append(" \u043c\u0441");b.append("\n\n");}return b.toString();}
    /**
     * Codes with the "api." prefix are handled before the switch and never reach it. After the
     * prefix's four characters are dropped, English words are replaced as plain substrings in the
     * listed order and dots become spaces. Known codes get fixed labels; any other code gets a
     * generic prefix followed by the raw code, so new codes from the server still show up.
     */
    private String title(String c){if(c.startsWith("api."))return"\u0417\u0430\u043f\u0440\u043e\u0441\u044b \u00b7 "+c.substring(4).replace("chat","\u0434\u0438\u0430\u043b\u043e\u0433\u0438").replace("state","\u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435").replace("media","\u043c\u0435\u0434\u0438\u0430").replace("call","\u0437\u0432\u043e\u043d\u043a\u0438").replace("other","\u043f\u0440\u043e\u0447\u0435\u0435").replace("ok","\u0443\u0441\u043f\u0435\u0448\u043d\u043e").replace("error","\u043e\u0448\u0438\u0431\u043a\u0430").replace('.',' ');switch(c){case"exit.anr":return"Android \u0441\u043e\u043e\u0431\u0449\u0438\u043b \u043e \u0437\u0430\u0432\u0438\u0441\u0430\u043d\u0438\u0438";case"exit.crash":return"Android \u0441\u043e\u043e\u0431\u0449\u0438\u043b \u043e \u0441\u0431\u043e\u0435";case"exit.low_memory":return"Android \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u043b \u043f\u0440\u043e\u0446\u0435\u0441\u0441 \u0438\u0437-\u0437\u0430 \u043f\u0430\u043c\u044f\u0442\u0438";case"pickup.samples":return"\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u043e \u0441\u043e\u0431\u044b\u0442\u0438\u0439 \u0434\u0430\u0442\u0447\u0438\u043a\u0430";case"pickup.hardware":return"\u0412\u044b\u0431\u0440\u0430\u043d \u0434\u0430\u0442\u0447\u0438\u043a \u043f\u043e\u0434\u043d\u044f\u0442\u0438\u044f";case"pickup.accelerometer":return"\u0412\u044b\u0431\u0440\u0430\u043d \u0430\u043a\u0441\u0435\u043b\u0435\u0440\u043e\u043c\u0435\u0442\u0440";case"pickup.trigger":return"\u0420\u0430\u0441\u043f\u043e\u0437\u043d\u0430\u043d\u043e \u043f\u043e\u0434\u043d\u044f\u0442\u0438\u0435 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430";case"pickup.unavailable":return"\u0414\u0430\u0442\u0447\u0438\u043a \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d";case"pickup.error":return"\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u044c \u0434\u0430\u0442\u0447\u0438\u043a";case"pickup.closed":return"\u0414\u043b\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c \u043d\u0430\u0431\u043b\u044e\u0434\u0435\u043d\u0438\u044f \u0434\u0430\u0442\u0447\u0438\u043a\u0430";case"chat.load.start":return"\u041d\u0430\u0447\u0430\u043b\u043e \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0434\u0438\u0430\u043b\u043e\u0433\u0430";case"chat.load.ok":return"\u0414\u0438\u0430\u043b\u043e\u0433 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d";case"chat.load.error":return"\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0434\u0438\u0430\u043b\u043e\u0433\u0430";case"chat.load.timeout":return"\u0422\u0430\u0439\u043c\u0430\u0443\u0442 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0434\u0438\u0430\u043b\u043e\u0433\u0430";case"message.received":return"\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u0430\u043d\u043e";case"message.foreground":return"\u0422\u0438\u0445\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438";case"message.pickup":return"\u0417\u0432\u0443\u043a \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u043f\u0440\u0438\u0433\u043b\u0443\u0448\u0451\u043d";case"message.played":return"\u0412\u043a\u043b\u044e\u0447\u0451\u043d \u0437\u0432\u0443\u043a \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f";case"message.faded":return"\u0417\u0432\u0443\u043a \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d \u043f\u0440\u0438 \u0432\u043d\u0438\u043c\u0430\u043d\u0438\u0438 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f";case"message.cooldown":return"\u041f\u043e\u0432\u0442\u043e\u0440\u043d\u044b\u0439 \u0437\u0432\u0443\u043a \u043f\u043e\u0434\u0430\u0432\u043b\u0435\u043d";case"message.blocked":return"\u0421\u0438\u0433\u043d\u0430\u043b \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u043c\u0438";case"round.ready":return"\u0412\u0438\u0434\u0435\u043e \u0433\u043e\u0442\u043e\u0432\u043e \u043a \u0432\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0438\u044e";case"round.buffer":return"\u041e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 \u0431\u0443\u0444\u0435\u0440\u0430 \u0432\u0438\u0434\u0435\u043e";case"round.playing":return"\u0412\u0438\u0434\u0435\u043e \u0432\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u043e\u0434\u0438\u0442\u0441\u044f";case"round.error":return"\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u0438\u0434\u0435\u043e";case"round.tap":return"\u041d\u0430\u0436\u0430\u0442\u0438\u0435 \u043d\u0430 \u043a\u0440\u0443\u0436\u043e\u043a";case"feedback.round_stuck":return"\u0423\u0447\u0430\u0441\u0442\u043d\u0438\u043a: \u043a\u0440\u0443\u0436\u043e\u043a \u043d\u0435 \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u043b\u0441\u044f";case"feedback.chat_stuck":return"\u0423\u0447\u0430\u0441\u0442\u043d\u0438\u043a: \u0434\u0438\u0430\u043b\u043e\u0433 \u0437\u0430\u0432\u0438\u0441";case"feedback.pickup_missed":return"\u0423\u0447\u0430\u0441\u0442\u043d\u0438\u043a: \u043f\u043e\u0434\u043d\u044f\u0442\u0438\u0435 \u043d\u0435 \u0440\u0430\u0441\u043f\u043e\u0437\u043d\u0430\u043d\u043e";case"feedback.pickup_false":return"\u0423\u0447\u0430\u0441\u0442\u043d\u0438\u043a: \u043b\u043e\u0436\u043d\u043e\u0435 \u043f\u043e\u0434\u043d\u044f\u0442\u0438\u0435";case"feedback.sound_loud":return"\u0423\u0447\u0430\u0441\u0442\u043d\u0438\u043a: \u0433\u0440\u043e\u043c\u043a\u0438\u0439 \u0437\u0432\u0443\u043a \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438";default:return"\u0421\u043b\u0443\u0436\u0435\u0431\u043d\u043e\u0435 \u0441\u043e\u0431\u044b\u0442\u0438\u0435 \u00b7 "+c;}}
}
