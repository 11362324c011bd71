/*
 * Shows an owner-only screen of invitation analytics fetched from the server: totals, per-city
 * counts, and one indented card per user in the invite tree. onCreate builds a fixed back row and
 * a scrolling body, then load() fetches data on a single background thread and hands it to
 * render() on the UI thread. render() and userCard() rebuild the body, and userCard() resolves
 * inviter names through a map that render() fills first.
 */
package ru.selvilor.app;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LinkGrowthActivity extends MayakActivity {
    /**
     * A single thread runs requests one at a time, so repeated refresh taps queue up and each
     * result redraws the body in request order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Every load, render and error path clears and refills this container.
     */
    private LinearLayout body;

    /**
     * Converts dp to pixels, rounding to nearest; for example, 14dp at density 2.75 gives 38.5 +
     * 0.5, truncated to 39.
     */
    private int dp(float v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }
    private GradientDrawable round(int c, int r) { return Design.surface(this, c, r); }
    private TextView label(String s, int sp, int c, boolean b) {
        TextView t = Design.text(this, s, sp, b); t.setTextColor(c); t.setPadding(dp(3),dp(5),dp(3),dp(5)); return t;
    }

    @Override public void onCreate(Bundle saved) {
        // Design.prepare runs before super.onCreate so its setup applies before the activity
        // initialises.
        Design.prepare(this); super.onCreate(saved); Design.window(this);
        // Any stored user id other than "owner", including a missing one, closes the screen before
        // any layout or network work.
        if (!"owner".equals(Api.prefs(this).getString("user_id", ""))) { finish(); return; }
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(14),dp(10),dp(14),dp(18));
        TextView back=label("‹ Назад", 15, Design.INK, true); back.setOnClickListener(v -> finish());
        root.addView(back,new LinearLayout.LayoutParams(-1,dp(42)));
        // The scroll view takes a weight of 1 with zero height, so it fills whatever space the
        // back row leaves.
        ScrollView sv=new ScrollView(this); sv.setFillViewport(true); body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(0,dp(3),0,dp(24)); sv.addView(body); root.addView(sv,new LinearLayout.LayoutParams(-1,0,1));
        setContentView(Design.brandFrame(this, root)); load();
    }

    private void load() {
        // Shows the header, the refresh control and a loading note at once, so the screen is never
        // blank while the request runs.
        body.removeAllViews(); body.addView(Design.header(this,"Распространение","Дерево приглашений · только владелец")); TextView refresh=label("↻  Обновить версии устройств",14,Design.BLUE,true); refresh.setMinHeight(dp(45)); refresh.setOnClickListener(v -> load()); body.addView(refresh); body.addView(label("Загружаем статистику…",14,Design.MUTED,false));
        // Any failure, network or parsing, replaces the whole body with the exception message,
        // which also removes the refresh control.
        worker.execute(() -> { try { JSONObject data = Api.call(this,"GET","/link/analytics",null); runOnUiThread(() -> render(data)); } catch(Exception error){ runOnUiThread(() -> { body.removeAllViews(); body.addView(label("Не удалось загрузить: "+error.getMessage(),14,Design.RED,false)); }); } });
    }

    /**
     * card() sets its own LayoutParams, which userCard relies on when it casts and adjusts the
     * left margin.
     */
    private LinearLayout card() { LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(13),dp(11),dp(13),dp(11)); c.setBackground(round(Design.SURFACE,18)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(0,dp(5),0,dp(5)); c.setLayoutParams(p); return c; }

    private void render(JSONObject data) {
        body.removeAllViews(); body.addView(Design.header(this,"Распространение","Дерево приглашений · только владелец"));
        JSONObject summary=data.optJSONObject("summary");
        LinearLayout stats=card(); stats.addView(label("Пользователей: "+summary.optInt("total")+"   ·   Активировали: "+summary.optInt("activated"),18,Design.INK,true));
        stats.addView(label("Ожидают активации: "+summary.optInt("pending")+"   ·   Согласились на аналитику: "+summary.optInt("consented"),13,Design.MUTED,false));
        stats.addView(label("Максимальная глубина дерева: "+summary.optInt("max_depth"),13,Design.MUTED,false));
        body.addView(stats);
        // Each key of the cities object is a city name and its value is a count; a missing key
        // value shows as 0.
        JSONObject cities=data.optJSONObject("cities"); if (cities!=null&&cities.length()>0){ body.addView(label("Города",16,Design.INK,true)); LinearLayout cityCard=card(); java.util.Iterator<String> it=cities.keys(); while(it.hasNext()){ String c=it.next(); cityCard.addView(label(c+" · "+cities.optInt(c),14,Design.MUTED,false)); } body.addView(cityCard); }
        // Names are collected in a first pass so an inviter listed after the invitee still
        // resolves. If ids repeat, the later entry's name wins.
        body.addView(label("Дерево связей",16,Design.INK,true)); JSONArray users=data.optJSONArray("users"); Map<String,String> names=new HashMap<>(); for(int i=0;users!=null&&i<users.length();i++){ JSONObject u=users.optJSONObject(i); if(u!=null) names.put(u.optString("id"),u.optString("name")); }
        for(int i=0;users!=null&&i<users.length();i++){ JSONObject u=users.optJSONObject(i); if(u!=null) body.addView(userCard(u,names)); }
    }

    private LinearLayout userCard(JSONObject u, Map<String,String> names) {
        // Negative depths count as 0. The indent is 12dp per level, capped at 56dp: depth 3 gives
        // 36dp, while depth 5 would give 60dp and is capped. A user counts as active when
        // joined_at is positive.
        LinearLayout c=card(); int depth=Math.max(0,u.optInt("depth")); LinearLayout.LayoutParams p=(LinearLayout.LayoutParams)c.getLayoutParams(); p.leftMargin=Math.min(dp(56),dp(depth*12)); c.setLayoutParams(p); boolean active=u.optLong("joined_at",0)>0;
        // The root (depth 0) always gets the filled marker, whatever its activity.
        c.addView(label((depth==0?"● ":active?"↳ ":"○ ")+u.optString("name","Пользователь"),15,active?Design.INK:Design.MUTED,true));
        String inviter=u.optString("inviter_user_id",""); if(!inviter.isEmpty()) c.addView(label("Пригласил: "+names.getOrDefault(inviter,inviter),12,Design.MUTED,false));
        // Version code 116 is the reference: 0 or less means no report, below 116 asks for an
        // update, and above it is newer. Without a report appAge is Long.MAX_VALUE, so the
        // "outdated" suffix also appears. A report 30 hours old (108,000,000 ms) exceeds the
        // 86,400,000 ms limit.
        String phone=u.optString("phone",""), city=u.optString("city",""), gender=u.optString("gender",""), device=u.optString("device",""), osVer=u.optString("android_version",""); String appVer=u.optString("app_version",""); int appCode=u.optInt("app_version_code",0); long appReportedAt=u.optLong("app_reported_at",0L); long appAge=appReportedAt>0?System.currentTimeMillis()-appReportedAt:Long.MAX_VALUE; String reported=appReportedAt>0?new java.text.SimpleDateFormat("dd.MM HH:mm", java.util.Locale.forLanguageTag("ru")).format(new java.util.Date(appReportedAt)):"отчёта ещё нет"; String appState=appCode<=0?"Нет отчёта об установленной версии":appCode<116?"По последнему отчёту нужна версия 0.2.3":appCode==116?"Актуальная версия по последнему отчёту":"Версия новее текущей"; c.addView(label("Маяк Связь: "+(appVer.isEmpty()?"нет данных":appVer)+(appCode>0?" / код "+appCode:""),13,appCode>=116?Design.BLUE:Design.AMBER,true)); c.addView(label(appState+" · "+reported+(appAge>24*60*60*1000L?" · данные устарели":""),11,Design.MUTED,false)); if(u.optLong("name_confirmed_at",0L)<=0) c.addView(label("Имя профиля ещё не выбрано",12,Design.AMBER,true));
        // Age is the current year minus birth_year and ignores whether the birthday has passed.
        // Any gender value other than the three known ones shows as unspecified.
        if(!phone.isEmpty()) c.addView(label("Телефон: "+phone,12,Design.MUTED,false)); StringBuilder profile=new StringBuilder(); if(!city.isEmpty()) profile.append(city); int year=u.optInt("birth_year",0); if(year>0){ if(profile.length()>0) profile.append(" · "); profile.append(Calendar.getInstance().get(Calendar.YEAR)-year).append(" лет"); } if(!gender.isEmpty()){ if(profile.length()>0) profile.append(" · "); profile.append("male".equals(gender)?"муж.":"female".equals(gender)?"жен.":"other".equals(gender)?"другое":"не указан"); } if(profile.length()>0) c.addView(label(profile.toString(),12,Design.MUTED,false));
        if(!device.isEmpty()) c.addView(label(device+(osVer.isEmpty()?"":" · Android "+osVer),11,Design.MUTED,false));
        int invites=u.optInt("invite_count"), activated=u.optInt("activated_invites"); c.addView(label("Приглашений: "+invites+" · активировались: "+activated+(active?"":" · ожидает входа"),12,active?Design.BLUE:Design.AMBER,true)); return c;
    }

    /**
     * shutdownNow interrupts a pending request so the worker does not outlive the activity.
     */
    @Override protected void onDestroy(){ worker.shutdownNow(); super.onDestroy(); }
}
