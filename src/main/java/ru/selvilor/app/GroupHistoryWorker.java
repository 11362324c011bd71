/*
 * Runs background preparation of group history for the signed-in profile on one shared
 * single-thread executor. Both wake and job hand work to that thread and then to pass, which hands
 * GroupHistoryWork.run a port over the E2eeStore and asks it to re-check the profile before every
 * store read, write and step. The waking and again flags fold overlapping wake calls into one
 * running pass plus one follow-up job. When items remain or a wake arrives mid-pass, schedule
 * posts a persisted JobScheduler job for GroupHistoryRetryService.
 */
package ru.selvilor.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupHistoryWorker {
    private static final int JOB = 8433;
    /**
     * Single thread, so a wake pass and a job pass never run at the same time.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * waking is true while a wake task is queued or running; again records that a wake arrived
     * after the current pass began.
     */
    private static final AtomicBoolean waking = new AtomicBoolean();
    private static final AtomicBoolean again = new AtomicBoolean();

    /**
     * Minimum latency is clamped to between one second and five minutes: a delay of 0 becomes 1000
     * ms and 600000 becomes 300000 ms. Re-using the fixed job id replaces any job already pending
     * under it, and runtime failures from the scheduler are dropped.
     */
    static void schedule(Context c, long delay) {
        try { c.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(JOB,
                new ComponentName(c, GroupHistoryRetryService.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(Math.max(1_000L, Math.min(5 * 60_000L, delay)))
                .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).setPersisted(true).build()); }
        catch (RuntimeException ignored) { }
    }

    static void wake(Context c) {
        // again is set before the waking check, so a call that loses the race still makes the
        // running task schedule a follow-up.
        Context a = c.getApplicationContext(); again.set(true);
        if (!waking.compareAndSet(false, true)) return;
        IO.execute(() -> {
            // The account is captured before the pass so that report can tell whether it changed
            // while the pass ran.
            String uid = Api.prefs(a).getString("user_id", "");
            String tok = Api.prefs(a).getString("token", "");
            try {
                // Cleared at the start so that only wakes arriving during this pass trigger the
                // follow-up job.
                again.set(false);
                // The no-op gate means only pass's own profile checks can stop this run.
                JSONObject r = pass(a, () -> {});
                if (r.optInt("remaining") > 0) schedule(a, r.getLong("delay_ms"));
            } catch (Exception ignored) {
                report(a, uid, tok);
            } finally {
                // waking is released before again is read, so a wake arriving after this point
                // starts its own task instead of relying on this one.
                waking.set(false);
                if (again.getAndSet(false)) schedule(a, 1_000L);
            }
        });
    }

    interface Done { void finish(JSONObject result, Exception fault); }

    /**
     * On success finish gets the result and a null fault, and on failure a null result and the
     * exception. It is called on the IO thread in both cases.
     */
    static void job(Context c, DeviceRosterClient.Active gate, Done done) {
        Context a = c.getApplicationContext();
        IO.execute(() -> {
            String uid = Api.prefs(a).getString("user_id", ""), tok = Api.prefs(a).getString("token", "");
            JSONObject r = null; Exception f = null;
            try { gate.check(); r = pass(a, gate); }
            catch (Exception e) {
                f = e;
                // The gate is checked again so that a job that was stopped does not record a
                // profile error.
                try { gate.check(); report(a, uid, tok); } catch (Exception ignored) { }
            }
            done.finish(r, f);
        });
    }

    /**
     * The error is stored only when the captured account is non-empty and user id and token still
     * match, so a failure is never shown against a different account.
     */
    private static void report(Context c, String uid, String tok) {
        try {
            if (!uid.isEmpty() && uid.equals(Api.prefs(c).getString("user_id", ""))
                    && tok.equals(Api.prefs(c).getString("token", "")))
                Api.prefs(c).edit().putString("history_work_error",
                        "Подготовка защищённой истории требует повторной проверки профиля").apply();
        } catch (RuntimeException ignored) { }
    }

    /**
     * Returns a zero result without touching the network when nobody is signed in or GroupTrust
     * does not require the work.
     */
    static JSONObject pass(Context c, DeviceRosterClient.Active gate) throws Exception {
        gate.check();
        String uid = Api.prefs(c).getString("user_id", ""), tok = Api.prefs(c).getString("token", "");
        String server = Api.base(c);
        if (uid.isEmpty() || tok.isEmpty())
            return Api.obj("advanced", 0, "remaining", 0, "delay_ms", 0);
        E2eeStore store = E2eeStore.open(c);
        if (!GroupTrust.required(store))
            return Api.obj("advanced", 0, "remaining", 0, "delay_ms", 0);
        String realm = ProfileScope.realm(c);
        // Fails once the store, token, user id, server base or realm differs from the values
        // captured above, and also requires local sending authority. The port calls it around
        // every read, step and write.
        DeviceRosterClient.Active active = () -> {
            gate.check();
            if (!E2eeStore.current(c, store) || !tok.equals(Api.prefs(c).getString("token", ""))
                    || !uid.equals(Api.prefs(c).getString("user_id", "")) || !server.equals(Api.base(c))
                    || !realm.equals(ProfileScope.realm(c)))
                throw new SecurityException("Профиль фоновой подготовки изменился");
            store.requireLocalSendingAuthority();
        };

        active.check();
        JSONObject scope = Api.obj("realm", realm + "/api/v1",
                "user", uid, "device", store.deviceId(), "signal_device_id", store.signalDeviceId(),
                "identity_key", Base64.getEncoder().encodeToString(
                        store.getIdentityKeyPair().getPublicKey().serialize()));
        JSONObject result = GroupHistoryWork.run(new GroupHistoryWork.Port() {
            @Override public long now() { return System.currentTimeMillis(); }
            // Returns a fresh parse of the captured scope so run cannot change the shared copy.
            @Override public JSONObject scope() throws Exception { return new JSONObject(scope.toString()); }
            @Override public void active() throws Exception { active.check(); }
            @Override public JSONArray tasks() throws Exception {
                active.check(); return store.historyWorkItems(now()); }
            @Override public JSONObject read() throws Exception {
                active.check(); JSONObject q = store.groupState("group-history-work-v1");
                // An empty stored state becomes a version 1 queue with this scope and no rows.
                return q.length() > 0 ? q : Api.obj("version", 1, "scope", scope, "rows", new JSONObject()); }
            @Override public void replace(JSONObject expected, JSONObject q) throws Exception {
                // Compare-and-swap inside the store's atomic section: the write happens only if
                // the stored queue still serialises exactly like expected.
                store.atomic(active, () -> {
                    if (!read().toString().equals(expected.toString()))
                        throw new SecurityException("Фоновая очередь изменилась");
                    store.saveGroupState("group-history-work-v1", q); return null; }); }
            @Override public JSONObject step(JSONObject item) throws Exception {
                active.check();
                // Any direction other than "publisher" is handled as a recipient.
                JSONObject outcome = "publisher".equals(item.getString("direction"))
                        ? GroupHistoryActions.publisher(c, item.getString("invitation_id"), uid, server, active)
                        : GroupHistoryActions.recipient(c, item.getString("invitation_id"), uid, server, active);
                active.check(); return outcome; }
        }, 4);
        active.check();
        // The error flag is cleared only after the final profile check passes.
        Api.prefs(c).edit().remove("history_work_error").apply();
        // The broadcast is limited to this package and is sent only when at least one item
        // advanced.
        if (result.optInt("advanced") > 0)
            c.sendBroadcast(new Intent("ru.selvilor.app.CHAT_CHANGED").setPackage(c.getPackageName()));
        return result;
    }

    private GroupHistoryWorker() { }
}
