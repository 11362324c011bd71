/*
 * Shows a timed animated intro and then replaces it with a scrollable explanation of chat
 * encryption, built from the JSON that ChatSecurity.copy returns. The intro is skipped when the
 * explanation was already shown, the education is marked seen, the skip_intro extra is set,
 * animators are off, touch exploration is on, or the deadline has passed. Otherwise a delayed
 * reveal runnable swaps the views at the deadline. While resumed and focused on a loaded
 * explanation, reading time accumulates until LinkIntroPolicy accepts it and LinkEducation records
 * it for the current scope. Reading time, scope, deadline and the explained flag survive
 * recreation through the saved bundle.
 */
package ru.selvilor.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EncryptionInfoActivity extends MayakActivity {
    /**
     * The deadline is creation time plus this value. It is saved in the bundle, so recreating the
     * activity does not restart the intro.
     */
    private static final long INTRO_MS = 1_800L;

    /**
     * Both runnables are posted on the main looper. onDestroy clears every callback queued here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable reveal = this::showExplanation;
    /**
     * Fires when a reading window ends. pauseReading folds the elapsed time in and may mark the
     * education seen. If it was not marked, startReading arms another window of at least 500 ms.
     */
    private final Runnable acknowledge = () -> {
        pauseReading();
        startReading();
    };
    private MatrixFieldView rain; private long deadline; private boolean explained;
    /**
     * readingAt is zero whenever no reading interval is running. readingMillis is the total of
     * closed intervals.
     */
    private long readingMillis, readingAt; private boolean resumed, descriptionLoaded, acknowledged;
    private String educationScope;

    /**
     * Every gate must hold, and the readingAt check stops double-arming. Delay example: with 1700
     * ms already read, max(500, 300) gives 500 ms; with none read, 2000 ms.
     */
    private void startReading() {
        if (!resumed || !explained || !descriptionLoaded || !hasWindowFocus() || acknowledged
            || LinkEducation.seen(this) || !LinkEducation.scope(this).equals(educationScope)
            || readingAt > 0L) return;
        readingAt = SystemClock.elapsedRealtime();
        main.postDelayed(acknowledge, Math.max(500L, 2_000L - readingMillis));
    }

    /**
     * Closes the open interval, if any, and then checks whether the total now counts as seen.
     */
    private void pauseReading() {
        main.removeCallbacks(acknowledge);
        if (readingAt > 0L) {
            // The clamp keeps a negative difference from reducing the total.
            readingMillis += Math.max(0L, SystemClock.elapsedRealtime() - readingAt);
            readingAt = 0L;
        }
        // markSeen's result is stored, so a false return leaves acknowledged unset and timing
        // resumes on the next start.
        if (descriptionLoaded && !acknowledged && LinkIntroPolicy.educationSeen(readingMillis)
                && educationScope != null)
            acknowledged = LinkEducation.markSeen(this, educationScope);
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Losing focus, for example to a dialog, stops the reading clock until focus returns.
        if (focus) startReading(); else pauseReading();
    }

    public static void open(Activity a) {
        a.startActivity(new Intent(a, EncryptionInfoActivity.class));
    }

    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override public void onCreate(Bundle state) {
        Design.prepare(this); super.onCreate(state);
        Design.window(this);
        educationScope = LinkEducation.scope(this);
        // Saved reading time is kept only if it belongs to the same scope. A changed scope starts
        // again from zero.
        readingMillis = state != null && educationScope.equals(state.getString("education_scope"))
            ? state.getLong("education_ms", 0L) : 0L;
        // A fresh launch gets now plus INTRO_MS. A missing saved key yields 0, which has already
        // passed, so the explanation shows at once.
        deadline = state == null ? SystemClock.elapsedRealtime() + INTRO_MS
            : state.getLong("deadline", 0L);
        explained = state != null && state.getBoolean("explained");
        AccessibilityManager access = getSystemService(AccessibilityManager.class);
        // Any of these conditions builds the explanation directly, and no animated view is
        // created.
        if (explained || LinkEducation.seen(this) || getIntent().getBooleanExtra("skip_intro", false)
                || !ValueAnimator.areAnimatorsEnabled() || (access != null && access.isTouchExplorationEnabled())
                || SystemClock.elapsedRealtime() >= deadline) { showExplanation(); return; }
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        rain = new MatrixFieldView(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The rain fills the screen and the text
        // block sits on top of it.
        root.addView(rain, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout bottom = new LinearLayout(this); bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER); bottom.setPadding(dp(24), dp(16), dp(24), dp(24));
        bottom.addView(label("Сквозное шифрование", 23, true, 0xFFC5FFDC));
        bottom.addView(label("E2EE · как это работает", 15, false, 0xFFA5DFB9));
        TextView skip = label("Пропустить заставку", 15, true, Color.WHITE);
        skip.setMinHeight(dp(48)); skip.setGravity(Gravity.CENTER); skip.setFocusable(true);
        skip.setOnClickListener(v -> showExplanation());
        bottom.addView(skip, new LinearLayout.LayoutParams(-1, dp(52)));
        root.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(root); getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        // Passing zero clears any system UI flags set earlier.
        getWindow().getDecorView().setSystemUiVisibility(0);
    }

    private TextView label(String text, int size, boolean bold, int color) {
        TextView t = new TextView(this); t.setText(text); t.setTextSize(size); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t.setPadding(0, dp(5), 0, dp(5)); return t;
    }

    /**
     * Reached from the reveal runnable, the skip button, onCreate and onResume. It returns early
     * once the activity is finishing or destroyed.
     */
    private void showExplanation() {
        if (isFinishing() || isDestroyed()) return;
        // Removing a pending reveal prevents a second rebuild of the page.
        explained = true; main.removeCallbacks(reveal);
        // Clearing rain lets onResume, onPause and onDestroy skip the stopped animation.
        if (rain != null) { rain.running(false); rain = null; }
        Design.window(this);
        getWindow().setStatusBarColor(Design.PAGE); getWindow().setNavigationBarColor(Design.PAGE);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setBackgroundColor(Design.PAGE);
        LinearLayout out = new LinearLayout(this); out.setOrientation(LinearLayout.VERTICAL);
        out.setPadding(dp(20), dp(12), dp(20), dp(32));
        TextView back = label("‹  Назад", 16, true, Design.BLUE);
        back.setMinHeight(dp(48)); back.setGravity(Gravity.CENTER_VERTICAL);
        back.setOnClickListener(v -> finish());
        out.addView(back);
        out.addView(label(getIntent().getBooleanExtra("migration", false)
            ? "Обновлена защита переписки" : "Как защищена переписка", 26, true, Design.INK));
        out.addView(label("E2EE — от отправителя до получателя", 14, false, Design.MUTED));
        out.addView(label("Полная модернизация криптографии ещё продолжается. Здесь описаны используемые технологии; завершение всего аудита этим обновлением не заявляется.", 14, false, Design.MUTED));
        try {
            JSONObject data = ChatSecurity.copy(this); JSONArray sections = new JSONArray();
            boolean migration = getIntent().getBooleanExtra("migration", false);
            // Migration notices go before the current sections. Each row is a two-element array of
            // title and body.
            if (migration) {
                JSONArray notices = data.getJSONArray("migration_sections");
                for (int i = 0; i < notices.length(); i++) sections.put(notices.get(i));
            }
            JSONArray current = data.getJSONArray("sections");
            for (int i = 0; i < current.length(); i++) sections.put(current.get(i));
            for (int i = 0; i < sections.length(); i++) {
                JSONArray row = sections.getJSONArray(i);
                TextView title = label(row.getString(0), 18, true, Design.INK);
                title.setPadding(0, dp(22), 0, dp(6)); out.addView(title);
                TextView body = label(row.getString(1), 16, false, Design.INK);
                body.setLineSpacing(dp(3), 1.06f); body.setTextIsSelectable(true);
                out.addView(body);
            }
            // Only a non-empty "sections" array enables reading timing. If parsing fails, the flag
            // stays false and the education is never timed.
            descriptionLoaded = current.length() > 0;
        } catch (Exception e) {
            out.addView(label("Не удалось открыть описание защиты", 16, false, Design.INK));
        }
        // This is a separate try, so the optional technical block can fail silently without
        // affecting the main text.
        try {
            JSONObject data = ChatSecurity.copy(this);
            JSONArray details = data.optJSONArray("technical_sections");
            JSONArray sources = data.optJSONArray("sources");
            if (details != null && details.length() > 0) {
                TextView header = label("Технические подробности и компоненты ▾", 16, true, Design.BLUE);
                header.setMinHeight(dp(48)); header.setGravity(Gravity.CENTER_VERTICAL);
                out.addView(header);
                LinearLayout extra = new LinearLayout(this); extra.setOrientation(LinearLayout.VERTICAL);
                extra.setVisibility(View.GONE);
                for (int i = 0; i < details.length(); i++) {
                    JSONArray row = details.getJSONArray(i);
                    TextView title = label(row.getString(0), 18, true, Design.INK);
                    title.setPadding(0, dp(20), 0, dp(6)); extra.addView(title);
                    TextView body = label(row.getString(1), 16, false, Design.INK);
                    body.setLineSpacing(dp(3), 1.06f);
                    body.setTextIsSelectable(true); extra.addView(body);
                }
                // Sources appear only inside the collapsed block, and only when technical sections
                // exist.
                if (sources != null) {
                    extra.addView(label("Первоисточники", 18, true, Design.INK));
                    for (int i = 0; i < sources.length(); i++) {
                        JSONArray row = sources.getJSONArray(i);
                        TextView source = label(row.getString(0) + "\n" + row.getString(1), 14, false, Design.BLUE);
                        source.setTextIsSelectable(true); extra.addView(source);
                    }
                }
                // Each tap flips the block between GONE and VISIBLE and swaps the arrow on the
                // header.
                out.addView(extra); header.setOnClickListener(v -> {
                    boolean show = extra.getVisibility() != View.VISIBLE;
                    extra.setVisibility(show ? View.VISIBLE : View.GONE);
                    header.setText(show ? "Технические подробности и компоненты ▴"
                        : "Технические подробности и компоненты ▾");
                });
            }
        } catch (Exception ignored) {}
        FrameLayout column = new FrameLayout(this);
        // Caps the column at 680 dp and centres it. Example: 1080 px wide at density 2.625 gives
        // dp(680) = 1785, so the width is 1080.
        column.addView(out, new FrameLayout.LayoutParams(Math.min(getResources().getDisplayMetrics().widthPixels, dp(680)), -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        scroll.addView(column);
        // Starts the reading clock now that content exists. The focus and resume gates may still
        // delay it.
        setContentView(scroll); startReading();
    }

    @Override public void onResume() {
        super.onResume(); resumed = true; startReading();
        if (explained) return;
        if (SystemClock.elapsedRealtime() >= deadline) { showExplanation(); return; }
        if (rain != null) rain.running(true);
        // Re-arms the reveal for the remaining intro time, clamped to at least 1 ms.
        main.postDelayed(reveal, Math.max(1L, deadline - SystemClock.elapsedRealtime()));
    }

    @Override public void onPause() {
        // Clearing resumed first keeps startReading from re-arming while paused.
        resumed = false; pauseReading();
        main.removeCallbacks(reveal);
        if (rain != null) rain.running(false);
        super.onPause();
    }

    /**
     * Pausing first includes the current interval in the saved total. startReading then restarts
     * timing if the gates still hold.
     */
    @Override public void onSaveInstanceState(Bundle state) {
        pauseReading();
        state.putLong("education_ms", readingMillis);
        state.putString("education_scope", educationScope);
        startReading();
        state.putLong("deadline", deadline);
        state.putBoolean("explained", explained);
        super.onSaveInstanceState(state);
    }

    @Override public void onDestroy() {
        main.removeCallbacksAndMessages(null);
        if (rain != null) rain.running(false);
        super.onDestroy();
    }
}
