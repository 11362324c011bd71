/*
 * Builds a per-phone readiness checklist and remembers what the user has already seen or tried.
 * inspect reads Android state for notifications, microphone, notification channels, full-screen
 * display, battery, overlay, do-not-disturb and background delivery. state turns each reading and
 * a stored marker into a PhoneReadinessPolicy.State, and add wraps it in a PhoneReadiness.Check
 * with explanatory text. Markers and setup flags live in shared preferences under keys scoped to
 * the SDK level and build fingerprint. summary, fingerprint, recordSetup and returned each rerun
 * inspect. fix routes a check id to a permission request, a dialog or a settings screen, and
 * records phone_settings_pending first so returned can mark that check when the user comes back.
 */
package ru.selvilor.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class LinkPhoneReadiness {

    /**
     * A reading that may throw; state treats any exception as "reading not known" instead of
     * letting it propagate.
     */
    interface Read { boolean get() throws Exception; }

    private LinkPhoneReadiness() {}

    /**
     * Every marker, attention flag and deferral baseline goes through this key, so after an OS
     * update or on a different build the fingerprint changes and old entries simply stop matching.
     * For example, id "microphone" on SDK 34 gives "phone_readiness_v2:34:" + fingerprint +
     * ":microphone".
     */
    private static String key(String id) {
        return "phone_readiness_v2:" + Build.VERSION.SDK_INT + ":" +
                Build.FINGERPRINT + ":" + id;
    }

    /**
     * Combines a live reading with the stored marker for id. declared is TRUE or FALSE when the
     * manifest lookup worked and null when it failed; null is passed on as "declared" but can
     * demote a negative reading to unknown.
     */
    private static PhoneReadinessPolicy.State state(Context context, String id,
            Boolean declared, Read read) {
        boolean value = false;
        boolean known = false;
        // A throwing reading leaves value false and known false, so a missing notification service
        // yields an unconfirmed check rather than a crash.
        try { value = read.get(); known = true; } catch (Exception ignored) {}
        // Если объявление разрешения неизвестно, отказ не считается достоверным.
        if (declared == null && !value) known = false;
        // An empty or unrecognised marker makes all three marker flags false; only the three exact
        // strings written by open, reportUnavailable and returned count.
        String marker = Api.prefs(context).getString(key(id), "");
        return PhoneReadinessPolicy.permission(value, known,
                !Boolean.FALSE.equals(declared),
                "no_switch".equals(marker), "screen_missing".equals(marker),
                "returned".equals(marker));
    }

    /**
     * Runtime grant check for this app only.
     */
    private static boolean permission(Context context, String name) {
        return context.checkSelfPermission(name) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns TRUE or FALSE by whether the manifest requests name. A null requestedPermissions
     * array, when no permissions are requested, gives FALSE, and any lookup exception gives null.
     */
    private static Boolean declared(Context context, String name) {
        try {
            String[] requested = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_PERMISSIONS).requestedPermissions;
            return requested != null && Arrays.asList(requested).contains(name);
        } catch (Exception error) {
            return null; // Объявление неизвестно.
        }
    }

    /**
     * Throws instead of returning null. Inside Read lambdas, state catches this and the check
     * becomes unknown; in the do-not-disturb check the RuntimeException catch keeps it UNKNOWN.
     */
    private static NotificationManager manager(Context context) {
        NotificationManager value =
                context.getSystemService(NotificationManager.class);
        if (value == null) throw new IllegalStateException(
                "Служба уведомлений недоступна");
        return value;
    }

    /**
     * Only UNAVAILABLE and UNKNOWN get an explanatory prefix; any other state returns help
     * unchanged. For UNAVAILABLE the prefix depends on the marker: no_switch, then screen_missing,
     * otherwise the generic "not requested in this build" text. The "returned" marker changes no
     * text.
     */
    private static String explanation(Context context, String id,
            PhoneReadinessPolicy.State state, String help) {
        String marker = Api.prefs(context).getString(key(id), "");
        StringBuilder text;
        if (state == PhoneReadinessPolicy.State.UNAVAILABLE) {
            text = "no_switch".equals(marker)
                    ? new StringBuilder("Вы отметили, что нужного переключателя нет. " +
                            "Приложение не может достоверно определить причину " +
                            "ограничения Android. ")
                    : "screen_missing".equals(marker)
                    ? new StringBuilder("Android не открыл нужный системный экран. " +
                            "Это не доказывает, что разрешение невозможно выдать " +
                            "другим способом. ")
                    : new StringBuilder("В этой сборке доступ не запрашивается. ");
        } else if (state == PhoneReadinessPolicy.State.UNKNOWN) {
            text = new StringBuilder("Не удалось подтвердить состояние " +
                    "автоматически. Отсутствие подтверждения не доказывает " +
                    "неисправность. ");
        } else {
            return help;
        }
        return text.append(help).toString();
    }

    /**
     * Reads the marker again through explanation, so the text and the state reflect the same
     * stored marker.
     */
    private static void add(List<PhoneReadiness.Check> checks, Context context,
            String id, String title, String help, PhoneReadinessPolicy.State state,
            boolean blocking) {
        checks.add(new PhoneReadiness.Check(id, title,
                explanation(context, id, state, help), state, blocking));
    }

    /**
     * Check order here is the order used by summary, fingerprint and recordSetup, so fingerprint
     * strings depend on it.
     */
    static List<PhoneReadiness.Check> inspect(Context context) {
        // Runs before any channel is read below; a RuntimeException from it is swallowed so the
        // checklist is still built.
        try { WatchService.channels(context); } catch (RuntimeException ignored) {}
        List<PhoneReadiness.Check> checks = new ArrayList<>();
        // Below API 33 there is no runtime notification permission, so the declaration is taken as
        // TRUE and only areNotificationsEnabled matters. On 33 and later both the app-level switch
        // and the runtime grant must hold.
        PhoneReadinessPolicy.State notification = state(context, "notifications",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        ? Boolean.TRUE : declared(context,
                                Manifest.permission.POST_NOTIFICATIONS),
                () -> manager(context).areNotificationsEnabled() &&
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                                permission(context,
                                        Manifest.permission.POST_NOTIFICATIONS)));
        add(checks, context, "notifications", "Уведомления",
                "Без разрешённых уведомлений Android может не показать входящий " +
                "вне приложения. Разрешите уведомления Маяк Связь в настройках " +
                "телефона.", notification, true);
        // If the manifest lookup fails, declared is null, and a denied microphone becomes unknown
        // rather than a confirmed refusal.
        add(checks, context, "microphone", "Микрофон",
                "Нужен для передачи вашего голоса. Отказ не должен мешать открывать " +
                "приложение; говорить без доступа к микрофону не получится.",
                state(context, "microphone",
                        declared(context, Manifest.permission.RECORD_AUDIO),
                        () -> permission(context, Manifest.permission.RECORD_AUDIO)),
                true);
        // Пока уведомления не разрешены, пункт канала звонков повторяет их состояние.
        PhoneReadinessPolicy.State callChannel = notification;
        if (notification == PhoneReadinessPolicy.State.GRANTED) {
            // No permission is involved, so the declaration is fixed to TRUE. A missing call_v4
            // channel or importance below IMPORTANCE_HIGH reads false.
            callChannel = state(context, "calls", Boolean.TRUE, () -> {
                NotificationChannel channel = manager(context)
                        .getNotificationChannel("call_v4");
                return channel != null && channel.getImportance() >=
                        NotificationManager.IMPORTANCE_HIGH;
            });
        }
        add(checks, context, "calls", "Уведомление входящего звонка",
                "Нужен включённый канал «Входящие звонки» с высокой важностью. " +
                "Он содержит «Ответить» и «Отклонить» без доступа поверх приложений. " +
                "Баннер, звук и показ при блокировке также зависят от настроек " +
                "Android и режима «Не беспокоить».", callChannel, true);
        // The full-screen item is always listed but blocks only on API 34 and later. For example,
        // on API 33 it can still show as needing setup without counting as required. Below Q the
        // declaration counts as TRUE.
        add(checks, context, "fullscreen", "Показать входящий при заблокированном экране",
                "На Android 14 и новее откройте специальный доступ «Полноэкранные " +
                "уведомления» и разрешите его для Маяк Связь. Это не «Поверх других " +
                "приложений». Без доступа звонок может только прозвучать или появиться " +
                "обычным уведомлением. Затем попросите собеседника позвонить на " +
                "заблокированный экран.", state(context, "fullscreen",
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                                ? Boolean.TRUE : declared(context,
                                        Manifest.permission.USE_FULL_SCREEN_INTENT),
                        () -> fullScreenPermission(context)),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
        // The messages item appears only while profile_notify_messages is true, which is the
        // default when unset.
        if (Api.prefs(context).getBoolean("profile_notify_messages", true)) {
            add(checks, context, "messages", "Уведомления сообщений",
                    "Проверьте включение канала сообщений. Звук и всплывание " +
                    "настраиваются отдельно и не включаются приложением принудительно.",
                    notification == PhoneReadinessPolicy.State.GRANTED ? state(
                            context, "messages", Boolean.TRUE,
                            () -> {
                                // Any enabled importance passes here (above IMPORTANCE_NONE),
                                // unlike the call channel, which needs high importance. When
                                // notifications are not GRANTED, the item repeats their state
                                // instead.
                                NotificationChannel channel = manager(context)
                                        .getNotificationChannel(MessageTone.channel(context));
                                return channel != null && channel.getImportance() >
                                        NotificationManager.IMPORTANCE_NONE;
                            }) : notification, true);
        }

        // push and running feed both the delivery state and the wording of its help text below.
        boolean push = BackgroundDelivery.pushReady(context);
        boolean running = WatchService.running();
        long now = System.currentTimeMillis();
        long synced;
        // Время синхронизации учитывается только для текущего профиля.
        if (!ProfileScope.cacheKey(context, Api.prefs(context)
                .getString("user_id", "")).equals(
                        Api.prefs(context).getString("call_sync_scope", ""))) {
            // A zero sync time is never fresh, so another profile's sync cannot confirm delivery
            // for this one.
            synced = 0;
        } else {
            synced = Api.prefs(context).getLong("call_sync_at", 0);
        }
        // The mapping of push, service and sync age to a state is decided by
        // PhoneReadinessPolicy.delivery.
        PhoneReadinessPolicy.State delivery =
                PhoneReadinessPolicy.delivery(push, running, synced, now);
        // The help text prefers the push wording over the service wording. With only the service
        // running, freshness uses a 120 000 ms window; for example, a sync 90 seconds ago gives
        // the "recently received" sentence, and one three minutes ago gives the "not yet
        // confirmed" one.
        add(checks, context, "delivery", "Доставка в фоне",
                (push ? "На этом телефоне недавно получен push от выбранного " +
                        "провайдера. Это подтверждает путь доставки, но не звук " +
                        "и показ звонка."
                        : running ? "Резервная служба запущена на этом телефоне. " +
                        (PhoneReadinessPolicy.fresh(synced, now, 120_000) ?
                                "Недавно получено состояние вызовов с сервера." :
                                "Свежая синхронизация вызовов пока не подтверждена; " +
                                "проверьте сеть и выполните звонок.")
                        : "Ни push, ни резервная служба не подтверждены. После закрытия " +
                        "приложения вызовы могут не приходить. Откройте Маяк, разрешите " +
                        "автозапуск и работу без ограничений батареи, включите " +
                        "резервную фоновую службу. Проверяйте настоящий звонок при " +
                        "закрытом приложении.") +
                        " Google-сервисы нужны только для FCM; HMS и резервная " +
                        "служба используют другие способы.", delivery, true);
        // The literal true is boxed to Boolean.TRUE, so the declaration never demotes this
        // reading. The item is never blocking.
        add(checks, context, "battery", "Энергосбережение Android",
                "Исключение энергосбережения — отдельная настройка Android, не то же " +
                "самое, что переключатель фоновой работы оболочки. Оно может помочь " +
                "резервной службе. Его отсутствие само по себе не доказывает, что " +
                "звонки не работают.", state(context, "battery", true,
                        () -> DevicePower.batteryFree(context)), false);
        // Non-blocking. The reading is canDrawOverlays and the declaration comes from the
        // manifest.
        add(checks, context, "overlay", "Окна поверх других приложений (необязательно)",
                "Это отдельное разрешение на плавающие окна, а не полноэкранный показ " +
                "звонка. «Маяк Связь» для входящего звонка его НЕ использует. Если вы " +
                "хотите найти этот переключатель Android, откройте специальный доступ " +
                "по кнопке. Не включайте его ради исправления звонка.",
                state(context, "overlay",
                        declared(context, Manifest.permission.SYSTEM_ALERT_WINDOW),
                        () -> Settings.canDrawOverlays(context)), false);
        // Vendor autostart cannot be read, so the state is always UNKNOWN. It blocks only when no
        // push is confirmed and the device is detected as one of the two shells.
        checks.add(new PhoneReadiness.Check("vendor",
                "Автозапуск Xiaomi и других оболочек", vendorHelp(),
                PhoneReadinessPolicy.State.UNKNOWN, !push &&
                        (DevicePower.miui() || DevicePower.vivo())));
        // Подтверждённым считается только режим без ограничений.
        PhoneReadinessPolicy.State silent = PhoneReadinessPolicy.State.UNKNOWN;
        // Any other interruption filter, or an exception from the service, leaves UNKNOWN; this
        // item never reports ACTION.
        try {
            if (manager(context).getCurrentInterruptionFilter() ==
                    NotificationManager.INTERRUPTION_FILTER_ALL) {
                silent = PhoneReadinessPolicy.State.GRANTED;
            }
        } catch (RuntimeException ignored) {}
        checks.add(new PhoneReadiness.Check("dnd", "Режим «Не беспокоить»",
                "Режим «Не беспокоить» и его исключения могут ограничивать звук и " +
                "баннер. Приложение не отключает его и не меняет ваши исключения. " +
                "Разрешённое уведомление не гарантирует звуковой сигнал.", silent,
                false));
        // Listed only if the last call-notification error is within 7 days (604 800 000 ms,
        // computed as a long). A stored 0 is never fresh, so a phone with no recorded error skips
        // the item.
        if (PhoneReadinessPolicy.fresh(Api.prefs(context).getLong(
                "call_notification_error_at", 0),
                now, 7L * 24 * 60 * 60 * 1000)) {
            // Its state is UNKNOWN yet it is blocking. recordSetup treats it as ACTION when
            // deciding on attention.
            checks.add(new PhoneReadiness.Check("call_error",
                    "Последняя ошибка показа звонка",
                    "Android отклонил уведомление входящего. Проверьте разрешения и " +
                    "канал звонков; затем повторите настоящий звонок. Наличие " +
                    "доставки push отдельно не устраняет ошибку показа.",
                    PhoneReadinessPolicy.State.UNKNOWN, true));
        }
        return checks;
    }

    /**
     * Below Q it returns true outright. From Q up to API 33 it is a plain permission check. From
     * API 34 it asks NotificationManager, whose failures propagate to the caller.
     */
    private static boolean fullScreenPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            return permission(context, Manifest.permission.USE_FULL_SCREEN_INTENT);
        return manager(context).canUseFullScreenIntent();
    }

    /**
     * A non-throwing wrapper for callers outside the checklist: any RuntimeException, including an
     * absent notification service, gives false.
     */
    static boolean fullScreenAllowed(Context context) {
        try { return fullScreenPermission(context); }
        catch (RuntimeException error) { return false; }
    }

    /**
     * Shared by the vendor checklist item and the vendor dialog in fix, so both show the same
     * wording.
     */
    static String vendorHelp() {
        return "Xiaomi/Redmi/Poco (MIUI): разрешите Автозапуск, выберите " +
                "Батарея → Без ограничений и закрепите Маяк Связь в списке " +
                "недавних приложений, если оболочка предлагает замок. Не нажимайте " +
                "«Принудительно остановить». Закрытие карточки в недавних может " +
                "завершить фон. Для Honor/Huawei/Vivo тоже проверьте автозапуск и " +
                "фоновые ограничения. Эти переключатели нельзя достоверно прочитать " +
                "из Android API. При отсутствии работающего push на устройстве нужна " +
                "фоновая служба.";
    }

    /**
     * Each line uses check.ready first; only unready checks are worded by state, and anything
     * other than UNAVAILABLE or UNKNOWN reads as "needs setup".
     */
    static String summary(Context context) {
        StringBuilder text = new StringBuilder("Состояние только этого телефона.\n" +
                "Поверх других приложений: не требуется для звонка.");
        for (PhoneReadiness.Check check : inspect(context)) {
            text.append('\n').append(check.title).append(": ").append(check.ready
                    ? "подтверждено" : check.state == PhoneReadinessPolicy.State.UNAVAILABLE
                    ? "экран/переключатель недоступен"
                    : check.state == PhoneReadinessPolicy.State.UNKNOWN
                    ? "не подтверждено автоматически" : "нужна настройка");
        }
        // Service status is read live, while the event connection line comes from the stored
        // realtime flag, which defaults to false.
        text.append("\nРезервная служба сейчас: ").append(WatchService.running()
                ? "запущена" : "не запущена").append("\nСоединение событий: ")
                .append(Api.prefs(context).getBoolean("realtime", false)
                        ? "открыто по последним локальным данным" : "не подтверждено")
                .append("\nПосле принудительной остановки откройте приложение вручную. " +
                        "Показ и звук проверяются настоящим звонком.");
        return text.toString();
    }

    // Набор нерешённых обязательных пунктов с их состоянием.
    static String fingerprint(Context context) {
        // Order follows inspect. For example, with the microphone denied and delivery unconfirmed,
        // the result could be "microphone:ACTION;delivery:UNKNOWN;". All required checks ready
        // gives an empty string.
        StringBuilder value = new StringBuilder();
        for (PhoneReadiness.Check check : inspect(context)) {
            if (check.required && !check.ready)
                value.append(check.id).append(':').append(check.state.name()).append(';');
        }
        return value.toString();
    }

    /**
     * Saves the current unresolved set as the baseline recordSetup compares against. A non-zero
     * deferred_at also makes the setup count as visited later.
     */
    static void defer(Context context) {
        Api.prefs(context).edit()
                .putString(key("deferred"), fingerprint(context))
                .putLong(key("deferred_at"), System.currentTimeMillis()).apply();
    }

    /**
     * Records the current state and returns whether the setup screen should be prompted.
     */
    static boolean prompt(Context context) { return recordSetup(context, true); }

    /**
     * Records the same flags as prompt but never asks for a prompt.
     */
    static void shown(Context context) { recordSetup(context, false); }

    /**
     * Works out whether the user has visited setup before, whether any required item is
     * unresolved, and whether some automatic issue is newly seen. It then persists per-item
     * attention flags so each issue counts as new only once.
     */
    private static boolean recordSetup(Context context, boolean consumeAttention) {
        SharedPreferences preferences = Api.prefs(context);
        boolean visited = preferences.getBoolean(key("setup_seen"), false)
                || preferences.getLong("phone_checked_at", 0) > 0
                || preferences.getLong(key("deferred_at"), 0) > 0;
        SharedPreferences.Editor editor = preferences.edit();
        // Set true at the end of every run, so the deferral baseline can suppress items only on
        // the first run under the current key scope.
        boolean legacyBaseline = preferences.getBoolean(
                key("prompt_migrated"), false);
        String baseline = preferences.getString(key("deferred"), "");
        // Delivery is treated as managed when background delivery is forced, or enabled (true if
        // never set), or push is configured and not switched to "off".
        boolean deliveryManaged =
                preferences.getBoolean("background_delivery_forced", false)
                || preferences.getBoolean("background_delivery", true)
                || (preferences.getBoolean("push_configured", false)
                && !"off".equals(preferences.getString("push_selected", "auto")));
        // With no call error in the last week the call_error flag is dropped, so a later error is
        // treated as new again.
        if (!PhoneReadinessPolicy.fresh(preferences.getLong("call_notification_error_at", 0),
                System.currentTimeMillis(), 7L * 24 * 60 * 60 * 1000))
            editor.remove(key("attention:call_error"));
        boolean blockingVisible = false;
        boolean attentionVisible = false;
        // Each check runs this loop once per call, so one inspect result drives both the blocking
        // and the attention decisions.
        for (PhoneReadiness.Check check : inspect(context)) {
            String attentionKey = key("attention:" + check.id);
            if (check.required && !check.ready) blockingVisible = true;
            // Ready checks, and delivery while the service runs, clear their flag, so a later
            // regression is treated as new again.
            if (check.ready || (check.id.equals("delivery") &&
                    WatchService.running())) {
                editor.remove(attentionKey);
                continue;
            }
            // call_error carries UNKNOWN as its display state but is judged as ACTION here.
            PhoneReadinessPolicy.State automatic =
                    check.id.equals("call_error") ?
                    PhoneReadinessPolicy.State.ACTION : check.state;
            boolean deliveryResolved = check.id.equals("delivery") &&
                    deliveryManaged;
            if (!PhoneReadinessPolicy.automaticIssue(automatic, check.required,
                    deliveryResolved)) continue;
            // До миграции уже отложенные пункты с ACTION не считаются новыми.
            if (!preferences.getBoolean(attentionKey, false)) {
                // The substring test looks for the exact "id:ACTION;" entry from fingerprint. For
                // example, with baseline "microphone:ACTION;" on the first run, a microphone issue
                // is not new, but a calls issue is.
                if (legacyBaseline || !baseline.contains(
                        check.id + ":" + PhoneReadinessPolicy.State.ACTION.name() + ";")) {
                    attentionVisible = true;
                }
            }
            // Set even when the issue was not new, so the next run sees it as already flagged.
            editor.putBoolean(attentionKey, true);
        }
        // commit writes synchronously, so every flag is stored before the result is returned.
        editor.putBoolean(key("setup_seen"), true)
                .putBoolean(key("prompt_migrated"), true).commit();
        return consumeAttention && PhoneReadinessPolicy.shouldPrompt(
                visited, blockingVisible, attentionVisible);
    }

    /**
     * Records the user's report that the switch is missing; explanation then shows the no_switch
     * wording under UNAVAILABLE.
     */
    static void reportUnavailable(Context context, String id) {
        Api.prefs(context).edit().putString(key(id), "no_switch").apply();
    }

    /**
     * Removes any marker for id, returning the item to a plain reading.
     */
    static void reset(Context context, String id) {
        Api.prefs(context).edit().remove(key(id)).apply();
    }

    /**
     * Handles the user coming back from a settings screen opened through open or fix.
     */
    static void returned(Context context) {
        String id = Api.prefs(context).getString("phone_settings_pending", "");
        if (id.isEmpty()) return;
        // The pending id is cleared before inspection, so each settings visit is processed once
        // even if inspection throws.
        Api.prefs(context).edit().remove("phone_settings_pending").apply();
        // Marks "returned" only when that check is still not ready and not UNAVAILABLE. A ready
        // check, or an id that no longer appears in the checklist, leaves the marker unchanged.
        for (PhoneReadiness.Check check : inspect(context)) {
            if (check.id.equals(id) && !check.ready &&
                    check.state != PhoneReadinessPolicy.State.UNAVAILABLE) {
                Api.prefs(context).edit().putString(key(id), "returned").apply();
                break;
            }
        }
    }

    /**
     * Pending is stored before startActivity so returned can act after the user comes back.
     */
    private static void open(Activity activity, String id, Intent intent) {
        Api.prefs(activity).edit().putString("phone_settings_pending", id).apply();
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException error) {
            Api.prefs(activity).edit().remove("phone_settings_pending")
                    .putString(key(id), "screen_missing").apply();
            unavailableDialog(activity);
        } catch (RuntimeException error) {
            // Иная ошибка не доказывает отсутствия экрана.
            Api.prefs(activity).edit().remove("phone_settings_pending")
                    .putString(key(id), "returned").apply();
            unavailableDialog(activity);
        }
    }

    /**
     * Dismissing the dialog refreshes the screen when it is a PhoneSetupActivity; other activities
     * just close it.
     */
    private static void unavailableDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Не удалось открыть настройку")
                .setMessage("Причину ограничения Android приложение определить не " +
                        "может. Можно продолжить работу и проверить разрешения вручную " +
                        "в настройках телефона. Если уведомления запрещены, входящий " +
                        "вне приложения может не отображаться.")
                .setPositiveButton("Понятно", (d, c) -> {
                    if (activity instanceof PhoneSetupActivity)
                        ((PhoneSetupActivity) activity).refresh();
                }).show();
    }

    /**
     * Opens the app details screen, recording it under the notifications id.
     */
    static void appSettings(Activity activity) {
        open(activity, "notifications", new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * Branches in order: overlay and vendor show dialogs first, delivery goes to in-app settings,
     * then one-time runtime requests for the microphone and, on API 33 and later, notifications,
     * then a settings intent for the id.
     */
    static void fix(Activity activity, String id) {
        if ("overlay".equals(id)) {
            new AlertDialog.Builder(activity)
                    .setTitle("Поверх других приложений")
                    .setMessage("Этот доступ для плавающих окон. Маяк Связь не " +
                            "использует его для входящего звонка. Чтобы звонок " +
                            "показывался поверх экрана блокировки, прежде всего " +
                            "настройте «Полноэкранные уведомления». Открыть настройку " +
                            "плавающих окон отдельно?")
                    .setPositiveButton("Открыть специальный доступ",
                            (d, c) -> open(activity, id, new Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + activity.getPackageName()))))
                    .setNegativeButton("Не нужно", null).show();
            return;
        }
        if ("delivery".equals(id)) {
            SettingsActivity.open(activity, "phone");
            return;
        }
        if ("vendor".equals(id)) {
            new AlertDialog.Builder(activity)
                    .setTitle("Разрешить работу в фоне")
                    .setMessage(vendorHelp())
                    .setPositiveButton("Автозапуск",
                            (d, c) -> DevicePower.openVendorAutostart(activity))
                    .setNeutralButton("Разрешения приложения",
                            (d, c) -> { if (DevicePower.miui()) DevicePower
                                    .openMiuiPermissions(activity); else appSettings(activity); })
                    .setNegativeButton("Закрыть", null).show();
            return;
        }
        // Системный запрос показывается только один раз, дальше открываются настройки.
        if ("microphone".equals(id) && !permission(activity,
                Manifest.permission.RECORD_AUDIO) && !Api.prefs(activity).getBoolean(
                        "phone_mic_requested", false)) {
            // Both the requested flag and the pending id are stored before the system prompt, so
            // returned can evaluate the microphone afterwards and later taps go to settings.
            Api.prefs(activity).edit().putBoolean("phone_mic_requested", true)
                    .putString("phone_settings_pending", id).apply();
            activity.requestPermissions(new String[]{
                    Manifest.permission.RECORD_AUDIO}, 903);
            return;
        }
        if ("notifications".equals(id) && Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.TIRAMISU && !permission(activity,
                        Manifest.permission.POST_NOTIFICATIONS) &&
                !Api.prefs(activity).getBoolean("phone_notify_requested", false)) {
            // Same one-time pattern as the microphone, limited to API 33 and later where the
            // runtime permission exists.
            Api.prefs(activity).edit().putBoolean("phone_notify_requested", true)
                    .putString("phone_settings_pending", id).apply();
            activity.requestPermissions(new String[]{
                    Manifest.permission.POST_NOTIFICATIONS}, 902);
            return;
        }
        Intent intent;
        switch (id) {
            case "calls":
                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "call_v4");
                break;
            case "fullscreen":
                // Below API 34 there is no dedicated full-screen access screen, so app details are
                // opened instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    appSettings(activity);
                    return;
                }
                intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + activity.getPackageName()));
                break;
            case "dnd":
                intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
                break;
            case "messages":
                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, MessageTone.channel(activity));
                break;
            // The call-error item sends the user to the same call_v4 channel screen as the calls
            // item.
            case "call_error":
                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "call_v4");
                break;
            case "notifications":
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                break;
            case "battery":
                intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                break;
            // Reached by the microphone after its one-time request or when already granted, and by
            // any other unlisted id.
            default:
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
                break;
        }
        open(activity, id, intent);
    }
}
