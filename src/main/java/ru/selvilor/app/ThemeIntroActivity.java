package ru.selvilor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Одноразовый выбор темы оформления после входа; тему можно сменить позже в настройках. */
public final class ThemeIntroActivity extends MayakActivity {
    private static final String[] IDS = {"system", "light", "dark", "green", "neon"};
    private static final String[] NAMES = {"Системная · по умолчанию", "Светлая · минимализм", "Тёмная", "Зелёная · грифон", "Неоновая · бирюзовая"};

    /**
     * Offered once per install to a signed-in user who has finished the first-run guide and never
     * picked a theme. The flag is committed before launching, so a failed write shows nothing.
     */
    static boolean offer(Activity activity) {
        SharedPreferences prefs = Api.prefs(activity);
        if (prefs.getBoolean("theme_intro_offered", false) || prefs.contains("appearance_theme")
                || prefs.getString("token", "").isEmpty() || LinkFirstRunActivity.needed(activity)) return false;
        if (!prefs.edit().putBoolean("theme_intro_offered", true).commit()) return false;
        activity.startActivity(new Intent(activity, ThemeIntroActivity.class));
        return true;
    }

    private int dp(float value) { return Design.dp(this, value); }

    @Override protected void onCreate(Bundle saved) {
        Design.prepare(this); super.onCreate(saved); Design.window(this);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(16), dp(14), dp(16), dp(16));
        body.addView(Design.header(this, "Оформление", "Выберите тему · её можно сменить в настройках"));
        String current = Design.themeChoice(this);
        for (int i = 0; i < IDS.length; i++) {
            String id = IDS[i]; boolean selected = id.equals(current);
            TextView item = Design.text(this, (selected ? "✓  " : "") + NAMES[i], 16, selected);
            item.setTextColor(selected ? Design.BLUE : Design.INK); item.setGravity(Gravity.CENTER_VERTICAL); item.setMinHeight(dp(56)); item.setPadding(dp(16), 0, dp(16), 0);
            item.setBackground(Design.surface(this, selected ? Design.SELECTED : Design.SURFACE, 16));
            // The choice is saved and shown at once; the screen under this one is recreated by
            // MayakApplication when it resumes with a different theme.
            item.setOnClickListener(v -> { if (id.equals(Design.themeChoice(this))) return; Api.prefs(this).edit().putString("appearance_theme", id).apply(); Design.load(this); recreate(); });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(0, dp(5), 0, dp(5)); body.addView(item, p);
        }
        TextView done = Design.text(this, "Продолжить", 16, true); done.setGravity(Gravity.CENTER); done.setMinHeight(dp(52)); done.setTextColor(Design.light() ? 0xffffffff : 0xff03130b);
        done.setBackground(Design.surface(this, Design.BLUE, 16)); done.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(0, dp(18), 0, 0); body.addView(done, p);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(body);
        setContentView(Design.brandFrame(this, scroll));
    }
}
