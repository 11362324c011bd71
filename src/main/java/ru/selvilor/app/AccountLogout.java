/*
 * Confirms and performs logout: it refuses while a call or conference session is active, otherwise
 * tells the server to log out on a background thread, wipes local account state and relaunches the
 * app in a new process. show drives the dialog and the network step, then calls reset. reset does
 * the local teardown and can be called on its own. The dialog stays open and locked while the
 * request runs, closing on success and becoming usable again on failure.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Guarded completion of the server logout before we revoke local secrets. */
final class AccountLogout {
    private AccountLogout() {}

    static void show(Activity activity) {
        if (CallSessionService.current() != null || ConferenceSessionService.current() != null) {
            new AlertDialog.Builder(activity).setTitle("Идёт разговор")
                .setMessage("Сначала завершите текущий разговор, затем выйдите из аккаунта.")
                .setPositiveButton("Понятно", null).show();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Выйти из аккаунта?")
            .setMessage("На этом телефоне прекратятся звонки, уведомления и передача геопозиции этого аккаунта. Сам аккаунт, диалоги и зашифрованные ключи останутся. Можно будет войти в другой аккаунт без удаления приложения.")
            .setNegativeButton("Отмена", null).setPositiveButton("Выйти", null).create();
        // The positive button's listener is replaced after the dialog is shown, so AlertDialog
        // does not dismiss on click and the dialog can stay open while the request runs.
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            dialog.setCancelable(false);
            // Token and server are read on the UI thread before the request. The later comparison
            // can then detect an account change during the request, and reset keeps the server
            // from before logout.
            String sessionToken = Api.prefs(activity).getString("token", "");
            String serverUrl = Api.base(activity);
            new Thread(() -> {
                try {
                    try {
                        Api.call(activity, "POST", "/logout", Api.obj("push_device_id",
                            Api.prefs(activity).getString("push_device_id", "")));
                    } catch (Api.ApiException unauthorized) {
                        // A 401 means the server no longer accepts this session, so the local
                        // logout still goes ahead; any other API error aborts before local state
                        // is touched.
                        if (unauthorized.code != 401) throw unauthorized;
                    }
                    // If another session was stored while the request ran, the local reset is
                    // refused rather than wiping the new account.
                    if (!sessionToken.equals(Api.prefs(activity).getString("token", ""))) {
                        throw new IllegalStateException("Аккаунт уже изменился");
                    }
                    reset(activity, serverUrl);
                    activity.runOnUiThread(() -> {
                        dialog.dismiss();
                        // Passes this process id so AccountRestartActivity can kill it after the
                        // fresh process starts.
                        activity.startActivity(new Intent(activity, AccountRestartActivity.class)
                            .putExtra("previous_process", android.os.Process.myPid())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        activity.finish();
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(() -> {
                        // Re-enables the button and cancelling so the user can retry or back out,
                        // and shows the exception message.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        dialog.setCancelable(true);
                        Toast.makeText(activity, "Не удалось завершить сессию: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    });
                }
            }, "MayakLogout").start();
        }));
        dialog.show();
    }

    /** The local reset of logout, shared with the emergency wipe (EmergencyClear.finishLocal). */
    static void reset(Context context, String serverUrl) {
        // Keep the chosen server and appearance across the local preference reset.
        String theme = Design.themeChoice(context);
        // commit() writes synchronously and returns false on failure; throwing here reaches show's
        // catch instead of restarting with the old session. clear() also drops the token and
        // push_device_id, and only server and theme are written back.
        if (!Api.prefs(context).edit().clear().putString("server", serverUrl)
                .putString("appearance_theme", theme).commit()) {
            throw new IllegalStateException("Не удалось сохранить выход");
        }
        E2eeStore.lockProfiles();
        E2eeManager.resetSession();
        // Close every resumable encrypted session before any UI can
        // observe the unauthenticated account.
        SecureTransport.resetSession();
        // Services, call state and notices change on the main thread, as ConferenceManager expects.
        new Handler(Looper.getMainLooper()).post(() -> {
            // These steps run later on the main thread, after reset has already returned to its
            // caller.
            context.stopService(new Intent(context, LinkLocationService.class));
            context.stopService(new Intent(context, WatchService.class));
            ForegroundEvents.reconcile(context);
            ConferenceManager.resetSession(context);
            CallCoordinator.get(context).foregroundChanged();
            context.getSystemService(NotificationManager.class).cancelAll();
        });
    }
}
