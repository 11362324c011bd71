/*
 * Builds the settings screen in code from titled groups, each tied to a section id. The screen is
 * rebuilt on every resume and after any choice that changes a summary line. block() decides for
 * each group whether it appears, so one code path serves both the full list and a single section
 * opened through open(). Switches write straight to the shared Api preferences. File imports and
 * ringback publishing run on a single background thread and report back on the main thread.
 * defaults() seeds the keys this screen sets and leaves any stored value alone.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Settings by section (SettingsSections.IDS). The extra "category" picks one section; without it
 * every section is shown.
 */
public final class SettingsActivity extends MayakActivity {
    /**
     * Request codes for the audio picker. onActivityResult uses them to tell whether the chosen
     * file is the incoming ringtone or the ringback music.
     */
    private static final int RINGTONE = 0x5e1, RINGBACK = 0x5e2;
    /**
     * Parallel arrays: PUSH_NAMES[i] labels PUSH_IDS[i], and the stored push_selected value is one
     * of the ids.
     */
    private static final String[] PUSH_IDS = {"auto", "fcm", "hms", "off"};
    private static final String[] PUSH_NAMES = {"Автоматически", "Google (FCM)", "Huawei (HMS)", "Выключить push · только фоновая связь"};
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout body;
    private String section;
    /**
     * Created on the first siren test, reused for later tests and stopped in onPause.
     */
    private AlarmAudio siren;

    static void open(Activity activity, String section) {
        activity.startActivity(new Intent(activity, SettingsActivity.class).putExtra("category", section));
    }

    /** Writes the default of every setting that is read elsewhere but set only here, once. */
    static void defaults(Context context) {
        SharedPreferences prefs = Api.prefs(context); SharedPreferences.Editor editor = prefs.edit();
        // Flat key/value pairs read two at a time. A key that already exists keeps its value, so a
        // user's choice is never reset. For example, a stored loud=false stays false, while a
        // missing alarm_volume becomes 100.
        Object[] values = {"loud", true, "alarm_volume", 100, "alarm_speaker", true, "push_selected", "auto", "background_delivery", true,
                "background_delivery_forced", false, "profile_notify_messages", true, "profile_notify_calls", true, "sharing", true};
        for (int i = 0; i < values.length; i += 2) {
            String key = (String) values[i]; Object value = values[i + 1]; if (prefs.contains(key)) continue;
            // The runtime type of the value picks the putter, so alarm_volume is stored with
            // putInt and must be read with getInt.
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value); else if (value instanceof Integer) editor.putInt(key, (Integer) value); else editor.putString(key, (String) value);
        }
        // apply() writes asynchronously, but the in-memory preferences are already updated for
        // readers that follow.
        editor.apply();
    }

    private int dp(int value) { return Design.dp(this, value); }

    @Override public void onCreate(Bundle state) {
        Design.prepare(this);
        super.onCreate(state); Design.window(this);
        section = getIntent().getStringExtra("category");
        // A missing or unknown category becomes null, which block() treats as showing all groups.
        if (!Arrays.asList(SettingsSections.IDS).contains(section)) section = null;
        LinearLayout screen = new LinearLayout(this); screen.setOrientation(LinearLayout.VERTICAL); screen.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(12), dp(10), dp(16), dp(8));
        Button back = new Button(this); back.setText("‹"); back.setTextSize(28); back.setAllCaps(false); back.setBackgroundColor(Color.TRANSPARENT); back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(54), dp(52)));
        header.addView(Design.header(this, section == null ? "Настройки" : SettingsSections.label(section), "Маяк Связь · настройки"), new LinearLayout.LayoutParams(0, -2, 1));
        screen.addView(header);
        // body is kept in a field because render() clears and refills it.
        ScrollView scroll = new ScrollView(this); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(12), 0, dp(12), dp(24));
        scroll.addView(body); screen.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        screen.addView(LinkNavigation.create(this, "profile"));
        setContentView(Design.brandFrame(this, screen));
    }

    /**
     * Starts from an empty body on each call, so repeated calls from onResume and the choice
     * handlers never stack duplicate rows.
     */
    private void render() {
        body.removeAllViews();
        LinearLayout g;
        if ((g = block("account", "Аккаунт")) != null) {
            entry(g, "Имя и фото", "Как вас видят собеседники", () -> AppNavigation.open(this, ProfileActivity.class));
            entry(g, "Пароль аккаунта", "Номер телефона и собственный пароль для входа", () -> AccountPassword.show(this, ""));
            entry(g, "Выйти из аккаунта", "Аккаунт, диалоги и ключи сохранятся", () -> AccountLogout.show(this));
        }
        if ((g = block("appearance", "Оформление")) != null) {
            entry(g, "Тема оформления", Design.themeName(this), () -> Design.choose(this));
            entry(g, "Размер текста и кнопок", "Крупные сообщения, меню и удобные кнопки", () -> AppNavigation.open(this, ReadabilityActivity.class));
        }
        if ((g = block("sound", "Мелодии и сигналы")) != null) {
            entry(g, "Мелодия звонка", CallToneCatalog.label(this), this::chooseRingtone);
            entry(g, "Своя мелодия звонка", SoundAsset.exists(this, "incoming") ? "Загружена · выбрать другую" : "MP3 или M4A с телефона", () -> pickSound(RINGTONE));
            toggle(g, "Музыка вместо гудков для тех, кто вам звонит", RingbackMusic.enabled(this), this::ringback);
            entry(g, "Музыка вместо гудков", SoundAsset.exists(this, "ringback") ? "Загружена · выбрать другую" : "MP3 или M4A с телефона", () -> pickSound(RINGBACK));
        }
        // Several groups share the id "sound", as others share "phone" and "maps", so opening one
        // section shows all the groups with that id.
        if ((g = block("sound", "Сообщения и уведомления")) != null) {
            entry(g, "Звук новых сообщений", MessageTone.NAMES[MessageTone.selected(this)], () -> MessageTone.choose(this, this::render));
            flag(g, "Уведомления о сообщениях", "profile_notify_messages", true, null);
            flag(g, "Уведомления о пропущенных звонках", "profile_notify_calls", true, null);
        }
        if ((g = block("sound", "Громкая тревога")) != null) {
            flag(g, "Сирена при тревоге", "loud", true, null);
            flag(g, "Играть через динамик телефона", "alarm_speaker", true, null);
            TextView level = text(g, "");
            // The stored 10–100% maps to progress 0–9. A stored 70 gives 70/10-1 = 6. A value out
            // of range is clamped: a stored 5 gives -1, which becomes 0 and shows as 10%.
            SeekBar volume = new SeekBar(this); volume.setMax(9); volume.setProgress(Math.max(0, Math.min(9, Api.prefs(this).getInt("alarm_volume", 100) / 10 - 1)));
            level.setText("Громкость сирены — " + (volume.getProgress() + 1) * 10 + "%"); volume.setPadding(dp(18), dp(4), dp(18), dp(12));
            volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Saves on every change. Progress 6 stores and shows 70%. The listener is attached
                // after setProgress, so the initial position does not write.
                @Override public void onProgressChanged(SeekBar bar, int value, boolean user) { Api.prefs(SettingsActivity.this).edit().putInt("alarm_volume", (value + 1) * 10).apply(); level.setText("Громкость сирены — " + (value + 1) * 10 + "%"); }
                @Override public void onStartTrackingTouch(SeekBar bar) {}
                @Override public void onStopTrackingTouch(SeekBar bar) {}
            });
            g.addView(volume);
            entry(g, "Проверить сирену", "5 секунд на выбранной громкости", () -> { if (siren == null) siren = new AlarmAudio(this); siren.start(5, true); });
        }
        if ((g = block("phone", "Разрешения")) != null) entry(g, "Проверить телефон по шагам", "Уведомления, микрофон и работа в фоне", () -> PhoneSetupActivity.open(this));
        if ((g = block("phone", "Доставка в фоне")) != null) {
            String error = Api.prefs(this).getString("push_error", "");
            // An unknown stored id gives index -1, which is clamped to 0, so it shows the first
            // label. A stored push_error is appended after " · ".
            entry(g, "Push-уведомления", PUSH_NAMES[Math.max(0, Arrays.asList(PUSH_IDS).indexOf(Api.prefs(this).getString("push_selected", "auto")))] + (error.isEmpty() ? "" : " · " + error), this::choosePush);
            // The callback runs after the new flag is saved, so BackgroundDelivery.reconcile sees
            // the new value.
            flag(g, "Постоянная фоновая связь", "background_delivery_forced", false, () -> BackgroundDelivery.reconcile(this));
            entry(g, "Значок фоновой связи", "Показать или скрыть его в строке состояния", () -> BackgroundNotifications.openVisibility(this));
            text(g, "Без надёжного push Маяк держит фоновую связь сам и показывает значок в строке состояния.");
        }
        if ((g = block("privacy", "Защита приложения")) != null) {
            boolean configured = AppLockManager.configured(this);
            entry(g, configured ? "Сменить PIN" : "Задать PIN", "Код " + AppLockManager.pinRange() + ", только для этого телефона", () -> AppLockActivity.changePin(this));
            if (configured) {
                entry(g, "Когда запрашивать код", AppLockPolicy.LABELS[AppLockManager.lockChoice(this)], this::chooseLock);
                toggle(g, "Разблокировка отпечатком", AppLockManager.biometricEnabled(this), on -> AppLockManager.setBiometricEnabled(this, on));
                entry(g, "Заблокировать сейчас", "Потребуется PIN", () -> AppLockActivity.lockManually(this));
            }
            entry(g, "Аварийная очистка", AppLockManager.emergencyConfigured(this) ? "Включена" : "Выключена", () -> EmergencySettings.show(this, this::render));
        }
        if ((g = block("maps", "Геопозиция")) != null) entry(g, "Кому видна моя геопозиция", "Доступ контактам на выбранное время", () -> startActivity(new Intent(this, LocationSharingActivity.class)));
        if ((g = block("maps", "Офлайн-карты")) != null) g.addView(new RegionMapSettings(this));
        if ((g = block("diagnostics", "Диагностика")) != null) TestDiagnosticSettings.add(this, g);
    }

    /** Adds a titled group when the section is shown, else returns null. */
    private LinearLayout block(String id, String title) {
        // The heading and the empty group are added to body here, before the caller fills the
        // group with rows, so groups appear in the order render() asks for them.
        if (section != null && !section.equals(id)) return null;
        TextView heading = Design.text(this, title, 13, true); heading.setTextColor(Design.MUTED); heading.setPadding(dp(4), dp(16), 0, dp(6)); body.addView(heading);
        LinearLayout group = new LinearLayout(this); group.setOrientation(LinearLayout.VERTICAL); group.setPadding(dp(4), dp(4), dp(4), dp(4));
        group.setBackground(Design.surface(this, Design.SURFACE, 16)); body.addView(group, new LinearLayout.LayoutParams(-1, -2));
        return group;
    }

    private void entry(LinearLayout group, String label, String detail, Runnable action) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); row.setMinimumHeight(dp(UiScale.touchDp(this, 56))); row.setPadding(dp(10), dp(9), dp(10), dp(9));
        // A ripple with no content or mask gives touch feedback over the row without changing its
        // background.
        row.setBackground(new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x2443E682), null, null));
        row.addView(Design.text(this, label, 15, true)); TextView sub = Design.text(this, detail, 12, false); sub.setTextColor(Design.MUTED); sub.setPadding(0, dp(4), 0, 0); row.addView(sub);
        row.setOnClickListener(v -> action.run()); group.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    private TextView text(LinearLayout group, String value) {
        TextView view = Design.text(this, value, 13, false); view.setTextColor(Design.MUTED); view.setPadding(dp(10), dp(6), dp(10), dp(6)); group.addView(view); return view;
    }

    private void toggle(LinearLayout group, String label, boolean on, Consumer<Boolean> change) {
        Switch view = new Switch(this); view.setText(label); view.setTextColor(Design.INK); view.setTextSize(15); view.setMinHeight(dp(UiScale.touchDp(this, 52)));
        // setChecked runs before the listener is attached, so building the switch from stored
        // state does not fire change.
        view.setPadding(dp(10), 0, dp(10), 0); view.setChecked(on); view.setOnCheckedChangeListener((v, checked) -> change.accept(checked)); group.addView(view);
    }

    private void flag(LinearLayout group, String label, String key, boolean fallback, Runnable after) {
        // The preference is written before after runs, so the callback reads the new value.
        toggle(group, label, Api.prefs(this).getBoolean(key, fallback), on -> { Api.prefs(this).edit().putBoolean(key, on).apply(); if (after != null) after.run(); });
    }

    private void chooseRingtone() {
        // A one-element array, because the dialog lambdas can only capture effectively final
        // variables. It tracks the highlighted row until Save is pressed.
        int[] choice = {CallToneCatalog.indexOf(CallToneCatalog.current(this))};
        // "custom" is previewed only when an incoming file has already been imported.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Мелодия звонка")
                .setSingleChoiceItems(CallToneCatalog.NAMES, choice[0], (d, i) -> { choice[0] = i; if (!"custom".equals(CallToneCatalog.IDS[i]) || SoundAsset.exists(this, "incoming")) CallRinger.preview(this, CallToneCatalog.IDS[i]); })
                .setPositiveButton("Сохранить", (d, i) -> {
                    // "Своя мелодия" needs a file first; the import then selects it.
                    if ("custom".equals(CallToneCatalog.IDS[choice[0]]) && !SoundAsset.exists(this, "incoming")) { pickSound(RINGTONE); return; }
                    // render() redraws the ringtone row with the saved label.
                    CallToneCatalog.save(this, CallToneCatalog.IDS[choice[0]]); render(); })
                .setNegativeButton("Отмена", null).create();
        // Every way of closing the dialog, whether Save, Cancel or back, stops the preview.
        dialog.setOnDismissListener(d -> CallRinger.stopPreview()); dialog.show();
    }

    private void ringback(boolean on) {
        // Switching on without a file opens the picker instead. render() then redraws the switch
        // from the stored state, because nothing has been published yet.
        if (on && !SoundAsset.exists(this, "ringback")) { pickSound(RINGBACK); render(); return; }
        Context app = getApplicationContext();
        // Publishing runs on the worker thread, and the outcome is reported through main.post.
        io.execute(() -> { String failure = null; try { RingbackMusic.publish(app, on); } catch (Exception e) { failure = e.getMessage(); }
            // shown is an effectively final copy of failure, so the posted lambda can capture it.
            String shown = failure; main.post(() -> { if (isDestroyed()) return; if (shown != null) Toast.makeText(this, "Не удалось сохранить: " + shown, Toast.LENGTH_LONG).show(); render(); }); });
    }

    private void pickSound(int request) {
        // The request code comes back to onActivityResult and decides the asset name, "incoming"
        // or "ringback".
        try { startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE), request); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, "Нет приложения для выбора файла", Toast.LENGTH_LONG).show(); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, cancelled picks and results that carry no URI.
        if ((request != RINGTONE && request != RINGBACK) || result != RESULT_OK || data == null || data.getData() == null) return;
        Context app = getApplicationContext(); Uri uri = data.getData();
        io.execute(() -> { String failure = null; try {
            SoundAsset.importFrom(app, uri, request == RINGTONE ? "incoming" : "ringback");
            // A new file means it is wanted: the ringtone is selected, the ringback published.
            if (request == RINGTONE) CallToneCatalog.save(app, "custom"); else RingbackMusic.publish(app, true);
        } catch (Exception e) { failure = e.getMessage(); }
            String shown = failure; main.post(() -> { if (isDestroyed()) return; Toast.makeText(this, shown == null ? "Мелодия сохранена" : "Не удалось сохранить: " + shown, Toast.LENGTH_LONG).show(); render(); }); });
    }

    private void choosePush() {
        new AlertDialog.Builder(this).setTitle("Push-уведомления").setSingleChoiceItems(PUSH_NAMES, Math.max(0, Arrays.asList(PUSH_IDS).indexOf(Api.prefs(this).getString("push_selected", "auto"))), (d, i) -> {
            // forceSync is called after the new id is stored, so it reads the new choice.
            Api.prefs(this).edit().putString("push_selected", PUSH_IDS[i]).apply(); PushBootstrap.forceSync(this); d.dismiss(); render();
        }).setNegativeButton("Отмена", null).show();
    }

    private void chooseLock() {
        // Index 0 means no protection. Protection is switched only when moving between 0 and a
        // non-zero choice. Going from 2 to 3 only stores the new choice, while going from 0 to 2
        // also turns protection on.
        new AlertDialog.Builder(this).setTitle("Когда запрашивать код").setSingleChoiceItems(AppLockPolicy.LABELS, AppLockManager.lockChoice(this), (d, i) -> {
            // Switching protection on locks at once; another delay only changes the timing.
            try { boolean was = AppLockManager.protectionEnabled(this); AppLockManager.setLockChoice(this, i); if (was != (i != 0)) AppLockManager.setProtectionEnabled(this, i != 0); }
            catch (RuntimeException e) { Toast.makeText(this, "Не удалось сохранить режим. Повторите.", Toast.LENGTH_LONG).show(); }
            // The dialog closes and the screen redraws even after a failed save, so the row shows
            // whatever choice was stored.
            d.dismiss(); render();
        }).setNegativeButton("Отмена", null).show();
    }

    /**
     * Rendering happens here and not in onCreate, so rows reflect changes made in screens opened
     * from this one once the user returns.
     */
    @Override protected void onResume() { super.onResume(); render(); }

    /**
     * Stops the siren test, the ringtone preview and the message tone so none of them keeps
     * playing after the screen leaves the foreground.
     */
    @Override protected void onPause() { if (siren != null) siren.stop(); CallRinger.stopPreview(); MessageTone.stop(); super.onPause(); }

    /**
     * shutdownNow interrupts a running import or publish. Posted results check isDestroyed before
     * touching the UI.
     */
    @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
