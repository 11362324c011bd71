/*
 * Handles the result broadcasts of a PackageInstaller session and keeps the outcome in the
 * "update_result" preferences for other screens to read. A pending-confirmation status opens the
 * system prompt and leaves the stored session_id in place, while every other status is final and
 * clears it. Success also clears install_error and relaunches SplashActivity; any other outcome
 * goes through report, which stores a detailed error text, sends an in-app broadcast and shows a
 * toast. reopen reads a reopen_until deadline from the same preferences.
 */
package ru.selvilor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

// Handles the install session status sent back by Android and only reports
// success when Android returns STATUS_SUCCESS.
public class UpdateReceiver extends BroadcastReceiver {
    /**
     * Relaunches the splash screen only while the current time has not passed the stored
     * reopen_until deadline; with no stored key the default 0 is always exceeded, so it returns at
     * once.
     */
    static void reopen(Context context) {
        SharedPreferences result = context.getSharedPreferences(
                "update_result", Context.MODE_PRIVATE);
        long until = result.getLong("reopen_until", 0L);
        if (System.currentTimeMillis() > until) return;
        try {
            Intent intent = new Intent(context, SplashActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            // The deadline is cleared only after startActivity returned, so a blocked launch keeps
            // it for a later call.
            result.edit().remove("reopen_until").apply();
        } catch (RuntimeException ignored) {
            // Starting an activity from the background can be blocked.
        }
    }

    @Override public void onReceive(Context context, Intent broadcast) {
        // A broadcast without a status counts as STATUS_FAILURE and ends in the failure report
        // below.
        int status = broadcast.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // This status is not final, so it returns before session_id is removed.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = broadcast.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) {
                report(context, "Android не передал окно подтверждения установки");
                return;
            }
            try {
                // A receiver context is not an activity, so the prompt needs its own task.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            } catch (Exception e) {
                report(context, "Android не разрешил открыть подтверждение установки\n"
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            return;
        }

        // Each remaining status ends the session.
        context.getSharedPreferences("update_result", Context.MODE_PRIVATE)
                .edit().remove("session_id").apply();
        if (status == PackageInstaller.STATUS_SUCCESS) {
            context.getSharedPreferences("update_result", Context.MODE_PRIVATE)
                    .edit().remove("install_error").apply();
            Toast.makeText(context, "Маяк обновлён", Toast.LENGTH_LONG).show();
            Intent open = new Intent(context, SplashActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A blocked relaunch is ignored because the toast has already told the user.
            try { context.startActivity(open); } catch (RuntimeException ignored) {}
            return;
        }

        String message = broadcast.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (message == null || message.isEmpty())
            message = "Android не сообщил причину отказа";
        // Only an aborted install gets its own lead line; every other failure shares the generic
        // one.
        String lead = status == PackageInstaller.STATUS_FAILURE_ABORTED
                ? "Установка прервана. Полная причина Android приведена ниже."
                : "Android отклонил установку обновления.";
        String otherPackage = broadcast.getStringExtra(
                PackageInstaller.EXTRA_OTHER_PACKAGE_NAME);
        // The session shows as -1 when the extra is missing, and the other-package line appears
        // only when Android supplied one.
        report(context, lead + "\n\n" + message
                + "\n\nСтатус: " + status
                + "\nСессия: " + broadcast.getIntExtra(
                PackageInstaller.EXTRA_SESSION_ID, -1)
                + "\nПакет: " + context.getPackageName()
                + (otherPackage == null ? "" : "\nДругой пакет: " + otherPackage));
    }

    /**
     * Besides storing the text it drops session_id, and setPackage limits the failure broadcast to
     * this app's own package.
     */
    private void report(Context context, String message) {
        context.getSharedPreferences("update_result", Context.MODE_PRIVATE)
                .edit().putString("install_error", message).remove("session_id").apply();
        context.sendBroadcast(new Intent("ru.mayak.UPDATE_INSTALL_FAILED")
                .setPackage(context.getPackageName()));
        Toast.makeText(context,
                "Обновление не установлено. Подробности доступны в Маяке.",
                Toast.LENGTH_LONG).show();
    }
}
