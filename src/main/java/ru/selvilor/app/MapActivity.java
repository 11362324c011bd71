/*
 * Shows a map page (map.html in a WebView) in one of two modes. Fleet mode lists contacts who
 * share their location. Alarm mode covers one alarm and can be used to pick response groups.
 * refresh() loads and decrypts state on the single io thread, then posts to the main thread, which
 * stores users, groups and state and calls draw() to pass JSON to page functions and rebuild the
 * bottom-sheet list. The device's own fixes come from LocationManager, are smoothed by
 * LocationStabilizer and drawn through the injected renderOwnPosition script. Route requests run
 * on routeIo, and each result is dropped if the selection changed meanwhile. onResume sets running
 * and starts the periodic runnables, onPause stops them, and most callbacks return early while
 * running is false.
 */
package ru.selvilor.app;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends MayakActivity {
    /**
     * Two minutes (120000 ms). Own fixes older than this count as stale: the dot turns grey, the
     * heading arrow is hidden, and route building refuses to start from them.
     */
    private static final long OWN_LOCATION_FRESH_MS = 2 * 60_000L;
    // Injected into the map page to draw the device's own position, heading arrow and label.
    private static final String OWN_LOCATION_JS =
        "window.renderOwnPosition=function(p,focus,bottom){\n" + "  if(!window.map||!window.ol)return;if(window.deferMapRender&&deferMapRender(()=>renderOwnPosition(p,focus,bottom),\"own\"))return;\n" + "  if(!window.mayakOwnPositionSource){\n" + "    window.mayakOwnPositionSource=new ol.source.Vector();\n" + "    window.map.addLayer(new ol.layer.Vector({source:window.mayakOwnPositionSource}));\n" + "  }\n" + "  var own=window.mayakOwnPositionSource;own.clear();\n" + "  if(!p||!Number.isFinite(p.lat)||!Number.isFinite(p.lon)){if(window.mayakOwnLabel)window.mayakOwnLabel.setPosition(undefined);return;}\n" + "  var coordinate=ol.proj.fromLonLat([p.lon,p.lat]);\n" + "  if(Number.isFinite(p.heading)&&!p.stale){var angle=p.heading*Math.PI/180,resolution=window.map.getView().getResolution();function arrowPoint(x,y){return [coordinate[0]+(x*Math.cos(angle)+y*Math.sin(angle))*resolution,coordinate[1]+(-x*Math.sin(angle)+y*Math.cos(angle))*resolution];}var arrow=new ol.Feature(new ol.geom.Polygon([[arrowPoint(0,34),arrowPoint(-11,9),arrowPoint(0,15),arrowPoint(11,9),arrowPoint(0,34)]]));arrow.setStyle(new ol.style.Style({fill:new ol.style.Fill({color:'rgba(37,137,255,0.35)'}),stroke:new ol.style.Stroke({color:'rgba(29,103,206,0.6)',width:1.2})}));own.addFeature(arrow);}\n" + "  if(p.compact){\n" + "    if(!window.mayakOwnLabel){var label=document.createElement('div');label.style.cssText='border-radius:12px;padding:5px 9px;font:600 12px/1.3 sans-serif;white-space:nowrap;pointer-events:none;box-shadow:0 2px 7px rgba(0,0,0,.14);border:1px solid rgba(140,158,175,.3);backdrop-filter:blur(8px)';window.mayakOwnLabel=new ol.Overlay({element:label,offset:[0,22],positioning:'top-center',stopEvent:false});window.map.addOverlay(window.mayakOwnLabel);}\n" + "    var label=window.mayakOwnLabel.getElement();label.textContent=p.label.replace('Моя геопозиция','Вы');label.style.background=p.dark?'rgba(27,37,47,.86)':'rgba(255,255,255,.88)';label.style.color=p.dark?'#f3f7fa':'#20303e';window.mayakOwnLabel.setPosition(coordinate);\n" + "  }\n" + "  var point=new ol.Feature(new ol.geom.Point(coordinate));\n" + "  point.setProperties({ownPosition:true});\n" + "  point.setStyle(new ol.style.Style({image:new ol.style.Circle({radius:10,\n" + "    fill:new ol.style.Fill({color:p.stale?'#94a3b8':'#2589ff'}),\n" + "    stroke:new ol.style.Stroke({color:'#ffffff',width:3})}),\n" + "    text:p.compact?undefined:new ol.style.Text({text:p.label,font:'600 12px sans-serif',offsetY:27,\n" + "      padding:[5,7,5,7],backgroundFill:new ol.style.Fill({color:'#0b2116'}),\n" + "      fill:new ol.style.Fill({color:'#effff4'})})}));\n" + "  own.addFeature(point);\n" + "  var error=document.getElementById('error');if(error)error.hidden=true;\n" + "  if(focus){\n" + "    var view=window.map.getView();view.setZoom(Math.max(16,view.getZoom()||16));\n" + "    var center=ol.proj.fromLonLat([p.lon,p.lat]);\n" + "    center[1]-=Math.max(0,Math.min(bottom,window.map.getSize()[1]-100))*view.getResolution()/2;\n" + "    view.animate({center:center,duration:220});\n" + "    if(typeof centered!=='undefined')centered=true;\n" + "  }\n" + "};\n";
    /**
     * Smoothing state for the device's own fixes. acceptOwnLocation feeds every accepted raw fix
     * through it, and it persists for the activity's lifetime.
     */
    private final LocationStabilizer ownFilter = new LocationStabilizer();
    /**
     * Both mode flags come from intent extras in onCreate and do not change afterwards. Fleet mode
     * ignores the alarm extras.
     */
    private boolean fleetMode;
    private boolean assignMode;
    private boolean locationReceiverRegistered;
    private WebView web;
    /**
     * True only after map.html has finished loading, and cleared when the renderer process dies.
     * Most page calls check it together with web != null before calling evaluateJavascript.
     */
    private boolean ready;
    /**
     * The alarm and its recommendation exist only in alarm mode. In fleet mode, groups is rebuilt
     * by refresh() as one single-member group per shared user.
     */
    private JSONObject alarm;
    private JSONArray users;
    private JSONArray groups;
    private JSONObject state;
    private JSONObject recommendation;
    /**
     * Group ids ticked for assignment. They are seeded once from the server's assignments (guarded
     * by selectionInitialized), so later refreshes do not undo the user's own ticks, and they
     * survive recreation through saved state.
     */
    private final Set<String> selectedGroups=new HashSet<>();
    private boolean selectionInitialized;
    private boolean submitting;
    private boolean freeOnly;
    /**
     * Stays empty in fleet mode. It is used in preference keys and to exclude the current alarm's
     * assignments when counting busy groups.
     */
    private String alarmId="";
    private String groupQuery="";
    private String selectedPerson="";
    private String routeProfile="auto";
    private String routeSummary="";
    /**
     * Person id from the focus_person extra. The first fleet refresh that finds the page ready
     * consumes it.
     */
    private String pendingFocus="";
    private Location ownLocation;
    private LocationManager ownLocationManager;
    /**
     * ownFocusPending means the next fresh own-position render should centre the map; it is
     * cleared after that render.
     */
    private boolean ownUpdatesRegistered,ownPermissionRequested,ownProviderReceiverRegistered;private boolean ownFocusPending;
    private String ownLocationProblem="";
    private volatile boolean overviewBusy;
    /**
     * overviewGeneration goes up for each overview batch and in onDestroy, and workers compare it
     * to abandon outdated batches. The pendingRoute fields keep a contact route that waits for a
     * fresh own fix until an elapsedRealtime deadline.
     */
    private int overviewGeneration;private String pendingRoutePerson="",pendingRouteProfile="";private long pendingRouteUntil;
    /**
     * True between onResume and onPause. Runnables, listeners and receivers check it so no work
     * runs while the activity is in the background.
     */
    private boolean running;
    private Button assignButton;
    private TextView dispatchStatus;
    private TextView contactFreshness;
    private EditText groupSearch;
    private CheckBox freeFilter;
    private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Single worker thread, so state refreshes, view-lease calls and assignment submits run one
     * after another in submission order.
     */
    private final ExecutorService io=Executors.newSingleThreadExecutor();
    /**
     * Runs every second while running. If pruning removed displayed locations, it redraws at once,
     * then asks for a refresh. refresh() skips the call while another is still in flight, so slow
     * responses never pile up.
     */
    private final Runnable tick=new Runnable(){ public void run(){ if(!running)return;
        if(expireDisplayedLocation()){ draw(); renderFleetList(); }
        refresh(assignMode); main.postDelayed(this,1000);}};
    /**
     * Set by compareAndSet before a refresh is queued and cleared in the worker's finally block,
     * so at most one refresh is outstanding.
     */
    private final AtomicBoolean mapRefreshBusy=new AtomicBoolean();
    /**
     * Every 10 s, re-announces to the server that the selected person's location is being viewed.
     * onPause sends the matching inactive call.
     */
    private final Runnable viewLease=new Runnable(){ public void run(){ if(!running)return; if(!selectedPerson.isEmpty()) sendView(selectedPerson,true); main.postDelayed(this,10_000L);}};
    /**
     * Two threads, so a single contact or alarm route can run while an overview batch is working.
     * shutdownNow in onDestroy interrupts workers, and the overview loop checks for that.
     */
    private final ExecutorService routeIo=Executors.newFixedThreadPool(2);
    private LinearLayout root;
    private LinearLayout sheet;
    private LinearLayout listHost;
    private ScrollView listScroll;
    private TextView heading,subtitle;
    private FrameLayout mapStage;
    private Button expandButton;
    private float dragY;
    private int dragHeight;
    private boolean mapExpanded;
    /**
     * Sheet height level: 0 compact, 1 half, 2 full. sheetHeight() turns it into pixels.
     */
    private int sheetLevel=1;
    private boolean draggingSheet;
    private ValueAnimator sheetMotion;
    /**
     * True while the sheet shows one selected person instead of the list. renderFleetList then
     * only refreshes that person's freshness line.
     */
    private boolean contactDetails;
    private String teamAlarmDetail="";
    private String teamGroupDetail="";private String teamRouteSummary="";
    /**
     * Lets the rest of the app force an immediate fleet refresh. It is registered only in fleet
     * mode, in onResume, and unregistered in onPause.
     */
    private final BroadcastReceiver linkLocationReceiver=new BroadcastReceiver(){ public void onReceive(Context c, Intent i){ if(fleetMode&&running)refresh(false); } };
    /**
     * Runs on the main looper, as requested in startOwnLocationUpdates. Each fix is filtered
     * first, then the display is updated, then a route waiting for a fresh fix is retried.
     */
    private final LocationListener ownLocationListener=new LocationListener(){ public void onLocationChanged(Location l){ if(running){ acceptOwnLocation(l); updateOwnPosition(); resumePendingRoute(); } } public void onProviderEnabled(String p){ if(running)updateOwnPosition(); } public void onProviderDisabled(String p){ if(running)updateOwnPosition(); } public void onStatusChanged(String p,int s,Bundle e){} };
    /**
     * When location providers are switched on or off, re-registering picks up a newly enabled
     * provider.
     */
    private final BroadcastReceiver ownProvidersChanged=new BroadcastReceiver(){ public void onReceive(Context c,Intent i){ if(running)startOwnLocationUpdates(); } };
    /**
     * Every 5 s, updates the own-position age text even when no new fix arrives, and lets
     * resumePendingRoute notice that its 60 s deadline has passed.
     */
    private final Runnable ownLocationUi=new Runnable(){ public void run(){ if(!running)return; updateOwnPosition(); resumePendingRoute(); main.postDelayed(this,5_000L);}};
    /**
     * Does nothing if already registered. On API 33 and later a runtime receiver must state its
     * export flag, so it is registered as not exported.
     */
    private void watchOwnProviders(){ if(ownProviderReceiverRegistered)return; IntentFilter f=new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)registerReceiver(ownProvidersChanged,f,Context.RECEIVER_NOT_EXPORTED);else registerReceiver(ownProvidersChanged,f); ownProviderReceiverRegistered=true; }
    private void stopWatchingOwnProviders(){ if(ownProviderReceiverRegistered){ unregisterReceiver(ownProvidersChanged); ownProviderReceiverRegistered=false; } }
    /**
     * Converts dp to pixels and rounds to nearest; for example, dp(5) at density 1.5 gives 7.5 +
     * 0.5 = 8 px.
     */
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+.5f); }
    private GradientDrawable shape(int c){ return Design.surface(this,c,16); }
    private GradientDrawable panel(int c,int s){ GradientDrawable d=Design.surface(this,c,18); d.setStroke(dp(1),s); return d; }
    private TextView text(String s,int size,int color,boolean bold){ TextView t=new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(color); t.setPadding(dp(10),dp(7),dp(10),dp(7)); if(bold)t.setTypeface(null,Typeface.BOLD); return t; }
    private Button button(String s){ Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setMaxLines(2); b.setGravity(Gravity.CENTER); b.setPadding(dp(12),dp(8),dp(12),dp(8));
        b.setMinHeight(dp(48));
        b.setTextColor(Design.PAGE); b.setTypeface(null,Typeface.BOLD); b.setBackground(shape(Design.BLUE)); b.setElevation(dp(4)); return b; }
    /**
     * Restores preferences, intent data and saved state, parses the JSON extras (finishing on any
     * parse failure), builds the header, map stage, tool column and bottom sheet, and then loads
     * the map page.
     */
    @Override public void onCreate(Bundle saved){
        Design.prepare(this);
        super.onCreate(saved);
        Design.window(this);routeProfile=Api.prefs(this).getString("map_route_profile","auto");pendingFocus=getIntent().getStringExtra("focus_person");if(pendingFocus==null)pendingFocus="";
        // Restores the sheet level, search text, filter, scroll, the visible-group filter, ticked
        // groups, last own fix and the permission and focus flags. restoredScroll and
        // visibleGroups are declared further down.
        if(saved!=null){sheetLevel=saved.getInt("sheetLevel",1);groupQuery=saved.getString("groupQuery","");freeOnly=saved.getBoolean("freeOnly",false);
            restoredScroll=saved.getInt("sheetScroll",0);ArrayList<String> visible=saved.getStringArrayList("visibleGroups");if(visible!=null)visibleGroups=new HashSet<>(visible);
            ArrayList<String> selected=saved.getStringArrayList("selectedGroups");if(selected!=null)selectedGroups.addAll(selected);selectionInitialized=saved.getBoolean("selectionInitialized",false);ownLocation=saved.getParcelable("ownLocation");ownPermissionRequested=saved.getBoolean("ownPermissionRequested",false);ownFocusPending=saved.getBoolean("ownFocusPending",false);}
        assignMode=getIntent().getBooleanExtra("assign_mode",false);
        fleetMode=getIntent().getBooleanExtra("fleet_mode",false);
        // One-time step for fleet mode: on a first open with no focus target and an epoch below 1,
        // it drops the stored fleet viewport and focuses the own position. commit() writes the
        // epoch at once, so this does not repeat.
        if(fleetMode&&saved==null&&pendingFocus.isEmpty()&&Api.prefs(this).getInt("map_regions_view_epoch",0)<1){
            Api.prefs(this).edit().remove("map_view_fleet").putInt("map_regions_view_epoch",1).commit();
            ownFocusPending=true;
        }
        // Fleet mode opens compact unless the saved state carries compactSheetVersion 1, which
        // onSaveInstanceState always writes, so a recreated activity keeps the user's level.
        if(fleetMode&&(saved==null||saved.getInt("compactSheetVersion",0)<1))sheetLevel=0;
        // Missing users or groups extras become empty arrays, so later code can iterate without
        // null checks on the first render.
        try{ users=new JSONArray(getIntent().getStringExtra("users")==null?"[]":getIntent().getStringExtra("users"));
            groups=new JSONArray(getIntent().getStringExtra("groups")!=null?getIntent().getStringExtra("groups"):"[]");
            String focusedGroup=getIntent().getStringExtra("group_id");
            // Applies the focused group_id only on first creation; after recreation the saved
            // filter wins.
            if(saved==null&&focusedGroup!=null&&!focusedGroup.isEmpty()){
                visibleGroups=new HashSet<>();
                visibleGroups.add(focusedGroup);
                // In fleet mode each map group is one person, so a team group becomes its members' ids.
                for(int i=0;fleetMode&&i<users.length();i++)if(focusedGroup.equals(users.optJSONObject(i).optString("group_id")))visibleGroups.add(users.optJSONObject(i).optString("id"));
            }
            // Alarm mode needs an alarm extra with an id. A missing or malformed one throws and is
            // caught below, and the activity finishes.
            if(!fleetMode){
                alarm=new JSONObject(getIntent().getStringExtra("alarm"));
                alarmId=alarm.getString("id");
            }
        }catch(Exception ex){ finish(); return; }
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0);
        setContentView(Design.brandFrame(this,root));
        LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(dp(10),dp(6),dp(10),dp(6)); head.setBackground(Design.surface(this,Design.SURFACE,18));
        ImageView avatar=new ImageView(this);
        avatar.setImageResource(R.drawable.griffin_icon_link); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP); avatar.setBackground(Design.surface(this,0xff0a2a1a,16)); avatar.setClipToOutline(true);
        head.addView(LinkAvatar.profileButton(this,Api.prefs(this).getString("user_id",""),"Я"),new LinearLayout.LayoutParams(dp(48),dp(48)));
        LinearLayout h=new LinearLayout(this); h.setOrientation(LinearLayout.VERTICAL); heading=text(fleetMode?"Карта контактов":"Вызов в работе",19,Design.INK,true); subtitle=text((fleetMode?"Только те, кто поделился":alarm.optString("client_name","Клиент"))+" · 🔒 E2EE",11,Design.MUTED,false); h.addView(heading); h.addView(subtitle); LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(0,-2,1); hp.setMargins(dp(8),0,0,0);
        head.addView(h,hp);
        root.addView(head);
        mapStage=new FrameLayout(this); root.addView(mapStage,new LinearLayout.LayoutParams(-1,0,1));
        web=new WebView(this); web.setBackgroundColor(0xffeef1ec); web.getSettings().setJavaScriptEnabled(true); web.getSettings().setAllowFileAccess(true); web.getSettings().setAllowContentAccess(false);
        web.addJavascriptInterface(new MapBridge(),"MayakMap");
        web.setWebViewClient(new WebViewClient(){
            @Override public void onPageFinished(WebView v,String u){
                // Ignores finish events for any other URL. The steps run in order: restore
                // viewport, apply group filter, inject the own-position script, then draw.
                // renderOwnPosition must exist before updateOwnPosition calls it.
                if(!"file:///android_asset/map.html".equals(u))return;ready=true;
                String saved=Api.prefs(MapActivity.this).getString("map_view_"+(fleetMode?"fleet":alarmId),"");
                // The stored viewport is a [lon,lat,zoom] array written by MapBridge.saveViewport,
                // kept per mode or per alarm. A malformed value is skipped and the page keeps its
                // default view.
                if(!saved.isEmpty()){try{JSONArray view=new JSONArray(saved);web.evaluateJavascript("restoreViewport("+view.getDouble(0)+","+view.getDouble(1)+","+view.getDouble(2)+")",null);}catch(Exception ignored){}}
                if(visibleGroups!=null)web.evaluateJavascript("setGroupFilter("+new JSONArray(visibleGroups).toString()+")",null);
                v.evaluateJavascript(OWN_LOCATION_JS,null);
                draw(); updateOwnPosition();
            }
            // When the renderer process dies, the page is lost. ready is cleared and web set to
            // null so later page calls skip, and a button offers to recreate the activity.
            // Returning true tells WebView the app handled the loss, so the app process keeps
            // running.
            @Override public boolean onRenderProcessGone(WebView gone,RenderProcessGoneDetail detail){
                ready=false;
                if(web==gone)web=null;
                WebRecovery.dispose(gone);
                CommsLog.event(MapActivity.this,"map.renderer.gone");
                Button recover=new Button(MapActivity.this);
                recover.setText("Карта остановлена системой · загрузить снова");
                recover.setOnClickListener(b->recreate());
                mapStage.addView(recover,new FrameLayout.LayoutParams(-1,dp(60),Gravity.TOP));
                return true;
            }
            // Returning true cancels every navigation, so links in the page can never replace
            // map.html.
            @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){ return true; }
            // Every page request, tiles included, goes through MapTileCache.intercept. If it
            // returns null, WebView loads the request itself.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){ return MapTileCache.intercept(MapActivity.this,r.getUrl().toString()); }
        });
        mapStage.addView(web,new FrameLayout.LayoutParams(-1,-1));
        LinearLayout tools=new LinearLayout(this); tools.setOrientation(LinearLayout.VERTICAL);
        if(fleetMode)mapTool(tools,R.drawable.ui_group,"Открыть список контактов",v->openContactsSheet());
        // In fleet mode, builds walking or driving routes to the nearest contacts; in alarm mode
        // it asks the page to fit all markers.
        mapTool(tools,R.drawable.ui_route,"Маршруты к контактам",v->{if(fleetMode)buildOverviewRoutes(); else if(web!=null)web.evaluateJavascript("fitAll()",null); });
        // In fleet mode this tool opens the location-sharing settings; in alarm mode it builds a
        // road route from the own position to the alarm.
        mapTool(tools,fleetMode?R.drawable.ui_location_access:R.drawable.ui_route,fleetMode?"Кому видна моя геопозиция":"Построить маршрут",v->{
            if(fleetMode)startActivity(new Intent(this,LocationSharingActivity.class));
            else if(fleetMode)web.evaluateJavascript("fitAll()",null);
            else navigate();
        });
        mapTool(tools,R.drawable.ui_person,"Моя геопозиция",v->myPosition());
        mapTool(tools,R.drawable.ui_settings,"Фильтр контактов",v->filterGroups());
        FrameLayout.LayoutParams tp=new FrameLayout.LayoutParams(-2,-2,Gravity.END|Gravity.TOP); tp.setMargins(0,dp(12),dp(12),0);
        // In fleet mode the tool column sits inside a ScrollView without a scroll bar; in alarm
        // mode it is added directly.
        if(fleetMode){
            ScrollView toolsScroll=new ScrollView(this);
            toolsScroll.setVerticalScrollBarEnabled(false);
            toolsScroll.addView(tools);
            mapStage.addView(toolsScroll,tp);
        }else mapStage.addView(tools,tp);
        sheet=new LinearLayout(this); sheet.setOrientation(LinearLayout.VERTICAL); sheet.setPadding(dp(16),0,dp(16),dp(12)); sheet.setBackground(Design.surface(this,0xff0b2017,22)); sheet.setElevation(dp(8));
        // The grip, title and status line are all bound to bindSheetDrag, so a tap or drag on any
        // of them moves the sheet.
        TextView grip=text("━━━━━━━━",13,0xffb5bfcd,true);grip.setGravity(Gravity.CENTER);grip.setContentDescription("Развернуть или свернуть панель");bindSheetDrag(grip);sheet.addView(grip,new LinearLayout.LayoutParams(-1,dp(fleetMode?48:44)));
        TextView handle=text(assignMode?"Назначить экипаж":fleetMode?"Контакты на карте":"Связь по вызову",19,Design.INK,true);handle.setMinHeight(dp(48));bindSheetDrag(handle);
        sheet.addView(handle);if(fleetMode)handle.setVisibility(View.GONE);
        dispatchStatus=text("Обновляем данные…",12,Design.MUTED,false); bindSheetDrag(dispatchStatus); sheet.addView(dispatchStatus);
        if(fleetMode||assignMode){
            groupSearch=new EditText(this);groupSearch.setSingleLine(true);groupSearch.setText(groupQuery);groupSearch.setHint("Поиск контакта");groupSearch.setHintTextColor(Design.MUTED);
            groupSearch.setTextColor(Design.INK);groupSearch.setTextSize(14);groupSearch.setPadding(dp(12),dp(4),dp(12),dp(4));
            groupSearch.setMinHeight(dp(48));groupSearch.setBackground(Design.surface(this,0xff07170f,14));
            // The query is trimmed and lower-cased with Locale.ROOT so matchesGroupSearch can
            // compare lower-cased names. The list is rebuilt on every keystroke once state has
            // loaded.
            groupSearch.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){String next=s==null?"":s.toString().trim().toLowerCase(Locale.ROOT);groupQuery=next;if(state!=null){if(assignMode)renderRecommendations();else renderFleetList();}}public void afterTextChanged(Editable s){}});
            LinearLayout.LayoutParams searchParams=new LinearLayout.LayoutParams(-1,-2);searchParams.setMargins(0,dp(5),0,dp(4));sheet.addView(groupSearch,searchParams);
            freeFilter=new CheckBox(this);freeFilter.setText("Только свободные ГБР");freeFilter.setTextColor(Design.INK);freeFilter.setTextSize(13);freeFilter.setMinHeight(dp(44));freeFilter.setChecked(freeOnly);freeFilter.setOnCheckedChangeListener((b,c)->{freeOnly=c;if(state!=null){if(assignMode)renderRecommendations();else renderFleetList();applyAvailabilityFilter();}});
        }
        listScroll=new ScrollView(this); listHost=new LinearLayout(this); listHost.setOrientation(LinearLayout.VERTICAL); listScroll.addView(listHost); sheet.addView(listScroll,new LinearLayout.LayoutParams(-1,0,1));
        // In assign mode the button submits the ticked groups; otherwise it opens the group list
        // through showGroups.
        assignButton=button(assignMode?"Назначить выбранные группы":"Контакты с доступом"); assignButton.setOnClickListener(v->{
            if(assignMode)submit();
            else showGroups();
        }); sheet.addView(assignButton,new LinearLayout.LayoutParams(-1,-2));
        // The sheet starts at 250 dp. The resize is posted because mapStage has no height before
        // layout, and resizeSheet returns early while the height is 0.
        FrameLayout.LayoutParams sp=new FrameLayout.LayoutParams(-1,dp(250),Gravity.BOTTOM); mapStage.addView(sheet,sp);
        if(!fleetMode)addRadioDock();
        root.addView(fleetMode?LinkNavigation.create(this,"map"):Design.navigation(this,"Карта"));
        mapStage.post(this::resizeSheet);
        web.loadUrl("file:///android_asset/map.html");
    }

    /**
     * Adds a 48 dp icon button. The label serves as the accessibility description and is also
     * shown as a toast on long press.
     */
    private void mapTool(LinearLayout parent,int icon,String label,View.OnClickListener click){
        ImageButton b=new ImageButton(this); b.setImageResource(icon); b.setColorFilter(Design.INK); b.setPadding(dp(13),dp(13),dp(13),dp(13));
        b.setBackground(Design.surface(this,Design.SURFACE_2,14)); b.setElevation(dp(2)); b.setContentDescription(label); b.setOnClickListener(click);
        b.setOnLongClickListener(v->{Toast.makeText(this,label,Toast.LENGTH_SHORT).show();return true;});
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(48),dp(48)); p.bottomMargin=dp(4); parent.addView(b,p);
    }

    /**
     * Compact is 48 dp in fleet mode, otherwise the stage height clamped to 96–112 dp. Half is 62
     * % of the stage, at least compact and at most 410 dp. Full is the stage minus 24 dp, at least
     * compact. Example at density 1, alarm mode, 700 px stage: compact 112, half min(410, 434) =
     * 410, full 676.
     */
    private int sheetHeight(int level){
        int total=mapStage.getHeight();
        int compact=fleetMode?dp(48):Math.min(dp(112),Math.max(dp(96),total));
        int half=Math.min(dp(410),Math.max(compact,Math.round(total*.62f)));
        int full=Math.max(compact,total-dp(24));
        if(level==0)return compact;
        if(level==2)return full;
        return half;
    }
    /**
     * Collapsed shows only the grip and title rows. Expanded shows the list, shows the status line
     * except on the fleet list (details only), shows the assign button only outside fleet mode,
     * and hides the search box while a contact is open.
     */
    private void sheetContents(boolean expanded){
        if(fleetMode)sheet.setPadding(dp(16),0,dp(16),expanded?dp(12):0);
        dispatchStatus.setVisibility(expanded&&(!fleetMode||contactDetails)?View.VISIBLE:View.GONE);
        listScroll.setVisibility(expanded?View.VISIBLE:View.GONE);
        assignButton.setVisibility(expanded&&!fleetMode?View.VISIBLE:View.GONE);
        if(groupSearch!=null)groupSearch.setVisibility(!expanded||(fleetMode&&contactDetails)?View.GONE:View.VISIBLE);
        if(freeFilter!=null)freeFilter.setVisibility(View.GONE);
    }

    /**
     * Leaves any open contact, returns to the half-height list, and moves focus to the sheet so
     * the soft keyboard can be dismissed.
     */
    private void openContactsSheet(){
        contactDetails=false;
        contactFreshness=null;
        sheetLevel=1;
        renderFleetList();
        resizeSheet();
        sheet.setFocusableInTouchMode(true);
        sheet.requestFocus();
        InputMethodManager input=getSystemService(InputMethodManager.class);
        if(input!=null)input.hideSoftInputFromWindow(sheet.getWindowToken(),0);
    }
    /**
     * restoredScroll is applied once by renderFleetList and then reset to 0. A null visibleGroups
     * means no filter; a non-null set, even an empty one, limits the map to those ids.
     */
    private int restoredScroll;private Set<String> visibleGroups;
    @SuppressLint("ClickableViewAccessibility")
    private void bindSheetDrag(View view){
        view.setContentDescription("Панель карты: потяните вверх или вниз, нажмите для раскрытия");
        view.setOnClickListener(v->{sheetLevel=(sheetLevel+1)%3;resizeSheet();});
        view.setOnTouchListener((v,event)->{
            switch(event.getActionMasked()){
                case MotionEvent.ACTION_DOWN:
                    if(sheetMotion!=null)sheetMotion.cancel();
                    // Stores the start point and height and stops parents from intercepting, so
                    // the enclosing layout cannot take over the gesture.
                    dragY=event.getRawY();dragHeight=sheet.getHeight();draggingSheet=false;v.getParent().requestDisallowInterceptTouchEvent(true);return true;
                case MotionEvent.ACTION_MOVE:
                    // Positive move means the finger went up, so the sheet grows by that many
                    // pixels, clamped between the compact and full heights.
                    float move=dragY-event.getRawY();if(Math.abs(move)>dp(5))draggingSheet=true;
                    if(draggingSheet){sheetContents(true);FrameLayout.LayoutParams layout=(FrameLayout.LayoutParams)sheet.getLayoutParams();layout.height=Math.max(sheetHeight(0),Math.min(sheetHeight(2),dragHeight+Math.round(move)));sheet.setLayoutParams(layout);}return true;
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    if(!draggingSheet){v.performClick();return true;}
                    float lift=dragY-event.getRawY();
                    int closest=0;
                    // Picks the level whose height is nearest the sheet's current height.
                    for(int i=1;i<3;i++)if(Math.abs(sheet.getHeight()-sheetHeight(i))<Math.abs(sheet.getHeight()-sheetHeight(closest)))closest=i;
                    // If snapping would land on the same level but the finger moved more than 16
                    // dp, the sheet steps one level in the drag direction, clamped to 0–2. For
                    // example, at level 1, a 30 dp upward drag that is still nearest half goes to
                    // full.
                    sheetLevel=closest==sheetLevel&&Math.abs(lift)>dp(16)?Math.max(0,Math.min(2,sheetLevel+(lift>0?1:-1))):closest;draggingSheet=false;
                    resizeSheet();return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture snaps back to the current level.
                    v.getParent().requestDisallowInterceptTouchEvent(false);draggingSheet=false;resizeSheet();return true;
            }
            return true;
        });
    }
    /**
     * Animates to the level's height over 170 ms. It jumps instantly when system animations are
     * off, on the first layout (height not yet set) or when the height does not change. It then
     * tells the page the final inset.
     */
    private void resizeSheet(){
        if(mapStage.getHeight()<=0)return;
        if(sheetMotion!=null)sheetMotion.cancel();
        int height=sheetHeight(sheetLevel);
        FrameLayout.LayoutParams layout=(FrameLayout.LayoutParams)sheet.getLayoutParams();
        int from=layout.height;
        sheetContents(sheetLevel!=0);
        if(Settings.Global.getFloat(getContentResolver(),Settings.Global.ANIMATOR_DURATION_SCALE,1f)<=0f||from<=0||from==height){
            layout.height=height;
            sheet.setLayoutParams(layout);
        }else{
            sheetMotion=ValueAnimator.ofInt(from,height);
            sheetMotion.setDuration(170);
            sheetMotion.setInterpolator(new DecelerateInterpolator());
            sheetMotion.addUpdateListener(a->{layout.height=(Integer)a.getAnimatedValue();sheet.setLayoutParams(layout);});
            sheetMotion.start();
        }
        if(ready&&web!=null){
            // The inset is sent in dp, using the target height rather than the animated one; for
            // example, 630 px at density 2.625 gives 240.
            int inset=Math.round(height/getResources().getDisplayMetrics().density);
            web.evaluateJavascript("setSheetInset("+inset+")",null);
        }
    }
    private void toggleMap(){ sheetLevel=(sheetLevel+1)%3; resizeSheet(); }
    private void navigate(){ buildAlarmRoute(alarm); }

    /**
     * In fleet or assign mode this expands the sheet fully and focuses the search box. Otherwise
     * it lists groups in a dialog, and picking one shows its members.
     */
    private void showGroups(){
        if(groups==null)return;
        if(fleetMode||assignMode){ sheetLevel=2; resizeSheet(); if(groupSearch!=null)groupSearch.requestFocus(); return; }
        String[] names=new String[groups.length()];for(int i=0;i<names.length;i++)names[i]=groups.optJSONObject(i).optString("name");
        new AlertDialog.Builder(this).setTitle("Выберите группу").setItems(names,(d,w)->showGroup(groups.optJSONObject(w).optString("id")))
            .setNegativeButton("Закрыть",null).show();
    }

    /**
     * Scans for the group without breaking out, so if ids repeat the last match is used. An
     * unknown id returns to the list. Each member button goes through MapBridge.openPerson, which
     * posts selectPerson to the main thread.
     */
    private void showGroup(String id){
        JSONObject group=null;
        for(int i=0;groups!=null&&i<groups.length();i++){
            JSONObject item=groups.optJSONObject(i);
            if(item!=null&&id.equals(item.optString("id")))group=item;
        }
        if(group==null){ teamGroupDetail=""; renderFleetList(); return; }
        teamGroupDetail=id; teamAlarmDetail=""; sheetLevel=2; resizeSheet();
        listHost.removeAllViews(); dispatchStatus.setText(group.optString("name"));
        Button back=button("‹ К группам и вызовам"); back.setOnClickListener(v->{teamGroupDetail="";renderFleetList();}); listHost.addView(back);
        JSONArray members=groupMembers(group);
        for(int i=0;i<members.length();i++){ JSONObject m=members.optJSONObject(i); Button b=button(m.optString("name")+" ›");
            b.setOnClickListener(v->new MapBridge().openPerson(m.optString("id"))); listHost.addView(b); }
    }

    /**
     * Returns only a non-closed alarm with this id from the current state, otherwise null.
     */
    private JSONObject findTeamAlarm(String id){
        JSONArray alarms=state==null?null:state.optJSONArray("alarms");
        for(int i=0;alarms!=null&&i<alarms.length();i++){ JSONObject a=alarms.optJSONObject(i); if(a!=null&&id.equals(a.optString("id"))&&!"closed".equals(a.optString("status")))return a; }
        return null;
    }

    /**
     * The previous route summary is kept only when the same alarm is reopened. With command set
     * and coordinates present, the map also focuses the alarm point.
     */
    private void showAlarmDetails(JSONObject a,boolean command){
        if(!a.optString("id").equals(teamAlarmDetail))teamRouteSummary="";
        teamAlarmDetail=a.optString("id"); teamGroupDetail=""; sheetLevel=2; resizeSheet(); listHost.removeAllViews();
        dispatchStatus.setText(teamRouteSummary.isEmpty()?("SOS · "+a.optString("client_name","Клиент")+" · "+a.optString("status")):teamRouteSummary);
        Button back=button("‹ К группам и вызовам"); back.setOnClickListener(v->{teamAlarmDetail="";renderFleetList();}); listHost.addView(back);
        Button route=button("Маршрут от моей позиции · авто");
        route.setOnClickListener(v->buildAlarmRoute(a)); listHost.addView(route);
        Button nav=button("Открыть навигатор"); nav.setOnClickListener(v->externalNavigation(a)); listHost.addView(nav);
        Button open=button("Открыть вызов и действия"); open.setOnClickListener(v->startActivity(new Intent(this,MainActivity.class).putExtra("open_alarm",a.optString("id")))); listHost.addView(open);
        if(command&&!a.isNull("lat")&&!a.isNull("lon")&&web!=null)web.evaluateJavascript("focusContact("+a.optDouble("lon")+","+a.optDouble("lat")+",'')",null);
    }

    /**
     * Builds a geo: URI that uses the alarm's coordinates both as centre and as query. Any launch
     * failure, such as no app handling the URI, shows a toast instead.
     */
    private void externalNavigation(JSONObject a){
        if(a==null||a.isNull("lat")||a.isNull("lon")){Toast.makeText(this,"Координаты клиента ещё не получены",Toast.LENGTH_LONG).show();return;}
        try{ Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse("geo:"+a.optDouble("lat")+","+a.optDouble("lon")+"?q="+a.optDouble("lat")+","+a.optDouble("lon")));
            startActivity(i);
        }catch(Exception ex){Toast.makeText(this,"Установите приложение навигатора",Toast.LENGTH_LONG).show();}
    }

    /**
     * Checks in order: the alarm has coordinates, permission is granted, and the own fix is at
     * most 2 minutes old. Each failure sets a status and returns, and the user must tap again,
     * because no pending retry is stored here. The fix is copied so later fixes cannot change the
     * request's origin.
     */
    private void buildAlarmRoute(JSONObject a){
        if(a==null||a.isNull("lat")||a.isNull("lon")){
            dispatchStatus.setText("Координаты клиента ещё не получены");
            return;
        }
        startOwnLocationUpdates();
        if(!hasOwnLocationPermission()){
            requestOwnLocationPermission();
            dispatchStatus.setText("Разрешите определение вашей позиции и повторите маршрут");
            return;
        }
        if(ownLocationAge(ownLocation)>OWN_LOCATION_FRESH_MS){
            dispatchStatus.setText("Определяем вашу позицию · повторите маршрут после появления синей точки");
            if(!ownUpdatesRegistered)offerLocationSettings();
            return;
        }
        Location from=new Location(ownLocation);
        String alarmId=a.optString("id");
        dispatchStatus.setText("Рассчитываем дорожный маршрут…");
        routeIo.execute(()->{
            try{JSONObject response=Api.call(this,"POST","/map/route",Api.obj(
                    "from",Api.obj("lat",from.getLatitude(),"lon",from.getLongitude()),
                    "to",Api.obj("lat",a.getDouble("lat"),"lon",a.getDouble("lon")),
                    "profile","auto"));
                // The result is dropped when paused, when the page is gone, or, in fleet mode,
                // when the user has left this alarm's details.
                main.post(()->{if(!running||web==null||fleetMode&&!alarmId.equals(teamAlarmDetail))return;
                    web.evaluateJavascript("showContactRoute("+response.optJSONObject("geometry")+")",null);
                    // Minutes are rounded and at least 1: 45 s gives 1 minute, 150 s gives
                    // round(2.5) = 3. Distance shows one decimal.
                    teamRouteSummary="Авто · "+Math.max(1,Math.round(response.optDouble("duration_seconds")/60))+" мин · "+String.format(Locale.ROOT,"%.1f км",response.optDouble("distance_km"))+" · без пробок";
                    dispatchStatus.setText(teamRouteSummary);});
            }catch(Exception e){main.post(()->{if(!running||web==null||fleetMode&&!alarmId.equals(teamAlarmDetail))return;teamRouteSummary="";web.evaluateJavascript("showContactRoute(null)",null);dispatchStatus.setText("Маршрут недоступен: "+e.getMessage());});}
        });
    }
    /**
     * Skips while paused once some state exists (the first load still runs) and while another
     * refresh is in flight. The worker prepares the secure transport, then fetches the fleet or
     * alarm state and decrypts it.
     */
    private void refresh(boolean showRecommendation){
        if((!running&&state!=null)||!mapRefreshBusy.compareAndSet(false,true))return;io.execute(()->{try{
            SecureTransport.ensureReady(this);
            String path=fleetMode?"/link/map-state":"/state";
            JSONObject loaded=SecureTransport.decryptState(this,Api.call(this,"GET",path,null));
            JSONObject fresh=null;
            // All fleet state changes happen on the main thread. Users are replaced by
            // shared_locations, names by private labels, and each user is wrapped in a one-member
            // group whose id is the user id. The user's group_id is overwritten with that id so
            // groupMembers and the filters line up.
            if(fleetMode){
                main.post(()->{if(isFinishing())return;
                    state=loaded;users=loaded.optJSONArray("shared_locations");
                    for(int i=0;users!=null&&i<users.length();i++){JSONObject u=users.optJSONObject(i);if(u==null)continue;JSONObject c=ContactDirectory.resolve(u,loaded);String phone=c.optString("phone");try{u.put("name",PrivateContactNames.label(this,c));}catch(Exception ignored){}}
                    JSONArray containers=new JSONArray();
                    try{for(int i=0;users!=null&&i<users.length();i++){JSONObject u=users.optJSONObject(i);if(u!=null)containers.put(new JSONObject().put("id",u.put("group_id",u.optString("id")).optString("id")).put("name",u.optString("name")).put("members",new JSONArray().put(u)));}}catch(Exception ignored){}
                    groups=containers;
                    draw();renderFleetList();
                    // A pending focus is used only once the page is ready; otherwise it waits for
                    // a later refresh, which tick requests every second.
                    if(ready&&!pendingFocus.isEmpty()){String q=pendingFocus;pendingFocus="";selectPerson(q);}
                    // Clears the selected person's route when the person is gone, expired, or last
                    // located more than 5 minutes ago.
                    if(!selectedPerson.isEmpty()&&(person(selectedPerson)==null||System.currentTimeMillis()-person(selectedPerson).optLong("location_at")>5*60_000L)){
                        routeSummary="";
                        if(web!=null)web.evaluateJavascript("showContactRoute(null)",null);
                        dispatchStatus.setText("Геопозиция выбранного человека недоступна или устарела");
                    }
                });return;
            }
            // Finds this alarm (the last match by id). Recommendations are built here on the
            // worker because they make a blocking routing call. If the alarm has vanished from
            // state, the main-thread block finishes the activity.
            JSONArray jobs=loaded.getJSONArray("alarms");
            for(int i=0;i<jobs.length();i++)if(jobs.getJSONObject(i).optString("id").equals(alarmId))fresh=jobs.getJSONObject(i);
            final JSONObject result=fresh;final JSONObject recommendation=showRecommendation&&result!=null?localRecommendations(loaded,result):null;
            main.post(()->{if(isFinishing())return; if(result==null){finish();return;} state=loaded; alarm=result; users=loaded.optJSONArray("users"); groups=loaded.optJSONArray("groups"); this.recommendation=recommendation;
                // Seeds the ticked groups from this alarm's assignments only once, so later
                // refreshes keep the user's edits.
                if(!selectionInitialized){selectionInitialized=true; JSONArray assigned=loaded.optJSONArray("assignments"); for(int i=0;assigned!=null&&i<assigned.length();i++){JSONObject a=assigned.optJSONObject(i); if(alarmId.equals(a.optString("alarm_id")))selectedGroups.add(a.optString("group_id"));}}
                draw(); if(assignMode)renderRecommendations(); else renderFleetList();});
        }catch(Exception ex){main.post(()->{ if(dispatchStatus!=null)dispatchStatus.setText("Не удалось обновить карту: "+ex.getMessage()); });}
        finally{mapRefreshBusy.set(false);}});
    }

    /**
     * Haversine distance: 12742 is twice the 6371 km mean Earth radius, and the result is
     * great-circle km. For example, 0.01° of latitude gives about 1.11 km.
     */
    private double airKm(double aLat,double aLon,double bLat,double bLon){
        double dLat=Math.toRadians(bLat-aLat), dLon=Math.toRadians(bLon-aLon);
        double a=Math.sin(dLat/2)*Math.sin(dLat/2)+Math.cos(Math.toRadians(aLat))*Math.cos(Math.toRadians(bLat))*Math.sin(dLon/2)*Math.sin(dLon/2);
        return 12742*Math.atan2(Math.sqrt(a),Math.sqrt(1-a));
    }

    /**
     * For each group, counts its busy assignments, collects active members (active defaults to 1)
     * and picks the member closest in a straight line whose fix is at most 5 minutes old. Up to 16
     * such best members are road-routed in one batched call, and answer i belongs to routed entry
     * i. The recommended group is the fastest fresh one.
     */
    private JSONObject localRecommendations(JSONObject s,JSONObject alarm)throws Exception{
        long now=System.currentTimeMillis();
        JSONArray allGroups=s.optJSONArray("groups"),allUsers=s.optJSONArray("users"),allAssignments=s.optJSONArray("assignments"),allAlarms=s.optJSONArray("alarms");
        JSONArray out=new JSONArray();JSONArray routePoints=new JSONArray();ArrayList<JSONObject> routed=new ArrayList<>();
        String best="";double bestEta=Double.MAX_VALUE;
        for(int g=0;allGroups!=null&&g<allGroups.length();g++){
            JSONObject group=allGroups.optJSONObject(g);if(group==null)continue;String groupId=group.optString("id");int busy=0;
            // Counts the group's assignments to other alarms that are not closed; assignments to
            // this alarm never make a group busy.
            for(int a=0;allAssignments!=null&&a<allAssignments.length();a++){JSONObject assignment=allAssignments.optJSONObject(a);if(assignment==null||!groupId.equals(assignment.optString("group_id"))||alarmId.equals(assignment.optString("alarm_id")))continue;for(int j=0;allAlarms!=null&&j<allAlarms.length();j++){JSONObject job=allAlarms.optJSONObject(j);if(job!=null&&assignment.optString("alarm_id").equals(job.optString("id"))&&!"closed".equals(job.optString("status")))busy++;}}
            JSONArray members=new JSONArray();JSONObject localBest=null;double localDistance=Double.MAX_VALUE;
            for(int u=0;allUsers!=null&&u<allUsers.length();u++){JSONObject user=allUsers.optJSONObject(u);if(user==null||user.optInt("active",1)!=1||!groupId.equals(user.optString("group_id")))continue;members.put(user);
                // The best member is copied through a toString round trip, so the age, distance
                // and route fields are added to the copy rather than the users array entry.
                if(alarm.isNull("lat")||alarm.isNull("lon")||user.isNull("lat")||user.isNull("lon"))continue;long loc=user.optLong("location_at");if(loc<=0||now-loc>5*60_000L)continue;double km=airKm(alarm.optDouble("lat"),alarm.optDouble("lon"),user.optDouble("lat"),user.optDouble("lon"));if(km<localDistance){localDistance=km;localBest=new JSONObject(user.toString()).put("age_ms",Math.max(0,now-loc)).put("distance_km",km).put("route_source","straight");}}
            JSONObject c=new JSONObject().put("id",groupId).put("name",group.optString("name")).put("busy_count",busy).put("members",members).put("recommended",false).put("confidence","none");
            if(localBest==null){c.put("reason",alarm.isNull("lat")?"Координаты клиента ещё не получены":"Нет свежей позиции участников");}
            else{c.put("best",localBest).put("reason",String.format(Locale.ROOT,"%.1f км по прямой · дорожное ETA недоступно",localDistance)+(busy>0?" · уже на вызове":""));if(routed.size()<16){routePoints.put(Api.obj("lat",localBest.getDouble("lat"),"lon",localBest.getDouble("lon")));routed.add(c);}}
            out.put(c);
        }
        String provider="straight";
        // Any failure of the batched call leaves every group with straight-line data, and the
        // provider stays straight.
        if(routePoints.length()>0)try{
            // Route many crew positions to the single alarm point in one request.
            JSONObject response=Api.call(this,"POST","/map/routes",Api.obj("from",routePoints,"to",Api.obj("lat",alarm.getDouble("lat"),"lon",alarm.getDouble("lon")),"profile","auto"));
            JSONArray answers=response.optJSONArray("routes");
            for(int i=0;answers!=null&&i<answers.length()&&i<routed.size();i++){JSONObject answer=answers.optJSONObject(i);if(answer==null)continue;JSONObject c=routed.get(i);JSONObject bestMember=c.getJSONObject("best");
                double seconds=answer.optDouble("duration_seconds"),km=answer.optDouble("distance_km");
                // Answers with non-finite or negative values are skipped, so that group keeps its
                // straight-line reason and gets no score.
                if(!Double.isFinite(seconds)||seconds<0||!Double.isFinite(km)||km<0)continue;
                provider="road";
                bestMember.put("eta_sec",seconds).put("distance_km",km).put("route_shape",answer.optJSONObject("geometry")).put("route_source","road");
                c.put("reason",String.format(Locale.ROOT,"%d мин · %.1f км · без пробок",Math.max(1,Math.round(seconds/60)),km)+(c.optInt("busy_count")>0?" · уже на вызове":""));
                // A group is fresh when it is not busy, its best fix is at most 2 minutes old and
                // its accuracy is at most 100 m; missing accuracy reads as 1000, so it is not
                // fresh. The score adds 600 s per busy assignment: 420 s with one busy gives 1020,
                // which sorts after a free group at 900 s.
                boolean fresh=c.optInt("busy_count")==0&&bestMember.optLong("age_ms")<=120_000L&&bestMember.optDouble("accuracy",1000)<=100;c.put("confidence",fresh?"medium":"low").put("score",seconds+c.optInt("busy_count")*600);
                if(fresh&&seconds<bestEta){bestEta=seconds;best=c.optString("id");}
            }
        }catch(Exception ignored){}
        ArrayList<JSONObject> sorted=new ArrayList<>();for(int i=0;i<out.length();i++){JSONObject c=out.getJSONObject(i);c.put("recommended",!best.isEmpty()&&best.equals(c.optString("id")));sorted.add(c);}
        // Groups without a score sort as 1e12, so they go last. The sort is stable, so ties keep
        // their order in the state.
        Collections.sort(sorted,(a,b)->Double.compare(a.optDouble("score",1e12),b.optDouble("score",1e12)));JSONArray ordered=new JSONArray();for(JSONObject c:sorted)ordered.put(c);
        // status is waiting_location without alarm coordinates, no_positions when no group had a
        // fresh member, else ok. routing_fresh is true only if at least one road answer was
        // accepted.
        return new JSONObject().put("status",alarm.isNull("lat")?"waiting_location":routePoints.length()==0?"no_positions":"ok").put("provider",provider).put("routing_fresh","road".equals(provider)).put("recommended_group_id",best).put("groups",ordered);
    }

    /**
     * Returns true when LocationState.prune reports a change in the state or in a wrapper around
     * the displayed users, groups, alarm and recommendation. If the selected person then has no
     * coordinates, their route and any pending route are cleared. A JSONException counts as no
     * change.
     */
    private boolean expireDisplayedLocation(){
        try{
            long now=System.currentTimeMillis();
            boolean changed=LocationState.prune(state,now);
            changed|=LocationState.prune(new JSONObject().put("users",users).put("groups",groups).put("alarms",new JSONArray().put(alarm)).put("recommendation",recommendation),now);
            if(changed&&!selectedPerson.isEmpty()){
                JSONObject person=person(selectedPerson);
                if(person==null||person.isNull("lat")||person.isNull("lon")){
                    routeSummary="";
                    pendingRoutePerson="";
                    if(web!=null)web.evaluateJavascript("showContactRoute(null)",null);
                    if(dispatchStatus!=null)dispatchStatus.setText("Доступ к геопозиции завершён");
                }
            }
            return changed;
        }catch(JSONException ignored){return false;}
    }

    /**
     * Pruning runs even before the page is ready. The page then gets trails, the sheet inset in
     * dp, and the mode-specific render call, and own position is redrawn last.
     */
    private void draw(){ expireDisplayedLocation(); if(!ready||web==null)return;
        web.evaluateJavascript("renderTrails("+(users==null?"[]":users.toString())+","+(alarm==null?"null":alarm.toString())+")",null);
        web.evaluateJavascript("setSheetInset("+Math.round(sheet.getHeight()/getResources().getDisplayMetrics().density)+")",null);
        if(fleetMode){web.evaluateJavascript("renderFleet("+(users==null?"[]":users.toString())+","+(groups==null?"[]":groups.toString())+",[])",null);updateOwnPosition();return;}
        web.evaluateJavascript("render("+alarm.toString()+","+(users==null?"[]":users.toString())+","
            +(recommendation==null?"null":recommendation.toString())+","+(groups==null?"[]":groups.toString())+")",null);
        // updateOwnPosition, called right after, rewrites the subtitle with the own-position
        // status line.
        subtitle.setText(alarm.optString("client_name","Клиент")+" · "+("new".equals(alarm.optString("status"))?"Новая тревога":"В работе"));updateOwnPosition();
    }


    /**
     * True when the group has an assignment to any open alarm other than this one. In fleet mode
     * alarmId is empty, so any open assignment counts.
     */
    private boolean groupBusyNow(String groupId){
        if(state==null)return false;
        JSONArray assignments=state.optJSONArray("assignments"),alarms=state.optJSONArray("alarms");HashSet<String> active=new HashSet<>();
        for(int i=0;alarms!=null&&i<alarms.length();i++){JSONObject a=alarms.optJSONObject(i);if(a!=null&&!"closed".equals(a.optString("status")))active.add(a.optString("id"));}
        for(int i=0;assignments!=null&&i<assignments.length();i++){JSONObject a=assignments.optJSONObject(i);if(a!=null&&groupId.equals(a.optString("group_id"))&&active.contains(a.optString("alarm_id"))&&!alarmId.equals(a.optString("alarm_id")))return true;}
        return false;
    }

    /**
     * Uses the newest fix among the members. Under 60 s it shows seconds, under 300 s minutes, and
     * from 5 minutes on minutes with a warning sign. For example, 200 s gives 3 min and 400 s
     * gives a warning with 6 min.
     */
    private String groupFreshness(JSONObject group){
        JSONArray members=groupMembers(group);long newest=0,now=System.currentTimeMillis();
        for(int i=0;i<members.length();i++){JSONObject m=members.optJSONObject(i);if(m!=null)newest=Math.max(newest,m.optLong("location_at"));}
        if(newest<=0)return "геопозиция не получена";
        long seconds=Math.max(0,(now-newest)/1000);return seconds<60?"геопозиция "+seconds+" сек назад":(seconds<300?"геопозиция ":"⚠ геопозиция ")+(seconds/60)+" мин назад";
    }
    /**
     * Visible ids are those passing both the chosen-groups filter and, when the free-only filter
     * is on, not busy. When neither filter is active, null is sent so the page shows everything.
     */
    private void applyAvailabilityFilter(){ if(!ready||web==null)return; JSONArray visible=new JSONArray(); for(int i=0;groups!=null&&i<groups.length();i++){JSONObject g=groups.optJSONObject(i); if(g==null)continue;String id=g.optString("id"); if((visibleGroups==null||visibleGroups.contains(id))&&(!freeOnly||!groupBusyNow(id)))visible.put(id);} if(visibleGroups==null&&!freeOnly) web.evaluateJavascript("setGroupFilter(null)",null); else web.evaluateJavascript("setGroupFilter("+visible.toString()+")",null); }


    /**
     * The query is already lower-cased. A group matches on a substring of its own name or of any
     * member's name.
     */
    private boolean matchesGroupSearch(JSONObject group){
        if(groupQuery==null||groupQuery.isEmpty())return true;
        if(group.optString("name").toLowerCase(Locale.ROOT).contains(groupQuery))return true;
        JSONArray members=groupMembers(group);
        for(int i=0;i<members.length();i++){JSONObject member=members.optJSONObject(i);if(member!=null&&member.optString("name").toLowerCase(Locale.ROOT).contains(groupQuery))return true;}
        return false;
    }
    private void openIncidentChat(View v){ startActivity(new Intent(this,IncidentChatActivity.class).putExtra("alarm",alarmId)); }

    private void openAlarmMain(View v){ startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("open_alarm",alarmId).putExtra("show_home",true)); }

    private void openAlarmDetails(JSONObject team,View v){ showAlarmDetails(team,true); }

    /**
     * Rebuilds the list unless a contact is open. The scroll position is the larger of the
     * restored and current offsets, applied after layout through post().
     */
    private void renderFleetList(){
        if(contactDetails){ updateContactFreshness(); return; }
        int wanted=Math.max(restoredScroll,listScroll.getScrollY());restoredScroll=0;listHost.removeAllViews();listScroll.post(()->listScroll.scrollTo(0,wanted));
        dispatchStatus.setText(routeSummary.isEmpty()?"Контакты, которые предоставили вам геопозицию":routeSummary);
        for(int i=0;groups!=null&&i<groups.length();i++){JSONObject g=groups.optJSONObject(i);if(!matchesGroupSearch(g)||(freeOnly&&groupBusyNow(g.optString("id"))))continue;LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(6),dp(6),dp(6),dp(6));
            // The colour index is the group id's position in the sorted id list, so a contact
            // keeps its marker colour whatever order the array comes in. For example, ids [a,b,c]
            // give c index 2: palette[2] with a circle, since odd indexes get a diamond.
            ArrayList<String> ids=new ArrayList<>();for(int j=0;j<groups.length();j++)ids.add(groups.optJSONObject(j).optString("id"));Collections.sort(ids);int marker=Math.max(0,ids.indexOf(g.optString("id")));int[] palette={0xff43e682,0xffd7a43a,0xff38a37b,0xff7c8f84};int color=palette[marker%palette.length];TextView avatar=text(marker%2==0?"●":"◆",23,color,true);avatar.setGravity(Gravity.CENTER);avatar.setPadding(0,0,0,0);avatar.setBackground(Design.surface(this,0xff10251a,12));row.addView(avatar,new LinearLayout.LayoutParams(dp(40),dp(40)));
            // A one-member group shows that person's telemetry status, and a tap selects the
            // person directly; larger groups show member count and freshness and open the member
            // list.
            LinearLayout text=new LinearLayout(this);text.setOrientation(LinearLayout.VERTICAL);TextView name=text(g.optString("name"),15,Design.INK,true);name.setPadding(dp(12),0,dp(4),0);text.addView(name);TextView status=text(groupMembers(g).length()==1?LocationTelemetry.status(groupMembers(g).optJSONObject(0)):"Участников: "+groupMembers(g).length()+" · "+groupFreshness(g),12,Design.MUTED,false);status.setPadding(dp(12),dp(3),0,0);text.addView(status);row.addView(text,new LinearLayout.LayoutParams(0,-2,1));TextView chevron=text("›",22,Design.MUTED,false);row.addView(chevron);row.setMinimumHeight(dp(60));row.setContentDescription(g.optString("name")+", открыть участников");row.setOnClickListener(v->{JSONArray m=groupMembers(g);if(m.length()==1)selectPerson(m.optJSONObject(0).optString("id"));else showGroup(g.optString("id"));});listHost.addView(row);}
        if(groups==null||groups.length()==0)dispatchStatus.setText("Пока никто не поделился геопозицией");
        if(groups==null||groups.length()==0){
            listHost.addView(text("Пока нет геопозиций",18,Design.INK,true));
            listHost.addView(text("Запросите доступ к местоположению в карточке контакта. Ваша точка на карте останется видна.",14,Design.MUTED,false));
            Button add=button("Выбрать контакт");add.setOnClickListener(v->startActivity(new Intent(this,LinkContactsActivity.class)));listHost.addView(add);
        }
    }

    /**
     * Prefers the recommendation's groups, which carry ETA and reason fields, and falls back to
     * the raw state groups or an empty array.
     */
    private JSONArray assignmentGroups(){ JSONArray x=recommendation==null?null:recommendation.optJSONArray("groups"); if(x!=null&&x.length()>0)return x; x=state==null?null:state.optJSONArray("groups"); return x==null?new JSONArray():x; }

    /**
     * Uses an embedded members array when present (fleet and recommendation groups carry one);
     * otherwise filters users by group_id.
     */
    private JSONArray groupMembers(JSONObject g){ JSONArray m=g.optJSONArray("members"); if(m!=null)return m; m=new JSONArray(); if(users!=null)for(int i=0;i<users.length();i++){JSONObject u=users.optJSONObject(i); if(u!=null&&g.optString("id").equals(u.optString("group_id")))m.put(u);} return m; }

    /**
     * The button is enabled with at least one group ticked, or for an alarm that is not new, where
     * submitting an empty list removes all assignments. Green means assign, grey means the user
     * must pick, amber means clear all.
     */
    private void updateAssignButton(){ if(assignButton==null)return; int selected=selectedGroups.size(); boolean newAlarm="new".equals(alarm.optString("status")); assignButton.setEnabled(selected>0||!newAlarm); assignButton.setText(selected>0?("✓  Назначить ГБР · "+selected):(newAlarm?"Выберите хотя бы одну ГБР":"Снять все назначения")); assignButton.setBackground(shape(selected>0?Color.rgb(0,201,142):newAlarm?Color.rgb(73,91,104):Color.rgb(176,111,47))); }

    /**
     * The status line is chosen by priority: waiting for coordinates, no fresh positions, road
     * ETA, straight-line only, then a generic hint.
     */
    private void renderRecommendations(){
        int wanted=listScroll.getScrollY(); listHost.removeAllViews(); listScroll.post(()->listScroll.scrollTo(0,wanted));
        JSONArray arr=assignmentGroups(); String status=recommendation==null?"":recommendation.optString("status"); String provider=recommendation==null?"":recommendation.optString("provider");
        if(arr.length()==0){ dispatchStatus.setText("Группы ГБР не созданы."); listHost.addView(text("Сначала создайте хотя бы одну группу ГБР.",15,Design.RED,true)); updateAssignButton(); return; }
        if("waiting_location".equals(status))dispatchStatus.setText("Координаты клиента ещё поступают · выберите ГБР вручную или обновите расчёт позже.");
        else if("no_positions".equals(status))dispatchStatus.setText("Свежих позиций экипажей нет · ручное назначение доступно.");
        else if("road".equals(provider))dispatchStatus.setText("ETA по дорожной сети · зелёным отмечена рекомендованная ГБР.");
        else if("straight".equals(provider))dispatchStatus.setText("Расстояние по прямой · дорожное ETA недоступно. Ручное назначение доступно.");
        else dispatchStatus.setText("Выберите одну или несколько ГБР. ETA появится, когда будут координаты.");
        for(int i=0;i<arr.length();i++){
            // busy_count exists only in recommendation groups, so raw state groups read as free
            // and pass the free-only filter.
            JSONObject g=arr.optJSONObject(i); if(g==null||!matchesGroupSearch(g))continue; boolean rec=g.optBoolean("recommended"); boolean busy=g.optInt("busy_count")>0; String id=g.optString("id");
            if(freeOnly&&busy)continue;
            LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(8),dp(7),dp(8),dp(7));
            int stroke=rec?Design.BLUE:busy?Color.rgb(210,143,61):0xff2a9d62; row.setBackground(panel(Color.rgb(10,rec?49:31,rec?43:44),stroke)); row.setElevation(dp(rec?6:2));if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){row.setOutlineAmbientShadowColor(stroke);row.setOutlineSpotShadowColor(stroke);}
            CheckBox box=new CheckBox(this); box.setChecked(selectedGroups.contains(id)); box.setContentDescription("Выбрать "+g.optString("name"));row.addView(box,new LinearLayout.LayoutParams(dp(46),dp(54)));
            LinearLayout labels=new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL); labels.addView(text(""+g.optString("name")+(busy?" · уже на вызове":""),16,Design.INK,true));
            JSONObject best=g.optJSONObject("best"); String reason=g.optString("reason"); if(reason.isEmpty())reason=alarm.isNull("lat")?"Координаты клиента ожидаются · ручной выбор":"ETA пока недоступно · ручной выбор";
            labels.addView(text(reason,11,Design.MUTED,false));
            JSONArray members=groupMembers(g); StringBuilder names=new StringBuilder(); for(int j=0;j<members.length();j++){JSONObject m=members.optJSONObject(j); if(m!=null){if(names.length()>0)names.append(" · "); names.append(m.optString("name"));}} if(names.length()>0)labels.addView(text(names.toString(),10,Design.MUTED,false));
            row.addView(labels,new LinearLayout.LayoutParams(0,-2,1));
            LinearLayout side=new LinearLayout(this); side.setOrientation(LinearLayout.VERTICAL); side.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
            // Minutes (at least 1) appear only when a road eta_sec exists; otherwise a dash. The
            // km figure is road or straight-line depending on the source, and a group without a
            // best member is marked for manual choice.
            side.addView(text(best!=null&&best.has("eta_sec")?(Math.max(1,Math.round(best.optDouble("eta_sec")/60))+" мин"):"—",15,rec?Design.BLUE:Design.INK,true));
            side.addView(text(best==null?"вручную":String.format(Locale.US,"%.1f км",best.optDouble("distance_km")),10,Design.MUTED,false));
            row.addView(side,new LinearLayout.LayoutParams(dp(76),-2));
            // The listener is attached after setChecked, so the initial tick state does not fire
            // it.
            box.setOnCheckedChangeListener((b,check)->{ if(check)selectedGroups.add(id); else selectedGroups.remove(id); updateAssignButton(); });
            row.setOnClickListener(v->box.setChecked(!box.isChecked()));
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2); params.setMargins(0,0,0,dp(6)); listHost.addView(row,params);
        }
        updateAssignButton();
    }

    /**
     * Returns the user only when LocationState does not consider them expired and they are not
     * flagged _location_expired. Callers treat such a person as absent.
     */
    private JSONObject person(String id){for(int i=0;users!=null&&i<users.length();i++){JSONObject p=users.optJSONObject(i);if(p!=null&&id.equals(p.optString("id")))return LocationState.expired(p,System.currentTimeMillis())||p.optBoolean("_location_expired")?null:p;}return null;}
    /**
     * Ignores unknown or expired ids. Switching to another person ends the previous view lease and
     * clears the old route. It builds the detail panel, then drops to level 0 so the map stays
     * visible, and the user expands the sheet to see the details.
     */
    private void selectPerson(String id){
        JSONObject person=person(id);if(person==null)return;
        String previous=selectedPerson;
        if(!previous.isEmpty()&&!previous.equals(id))sendView(previous,false);
        if(!id.equals(selectedPerson)){routeSummary="";if(web!=null)web.evaluateJavascript("showContactRoute(null)",null);}
        selectedPerson=id;
        sendView(id,true);
        contactDetails=true;
        if(groupSearch!=null)groupSearch.setVisibility(View.GONE);
        assignButton.setVisibility(View.GONE);
        listHost.removeAllViews();
        listScroll.scrollTo(0,0);
        TextView back=text("‹ Контакты",14,Design.BLUE,true);
        back.setMinHeight(dp(48));
        back.setContentDescription("Назад к контактам на карте");
        back.setOnClickListener(v->{
            contactDetails=false;
            contactFreshness=null;
            if(groupSearch!=null)groupSearch.setVisibility(View.VISIBLE);
            assignButton.setVisibility(View.GONE);
            renderFleetList();
            animateContactPanel(false);
        });
        listHost.addView(back);
        listHost.addView(text(person.optString("name"),18,Design.INK,true));
        contactFreshness=text("",12,Design.MUTED,false);listHost.addView(contactFreshness);updateContactFreshness();
        // Changing the travel mode saves it as the default profile and clears the displayed route,
        // since it was built for the other mode.
        LinearLayout routeRow=new LinearLayout(this);routeRow.setGravity(Gravity.CENTER_VERTICAL);RadioGroup modes=new RadioGroup(this);modes.setOrientation(RadioGroup.HORIZONTAL);RadioButton carButton=new RadioButton(this),footButton=new RadioButton(this);carButton.setText("Авто");footButton.setText("Пешком");carButton.setTextColor(Design.INK);footButton.setTextColor(Design.INK);carButton.setId(View.generateViewId());footButton.setId(View.generateViewId());carButton.setMinHeight(dp(48));footButton.setMinHeight(dp(48));modes.addView(carButton);modes.addView(footButton);modes.check("foot".equals(routeProfile)?footButton.getId():carButton.getId());modes.setOnCheckedChangeListener((g,checkedId)->{routeProfile=checkedId==footButton.getId()?"foot":"auto";routeSummary="";if(web!=null)web.evaluateJavascript("showContactRoute(null)",null);Api.prefs(this).edit().putString("map_route_profile",routeProfile).apply();});listHost.addView(modes);
        Button route=button("Маршрут");route.setOnClickListener(v->buildContactRoute());addContactAction(route,true);
        // Re-reads the person at click time, so access that expired after the panel opened shows a
        // toast instead of stale coordinates.
        Button nav=button("Открыть навигатор");nav.setOnClickListener(v->{JSONObject l=person(id);if(l==null||l.isNull("lat")||l.isNull("lon")){Toast.makeText(this,"Геопозиция не получена",Toast.LENGTH_SHORT).show();return;}try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("geo:0,0?q="+l.optDouble("lat")+","+l.optDouble("lon")+"("+Uri.encode(l.optString("name"))+")")));}catch(Exception ex){Toast.makeText(this,"Установите приложение навигации",Toast.LENGTH_LONG).show();}});addContactAction(nav,false);
        Button card=button("Карточка");card.setOnClickListener(v->new MapBridge().openCard(id));addContactAction(card,false);
        dispatchStatus.setText("Выбранный контакт · маршрут и действия");
        sheetLevel=0;
        resizeSheet();
        sheet.setFocusableInTouchMode(true);
        sheet.requestFocus();
        InputMethodManager input=getSystemService(InputMethodManager.class);
        if(input!=null)input.hideSoftInputFromWindow(sheet.getWindowToken(),0);
        if(!person.isNull("lat")&&!person.isNull("lon")&&web!=null)web.evaluateJavascript("focusContact("+person.optDouble("lon")+","+person.optDouble("lat")+","+JSONObject.quote(selectedPerson)+")",null);
        animateContactPanel(true);}
    private void addContactAction(Button button,boolean primary){
        button.setTextSize(14);button.setTextColor(primary?0xffffffff:Design.INK);
        button.setBackground(primary?Design.surface(this,Design.BLUE,14):panel(Design.SURFACE_2,Design.LINE));
        button.setElevation(0);button.setStateListAnimator(null);button.setMinimumHeight(dp(48));button.setMinHeight(dp(48));
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.setMargins(dp(2),dp(5),dp(2),dp(5));listHost.addView(button,params);
    }

    /**
     * Slides the list in from the right when opening and from the left when closing; with
     * animators disabled, it only resets position and alpha.
     */
    private void animateContactPanel(boolean opened){
        boolean animate=ValueAnimator.areAnimatorsEnabled();
        listHost.animate().cancel();
        listHost.setTranslationX(animate?dp(opened?24:-24):0);
        listHost.setAlpha(animate?.35f:1f);
        listHost.animate().translationX(0).alpha(1f).setDuration(animate?150:0).start();
    }

    /**
     * Turns red at 20 % battery or below; a missing battery value counts as 100.
     */
    private void updateContactFreshness(){
        if(contactFreshness==null)return;
        JSONObject person=person(selectedPerson);
        if(person==null){contactFreshness.setText("Доступ прекращён или геопозиция не получена");return;}
        long ageSeconds=Math.max(0,(System.currentTimeMillis()-person.optLong("location_at"))/1000);
        contactFreshness.setText(LocationTelemetry.status(person));
        contactFreshness.setTextColor(person.optInt("battery_percent",100)<=20?0xffde4657:Design.MUTED);
    }
    /**
     * Runs on the io thread; empty ids are skipped and network failures are ignored.
     */
    private void sendView(String ownerId,boolean active){
        if(ownerId.isEmpty())return;
        io.execute(()->{
            try{Api.call(this,"POST","/link/location-view",Api.obj("owner_user_id",ownerId,"active",active));}
            catch(Exception ignored){}
        });
    }

    /**
     * Needs a fresh own fix. Targets are users with coordinates that are not expired, located less
     * than 5 minutes ago and inside the visible-group filter. They are sorted by distance from the
     * own position and cut to the 8 nearest. Each one gets a walking route, or a driving route if
     * walking takes over an hour or returns 404.
     */
    private void buildOverviewRoutes(){
        if(overviewBusy||!ready||web==null)return;
        startOwnLocationUpdates();
        if(!hasOwnLocationPermission()||ownLocationAge(ownLocation)>OWN_LOCATION_FRESH_MS){
            myPosition();
            Toast.makeText(this,"Дождитесь свежей вашей позиции и нажмите маршрут ещё раз",Toast.LENGTH_LONG).show();
            return;
        }
        Location from=new Location(ownLocation);
        ArrayList<JSONObject> targets=new ArrayList<>();
        long now=System.currentTimeMillis();
        for(int i=0;users!=null&&i<users.length();i++){
            JSONObject person=users.optJSONObject(i);
            if(person==null||person.isNull("lat")||person.isNull("lon")||!person.has("lat")||!person.has("lon")||LocationState.expired(person,now)||now-person.optLong("location_at")>=5*60_000L)continue;
            if(visibleGroups!=null&&!visibleGroups.contains(person.optString("group_id")))continue;
            try{targets.add(new JSONObject(person.toString()));}catch(Exception ignored){}
        }
        if(targets.isEmpty()){Toast.makeText(this,"Нет актуальных геопозиций для маршрута",Toast.LENGTH_LONG).show();return;}
        Collections.sort(targets,(a,b)->Double.compare(LocationStabilizer.distance(from.getLatitude(),from.getLongitude(),a.optDouble("lat"),a.optDouble("lon")),LocationStabilizer.distance(from.getLatitude(),from.getLongitude(),b.optDouble("lat"),b.optDouble("lon"))));
        boolean truncated=targets.size()>8;while(targets.size()>8)targets.remove(targets.size()-1);
        int generation=++overviewGeneration;overviewBusy=true;boolean limited=truncated;
        Toast.makeText(this,"Рассчитываем маршруты · пешком до часа, дальше авто",Toast.LENGTH_LONG).show();
        routeIo.execute(()->{JSONArray routes=new JSONArray();int missing=0;
            for(JSONObject person:targets){
                // The batch stops once the activity pauses, a newer batch or onDestroy changes the
                // generation, or shutdownNow interrupts the thread.
                if(!running||generation!=overviewGeneration||Thread.currentThread().isInterrupted())break;
                // If the copied origin grows older than 2 minutes partway through, the remaining
                // targets are not routed.
                try{if(ownLocationAge(from)>OWN_LOCATION_FRESH_MS)break;
                    JSONObject request=Api.obj("from",Api.obj("lat",from.getLatitude(),"lon",from.getLongitude()),"to",Api.obj("lat",person.getDouble("lat"),"lon",person.getDouble("lon")),"profile","foot");
                    JSONObject response;String mode;
                    // Walking routes over an hour fall back to driving.
                    try{response=Api.call(this,"POST","/map/route",request);
                        // A missing duration reads as infinity and so also triggers the driving
                        // retry.
                        if(response.optDouble("duration_seconds",Double.POSITIVE_INFINITY)>3600){request.put("profile","auto");response=Api.call(this,"POST","/map/route",request);mode="Авто";}else mode="Пешком";}
                    catch(Api.ApiException e){if(e.code!=404)throw e;request.put("profile","auto");response=Api.call(this,"POST","/map/route",request);mode="Авто";}
                    routes.put(Api.obj("id",person.getString("id"),"context",person.optString("_location_context"),"geometry",response.getJSONObject("geometry"),"label",person.optString("name")+" · "+mode+" "+Math.max(1,Math.round(response.optDouble("duration_seconds")/60))+" мин"));
                }catch(Exception ignored){missing++;}
            }
            int failed=missing;
            // Keeps only routes whose person is still present, was located less than 5 minutes ago
            // and has the same _location_context as at request time, so routes to a revoked or
            // renewed share are dropped.
            main.post(()->{overviewBusy=false;if(!running||web==null||generation!=overviewGeneration)return;JSONArray current=new JSONArray();for(int i=0;i<routes.length();i++){JSONObject item=routes.optJSONObject(i);JSONObject person=person(item.optString("id"));if(person!=null&&!person.isNull("lat")&&System.currentTimeMillis()-person.optLong("location_at")<300_000L&&item.optString("context").equals(person.optString("_location_context")))current.put(item);}web.evaluateJavascript("showOverviewRoutes("+current+");pruneContactRoutes("+(users==null?"[]":users.toString())+")",null);
                Toast.makeText(this,current.length()>0?"Маршрутов: "+current.length()+" · без пробок"+(limited?" · 8 ближайших, остальных можно выбрать отдельно":"")+(failed>0?" · часть дорог недоступна":""):"Маршруты недоступны в текущем дорожном покрытии",Toast.LENGTH_LONG).show();});});
    }

    /**
     * The target must have coordinates and a positive location_at no older than 5 minutes.
     */
    private void buildContactRoute(){JSONObject person=person(selectedPerson);if(person==null||person.isNull("lat")||person.isNull("lon")){dispatchStatus.setText("Геопозиция человека не получена");return;}if(person.optLong("location_at")<=0||System.currentTimeMillis()-person.optLong("location_at")>5*60_000L){dispatchStatus.setText("Геопозиция человека устарела. Дождитесь обновления");return;}
        startOwnLocationUpdates();
        if(!hasOwnLocationPermission()||ownLocationAge(ownLocation)>OWN_LOCATION_FRESH_MS){
            // Without permission or a fresh own fix, it remembers the target and profile for 60 s.
            // resumePendingRoute retries when a fix arrives, every 5 s, and after a permission
            // grant.
            pendingRoutePerson=selectedPerson;pendingRouteProfile=routeProfile;pendingRouteUntil=SystemClock.elapsedRealtime()+60_000L;
            dispatchStatus.setText("Определяем свежую вашу геопозицию для маршрута…");
            if(!hasOwnLocationPermission())requestOwnLocationPermission();
            else{if(!ownUpdatesRegistered)offerLocationSettings();}
            return;
        }
        pendingRoutePerson="";
        final Location from=new Location(ownLocation);
        String routeMode=routeProfile,targetId=selectedPerson;dispatchStatus.setText("Рассчитываем дорожный маршрут…");
        // The worker checks the origin age again. The result is applied only if the same person
        // and profile are still selected and the person's _location_context has not changed;
        // otherwise it is silently dropped.
        routeIo.execute(()->{try{if(ownLocationAge(from)>OWN_LOCATION_FRESH_MS)throw new Exception("Ваша геопозиция устарела. Повторите расчёт");JSONObject route=Api.call(this,"POST","/map/route",Api.obj("from",Api.obj("lat",from.getLatitude(),"lon",from.getLongitude()),"to",Api.obj("lat",person.getDouble("lat"),"lon",person.getDouble("lon")),"profile",routeMode));main.post(()->{if(!running||web==null||!targetId.equals(selectedPerson)||!routeMode.equals(routeProfile))return;if(expireDisplayedLocation()){draw();renderFleetList();}JSONObject current=person(targetId);if(current==null||current.isNull("lat")||current.isNull("lon")||!person.optString("_location_context").equals(current.optString("_location_context")))return;web.evaluateJavascript("showContactRoute("+route.optJSONObject("geometry")+")",null);routeSummary=(routeMode.equals("foot")?"Пешком · ":"Авто · ")+Math.max(1,Math.round(route.optDouble("duration_seconds")/60))+" мин · "+String.format(Locale.ROOT,"%.1f",route.optDouble("distance_km"))+" км · без пробок";dispatchStatus.setText(routeSummary);});}catch(Exception e){main.post(()->{if(!running||web==null||!targetId.equals(selectedPerson)||!routeMode.equals(routeProfile))return;routeSummary="";web.evaluateJavascript("showContactRoute(null)",null);dispatchStatus.setText("Маршрут недоступен: "+e.getMessage());});}});
    }

    /**
     * Cancels if the selection or profile changed or the 60 s deadline passed; otherwise it builds
     * the route once permission and a fresh fix exist.
     */
    private void resumePendingRoute(){
        if(pendingRoutePerson.isEmpty())return;
        if(!pendingRoutePerson.equals(selectedPerson)||!pendingRouteProfile.equals(routeProfile)){pendingRoutePerson="";return;}
        if(SystemClock.elapsedRealtime()>pendingRouteUntil){
            pendingRoutePerson="";dispatchStatus.setText("Свежая ваша геопозиция не получена. Проверьте местоположение телефона и повторите маршрут");return;
        }
        if(hasOwnLocationPermission()&&ownLocationAge(ownLocation)<=OWN_LOCATION_FRESH_MS){pendingRoutePerson="";buildContactRoute();}
    }

    private boolean canContact(String personId){
        JSONArray directory=state==null?null:state.optJSONArray("directory");
        for(int i=0;directory!=null&&i<directory.length();i++)if(personId.equals(directory.optJSONObject(i).optString("id")))return true;
        return false;
    }
    /**
     * Either fine or coarse permission counts; GPS updates still need fine, as checked in
     * startOwnLocationUpdates.
     */
    private boolean hasOwnLocationPermission(){ return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==android.content.pm.PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==android.content.pm.PackageManager.PERMISSION_GRANTED; }

    /**
     * Request code 902 is handled in onRequestPermissionsResult.
     */
    private void requestOwnLocationPermission(){ ownPermissionRequested=true; requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},902); }
    // Age of a fix in ms; Long.MAX_VALUE when unknown or timestamped in the future.
    private long ownLocationAge(Location location){if(location==null)return Long.MAX_VALUE;long a=SystemClock.elapsedRealtimeNanos(),b=location.getElapsedRealtimeNanos();if(b>0)return b<=a?(a-b)/1_000_000L:Long.MAX_VALUE;long at=location.getTime(),now=System.currentTimeMillis();return at>0&&at<=now+60_000L?Math.max(0,now-at):Long.MAX_VALUE;}
    /**
     * Rejects missing, non-finite or out-of-range coordinates.
     */
    private void acceptOwnLocation(Location location){if(location==null||!Double.isFinite(location.getLatitude())||!Double.isFinite(location.getLongitude())||Math.abs(location.getLatitude())>90||Math.abs(location.getLongitude())>180)return;
        // Rejects fixes older than the current one, comparing elapsed-realtime stamps when both
        // have them and wall time otherwise. A fix with the same stamps is rejected when it lacks
        // accuracy or its accuracy is worse. Fixes of unknown age are also rejected.
        if(ownLocation!=null){long a=location.getElapsedRealtimeNanos(),b=ownLocation.getElapsedRealtimeNanos();if(a>0&&b>0?a<b:location.getTime()<ownLocation.getTime())return;if(a==b&&location.getTime()==ownLocation.getTime()&&ownLocation.hasAccuracy()&&(!location.hasAccuracy()||location.getAccuracy()>ownLocation.getAccuracy()))return;}if(ownLocationAge(location)==Long.MAX_VALUE)return;
        Location stable=new Location(location);
        LocationStabilizer.Fix fix=ownFilter.update(stable.getLatitude(),stable.getLongitude(),stable.hasAccuracy()?stable.getAccuracy():100,stable.getTime(),stable.hasSpeed()?stable.getSpeed():Double.NaN,stable.hasSpeedAccuracy()?stable.getSpeedAccuracyMetersPerSecond():Double.NaN,LocationMotionSensors.stationary());
        // When the filter returns a fix, its position, accuracy and time replace the raw values.
        // The elapsed-realtime stamp is rebuilt from the fix time's age, so ownLocationAge agrees
        // with fix.at; a fix.at 3 s old gives now minus 3×10⁹ ns.
        if(fix!=null){stable.setLatitude(fix.lat);stable.setLongitude(fix.lon);stable.setAccuracy((float)fix.accuracy);stable.setTime(fix.at);stable.setElapsedRealtimeNanos(Math.max(0,SystemClock.elapsedRealtimeNanos()-Math.max(0,System.currentTimeMillis()-fix.at)*1_000_000L));}
        else if(ownLocation!=null&&ownLocationAge(ownLocation)<=OWN_LOCATION_FRESH_MS)return;
        // If the filter returns null and the current fix is still fresh, the current one is kept;
        // otherwise the raw copy is stored.
        ownLocation=stable;}
    /**
     * Does nothing while paused. It removes any existing registration first so repeated calls do
     * not stack listeners, drops a fix of unknown age, and seeds from every provider's last known
     * fix.
     */
    private void startOwnLocationUpdates(){ if(!running)return; stopOwnLocationUpdates(); if(ownLocationAge(ownLocation)==Long.MAX_VALUE)ownLocation=null; ownLocationManager=getSystemService(LocationManager.class);
        if(!hasOwnLocationPermission()){ ownLocationProblem="Доступ к геопозиции не разрешён"; updateOwnPosition(); return; }
        if(ownLocationManager==null){ ownLocationProblem="Служба местоположения недоступна"; updateOwnPosition(); return; } ownLocationProblem="";
        try{ for(String provider:ownLocationManager.getAllProviders())try{ acceptOwnLocation(ownLocationManager.getLastKnownLocation(provider)); }catch(Exception ignored){} }catch(Exception ignored){}
        // Registers network and, with fine permission, GPS updates every 5 s with no minimum
        // distance, delivered on the main looper. Providers that are disabled are skipped.
        for(String provider:new String[]{LocationManager.NETWORK_PROVIDER,LocationManager.GPS_PROVIDER}){
            if(LocationManager.GPS_PROVIDER.equals(provider)&&checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=android.content.pm.PackageManager.PERMISSION_GRANTED)continue;
            try{ if(ownLocationManager.isProviderEnabled(provider)){ ownLocationManager.requestLocationUpdates(provider,5_000L,0,ownLocationListener,Looper.getMainLooper()); ownUpdatesRegistered=true; } }catch(Exception ignored){}
        }
        // No provider registered means phone location is off; updateOwnPosition and callers read
        // ownUpdatesRegistered and this message.
        if(!ownUpdatesRegistered)ownLocationProblem="Включите местоположение телефона";
        updateOwnPosition();
    }
    private void stopOwnLocationUpdates(){ if(ownLocationManager!=null)try{ownLocationManager.removeUpdates(ownLocationListener);}catch(Exception ignored){} ownUpdatesRegistered=false; }
    /**
     * Shows ±metres rounded, or an unknown-accuracy text when the fix has no finite accuracy.
     */
    private String ownAccuracy(){return ownLocation==null||!ownLocation.hasAccuracy()||!Float.isFinite(ownLocation.getAccuracy())?"точность неизвестна":"±"+Math.round(ownLocation.getAccuracy())+" м";}

    /**
     * Drops the fix when permission is gone or its age is unknown. The age reads in seconds under
     * a minute, else whole minutes: 45000 ms gives 45 s, 150000 ms gives 2 min. The subtitle gives
     * the full status only when there is no fix or it is stale.
     */
    private void updateOwnPosition(){if(subtitle==null)return;if(!hasOwnLocationPermission()||ownLocationAge(ownLocation)==Long.MAX_VALUE)ownLocation=null;long age=ownLocationAge(ownLocation);boolean stale=age>OWN_LOCATION_FRESH_MS;String status=ownLocation==null?(ownLocationProblem.isEmpty()?"Определяем мою геопозицию…":ownLocationProblem):(stale?"Последняя моя позиция · ":"Моя позиция · ")+DateFormat.format("HH:mm:ss",ownLocation.getTime())+" · "+(age<60_000?age/1000+" сек":age/60_000+" мин")+" назад · "+ownAccuracy();if(ownLocation!=null&&!ownLocationProblem.isEmpty())status+=" · "+ownLocationProblem;subtitle.setText((fleetMode?"Только те, кто поделился":alarm==null?"Карта":alarm.optString("client_name","Клиент"))+" · E2EE\n"+(ownLocation==null||stale?status:"Ваша позиция · "+ownAccuracy()));
        // The page label gets a Zzz prefix when the fix is fresh, the device has been still for at
        // least 1800 s, and speed is absent or under 0.2778 m/s (1 km/h). Focus happens only for a
        // pending request with a fresh fix and is then cleared. The bottom inset is the sheet
        // height in dp.
        if(ready&&web!=null){JSONObject message=ownLocation==null?null:Api.obj("lat",ownLocation.getLatitude(),"lon",ownLocation.getLongitude(),"stale",stale,"compact",true,"dark",!Design.light(),"label","Моя геопозиция · "+ownAccuracy()+(stale?" · устарело":""));if(message!=null){long still=LocationMotionSensors.stationarySeconds();if(!stale&&still>=30*60&&(!ownLocation.hasSpeed()||ownLocation.getSpeed()<0.2778f))try{message.put("label","Zzz · Моя геопозиция · "+ownAccuracy());}catch(Exception ignored){}double heading=LocationMotionSensors.heading(this,ownLocation);if(Double.isFinite(heading))try{message.put("heading",heading);}catch(Exception ignored){}}boolean focus=ownFocusPending&&message!=null&&!stale;web.evaluateJavascript("renderOwnPosition("+(message==null?"null":message.toString())+","+focus+","+Math.round(sheet.getHeight()/getResources().getDisplayMetrics().density)+")",null);if(focus)ownFocusPending=false;}}

    /**
     * Does nothing if the activity is finishing; otherwise it offers to open the system location
     * settings.
     */
    private void offerLocationSettings(){if(isFinishing())return;new AlertDialog.Builder(this).setTitle("Ваша геопозиция").setMessage("Включите местоположение телефона, чтобы получить свежую точку и рассчитать маршрут.").setPositiveButton("Настроить",(d,w)->startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))).setNegativeButton("Отмена",null).show();}

    /**
     * Marks the next fresh render for focus, then asks for permission, offers location settings
     * when no provider registered, or shows a toast while waiting for a fresh fix.
     */
    private void myPosition(){ ownFocusPending=true; startOwnLocationUpdates(); if(!hasOwnLocationPermission()){requestOwnLocationPermission();return;} updateOwnPosition(); if(!ownUpdatesRegistered)offerLocationSettings(); else if(ownLocationAge(ownLocation)>OWN_LOCATION_FRESH_MS)Toast.makeText(this,"Уточняем вашу геопозицию…",Toast.LENGTH_SHORT).show(); }

    /**
     * A grant restarts updates and retries a waiting route. A denial cancels that route and any
     * pending focus and shows why own position is unavailable.
     */
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){
        super.onRequestPermissionsResult(code,permissions,results);
        if(code==902){
            if(hasOwnLocationPermission()){startOwnLocationUpdates();updateOwnPosition();resumePendingRoute();}
            else{pendingRoutePerson="";ownFocusPending=false;ownLocationProblem="Разрешите геопозицию для карты в настройках приложения";updateOwnPosition();if(dispatchStatus!=null)dispatchStatus.setText("Без разрешения ваша точка и маршрут от неё недоступны");}
        }
    }

    /**
     * Checkboxes start ticked for all groups when there is no filter. Show builds a new filter
     * from the ticks, so ticking none hides every group. The neutral button removes the filter.
     */
    private void filterGroups(){
        if(groups==null)return;
        String[] names=new String[groups.length()];boolean[] selected=new boolean[groups.length()];
        for(int i=0;i<names.length;i++){names[i]=groups.optJSONObject(i).optString("name");selected[i]=visibleGroups==null||visibleGroups.contains(groups.optJSONObject(i).optString("id"));}
        new AlertDialog.Builder(this).setTitle("Контакты на карте")
            .setMultiChoiceItems(names,selected,(dialog,which,checked)->selected[which]=checked)
            .setPositiveButton("Показать",(dialog,which)->{
                JSONArray result=new JSONArray();visibleGroups=new HashSet<>();
                for(int i=0;i<selected.length;i++)if(selected[i]){String id=groups.optJSONObject(i).optString("id");result.put(id);visibleGroups.add(id);}
                applyAvailabilityFilter();
            })
            .setNeutralButton("Все контакты",(dialog,which)->{visibleGroups=null;applyAvailabilityFilter();})
            .setNegativeButton("Отмена",null).show();
    }

    /**
     * Push-to-talk is ready only when the radio is ready, bound to this alarm, and not in
     * listen-only mode; a missing listen-only flag counts as true.
     */
    private boolean radioReady(){return Api.prefs(this).getBoolean("radio_ready",false)&&alarmId.equals(Api.prefs(this).getString("radio_alarm",""))&&!Api.prefs(this).getBoolean("radio_listen_only",true);}
    /**
     * Sends the action to the radio overlay service through startForegroundService; a failure
     * shows a toast.
     */
    private void radioCommand(String action){try{startForegroundService(RadioOverlayService.command(this,action,alarmId));}catch(Exception ex){Toast.makeText(this,"Не удалось включить эфир: "+ex.getMessage(),Toast.LENGTH_LONG).show();}}

    private boolean pttPressed;private Button radioPtt;
    /**
     * Only in alarm mode. Start is refused during a call and asks for microphone permission first.
     * Pressing PTT sends DOWN only when ready and not in a call. Release or cancel sends UP only
     * if DOWN was sent, and the listener consumes every touch event.
     */
    private void addRadioDock(){
        LinearLayout dock=new LinearLayout(this);dock.setPadding(dp(8),dp(6),dp(8),dp(6));dock.setGravity(Gravity.CENTER_VERTICAL);dock.setBackgroundColor(Design.SURFACE);
        Button radioPattern=button("Рация");radioPattern.setOnClickListener(v->{if(CallActivity.current()!=null){Toast.makeText(this,"Завершите разговор перед передачей в рацию",Toast.LENGTH_LONG).show();return;}if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=android.content.pm.PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},903);return;}radioCommand("ru.mayak.RADIO_START");});dock.addView(radioPattern,new LinearLayout.LayoutParams(dp(76),dp(48)));
        radioPtt=button("Эфир отключён");radioPtt.setTextSize(12);radioPtt.setOnTouchListener((v,e)->{if(e.getAction()==MotionEvent.ACTION_DOWN){if(radioReady()&&CallActivity.current()==null){pttPressed=true;radioCommand("ru.mayak.RADIO_DOWN");radioPtt.setText("Передача…");}return true;}if(e.getAction()==MotionEvent.ACTION_UP||e.getAction()==MotionEvent.ACTION_CANCEL){if(pttPressed){pttPressed=false;radioCommand("ru.mayak.RADIO_UP");}return true;}return true;});LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(48),1);p.setMargins(dp(6),0,dp(6),0);dock.addView(radioPtt,p);
        // Leave stops the radio only if it is bound to this alarm.
        Button leave=button("Выйти");leave.setTextSize(12);leave.setOnClickListener(v->{if(alarmId.equals(Api.prefs(this).getString("radio_alarm","")))radioCommand("ru.mayak.RADIO_STOP");});dock.addView(leave,new LinearLayout.LayoutParams(dp(68),dp(48)));
        root.addView(dock);
    }
    /**
     * Every 800 ms, refreshes the PTT label; an inactive radio or one bound to another alarm
     * overrides the ready text.
     */
    private final Runnable radioUi=new Runnable(){public void run(){if(!running||radioPtt==null)return;radioPtt.setText(radioReady()?"Удерживайте · говорить":"Подключаем эфир…");if(!Api.prefs(MapActivity.this).getBoolean("radio_active",false)||!alarmId.equals(Api.prefs(MapActivity.this).getString("radio_alarm","")))radioPtt.setText("Эфир отключён");main.postDelayed(this,800);}};

    /**
     * The submitting flag blocks double taps. An empty selection is refused only for a new alarm;
     * otherwise the empty list removes all assignments. Success returns RESULT_OK and finishes.
     * Failure re-enables the button and shows the error.
     */
    private void submit(){ if(submitting)return; submitting=true; if(selectedGroups.isEmpty()&&"new".equals(alarm.optString("status"))){ submitting=false; Toast.makeText(this,"Сначала выберите хотя бы одну группу ГБР",Toast.LENGTH_LONG).show(); return; } assignButton.setEnabled(false); assignButton.setText("Назначаем…"); JSONArray ids=new JSONArray(); for(String id:selectedGroups)ids.put(id); io.execute(()->{try{ Api.call(this,"POST","/alarms/"+alarmId+"/assign",Api.obj("group_ids",ids)); main.post(()->{Toast.makeText(this,selectedGroups.isEmpty()?"Назначения ГБР сняты.":"Назначение ГБР сохранено.",Toast.LENGTH_LONG).show(); setResult(RESULT_OK); finish();});}catch(Exception ex){main.post(()->{submitting=false; updateAssignButton(); Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();});}}); }

    /**
     * Keys match what onCreate restores. compactSheetVersion 1 tells onCreate to keep the saved
     * level in fleet mode.
     */
    @Override protected void onSaveInstanceState(Bundle out){
        out.putInt("sheetLevel",sheetLevel);out.putInt("compactSheetVersion",1);out.putString("groupQuery",groupQuery);out.putBoolean("freeOnly",freeOnly);out.putInt("sheetScroll",listScroll==null?0:listScroll.getScrollY());if(visibleGroups!=null)out.putStringArrayList("visibleGroups",new ArrayList<>(visibleGroups));out.putStringArrayList("selectedGroups",new ArrayList<>(selectedGroups));out.putBoolean("selectionInitialized",selectionInitialized);out.putParcelable("ownLocation",ownLocation);out.putBoolean("ownPermissionRequested",ownPermissionRequested);out.putBoolean("ownFocusPending",ownFocusPending);super.onSaveInstanceState(out);
    }
    /**
     * Bumping the generation drops in-flight overview results. The executors are interrupted,
     * location updates and receivers released, and the WebView destroyed.
     */
    @Override public void onDestroy(){ overviewGeneration++;routeIo.shutdownNow();stopOwnLocationUpdates();stopWatchingOwnProviders();main.removeCallbacks(ownLocationUi); if(locationReceiverRegistered){unregisterReceiver(linkLocationReceiver);locationReceiverRegistered=false;} if(sheetMotion!=null)sheetMotion.cancel(); io.shutdownNow(); if(web!=null)web.destroy(); super.onDestroy(); }
    /**
     * Stops sensors, location updates and every periodic runnable and ends the view lease. A held
     * PTT is released so transmission does not stay on, and running is cleared.
     */
    @Override public void onPause(){LocationMotionSensors.stop(this);stopOwnLocationUpdates();stopWatchingOwnProviders();main.removeCallbacks(ownLocationUi);main.removeCallbacks(viewLease);sendView(selectedPerson,false);if(pttPressed){pttPressed=false;radioCommand("ru.mayak.RADIO_UP");}main.removeCallbacks(radioUi);running=false;main.removeCallbacks(tick); if(locationReceiverRegistered){unregisterReceiver(linkLocationReceiver);locationReceiverRegistered=false;} super.onPause();}
    /**
     * running is set before startOwnLocationUpdates, which returns early while paused. Permission
     * is asked at most once per activity instance, since the flag is saved. Callbacks are removed
     * before reposting so each loop runs once.
     */
    @Override public void onResume(){ super.onResume();LocationMotionSensors.start(this,this);running=true;watchOwnProviders();startOwnLocationUpdates();if(!hasOwnLocationPermission()&&!ownPermissionRequested)requestOwnLocationPermission();main.removeCallbacks(ownLocationUi);main.post(ownLocationUi);main.post(viewLease); if(fleetMode&&!locationReceiverRegistered){IntentFilter f=new IntentFilter("ru.selvilor.app.LINK_LOCATION_CHANGED");if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)registerReceiver(linkLocationReceiver,f,Context.RECEIVER_NOT_EXPORTED);else registerReceiver(linkLocationReceiver,f);locationReceiverRegistered=true;}main.removeCallbacks(tick);main.post(tick);main.post(radioUi); }

    /**
     * Exposed to the page as MayakMap. Interface methods run on a WebView background thread, so
     * each posts to the main thread before touching views or state. openGroup and openPerson both
     * select a person because fleet group ids equal person ids.
     */
    public final class MapBridge{
        @JavascriptInterface public void openAlarm(String id){main.post(()->{JSONObject a=findTeamAlarm(id);if(a!=null)showAlarmDetails(a,true);});}
        @JavascriptInterface public void openGroup(String id){main.post(()->selectPerson(id));}
        @JavascriptInterface public void openPerson(String id){main.post(()->selectPerson(id));}
        /**
         * Non-finite values are ignored. The viewport is stored per mode or alarm as
         * [lon,lat,zoom], the format onPageFinished reads back.
         */
        @JavascriptInterface public void saveViewport(double lon,double lat,double zoom){if(Double.isFinite(lon)&&Double.isFinite(lat)&&Double.isFinite(zoom))Api.prefs(MapActivity.this).edit().putString("map_view_"+(fleetMode?"fleet":alarmId),"["+lon+","+lat+","+zoom+"]").apply();}
        /**
         * Takes the first user with this id and its group's name, then opens PersonActivity with
         * whether the person appears in the state's directory.
         */
        public void openCard(String id){if(id==null||id.isEmpty())return;main.post(()->{JSONObject person=null;for(int i=0;users!=null&&i<users.length();i++){JSONObject item=users.optJSONObject(i);if(item!=null&&id.equals(item.optString("id"))){person=item;break;}}if(person==null)return;String groupName="";for(int j=0;groups!=null&&j<groups.length();j++){JSONObject item=groups.optJSONObject(j);if(item!=null&&person.optString("group_id").equals(item.optString("id"))){groupName=item.optString("name");break;}}startActivity(new Intent(MapActivity.this,PersonActivity.class).putExtra("person",person.toString()).putExtra("group",groupName).putExtra("contactable",canContact(id)));});}
    }
}
