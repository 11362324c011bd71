/*
 * Drives the app's entry screen and its help home. At creation it first consumes invite and group
 * deep links, then either hands a logged-in user to the messenger home or builds the phone/PIN
 * login form or the help shell. The shell loads the decrypted /state snapshot on the single-thread
 * io executor and posts it back through the main handler. There render() rebuilds the body for the
 * selected alarm, the client SOS view or the team dashboards picked by the working role. The
 * shared fields state, role, selected and screen are assigned on the main thread, and the busy
 * flag lets one request from task() or refresh() run at a time. While resumed, a 5-second poll
 * calls refresh(false), which redraws only when the state fingerprint changes, and a 401 reply
 * drops the token and returns to login.
 */
package ru.selvilor.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry activity. With a saved token it hands off to the messenger home and finishes, unless the
 * intent asks for the help home (see helpHome); without one it builds the login screen.
 */
public class MainActivity extends MayakActivity {
    /**
     * Palette aliases taken from Design. green and violet hold the same value as blue, so code
     * that chooses between these three draws one color, while red, amber, muted, line and page
     * keep their own Design values.
     */
    private final int ink = Design.INK, muted = Design.MUTED, red = Design.RED, blue = Design.BLUE, panel = Design.SURFACE, line = Design.LINE, green = Design.BLUE, amber = Design.AMBER, violet = Design.BLUE, page = Design.PAGE;
    /**
     * Static and volatile so hasLiveUi() can read it from any thread. onCreate sets it and
     * onDestroy clears it, so it tracks whether an instance of this activity is between those two
     * calls.
     */
    private static volatile boolean mainAlive;
    /**
     * root, toolbar and body exist only while the help shell is built, and the login builders set
     * them to null. selected holds the alarm id whose detail render() shows. pendingRadioAlarm
     * remembers a radio target, either an alarm id or "room:"+id, while the microphone permission
     * dialog is open.
     */
    private LinearLayout root, toolbar, body; private String role=""; private JSONObject state; private String selected = ""; private String screen = "home"; private String pendingRadioAlarm = "";
    /**
     * busy is true while a task() or refresh() request is in flight, and running is true from
     * onResume to onPause and gates the poll. launchUpdateChecked keeps the launch update check to
     * once per instance. lastPromptAlarm stops maybePromptIncident() from prompting twice for the
     * same alarm.
     */
    private boolean busy, running, launchUpdateChecked, pendingLoginHome; private TextView connection; private ScrollView mainScroll; private Button roleButton; private boolean mapStartDone,pendingGeneralRadio; private String lastPromptAlarm = "";
    /**
     * One worker thread, so network calls queued here run one after another in submission order.
     * fingerprint is the visualFingerprint() of the state last compared, and each refresh checks
     * against it.
     */
    private final Handler main = new Handler(Looper.getMainLooper()); private final ExecutorService io = Executors.newSingleThreadExecutor(); private long lastRender = 0L; private String fingerprint = "";
    /**
     * True while this activity or the HUD activity has a live screen. The two flags are read
     * without locking, so the answer is a snapshot.
     */
    public static boolean hasLiveUi() { return mainAlive || HudActivity.hasLiveUi(); }
    /**
     * Reschedules itself every 5000 ms while running. It refreshes only when a token is stored but
     * keeps rescheduling without one, so the loop lasts as long as the activity stays resumed.
     * refresh() returns at once when busy or on the login screen, so an overlapping tick is
     * dropped rather than queued.
     */
    private final Runnable poll = new Runnable() { public void run(){ if(running && !Api.prefs(MainActivity.this).getString("token","").isEmpty()) refresh(false); if(running) main.postDelayed(this,5000);} };

    /**
     * A restored instance takes role and selected from the bundle. A fresh one may get a
     * prefetched state JSON in the intent, which seeds state and the first role so the shell can
     * draw without a network round trip. If the string fails to parse or lacks a user object, the
     * JSONException or NullPointerException lands in the catch, state falls back to null, and
     * bootstrapState() fetches it later.
     */
    @Override public void onCreate(Bundle b) { Design.prepare(this); super.onCreate(b); mainAlive = true; Design.window(this); if(b!=null) { role=b.getString("working_role",""); selected=b.getString("selected_alarm",""); } else { String p=getIntent().getStringExtra("prefetched_state"); if(p!=null&&!p.isEmpty()) try{state=new JSONObject(p); JSONArray roles=state.optJSONObject("user").optJSONArray("roles"); if(roles!=null) role=roles.optString(0);}catch(Exception ignored){state=null;} } pendingGeneralRadio=getIntent().getBooleanExtra("open_general_radio",false); SettingsActivity.defaults(this); getWindow().setStatusBarColor(Design.PAGE); getWindow().setNavigationBarColor(page);
        // Deep links come first. When handleInviteIntent() consumes the intent it has already
        // shown login or opened the group screen, so nothing else here may run.
        if(handleInviteIntent(getIntent())) return;
        // When logged in, this routes away and finishes unless the help home was asked for.
        if(!Api.prefs(this).getString("token", "").isEmpty() && !helpHome(getIntent())) { openMessengerHome(); return; }
        // Reached only when logged out or when the help home was asked for. An alarm id from the
        // intent becomes the selection, so the first render shows its detail.
        String open = openAlarm(getIntent()); if(open!=null) { selected=open; mapStartDone=true; }
        // widgetIntent() runs after the screen is built because it acts only when screen is
        // "home". After login() the screen is "login" and it does nothing.
        if(Api.prefs(this).getString("token", "").isEmpty()) login(); else shell(); widgetIntent(getIntent());
    }
    /**
     * A heartbeat goes out on each resume while logged in. The launch update check runs once per
     * instance and only when logged out. The poll is removed before it is posted, so repeated
     * resumes never stack several 5-second loops.
     */
    @Override public void onResume(){super.onResume(); if(!Api.prefs(this).getString("token","").isEmpty()) DeviceHeartbeat.send(this); if(Api.prefs(this).getString("token","").isEmpty()&&!launchUpdateChecked){launchUpdateChecked=true; UpdateManager.checkOnLaunch(this);} running=true; main.removeCallbacks(poll); if(running) main.postDelayed(poll,5000);}
    /**
     * Only the working role and the selected alarm survive recreation. The state snapshot is not
     * saved, so a recreated shell starts with state null and loads it again through
     * bootstrapState().
     */
    @Override public void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); b.putString("working_role", role); b.putString("selected_alarm", selected); }
    /**
     * Stops the poll while the activity is not in the foreground; onResume starts it again.
     */
    @Override public void onPause() { running = false; main.removeCallbacks(poll); super.onPause(); }
    /**
     * shutdownNow interrupts and drops queued io work. The callbacks of task(), refresh() and
     * bootstrapState() that still reach the main handler check isDestroyed() before touching
     * views.
     */
    @Override public void onDestroy() { mainAlive = false; io.shutdownNow(); super.onDestroy(); }
    /**
     * setIntent makes later getIntent() calls see the new intent. Handling order matters: deep
     * links first, then the general radio request, then an alarm to open, which redraws the detail
     * at once. The widget delivery check runs only if none of these matched.
     */
    @Override public void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if(handleInviteIntent(intent)) return; if(intent.getBooleanExtra("open_general_radio",false)){pendingGeneralRadio=true; maybeOpenGeneralRadio(); return;} String alarm = openAlarm(intent); if(alarm != null) { selected = alarm; mapStartDone = true; render(); return; } widgetIntent(intent); }
    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.75, dp(10) is 27.5 + 0.5
     * = 28.0, which gives 28.
     */
    private int dp(float n){return (int)(getResources().getDisplayMetrics().density*n+.5f);}
    /**
     * Only the red accent keeps red. Any other fill color produces a Design.BLUE surface, so a
     * caller passing amber gets blue.
     */
    private GradientDrawable accentBg(int fill,int r){return Design.surface(this,fill==red?Design.RED:Design.BLUE,r);}
    private GradientDrawable bg(int fill,int r){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(r));return d;}
    private GradientDrawable glass(int tint, int r){return Design.surface(this,Design.SURFACE,r);}
    /**
     * Circle background. A stroke of 0 means no outline; any other value draws a 1 dp ring in that
     * color.
     */
    private GradientDrawable oval(int color, int stroke){GradientDrawable d=new GradientDrawable();d.setShape(GradientDrawable.OVAL);d.setColor(color);if(stroke!=0)d.setStroke(dp(1),stroke);return d;}
    private GradientDrawable shape(int fill, float r) { GradientDrawable d=new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(r)); return d; }
    /**
     * Base text factory for every builder here: size in sp, 5 dp vertical padding and slightly
     * widened line spacing. bold switches the typeface.
     */
    private TextView text(String s,int sp,int color,boolean bold){TextView v=new TextView(this);v.setText(s);v.setTextSize(sp);v.setTextColor(color);v.setPadding(0,dp(5),0,dp(5));v.setLineSpacing(dp(1),1.04f);if(bold)v.setTypeface(null,Typeface.BOLD);return v;}
    /**
     * Passing ink as the color marks a secondary button, drawn with ink text at 14 sp on the
     * neutral glass surface. Any other color gives white 15 sp text on accentBg, which maps
     * everything except red to blue. The outline shadow color setters need API 28, hence the
     * version check. Each click plays a keyboard-tap haptic before it runs the action.
     */
    private Button button(String s,int color,Runnable r){Button b=new Button(this); boolean secondary=color==ink; b.setText(s);b.setTextSize(secondary?14:15);b.setTypeface(null,Typeface.BOLD);b.setTextColor(secondary?ink:0xffffffff);b.setAllCaps(false);b.setGravity(Gravity.CENTER);b.setPadding(dp(14),0,dp(14),0); GradientDrawable gd=secondary?glass(line,16):accentBg(color,16); b.setBackground(new RippleDrawable(android.content.res.ColorStateList.valueOf(0x36ffffff),gd,null)); b.setElevation(0f); if(Build.VERSION.SDK_INT>=28){b.setOutlineAmbientShadowColor(color);b.setOutlineSpotShadowColor(color);} b.setMinHeight(dp(48)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,dp(44));p.setMargins(0,dp(5),0,dp(5));b.setLayoutParams(p); b.setOnClickListener(v->{v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);r.run();}); return b;}
    /**
     * Secondary-style button with a 40 dp height and no margins. These params replace the 44 dp
     * margined params that button() set.
     */
    private Button compactButton(String s,Runnable r){Button b=button(s,ink,r);b.setTextSize(13);b.setLayoutParams(new LinearLayout.LayoutParams(-1,dp(40)));return b;}
    /**
     * Vertical tile with a 58 dp icon over a label of at most two lines. The icon gets its own
     * listener as well; setting a listener makes it clickable, so taps on the icon run the same
     * action as taps on the tile.
     */
    private LinearLayout roundAction(String glyph,String label,int color,Runnable action){LinearLayout a=column();a.setGravity(Gravity.CENTER);a.setPadding(dp(5),dp(7),dp(5),dp(6));a.setBackground(glass(color,18));a.setElevation(dp(3));RoundIconView icon=new RoundIconView(this);icon.configure(glyph,color,label);icon.setElevation(dp(2));a.addView(icon,new LinearLayout.LayoutParams(dp(58),dp(58)));TextView l=text(label,12,ink,true);l.setGravity(Gravity.CENTER);l.setMaxLines(2);l.setEllipsize(TextUtils.TruncateAt.END);a.addView(l,new LinearLayout.LayoutParams(-1,dp(38)));a.setClickable(true);a.setFocusable(true);a.setOnClickListener(v->{v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);action.run();});icon.setOnClickListener(v->{v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);action.run();});return a;}
    /**
     * quickRow expects rows of {glyph, label, color, Runnable}. It casts index 0 and 1 to String
     * and index 3 to Runnable, so any other order throws ClassCastException, and the icon of every
     * row is tinted blue. contactTile builds the avatar tile with a chevron, and statusGlass
     * builds the connection strip, both used on the client screen.
     */
    private void quickRow(LinearLayout base,Object[][] rows){LinearLayout p=column();p.setBackground(Design.surface(this,Design.SURFACE,18));for(Object[] row:rows){LinearLayout r=new LinearLayout(this);r.setGravity(Gravity.CENTER_VERTICAL);r.setPadding(dp(12),dp(4),dp(12),dp(4));RoundIconView icon=new RoundIconView(this);icon.configure((String)row[0],blue,(String)row[1]);r.addView(icon,new LinearLayout.LayoutParams(dp(34),dp(34)));TextView name=text((String)row[1],15,ink,true);LinearLayout.LayoutParams nameParams=new LinearLayout.LayoutParams(0,-2,1);nameParams.setMargins(dp(12),0,dp(8),0);r.addView(name,nameParams);r.addView(text("›",22,muted,false));Runnable action=(Runnable)row[3];r.setOnClickListener(v->action.run());icon.setOnClickListener(v->action.run());p.addView(r,new LinearLayout.LayoutParams(-1,dp(54)));}base.addView(p);}    private LinearLayout contactTile(String avatar,String name,String subtitle,int color,Runnable action){LinearLayout t=new LinearLayout(this);t.setOrientation(LinearLayout.HORIZONTAL);t.setGravity(Gravity.CENTER_VERTICAL);t.setPadding(dp(10),dp(10),dp(12),dp(10));t.setBackground(glass(color,20));t.setElevation(dp(4));RoundIconView icon=new RoundIconView(this);icon.configure(avatar,color,name);t.addView(icon,new LinearLayout.LayoutParams(dp(50),dp(50)));LinearLayout text=column();text.addView(text(name,15,ink,true));TextView sub=text(subtitle,10,Design.MUTED,true);sub.setLetterSpacing(.08f);text.addView(sub);LinearLayout.LayoutParams textParams=new LinearLayout.LayoutParams(0,-2,1);textParams.setMargins(dp(8),0,0,0);t.addView(text,textParams);TextView arrow=text("›",30,Design.MUTED,false);arrow.setGravity(Gravity.CENTER);t.addView(arrow,new LinearLayout.LayoutParams(dp(28),-1));t.setOnClickListener(v->{v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);action.run();});return t;}    private LinearLayout statusGlass(String title,String value){LinearLayout g=new LinearLayout(this);g.setOrientation(LinearLayout.HORIZONTAL);g.setGravity(Gravity.CENTER_VERTICAL);g.setPadding(dp(13),dp(10),dp(13),dp(10));g.setBackground(glass(green,18));TextView mark=text("●",18,Design.BLUE,true);g.addView(mark,new LinearLayout.LayoutParams(dp(28),-2));LinearLayout text=column();text.addView(text(title,13,ink,true));TextView subtitle=text(value,10,Design.MUTED,true);subtitle.setLetterSpacing(.12f);text.addView(subtitle);g.addView(text,new LinearLayout.LayoutParams(0,-2,1));g.addView(text("▂▄▆█",15,Design.BLUE,true));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.setMargins(0,dp(10),0,dp(8));g.setLayoutParams(p);return g;}
    /**
     * Ink-colored text pill with a 1 dp line-colored stroke and a ripple, fixed at 48 dp height.
     */
    private TextView pillButton(String s,int color,Runnable r){TextView b=text(s,14,ink,true);b.setGravity(Gravity.CENTER);GradientDrawable gd=bg(color,16);gd.setStroke(dp(1),line);b.setBackground(new RippleDrawable(android.content.res.ColorStateList.valueOf(0x28ffffff),gd,null));b.setOnClickListener(v->{v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);r.run();});b.setPadding(dp(12),0,dp(12),0);b.setMinHeight(dp(48));b.setLayoutParams(new LinearLayout.LayoutParams(-1,dp(48)));return b;}
    /**
     * Two-column row: the title takes the remaining width by weight 1 and the value sits at the
     * end, each wrapping to at most two lines. It serves for back links, alarm lists and event
     * entries.
     */
    private LinearLayout compactRow(String title,String value,Runnable action){LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.HORIZONTAL);r.setGravity(Gravity.CENTER_VERTICAL);r.setPadding(dp(13),dp(8),dp(13),dp(8));GradientDrawable gd=bg(panel,15);gd.setStroke(dp(1),line);r.setBackground(new RippleDrawable(android.content.res.ColorStateList.valueOf(0x20ffffff),gd,null));TextView t=text(title,14,ink,true);t.setMaxLines(2);r.addView(t,new LinearLayout.LayoutParams(0,-2,1));TextView v=text(value,12,muted,false);v.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);v.setMaxLines(2);LinearLayout.LayoutParams vp=new LinearLayout.LayoutParams(-2,-2);vp.setMargins(dp(10),0,0,0);r.addView(v,vp);r.setOnClickListener(x->action.run());r.setMinimumHeight(dp(52));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.setMargins(0,dp(4),0,dp(4));r.setLayoutParams(p);return r;}
    private LinearLayout column(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    /**
     * Full-width column card with 6 dp vertical margins. Callers often replace its background with
     * a tinted glass() after creating it.
     */
    private LinearLayout card(){LinearLayout c=column();c.setPadding(dp(15),dp(13),dp(15),dp(13));c.setBackground(glass(Color.rgb(42,118,154),20));c.setElevation(dp(3));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.setMargins(0,dp(6),0,dp(6));c.setLayoutParams(p);return c;}
    private TextView sectionTitle(String s){TextView t=text(s,13,muted,true);t.setLetterSpacing(.08f);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.setMargins(0,dp(11),0,dp(3));t.setLayoutParams(p);return t;}
    /**
     * The duty card's subtitle mentions location sharing only when the account may share
     * (can_share) and sharing is not switched off. A missing sharing key counts as on. The button
     * passes the current duty value to toggleDuty(), which flips it.
     */
    private LinearLayout dutyPanel(boolean duty){LinearLayout c=card();LinearLayout top=new LinearLayout(this);top.setOrientation(LinearLayout.HORIZONTAL);top.setGravity(Gravity.CENTER_VERTICAL);top.addView(text(duty?"● Дежурство включено":"○ Дежурство выключено",18,duty?green:muted,true),new LinearLayout.LayoutParams(0,-2,1));TextView r=text(label(role),12,muted,true); r.setGravity(Gravity.END); top.addView(r); c.addView(top);boolean short_=Api.prefs(this).getBoolean("can_share",false)&&Api.prefs(this).getBoolean("sharing",true);c.addView(text(duty?(short_?"Связь и рация всегда на приёме · положение ГБР передаётся команде":"Связь и рация всегда на приёме"):"Связь и рация на приёме · геопозиция и статус смены выключены",13,muted,false));Button b=button(duty?"Завершить дежурство":"Начать дежурство",duty?ink:blue,()->toggleDuty(duty));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,dp(50));p.setMargins(0,dp(8),0,0);b.setLayoutParams(p);c.addView(b);return c;}
    /**
     * Single-line field on a SURFACE_2 background. secret sets a different input type, used for
     * the PIN and password fields.
     */
    private EditText input(String hint,boolean secret){EditText e=new EditText(this);e.setHint(hint);e.setHintTextColor(muted);e.setTextSize(16);e.setTextColor(ink);e.setSingleLine(true);e.setBackground(bg(Design.SURFACE_2,14));e.setPadding(dp(12),dp(10),dp(12),dp(10));if(secret)e.setInputType(129);return e;}
    /**
     * Builds the shell skeleton: the toolbar on top, then a scroll view that takes all remaining
     * height by weight 1, with body inside it. render() empties and refills body. mainScroll is
     * kept so render() can restore the scroll offset.
     */
    private void base(){root=column();root.setBackgroundColor(Color.TRANSPARENT);root.setPadding(dp(12),dp(8),dp(12),0);setContentView(Design.brandFrame(this,root));root.setAlpha(1f);toolbar=column();root.addView(toolbar);ScrollView scroll=new ScrollView(this);mainScroll=scroll;scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false); scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);body=column();body.setPadding(0,dp(10),0,dp(18));scroll.addView(body);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));}
    /**
     * Stores a successful login. The previous user id is read before it is overwritten, so
     * LinkFirstRunActivity.markNewAccount can compare the two accounts. getJSONObject and
     * getJSONArray throw when the reply lacks user or roles; task() then reports a failure before
     * anything is stored.
     */
    private JSONObject saveLogin(String server,JSONObject r,String token)throws Exception{
        String previousUserId=Api.prefs(this).getString("user_id","");
        JSONArray roles=r.getJSONObject("user").getJSONArray("roles");
        contains(roles,"client");
        // commit writes synchronously on the io thread, so the token and server are on disk before
        // loginDone runs on the main thread. can_share and duty are reset, and the next state load
        // computes can_share again from the roles.
        Api.prefs(this).edit().putString("server",server).putString("token",token).putString("user_id",r.getJSONObject("user").optString("id")).putBoolean("can_share",false).putBoolean("duty",false).commit();
        LinkFirstRunActivity.markNewAccount(this,previousUserId); return r;
    }
    /**
     * loginDone runs on the main thread after saveLogin. It clears the role and state left from
     * any earlier session and starts the watch service and heartbeat. Then it sets the home
     * hand-off flag and finishes the hand-off at once.
     */
    private void lockAfterLogin(){AppLockActivity.launch(this);} private void loginDone(JSONObject r){PushBootstrap.forceSync(this);role="";state=null;startWatch();DeviceHeartbeat.send(this);pendingLoginHome=true;finishLoginHome();}
    /**
     * Consumes the pending flag once. A stored group link takes precedence over the messenger
     * home, and both paths finish this activity.
     */
    private void finishLoginHome(){if(pendingLoginHome){pendingLoginHome=false;if(!openPendingGroup())openMessengerHome();}}
    /**
     * Prepares the secure transport in the background and records any failure message under
     * link_keys_error, which success clears. Then it picks the next screen: the first-run link
     * flow when needed, the chat list once link_profile_done is set, otherwise the profile setup
     * with next=true. finish() with no transition removes this activity from the back stack.
     */
    private void openMessengerHome(){
        io.execute(()->{try{SecureTransport.ensureReady(this);Api.prefs(this).edit().remove("link_keys_error").apply();}catch(Exception e){Api.prefs(this).edit().putString("link_keys_error",String.valueOf(e.getMessage())).apply();}});
        Intent intent=LinkFirstRunActivity.needed(this)?new Intent(this,LinkFirstRunActivity.class):Api.prefs(this).getBoolean("link_profile_done",false)?new Intent(this,ChatActivity.class):new Intent(this,LinkProfileSetupActivity.class).putExtra("next",true);
        startActivity(intent);finish();overridePendingTransition(0,0);
    }
    /**
     * Extracts an invitation token from pasted text. A fragment of the form invite=<token> is
     * accepted on any host because it is checked before the host test, so a fragment invite=abc
     * gives abc. Otherwise only the two accepted hosts with a path starting link/i/ yield the
     * third segment. Anything else, including a parse failure, returns an empty string, which
     * legacyAccess treats as an old session code.
     */
    private String inviteToken(String value){
        try{
            Uri uri=Uri.parse(value.trim());
            String fragment=uri.getFragment();
            if(fragment!=null&&fragment.startsWith("invite="))return fragment.substring(7);
            List<String> parts=uri.getPathSegments();
            // The host comparison ignores case: links.example or app.example. Any other host yields an empty token.
            if(!"links.example".equalsIgnoreCase(uri.getHost())&&!"app.example".equalsIgnoreCase(uri.getHost()))return "";
            if(parts.size()>=3&&"link".equals(parts.get(0))&&"i".equals(parts.get(1)))return parts.get(2);
        }catch(Exception ignored){}
        return "";
    }

    /**
     * Accepts only https links on the group host whose path has exactly three segments,
     * link/g/<token> or link/join-group/<token>. The token must be 64 lowercase hex characters, so
     * an uppercase or shorter token falls through to the invite check.
     */
    private boolean handleGroupIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !"https".equals(uri.getScheme()) || !"app.example".equalsIgnoreCase(uri.getHost())) return false;
        List<String> path = uri.getPathSegments();
        String token = path.size() == 3 && "link".equals(path.get(0)) && ("g".equals(path.get(1)) || "join-group".equals(path.get(1))) ? path.get(2) : "";
        // Group links carry a 64-character hex token
        if (!token.matches("[a-f0-9]{64}")) return false;
        // Clearing the data stops later checks of this intent object from handling the link again.
        // The token waits in preferences, so a login in between does not lose it.
        intent.setData(null);
        Api.prefs(this).edit().putString("pending_group_link", token).apply();
        // When logged out, the login form appears, and loginDone → finishLoginHome →
        // openPendingGroup opens the group after sign-in. When logged in, the group preview opens
        // now.
        if (Api.prefs(this).getString("token", "").isEmpty()) login(); else openPendingGroup();
        return true;
    }

    /**
     * Removes the stored token before starting the preview, so it is used once. It returns false
     * when none is stored, which lets finishLoginHome fall back to the messenger home.
     */
    private boolean openPendingGroup() {
        String token = Api.prefs(this).getString("pending_group_link", "");
        if (token.isEmpty()) return false;
        Api.prefs(this).edit().remove("pending_group_link").apply();
        startActivity(new Intent(this, GroupActivity.class).putExtra("mode", "preview").putExtra("link_token", token));
        finish();
        return true;
    }

    /**
     * Invite links are handled only after group links have been ruled out. The scheme check here
     * ignores case, unlike the group check, and the path must start with link/i/. The login form
     * is drawn first, so the confirmation dialog sits over it and Cancel leaves the user at login.
     */
    private boolean handleInviteIntent(Intent intent) {
        if (handleGroupIntent(intent)) return true;
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || !"app.example".equalsIgnoreCase(uri.getHost())) return false;
        List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !"link".equals(path.get(0)) || !"i".equals(path.get(1))) return false;
        String token = path.get(2);
        intent.setData(null);
        login();
        new AlertDialog.Builder(this).setTitle("Вход по приглашению")
                .setMessage("Войти в аккаунт по этой ссылке-приглашению?")
                .setPositiveButton("Войти", (dialog, which) -> {
                    toast("Подключаем аккаунт…");
                    task(() -> {
                        // The redeem call goes to the fixed link base rather than the stored
                        // server. saveLogin then records that base as the server for later calls.
                        JSONObject reply = Api.call("https://app.example/link", "", "POST", "/invitations/redeem", Api.obj("token", token));
                        return saveLogin("https://app.example/link", reply, reply.getString("token"));
                    }, this::loginDone);
                })
                .setNegativeButton("Отмена", null)
                .show();
        return true;
    }

    /**
     * Dialog for signing in with a pasted invitation link or an old code. The positive button is
     * rebound after show, so an empty entry sets an error and keeps the dialog open. The dialog is
     * dismissed only from the success callback, so a failed request leaves it open for another
     * try.
     */
    private void legacyAccess() {
        EditText input = input("Ссылка-приглашение или старый код", false);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Вход по ссылке или старому коду").setView(input)
                .setPositiveButton("Войти", null).setNegativeButton("Отмена", null).create();
        dialog.setOnShowListener(result -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = input.getText().toString().trim();
            if (value.isEmpty()) { input.setError("Вставьте приглашение"); return; }
            // Both values are read on the main thread before the request is queued. A non-empty
            // invite token selects the redeem path; an empty one selects the old-code path.
            String base = Api.base(this); String invite = inviteToken(value);
            task(() -> {
                JSONObject raw;
                String tokenValue;
                if (false) {
                    raw = Api.call(base, "", "POST", "/invitations/redeem", Api.obj("token", !invite.isEmpty() ? invite : value));
                    tokenValue = raw.getString("token");
                } else if (invite.isEmpty()) {
                    // Not an invitation link: treat the input as an old session code
                    raw = Api.call(base, value, "GET", "/session", null);
                    // The old code is itself the bearer token: GET /session checks it, and the
                    // same string is stored as the token.
                    tokenValue = value;
                } else {
                    raw = Api.call(base, "", "POST", "/invitations/redeem", Api.obj("token", invite));
                    tokenValue = raw.getString("token");
                }
                return saveLogin(base, raw, tokenValue);
            }, reply -> { dialog.dismiss(); loginDone(reply); });
        }));
        dialog.show();
    }

    /**
     * Switches to the login form. Setting screen to "login" and nulling state and the shell views
     * makes render(), refresh() and bootstrapState() stop touching the old layout. Under
     * Design.green() the logo is drawn at 220 dp, otherwise at 96 dp.
     */
    private void login() {
        screen = "login";
        state = null; root = null; body = null; toolbar = null; mainScroll = null;
        Design.window(this);
        FrameLayout stage = new FrameLayout(this); stage.addView(new MayakBackdropView(this), new FrameLayout.LayoutParams(-1,-1));
        ScrollView page = new ScrollView(this);
        page.setFillViewport(true);
        page.setVerticalScrollBarEnabled(false);
        page.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout column = column();
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(28), dp(18), dp(28), dp(28));
        page.addView(column, new FrameLayout.LayoutParams(-1, -1)); stage.addView(page, new FrameLayout.LayoutParams(-1, -1)); setContentView(stage);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.griffin_icon_link); logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setBackground(oval(0xFF061F13, 0xFF53EE91)); logo.setClipToOutline(true);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(Design.green() ? 220 : 96), dp(Design.green() ? 220 : 96));
        logoParams.setMargins(0, dp(6), 0, dp(2));
        column.addView(logo, logoParams);
        TextView title = text("Маяк Связь", 32, ink, true); title.setGravity(Gravity.CENTER); title.setLetterSpacing(0.025f);
        column.addView(title, new LinearLayout.LayoutParams(-1, dp(56)));
        TextView uppercase = text("З А Щ И Щ Ё Н Н А Я   С В Я З Ь", 10, muted, false); uppercase.setGravity(Gravity.CENTER);
        column.addView(uppercase, new LinearLayout.LayoutParams(-1, dp(32)));
        TextView tagline = text("СООБЩЕНИЯ · ЗВОНКИ · E2EE", 11, green, true); tagline.setGravity(Gravity.CENTER);
        column.addView(tagline, new LinearLayout.LayoutParams(-1, dp(28)));

        EditText phone = input("Телефон +7XXXXXXXXXX", false), pin = input("PIN / пароль", true);
        // Prefills the last identifier that logged in successfully; it is stored in lowercase.
        phone.setText(Api.prefs(this).getString("last_login", ""));
        for(EditText e:new EditText[]{phone,pin}){ GradientDrawable bg=Design.surface(this,Design.green()?0x99041910:Design.SURFACE_2,22); bg.setStroke(dp(1),0xFF42D77E); e.setBackground(bg); e.setTextColor(ink); e.setHintTextColor(muted); e.setPadding(dp(18),0,dp(18),0); }
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(-1, dp(56)); phoneParams.setMargins(0, dp(8), 0, 0); column.addView(phone, phoneParams); LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(-1, dp(56)); pinParams.setMargins(0, dp(8), 0, 0); column.addView(pin, pinParams);
        Button join = button("Войти", blue, () -> {
            String identifier = phone.getText().toString().trim(), credential = pin.getText().toString();
            if(identifier.isEmpty()){ phone.setError("Введите телефон или логин"); return; }
            // Validation runs in order. An empty identifier fails. One starting with + must be +7
            // followed by exactly ten digits, so +79001234567 passes and +7900 fails. Text without
            // + is taken as a login name with no format check.
            if(identifier.startsWith("+") && !identifier.matches("\\+7\\d{10}")){ phone.setError("Формат: +7XXXXXXXXXX"); return; }
            // The credential is not trimmed and must have at least 6 characters.
            if(credential.length()<6){ pin.setError("Введите PIN или пароль"); return; }
            // last_login is written only after /login returned, since a thrown error skips the
            // rest of the lambda.
            String base=Api.base(this); task(() -> { JSONObject r=Api.call(base,"","POST","/login",Api.obj("username",identifier,"password",credential)); Api.prefs(this).edit().putString("last_login",identifier.toLowerCase()).apply(); return saveLogin(base,r,r.getString("token")); }, this::loginDone);
        });
        GradientDrawable joinBg=shape(0xFF08733E,28); joinBg.setStroke(dp(1),0xFF5FF8A0); join.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),joinBg,null)); join.setTextSize(18); LinearLayout.LayoutParams joinParams=new LinearLayout.LayoutParams(-1,dp(56)); joinParams.setMargins(0,dp(12),0,dp(2)); join.setLayoutParams(joinParams); column.addView(join);
        TextView forgot=text("Забыли PIN?",14,0xFF63F0A0,true); forgot.setGravity(Gravity.CENTER); forgot.setPadding(0,dp(10),0,dp(10));
        // The recovery dialog only explains the options. Its positive button opens the same invite
        // or old-code dialog as the link below.
        forgot.setOnClickListener(view -> new AlertDialog.Builder(this).setTitle("Восстановление PIN").setMessage("Если PIN забыт, администратор может выдать новый PIN в карточке пользователя. Также можно войти по действующей ссылке-приглашению.").setPositiveButton("Войти по приглашению",(d,w)->legacyAccess()).setNegativeButton("Закрыть",null).show());
        column.addView(forgot,new LinearLayout.LayoutParams(-1,dp(50)));
        TextView legacy=text("Войти по ссылке / старому коду", 13, 0xFFBAD0C1, false); legacy.setGravity(Gravity.CENTER); legacy.setOnClickListener(view->legacyAccess()); column.addView(legacy,new LinearLayout.LayoutParams(-1,dp(36)));
        TextView update=text("↻   Проверить обновления", 13, 0xFF93B7A0, false); update.setGravity(Gravity.CENTER); update.setPadding(0,dp(8),0,dp(8));
        update.setOnClickListener(view -> UpdateManager.check(this, true)); column.addView(update,new LinearLayout.LayoutParams(-1,dp(50)));
    }

    /**
     * Builds the same login form as login(), with fixed dark-green colors and a 220 dp logo
     * instead of the Design theme values. Its click handlers are identical.
     */
    private void legacyLogin() {
        screen = "login";
        state = null; root = null; body = null; toolbar = null; mainScroll = null;
        getWindow().setStatusBarColor(0xFF00120A);
        getWindow().setNavigationBarColor(0xFF00120A);
        FrameLayout stage = new FrameLayout(this);
        stage.addView(new MayakBackdropView(this), new FrameLayout.LayoutParams(-1, -1));
        ScrollView page = new ScrollView(this);
        page.setFillViewport(true);
        page.setVerticalScrollBarEnabled(false);
        page.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout content = column();
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(28), dp(18), dp(28), dp(28));
        page.addView(content, new FrameLayout.LayoutParams(-1, -1));
        stage.addView(page, new FrameLayout.LayoutParams(-1, -1));
        setContentView(stage);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.griffin_icon_link);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setBackground(oval(0xFF061F13, 0xFF53EE91));
        logo.setClipToOutline(true);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(220), dp(220));
        logoParams.setMargins(0, dp(6), 0, dp(2));
        content.addView(logo, logoParams);

        TextView product = text("Маяк Связь", 40, 0xFFFFFFFF, true);
        product.setGravity(Gravity.CENTER);
        product.setLetterSpacing(0.025f);
        content.addView(product, new LinearLayout.LayoutParams(-1, dp(56)));
        TextView subtitle = text("З А Щ И Щ Ё Н Н А Я   С В Я З Ь", 10, 0xFFA6C9B2, false);
        subtitle.setGravity(Gravity.CENTER);
        content.addView(subtitle, new LinearLayout.LayoutParams(-1, dp(32)));
        TextView tagline = text("СООБЩЕНИЯ · ЗВОНКИ · E2EE", 11, 0xFF5FE996, true);
        tagline.setGravity(Gravity.CENTER);
        content.addView(tagline, new LinearLayout.LayoutParams(-1, dp(28)));

        EditText phone = input("Телефон +7XXXXXXXXXX", false);
        EditText pin = input("PIN / пароль", true);
        phone.setText(Api.prefs(this).getString("last_login", ""));
        for (EditText field : new EditText[]{phone, pin}) {
            GradientDrawable bg = shape(0x99041910, 22);
            bg.setStroke(dp(1), 0xFF42D77E);
            field.setBackground(bg);
            field.setTextColor(0xFFFFFFFF);
            field.setHintTextColor(0xFF8BAB98);
            field.setPadding(dp(18), 0, dp(18), 0);
        }
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(-1, dp(56));
        phoneParams.setMargins(0, dp(8), 0, 0);
        content.addView(phone, phoneParams);
        LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(-1, dp(56));
        pinParams.setMargins(0, dp(8), 0, 0);
        content.addView(pin, pinParams);

        Button login = button("Войти", blue, () -> {
            String identifier = phone.getText().toString().trim();
            String credential = pin.getText().toString();
            if (identifier.isEmpty()) { phone.setError("Введите телефон или логин"); return; }
            if (identifier.startsWith("+") && !identifier.matches("\\+7\\d{10}")) { phone.setError("Формат: +7XXXXXXXXXX"); return; }
            if (credential.length() < 6) { pin.setError("Введите PIN или пароль"); return; }
            String base = Api.base(this);
            task(() -> {
                JSONObject reply = Api.call(base, "", "POST", "/login", Api.obj("username", identifier, "password", credential));
                Api.prefs(this).edit().putString("last_login", identifier.toLowerCase()).apply();
                return saveLogin(base, reply, reply.getString("token"));
            }, this::loginDone);
        });
        GradientDrawable button = shape(0xFF08733E, 28);
        button.setStroke(dp(1), 0xFF5FF8A0);
        login.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), button, null));
        login.setTextSize(18);
        LinearLayout.LayoutParams joinParams = new LinearLayout.LayoutParams(-1, dp(56));
        joinParams.setMargins(0, dp(12), 0, dp(2));
        login.setLayoutParams(joinParams);
        content.addView(login);

        TextView forgot = text("Забыли PIN?", 14, 0xFF63F0A0, true);
        forgot.setGravity(Gravity.CENTER);
        forgot.setPadding(0, dp(10), 0, dp(10));
        forgot.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle("Восстановление PIN")
                .setMessage("Если PIN забыт, администратор может выдать новый PIN в карточке пользователя. Также можно войти по действующей ссылке-приглашению.")
                .setPositiveButton("Войти по приглашению", (dialog, which) -> legacyAccess())
                .setNegativeButton("Закрыть", null)
                .show());
        content.addView(forgot, new LinearLayout.LayoutParams(-1, dp(50)));

        TextView legacy = text("Войти по ссылке / старому коду", 13, 0xFFBAD0C1, false);
        legacy.setGravity(Gravity.CENTER);
        legacy.setOnClickListener(view -> legacyAccess());
        content.addView(legacy, new LinearLayout.LayoutParams(-1, dp(36)));

        TextView update = text("↻   Проверить обновления", 13, 0xFF93B7A0, false);
        update.setGravity(Gravity.CENTER);
        update.setPadding(0, dp(8), 0, dp(8));
        update.setOnClickListener(view -> UpdateManager.check(this, true));
        content.addView(update, new LinearLayout.LayoutParams(-1, dp(50)));
    }

    /**
     * Builds the help shell: a header with logo, title, optional lock button and settings gear, a
     * connection status line, the scrollable body, and Design's bottom navigation with Помощь
     * selected.
     */
    private void shell() {
        screen = "home"; base();
        LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(0,dp(2),0,dp(2));
        ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.griffin_icon_link); logo.setScaleType(ImageView.ScaleType.CENTER_CROP); logo.setBackground(Design.surface(this,0xff0b2b19,18)); logo.setClipToOutline(true); logo.setContentDescription("Грифон Маяка"); head.addView(logo,new LinearLayout.LayoutParams(dp(42),dp(42)));
        TextView title=text("Маяк · Помощь",20,ink,true); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,dp(42),1); tp.setMargins(dp(10),0,dp(6),0); head.addView(title,tp);
        // The lock button appears only where app lock is supported. With protection off it
        // explains this and opens settings; with no lock configured it opens setup; otherwise it
        // locks at once and shows the lock screen.
        if(AppLockManager.supported()){ RoundIconView lock=new RoundIconView(this); lock.configure("lock",blue,"Заблокировать Маяк"); lock.setOnClickListener(v->{ if(!AppLockManager.protectionEnabled(this)){toast("Защита приложения выключена — включите её в настройках");settings();} else if(!AppLockManager.configured(this)) AppLockActivity.launch(this); else{AppLockManager.lockNow(); AppLockActivity.launch(this);} }); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(34),dp(34)); lp.setMargins(0,0,dp(6),0); head.addView(lock,lp); }
        RoundIconView gear=new RoundIconView(this); gear.configure("settings",blue,"Настройки"); gear.setOnClickListener(v->settings()); head.addView(gear,new LinearLayout.LayoutParams(dp(40),dp(40))); toolbar.addView(head);
        LinearLayout line=new LinearLayout(this); line.setGravity(Gravity.CENTER_VERTICAL); connection=text("Подключаем защищённый канал…",11,muted,false); connection.setSingleLine(true); line.addView(connection,new LinearLayout.LayoutParams(0,dp(38),1)); toolbar.addView(line);
        root.addView(Design.navigation(this,"Помощь"));
        // With prefetched state the shell renders at once and records the fingerprint, so the
        // first poll redraws only if something changed. Without state, render() shows the client
        // view, because it treats null state that way, and bootstrapState() follows 80 ms later.
        if(state!=null){JSONArray r=state.optJSONObject("user").optJSONArray("roles"); Api.prefs(this).edit().putBoolean("can_share", contains(r,"responder")).apply(); if(role.isEmpty()&&r!=null)role=r.optString(0); connection.setText("● Онлайн · 🔒 E2EE"); connection.setTextColor(green); if(roleButton!=null)roleButton.setText(label(role)+" ▾"); fingerprint=visualFingerprint(state); render(); lastRender=System.currentTimeMillis(); maybeOpenGeneralRadio(); }
        else { render(); main.postDelayed(this::bootstrapState,80); }
    }

    /**
     * Initial load of the state snapshot. It does not use the busy flag, so it can overlap a
     * refresh. Errors while building the UI are caught as Throwable, and network or decryption
     * errors as Exception. Both replace the body with the message and a retry button that calls
     * this method again.
     */
    private void bootstrapState(){
        if(screen.equals("login")) return;
        io.execute(() -> { try { SecureTransport.ensureReady(this); JSONObject st=SecureTransport.decryptState(this, Api.call(this,"GET","/state",null)); main.post(() -> { try{
            // The activity may have been destroyed or switched to login while the request ran; the
            // result is then dropped.
            if(isDestroyed()||screen.equals("login")) return;
            state=st; JSONArray r=state.optJSONObject("user").optJSONArray("roles"); if(role.isEmpty()&&r!=null) role=r.optString(0); Api.prefs(this).edit().putBoolean("can_share", contains(r,"responder")).apply(); if(connection!=null){connection.setText("● Онлайн · 🔒 E2EE"); connection.setTextColor(green);} if(roleButton!=null)roleButton.setText(label(role)+" ▾"); fingerprint=visualFingerprint(st); render(); lastRender=System.currentTimeMillis(); maybeOpenGeneralRadio();
        } catch(Throwable e){ if(connection!=null){connection.setText("Ошибка интерфейса · "+e.getClass().getSimpleName());connection.setTextColor(red);} body.removeAllViews(); body.addView(text("Не удалось отобразить данные: "+e.getMessage(),15,red,true)); body.addView(button("Повторить загрузку",blue,this::bootstrapState)); } }); }
        catch(Exception e){ main.post(() -> { if(isDestroyed()||screen.equals("login")) return; if(connection!=null){connection.setText("Нет связи · "+e.getMessage());connection.setTextColor(red);} body.removeAllViews(); body.addView(text("Сервер не загрузился: "+e.getMessage(),15,red,true)); body.addView(button("Повторить",blue,this::bootstrapState)); }); } });
    }

    /**
     * Lets a user with several roles pick the working role. Choosing clears the selection and the
     * fingerprint, so render() shows that role's home and the next refresh counts as changed.
     */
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
     * Returns 0 when the array is missing or the value is not found, so the role dialog then
     * preselects the first entry.
     */
    private int indexOf(JSONArray a, String value){ if(a==null) return 0; for(int i=0;i<a.length();i++) if(value.equals(a.optString(i))) return i; return 0; }
    private boolean contains(JSONArray a, String value){ if(a==null) return false; for(int i=0;i<a.length();i++) if(a.optString(i).equals(value)) return true; return false; }

    /**
     * Maps server status and role keys to Russian labels. Unknown keys come back unchanged, so an
     * unexpected status such as "other" shows as-is.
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

    /**
     * Runs on the main thread with the reply that a Work produced.
     */
    private interface Done { void run(JSONObject data); }

    /**
     * Runs on the io thread and may block on network calls. Any exception it throws becomes the
     * error dialog in task().
     */
    private interface Work { JSONObject run() throws Exception; }
    /**
     * Single-flight request helper. A second call while busy is refused with a toast and dropped.
     * refresh() shares the same flag, so polls pause while a task runs. busy is cleared on the
     * main thread before done runs, which lets done call refresh(true) without being refused.
     */
    private void task(Work work, Done done) {
        if (busy) { toast("Дождитесь завершения запроса"); return; }
        busy = true;
        io.execute(() -> {
            try { JSONObject data = work.run(); main.post(() -> { busy=false; if(!isDestroyed()) done.run(data); }); }
            catch (Exception e) { main.post(() -> { busy=false; if(!isDestroyed()) new AlertDialog.Builder(this).setTitle("Не удалось выполнить").setMessage(e.getMessage()).setPositiveButton("Понятно", null).show(); }); }
        });
    }
    /**
     * Shared POST path for status and cancel requests. Success shows Сохранено and forces a redraw
     * with fresh state.
     */
    private void post(String path, JSONObject data) { task(() -> Api.call(this, "POST", path, data), d -> { toast("Сохранено"); refresh(true); }); }

    /**
     * Asks WatchService to silence the local siren. Any failure to start the service is ignored.
     */
    private void silenceLocal() { try { startService(new Intent(this, WatchService.class).setAction("SILENCE")); } catch (Exception e) {} }
    /**
     * The same silence request, limited to one alarm id.
     */
    private void silenceAlarm(String id) { try { startService(new Intent(this, WatchService.class).setAction("SILENCE").putExtra("alarm", id)); } catch (Exception e) {} }
    /**
     * Accepting an alarm silences its siren on this device before the status is posted.
     */
    private void setAlarmStatus(String id, String status) { if ("accepted".equals(status)) silenceAlarm(id); post("/alarms/" + id + "/status", Api.obj("status", status)); }

    // Signature of the visible state; a refresh re-renders only when it changes.
    private String visualFingerprint(JSONObject d) {
        // Each section writes a tagged entry per element, holding only the fields the screens
        // show. Changes in other fields, such as coordinates or timestamps, therefore do not cause
        // a redraw. For an alarm with id 5, status new and no cancel request, the entry is
        // a:5:new:0;.
        StringBuilder b = new StringBuilder();
        JSONArray nested;
        nested=d.optJSONArray("alarms"); for(int i=0;nested!=null&&i<nested.length();i++){ JSONObject o=nested.optJSONObject(i); if(o!=null) b.append("a:").append(o.optString("id")).append(':').append(o.optString("status")).append(':').append(o.optInt("cancel_requested")).append(';'); }
        nested=d.optJSONArray("assignments"); for(int i=0;nested!=null&&i<nested.length();i++){ JSONObject o=nested.optJSONObject(i); if(o!=null) b.append("g:").append(o.optString("alarm_id")).append(':').append(o.optString("group_id")).append(';'); }
        nested=d.optJSONArray("members"); for(int i=0;nested!=null&&i<nested.length();i++){ JSONObject o=nested.optJSONObject(i); if(o!=null) b.append("m:").append(o.optString("alarm_id")).append(':').append(o.optString("user_id")).append(':').append(o.optString("status")).append(';'); }
        nested=d.optJSONArray("groups"); for(int i=0;nested!=null&&i<nested.length();i++){ JSONObject o=nested.optJSONObject(i); if(o!=null) b.append("G:").append(o.optString("id")).append(':').append(o.optString("name")).append(';'); }
        // active defaults to 1, the same default the radio picker and group panel use for a
        // missing flag.
        nested=d.optJSONArray("users"); for(int i=0;nested!=null&&i<nested.length();i++){ JSONObject o=nested.optJSONObject(i); if(o!=null) b.append("u:").append(o.optString("id")).append(':').append(o.optString("name")).append(':').append(o.optString("roles")).append(':').append(o.optString("group_id")).append(':').append(o.optInt("active",1)).append(';'); }
        nested=d.optJSONArray("calls"); for(int i=0;nested!=null&&i<nested.length();i++){ JSONObject o=nested.optJSONObject(i); if(o!=null) b.append("c:").append(o.optString("id")).append(':').append(o.optString("status")).append(':').append(o.optString("ended_reason")).append(';'); }
        // Only the first 30 events are part of the signature.
        nested=d.optJSONArray("events"); for(int i=0;nested!=null&&i<nested.length()&&i<30;i++){ JSONObject o=nested.optJSONObject(i); if(o!=null) b.append("e:").append(o.optString("id")).append(':').append(o.optString("kind")).append(':').append(o.optString("body")).append(';'); }
        return b.toString();
    }
    /**
     * Fetches and decrypts the state, then updates the shared fields on the main thread.
     * rebuild=true forces a redraw; otherwise the body is rebuilt only when the fingerprint
     * differs and the home screen is showing.
     */
    private void refresh(boolean rebuild) {
        if (busy || screen.equals("login")) return;
        busy = true;
        // A 401 reply stops WatchService, removes the token, switches duty off and shows the login
        // form, while the stored alarm stays. Other errors turn the status line red and redraw
        // with the old state.
        io.execute(() -> { try {
            SecureTransport.ensureReady(this);
            JSONObject d = SecureTransport.decryptState(this, Api.call(this,"GET","/state",null));
            main.post(() -> { busy=false;
                if(isDestroyed()||screen.equals("login")) return;
                state=d;
                JSONArray sr=state.optJSONObject("user").optJSONArray("roles");
                Api.prefs(this).edit().putBoolean("can_share", contains(sr,"responder")).apply();
                // If no working role has been chosen yet, the first server role becomes it.
                if(role.isEmpty()) role=state.optJSONObject("user").optJSONArray("roles").optString(0);
                if(connection!=null){connection.setText("● Онлайн · 🔒 E2EE"); connection.setTextColor(green);} if(roleButton!=null) roleButton.setText(label(role)+" ▾");
                String next=visualFingerprint(d);
                // On any difference the new fingerprint is stored; the redraw itself happens only
                // on the home screen.
                if(rebuild || !next.equals(fingerprint)){ fingerprint=next; if(screen.equals("home")){render(); lastRender=System.currentTimeMillis();} }
            });
        } catch(Exception e){ main.post(() -> { busy=false; if(e instanceof Api.ApiException && ((Api.ApiException)e).code==401){ stopService(new Intent(this,WatchService.class)); Api.prefs(this).edit().remove("token").putBoolean("duty",false).apply(); login(); toast("Войдите по новому приглашению. Сохранённая тревога останется на устройстве."); return; } if(connection!=null){connection.setText("Нет подтверждения связи · "+e.getMessage()); connection.setTextColor(red);} if(screen.equals("home")) render(); }); }
        });
    }
    /**
     * Rebuilds the whole body from the shared fields. It returns on any screen other than home,
     * which also covers the login form, where body is null.
     */
    private void render() {
    if(!screen.equals("home")) return;
    // Cancels any running body animation and resets alpha and offset, so a redraw in the middle of
    // an animation is not left faded or shifted.
    body.animate().cancel(); body.setAlpha(1f); body.setTranslationY(0f);
    // The scroll offset is read before the views are removed. It is restored in a posted runnable
    // rather than at once, because the emptied body has nothing to scroll. This keeps a 5-second
    // refresh from jumping the list to the top.
    int previousScroll=mainScroll==null?0:mainScroll.getScrollY(); body.removeAllViews();
    if(mainScroll!=null) mainScroll.post(()->mainScroll.scrollTo(0,previousScroll));
    // callBanner() only asks CallCoordinator to sync; it adds no views here.
    if(state!=null) callBanner();
    // A selected alarm shows its detail; clients, and anyone before state or roles arrive, get the
    // SOS screen; every team role gets the dashboard.
    if(state!=null&&!selected.isEmpty()) detail(); else if(state==null||role.isEmpty()||"client".equals(role)) client(); else staff();
}

    /**
     * Linear search by id. Returns null when there is no state or no match.
     */
    private JSONObject findAlarm(String id){ if(state==null) return null; JSONArray a=state.optJSONArray("alarms"); for(int i=0;i<a.length();i++) if(a.optJSONObject(i).optString("id").equals(id)) return a.optJSONObject(i); return null; }
    /**
     * Looks in users first, then in directory, and returns the first object with that id.
     */
    private JSONObject findUser(String id){ if(state==null||id==null) return null; for(String name:new String[]{"users","directory"}){JSONArray a=state.optJSONArray(name); for(int i=0;a!=null&&i<a.length();i++){JSONObject o=a.optJSONObject(i); if(o!=null&&id.equals(o.optString("id")))return o;}} return null; }
    /**
     * Name of the user's group, or empty when the user, the state or the group is missing.
     */
    private String userGroup(JSONObject u){ if(u==null||state==null)return ""; String g=u.optString("group_id"); JSONArray a=state.optJSONArray("groups"); for(int i=0;a!=null&&i<a.length();i++){JSONObject o=a.optJSONObject(i); if(g.equals(o.optString("id")))return o.optString("name");} return ""; }
    /**
     * A person counts as contactable only if they appear in the directory array; presence in users
     * alone does not count.
     */
    private boolean canContactUser(String id){ JSONArray a=state==null?null:state.optJSONArray("directory"); for(int i=0;a!=null&&i<a.length();i++)if(id.equals(a.optJSONObject(i).optString("id")))return true; return false; }

    /**
     * Passes the person as a JSON string, together with the group name and the contactable flag.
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

    /**
     * Client SOS view. The active alarm id comes from preferences. When none is stored, the first
     * non-closed alarm in the state is adopted and marked delivered, because the server already
     * has it.
     */
    private void client() {
        String aid=Api.prefs(this).getString("alarm",""); JSONObject a=findAlarm(aid);
        if(state!=null&&aid.isEmpty()){ JSONArray alarms=state.optJSONArray("alarms"); for(int i=0;i<alarms.length();i++){ JSONObject candidate=alarms.optJSONObject(i); if(!candidate.optString("status").equals("closed")){a=candidate;aid=a.optString("id");Api.prefs(this).edit().putString("alarm",aid).putBoolean("delivered",true).apply();break;}} }
        // A closed alarm clears every stored SOS key and resets the view to the ready state.
        // startWatch() then runs again with the alarm gone.
        if(a!=null&&a.optString("status").equals("closed")){Api.prefs(this).edit().remove("alarm").putBoolean("delivered",false).remove("sos_started_at").remove("sos_delivery_error").remove("location_error").remove("location_sent_at").apply(); a=null;aid=""; startWatch();}
        body.addView(text(state==null?"Ваша тревожная кнопка":state.optJSONObject("user").optString("name"),23,ink,true));
        // Three titles: with no alarm the user is invited to tap, a delivered alarm is reported as
        // passed on, and an undelivered one as being sent.
        TextView statusTitle=text(aid.isEmpty()?"Нажмите SOS,\nесли нужна помощь":Api.prefs(this).getBoolean("delivered",false)?"Тревога передана":"Передаём тревогу…",aid.isEmpty()?25:22,ink,true);
        statusTitle.setGravity(Gravity.CENTER);
        statusTitle.setLineSpacing(dp(2),1.05f);
        LinearLayout.LayoutParams statusLp=new LinearLayout.LayoutParams(-1,-2);
        statusLp.setMargins(0,dp(8),0,0);
        body.addView(statusTitle,statusLp);
        // Beacon height in dp is half the screen height minus 70, clamped to 238..300. A 640 dp
        // screen gives 250; an 800 dp screen gives 330, capped to 300; a 500 dp screen gives 180,
        // raised to 238.
        int visualHeight=Math.min(300,Math.max(238,getResources().getConfiguration().screenHeightDp/2-70));
        BeaconView beacon=new BeaconView(this,true);
        // The beacon starts an SOS only while no alarm is stored. Afterwards it is not clickable,
        // so a second tap cannot raise another alarm.
        if(aid.isEmpty()) beacon.setOnClickListener(x->{x.performHapticFeedback(16);sos();}); else beacon.setClickable(false);
        LinearLayout.LayoutParams beaconLp=new LinearLayout.LayoutParams(-1,dp(visualHeight));beaconLp.setMargins(0,0,0,dp(8));body.addView(beacon,beaconLp);
        if(aid.isEmpty()){ LinearLayout call=contactTile("phone","Позвонить","диспетчеру",Design.BLUE,this::callDispatcher); body.addView(call,new LinearLayout.LayoutParams(-1,dp(78))); addEmergencyServicesLink(); body.addView(statusGlass(state==null?"Подключаемся к диспетчерской":"Сервер доступен","Готовность телефона — Меню → Настройки")); TextView connectivity=text("При тревоге координаты передаются автоматически до завершения вызова.",11,Color.rgb(92,132,155),false); connectivity.setGravity(Gravity.CENTER); body.addView(connectivity); } else {
            // Delivery counts as confirmed when the delivered flag is set or the alarm is already
            // in the server state. The large line then shows the server status label, or a generic
            // received text while the alarm is not yet in the state.
            boolean delivery=Api.prefs(this).getBoolean("delivered",false)||a!=null; LinearLayout deliveryCard=card(); deliveryCard.addView(text(delivery?(a==null?"Сервер получил тревогу":label(a.optString("status"))):"Отправляем тревогу…",25,delivery?blue:red,true)); deliveryCard.addView(text(delivery?"Ожидайте подтверждения действий команды.":"Доставка ещё не подтверждена. Повторяем отправку при появлении связи.",17,muted,false)); if(a!=null){deliveryCard.addView(text(coordText(a),15,muted,false)); if(a.optInt("cancel_requested")==1)deliveryCard.addView(text("Запрос отмены передан диспетчеру",16,red,true));}
            // The cancel request posts to the cancel endpoint through post(), so it shares the
            // busy guard and forces a refresh on success.
            deliveryCard.addView(button("Проверить связь",ink,()->startWatch())); String alarm=aid; deliveryCard.addView(button("Запросить отмену",ink,()->new AlertDialog.Builder(this).setTitle("Запросить отмену?").setMessage("Вызов закроет диспетчер после проверки.").setPositiveButton("Отправить",(d,w)->post("/alarms/"+alarm+"/cancel",Api.obj())).setNegativeButton("Назад",null).show())); body.addView(deliveryCard); if(delivery){ LinearLayout call=contactTile("phone","Позвонить","диспетчеру",Design.BLUE,this::callDispatcher); body.addView(call,new LinearLayout.LayoutParams(-1,dp(78))); addEmergencyServicesLink(); } if(state!=null) showEvents(aid,false); }
        body.addView(text("Учебный пилот · реальные экстренные службы не подключены · экстренный номер 112",12,muted,false));
    }
    /**
     * Adds a link under the dispatcher tile that opens the emergency number chooser.
     */
    private void addEmergencyServicesLink(){ TextView link=text("Экстренные службы · выбрать номер",12,Design.BLUE,true); link.setGravity(Gravity.CENTER); link.setContentDescription("Открыть список официальных номеров экстренных служб"); link.setOnClickListener(v->showEmergencyServices()); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(38)); lp.setMargins(0,dp(1),0,dp(4)); body.addView(link,lp); }
    /**
     * Lists five numbers, each in its own row, inside one dialog. The window animation is set only
     * when the dialog has a window.
     */
    private void showEmergencyServices(){ LinearLayout content=column(); content.setPadding(dp(16),dp(6),dp(16),dp(6)); content.addView(text("Для мобильных телефонов в Челябинской области номера едины у операторов. Рекомендуемый общий номер — 112. Выберите службу, затем проверьте номер и сами подтвердите звонок в приложении телефона.",13,muted,false)); AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Экстренные службы").setView(content).setNegativeButton("Закрыть",null).create(); if(dialog.getWindow()!=null)dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog); addEmergencyChoice(content,"112","Единая служба спасения",Design.RED,dialog); addEmergencyChoice(content,"101","Пожарные и спасатели",red,dialog); addEmergencyChoice(content,"102","Полиция",red,dialog); addEmergencyChoice(content,"103","Скорая помощь",red,dialog); addEmergencyChoice(content,"104","Аварийная газовая служба",red,dialog); dialog.show(); }
    /**
     * ACTION_DIAL only fills the dialer with the number and places no call. The dialog is
     * dismissed first, and if no dialer can be opened the user sees a toast instead of a crash.
     */
    private void addEmergencyChoice(LinearLayout parent,String number,String label,int color,AlertDialog dialog){ TextView option=text(number+"   ·   "+label,15,ink,true); option.setGravity(Gravity.CENTER_VERTICAL); option.setPadding(dp(14),dp(3),dp(14),dp(3)); option.setBackground(Design.surface(this,Design.SURFACE,14)); option.setContentDescription("Открыть номеронабиратель: "+number+", "+label); option.setOnClickListener(v->{dialog.dismiss(); try{startActivity(new Intent(Intent.ACTION_DIAL,Uri.fromParts("tel",number,null)));}catch(Exception e){toast("Не удалось открыть номеронабиратель");}}); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(48)); lp.setMargins(0,dp(4),0,dp(4)); parent.addView(option,lp); }
    /**
     * Starts an SOS in this order: SosRequest.begin, then the permission requests, then the watch
     * service, then a redraw of the client view.
     */
    private void sos() { SosRequest.begin(this); permissions(); startWatch(); render(); }

    /**
     * Either precision is enough to share location.
     */
    private boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Background location is wanted only on API 29 and above, when location may be shared and an
     * alarm is stored.
     */
    private boolean needsBackgroundLocation() {
        if(Build.VERSION.SDK_INT<29 || !canShareLocation()) return false;
        return !Api.prefs(this).getString("alarm","").isEmpty();
    }
    // Request code 7: location and notifications, 8: background location.
    private boolean permissions() {
        // Foreground location and notification permission go in one request with code 7.
        // Foreground location is asked only when sharing is possible and neither precision is
        // granted, and notifications only on API 33+. Background location is asked only
        // afterwards, separately with code 8 and only on exactly API 29. Returns true whenever a
        // system dialog was requested.
        ArrayList<String> requested=new ArrayList<>();
        if(canShareLocation() && !hasLocationPermission()){requested.add(Manifest.permission.ACCESS_COARSE_LOCATION);requested.add(Manifest.permission.ACCESS_FINE_LOCATION);}
        if(Build.VERSION.SDK_INT>=33 && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) requested.add(Manifest.permission.POST_NOTIFICATIONS);
        if(!requested.isEmpty()){requestPermissions(requested.toArray(new String[0]),7);return true;}
        if(Build.VERSION.SDK_INT==29 && needsBackgroundLocation() && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},8);return true;}
        return false;
    }
    /**
     * Ending a shift commits duty off. If the account was sharing, the server is told in the
     * background to stop, and a failure is stored as sync_error instead of being shown. Starting a
     * shift commits duty on and requests permissions. Both paths write the flag synchronously
     * before startWatch() runs, then redraw.
     */
    private void toggleDuty(boolean current){
        String text;
        if(current){
            Api.prefs(this).edit().putBoolean("duty",false).commit();
            boolean wasSharing=Api.prefs(this).getBoolean("can_share",false)&&Api.prefs(this).getBoolean("sharing",true);
            if(wasSharing) io.execute(()->{ try{Api.call(this,"POST","/members/location",Api.obj("sharing",Boolean.valueOf(false)));Api.prefs(this).edit().remove("sync_error").apply();}catch(Exception e){Api.prefs(this).edit().putString("sync_error","Не удалось подтвердить остановку передачи геопозиции").apply();} });
            startWatch(); text="Смена завершена · связь и рация остаются на приёме";
        } else { Api.prefs(this).edit().putBoolean("duty",true).commit(); permissions(); startWatch(); text="Смена включена"; }
        toast(text); render();
    }
    // Request code 9: microphone for the radio; a pending "room:" entry opens room radio.
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){super.onRequestPermissionsResult(code,permissions,results);if(code==7&&!Api.prefs(this).getString("token","").isEmpty()){if(Build.VERSION.SDK_INT==29&&needsBackgroundLocation()&&hasLocationPermission()&&checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},8);return;}startWatch();}if(code==8&&!Api.prefs(this).getString("token","").isEmpty())startWatch();if((code==7||code==8)&&pendingLoginHome)finishLoginHome();if(code==9){boolean granted=results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED;String alarm=pendingRadioAlarm;pendingRadioAlarm="";if(granted&&!alarm.isEmpty()){if(alarm.startsWith("room:"))openRoomRadio(alarm.substring(5));else openRadio(alarm);}else if(!granted)toast("Без микрофона голосовая связь не работает");}}

  private void openRadio(String alarmId) {
    openRadioTarget(alarmId, false);
  }

  /**
   * Room targets are remembered as "room:"+id, so "room:42" reopens room radio for 42 after the
   * permission result. Without the microphone permission the radio screen is not opened here; the
   * permission result decides. A null or empty id does nothing.
   */
  private void openRadioTarget(String id, boolean room) {
    if (id == null || id.isEmpty()) return;
    String target = room ? ("room:" + id) : id;
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      pendingRadioAlarm = target;
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9);
    } else {
      pendingRadioAlarm = "";
      Intent i = new Intent(this, RadioActivity.class);
      i.putExtra(room ? "room" : "alarm", id);
      startActivity(i);
    }
  }

  private void openRoomRadio(String roomId) {
    openRadioTarget(roomId, true);
  }

  /**
   * When background delivery is not required, BackgroundDelivery.reconcile is called instead of
   * starting the service. Otherwise the watch service is started in the foreground, and a refused
   * start becomes a toast.
   */
  private void startWatch() {
    if (!BackgroundDelivery.required(this)) {
      BackgroundDelivery.reconcile(this);
      return;
    }
    try { startForegroundService(new Intent(this, WatchService.class)); } catch (Exception ex) { toast("Не удалось включить службу: " + ex.getMessage()); }
  }

  /**
   * The current user's member status for an alarm. Empty when they have not responded or no state
   * is loaded.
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
   * Orders the stages 0..3. new and unknown statuses return -1, which stageRail treats as not yet
   * accepted.
   */
  private int stageRank(String status) {
    if ("accepted".equals(status)) return 0;
    if ("enroute".equals(status)) return 1;
    if ("arrived".equals(status)) return 2;
    if ("done".equals(status) || "closed".equals(status)) return 3;
    return -1;
  }

  /**
   * Four-step progress rail: steps before the current rank count as reached, and the current one
   * is active. With rank -1 the first step is active, red, and labelled Принять. For status
   * enroute (rank 1), step 0 is reached, step 1 is active, and steps 2 and 3 are grey. Responders
   * end at done, dispatchers at closed.
   */
  private View stageRail(String status, boolean responder) {
    LinearLayout rail = new LinearLayout(this);
    rail.setOrientation(LinearLayout.HORIZONTAL);
    rail.setGravity(Gravity.CENTER);
    rail.setPadding(dp(2), dp(8), dp(2), dp(5));
    String[] ids = responder ? new String[]{"accepted", "enroute", "arrived", "done"}
        : new String[]{"accepted", "enroute", "arrived", "closed"};
    String[] icons = new String[]{"bell", "route", "map", "access"};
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
      // Only the active step gets a dot. The others get a Space of the same height, so all steps
      // line up.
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
      LinearLayout.LayoutParams stepParams = new LinearLayout.LayoutParams(0, dp(94), 1);
      stepParams.setMargins(dp(2), 0, dp(2), 0);
      rail.addView(step, stepParams);
    }
    LinearLayout.LayoutParams railParams = new LinearLayout.LayoutParams(-1, dp(96));
    railParams.setMargins(0, dp(5), 0, dp(5));
    rail.setLayoutParams(railParams);
    return rail;
  }

  /**
   * Explains what confirming the given next status means, worded either for a responder or for the
   * dispatcher. Statuses outside the chain get a generic line.
   */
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

  /**
   * Confirmation before a status change. Responders post their own member status and silence the
   * siren when accepting. For dispatchers, closed goes to confirmClose() to ask for an outcome,
   * and other statuses go through setAlarmStatus().
   */
  private void transitionConfirm(String alarmId, String status, boolean responder) {
    String title = actionTitle(status, responder);
    String body = nextHint(status, responder)
        + (responder ? "\n\nСтатус увидит диспетчер и остальные участники." : "\n\nДействие попадёт в журнал вызова.");
    new AlertDialog.Builder(this).setTitle(title).setMessage(body)
        .setPositiveButton(responder ? "Подтвердить" : "Выполнить", (dialog, which) -> {
          if (responder) {
            if ("accepted".equals(status)) silenceAlarm(alarmId);
            post("/alarms/" + alarmId + "/member", Api.obj("status", status));
          } else if ("closed".equals(status)) confirmClose(alarmId);
          else setAlarmStatus(alarmId, status);
        }).setNegativeButton("Отмена", null).show();
  }

  /**
   * Computes the next step and draws the action card. Responders advance their own member status:
   * none → accepted → enroute → arrived → done, then nothing. Dispatchers advance the alarm
   * status: new → accepted, accepted → enroute, enroute → arrived, arrived → closed; closed or
   * unknown gives no next step and a waiting message. For example, a dispatcher on an arrived
   * alarm gets ЗАВЕРШИТЬ ВЫЗОВ, which opens confirmClose().
   */
  private LinearLayout primaryIncidentAction(JSONObject alarm) {
    LinearLayout wrap = column();
    wrap.setPadding(dp(14), dp(14), dp(14), dp(15));
    boolean responder = "responder".equals(role);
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
      // For dispatchers, accepting opens assign() on the map instead of posting a status, and
      // closing asks for an outcome. Every other step goes through transitionConfirm().
      Button done = button(actionTitle(next, responder) + "   ›", accent, () -> {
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

  /**
   * Sheet of four contact channels for one alarm; the call goes to the alarm's client.
   */
  private void communicationSheet(JSONObject alarm) {
    String id = alarm.optString("id");
    LinearLayout view = column();
    view.setPadding(dp(4), dp(4), dp(4), 0);
    view.addView(text("Связь по вызову", 20, ink, true));
    view.addView(text("Все каналы собраны здесь. Выберите нужный способ связи.", 13, muted, false));
    Object[][] actions = {
        {"phone", "Позвонить", green, (Runnable) () -> directCall(alarm.optString("client_id"), alarm.optString("client_name"))},
        {"chat", "Чат команды", blue, (Runnable) () -> startActivity(new Intent(this, IncidentChatActivity.class).putExtra("alarm", id))},
        {"radio", "Рация", violet, (Runnable) () -> openRadio(id)},
        {"mic", "Голосовое", panel, (Runnable) () -> VoiceMessages.record(this, id)}
    };
    quickRow(view, actions);
    new AlertDialog.Builder(this).setView(view).setNegativeButton("Закрыть", null).show();
  }

  /**
   * The options list depends on role and status. The click handler tests the same
   * dispatcher-and-open condition, so each index maps to the matching entry of the array shown.
   */
  private void incidentInfoSheet(JSONObject alarm) {
    String id = alarm.optString("id");
    boolean dispatcher = "dispatcher".equals(role) || "admin".equals(role);
    boolean closed = "closed".equals(alarm.optString("status"));
    String[] options = dispatcher && !closed ? new String[]{"Назначить / изменить ГБР", "Участники и статусы", "Журнал событий", "Завершить вызов"}
        : new String[]{"Участники и статусы", "Журнал событий"};
    new AlertDialog.Builder(this).setTitle("Дополнительно").setItems(options, (dialog, which) -> {
      if (dispatcher && !closed) {
        if (which == 0) assign(alarm); else if (which == 1) showParticipantsDialog(id);
        else if (which == 2) showEventsDialog(id); else confirmClose(id);
      } else {
        if (which == 0) showParticipantsDialog(id); else showEventsDialog(id);
      }
    }).setNegativeButton("Закрыть", null).show();
  }

    /**
     * labels and ids are filled together, so the tapped index w names the same member in both.
     */
    private void showParticipantsDialog(String id) {
        JSONArray a = state.optJSONArray("members");
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject m = a.optJSONObject(i);
            if (id.equals(m.optString("alarm_id"))) {
                labels.add(m.optString("user_name") + " — " + label(m.optString("status")));
                ids.add(m.optString("user_id"));
            }
        }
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

    /**
     * Shows up to 18 events of this alarm in array order. Status and member bodies are keys and
     * are turned into labels.
     */
    private void showEventsDialog(String alarmId) {
        JSONArray events = state.optJSONArray("events");
        StringBuilder b = new StringBuilder();
        int count = 0;
        for (int i = 0; events != null && i < events.length() && count < 18; i++) {
            JSONObject e = events.optJSONObject(i);
            if (!alarmId.equals(e.optString("alarm_id"))) continue;
            count++;
            String body = e.optString("body");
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

    /**
     * Prompts once per alarm for the alarm that needs action, and only on the home list with
     * nothing selected. Dispatchers and admins are prompted for the first new alarm; responders
     * for the first open alarm they have not answered. lastPromptAlarm is set before the delayed
     * post, so a redraw in the 220 ms gap does not queue a second prompt.
     */
    private void maybePromptIncident() {
        if (state == null || !"home".equals(screen) || !selected.isEmpty()) return;
        JSONArray alarms = state.optJSONArray("alarms");
        JSONObject active = null;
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
        if (active == null || active.optString("id").equals(lastPromptAlarm)) return;
        final JSONObject promptAlarm = active;
        lastPromptAlarm = promptAlarm.optString("id");
        main.postDelayed(() -> {
            // The role is read again when the delayed runnable fires. Responders get a dialog that
            // opens the detail; everyone else goes straight to the HUD.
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

    /**
     * Age as text, with negative ages clamped to 0: 45 s gives 45 сек., 125 s gives 2 мин 5 сек.,
     * and 3725 s gives 1 ч 2 мин.
     */
    private String elapsed(long millis) {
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
        tile.addView(value, new LinearLayout.LayoutParams(-1, dp(42)));
        TextView caption = text(title, 10, muted, true);
        caption.setGravity(Gravity.CENTER);
        caption.setMaxLines(2);
        caption.setSingleLine(false);
        caption.setIncludeFontPadding(false);
        tile.addView(caption, new LinearLayout.LayoutParams(-1, dp(34)));
        return tile;
    }

    /**
     * Counts open alarms: new ones, all other open ones (enroute included), and the enroute
     * subset. Free groups are the group count minus the groups assigned to an open alarm, never
     * below 0, so 5 groups with 2 busy gives 3. It reads state directly; its only caller, staff(),
     * runs only when state is loaded.
     */
    private LinearLayout opsSummary(JSONArray alarms) {
        int newCount = 0;
        int activeCount = 0;
        int enroute = 0;
        for (int i = 0; alarms != null && i < alarms.length(); i++) {
            JSONObject a = alarms.optJSONObject(i);
            if (a == null || "closed".equals(a.optString("status"))) continue;
            String status = a.optString("status");
            if ("new".equals(status)) newCount++; else activeCount++;
            if ("enroute".equals(status)) enroute++;
        }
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
        JSONArray roles = user == null ? null : user.optJSONArray("roles");
        for (int i = 0; roles != null && i < roles.length(); i++) {
            if (target.equals(roles.optString(i))) return true;
        }
        return false;
    }

    /**
     * Ids of the groups assigned to any alarm that is not closed. A set of open alarm ids avoids a
     * lookup per assignment.
     */
    private java.util.HashSet<String> activeGroupIds(JSONArray alarms) {
        java.util.HashSet<String> groups = new java.util.HashSet<>();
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

    /**
     * The first matching warning wins: new for more than 30 s since creation, accepted for more
     * than 60 s since the last update, then coordinates older than 3 minutes. A new alarm with
     * stale coordinates therefore shows only the not-accepted warning. For example, a new alarm
     * created 45 s ago gives Не принят уже 45 сек.
     */
    private String incidentWarning(JSONObject alarm) {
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
        // A location_at of 0 means there is no timestamp, so no staleness is reported.
        if (!alarm.isNull("lat") && alarm.optLong("location_at") > 0
                && now - alarm.optLong("location_at") > 3 * 60 * 1000L) {
            return "Координаты клиента устарели · "
                    + elapsed(alarm.optLong("location_at"));
        }
        return "";
    }

    /**
     * Collects alarm warnings, plus responders of busy groups whose last_seen is more than 3
     * minutes old; a last_seen of 0 means never seen and is skipped. Shows at most five lines and
     * adds nothing when the list is empty.
     */
    private void attentionPanel(JSONArray alarms) {
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; alarms != null && i < alarms.length(); i++) {
            JSONObject alarm = alarms.optJSONObject(i);
            String warning = incidentWarning(alarm);
            if (!warning.isEmpty()) {
                items.add(alarm.optString("client_name") + " — " + warning);
            }
        }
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
            if (lastSeen > 0 && now - lastSeen > 3 * 60 * 1000L) {
                items.add(groupName(user.optString("group_id")) + " · "
                        + user.optString("name") + " нет связи "
                        + elapsed(lastSeen));
            }
        }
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

    /**
     * The responder's assignment is the first non-closed alarm in array order. The other open
     * alarms are listed below it as rows that open their detail.
     */
    private void responderDashboard(JSONArray alarms, boolean shift) {
        body.addView(Design.header(this, "Моё задание",
                shift ? "Смена активна · связь и геопозиция работают"
                        : "Вне смены · связь остаётся доступна"));
        JSONObject active = null;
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
        // The same chain primaryIncidentAction uses for responders. An empty transition means this
        // responder's part is finished.
        String transition = status.isEmpty() ? "accepted"
                : "accepted".equals(status) ? "enroute"
                : "enroute".equals(status) ? "arrived"
                : "arrived".equals(status) ? "done" : "";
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
        // Shows the responder's own stage, falling back to the alarm status before they have
        // responded.
        body.addView(stageRail(status.isEmpty() ? active.optString("status")
                : status, true));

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

    /**
     * Team home. Responders get their dashboard. Dispatchers and admins get, in this order, the
     * header, the admin shortcuts, the summary, the warnings, the open alarm cards, the tools, the
     * duty card and up to three recently closed alarms.
     */
    private void staff() {
        boolean duty = Api.prefs(this).getBoolean("duty", false);
        JSONArray alarms = state.optJSONArray("alarms");
        if ("responder".equals(role)) {
            responderDashboard(alarms, duty);
            maybePromptIncident();
            return;
        }
        body.addView(Design.header(this, "admin".equals(role) ? "Оперативный центр" : "Вызовы", duty ? "Смена активна · realtime и E2EE онлайн" : "Вне смены · служебная связь доступна"));
        if ("admin".equals(role)) quickRow(body, new Object[][]{{"person", "Сотрудники и доступы", blue, (Runnable) this::users}, {"group", "Группы ГБР", blue, (Runnable) this::createGroup}, {"access", "Пригласить участника", blue, (Runnable) this::createUser}, {"settings", "Состояние системы", green, (Runnable) this::openSystemStatus}});
        body.addView(sectionTitle("ОБСТАНОВКА СЕЙЧАС"));
        body.addView(opsSummary(alarms));
        attentionPanel(alarms);
        int open = 0;
        for (int i = 0; i < alarms.length(); i++) if (!"closed".equals(alarms.optJSONObject(i).optString("status"))) open++;
        body.addView(sectionTitle("ОПЕРАТИВНЫЕ ВЫЗОВЫ · " + open));
        if (open == 0) {
            LinearLayout quiet = card(); quiet.addView(text("Обстановка спокойная", 19, green, true)); quiet.addView(text("Маяк принимает новые тревоги, звонки и рацию в фоне.", 13, muted, false)); body.addView(quiet);
        }
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject a = alarms.optJSONObject(i);
            if ("closed".equals(a.optString("status"))) continue;
            String status = a.optString("status");
            // new is red, enroute amber, and any other open status green.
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
        // The closed section header appears when at least one alarm is closed, since open counts
        // all the others.
        if (alarms.length() > open) body.addView(sectionTitle("НЕДАВНО ЗАВЕРШЕНЫ"));
        for (int i = 0; i < alarms.length() && closedShown < 3; i++) {
            JSONObject a = alarms.optJSONObject(i);
            if (!"closed".equals(a.optString("status"))) continue;
            closedShown++;
            body.addView(compactRow(a.optString("client_name"), time(a.optLong("updated_at")), () -> { selected = a.optString("id"); render(); }));
        }
        maybePromptIncident();
    }

    /**
     * Day.month hours:minutes, formatted in the device's default locale and time zone.
     */
    private String time(long ms) { return new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(new Date(ms)); }

    /**
     * Locale.US keeps the decimal point a dot, so 55.1234567 prints as 55.12346. Accuracy is
     * rounded to whole metres. An age under 60 s is shown in seconds, otherwise in whole minutes.
     */
    private String coordText(JSONObject a) {
        if (a.isNull("lat") || !a.has("lat")) return "Координаты пока не получены";
        long age = Math.max(0, (System.currentTimeMillis() - a.optLong("location_at")) / 1000);
        return String.format(Locale.US, "%.5f, %.5f · ±%.0f м", a.optDouble("lat"), a.optDouble("lon"), a.optDouble("accuracy")) + "\nИзмерено " + (age < 60 ? age + " сек." : (age / 60) + " мин.") + " назад";
    }

    /**
     * Only the age of the measurement, with the same seconds-or-minutes rule as coordText.
     */
    private String shortCoord(JSONObject a) {
        if (a == null || a.isNull("lat") || !a.has("lat")) return "координаты ожидаются";
        long age = Math.max(0, (System.currentTimeMillis() - a.optLong("location_at")) / 1000);
        return (age < 60 ? age + " сек." : (age / 60) + " мин.") + " назад";
    }

    // Great-circle distance in kilometres (haversine).
    private double km(double lat1, double lon1, double lat2, double lon2) {
        // Haversine with an earth radius of 6371 km. One degree of latitude along a meridian comes
        // out at about 111.2 km.
        double r=6371, a=Math.sin(Math.toRadians(lat2-lat1)/2), b=Math.sin(Math.toRadians(lon2-lon1)/2);
        double h=a*a+Math.cos(Math.toRadians(lat1))*Math.cos(Math.toRadians(lat2))*b*b;
        return r*2*Math.atan2(Math.sqrt(h),Math.sqrt(1-h));
    }

    /**
     * Falls back to the generic ГБР label when the id matches no group.
     */
    private String groupName(String groupId) {
        JSONArray groups = state.optJSONArray("groups");
        if (groups != null) for (int i=0;i<groups.length();i++){ JSONObject g=groups.optJSONObject(i); if(groupId.equals(g.optString("id"))) return g.optString("name"); }
        return "ГБР";
    }

    /**
     * Picks the group of the nearest user who has a group, coordinates and a location no older
     * than 10 minutes. The straight-line distance is scaled by 1.22 and converted to minutes at 35
     * km/h. For 4 km: 4 × 1.22 = 4.88 km, and 4.88 / 35 × 60 ≈ 8.4, rounded up to 9, which shows
     * as ≈ 9 мин · 4.9 км. At least 1 minute is shown.
     */
    private String nearestGroup(JSONObject alarm) {
        if (alarm == null || alarm.isNull("lat") || state == null) return "";
        JSONArray users = state.optJSONArray("users");
        if (users == null) return "";
        long now = System.currentTimeMillis(); double best = 1e9; String bestGroup = "";
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (u == null || u.optString("group_id").isEmpty() || u.isNull("lat") || u.isNull("lon")) continue;
            // A missing location_at reads as 0 and counts as stale.
            if (now - u.optLong("location_at") > 10 * 60 * 1000) continue;
            double d = km(alarm.optDouble("lat"), alarm.optDouble("lon"), u.optDouble("lat"), u.optDouble("lon"));
            if (d < best) { best = d; bestGroup = u.optString("group_id"); }
        }
        if (bestGroup.isEmpty()) return "";
        // Straight-line distance scaled by 1.22 for roads, travel time at 35 km/h.
        int minutes = Math.max(1, (int) Math.ceil(best * 1.22 / 35 * 60));
        return "Ближайшая: " + groupName(bestGroup) + " · ≈ " + minutes + " мин · " + String.format(Locale.US, "%.1f км", best * 1.22);
    }

    /**
     * Hands users and groups to the fleet map as JSON strings, with [] for a missing array.
     */
    private void openFleetMap() {
        if (state == null) return;
        Intent i = new Intent(this, MapActivity.class); i.putExtra("fleet_mode", true);
        i.putExtra("users", state.optJSONArray("users") == null ? "[]" : state.optJSONArray("users").toString());
        i.putExtra("groups", state.optJSONArray("groups") == null ? "[]" : state.optJSONArray("groups").toString());
        startActivity(i);
    }

    /**
     * A user whose roles include responder but neither admin nor dispatcher sees only their own
     * group and its members. Listed people exclude inactive accounts, the current user and anyone
     * without a team role; each label uses the person's first role.
     */
    private void openGeneralRadioPicker() {
        if (state == null) return;
        JSONObject me = state.optJSONObject("user"); JSONArray myRoles = me == null ? null : me.optJSONArray("roles");
        boolean responderOnly = me != null && contains(myRoles, "responder") && !contains(myRoles, "admin") && !contains(myRoles, "dispatcher");
        String myGroup = me == null ? "" : me.optString("group_id");
        JSONArray groups = state.optJSONArray("groups"); JSONArray users = state.optJSONArray("users");
        LinearLayout form = column(); form.setPadding(dp(8), 0, dp(8), 0);
        ArrayList<CheckBox> boxes = new ArrayList<>(); ArrayList<CheckBox> userBoxes = new ArrayList<>();
        form.addView(text("Группы ГБР", 15, ink, true));
        for (int i=0;groups!=null&&i<groups.length();i++) { JSONObject g=groups.optJSONObject(i); if(g==null||(responderOnly&&!myGroup.equals(g.optString("id")))) continue; CheckBox c=new CheckBox(this); c.setText(g.optString("name")); c.setTextColor(ink); c.setTag(g.optString("id")); form.addView(c); boxes.add(c); }
        form.addView(text("Отдельные сотрудники", 15, ink, true));
        for (int i=0;users!=null&&i<users.length();i++) {
            JSONObject u=users.optJSONObject(i); if(u==null||u.optInt("active",1)==0||u.optString("id").equals(me==null?"":me.optString("id"))) continue;
            JSONArray r=u.optJSONArray("roles"); boolean eligible=false; for(int j=0;r!=null&&j<r.length();j++) if("admin".equals(r.optString(j))||"dispatcher".equals(r.optString(j))||"responder".equals(r.optString(j))) eligible=true;
            if(!eligible||(responderOnly&&!myGroup.equals(u.optString("group_id")))) continue;
            CheckBox c=new CheckBox(this); c.setText(u.optString("name") + " · " + label(r.optString(0))); c.setTextColor(ink); c.setTag(u.optString("id")); form.addView(c); userBoxes.add(c);
        }
        ScrollView scroll=new ScrollView(this); scroll.addView(form);
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Общий эфир").setMessage("Выберите одну или несколько ГБР или отдельных сотрудников. Им придёт входящий запрос на рацию.").setView(scroll).setPositiveButton("Вызвать",null).setNegativeButton("Отмена",null).create();
        // Sends group_ids and member_ids in one POST /radio-rooms and opens room radio for the
        // returned id; at least one box must be ticked. The button is disabled during the call and
        // enabled again on failure. This path does not use task() or the busy flag.
        dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ JSONArray ids=new JSONArray(); JSONArray members=new JSONArray(); for(CheckBox b:boxes) if(b.isChecked()) ids.put(String.valueOf(b.getTag())); for(CheckBox b:userBoxes) if(b.isChecked()) members.put(String.valueOf(b.getTag())); if(ids.length()==0&&members.length()==0){toast("Выберите группу или сотрудника"); return;} Button ok=dialog.getButton(AlertDialog.BUTTON_POSITIVE); ok.setEnabled(false); io.execute(()->{ try{JSONObject room=Api.call(this,"POST","/radio-rooms",Api.obj("group_ids",ids,"member_ids",members)); main.post(()->{dialog.dismiss(); openRoomRadio(room.optString("id"));});}catch(Exception e){main.post(()->{ok.setEnabled(true); toast(e.getMessage());});}}); }));
        dialog.show();
    }

    /**
     * The outcome codes match the ids in confirmClose(); unknown codes show as Другое.
     */
    private String resultLabel(String code){ if("helped".equals(code))return "Помощь оказана"; if("false_alarm".equals(code))return "Ложная тревога"; if("client_cancelled".equals(code))return "Клиент отменил"; if("resolved".equals(code))return "Ситуация урегулирована"; if("police".equals(code))return "Передано полиции"; if("ambulance".equals(code))return "Передано скорой"; return "Другое"; }
    /**
     * Unknown kinds show their body, or the kind itself when the body is empty.
     */
    private String eventTitle(JSONObject e){ String kind=e.optString("kind"), body=e.optString("body"), name=e.optString("user_name"); if("created".equals(kind))return "Тревога создана"; if("ack".equals(kind))return "Тревога подтверждена"; if("assignment".equals(kind))return "Назначение ГБР"; if("status".equals(kind))return "Статус: "+label(body); if("member".equals(kind))return (name.isEmpty()?"Участник":name)+": "+label(body); if("cancel_requested".equals(kind))return "Клиент запросил отмену"; if("result".equals(kind))return "Результат: "+resultLabel(body); if("message".equals(kind))return "Сообщение команды"; if("voice".equals(kind))return "Голосовое сообщение"; return body.isEmpty()?kind:body; }

    /**
     * Timeline of one alarm without chat messages and voice notes, sorted by created_at ascending.
     * Only the last 14 are drawn: with 20 events first is 6, rows 6..19 appear, and the newest is
     * marked with a filled green dot.
     */
    private LinearLayout incidentTimeline(String alarmId) {
        LinearLayout box = column();
        ArrayList<JSONObject> incidentEvents = new ArrayList<>();
        JSONArray allEvents = state.optJSONArray("events");
        for (int j = 0; allEvents != null && j < allEvents.length(); j++) {
            JSONObject item = allEvents.optJSONObject(j);
            if (item == null || !alarmId.equals(item.optString("alarm_id"))) continue;
            String kind = item.optString("kind");
            if ("message".equals(kind) || "voice".equals(kind)) continue;
            incidentEvents.add(item);
        }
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
     * Member status of any user on an alarm, or empty when they have not responded.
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

    /**
     * One card per assignment of this alarm, listing the group's active responders. A person
     * counts as online when last_seen is within 90 s. The group's last contact is the latest
     * last_seen or location_at over its members, and it turns red and bold after 180 s.
     */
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
            if (groupLastSeen > 0) {
                String prefix = "Последняя связь: ";
                long silence = now - groupLastSeen;
                group_card.addView(text(prefix + elapsed(groupLastSeen), 11,
                        silence > 180_000 ? red : muted, silence > 180_000));
            }
            box.addView(group_card);
        }
        if (assigned == 0) {
            LinearLayout empty = card();
            empty.addView(text("ГБР ещё не назначена", 15, amber, true));
            empty.addView(text("Назначьте группу, чтобы участники получили задание и маршрут.", 12, muted, false));
            box.addView(empty);
        }
        return box;
    }

    /**
     * Alarm detail. If the alarm is missing, for example after it dropped out of the state, only
     * the back row and a notice are shown.
     */
    private void detail() {
        JSONObject alarm = findAlarm(selected);
        body.addView(compactRow("‹ Все вызовы", alarm == null ? "" : label(alarm.optString("status")), () -> {
            selected = "";
            render();
        }));
        if (alarm == null) {
            body.addView(text("Вызов больше недоступен", 16, muted, false));
            return;
        }
        String id = alarm.optString("id");
        boolean closed = "closed".equals(alarm.optString("status"));
        boolean responder = "responder".equals(role);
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
        // Responders see their own stage on the rail; others see the alarm status.
        String mine = responder ? myMemberStatus(id) : alarm.optString("status");
        body.addView(stageRail(mine, responder));
        if (!closed) body.addView(primaryIncidentAction(alarm));
        body.addView(sectionTitle("НАЗНАЧЕННЫЕ ГБР"));
        body.addView(assignedGroupsPanel(id));
        body.addView(sectionTitle("СВЯЗЬ И ДЕЙСТВИЯ"));
        // Dispatchers and admins get the ГБР reassignment on open alarms. Chat and radio appear
        // only while the alarm is open, and route only when coordinates exist. Ещё is always
        // present.
        ArrayList<Object[]> actions = new ArrayList<>();
        if (!closed && ("dispatcher".equals(role) || "admin".equals(role)))
            actions.add(new Object[]{"group", "ГБР", green, (Runnable) () -> assign(alarm)});
        if (!closed)
            actions.add(new Object[]{"chat", "Чат", blue, (Runnable) () ->
                    startActivity(new Intent(this, IncidentChatActivity.class).putExtra("alarm", id))});
        if (!closed)
            actions.add(new Object[]{"radio", "Рация", blue, (Runnable) () -> openRadio(id)});
        if (!alarm.isNull("lat"))
            actions.add(new Object[]{"route", "Маршрут", green, (Runnable) () -> map(alarm)});
        actions.add(new Object[]{"access", "Ещё", panel, (Runnable) () -> incidentInfoSheet(alarm)});
        quickRow(body, actions.toArray(new Object[0][]));
        body.addView(sectionTitle("ХРОНОЛОГИЯ"));
        LinearLayout timeline = card();
        timeline.addView(incidentTimeline(id));
        body.addView(timeline);
    }

    /**
     * Asks for an outcome and closes the alarm. titles and ids are parallel arrays, so the spinner
     * position indexes both.
     */
    private void confirmClose(String alarmId) {
        String[] titles = {
                "Помощь оказана", "Ложная тревога", "Клиент отменил",
                "Ситуация урегулирована", "Передано полиции", "Передано скорой", "Другое"
        };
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
            // The position is clamped into range, so -1 with nothing selected gives index 0,
            // helped.
            String value = ids[Math.max(0, Math.min(ids.length - 1, index))];
            String comment = note.getText().toString().trim();
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setEnabled(false);
            positive.setText("Завершаем…");
            // Three calls in order: the optional comment as an end-to-end message, then the
            // outcome, then status closed. A failure stops the later calls, and task() shows the
            // error.
            task(() -> {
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

    /**
     * Asks the current user to advance their own member status along accepted → enroute → arrived
     * → done. After done, a toast says their part is finished.
     */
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

    /**
     * Event rows for one alarm in array order, at most 12 in short mode and 16 otherwise. Voice
     * rows play on tap and offer forwarding on long press. Other rows open the author's card, but
     * only in short mode.
     */
    private void showEvents(String alarmId, boolean short_mode) {
        body.addView(text(short_mode ? "Последние события" : "Ход вызова", 15, ink, true));
        JSONArray events = state.optJSONArray("events");
        int count = 0;
        int max = short_mode ? 12 : 16;
        for (int j = 0; j < events.length() && count < max; j++) {
            JSONObject event = events.optJSONObject(j);
            if (!event.optString("alarm_id").equals(alarmId)) continue;
            count++;
            String kind = event.optString("kind");
            String item = event.optString("body");
            if (kind.equals("status") || kind.equals("member")) item = label(item);
            if (kind.equals("voice")) {
                // Тап — воспроизвести голосовое, долгий тап — переслать.
                String path = item;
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
                        if (short_mode) openPersonById(event.optString("user_id"));
                    }));
        }
    }

  private void forwardVoice(String messageId) {
    JSONArray alarms = state.optJSONArray("alarms"); ArrayList<String> ids = new ArrayList<>(), names = new ArrayList<>();
    // Only open alarms can receive the forwarded voice note.
    for (int i = 0; i < alarms.length(); i++) { JSONObject a = alarms.optJSONObject(i); if (a.optString("status").equals("closed")) continue; ids.add(a.optString("id")); names.add(a.optString("client_name") + " · " + time(a.optLong("created_at"))); }
    if (ids.isEmpty()) { toast("Нет активного вызова для пересылки"); return; }
    // w is the picked row, which is also the position in ids because both lists were filled in the
    // same loop.
    // A message would hide the list, so the explanation stands under it as the dialog's view.
    TextView note = text("Запись будет расшифрована только на этом устройстве и заново зашифрована для выбранного вызова.", 13, muted, false); note.setPadding(dp(24), dp(4), dp(24), dp(8));
    new AlertDialog.Builder(this).setTitle("Переслать E2EE").setView(note).setItems(names.toArray(new String[0]), (d,w)-> task(() -> SecureTransport.forwardAlarmVoice(this, messageId, ids.get(w)), value-> { toast("🔒 Голосовое переслано E2EE"); refresh(true); })).show();
  }

  /**
   * The text goes to SecureTransport.sendAlarmMessage on the io thread. On an error the dialog
   * stays open, enables the button again and shows the message on the field.
   */
  private void message(String id) {
    EditText input = input("Сообщение всем назначенным группам", false); input.setSingleLine(false); input.setMaxLines(5);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("🔒 Защищённая связь").setMessage("Текст шифруется на этом устройстве и недоступен серверу.").setView(input).setPositiveButton("Отправить", null).setNegativeButton("Назад", null).create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      String content = input.getText().toString().trim(); if (content.isEmpty()) { input.setError("Введите сообщение"); return; }
      Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE); send.setEnabled(false); send.setText("Шифруем…");
      io.execute(() -> { try { SecureTransport.sendAlarmMessage(this, id, content); main.post(() -> { dialog.dismiss(); toast("🔒 Сообщение отправлено E2EE"); refresh(true); }); } catch (Exception e) { main.post(() -> { send.setEnabled(true); send.setText("Отправить"); input.setError(e.getMessage()); }); } });
    }));
    dialog.show();
  }

  /**
   * Assignment happens on the map screen in assign mode. Without any groups, the user is told to
   * create one first.
   */
  private void assign(JSONObject alarm) {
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

  /**
   * Row 0 is the new-group entry, so row w edits groups[w-1].
   */
  private void createGroup() {
    JSONArray groups = state.optJSONArray("groups");
    ArrayList<String> items = new ArrayList<>();
    items.add("+ Новая группа");
    for (int i = 0; groups != null && i < groups.length(); i++) items.add(groups.optJSONObject(i).optString("name"));
    new AlertDialog.Builder(this).setTitle("Группы").setItems(items.toArray(new String[0]), (d,w)->{
      if (w == 0) newGroupDialog(); else editGroupDialog(groups.optJSONObject(w-1));
    }).setNegativeButton("Закрыть", null).show();
  }

  private void newGroupDialog() {
    EditText group = input("Например: Группа Север", false);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Новая группа").setMessage("Окно останется открытым, пока группа не будет сохранена.").setView(group).setPositiveButton("Создать", null).setNegativeButton("Назад", null).create();
    // Back and outside taps are ignored, so the dialog closes only through its Back button or
    // after a successful save.
    dialog.setCancelable(false); dialog.setCanceledOnTouchOutside(false);
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      String name = group.getText().toString().trim(); if (name.isEmpty()) { group.setError("Введите название"); return; }
      Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE); save.setEnabled(false);
      io.execute(() -> { try { Api.call(this,"POST","/admin/groups",Api.obj("name",name)); main.post(() -> { dialog.dismiss(); toast("Группа создана"); refresh(true); }); } catch (Exception e) { main.post(() -> { save.setEnabled(true); group.setError(e.getMessage()); }); } });
    }));
    dialog.show();
  }

  /**
   * Rename and delete use the same endpoint. Delete sends delete=true after a second confirmation.
   */
  private void editGroupDialog(JSONObject group) {
    EditText name = input("Название группы", false); name.setText(group.optString("name"));
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Изменить группу").setView(name).setPositiveButton("Сохранить", null).setNeutralButton("Удалить", null).setNegativeButton("Назад", null).create();
    dialog.setCancelable(false); dialog.setCanceledOnTouchOutside(false);
    dialog.setOnShowListener(d -> {
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
        String value = name.getText().toString().trim(); if (value.isEmpty()) { name.setError("Введите название"); return; }
        Button update = dialog.getButton(AlertDialog.BUTTON_POSITIVE); update.setEnabled(false);
        io.execute(()->{ try{Api.call(this,"POST","/admin/groups/"+group.optString("id"),Api.obj("name",value));main.post(()->{dialog.dismiss();toast("Группа обновлена");refresh(true);});}catch(Exception e){main.post(()->{update.setEnabled(true);name.setError(e.getMessage());});} });
      });
      Button delete = dialog.getButton(AlertDialog.BUTTON_NEUTRAL); delete.setTextColor(red);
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

  /**
   * Shows the invite text as selectable, with copying to the clipboard and sharing through the
   * system chooser.
   */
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

  /**
   * Creates a new invitation for an existing user, shows it the same way as showInviteResult, then
   * refreshes.
   */
  private void inviteUser(String userId) {
    task(() -> Api.call(this,"POST","/admin/invitations",Api.obj("user_id",userId)), result -> {
      String text = InviteText.format(result.optString("url"), result.optString("name", ""));
      TextView message = text(text, 16, ink, false); message.setTextIsSelectable(true); message.setPadding(dp(20), dp(15), dp(20), dp(15));
      new AlertDialog.Builder(this).setTitle("Приглашение готово").setView(message)
        .setMessage("Отправьте ссылку лично участнику. Срок — 48 часов; войти можно один раз.")
        .setPositiveButton("Копировать", (d,w)->{ ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Приглашение в Маяк", text)); toast("Скопировано"); })
        .setNeutralButton("Поделиться", (d,w)->{ Intent share=new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,text); startActivity(Intent.createChooser(share,"Отправить приглашение")); })
        .setNegativeButton("Закрыть", null).show();
      refresh(true);
    });
  }

  private void users() {
    startActivity(new Intent(this, PeopleActivity.class));
  }

  /**
   * SINGLE_TOP and REORDER_TO_FRONT bring an existing HUD forward instead of stacking a new one.
   */
  private void openHud(JSONObject a) {
    if (a == null) return;
    startActivity(new Intent(this, HudActivity.class).putExtra("alarm", a.optString("id")).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
  }

  /**
   * Passes the alarm and the users JSON to the map in its plain route mode.
   */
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

  /**
   * Creates the call on the server first, then opens the call screen with the returned id. An
   * empty user id does nothing.
   */
  private void directCall(String userId, String userName) {
    if (userId == null || userId.isEmpty()) return;
    task(() -> Api.call(this, "POST", "/calls", Api.obj("callee_id", userId)), result ->
      openCall(result.optString("id"), userName));
  }

  /**
   * Calls the first directory entry that holds the dispatcher or admin role; if there is none, a
   * toast says so.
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
   * Back first leaves an alarm detail, then a settings screen, and otherwise falls to the default
   * handling. The first two cases redraw the home.
   */
  @Override public void onBackPressed() { if (!selected.isEmpty()) selected = ""; else if (!screen.equals("settings")) { super.onBackPressed(); return; } else screen = "home"; render(); }

  /**
   * Location is shared while an alarm is stored or while the account may share as a responder.
   */
  private boolean canShareLocation() { return !Api.prefs(this).getString("alarm","").isEmpty() || Api.prefs(this).getBoolean("can_share",false); }

  private void maybeOpenGeneralRadio() {}

  /**
   * An alarm raised outside this screen (the widget's confirm screen) still needs permissions and
   * the watch service that delivers it.
   */
  private void widgetIntent(Intent intent) { if(screen.equals("home")&&!Api.prefs(this).getString("alarm","").isEmpty()&&!Api.prefs(this).getBoolean("delivered",false)){ permissions(); startWatch(); } }

  /**
   * The help home is asked for by the Помощь tab and the SOS confirm screen (show_home), by an
   * alarm to open (open_alarm) and by the HUD falling back to this screen (legacy_ui).
   */
  private boolean helpHome(Intent intent) { return intent.getBooleanExtra("show_home",false) || openAlarm(intent) != null; }
  /**
   * open_alarm wins. With legacy_ui the alarm extra is used instead, and a missing one becomes an
   * empty string rather than null. helpHome() is then true, and onCreate keeps the home with no
   * alarm selected.
   */
  private String openAlarm(Intent intent) { String id = intent.getStringExtra("open_alarm"); if(id==null&&intent.getBooleanExtra("legacy_ui",false)) { id = intent.getStringExtra("alarm"); if(id==null) id = ""; } return id; }
}
