/*
 * Reads the two update download preferences from the shared Api preference store and builds the
 * switches that edit them. Automatic download is on by default and Wi-Fi-only is off. Each
 * listener writes the new value and then acts on the download code. Turning automatic off cancels
 * the saved download, and turning it on signals ReleaseNotifications. Changing Wi-Fi-only clears
 * the retry stamp, cancels an unfinished download and signals again.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

final class UpdatePreferences {
    static boolean automatic(Context context) {
        return Api.prefs(context).getBoolean("update_auto_download", true);
    }

    static boolean wifiOnly(Context context) {
        return Api.prefs(context).getBoolean("update_wifi_only", false);
    }

    static void controls(Activity activity, LinearLayout root) {
        Switch automatic = new Switch(activity);
        automatic.setText("Автоматически скачивать обязательные обновления");
        automatic.setTextColor(Design.INK);
        automatic.setMinHeight(Design.dp(activity, 48));
        automatic.setChecked(automatic(activity));
        root.addView(automatic);
        Switch wifi = new Switch(activity);
        wifi.setText("Только по Wi-Fi");
        wifi.setTextColor(Design.INK);
        wifi.setMinHeight(Design.dp(activity, 48));
        wifi.setChecked(wifiOnly(activity));
        // The Wi-Fi switch is usable only while automatic download is on; the automatic listener
        // keeps this in sync later.
        wifi.setEnabled(automatic.isChecked());
        root.addView(wifi);
        TextView explanation = Design.text(activity,
                "Обязательные обновления скачиваются автоматически. Необязательные — только " +
                "после вашего выбора. По умолчанию разрешены Wi-Fi и мобильная сеть, без " +
                "роуминга. Установка всегда требует вашего подтверждения.",
                13, false);
        explanation.setTextColor(Design.MUTED);
        explanation.setPadding(0, Design.dp(activity, 6), 0, Design.dp(activity, 12));
        root.addView(explanation);
        automatic.setOnCheckedChangeListener((view, enabled) -> {
            Api.prefs(activity).edit().putBoolean("update_auto_download", enabled).apply();
            wifi.setEnabled(enabled);
            if (enabled) ReleaseNotifications.signal(activity);
            else UpdateDownload.cancel(activity);
        });
        wifi.setOnCheckedChangeListener((view, enabled) -> {
            // Removing the retry time lets UpdateDownload.automatic try again at once instead of
            // waiting out its 30-minute window.
            Api.prefs(activity).edit().putBoolean("update_wifi_only", enabled)
                    .remove("update_auto_retry_at").apply();
            // restrictNetwork runs before the signal, so no unfinished job under the old network
            // rule remains when the signal is sent.
            UpdateDownload.restrictNetwork(activity);
            ReleaseNotifications.signal(activity);
        });
    }

    private UpdatePreferences() {
    }
}
