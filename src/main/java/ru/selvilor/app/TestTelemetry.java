/*
 * Collects opt-in diagnostic counters for each account and uploads them to a server. Each account
 * is keyed by a SHA-256 scope hash of the realm and user id. Preferences under "scope:" keys hold
 * consent, the install id and the delete, Wi-Fi and status flags, while the counters live in a
 * sealed file for each scope. record, samples and api feed add, which updates an in-memory JSON
 * state on one background thread and saves it after a delay. resume, job and flushAsync reach
 * flush on that same thread, and schedule keeps a JobScheduler job alive while collection or a
 * deletion request is outstanding.
 */
package ru.selvilor.app;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class TestTelemetry {
    /**
     * Fifteen minutes, used as the periodic job interval, as the backoff base and as the minimum
     * gap between automatic flushes.
     */
    private static final long INTERVAL = 15 * 60_000L;
    /**
     * Forty-eight hours, measured from created_at; active counters or a pending batch older than
     * this are dropped by load.
     */
    private static final long MAX_AGE = 48L * 3_600_000L;
    static final int JOB = 0x4d445447;
    /**
     * The only worker thread, so tasks submitted here run one at a time; loaded, state and
     * savePending are touched only from these tasks and from save and load called within them,
     * which is what lets them go without locks.
     */
    private static final ScheduledExecutorService IO = Executors.newSingleThreadScheduledExecutor(task -> new Thread(() -> {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        task.run();
    }, "MayakDiagnostics"));
    /**
     * Counts add tasks submitted but not yet finished, capping the backlog at 128 so bursts of
     * events are dropped instead of piling up.
     */
    private static final AtomicInteger queued = new AtomicInteger();
    /**
     * One-entry cache of the last computed hash, volatile so a reader on any thread sees a fully
     * built entry.
     */
    private static volatile ScopeHash scopeHash;
    /**
     * Scope whose data is currently held in state, or empty when nothing is loaded.
     */
    private static String loaded = "";
    private static JSONObject state;
    /**
     * True while a delayed save is queued, so a burst of updates produces one write.
     */
    private static boolean savePending;
    /**
     * resumedAt and resumedScope let resume throttle itself; both are read and written only under
     * the class lock.
     */
    private static long resumedAt;
    private static String resumedScope = "";

    /**
     * Result of a flush: the message for the user and the last server acknowledgement time for the
     * scope, or 0 when that time is unknown or the scope changed.
     */
    static final class FlushResult {
        final String message;
        final long acknowledgedAt;
        FlushResult(String value, long timestamp) { message = value; acknowledgedAt = timestamp; }
    }
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("test_diagnostics_v1", Context.MODE_PRIVATE); }
    /**
     * Returns empty when no user id is stored. Otherwise it hashes realm, newline and user id into
     * 64 lowercase hex characters. The cache is compared on the full material, so a change of
     * realm or user recomputes. A digest failure also yields empty, which callers treat as having
     * no account.
     */
    static String scope(Context c) {
        String id = Api.prefs(c).getString("user_id", "");
        if (id.isEmpty()) return "";
        String material = ProfileScope.realm(c) + "\n" + id;
        ScopeHash cached = scopeHash;
        if (cached != null && material.equals(cached.key)) return cached.value;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // b & 255 maps the signed byte into 0..255, so a byte of -1 prints as "ff" instead of
            // a sign-extended value.
            for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 255));
            String value = out.toString();
            scopeHash = new ScopeHash(material, value);
            return value;
        } catch (Exception ignored) { return ""; }
    }
    /**
     * Collection requires an account, no emergency block and the explicit opt-in flag, which
     * defaults to false.
     */
    static boolean enabled(Context c) { String s = scope(c); return !s.isEmpty() && !EmergencyClear.blocked(c)
            && prefs(c).getBoolean(s + ":enabled", false); }
    static boolean pendingDelete(Context c) { String s = scope(c); return !s.isEmpty()
            && prefs(c).getBoolean(s + ":delete", false); }
    static boolean wifiOnly(Context c) {
        return prefs(c).getBoolean(scope(c) + ":wifi", true);
    }
    static void wifiOnly(Context c, boolean value) {
        // commit is synchronous, so the schedule call below already sees the new value when it
        // picks the required network type.
        prefs(c).edit().putBoolean(scope(c) + ":wifi", value).commit();
        schedule(c, true);
    }
    private static File file(Context c, String s) {
        // getNoBackupFilesDir keeps these files out of automatic backups.
        return new File(c.getNoBackupFilesDir(), "test-diagnostics/" + s + ".bin");
    }
    /**
     * Background tasks capture scope and session stamp when they are queued and call this before
     * touching data, so work queued for a previous account or session is dropped.
     */
    private static boolean valid(Context c, String s, String stamp) {
        return s.equals(scope(c)) && stamp.equals(SecurePrefs.sessionStamp(c)) && enabled(c);
    }
    static void setEnabled(Context c, boolean enabled) {
        String s = scope(c);
        if (s.isEmpty()) return;
        SharedPreferences.Editor e = prefs(c).edit();
        if (enabled) {
            String install = prefs(c).getString(s + ":install", "");
            // An existing install id is reused on re-enable; only a completed server deletion in
            // flush removes it.
            if (install.isEmpty()) install = UUID.randomUUID().toString();
            e.putString(s + ":install", install).putBoolean(s + ":delete", false)
                    .putLong(s + ":exit", System.currentTimeMillis());
        } else {
            // Disabling asks for server-side deletion only if an install id exists, meaning
            // consent was given at some point.
            e.putBoolean(s + ":delete", !prefs(c).getString(s + ":install", "").isEmpty());
        }
        // Resetting :server makes flush send consent again before the next batch.
        e.putBoolean(s + ":enabled", enabled).putBoolean(s + ":server", false)
                .putInt(s + ":policy", 1).commit();
        Context app = c.getApplicationContext();
        // Deleting the file and clearing the cache on IO orders this reset after add and save
        // tasks already queued for this scope.
        IO.execute(() -> {
            if (!enabled) {
                new AtomicFile(file(app, s)).delete();
                if (s.equals(loaded)) { state = null; loaded = ""; }
            }
            schedule(app, true);
        });
        // Enabling immediately records which delivery path is active.
        if (enabled) record(app, BackgroundDelivery.pushReady(app)
                ? "service.push" : "service.fallback", 0);
    }
    static void record(Context c, String name, long ms) {
        // Runtime errors and OutOfMemoryError are swallowed so that recording can't break the
        // caller.
        try { add(c, name, ms, 1); } catch (RuntimeException | OutOfMemoryError ignored) { }
    }

    static void samples(Context c, String name, int count) {
        if (count <= 0) return;
        // A single call adds at most 100 000 samples, with zero duration.
        try { add(c, name, 0, Math.min(100_000, count)); } catch (RuntimeException | OutOfMemoryError ignored) { }
    }

    /**
     * Cheap checks run on the caller's thread. Scope and stamp are captured there and checked
     * again by valid on IO, because the account or session may change before the task runs.
     */
    private static void add(Context c, String name, long ms, int count) {
        if (!TestDiagnosticPolicy.allowed(name) || !enabled(c)) return;
        // Incrementing first and undoing on overflow keeps concurrent callers from both passing
        // the limit at 128.
        if (queued.incrementAndGet() > 128) {
            queued.decrementAndGet();
            return;
        }
        Context app = c.getApplicationContext();
        String scope = scope(app);
        String stamp = SecurePrefs.sessionStamp(app);
        long elapsed = TestDiagnosticPolicy.duration(ms);
        IO.execute(() -> {
            try {
                if (!valid(app, scope, stamp)) return;
                JSONObject active = load(app, scope).getJSONObject("active");
                JSONObject all = active.getJSONObject("metrics");
                JSONObject stat = all.optJSONObject(name);
                if (stat == null) {
                    // A new metric starts with zero totals and a seven-slot histogram of zeros.
                    stat = new JSONObject().put("code", name).put("n", 0)
                            .put("total_ms", 0).put("max_ms", 0).put("hist", new JSONArray(new int[7]));
                    all.put(name, stat);
                }
                int total = stat.optInt("n") + count;
                // An update that would take the count past one million is dropped whole, leaving
                // the earlier totals untouched.
                if (total > 1_000_000) return;
                stat.put("n", total)
                        .put("total_ms", stat.optLong("total_ms") + (long) count * elapsed)
                        .put("max_ms", Math.max(elapsed, stat.optLong("max_ms")));
                JSONArray hist = stat.getJSONArray("hist");
                int bucket = TestDiagnosticPolicy.bucket(elapsed);
                hist.put(bucket, hist.optInt(bucket) + count);
                if (!savePending) {
                    savePending = true;
                    // The delayed save checks valid again after five seconds, so nothing is
                    // written if consent or the account changed in between.
                    IO.schedule(() -> {
                        savePending = false;
                        try { if (valid(app, scope, stamp)) save(app, scope); } catch (Exception ignored) { }
                    }, 5, TimeUnit.SECONDS);
                }
            } catch (Exception ignored) { } finally {
                // Releases the backlog slot even when validation fails or a JSON call throws.
                queued.decrementAndGet();
            }
        });
    }
    static void api(Context c, String method, boolean asset, long ms, boolean ok) {
        String name = TestDiagnosticPolicy.route(method, asset);
        // An empty route means the call isn't tracked; otherwise the name is "api." plus the route
        // plus ".ok" or ".error".
        if (!name.isEmpty()) record(c, "api." + name + (ok ? ".ok" : ".error"), ms);
    }
    private static JSONObject empty() throws Exception {
        // A fresh active section stamped with the current time and no metrics.
        return new JSONObject().put("created_at", System.currentTimeMillis()).put("metrics", new JSONObject());
    }
    /**
     * Returns the cached state when it belongs to s; otherwise reads, opens and parses the file.
     * Files of 64 KiB or more are skipped, a file that fails to open or parse is deleted, and one
     * whose stored scope differs is ignored. In every such case a new empty state is built, and
     * expired sections are reset before returning.
     */
    private static JSONObject load(Context c, String s) throws Exception {
        boolean cached = s.equals(loaded) && state != null;
        // Switching scope drops the previous account's state before anything is read.
        if (!cached) state = null;
        File f = file(c, s);
        if (!cached && f.exists() && f.length() < 64 * 1024) {
            byte[] secret = null;
            try {
                secret = TestDiagnosticEnvelope.open(new AtomicFile(f).readFully());
                JSONObject decoded = new JSONObject(new String(secret, StandardCharsets.UTF_8));
                if (s.equals(decoded.optString("scope"))) state = decoded;
            } catch (Exception ignored) {
                new AtomicFile(f).delete();
            } finally {
                // Zeroes the opened plaintext bytes once parsing is done, whether it succeeded or
                // not.
                if (secret != null) Arrays.fill(secret, (byte) 0);
            }
        }
        if (state == null) state = new JSONObject().put("scope", s).put("active", empty());
        // For example, active counters created 49 hours ago exceed MAX_AGE and are replaced by an
        // empty section.
        if (System.currentTimeMillis() - state.getJSONObject("active").optLong("created_at") > MAX_AGE) {
            state.put("active", empty());
        }
        JSONObject pending = state.optJSONObject("pending");
        // A pending batch carries the created_at of the active section it was built from, so it
        // expires on that older time.
        if (pending != null && System.currentTimeMillis() - pending.optLong("created_at") > MAX_AGE) {
            state.remove("pending");
        }
        loaded = s;
        return state;
    }
    private static void save(Context c, String s) throws Exception {
        // Writes only when state belongs to s and s is still the current, enabled scope; otherwise
        // it returns without error.
        if (state == null || !s.equals(loaded) || !enabled(c) || !s.equals(scope(c))) return;
        File f = file(c, s);
        if (!(f.getParentFile().exists() || f.getParentFile().mkdirs())) throw new IOException("No diagnostic cache");
        byte[] plain = state.toString().getBytes(StandardCharsets.UTF_8);
        byte[] secret;
        try {
            // Plaintext over 48 KiB is refused before sealing; load in turn skips files of 64 KiB
            // or more.
            if (plain.length > 48 * 1024) throw new IOException("Diagnostic cache limit");
            secret = TestDiagnosticEnvelope.seal(plain);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
        // AtomicFile writes to a side file, replaces the target only on finishWrite and discards a
        // partial write on failWrite.
        AtomicFile target = new AtomicFile(f);
        FileOutputStream out = null;
        try {
            out = target.startWrite();
            out.write(secret);
            target.finishWrite(out);
        } catch (Throwable t) {
            if (out != null) target.failWrite(out);
            throw t;
        } finally {
            // The sealed bytes are zeroed whether or not the write succeeded.
            Arrays.fill(secret, (byte) 0);
        }
    }

    /**
     * With wifiOnly the active network must be Wi-Fi and unmetered; without it any network with
     * capabilities counts. An exception counts as offline.
     */
    static boolean connected(Context c, boolean wifiOnly) {
        try {
            ConnectivityManager connectivity = c.getSystemService(ConnectivityManager.class);
            android.net.Network current = connectivity.getActiveNetwork();
            NetworkCapabilities caps = connectivity.getNetworkCapabilities(current);
            if (caps == null) return false;
            if (!wifiOnly) return true;
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && !connectivity.isActiveNetworkMetered();
        } catch (Exception ignored) { return false; }
    }
    static void schedule(Context c, boolean force) {
        JobScheduler scheduler = c.getSystemService(JobScheduler.class);
        // The job is cancelled when there is neither collection nor a deletion to deliver.
        if (!enabled(c) && !pendingDelete(c)) { scheduler.cancel(JOB); return; }
        // Without force an existing job is kept, so repeated calls don't reset its timing.
        if (!force && scheduler.getPendingJob(JOB) != null) return;
        JobInfo.Builder job = new JobInfo.Builder(JOB, new ComponentName(c, TestDiagnosticJob.class))
                .setRequiredNetworkType(pendingDelete(c)
                        ? JobInfo.NETWORK_TYPE_ANY
                        : wifiOnly(c)
                        ? JobInfo.NETWORK_TYPE_UNMETERED
                        : JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(INTERVAL, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        // A deletion job is one-shot; once flush clears the delete flag it calls schedule again,
        // which cancels or replaces the job.
        if (!pendingDelete(c)) job.setPeriodic(INTERVAL);
        scheduler.schedule(job.build());
    }

    static synchronized void resume(Context c) {
        String scope = scope(c);
        // A scope change reschedules at once, so the job matches the new account's flags.
        boolean sameScope = scope.equals(resumedScope);
        if (!sameScope) {
            resumedScope = scope;
            schedule(c, false);
        }
        if (!enabled(c) && !pendingDelete(c)) return;
        long now = SystemClock.elapsedRealtime();
        // Flushes are throttled per scope by elapsedRealtime: resumes at 10 s and 40 s run once,
        // and one at 75 s runs again.
        if (sameScope && now - resumedAt < 60_000) return;
        resumedAt = now;
        schedule(c, false);
        IO.execute(() -> {
            try { exits(c); flush(c, false); } catch (Exception ignored) { }
        });
    }

    private static FlushResult outcome(Context c, String s, String message) {
        // The acknowledgement time is reported only while s is still the current scope.
        long acknowledgedAt = s.equals(scope(c)) ? prefs(c).getLong(s + ":sent", 0L) : 0L;
        return new FlushResult(message, acknowledgedAt);
    }

    static void flushAsync(Context c) { flushAsync(c, null); }

    /**
     * Runs a manual flush and turns server errors into messages: 403 and 429 have their own text,
     * other codes name the code. If the account or session changed during the flush, the result is
     * replaced. The completion runs on the main thread.
     */
    static void flushAsync(Context c, Consumer<FlushResult> completion) {
        Context app = c.getApplicationContext();
        String scope = scope(app);
        String stamp = SecurePrefs.sessionStamp(app);
        IO.execute(() -> {
            FlushResult result;
            try {
                result = flush(app, true);
            } catch (Api.ApiException e) {
                String message = e.code == 403
                        ? "Сервер не подтвердил согласие или доступ. Проверьте вход и настройки диагностики."
                        : e.code == 429
                        ? "Сервер ограничил частоту отчётов. Очередь сохранена; повторите позже."
                        : "Сервер отклонил отчёт (код " + e.code + "). Очередь сохранена.";
                result = outcome(app, scope, message);
            } catch (Exception e) {
                result = outcome(app, scope, "Не удалось получить подтверждение сервера. Очередь сохранена; попробуйте позже.");
            }
            if (!scope.equals(scope(app)) || !stamp.equals(SecurePrefs.sessionStamp(app))) {
                result = new FlushResult("Сессия изменилась. Откройте диагностику текущего аккаунта заново.", 0L);
            }
            if (completion != null) {
                FlushResult completed = result;
                new Handler(Looper.getMainLooper()).post(() -> completion.accept(completed));
            }
        });
    }
    static void job(Context c, Runnable done) {
        // done runs in finally, so the job is reported finished even when flush throws.
        IO.execute(() -> { try { flush(c, false); } catch (Exception ignored) { } finally { done.run(); } });
    }
    /**
     * Checks run in order: account, install id, pending deletion, consent, network, data,
     * throttle. Each check returns a message instead of throwing. Consent calls and the deletion
     * call can throw to the caller. Batch upload errors are caught and turned into messages.
     */
    private static FlushResult flush(Context c, boolean manual) throws Exception {
        String s = scope(c);
        if (s.isEmpty() || EmergencyClear.blocked(c)) {
            return outcome(c, s, "Сначала войдите в доступный аккаунт.");
        }
        String install = prefs(c).getString(s + ":install", "");
        if (install.isEmpty()) {
            return outcome(c, s, "Диагностика выключена. Сначала разрешите её в настройках.");
        }
        // Deletion is handled before the enabled check because disabling is what sets the delete
        // flag; it needs only some network.
        if (pendingDelete(c)) {
            if (!connected(c, false)) {
                return outcome(c, s, "Удаление ожидает сети. Android пока не сообщил доступное подключение.");
            }
            Api.call(c, "POST", "/diagnostics/consent", Api.obj(
                    "install_id", install, "enabled", false, "policy_version", 1));
            if (!s.equals(scope(c))) return outcome(c, s, "Аккаунт изменился. Отправка остановлена.");
            // After the server confirms, the flag, install id and file are cleared, and schedule
            // then cancels the job unless collection was re-enabled.
            prefs(c).edit().putBoolean(s + ":delete", false).remove(s + ":install").apply();
            new AtomicFile(file(c, s)).delete();
            schedule(c, true);
            return outcome(c, s, "Сервер подтвердил удаление диагностических отчётов.");
        }
        if (!enabled(c)) {
            return outcome(c, s, "Диагностика выключена. Новые отчёты не отправляются.");
        }
        if (!connected(c, false)) {
            return outcome(c, s, "Android пока не сообщил доступную сеть. Отчёт остаётся в очереди.");
        }
        if (!connected(c, wifiOnly(c))) {
            return outcome(c, s,
                    "Включена отправка только по Wi\u2011Fi без лимита трафика. Android не подтвердил такую сеть, возможно из-за VPN. Изменить это можно переключателем выше.");
        }
        JSONObject data = load(c, s);
        JSONObject batch = data.optJSONObject("pending");
        // Nothing to send when there is no pending batch and the active metrics are empty.
        if (batch == null && data.getJSONObject("active").getJSONObject("metrics").length() == 0) {
            return outcome(c, s, "Новых счётчиков нет. Последний отчёт уже подтверждён либо события ещё не накопились.");
        }
        long now = System.currentTimeMillis();
        long last = prefs(c).getLong(s + ":attempt", 0L);
        long interval = manual ? 60_000L : INTERVAL;
        // now >= last ignores a throttle whose stored time lies in the future after a clock
        // change. Example: a manual flush 20 s after the last attempt gives (60000 - 20000 + 999)
        // / 1000 = 40 seconds to wait.
        if (now >= last && now - last < interval) {
            long wait = Math.max(1L, (interval - (now - last) + 999L) / 1000L);
            return outcome(c, s, "Пауза между отправками: ещё " + wait + " сек. Отчёт сохранён в очереди.");
        }
        // The attempt time is stored before any network call, so failed attempts also count toward
        // the throttle.
        prefs(c).edit().putLong(s + ":attempt", now).apply();
        String stamp = SecurePrefs.sessionStamp(c);
        // Consent is posted once per enabling; setEnabled resets :server.
        if (!prefs(c).getBoolean(s + ":server", false)) {
            Api.call(c, "POST", "/diagnostics/consent",
                    Api.obj("install_id", install, "enabled", true, "policy_version", 1));
            if (!valid(c, s, stamp)) return outcome(c, s, "Согласие или сессия изменились. Отправка остановлена.");
            prefs(c).edit().putBoolean(s + ":server", true).apply();
        }
        if (!valid(c, s, stamp)) return outcome(c, s, "Согласие или сессия изменились. Отправка остановлена.");
        // A new batch gets a random batch_id and is saved as pending with a fresh active section,
        // so retries resend the same id and new events go into the next batch.
        if (batch == null) {
            JSONObject active = data.getJSONObject("active");
            JSONObject all = active.getJSONObject("metrics");
            JSONArray metrics = new JSONArray();
            Iterator<String> keys = all.keys();
            while (keys.hasNext()) metrics.put(all.getJSONObject(keys.next()));
            batch = Api.obj(
                    "install_id", install,
                    "batch_id", UUID.randomUUID().toString(),
                    "policy_version", 1,
                    "created_at", active.getLong("created_at"),
                    "device", device(),
                    "snapshot", snapshot(c),
                    "metrics", metrics);
            data.put("pending", batch).put("active", empty());
            save(c, s);
        }
        if (!valid(c, s, stamp)) return outcome(c, s, "Согласие или сессия изменились. Отправка остановлена.");
        JSONObject ack;
        try {
            ack = Api.call(c, "POST", "/diagnostics/batches", batch);
            if (!valid(c, s, stamp)) {
                return outcome(c, s, "Согласие или сессия изменились. Отправка остановлена.");
            }
            // The acknowledgement must echo the batch id; otherwise the IOException leads to the
            // generic retry message below.
            if (!batch.getString("batch_id").equals(ack.optString("batch_id"))) {
                throw new IOException("Invalid diagnostic acknowledgement");
            }
        } catch (Api.ApiException e) {
            // A 403 switches consent off locally with no deletion request, and deletes the file
            // and the in-memory cache.
            if (e.code == 403) {
                prefs(c).edit().putBoolean(s + ":enabled", false)
                        .putBoolean(s + ":server", false)
                        .putBoolean(s + ":delete", false)
                        .putString(s + ":status", "consent_required").apply();
                new AtomicFile(file(c, s)).delete();
                loaded = "";
                state = null;
                schedule(c, true);
                return outcome(c, s, "Сервер отозвал согласие на диагностику. Сбор выключен; при желании разрешите его заново.");
            }
            // Only 400 and 413 drop the pending batch as malformed; other codes keep it for a
            // retry.
            if (e.code == 400 || e.code == 413) {
                data.remove("pending");
                save(c, s);
            }
            prefs(c).edit().putString(s + ":status",
                    e.code == 429 ? "paused" : "retry").apply();
            if (e.code == 429) {
                return outcome(c, s, "Сервер ограничил частоту отчётов. Очередь сохранена; повторите позже.");
            }
            if (e.code == 400 || e.code == 413) {
                return outcome(c, s, "Сервер отклонил формат отчёта (код " + e.code + "). Некорректная партия удалена из очереди.");
            }
            return outcome(c, s, "Сервер не принял отчёт (код " + e.code + "). Очередь сохранена.");
        } catch (Exception e) {
            prefs(c).edit().putString(s + ":status", "retry").apply();
            return outcome(c, s, "Подтверждение сервера не получено. Отчёт сохранён для безопасного повтора.");
        }
        // The acknowledgement time is recorded before the pending batch is cleared, so a failed
        // save below leaves the same batch to be resent with its id.
        long acknowledgedAt = System.currentTimeMillis();
        prefs(c).edit()
                .putLong(s + ":sent", acknowledgedAt)
                .putString(s + ":status", "sent")
                .apply();
        data.remove("pending");
        try {
            save(c, s);
        } catch (Exception e) {
            return outcome(c, s, "Сервер подтвердил получение отчёта. Локальное подтверждение очереди будет повторено безопасно.");
        }
        // The server's duplicate flag picks which confirmation text is shown.
        return outcome(c, s, ack.optBoolean("duplicate")
                ? "Сервер подтвердил: этот отчёт уже получен, повтор не создан."
                : "Отчёт отправлен. Получение подтверждено сервером.");
    }
    /**
     * Replaces each character outside the allowed set with an underscore and truncates to 80
     * characters; null or empty becomes "unknown".
     */
    private static String safe(String value) {
        String clean = value == null ? "unknown" : value.replaceAll("[^a-zA-Z0-9 ._+()/\\-]", "_");
        return clean.isEmpty() ? "unknown" : clean.substring(0, Math.min(80, clean.length()));
    }
    private static JSONObject device() {
        return Api.obj("version_code", 116,
                "version_name", safe("0.2.3"),
                "manufacturer", safe(Build.MANUFACTURER),
                "model", safe(Build.MODEL),
                "android_sdk", Build.VERSION.SDK_INT);
    }
    /**
     * Reports notification, power, push, background and sensor state with the network type; a
     * connectivity failure leaves network "none" and metered true.
     */
    private static JSONObject snapshot(Context c) {
        PowerManager pm = c.getSystemService(PowerManager.class);
        SensorManager sensors = c.getSystemService(SensorManager.class);
        ConnectivityManager connectivity = c.getSystemService(ConnectivityManager.class);
        String network = "none";
        boolean metered = true;
        try {
            NetworkCapabilities caps = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
            network = caps == null ? "none" : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    ? "wifi" : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : "other";
            metered = connectivity.isActiveNetworkMetered();
        } catch (Exception ignored) { }
        boolean accelerometer = false;
        boolean pickup = false;
        try {
            accelerometer = sensors != null && sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
            // 25 is the pick-up gesture sensor type, which has no public SDK constant
            pickup = sensors != null && sensors.getDefaultSensor(25) != null;
        } catch (Exception ignored) { }
        String push = Api.prefs(c).getString("push_provider", "none");
        // A push provider outside the known set is reported as "none".
        if (!Arrays.asList("fcm", "hms", "off").contains(push)) push = "none";
        return Api.obj(
                "notifications", c.getSystemService(NotificationManager.class).areNotificationsEnabled(),
                "battery_free", pm.isIgnoringBatteryOptimizations(c.getPackageName()),
                "power_save", pm.isPowerSaveMode(),
                "push_ready", BackgroundDelivery.pushReady(c),
                "background_service", WatchService.running(),
                "background_channel_blocked", !BackgroundNotifications.visible(c),
                "accelerometer", accelerometer,
                "pickup_sensor", pickup,
                "low_ram", c.getSystemService(ActivityManager.class).isLowRamDevice(),
                "metered", metered,
                "network", network,
                "push", push);
    }
    /**
     * Needs API 30. Reads up to five recent process exits and records those newer than the stored
     * marker as ANR, low memory or crash. It then moves the marker to the newest timestamp seen.
     * If the scope changes or collection is switched off mid-loop, it returns without moving the
     * marker.
     */
    private static void exits(Context c) {
        if (!enabled(c) || Build.VERSION.SDK_INT < 30) return;
        String s = scope(c);
        long marker = prefs(c).getLong(s + ":exit", 0L);
        long newest = marker;
        try {
            for (ApplicationExitInfo exit : c.getSystemService(ActivityManager.class)
                    .getHistoricalProcessExitReasons(c.getPackageName(), 0, 5)) {
                if (!s.equals(scope(c)) || !enabled(c)) return;
                newest = Math.max(newest, exit.getTimestamp());
                if (exit.getTimestamp() <= marker) continue;
                String name = exit.getReason() == ApplicationExitInfo.REASON_ANR ? "exit.anr"
                        : exit.getReason() == ApplicationExitInfo.REASON_LOW_MEMORY ? "exit.low_memory"
                        : exit.getReason() == ApplicationExitInfo.REASON_CRASH
                        || exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE ? "exit.crash" : null;
                if (name != null) record(c, name, 0);
            }
            prefs(c).edit().putLong(s + ":exit", newest).apply();
        } catch (Exception ignored) { }
    }

    /**
     * Pairs the hashed material with its hex digest, so scope can detect a change of realm or
     * user.
     */
    private static final class ScopeHash {
        final String key;
        final String value;

        ScopeHash(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
