package ru.selvilor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The emergency wipe. Arming gets a clear key from the server and stores the emergency PIN; the
 * PIN on the lock screen blocks the app, queues the server clear command and starts
 * EmergencyWipeActivity. The command carries the key, not the session, so it is still sent after
 * the local wipe has signed this phone out; schedule repeats it until the server confirms.
 * Its own prefs file outlives the wipe: "armed" {base, user_id, clear_key}, "pending" (armed plus
 * requested_at) and "blocked".
 */
final class EmergencyClear {
    private static final String PREF = "mayak_emergency_clear_v1";
    private static final Object RETRY = new Object();
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private static SharedPreferences p(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE); }

    /** True from the emergency PIN until the local wipe has finished; Api refuses every call meanwhile. */
    static boolean blocked(Context c) { return p(c).getBoolean("blocked", false); }

    static boolean pending(Context c) { return !p(c).getString("pending", "").isEmpty(); }

    static void arm(Context c, String pin) throws Exception {
        JSONObject answer = Api.call(c, "POST", "/account/emergency-clear", new JSONObject());
        String key = answer.optString("clear_key");
        if (key.isEmpty()) throw new IOException("Сервер не подтвердил аварийную очистку");
        JSONObject armed = Api.obj("base", Api.base(c), "user_id", Api.prefs(c).getString("user_id", ""), "clear_key", key);
        // The server keeps only the newest key, so it is saved before the PIN.
        if (!p(c).edit().putString("armed", armed.toString()).commit()) throw new IOException("Не удалось сохранить настройку");
        AppLockManager.setEmergencyPin(c, pin);
    }

    static void disable(Context c) {
        AppLockManager.disableEmergency(c);
        p(c).edit().remove("armed").commit();
    }

    static void trigger(Activity activity) throws Exception {
        String armed = p(activity).getString("armed", "");
        SharedPreferences.Editor edit = p(activity).edit().putBoolean("blocked", true);
        if (!armed.isEmpty()) edit.putString("pending", new JSONObject(armed).put("requested_at", System.currentTimeMillis()).toString());
        if (!edit.commit()) throw new IOException("Не удалось сохранить команду");
        activity.startActivity(new Intent(activity, EmergencyWipeActivity.class)
                .putExtra("previous_process", Process.myPid())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Removes messages, keys, attachments and settings: the logout reset, then every local file
     * and preference file except this one. The account stays on the server.
     */
    static void finishLocal(Context context) throws Exception {
        Context c = context.getApplicationContext();
        AccountLogout.reset(c, Api.base(c));
        File data = new File(c.getApplicationInfo().dataDir);
        for (File dir : new File[]{c.getFilesDir(), c.getNoBackupFilesDir(), c.getCacheDir(), new File(data, "databases")}) {
            File[] children = dir.listFiles();
            if (children != null) for (File child : children) delete(child);
        }
        File[] prefs = new File(data, "shared_prefs").listFiles();
        if (prefs != null) for (File file : prefs) {
            String name = file.getName().replaceFirst("\\.xml$", "");
            if (!name.equals(PREF) && !name.equals("selvilor") && !c.deleteSharedPreferences(name))
                throw new IOException("Не удалось удалить настройки");
        }
        if (!p(c).edit().remove("armed").putBoolean("blocked", false).commit())
            throw new IOException("Не удалось завершить очистку");
    }

    static void schedule(Context context) { attempt(context.getApplicationContext(), 30_000L); }

    /** One send at a time; a failure retries after delay, doubling up to 30 minutes. */
    private static void attempt(Context c, long delay) {
        main.removeCallbacksAndMessages(RETRY);
        if (!pending(c)) return;
        IO.execute(() -> {
            boolean confirmed;
            try { confirmed = send(c); } catch (Exception offline) { confirmed = false; }
            main.removeCallbacksAndMessages(RETRY);
            if (!confirmed) main.postAtTime(() -> attempt(c, Math.min(delay * 2, 30 * 60_000L)), RETRY,
                    SystemClock.uptimeMillis() + delay);
        });
    }

    private static boolean send(Context c) throws Exception {
        String stored = p(c).getString("pending", "");
        if (stored.isEmpty()) return true;
        JSONObject command = new JSONObject(stored);
        JSONObject answer = Api.call(command.getString("base"), "", "POST", "/emergency-clear",
                Api.obj("user_id", command.getString("user_id"), "clear_key", command.getString("clear_key"),
                        "requested_at", command.getLong("requested_at")));
        if (!answer.optBoolean("cleared")) return false;
        if (stored.equals(p(c).getString("pending", ""))) p(c).edit().remove("pending").commit();
        return true;
    }

    private static void delete(File file) throws IOException {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) for (File child : children) delete(child);
        if (!file.delete() && file.exists()) throw new IOException("Не удалось удалить " + file.getName());
    }

    private EmergencyClear() {}
}
