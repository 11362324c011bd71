/*
 * Shows the user's avatar with a photo picker and an editable display name. At creation the
 * current name is fetched on a single background thread, and the field and save button stay
 * disabled until it arrives, so the user cannot save before the current name is shown. Saving
 * validates locally and then posts on the same thread. Each result is applied on the main thread
 * only if the account captured in onCreate is still the active one. Photo picking and cropping
 * come back through onActivityResult and are passed on to LinkAvatar.
 */
package ru.selvilor.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** «Имя и фото»: the own display name (/link/display-name) and the encrypted profile photo. */
public final class ProfileActivity extends MayakActivity {
    /**
     * A single thread, so the load and save requests run in the order they were submitted. It is
     * shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private EditText name;
    private Button save;
    private String user, token, base;

    private int dp(int value) { return Design.dp(this, value); }
    private Button button(String label, boolean primary, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTextSize(16); button.setTextColor(primary ? 0xffffffff : Design.INK);
        button.setBackground(Design.surface(this, primary ? 0xff137b47 : Design.SURFACE_2, 16)); button.setMinHeight(dp(UiScale.touchDp(this, 52)));
        button.setOnClickListener(v -> action.run()); return button;
    }
    /** The account is captured at creation, so an answer that arrives after a switch is dropped. */
    private boolean same() { return !isDestroyed() && user.equals(Api.prefs(this).getString("user_id", "")) && token.equals(Api.prefs(this).getString("token", "")) && base.equals(Api.base(this)); }

    @Override public void onCreate(Bundle state) {
        Design.prepare(this);
        super.onCreate(state); Design.window(this);
        // The request lambdas use these captured values rather than fresh reads, so a request
        // always goes to the account that opened the screen.
        user = Api.prefs(this).getString("user_id", ""); token = Api.prefs(this).getString("token", ""); base = Api.base(this);
        LinearLayout screen = new LinearLayout(this); screen.setOrientation(LinearLayout.VERTICAL); screen.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(12), dp(10), dp(16), dp(8));
        Button back = new Button(this); back.setText("‹"); back.setTextSize(28); back.setAllCaps(false); back.setBackgroundColor(Color.TRANSPARENT); back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(54), dp(52)));
        header.addView(Design.header(this, "Имя и фото", "Как вас видят собеседники"), new LinearLayout.LayoutParams(0, -2, 1)); screen.addView(header);
        ScrollView scroll = new ScrollView(this); LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setGravity(Gravity.CENTER_HORIZONTAL); body.setPadding(dp(18), dp(8), dp(18), dp(32));
        scroll.addView(body); screen.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        View photo = LinkAvatar.view(this, user, "Я", 136); photo.setContentDescription("Открыть моё фото"); photo.setOnClickListener(v -> LinkAvatar.showLarge(this, user, "Моё фото"));
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(dp(136), dp(136)); pl.setMargins(0, dp(10), 0, dp(10)); body.addView(photo, pl);
        body.addView(button("Выбрать фото", false, () -> LinkAvatar.pick(this)), new LinearLayout.LayoutParams(-1, -2));
        TextView note = Design.text(this, "Фото шифруется на телефоне и открывается только у ваших контактов. Сервер не получает открытый файл или ключ фото.", 13, false);
        note.setTextColor(Design.MUTED); note.setPadding(dp(4), dp(8), dp(4), dp(18)); body.addView(note);

        TextView label = Design.text(this, "Ваше имя", 13, true); label.setTextColor(Design.MUTED); body.addView(label, new LinearLayout.LayoutParams(-1, -2));
        // Stays disabled until the current name loads. If loading fails, it remains disabled with
        // an explanatory hint, so the screen must be reopened to try again.
        name = new EditText(this); name.setSingleLine(true); name.setTextColor(Design.INK); name.setHintTextColor(Design.MUTED); name.setHint("Загружаем имя…"); name.setEnabled(false);
        // LengthFilter stops typing at 80 characters, the same limit that saveName checks.
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        name.setBackground(Design.surface(this, Design.SURFACE_2, 16)); name.setPadding(dp(14), dp(12), dp(14), dp(12)); body.addView(name, new LinearLayout.LayoutParams(-1, -2));
        save = button("Сохранить имя", true, this::saveName); save.setEnabled(false);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-1, -2); sl.setMargins(0, dp(10), 0, 0); body.addView(save, sl);
        screen.addView(LinkNavigation.create(this, "profile"));
        setContentView(Design.brandFrame(this, screen));

        io.execute(() -> { try {
            String value = Api.call(base, token, "GET", "/link/display-name", null).optString("name");
            // optString gives an empty string when the response has no name field, which then
            // shows as an empty field the user can edit.
            main.post(() -> { if (!same()) return; name.setText(value); name.setHint("Ваше имя"); name.setEnabled(true); save.setEnabled(true); });
        } catch (Exception e) { main.post(() -> { if (same()) name.setHint("Не удалось загрузить имя. Проверьте связь."); }); } });
    }

    private void saveName() {
        // Same rule as LinkDisplayName: trimmed, inner whitespace collapsed, 1–80 characters.
        String value = name.getText().toString().trim().replaceAll("\\s+", " ");
        // For example, "  a   b " becomes "a b", three characters, and passes, while input made
        // only of spaces becomes empty and is rejected. \s already collapsed tabs and newlines, so
        // the \p{Cntrl} test catches the remaining control characters such as U+0000.
        if (value.isEmpty() || value.length() > 80 || value.matches("(?s).*[\\p{Cntrl}].*")) { name.setError("Введите имя от 1 до 80 символов"); return; }
        // Disabled while the request is in flight to prevent double submits; both result branches
        // enable it again.
        save.setEnabled(false);
        io.execute(() -> { try {
            // Checked again on the worker because the account may change between the tap and the
            // moment this task runs. The SecurityException leads into the error branch.
            if (!same()) throw new SecurityException("Аккаунт изменился");
            Api.call(base, token, "POST", "/link/display-name", Api.obj("name", value));
            main.post(() -> { if (!same()) return; save.setEnabled(true); Toast.makeText(this, "Имя сохранено", Toast.LENGTH_SHORT).show(); });
        } catch (Exception e) { main.post(() -> { if (isDestroyed()) return; save.setEnabled(true); name.setError("Не удалось сохранить. Проверьте связь и повторите."); }); } });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Photo results are ignored after an account switch, so a picked image is not handled for
        // a different account.
        if (!same()) return;
        if (request == LinkAvatar.PICK && result == RESULT_OK && data != null) LinkAvatar.result(this, data.getData());
        else if (request == LinkAvatar.CROP && result == RESULT_OK) LinkAvatar.resume(this);
    }

    /**
     * shutdownNow interrupts a running request. Answers posted after that are dropped by the
     * same() or isDestroyed() checks.
     */
    @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
