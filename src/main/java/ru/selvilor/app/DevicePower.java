/*
 * Detects the device vendor from Build.MANUFACTURER and Build.BRAND, reads the power, memory and
 * overlay state the platform exposes, and opens the matching settings screens. Each launcher tries
 * explicit vendor components first, checks them with resolveActivity, and falls back to a standard
 * Settings action when none resolves. vendorLabel, vendorHelp and overlayExplanation pick
 * user-facing text from the same vendor and state checks. Every member is static and no state is
 * kept.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Locale;

/** Проверки энергосбережения и переходы к системным и вендорским настройкам.
 * Приложение может открыть системный экран и прочитать то, что Android предоставляет открыто;
 * скрытое состояние автозапуска производителей не читается надёжно и не имитируется. */
public final class DevicePower {
    private DevicePower() {}

    /**
     * Returns true only when PowerManager is available and reports this package as exempt from
     * battery optimizations. A null service yields false instead of an exception.
     */
    public static boolean batteryFree(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    public static boolean miui() {
        String m = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String b = Build.BRAND.toLowerCase(Locale.ROOT);
        // The manufacturer is matched by substring but the brand only by exact equality, so a
        // brand value with any suffix does not count.
        return m.contains("xiaomi") || b.equals("redmi") || b.equals("poco");
    }

    /** Режим MIUI-операции 10021 (окна в фоне) через скрытый checkOpNoThrow; -1, если недоступно. */
    public static int miuiBackgroundWindows(Context c) {
        // Non-matching devices return -1 without any reflection.
        if (!miui()) return -1;
        try {
            AppOpsManager ops = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
            // Any failure lands in the catch and returns -1, so callers must read -1 as "unknown",
            // not as a mode. This covers a missing method, blocked hidden-API access, a null
            // service or an invocation error.
            java.lang.reflect.Method m = AppOpsManager.class.getMethod(
                    "checkOpNoThrow", int.class, int.class, String.class);
            return (Integer) m.invoke(ops, 10021, android.os.Process.myUid(), c.getPackageName());
        } catch (Exception unused) { return -1; }
    }

    public static void openMiuiPermissions(Activity a) {
        // Candidates are tried in order. The first one that resolves is started with the package
        // name extra, and the method returns.
        String[] actions = new String[] {
                "com.miui.permcenter.permissions.PermissionsEditorActivity",
                "com.miui.permcenter.permissions.AppPermissionsEditorActivity"};
        for (String cls : actions) {
            try {
                Intent i = new Intent()
                        .setComponent(new ComponentName("com.miui.securitycenter", cls))
                        .putExtra("extra_pkgname", a.getPackageName());
                // Checking resolveActivity first avoids ActivityNotFoundException. A
                // SecurityException from a component that resolves but cannot be started is
                // swallowed, and the next candidate is tried.
                if (a.getPackageManager().resolveActivity(i, 0) != null) { a.startActivity(i); return; }
            } catch (Exception ignored) {}
        }
        // This fallback sits outside any try, so if the app-details screen cannot be started, the
        // exception reaches the caller.
        a.startActivity(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + a.getPackageName())));
    }

    /** Vivo и iQOO — по производителю или бренду. */
    public static boolean vivo() {
        String m = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String b = Build.BRAND.toLowerCase(Locale.ROOT);
        // Unlike miui(), the brand here is matched by substring.
        return m.contains("vivo") || b.contains("vivo") || b.contains("iqoo");
    }

    public static String vendorLabel() {
        // Only vivo() decides the label, so every other device, including unknown vendors, gets
        // the second text.
        return vivo() ? "Настройки фона Vivo / iQOO" : "Автозапуск Xiaomi / Honor / Huawei";
    }

    public static String vendorHelp() {
        if (vivo())
            return "На Vivo / iQOO проверьте: Настройки → Батарея → Управление энергопотреблением "
                    + "в фоне; для Маяка разрешите работу без ограничений. Также проверьте автозапуск "
                    + "в разделе приложений. Этот переключатель оболочки отличается от исключения "
                    + "энергосбережения Android; приложение не может прочитать его надёжно.";
        return "На Xiaomi включите автозапуск и окна в фоне; на Honor / Huawei — ручное управление "
                + "запуском, автозапуск и работу в фоне. Эти настройки оболочки нельзя надёжно "
                + "прочитать автоматически.";
    }

    /**
     * Returns false when the ActivityManager service is null.
     */
    public static boolean lowRam(Context c) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    /** На MIUI сначала открываем внутреннюю страницу уведомлений приложения;
     * иначе — настройки канала Android. */
    public static void openNotificationSettings(Activity a, String channelId) {
        // The vendor page is tried only when miui() is true. Any exception while building or
        // starting it falls through to the standard channel screen.
        if (miui()) {
            try {
                Intent i = new Intent()
                        .setComponent(new ComponentName("com.android.settings",
                                "com.android.settings.Settings$NotificationFilterActivity"))
                        .putExtra("packageName", a.getPackageName())
                        .putExtra("appName", a.getApplicationInfo().loadLabel(a.getPackageManager()).toString());
                if (a.getPackageManager().resolveActivity(i, 0) != null) {
                    a.startActivity(i);
                    return;
                }
            } catch (Exception ignored) {}
        }
        // This final launch is not wrapped in try, so a failure here propagates to the caller.
        a.startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, channelId));
    }

    public static void requestBattery(Activity a) {
        // First tries the per-app exemption dialog and returns as soon as it starts.
        try { a.startActivity(new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + a.getPackageName()))); return; }
        catch (Exception ignored) {}
        // If the dialog cannot start, the general optimization list is opened instead. A failure
        // there is ignored, so this method never throws from startActivity.
        try { a.startActivity(new Intent(
                Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
        catch (Exception ignored) {}
    }

    /**
     * Returns true only when an entry from the vendor table was started. False means the
     * app-details page, the battery saver screen, or nothing was opened.
     */
    public static boolean openVendorAutostart(Activity a) {
        if (vivo()) {
            // На Vivo / iQOO открываем страницу сведений о приложении.
            try { a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + a.getPackageName()))); } catch (Exception ignored) {}
            // Returns false even when the app-details page opened successfully.
            return false;
        }
        // The first row that resolves wins, so the rows' order sets the priority between
        // alternative screens of the same vendor package.
        String[][] c = new String[][] {
                {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
                {"com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"},
                {"com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupAppControlActivity"},
                {"com.hihonor.systemmanager", "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity"},
                {"com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity"}};
        for (String[] x : c) {
            try {
                Intent i = new Intent().setComponent(new ComponentName(x[0], x[1]))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (a.getPackageManager().resolveActivity(i, 0) != null) {
                    a.startActivity(i);
                    return true;
                }
            } catch (Exception ignored) {}
        }
        // This last resort still leads to false, whether or not it starts.
        try { a.startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)); }
        catch (Exception ignored) {}
        return false;
    }

    public static String overlayExplanation(Context c) {
        // When overlays are allowed, the short confirmation is returned before any version or
        // memory check.
        if (RadioOverlayService.canOverlay(c)) return "Плавающая PTT разрешена.";
        // Отдельное пояснение для Android 10 на устройствах с малым объёмом памяти.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && lowRam(c))
            return "Система ограничивает окна поверх приложений на устройстве с малым объёмом "
                    + "памяти. Маяк автоматически использует фоновую рацию через системное уведомление.";
        // Covers every other denied case, including Android 10 devices that are not low-RAM.
        return "Плавающая PTT не разрешена системой. Рация всё равно работает в фоне через "
                + "системное уведомление; отдельно проверьте батарею и автозапуск.";
    }

}
