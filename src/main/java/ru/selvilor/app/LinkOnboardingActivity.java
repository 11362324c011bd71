/*
 * A five-screen first-run walkthrough: display name, optional profile photo, optional "about"
 * text, runtime permissions, then a readiness summary, all drawn into one scrolling column. The
 * `step` field picks the screen that render() rebuilds, and each screen's buttons or results move
 * `step` forward and call render again. The account, token and server base are captured once in
 * onCreate and rechecked after network calls and activity results, so that work started under
 * another account is dropped and the screen closes. The display name is loaded and saved on a
 * background executor, with results posted back to the UI thread. Every permission the walkthrough
 * requests is recorded in preferences under "asked:" plus its name, which lets the permission
 * chain move past denials and lets the summary choose between asking again and opening app
 * settings.
 */
package ru.selvilor.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// First-run walkthrough: display name, optional photo and "about" text, runtime
// permissions one by one, then a readiness summary.
public final class LinkOnboardingActivity extends MayakActivity {
    /**
     * Request codes shared by permission requests and activity results; the permission ones also
     * act as keys in status() and permissionFor(). They must stay distinct from 2834 and 2835,
     * which onActivityResult handles separately.
     */
    private static final int NOTIFY = 4101, MIC = 4102, CAMERA = 4103,
            CONTACTS = 4104, LOCATION = 4105, CAMERA_CAPTURE = 4106;
    /**
     * One thread, so the name GET and POST run in submission order; it is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LinearLayout body;
    private EditText name, about;
    /**
     * Temporary file that the camera app writes into; its path is kept in the saved state so the
     * capture result can still find it if the activity is recreated while the camera is open.
     */
    private File cameraFile;
    /**
     * 0 name, 1 photo, 2 about, 3 permissions; 4 or any other value shows the readiness summary.
     */
    private int step;
    /**
     * Blocks repeated taps while the name POST is in flight; it is cleared on the UI thread on
     * both success and failure.
     */
    private boolean saving;
    /**
     * Snapshot compared by sameAccount(); an empty stored token is read as "".
     */
    private String account, token, server;

    private int dp(int v) { return Design.dp(this, v); }

    private TextView text(String value, int size, boolean bold) {
        TextView t = Design.text(this, value, size, bold);
        // Bold text uses the ink colour and regular text the muted one, so titles stand out from
        // descriptions.
        t.setTextColor(bold ? Design.INK : Design.MUTED);
        t.setPadding(dp(2), dp(6), dp(2), dp(6));
        return t;
    }

    private Button button(String value, Runnable action) {
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setText(value);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    @Override
    public void onCreate(Bundle saved) {
        Design.prepare(this);
        super.onCreate(saved);
        Design.window(this);
        account = LinkOnboardingState.account(this);
        token = Api.prefs(this).getString("token", "");
        server = Api.base(this);
        // Restores the screen after recreation; an empty camera path means no capture was pending.
        if (saved != null) {
            step = saved.getInt("step");
            String camera = saved.getString("camera", "");
            if (!camera.isEmpty()) cameraFile = new File(camera);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(16), dp(20), dp(28));
        scroll.addView(body);
        // Zero height with weight 1 makes the scroll view take all remaining height inside root.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(Design.brandFrame(this, root));
        render();
    }

    /**
     * A change of account, token or server base all count as a different account.
     */
    private boolean sameAccount() {
        return account.equals(LinkOnboardingState.account(this))
                && token.equals(Api.prefs(this).getString("token", ""))
                && server.equals(Api.base(this));
    }

    /**
     * On a mismatch it shows a toast and finishes, so callers simply return when it yields false.
     */
    private boolean requireSame() {
        if (sameAccount()) return true;
        Toast.makeText(this, "Аккаунт изменился. Откройте настройку заново.", Toast.LENGTH_LONG).show();
        finish();
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("step", step);
        if (cameraFile != null) state.putString("camera", cameraFile.getAbsolutePath());
    }

    private void header(String title, String subtitle) {
        body.addView(Design.header(this, title, subtitle));
        // The count is clamped, so the summary (step 4) reads "Шаг 5 из 5"; for example, step 2
        // shows "Шаг 3 из 5".
        TextView progress = text("Шаг " + Math.min(step + 1, 5) + " из 5", 12, true);
        progress.setTextColor(Design.BLUE);
        body.addView(progress);
    }

    private void render() {
        // Each screen is rebuilt from scratch, so the fields `name` and `about` are re-created
        // every time their step is shown.
        body.removeAllViews();
        if (step == 0) nameStep();
        else if (step == 1) photoStep();
        else if (step == 2) aboutStep();
        else if (step == 3) permissionStep();
        else readiness();
    }

    private void nameStep() {
        header("Как вас зовут?", "Имя в «Маяк Связь»");
        body.addView(text("Это имя будут видеть собеседники. Имя из их телефонной книги останется только у них.", 14, false));
        name = new EditText(this);
        name.setHint("Ваше имя");
        name.setSingleLine(true);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        body.addView(name, new LinearLayout.LayoutParams(-1, dp(58)));
        Button save = button("Сохранить и продолжить", this::saveName);
        body.addView(save, new LinearLayout.LayoutParams(-1, dp(54)));
        // The prefill is requested after the field exists, so the callback has a view to write
        // into.
        loadName();
    }

    private void loadName() {
        io.execute(() -> {
            try {
                JSONObject response = Api.call(server, token, "GET", "/link/display-name", null);
                runOnUiThread(() -> {
                    // A reply that arrives after an account switch, or with a blank name, leaves
                    // the field as typed; request failures are silently ignored.
                    if (sameAccount() && name != null && !response.optString("name").isEmpty())
                        name.setText(response.optString("name"));
                });
            } catch (Exception ignored) {}
        });
    }

    private void saveName() {
        if (saving || !requireSame()) return;
        // Trims and collapses whitespace runs, e.g. "  Анна   Мария " becomes "Анна Мария"; only
        // the empty result is rejected.
        String value = name.getText().toString().trim().replaceAll("\\s+", " ");
        if (value.isEmpty()) {
            name.setError("Введите имя");
            return;
        }
        saving = true;
        io.execute(() -> {
            try {
                Api.call(server, token, "POST", "/link/display-name", Api.obj("name", value));
                runOnUiThread(() -> {
                    saving = false;
                    // Rechecked after the network round trip because the account may have changed
                    // while the POST was running.
                    if (!requireSame()) return;
                    step = 1;
                    render();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    saving = false;
                    // On failure the screen stays on step 0 so the user can retry.
                    if (sameAccount()) name.setError("Не удалось сохранить. Проверьте связь.");
                });
            }
        });
    }

    private void photoStep() {
        header("Фотография профиля", "Необязательно");
        body.addView(text("Фото шифруется на телефоне. Сервер не получает открытый файл или ключ фото.", 14, false));
        Button gallery = button("Выбрать фото", () -> LinkAvatar.pick(this));
        body.addView(gallery, new LinearLayout.LayoutParams(-1, dp(54)));
        Button camera = button("Сделать фото", this::takePhoto);
        body.addView(camera, new LinearLayout.LayoutParams(-1, dp(54)));
        // Skipping moves on without touching any photo state.
        Button skip = button("Пропустить", () -> { step = 2; render(); });
        body.addView(skip, new LinearLayout.LayoutParams(-1, dp(50)));
    }

    private void takePhoto() {
        // Without camera permission it only requests it; onRequestPermissionsResult calls
        // takePhoto again if it is granted while still on step 1.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
            return;
        }
        try {
            // The file lives in a cache subfolder and is shared as a provider URI with read/write
            // grants; the URI is also set as ClipData so the grant flags cover it.
            File directory = new File(getCacheDir(), "profile-camera");
            directory.mkdirs();
            cameraFile = File.createTempFile("avatar-", ".jpg", directory);
            Uri uri = MayakFileProvider.uriFor(this, cameraFile);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            camera.setClipData(ClipData.newRawUri("Фото профиля", uri));
            startActivityForResult(camera, CAMERA_CAPTURE);
        } catch (Exception error) {
            Toast.makeText(this, "Камера недоступна", Toast.LENGTH_LONG).show();
        }
    }

    private void aboutStep() {
        header("О себе", "Необязательно");
        body.addView(text("Защищённая публикация этого поля ещё готовится. Пока текст сохранится только для этого аккаунта на этом телефоне и не будет показываться другим.", 14, false));
        about = new EditText(this);
        about.setHint("Например: На связи по будням");
        about.setMinLines(3);
        about.setMaxLines(5);
        about.setFilters(new InputFilter[]{new InputFilter.LengthFilter(280)});
        // Stored under a per-account key from LinkOnboardingState, so each account keeps its own
        // text on this device.
        about.setText(Api.prefs(this).getString(LinkOnboardingState.about(this), ""));
        body.addView(about, new LinearLayout.LayoutParams(-1, dp(120)));
        Button save = button("Сохранить и продолжить", () -> {
            if (!requireSame()) return;
            // An empty field is still saved, as an empty string.
            Api.prefs(this).edit()
                    .putString(LinkOnboardingState.about(this), about.getText().toString().trim())
                    .apply();
            step = 3;
            render();
        });
        body.addView(save, new LinearLayout.LayoutParams(-1, dp(54)));
    }

    private void permissionStep() {
        header("Подготовим приложение", "Звонки, сообщения и вложения");
        body.addView(text("Мы попросим основные разрешения по очереди. Отказ не сломает регистрацию: нужная функция позже снова объяснит, чего не хватает. «Поверх других приложений» и доступ ко всем файлам для «Маяк Связь» не нужны.", 14, false));
        Button begin = button("Начать", this::requestNextPermission);
        body.addView(begin, new LinearLayout.LayoutParams(-1, dp(54)));
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only for a permission that is neither granted nor already requested by this code.
     */
    private boolean notAsked(String permission) {
        return !granted(permission) && !Api.prefs(this).getBoolean("asked:" + permission, false);
    }

    /**
     * Asks for the first permission still pending in a fixed order; the result handler calls back
     * here while on step 3, so the chain walks through notifications (API 33+ only), microphone,
     * camera, contacts and location, then opens the summary once nothing is left.
     */
    private void requestNextPermission() {
        if (Build.VERSION.SDK_INT >= 33 && notAsked(Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFY);
        } else if (notAsked(Manifest.permission.RECORD_AUDIO)) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC);
        } else if (notAsked(Manifest.permission.CAMERA)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
        } else if (notAsked(Manifest.permission.READ_CONTACTS)) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS);
        } else if (!granted(Manifest.permission.ACCESS_COARSE_LOCATION)
                && !granted(Manifest.permission.ACCESS_FINE_LOCATION)
                && !Api.prefs(this).getBoolean("asked:" + Manifest.permission.ACCESS_FINE_LOCATION, false)) {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION);
        } else {
            step = 4;
            render();
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Every requested permission is marked asked whatever the answer, so a denial does not
        // make the chain ask for it again.
        for (String permission : permissions)
            Api.prefs(this).edit().putBoolean("asked:" + permission, true).apply();
        // A camera grant during the photo step resumes the capture; on step 3 the chain continues,
        // and on step 4 the summary is redrawn to show the new state.
        if (request == CAMERA && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && step == 1) {
            takePhoto();
        } else if (step == 3) {
            requestNextPermission();
        } else if (step == 4) {
            render();
        }
    }

    private void readiness() {
        header("Всё готово", "Проверьте доступы");
        // Below API 33 notifications need no runtime grant, so they count as available.
        status("Уведомления", Build.VERSION.SDK_INT < 33
                || granted(Manifest.permission.POST_NOTIFICATIONS), "Входящие звонки и сообщения", NOTIFY);
        status("Микрофон", granted(Manifest.permission.RECORD_AUDIO), "Звонки и голосовые", MIC);
        status("Камера", granted(Manifest.permission.CAMERA), "Фото, видео и кружки", CAMERA);
        status("Контакты", granted(Manifest.permission.READ_CONTACTS), "Поиск знакомых и приглашения", CONTACTS);
        status("Геопозиция", granted(Manifest.permission.ACCESS_COARSE_LOCATION)
                || granted(Manifest.permission.ACCESS_FINE_LOCATION), "Отправка точки в диалог", LOCATION);
        body.addView(text("Разрешение «Поверх других приложений» не запрашивается: рации в «Маяк Связь» нет.", 13, false));
        Button main = button("Открыть Маяк Связь", this::finishWizard);
        body.addView(main, new LinearLayout.LayoutParams(-1, dp(56)));
    }

    private void status(String title, boolean ok, String description, int request) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        row.setBackground(Design.surface(this, Design.SURFACE, 16));
        row.addView(text((ok ? "✓ " : "• ") + title, 16, true));
        row.addView(text(description, 13, false));
        // The label depends on whether the system would show a rationale; fix() makes the actual
        // choice between the dialog and settings.
        if (!ok) row.addView(button(shouldShowRequestPermissionRationale(permissionFor(request))
                ? "Разрешить" : "Исправить", () -> fix(request)));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.setMargins(0, dp(6), 0, 0);
        body.addView(row, layout);
    }

    /**
     * Any code not listed, including LOCATION, maps to fine location.
     */
    private String permissionFor(int request) {
        if (request == NOTIFY) return Manifest.permission.POST_NOTIFICATIONS;
        if (request == MIC) return Manifest.permission.RECORD_AUDIO;
        if (request == CAMERA) return Manifest.permission.CAMERA;
        if (request == CONTACTS) return Manifest.permission.READ_CONTACTS;
        return Manifest.permission.ACCESS_FINE_LOCATION;
    }

    /**
     * A permission already asked for without a rationale available is treated as blocked, and app
     * settings are opened; otherwise it is marked asked and requested again, with location asked
     * as the coarse/fine pair. For example, a microphone permission denied with "don't ask again"
     * has its asked flag set and no rationale, so it goes to settings.
     */
    private void fix(int request) {
        String permission = permissionFor(request);
        if (Api.prefs(this).getBoolean("asked:" + permission, false)
                && !shouldShowRequestPermissionRationale(permission)) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } else {
            Api.prefs(this).edit().putBoolean("asked:" + permission, true).apply();
            requestPermissions(request == LOCATION
                    ? new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION} : new String[]{permission}, request);
        }
    }

    private void finishWizard() {
        if (!requireSame()) return;
        // The completion flag is per account; the next screen is chat if the profile setup flag is
        // already set, otherwise profile setup with "next" set.
        Api.prefs(this).edit().putBoolean(LinkOnboardingState.done(this), true).apply();
        Intent next = Api.prefs(this).getBoolean("link_profile_done", false)
                ? new Intent(this, ChatActivity.class)
                : new Intent(this, LinkProfileSetupActivity.class).putExtra("next", true);
        startActivity(next);
        finish();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results that arrive after an account change are discarded and the activity closes.
        if (!requireSame()) return;
        if (request == 2834 && result == Activity.RESULT_OK && data != null) {
            LinkAvatar.result(this, data.getData());
        } else if (request == 2835) {
            if (cameraFile != null) { cameraFile.delete(); cameraFile = null; }
            if (result == Activity.RESULT_OK) { step = 2; render(); }
        } else if (request == CAMERA_CAPTURE) {
            File file = cameraFile;
            // An OK result with a missing or empty file is handled like a cancellation.
            if (result == Activity.RESULT_OK && file != null && file.exists() && file.length() > 0) {
                try {
                    LinkAvatar.result(this, MayakFileProvider.uriFor(this, file));
                    // The file is kept here so it can still be read after this hand-off; it is
                    // deleted when the 2835 result comes back.
                    return;
                } catch (Exception error) {
                    file.delete();
                    cameraFile = null;
                    Toast.makeText(this, "Не удалось открыть фото", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // A cancelled or empty capture deletes the temporary file so it does not build up in
            // the cache.
            if (file != null) {
                file.delete();
                cameraFile = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Leaves the walkthrough if the account changed while the activity was in the background.
        if (!sameAccount()) {
            finish();
            return;
        }
        // The summary is redrawn so permissions changed in system settings show up on return.
        if (step == 4) render();
        LinkAvatar.resume(this);
    }

    @Override
    protected void onDestroy() {
        // Queued and running name requests are interrupted when the activity goes away.
        io.shutdownNow();
        super.onDestroy();
    }
}
