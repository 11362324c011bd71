/*
 * Screen that shows the voluntary analytics profile (consent, city, birth year, gender) and saves
 * it. onCreate builds a scrolling body, and load fetches the profile on a single background
 * thread. The result is either an immediate exit, when the profile is complete and this is not
 * edit mode, or the form from render. The form's buttons call save, which validates, posts in the
 * background, sets the local "link_profile_done" flag and leaves through done. The "next" extra
 * decides whether leaving opens the chat screen or just closes.
 */
package ru.selvilor.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// Данные профиля «Маяк Связь» для аналитики запуска; заполняются добровольно.
public final class LinkProfileSetupActivity extends MayakActivity {
    /**
     * A single thread, so a fetch and a save never overlap. It is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Last profile object from the server. It may be null, and render falls back to defaults then.
     */
    private JSONObject profile;
    private LinearLayout body;
    private boolean next;
    private boolean edit;

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding .5 before truncating.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }

    private GradientDrawable bg(int c, int r) {
        return Design.surface(this, c, r);
    }

    private TextView tx(String s, int sp, int color, boolean bold) {
        TextView t = Design.text(this, s, sp, bold);
        t.setTextColor(color);
        t.setPadding(dp(3), dp(5), dp(3), dp(5));
        return t;
    }

    private EditText field(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setTextColor(Design.INK);
        e.setHintTextColor(Design.MUTED);
        e.setTextSize(16);
        e.setBackground(bg(Design.SURFACE_2, 15));
        e.setPadding(dp(14), 0, dp(14), 0);
        return e;
    }

    @Override public void onCreate(Bundle b) {
        Design.prepare(this);
        super.onCreate(b);
        Design.window(this);
        // "next" makes done open the chat screen. "edit" forces the form even for a completed
        // profile and hides the skip button.
        next = getIntent().getBooleanExtra("next", false);
        edit = getIntent().getBooleanExtra("edit", false);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(12), dp(16), dp(18));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, dp(4), 0, dp(24));
        scroll.addView(body);
        // Height 0 with weight 1 lets the scroll view take all the space left in the root.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(Design.brandFrame(this, root));
        // Called only after body exists, since load writes into it at once.
        load();
    }

    private void load() {
        body.removeAllViews();
        body.addView(Design.header(this, "Данные профиля",
                "Для статистики запуска · без содержимого переписки"));
        body.addView(tx("Загружаем…", 14, Design.MUTED, false));
        // The network call runs off the UI thread. Every view change goes back through
        // runOnUiThread.
        io.execute(() -> {
            try {
                JSONObject r = Api.call(this, "GET", "/link/profile", null);
                runOnUiThread(() -> {
                    profile = r.optJSONObject("profile");
                    // A completed profile outside edit mode is recorded locally and the screen
                    // closes without showing the form.
                    if (r.optBoolean("completed") && !edit) {
                        Api.prefs(this).edit().putBoolean("link_profile_done", true).apply();
                        done();
                    } else {
                        render();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    body.removeAllViews();
                    // On failure the form is not shown, only the error text, so nothing can be
                    // saved from this state.
                    body.addView(tx("Не удалось загрузить профиль: " + e.getMessage(), 14, Design.RED, false));
                });
            }
        });
    }

    private void render() {
        body.removeAllViews();
        body.addView(Design.header(this, edit ? "Данные для аналитики" : "Помоги улучшить Маяк Связь",
                "Город, возрастная статистика и пол · добровольно"));
        body.addView(tx("Телефон используется для входа и хранится в отдельной базе «Маяк Связь». Владелец сервиса видит данные аккаунта и дерево приглашений. Содержимое сообщений, звонков и файлов остаётся E2EE и в аналитику не попадает.", 13, Design.MUTED, false));
        CheckBox consent = new CheckBox(this);
        consent.setText("Согласен передавать данные для аналитики запуска");
        consent.setTextColor(Design.INK);
        // Consent is checked only when the server stores analytics_consent as exactly 1.
        consent.setChecked(profile != null && profile.optInt("analytics_consent") == 1);
        consent.setPadding(0, dp(8), 0, dp(8));
        body.addView(consent);
        EditText city = field("Город");
        EditText year = field("Год рождения, например 1990");
        year.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (profile != null) {
            city.setText(profile.optString("city", ""));
            // A stored birth year of 0 or below leaves the field empty, so the hint stays visible.
            if (profile.optInt("birth_year", 0) > 0) year.setText(String.valueOf(profile.optInt("birth_year")));
        }
        Spinner gender = new Spinner(this);
        // Server codes, in the same order as the labels below. The spinner position indexes both
        // arrays, so they must stay aligned.
        String[] values = {"unspecified", "male", "female", "other"};
        gender.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Не указывать", "Мужской", "Женский", "Другое"}));
        String g = profile != null ? profile.optString("gender", "unspecified") : "unspecified";
        // An unknown or missing code matches nothing and leaves the spinner on position 0,
        // "unspecified".
        for (int i = 0; i < values.length; i++) if (values[i].equals(g)) gender.setSelection(i);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(54));
        lp.setMargins(0, dp(7), 0, 0);
        body.addView(city, lp);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, dp(54));
        lp2.setMargins(0, dp(7), 0, 0);
        body.addView(year, lp2);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(-1, dp(54));
        lp3.setMargins(0, dp(7), 0, 0);
        body.addView(gender, lp3);
        // Greys out and disables the three fields while consent is off, at 45% alpha. It runs once
        // now so the first state matches the checkbox.
        Runnable sync = () -> {
            boolean reaching = consent.isChecked();
            city.setEnabled(reaching); year.setEnabled(reaching); gender.setEnabled(reaching);
            city.setAlpha(reaching ? 1f : .45f); year.setAlpha(reaching ? 1f : .45f); gender.setAlpha(reaching ? 1f : .45f);
        };
        consent.setOnCheckedChangeListener((b, c) -> sync.run());
        sync.run();
        // The chosen spinner position is turned back into its server code when clicked, not when
        // the form is built.
        Button save = button(edit ? "Сохранить" : "Продолжить", () -> save(consent.isChecked(), city, year, values[gender.getSelectedItemPosition()]));
        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(-1, dp(52));
        lp4.setMargins(0, dp(12), 0, 0);
        body.addView(save, lp4);
        if (!edit) {
            // Skipping saves with consent off. Save then ignores the typed values and sends empty
            // or neutral data.
            Button skip = button("Продолжить без аналитики", () -> save(false, city, year, "unspecified"));
            skip.setTextColor(Design.INK); skip.setBackground(bg(Design.SURFACE_2, 16));
            LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(-1, dp(48));
            lp5.setMargins(0, dp(7), 0, 0);
            body.addView(skip, lp5);
        }
    }

    private Button button(String label, Runnable done) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setTypeface(null, Typeface.BOLD);
        b.setTextColor(Color.WHITE);
        b.setBackground(bg(0xFF168A4B, 16));
        b.setOnClickListener(v -> done.run());
        return b;
    }

    /**
     * Validates only when consent is given. Without consent no field is checked and the save
     * always proceeds.
     */
    private void save(boolean consent, EditText city, EditText year, String gender) {
        String c = city.getText().toString().trim();
        String y = year.getText().toString().trim();
        if (consent && c.isEmpty()) { city.setError("Укажите город"); return; }
        int birth = 0;
        if (consent) {
            try { birth = Integer.parseInt(y); } catch (Exception e) { year.setError("Укажите год"); return; }
            int current = Calendar.getInstance().get(Calendar.YEAR);
            // Accepts years from 1900 up to ten years before the current calendar year. A
            // non-numeric or empty year fails to parse and shows "Укажите год" instead.
            if (birth < 1900 || birth > current - 10) { year.setError("Проверьте год"); return; }
        }
        // Without consent the city is empty, the birth year is JSON null and the gender is
        // "unspecified". Locale and time zone are sent in both cases.
        JSONObject body = Api.obj("analytics_consent", consent, "city", consent ? c : "",
                "birth_year", consent ? birth : JSONObject.NULL,
                "gender", consent ? gender : "unspecified",
                "locale", Locale.getDefault().toLanguageTag(), "timezone", TimeZone.getDefault().getID());
        io.execute(() -> {
            try {
                Api.call(this, "POST", "/link/profile", body);
                // The done flag is written only after the POST returns without an exception. A
                // failed save shows the error and leaves the form open for another try.
                Api.prefs(this).edit().putBoolean("link_profile_done", true).apply();
                runOnUiThread(() -> { Toast.makeText(this, "Сохранено", Toast.LENGTH_SHORT).show(); done(); });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    private void done() {
        // Transition animations are turned off so the switch to the chat screen is instant.
        if (next) { startActivity(new Intent(this, ChatActivity.class)); finish(); overridePendingTransition(0, 0); } else finish();
    }

    /**
     * shutdownNow interrupts a running request and drops queued ones, so no callback starts work
     * after destruction.
     */
    @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
