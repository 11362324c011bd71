/*
 * Shows version information, an update check and the release history, building every view in code.
 * onCreate sets up a header with a back button, a scrolling body and bottom navigation, then fills
 * the body with update controls and a loading line. UpdateManager.loadHistory calls back with
 * either a JSON document or an error. The callback clears the body and rebuilds the controls
 * before drawing release cards or an error message, so the loading line is gone and the controls
 * appear once. The body field is shared by all the drawing methods and must exist before
 * updateControls runs.
 */
package ru.selvilor.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionHistoryActivity extends MayakActivity {
    private LinearLayout body;
    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 and truncating: at
     * density 1.5, 5 dp gives 7.5 + 0.5 = 8 px.
     */
    private int dp(int value) { return (int) (getResources().getDisplayMetrics().density * value + 0.5f); }
    private GradientDrawable bg(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable;
    }
    /**
     * Text size is in sp; line spacing adds 1 dp and scales lines by 1.05.
     */
    private TextView tx(String text, int size, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(size);
        view.setTextColor(color); if (bold) view.setTypeface(null, Typeface.BOLD);
        view.setLineSpacing(dp(1), 1.05f); return view;
    }

    @Override public void onCreate(Bundle saved) {
        Design.prepare(this);
        super.onCreate(saved);
        Design.window(this);
        getWindow().setStatusBarColor(Design.PAGE);
        getWindow().setNavigationBarColor(Design.PAGE);

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(Color.TRANSPARENT);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), dp(10), dp(16), dp(8));
        Button back = new Button(this);
        back.setText("‹"); back.setTextSize(28); back.setAllCaps(false);
        back.setBackgroundColor(Color.TRANSPARENT); back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(54), dp(52)));
        header.addView(Design.header(this, "Версия и обновления", "Проверка обновления · история изменений"),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        screen.addView(header);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(18), dp(8), dp(18), dp(32));
        scroll.addView(body);
        // Width -1 fills the parent, and height 0 with weight 1 gives the scroll view all the
        // height left between the header and the navigation bar.
        screen.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        screen.addView(LinkNavigation.create(this, "profile"));
        setContentView(Design.brandFrame(this, screen));

        updateControls();
        TextView loading = tx("Загружаем историю изменений…", 14, Design.MUTED, false);
        body.addView(loading);
        // When result is null the error branch runs, and the error itself may also be null.
        UpdateManager.loadHistory(this, (result, error) -> {
            // Removing all views drops the loading line and the first set of controls, so they are
            // not duplicated when updateControls adds them again.
            body.removeAllViews();
            updateControls();
            if (result != null) render(result); else renderError(error);
        });
    }

    private void updateControls() {
        // The preference controls get the body first, before the version title, check button and
        // history heading.
        UpdatePreferences.controls(this, body);
        body.addView(tx("Маяк Связь · 0.2.3", 18, Design.INK, true));
        Button check = new Button(this); check.setText("Проверить обновление"); check.setAllCaps(false);
        check.setTextColor(Design.BLUE); check.setBackground(Design.surface(this, Design.SURFACE, 16));
        check.setOnClickListener(v -> UpdateManager.check(this, true));
        // The button fills the width at a fixed 54 dp height.
        body.addView(check, new LinearLayout.LayoutParams(-1, dp(54)));
        body.addView(tx("История версий", 18, Design.INK, true));
    }

    private void render(JSONObject document) {
        // optJSONArray gives null for a missing or non-array value; both that case and an empty
        // array show a single empty-state line and skip the footnote.
        JSONArray releases = document.optJSONArray("releases");
        if (releases == null || releases.length() == 0) {
            body.addView(tx("История пока пуста.", 15, Design.MUTED, false)); return;
        }
        for (int position = 0; position < releases.length(); position++) {
            JSONObject release = releases.optJSONObject(position);
            // Entries that are not JSON objects are skipped without a card.
            if (release == null) continue;
            LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(16), dp(14), dp(16), dp(14));
            card.setBackground(bg(Design.SURFACE_2, 18));
            // optString gives "" for missing keys, which is why date and title are shown only when
            // not empty.
            String version = release.optString("version"), date = release.optString("date"), title = release.optString("title");
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(tx("Версия " + version, 17, Design.INK, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // The badge appears only when the version text exactly matches the one shown in the
            // controls.
            if (version.equals("0.2.3")) {
                TextView installed = tx("Установлена", 12, 0xFF168A4B, true);
                installed.setPadding(dp(8), dp(4), dp(8), dp(4));
                installed.setBackground(bg(0xFF113522, 12));
                row.addView(installed);
            }
            card.addView(row);
            if (!date.isEmpty()) { TextView d = tx(date, 12, Design.MUTED, false); d.setPadding(0, dp(2), 0, dp(4)); card.addView(d); }
            if (!title.isEmpty()) { TextView t = tx(title, 15, Design.INK, true); t.setPadding(0, dp(2), 0, dp(5)); card.addView(t); }
            JSONArray changes = release.optJSONArray("changes");
            // The null check sits in the loop condition, so a missing changes array adds no bullet
            // rows.
            for (int item = 0; changes != null && item < changes.length(); item++) {
                TextView row2 = tx("• " + changes.optString(item), 14, Design.MUTED, false);
                row2.setPadding(0, dp(3), 0, dp(3));
                card.addView(row2);
            }
            // Cards fill the width, wrap their height, and are spaced 6 dp above and 8 dp below.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.setMargins(0, dp(6), 0, dp(8));
            body.addView(card, params);
        }
        // The footnote follows the last card and is added only when the list had entries.
        TextView note = tx("Подробный журнал изменений ведётся с версии 0.20.10. Более ранние пилотные сборки отображаются только там, где сохранено подтверждённое описание изменений.", 12, Design.MUTED, false);
        note.setPadding(0, dp(8), 0, 0); body.addView(note);
    }

    private void renderError(Exception error) {
        body.addView(tx("Не удалось открыть историю версий.", 17, Design.INK, true));
        // A null error shows a generic retry line instead of an exception message.
        body.addView(tx(error == null ? "Попробуйте позже." : error.getMessage(), 14, Design.MUTED, false));
    }
}
