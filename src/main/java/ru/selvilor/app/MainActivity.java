package ru.selvilor.app;

import android.content.Intent;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry activity. With a saved token it hands off to the messenger home and finishes; without one
 * it builds the login screen.
 */
public class MainActivity extends MayakActivity {
    /**
     * green and violet alias Design.BLUE, so changing BLUE recolours all three.
     */
    private final int ink = Design.INK, muted = Design.MUTED, red = Design.RED, blue = Design.BLUE, panel = Design.SURFACE, line = Design.LINE, green = Design.BLUE, amber = Design.AMBER, violet = Design.BLUE, page = Design.PAGE;
    /**
     * Volatile because hasLiveUi may be read off the main thread. It is true between onCreate and
     * onDestroy.
     */
    private static volatile boolean mainAlive;
    private LinearLayout root, toolbar, body; private String role=""; private JSONObject state; private String selected = ""; private String screen = "home"; private String pendingRadioAlarm = "";
    private boolean busy, running, launchUpdateChecked, pendingLoginHome; private TextView connection; private ScrollView mainScroll; private Button roleButton; private boolean mapStartDone,pendingGeneralRadio; private String lastPromptAlarm = "";
    private final Handler main = new Handler(Looper.getMainLooper()); private final ExecutorService io = Executors.newSingleThreadExecutor(); private long lastRender = 0L; private String fingerprint = "";
    public static boolean hasLiveUi() { return mainAlive || HudActivity.hasLiveUi(); }
    /**
     * Reschedules itself every 5000 ms while running is true. It refreshes only while a token is
     * stored.
     */
    private final Runnable poll = new Runnable() { public void run(){ if(running && !Api.prefs(MainActivity.this).getString("token","").isEmpty()) refresh(false); if(running) main.postDelayed(this,5000);} };

    /**
     * A saved bundle restores role and selection. Otherwise a prefetched state JSON may seed state
     * and take the first role; any parse failure, including a missing user object, leaves state
     * null.
     */
    @Override public void onCreate(Bundle b) { Design.prepare(this); super.onCreate(b); mainAlive = true; Design.window(this); if(b!=null) { role=b.getString("working_role",""); selected=b.getString("selected_alarm",""); } else { String p=getIntent().getStringExtra("prefetched_state"); if(p!=null&&!p.isEmpty()) try{state=new JSONObject(p); JSONArray roles=state.optJSONObject("user").optJSONArray("roles"); if(roles!=null) role=roles.optString(0);}catch(Exception ignored){state=null;} } pendingGeneralRadio=getIntent().getBooleanExtra("open_general_radio",false); SettingsActivity.defaults(this); getWindow().setStatusBarColor(Design.PAGE); getWindow().setNavigationBarColor(page);
        // Invite intents are handled before the token check, so they act whether or not the user
        // is logged in.
        if(handleInviteIntent(getIntent())) return;
        // When logged in, this routes away and finishes, so the rest of onCreate runs only while
        // logged out.
        if(!Api.prefs(this).getString("token", "").isEmpty()) { openMessengerHome(); return; }
        String open = getIntent().getStringExtra("open_alarm"); if(open!=null) { selected=open; mapStartDone=true; }
        // widgetIntent runs after the screen is built, so it acts on views that already exist.
        if(Api.prefs(this).getString("token", "").isEmpty()) login(); else shell(); widgetIntent(getIntent());
    }
    /**
     * The launch update check runs at most once per activity instance, and only while logged out.
     */
    @Override public void onResume(){super.onResume(); if(!Api.prefs(this).getString("token","").isEmpty()) DeviceHeartbeat.send(this); if(Api.prefs(this).getString("token","").isEmpty()&&!launchUpdateChecked){launchUpdateChecked=true; UpdateManager.checkOnLaunch(this);} running=false; main.removeCallbacks(poll); if(running) main.postDelayed(poll,5000);}
    @Override public void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); b.putString("working_role", role); b.putString("selected_alarm", selected); }
    @Override public void onPause() { running = false; main.removeCallbacks(poll); super.onPause(); }
    /**
     * shutdownNow interrupts running io work and drops queued tasks.
     */
    @Override public void onDestroy() { mainAlive = false; io.shutdownNow(); super.onDestroy(); }
    /**
     * setIntent keeps getIntent current. Order of handling: invite, then general radio, then
     * open_alarm, then widget; each of the first three returns early.
     */
    @Override public void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if(handleInviteIntent(intent)) return; if(intent.getBooleanExtra("open_general_radio",false)){pendingGeneralRadio=true; maybeOpenGeneralRadio(); return;} String alarm = intent.getStringExtra("open_alarm"); if(alarm != null) { selected = alarm; mapStartDone = true; render(); return; } widgetIntent(intent); }
    /**
     * Rounds to the nearest pixel. For example, 5dp at density 1.5 is 7.5, plus .5 gives 8.
     */
    private int dp(float n){return (int)(getResources().getDisplayMetrics().density*n+.5f);}
    /**
     * Only red keeps its colour; every other fill becomes blue.
     */
    private GradientDrawable accentBg(int fill,int r){return Design.surface(this,fill==red?Design.RED:Design.BLUE,r);}
    private GradientDrawable bg(int fill,int r){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(r));return d;}
    /**
     * The tint is ignored, and every glass surface uses Design.SURFACE.
     */
    private GradientDrawable glass(int tint, int r){return Design.surface(this,Design.SURFACE,r);}
    private GradientDrawable oval(int color, int stroke){GradientDrawable d=new GradientDrawable();d.setShape(GradientDrawable.OVAL);d.setColor(color);if(stroke!=0)d.setStroke(dp(1),stroke);return d;}
    private GradientDrawable shape(int fill, float r) { GradientDrawable d=new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(r)); return d; }
    private TextView text(String s,int sp,int color,boolean bold){TextView v=new TextView(this);v.setText(s);v.setTextSize(sp);v.setTextColor(color);v.setPadding(0,dp(5),0,dp(5));v.setLineSpacing(dp(1),1.04f);if(bold)v.setTypeface(null,Typeface.BOLD);return v;}
    /**
     * Passing ink selects the secondary style with ink text; any other colour gets white text on
     * an accent. The shadow colour setters exist only from API 28.
     */
    private Button button(String s,int color,Runnable r){Button b=new Button(this); boolean secondary=color==ink; b.setText(s);b.setTextSize(secondary?14:15);b.setTypeface(null,Typeface.BOLD);b.setTextColor(secondary?ink:0xffffffff);b.setAllCaps(false);b.setGravity(Gravity.CENTER);b.setPadding(dp(14),0,dp(14),0); GradientDrawable gd=secondary?glass(line,16):accentBg(color,16); b.setBackground(new RippleDrawable(android.content.res.ColorStateList.valueOf(0x36ffffff),gd,null)); b.setElevation(0f); if(Build.VERSION.SDK_INT>=28){b.setOutlineAmbientShadowColor(color);b.setOutlineSpotShadowColor(color);} b.setMinHeight(dp(48)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,dp(44));p.setMargins(0,dp(5),0,dp(5));b.setLayoutParams(p); b.setOnClickListener(v->{v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);r.run();}); return b;}
    /**
     * Replacing the layout params drops the vertical margins set by button.
     */
    private Button compactButton(String s,Runnable r){Button b=button(s,ink,r);b.setTextSize(13);b.setLayoutParams(new LinearLayout.LayoutParams(-1,dp(40)));return b;}
    /**
     * Both the container and the icon run the action, because the icon takes its own clicks.
     */
    private LinearLayout roundAction(String glyph,String label,int color,Runnable action){LinearLayout a=column();a.setGravity(Gravity.CENTER);a.setPadding(dp(5),dp(7),dp(5),dp(6));a.setBackground(glass(color,18));a.setElevation(dp(3));RoundIconView icon=new RoundIconView(this);icon.configure(glyph,color,label);icon.setElevation(dp(2));a.addView(icon,new LinearLayout.LayoutParams(dp(58),dp(58)));TextView l=text(label,12,ink,true);l.setGravity(Gravity.CENTER);l.setMaxLines(2);l.setEllipsize(TextUtils.TruncateAt.END);a.addView(l,new LinearLayout.LayoutParams(-1,dp(38)));a.setClickable(true);a.setFocusable(true);a.setOnClickListener(v->{v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);action.run();});icon.setOnClickListener(v->{v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);action.run();});return a;}
    /**
     * Each row needs at least four entries: a glyph String at 0, a label String at 1, and a
     * Runnable at 3. Entry 2 is not read, and a wrong type throws ClassCastException.
     */
    private void quickRow(LinearLayout base,Object[][] rows){LinearLayout p=column();p.setBackground(Design.surface(this,Design.SURFACE,18));for(Object[] row:rows){LinearLayout r=new LinearLayout(this);r.setGravity(Gravity.CENTER_VERTICAL);r.setPadding(dp(12),dp(4),dp(12),dp(4));RoundIconView icon=new RoundIconView(this);icon.configure((String)row[0],blue,(String)row[1]);r.addView(icon,new LinearLayout.LayoutParams(dp(34),dp(34)));TextView name=text((String)row[1],15,ink,true);LinearLayout.LayoutParams nameParams=new LinearLayout.LayoutParams(0,-2,1);nameParams.setMargins(dp(12),0,dp(8),0);r.addView(name,nameParams);r.addView(text("›",22,muted,false));Runnable action=(Runnable)row[3];r.setOnClickListener(v->action.run());icon.setOnClickListener(v->action.run());p.addView(r,new LinearLayout.LayoutParams(-1,dp(54)));}base.addView(p);}    private LinearLayout contactTile(String avatar,String name,String subtitle,int color,Runnable action){LinearLayout t=new LinearLayout(this);t.setOrientation(LinearLayout.HORIZONTAL);t.setGravity(Gravity.CENTER_VERTICAL);t.setPadding(dp(10),dp(10),dp(12),dp(10));t.setBackground(glass(color,20));t.setElevation(dp(4));RoundIconView icon=new RoundIconView(this);icon.configure(avatar,color,name);t.addView(icon,new LinearLayout.LayoutParams(dp(50),dp(50)));LinearLayout text=column();text.addView(text(name,15,ink,true));TextView sub=text(subtitle,10,Design.MUTED,true);sub.setLetterSpacing(.08f);text.addView(sub);LinearLayout.LayoutParams textParams=new LinearLayout.LayoutParams(0,-2,1);textParams.setMargins(dp(8),0,0,0);t.addView(text,textParams);TextView arrow=text("›",30,Design.MUTED,false);arrow.setGravity(Gravity.CENTER);t.addView(arrow,new LinearLayout.LayoutParams(dp(28),-1));t.setOnClickListener(v->{v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);action.run();});return t;}    private LinearLayout statusGlass(String title,String value){LinearLayout g=new LinearLayout(this);g.setOrientation(LinearLayout.HORIZONTAL);g.setGravity(Gravity.CENTER_VERTICAL);g.setPadding(dp(13),dp(10),dp(13),dp(10));g.setBackground(glass(green,18));TextView mark=text("●",18,Design.BLUE,true);g.addView(mark,new LinearLayout.LayoutParams(dp(28),-2));LinearLayout text=column();text.addView(text(title,13,ink,true));TextView subtitle=text(value,10,Design.MUTED,true);subtitle.setLetterSpacing(.12f);text.addView(subtitle);g.addView(text,new LinearLayout.LayoutParams(0,-2,1));g.addView(text("▂▄▆█",15,Design.BLUE,true));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.setMargins(0,dp(10),0,dp(8));g.setLayoutParams(p);return g;}
    private TextView pillButton(String s,int color,Runnable r){TextView b=text(s,14,ink,true);b.setGravity(Gravity.CENTER);GradientDrawable gd=bg(color,16);gd.setStroke(dp(1),line);b.setBackground(new RippleDrawable(android.content.res.ColorStateList.valueOf(0x28ffffff),gd,null));b.setOnClickListener(v->{v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);r.run();});b.setPadding(dp(12),0,dp(12),0);b.setMinHeight(dp(48));b.setLayoutParams(new LinearLayout.LayoutParams(-1,dp(48)));return b;}
    private LinearLayout compactRow(String title,String value,Runnable action){LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.HORIZONTAL);r.setGravity(Gravity.CENTER_VERTICAL);r.setPadding(dp(13),dp(8),dp(13),dp(8));GradientDrawable gd=bg(panel,15);gd.setStroke(dp(1),line);r.setBackground(new RippleDrawable(android.content.res.ColorStateList.valueOf(0x20ffffff),gd,null));TextView t=text(title,14,ink,true);t.setMaxLines(2);r.addView(t,new LinearLayout.LayoutParams(0,-2,1));TextView v=text(value,12,muted,false);v.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);v.setMaxLines(2);LinearLayout.LayoutParams vp=new LinearLayout.LayoutParams(-2,-2);vp.setMargins(dp(10),0,0,0);r.addView(v,vp);r.setOnClickListener(x->action.run());r.setMinimumHeight(dp(52));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.setMargins(0,dp(4),0,dp(4));r.setLayoutParams(p);return r;}
    private LinearLayout column(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    private LinearLayout card(){LinearLayout c=column();c.setPadding(dp(15),dp(13),dp(15),dp(13));c.setBackground(glass(Color.rgb(42,118,154),20));c.setElevation(dp(3));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.setMargins(0,dp(6),0,dp(6));c.setLayoutParams(p);return c;}
    private TextView sectionTitle(String s){TextView t=text(s,13,muted,true);t.setLetterSpacing(.08f);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.setMargins(0,dp(11),0,dp(3));t.setLayoutParams(p);return t;}
    /**
     * The sharing text appears only when can_share is true and sharing is not false (it defaults
     * to true). While on duty the button uses ink, and so the secondary style.
     */
    private LinearLayout dutyPanel(boolean duty){LinearLayout c=card();LinearLayout top=new LinearLayout(this);top.setOrientation(LinearLayout.HORIZONTAL);top.setGravity(Gravity.CENTER_VERTICAL);top.addView(text(duty?"● Дежурство включено":"○ Дежурство выключено",18,duty?green:muted,true),new LinearLayout.LayoutParams(0,-2,1));TextView r=text(label(role),12,muted,true); r.setGravity(Gravity.END); top.addView(r); c.addView(top);boolean short_=Api.prefs(this).getBoolean("can_share",false)&&Api.prefs(this).getBoolean("sharing",true);c.addView(text(duty?(short_?"Связь и рация всегда на приёме · положение ГБР передаётся команде":"Связь и рация всегда на приёме"):"Связь и рация на приёме · геопозиция и статус смены выключены",13,muted,false));Button b=button(duty?"Завершить дежурство":"Начать дежурство",duty?ink:blue,()->toggleDuty(duty));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,dp(50));p.setMargins(0,dp(8),0,0);b.setLayoutParams(p);c.addView(b);return c;}
    /**
     * 129 is TYPE_CLASS_TEXT (1) combined with TYPE_TEXT_VARIATION_PASSWORD (128), which masks the
     * input.
     */
    private EditText input(String hint,boolean secret){EditText e=new EditText(this);e.setHint(hint);e.setHintTextColor(muted);e.setTextSize(16);e.setTextColor(ink);e.setSingleLine(true);e.setBackground(bg(Design.SURFACE_2,14));e.setPadding(dp(12),dp(10),dp(12),dp(10));if(secret)e.setInputType(129);return e;}
    /**
     * A height of 0 with weight 1 lets the scroll fill the space left below the toolbar.
     */
    private void base(){root=column();root.setBackgroundColor(Color.TRANSPARENT);root.setPadding(dp(12),dp(8),dp(12),0);setContentView(Design.brandFrame(this,root));root.setAlpha(1f);toolbar=column();root.addView(toolbar);ScrollView scroll=new ScrollView(this);mainScroll=scroll;scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false); scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);body=column();body.setPadding(0,dp(10),0,dp(18));scroll.addView(body);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));}
    /**
     * The previous user id is read before the prefs are overwritten so markNewAccount can compare
     * old and new. A missing user or roles throws before anything is written.
     */
    private JSONObject saveLogin(String server,JSONObject r,String token)throws Exception{
        String previousUserId=Api.prefs(this).getString("user_id","");
        JSONArray roles=r.getJSONObject("user").getJSONArray("roles");
        contains(roles,"client");
        // commit writes synchronously, so later reads of token and server see the new values. Duty
        // and sharing always restart as false.
        Api.prefs(this).edit().putString("server",server).putString("token",token).putString("user_id",r.getJSONObject("user").optString("id")).putBoolean("can_share",false).putBoolean("duty",false).commit();
        LinkFirstRunActivity.markNewAccount(this,previousUserId); return r;
    }
    private void lockAfterLogin(){AppLockActivity.launch(this);} private void loginDone(JSONObject r){PushBootstrap.forceSync(this);role="";state=null;startWatch();DeviceHeartbeat.send(this);pendingLoginHome=true;finishLoginHome();}
    /**
     * pendingLoginHome is consumed once. The messenger home opens only when no pending group was
     * opened.
     */
    private void finishLoginHome(){if(pendingLoginHome){pendingLoginHome=false;if(!openPendingGroup())openMessengerHome();}}
    private void openMessengerHome(){
        // Key setup runs on the single io thread. A failure stores its message under
        // link_keys_error, and a success removes that key. String.valueOf turns a null message
        // into "null".
        io.execute(()->{try{SecureTransport.ensureReady(this);Api.prefs(this).edit().remove("link_keys_error").apply();}catch(Exception e){Api.prefs(this).edit().putString("link_keys_error",String.valueOf(e.getMessage())).apply();}});
        // Routing order: first-run linking, then the chat if the profile is done, otherwise
        // profile setup.
        Intent intent=LinkFirstRunActivity.needed(this)?new Intent(this,LinkFirstRunActivity.class):Api.prefs(this).getBoolean("link_profile_done",false)?new Intent(this,ChatActivity.class):new Intent(this,LinkProfileSetupActivity.class).putExtra("next",true);
        startActivity(intent);finish();overridePendingTransition(0,0);
    }
    /**
     * Returns an empty string when nothing matches or parsing throws; it never returns null.
     */
    private String inviteToken(String value){
        try{
            Uri uri=Uri.parse(value.trim());
            String fragment=uri.getFragment();
            // The fragment form is checked before the host, so any host is accepted here. For
            // example, fragment "invite=abc" gives "abc", and 7 is the length of "invite=".
            if(fragment!=null&&fragment.startsWith("invite="))return fragment.substring(7);
            List<String> parts=uri.getPathSegments();
            // The host comparison ignores case. Any other host yields an empty token.
            if(!"links.example".equalsIgnoreCase(uri.getHost()))return "";
            // Needs path segments "link", "i" and then the token. Segments after the third are
            // ignored.
            if(parts.size()>=3&&"link".equals(parts.get(0))&&"i".equals(parts.get(1)))return parts.get(2);
        }catch(Exception ignored){}
        return "";
    }
}
