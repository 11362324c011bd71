/*
 * Runs a ten-step first-run guide (steps 0 to 9) for the signed-in account, drawing each step into
 * one scrolling column and persisting progress under keys scoped to the realm and user id. The
 * static helpers markNewAccount and needed let other code decide whether to start the guide.
 * onCreate picks the starting step, and render rebuilds the column whenever the step changes or
 * the activity resumes. next, back and complete move through the steps and write the step to
 * preferences unless the guide is a revisit. The owner and realm captured at creation are checked
 * before every render and action, so the guide closes or stops once another account is signed in.
 */
package ru.selvilor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Step-by-step first-run setup for a Mayak Svyaz account.
 *  The user can close the application at any point; the next launch resumes
 *  from the saved account-scoped step. Completion is only accepted once it has
 *  been committed to preferences. */
public final class LinkFirstRunActivity extends MayakActivity {
    /**
     * Index of the final step. next clamps to it, and render shows the back button only on steps
     * below it.
     */
    private static final int LAST = 9;
    /**
     * Request code for the phone-check screen opened on step 7. onActivityResult uses it to
     * advance or re-render.
     */
    private static final int PHONE = 0x191;
    private static final int SIZE = 0x192;
    /**
     * A single worker thread, so the background profile calls in saveName run one at a time. It is
     * shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LinearLayout body;
    private String owner;
    private String realm;
    private boolean revisit;
    /**
     * Zero-based index of the current step. render shows it as step + 1 "of 10", which matches
     * LAST + 1.
     */
    private int step;
    /**
     * Set while a name save runs in the background. next, back and a second saveName ignore input
     * until the worker's UI callback clears it.
     */
    private boolean busy;

    private int dp(int value) { return Design.dp(this, value); }
    /**
     * Builds a preference key scoped to both realm and user, so each account keeps its own
     * progress. For example, realm "r", user "42" and suffix "step" give
     * "link_guide_v1:r:42:step". With no user id the user part is empty.
     */
    private static String key(Context context, String suffix) {
        return "link_guide_v1:" + ProfileScope.realm(context)
                + ":" + Api.prefs(context).getString("user_id", "") + ":" + suffix;
    }

    /** Marks the guide as started when the signed-in account differs from
     * previousUserId and has not completed the guide yet. */
    static void markNewAccount(Context context, String previousUserId) {
        // Read after sign-in, so the key(...) calls below resolve to the new account's entries.
        String newUserId = Api.prefs(context).getString("user_id", "");
        // All three conditions must hold: an empty new id, the same account signing in again, or a
        // finished guide leaves preferences untouched.
        boolean differentAccount = !newUserId.isEmpty()
                && !newUserId.equals(previousUserId)
                && !Api.prefs(context).getBoolean(key(context, "done"), false);
        if (differentAccount) {
            // commit writes synchronously, so the flag is already stored when needed() is checked
            // later.
            Api.prefs(context).edit().putBoolean(key(context, "started"), true).commit();
        }
    }

    /** True for a signed-in account until first-run setup is marked done:
     * either the guide was started, or neither the app lock nor the profile
     * has been set up yet. */
    static boolean needed(Context context) {
        // The order of these checks matters. No token means nobody is signed in. "done" wins over
        // "started". Only an account with neither flag falls back to checking whether the app lock
        // and the profile are both still unset.
        if (Api.prefs(context).getString("token", "").isEmpty()) return false;
        if (Api.prefs(context).getBoolean(key(context, "done"), false)) return false;
        if (Api.prefs(context).getBoolean(key(context, "started"), false)) return true;
        return !AppLockManager.configured(context)
                && !Api.prefs(context).getBoolean("link_profile_done", false);
    }

    @Override public void onCreate(Bundle state) {
        // Called before super.onCreate, presumably so the theme and design setup are in place
        // before the window is created.
        Design.prepare(this);
        super.onCreate(state); Design.window(this);
        // The user id and realm are captured once. sameAccount compares against them for the life
        // of this screen.
        owner = Api.prefs(this).getString("user_id", "");
        realm = ProfileScope.realm(this);
        revisit = getIntent().getBooleanExtra("revisit", false);
        // Finishing here leaves body null, so onResume and onActivityResult, which check body,
        // skip all rendering.
        if (owner.isEmpty()) { finish(); return; }
        // A saved instance state wins, because it follows rotation or process recreation. A
        // revisit always starts at step 0. Otherwise the guide resumes from the persisted step,
        // and 0 is used if none is stored.
        step = state != null ? state.getInt("guide_step", 0)
                : revisit ? 0
                : Api.prefs(this).getInt(key(this, "step"), 0);
        // A revisit does not touch this account's "started", "step" or "done" entries.
        if (!revisit) {
            Api.prefs(this).edit().putBoolean(key(this, "started"), true).commit();
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(18), dp(20), dp(18), dp(24));
        // A height of 0 with weight 1 makes the scroll view fill the space left in the vertical
        // root.
        scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(Design.brandFrame(this, root));
        render();
    }
    private boolean sameAccount() {
        // True only while this screen is alive, a token exists, and the current user id and realm
        // still match the ones captured in onCreate.
        return !isFinishing() && !isDestroyed()
                && !Api.prefs(this).getString("token", "").isEmpty()
                && owner.equals(Api.prefs(this).getString("user_id", ""))
                && realm.equals(ProfileScope.realm(this));
    }
    @Override protected void onResume() {
        super.onResume();
        // Re-rendering on resume picks up changes made in the screens launched from the steps. For
        // example, step 4 switches to its Continue button once the app lock has been configured.
        if (body != null) {
            if (!sameAccount()) finish();
            else render();
        }
    }
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Lets onCreate restore the exact step after recreation, ahead of the persisted value.
        out.putInt("guide_step", step);
    }

    private void next() {
        if (busy || !sameAccount()) return;
        // The step never goes past LAST. Calling next on step 9 leaves it at 9.
        step = Math.min(LAST, step + 1);
        // Each change is committed before the redraw, so closing the app at any point resumes from
        // this step.
        if (!revisit) Api.prefs(this).edit().putInt(key(this, "step"), step).commit();
        render();
    }
    /**
     * Does nothing on step 0 or while a save is running. It is also used by onBackPressed.
     */
    private void back() { if (!busy && step != 0) { step -= 1;
        if (!revisit) Api.prefs(this).edit().putInt(key(this, "step"), step).commit();
        render(); } }

    private TextView text(String value, int sp, boolean bold) {
        TextView view = Design.text(this, value, sp, bold);
        view.setTextColor(Design.INK); view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }
    private void note(String value) {
        TextView view = text(value, 15, false); view.setTextColor(Design.MUTED);
        body.addView(view);
    }
    private Button button(String label, Runnable action) {
        Button button = new Button(this); button.setText(label);
        button.setAllCaps(false); button.setTextColor(0xffffffff); button.setTextSize(16);
        button.setBackground(Design.surface(this, 0xff137b47, 16));
        button.setMinHeight(dp(UiScale.touchDp(this, 54)));
        button.setPadding(dp(10), dp(12), dp(10), dp(12));
        // The action runs on the UI thread. Callers pass next, back, complete or launchers for
        // other screens.
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.setMargins(0, dp(10), 0, 0); body.addView(button, layout);
        return button;
    }
    /**
     * The same full-width button as button(), restyled with dark text on a secondary surface.
     */
    private void secondary(String label, Runnable action) {
        Button button = button(label, action); button.setTextColor(Design.INK);
        button.setBackground(Design.surface(this, Design.SURFACE_2, 16));
    }
    private EditText input(String hint) {
        EditText edit = new EditText(this); edit.setHint(hint); edit.setSingleLine(true);
        edit.setTextColor(Design.INK); edit.setHintTextColor(Design.MUTED);
        // Limits each name field to 60 characters as it is typed.
        edit.setTextSize(17); edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        edit.setBackground(Design.surface(this, Design.SURFACE_2, 16));
        edit.setPadding(dp(14), dp(12), dp(14), dp(12));
        edit.setMinHeight(dp(UiScale.touchDp(this, 54)));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.setMargins(0, dp(9), 0, 0); body.addView(edit, layout);
        return edit;
    }

    private void render() {
        // Fresh views are rebuilt from the current step each time. This means text typed into step
        // 1's fields is lost whenever render runs again, for example on resume.
        if (body == null || !sameAccount()) return;
        body.removeAllViews();
        body.addView(text("Настройка Маяк Связь · шаг " + (step + 1) + " из 10", 14, true));
        switch (step) {
            case 0: {
                body.addView(Design.header(this, "Добро пожаловать", "Всё настроим по порядку"));
                note("Мы поможем выбрать своё имя, защитить данные и проверить, приходят ли звонки и сообщения. Каждый шаг можно прочитать, прежде чем нажимать.");
                note("Если вы закроете приложение, при следующем входе продолжите с сохранённого шага.");
                button("Начать настройку", this::next); break; }
            case 1: {
                body.addView(Design.header(this, "Как вас зовут?", "Ваше имя увидят другие участники"));
                note("Напишите своё настоящее имя и фамилию. Имя из чужой телефонной книги не будет назначено вам автоматически.");
                EditText firstEdit = input("Ваше имя"); EditText lastEdit = input("Ваша фамилия");
                // Shows a saving label if render runs while a save is still in flight.
                button(busy ? "Сохраняем…" : "Сохранить имя и фамилию", () -> saveName(firstEdit, lastEdit)); break; }
            case 2: {
                body.addView(Design.header(this, "Фотография", "По ней вас легче узнать"));
                note("Можно выбрать своё фото из галереи. Оно отправляется другим участникам в зашифрованном виде. Добавлять фото необязательно.");
                button("Выбрать фото профиля", () -> startActivity(new Intent(this, ProfileActivity.class)));
                secondary("Продолжить без фотографии", this::next);
                secondary("Фотография уже выбрана · далее", this::next); break; }
            case 3: {
                body.addView(Design.header(this, "Пароль аккаунта", "Для входа с телефона или после переустановки"));
                note("Ваш номер телефона — это логин. Придумайте свой пароль от 8 до 64 символов и сохраните его в надёжном месте. Это НЕ код блокировки телефона и НЕ код удаления.");
                note("При смене телефона защищённые ключи и история восстанавливаются отдельно: одного пароля для этого недостаточно.");
                // Opens the account-password screen. Advancing is left to the secondary button, so
                // setting a password is optional here.
                button("Задать свой пароль", () -> AccountPassword.show(this, ""));
                secondary("Продолжить или настроить позже", this::next); break; }
            case 4: {
                body.addView(Design.header(this, "Защитный код", "Только для этого телефона"));
                note("Придумайте 4–8 цифр. Этот код помогает защитить ваши сообщения и личные данные на телефоне. Он не заменяет пароль аккаунта.");
                note("Введите его дважды, чтобы не ошибиться. Код не отправляется на сервер.");
                // Without a configured app lock, this step has no forward button. The user can
                // only continue after creating the code, which onResume then detects.
                if (AppLockManager.configured(this)) {
                    note("Защитный код на телефоне уже задан.");
                    button("Продолжить", this::next);
                } else {
                    button("Создать защитный код", () -> AppLockActivity.launch(this));
                }
                break; }
            case 5: {
                body.addView(Design.header(this, "Блокировка приложения", "Дополнительная защита"));
                note("По умолчанию автоматическая блокировка выключена. При желании вы можете включить её в настройках. Сам защитный код уже сохранён.");
                button("Включить сейчас", () -> SettingsActivity.open(this, "privacy"));
                secondary("Настроить позже", this::next);
                secondary("Настройки проверены · далее", this::next); break; }
            case 6: {
                body.addView(Design.header(this, "Экстренное удаление", "Необязательная функция"));
                note("Можно создать другой код от 4 до 8 цифр. При вводе на экране блокировки он запускает необратимое удаление локальных сообщений, файлов и ключей, а затем удаление доступных данных с сервера.");
                note("Сработает только при вводе отдельного кода на экране блокировки приложения. Если автоблокировка выключена, можно вручную нажать значок замка. По умолчанию функция выключена.");
                note("Чужие копии, скриншоты и серверные резервные копии гарантированно удалить нельзя.");
                // Passes render as a callback so this step is redrawn when the emergency settings
                // are finished.
                button("Настроить экстренное удаление", () -> EmergencySettings.show(this, this::render));
                secondary("Настроить позже", this::next);
                secondary("Функция уже настроена · далее", this::next); break; }
            case 7: {
                body.addView(Design.header(this, "Проверка телефона", "Чтобы не пропускать звонки"));
                note("Проверим уведомления, микрофон, фоновые ограничения и получение push. Для каждого разрешения объясним, зачем оно нужно.");
                note("Android и производитель телефона могут задерживать события при заблокированном экране. Настоящий звонок проверяется отдельно.");
                button("Проверить телефон по шагам", () -> startActivityForResult(
                        new Intent(this, PhoneSetupActivity.class).putExtra("setup_wizard", true), PHONE));
                secondary("Проверю позже", this::next); break; }
            case 8: {
                body.addView(Design.header(this, "Размер текста и кнопок", "Настройте под своё зрение"));
                note("Увеличьте буквы меню, сообщения и кнопки отдельно. Пример будет менять размеры прямо на экране.");
                button("Настроить размер на примере", () -> startActivityForResult(
                        new Intent(this, ReadabilityActivity.class).putExtra("from_guide", true), SIZE));
                // Records the text-size step as seen before advancing, even though the size is
                // left unchanged.
                secondary("Оставить обычный размер", () -> { UiScale.seen(this); next(); }); break; }
            // Catches step 9, and also any stored step value outside 0 to 8.
            default: {
                body.addView(Design.header(this, "Основная настройка завершена", "Можно пользоваться Маяк Связь"));
                note("Если уведомления или звонки не проходят, откройте «Настройки → Готовность телефона» и проверьте доставку. Для проверки заблокируйте экран и попросите другого участника позвонить.");
                button("Открыть чаты", this::complete); break; }
        }
        // Step 0 and the final step have no back button.
        if (step > 0 && step < LAST) secondary("‹ Предыдущий шаг", this::back);
    }

    private void saveName(EditText first, EditText last) {
        if (busy) return;
        String givenName = first.getText().toString().trim();
        String familyName = last.getText().toString().trim();
        // Both fields are trimmed first and must then have at least 2 characters. The first
        // failing field shows its error, and nothing is sent.
        if (givenName.length() < 2) { first.setError("Введите своё имя"); return; }
        if (familyName.length() < 2) { last.setError("Введите фамилию"); return; }
        busy = true; first.setEnabled(false); last.setEnabled(false);
        io.execute(() -> { try {
            // Runs on the worker thread. The scope is checked against the captured owner and realm
            // before each of the two requests.
            ProfileScope.require(this, owner, realm);
            JSONObject profile = Api.call(this, "GET", "/account/profile", null).getJSONObject("user");
            ProfileScope.require(this, owner, realm);
            // The two names are joined with a space into one name field. The phone, position and
            // note from the GET are sent back so they are kept. Any exception from either request
            // lands in the catch block below.
            Api.call(this, "POST", "/account/profile", Api.obj(new Object[]{"name", givenName + " " + familyName,
                    "phone", profile.optString("phone", ""), "position", profile.optString("position", ""),
                    "note", profile.optString("note", "")}));
            // busy is cleared before next(), because next() ignores calls while busy is true.
            runOnUiThread(() -> { busy = false; if (sameAccount()) next(); });
        } catch (Exception exception) { runOnUiThread(() -> {
            // If the account changed, the fields stay disabled and no dialog is shown. Otherwise
            // the fields are re-enabled so the user can retry.
            busy = false; if (!sameAccount()) return; first.setEnabled(true); last.setEnabled(true);
            new AlertDialog.Builder(this).setTitle("Не удалось сохранить имя")
                    .setMessage("Проверьте интернет и повторите. Ваши данные не потеряны.")
                    .setPositiveButton("Понятно", null).show(); }); } });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 0x0b12 && result == RESULT_OK && data != null) {
            LinkAvatar.result(this, data.getData()); return; }
        if (request == 0x0b13 && result == RESULT_OK) { render(); return; }
        // Advances only if the size screen returns OK while the guide is still on step 8, so a
        // late result cannot skip a different step.
        if (request == SIZE && result == RESULT_OK && step == LAST - 1) { next(); return; }
        if (request == PHONE && result == RESULT_OK && step == 7) { next(); return; }
        // A cancelled phone check, or one returned while not on step 7, only redraws the current
        // step.
        if (request == PHONE && body != null) render();
    }

    private void complete() {
        if (!sameAccount()) return;
        // A revisit just closes, without writing "done" or clearing the stored step.
        if (revisit) { finish(); return; }
        // "done" and the removal of "step" are committed together. If commit returns false, the
        // user stays on this step with an error and can tap again.
        if (!Api.prefs(this).edit().putBoolean(key(this, "done"), true)
                .remove(key(this, "step")).commit()) {
            new AlertDialog.Builder(this).setMessage("Не удалось сохранить завершение. Повторите.")
                    .setPositiveButton("Понятно", null).show(); return;
        }
        // Goes to the chats if the profile is already marked done. Otherwise it opens profile
        // setup with the "next" extra.
        startActivity(Api.prefs(this).getBoolean("link_profile_done", false)
                ? new Intent(this, ChatActivity.class)
                : new Intent(this, LinkProfileSetupActivity.class).putExtra("next", true));
        finish();
    }

    @Override public void onBackPressed() {
        // On step 0 the task is moved to the background instead of the activity being finished, so
        // the guide is not dismissed.
        if (step > 0) back(); else moveTaskToBack(true);
    }

    /**
     * shutdownNow interrupts any running save. Its UI callbacks find sameAccount false once the
     * activity is destroyed.
     */
    @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
