/*
 * Holds the app's color palette in static fields and builds the shared themed views: panels,
 * headers, the bottom navigation bar and framed pages. The saved choice is resolved to one of
 * light, dark, green or neon. load() then overwrites the palette fields, and every builder reads
 * those fields when it runs. load() or prepare() must therefore run before views are built, and
 * views built earlier keep their old colors. Picking a new theme in choose() saves it, reloads the
 * palette and recreates the activity so every view is rebuilt.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;

/** Палитра и общие элементы интерфейса для светлой, тёмной, зелёной и неоновой тем. */
public final class Design {
    /**
     * Mutable palette shared by every builder; these starting values equal the light branch of
     * load(), so code running before load() still gets light colors.
     */
    public static int SURFACE = 0xffffffff, SURFACE_2 = 0xffedf1f3, LINE = 0xffdde4e8, INK = 0xff17212b;
    public static int MUTED = 0xff5d6a75, BLUE = 0xff087b4a, AMBER = 0xff966000, SELECTED = 0xffe0f1e9;
    public static int PAGE = 0xfff5f7f8;
    public static int RED = 0xffc53449;
    public static int OUTGOING = 0xffdff1e7;
    /**
     * Fixed light-palette constants; load() copies only LIGHT_ACCENT into BLUE.
     */
    public static final int LIGHT_INK = 0xff101b14, LIGHT_ACCENT = 0xff087b4a, LIGHT_MUTED = 0xff367354, LIGHT_SURFACE = 0xfff5faf7;

    /** Вне зелёной темы заменяет фиксированные цвета поверхностей и выделения цветами текущей палитры. */
    public static int color(int c) {
        // In the green theme the fixed colors passed by callers are already correct, so they are
        // returned unchanged.
        if (green()) return c;
        // Outside green, listed fixed fills map to the current SURFACE or SELECTED; for example,
        // the navigation fill 0xf207170f becomes 0xff1b222b in the dark theme.
        switch (c) {
            case 0xdd03170c: case 0xee082719: case 0xf207170f: case 0xf20a2116: case 0xff061a11: case 0xff061d12:
            case 0xff07170f: case 0xff082817: case 0xff0a2a1a: case 0xff0b2017: case 0xff0b2b19: case 0xff0e3022:
            case 0xff10251a: case 0xff102b20: case 0xff102c1d: case 0x55213c2d:
                return SURFACE;
            case 0xff0b2f1d: case 0xff0d4729: case 0xff10271b: case 0xff123b27: case 0xff145c36: case 0xff164c34:
            case 0xff173b42: case 0xff1c6845: case 0xff28683f:
                return SELECTED;
            // Two fills get a separate light or non-light replacement instead of a palette field.
            case 0xff282315: return light() ? 0xfffff2d9 : 0xff393225;
            case 0xff32151b: return light() ? 0xffffe9ec : 0xff3d252c;
            // Any color not listed passes through unchanged.
            default: return c;
        }
    }

    /**
     * Resolved theme read by green(), neon() and light(); it stays "light" until load() runs.
     */
    private static String theme = "light";
    /**
     * Any unknown or missing stored value falls back to "system".
     */
    public static String themeChoice(Context c) { String t = Api.prefs(c).getString("appearance_theme", "system"); return "neon".equals(t) || "green".equals(t) || "dark".equals(t) || "light".equals(t) ? t : "system"; }
    /**
     * Tests only the night bits of the current uiMode.
     */
    public static boolean systemDark(Context c) { return (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES; }
    /**
     * Never returns "system": that choice resolves to dark or light from the device's night mode.
     */
    public static String theme(Context c) { String t = themeChoice(c); return "system".equals(t) ? (systemDark(c) ? "dark" : "light") : t; }
    public static boolean green() { return "green".equals(theme); }
    public static boolean neon() { return "neon".equals(theme); }
    public static boolean light() { return "light".equals(theme); }
    /**
     * Label for the stored choice; for "system" it also names the mode that is currently in
     * effect.
     */
    public static String themeName(Context c) { String t = themeChoice(c); return "system".equals(t) ? "Системная (" + (systemDark(c) ? "тёмная" : "светлая") + ")" : "neon".equals(t) ? "Неоновая" : "green".equals(t) ? "Зелёная" : "dark".equals(t) ? "Тёмная" : "Светлая"; }

    /**
     * Sets the resolved theme first, because the branch tests below read it.
     */
    public static void load(Context c) {
        theme = theme(c);
        // Each theme branch assigns every palette field and returns, so no value from a previous
        // theme is left behind.
        if (green()) {
            INK = 0xfff1fff6; MUTED = 0xff91b29e; BLUE = 0xff43e682; PAGE = 0xff020b06; SURFACE = 0xd907170f; SURFACE_2 = 0xe00b2116;
            LINE = 0xff285c40; RED = 0xffef5968; AMBER = 0xffffbd5f; SELECTED = 0xff164c34; OUTGOING = 0xff123b27; return;
        }
        if (neon()) {
            INK = 0xfff0fff9; MUTED = 0xff9cbbb6; BLUE = 0xff39f5c7; PAGE = 0xff031016; SURFACE = 0xff0b2731; SURFACE_2 = 0xff123943;
            LINE = 0xff276b72; RED = 0xffff7f87; AMBER = 0xffffce65; SELECTED = 0xff09514f; OUTGOING = 0xff0a4851; return;
        }
        if (light()) {
            INK = 0xff17212b; MUTED = 0xff5d6a75; BLUE = LIGHT_ACCENT; PAGE = 0xfff5f7f8; SURFACE = 0xffffffff; SURFACE_2 = 0xffedf1f3;
            LINE = 0xffdde4e8; RED = 0xffc53449; AMBER = 0xff966000; SELECTED = 0xffe0f1e9; OUTGOING = 0xffdff1e7; return;
        }
        // Reached only for "dark", since theme(c) returns nothing but the four theme names.
        INK = 0xffe8edf2; MUTED = 0xffa1adb9; BLUE = 0xff62d7a0; PAGE = 0xff11161c; SURFACE = 0xff1b222b;
        SURFACE_2 = 0xff252f3a; LINE = 0xff35414d; RED = 0xffff8490; AMBER = 0xffffc367; SELECTED = 0xff214539; OUTGOING = 0xff214539;
    }

    /** Загружает сохранённую тему и применяет соответствующий стиль активности. */
    public static void prepare(Activity a) { load(a); a.setTheme(light() ? R.style.AppThemeLight : R.style.AppTheme); }

    /**
     * ids and names are parallel arrays, so both must keep the same order.
     */
    public static void choose(Activity a) {
        final String[] ids = {"system", "light", "dark", "green", "neon"};
        String[] names = {"Системная · по умолчанию", "Светлая · минимализм", "Тёмная", "Зелёная · грифон", "Неоновая · бирюзовая"};
        // The checked row is the index of the stored choice in ids, and "system" sits at index 0.
        new AlertDialog.Builder(a).setTitle("Тема оформления").setSingleChoiceItems(names, Arrays.asList(ids).indexOf(themeChoice(a)), (d, i) -> {
            // Only a changed choice is saved; load() refreshes the static palette before
            // recreate() rebuilds the screen. Tapping the current choice just closes the dialog.
            if (!themeChoice(a).equals(ids[i])) { Api.prefs(a).edit().putString("appearance_theme", ids[i]).apply(); load(a); d.dismiss(); a.recreate(); }
            else d.dismiss();
        }).setNegativeButton("Отмена", null).show();
    }

    /**
     * Rounds to whole pixels; at density 2.75, 46 dp gives 126.5, which rounds to 127 px.
     */
    public static int dp(Context c, float value) { return Math.round(value * c.getResources().getDisplayMetrics().density); }

    /**
     * The fill first goes through color(), so fixed colors follow the current theme.
     */
    public static GradientDrawable surface(Context c, int fill, int radiusDp) {
        int color = color(fill);
        // In green, color() does not remap, so the gradient appears only when the fill equals the
        // green SURFACE or SURFACE_2 exactly; 0xf207170f is neither and stays flat.
        boolean gradient = green() && (color == SURFACE || color == SURFACE_2);
        GradientDrawable d = gradient ? new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{color, color == SURFACE ? 0xf0061811 : 0xf00b241b}) : new GradientDrawable();
        if (!gradient) d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        // Only surface-colored panels get a 1 dp border: a translucent accent in green, LINE
        // otherwise.
        if (color == SURFACE || color == SURFACE_2) d.setStroke(dp(c, 1), green() ? 0x4543e682 : LINE);
        return d;
    }

    /**
     * Bars take the PAGE color; only the light theme asks for dark bar icons, and other themes
     * clear all these flags by passing 0.
     */
    public static void window(Activity a) { a.getWindow().setStatusBarColor(PAGE); a.getWindow().setNavigationBarColor(PAGE); a.getWindow().getDecorView().setSystemUiVisibility(light() ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0); }

    public static TextView text(Context c, String value, int sp, boolean bold) {
        // Text color is INK at creation time, so the text does not follow a later theme change
        // until it is rebuilt.
        TextView t = new TextView(c); t.setText(value); t.setTextSize(sp); t.setTextColor(INK); if (bold) t.setTypeface(null, android.graphics.Typeface.BOLD); return t;
    }


    /** Кладёт содержимое с прозрачным фоном поверх общего фирменного фона. */
    public static FrameLayout brandFrame(Activity a, View content) { FrameLayout root = new FrameLayout(a); root.addView(new MayakBackdropView(a), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); content.setBackgroundColor(0); root.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); return root; }

    /** Кладёт переписку с прозрачным фоном поверх того же фирменного фона. */
    public static FrameLayout chatFrame(Activity a, View content) { FrameLayout root = new FrameLayout(a); root.addView(new MayakBackdropView(a), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); content.setBackgroundColor(0); root.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); return root; }

    /** Заголовок экрана с эмблемой и необязательной подписью. */
    public static LinearLayout header(Context c, String title, String detail) {
        LinearLayout row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(c, 4), dp(c, 2), dp(c, 4), dp(c, 8));
        ImageView logo = new ImageView(c); logo.setImageResource(R.drawable.griffin_icon_link); logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setBackground(surface(c, 0xff0a2a1a, 18)); logo.setClipToOutline(true);
        row.addView(new GriffinBadgeView(c), new LinearLayout.LayoutParams(dp(c, 46), dp(c, 46)));
        LinearLayout copy = new LinearLayout(c); copy.setOrientation(LinearLayout.VERTICAL); copy.addView(text(c, title, 22, true));
        // The detail line is added only when it is non-null and non-empty.
        if (detail != null && !detail.isEmpty()) { TextView line = text(c, detail, 11, false); line.setTextColor(MUTED); copy.addView(line); }
        // Width 0 with weight 1 lets the title column take the space left beside the badge.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); p.setMargins(dp(c, 10), 0, 0, 0); row.addView(copy, p); return row;
    }

    public static LinearLayout navigation(Activity a, String active, Runnable emergency, Runnable voice, Runnable chats, Runnable more) {
        LinearLayout nav = new LinearLayout(a); nav.setGravity(Gravity.CENTER); nav.setPadding(dp(a, 4), dp(a, 5), dp(a, 4), dp(a, 5));
        nav.setBackground(surface(a, 0xf207170f, 20)); nav.setElevation(dp(a, 8)); nav.setMinimumHeight(dp(a, 64));
        // Labels, icon keys and actions are parallel arrays indexed by the same i.
        String[] names = {"Помощь", "Чаты", "Меню"}; String[] icons = {"access", "chat", "settings"}; Runnable[] actions = {emergency, chats, () -> AppNavigation.open(a, MenuActivity.class)};
        // Sections kept in the menu highlight "Меню"; "Вызовы" becomes "Главная", which matches no
        // label, so no item is selected. n is a per-pass copy of i that the click lambdas can
        // capture.
        for (int i = 0; i < names.length; i++) { int n = i; String current = "Профиль".equals(active) || "Настройки".equals(active) || "Расписание".equals(active) || "Люди".equals(active) ? "Меню" : "Вызовы".equals(active) ? "Главная" : active; boolean selected = names[i].equals(current);
            LinearLayout item = new LinearLayout(a); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER); item.setPadding(dp(a, 4), dp(a, 4), dp(a, 4), dp(a, 3));
            if (selected) item.setBackground(surface(a, 0xff0b2f1d, 18)); RoundIconView icon = new RoundIconView(a);
            icon.configure(icons[i], selected ? BLUE : MUTED, names[n]);
            // The chat item is wrapped by ChatUnread.icon at size 28 instead of being added
            // directly.
            if ("chat".equals(icons[i])) item.addView(ChatUnread.icon(a, icon, 28)); else item.addView(icon, new LinearLayout.LayoutParams(dp(a, 28), dp(a, 28)));
            TextView label = text(a, names[i], 11, selected);
            label.setTextColor(selected ? BLUE : MUTED); label.setGravity(Gravity.CENTER); item.addView(label); item.setSelected(selected); item.setContentDescription(names[i] + (selected ? ", выбран раздел" : ""));
            // The icon gets the same listener as the item, so a tap on the icon also runs the
            // section's action.
            item.setOnClickListener(v -> actions[n].run()); icon.setOnClickListener(v -> actions[n].run());
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(a, 60), 1); p.setMargins(dp(a, 2), 0, dp(a, 2), 0); nav.addView(item, p); }
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
        TextView call = text(a, "Вернуться к разговору", 13, true); call.setTextColor(BLUE); call.setGravity(Gravity.CENTER); call.setPadding(dp(a, 16), dp(a, 10), dp(a, 16), dp(a, 10));
        call.setBackground(surface(a, 0xee082719, 16)); call.setOnClickListener(v -> CallSessionService.returnToCall(a));
        // The loop stops when the bar is detached or its window has lost focus, so no updates are
        // queued for hidden screens.
        root.addView(call); root.addView(nav); Runnable refresh = new Runnable() { public void run() { if (!root.isAttachedToWindow() || !a.hasWindowFocus()) return; CallSessionService service = CallSessionService.current();
            // Полоса возврата к звонку видна, пока идёт разговор; проверка повторяется раз в секунду.
            call.setVisibility(service == null ? View.GONE : View.VISIBLE);
            // It reschedules itself every 1000 ms for as long as the checks above pass.
            if (service != null) call.setText(CallSessionService.peer() + " · Вернуться к разговору"); root.postDelayed(this, 1000); } };
        // Pending runs are removed before posting, so a focus gain starts only one loop, and a
        // focus loss stops it.
        ViewTreeObserver.OnWindowFocusChangeListener focusRefresh = has -> { root.removeCallbacks(refresh); if (has) root.post(refresh); };
        // Visibility is set at once so the first frame is correct before refresh first runs.
        call.setVisibility(CallSessionService.current() == null ? View.GONE : View.VISIBLE);
        // Attaching registers the focus listener and starts the loop.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() { public void onViewAttachedToWindow(View v) { root.getViewTreeObserver().addOnWindowFocusChangeListener(focusRefresh); root.post(refresh); }
            // The focus listener is removed only while the observer is alive, because a dead
            // ViewTreeObserver throws on removal.
            public void onViewDetachedFromWindow(View v) { root.removeCallbacks(refresh); if (root.getViewTreeObserver().isAlive()) root.getViewTreeObserver().removeOnWindowFocusChangeListener(focusRefresh); } });
        return root; }

    private static void navigateHome(Activity a) { AppNavigation.home(a); }
    private static void navigateMenu(Activity a) { AppNavigation.menu(a); }

    /** Нижнее меню со стандартными переходами между разделами. */
    public static LinearLayout navigation(Activity a, String active) {
        // Default routes: home for help, the map screen, the chat list and the menu.
        return navigation(a, active, () -> AppNavigation.home(a), () -> AppNavigation.open(a, MapActivity.class), () -> AppNavigation.open(a, ChatActivity.class), () -> AppNavigation.open(a, MenuActivity.class));
    }

    /** Прокручиваемое содержимое над нижним меню на фирменном фоне. */
    public static FrameLayout secondary(Activity a, View body, String active) {
        LinearLayout page = new LinearLayout(a); page.setOrientation(LinearLayout.VERTICAL);
        // fillViewport stretches short content to the full height of the scroll view.
        ScrollView scroll = new ScrollView(a); scroll.setFillViewport(true); scroll.addView(body);
        // Height 0 with weight 1 gives the scroll area all the height left above the navigation
        // bar.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); page.addView(navigation(a, active));
        return brandFrame(a, page);
    }
}
