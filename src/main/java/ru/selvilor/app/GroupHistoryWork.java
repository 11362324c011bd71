/*
 * Advances pending history preparation tasks a few steps per run, keeping a per-task backoff row
 * in a persisted state object reached through Port. run() validates the state, drops rows whose
 * task is gone, then repeatedly picks the due task attempted longest ago and calls step(). It
 * records each result's phase, attempt time, next due time and failure count. Every write goes
 * through put(), which re-reads the state and replaces it only if it still matches the expected
 * copy. The returned object reports how many steps advanced, how many tasks remain and when to run
 * again.
 */
package ru.selvilor.app;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupHistoryWork {
    static final String SLOT = "group-history-work-v1";

    interface Port {
        JSONObject scope() throws Exception;
        long now();
        JSONArray tasks() throws Exception;
        JSONObject read() throws Exception;
        void replace(JSONObject expected, JSONObject next) throws Exception;
        void active() throws Exception;
        JSONObject step(JSONObject task) throws Exception;
    }

    /**
     * Deep copy through a string round trip, so later edits never reach the source object.
     */
    private static JSONObject copy(JSONObject value) throws Exception {
        return new JSONObject(value.toString());
    }

    /**
     * Key is "direction:invitation_id". Any other direction, a non-v4 UUID or expires_at below 1
     * is treated as a corrupt queue.
     */
    private static String key(JSONObject task) throws Exception {
        String direction = task.getString("direction");
        String invitation = task.getString("invitation_id");
        if (!Arrays.asList("publisher", "recipient").contains(direction)
                || !invitation.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                || GroupAuthority.integer(task.opt("expires_at")) < 1L)
            throw new SecurityException("Повреждена очередь истории");
        return direction + ":" + invitation;
    }

    /**
     * The limit of 128 counts raw tasks before expired ones are dropped, and expired tasks are
     * still validated. Insertion order is kept, so selection ties go to the earlier task.
     */
    private static LinkedHashMap<String, JSONObject> tasks(Port port) throws Exception {
        port.active();
        JSONArray rawTasks = port.tasks();
        if (rawTasks.length() > 128)
            throw new SecurityException("Слишком много подготовок истории");
        LinkedHashMap<String, JSONObject> result = new LinkedHashMap<>();
        for (int index = 0; index < rawTasks.length(); index++) {
            JSONObject task = copy(rawTasks.getJSONObject(index));
            String taskKey = key(task);
            if (task.getLong("expires_at") <= port.now()) continue;
            if (result.put(taskKey, task) != null)
                throw new SecurityException("Повтор подготовки истории");
        }
        return result;
    }


    private static JSONObject read(Port port) throws Exception {
        port.active();
        JSONObject state = port.read();
        // No stored state yet becomes version 1 with the current scope and no rows.
        if (state.length() == 0) {
            state = new JSONObject().put("version", 1)
                    .put("scope", port.scope()).put("rows", new JSONObject());
        }
        // State must belong to the same scope textually, hold at most 128 rows and stay within
        // 131072 UTF-8 bytes. Each row needs non-negative times and at most 6 failures.
        if (state.optInt("version") != 1
                || !state.getJSONObject("scope").toString().equals(port.scope().toString())
                || state.getJSONObject("rows").length() > 128
                || state.toString().getBytes(StandardCharsets.UTF_8).length
                        > 131072)
            throw new SecurityException("Очередь истории другого профиля или повреждена");
        JSONObject rows = state.getJSONObject("rows");
        Iterator<String> iterator = rows.keys();
        while (iterator.hasNext()) {
            String rowKey = iterator.next();
            JSONObject row = rows.getJSONObject(rowKey);
            if (!rowKey.matches("(?:publisher|recipient):[a-f0-9-]{36}")
                    || GroupAuthority.integer(row.opt("next_at")) < 0
                    || GroupAuthority.integer(row.opt("last_at")) < 0
                    || GroupAuthority.integer(row.opt("failures")) > 6L)
                throw new SecurityException("Повреждена задержка подготовки истории");
        }
        return copy(state);
    }


    /**
     * Compare-and-replace: a mismatch between the re-read state and expected means another writer
     * changed it, and nothing is written.
     */
    private static void put(Port port, JSONObject expected, JSONObject next) throws Exception {
        port.active();
        if (!read(port).toString().equals(expected.toString()))
            throw new SecurityException("Очередь истории изменилась");
        port.replace(expected, next);
        port.active();
    }


    /**
     * The budget is 1 to 4 steps, and the clock must read at least 1.
     */
    static JSONObject run(Port port, int requestedAdvances) throws Exception {
        if (requestedAdvances < 1
                || requestedAdvances > 4 || port.now() < 1)
            throw new IllegalArgumentException("Неверный бюджет подготовки истории");
        JSONObject state = read(port);
        LinkedHashMap<String, JSONObject> active = tasks(port);
        JSONObject cleaned = copy(state);
        JSONObject rows = cleaned.getJSONObject("rows");
        List<String> stale = new ArrayList<>();
        Iterator<String> iterator = rows.keys();
        while (iterator.hasNext()) {
            String rowKey = iterator.next();
            if (!active.containsKey(rowKey)) stale.add(rowKey);
        }
        for (String rowKey : stale) rows.remove(rowKey);
        // Writes only when cleanup removed something.
        if (!cleaned.toString().equals(state.toString())) {
            put(port, state, cleaned);
            state = cleaned;
        }
        int advanced = 0;
        for (int stepIndex = 0; stepIndex < requestedAdvances; stepIndex++) {
            port.active();
            // Tasks are re-read each step because a step may add, finish or expire tasks.
            active = tasks(port);
            // Pick the due task that was attempted longest ago.
            String selectedKey = null;
            long oldestAttempt = Long.MAX_VALUE;
            for (String taskKey : active.keySet()) {
                JSONObject row = state.getJSONObject("rows").optJSONObject(taskKey);
                // A task without a row counts as due with last_at 0, so it is chosen before any
                // attempted task. Recorded attempts are at least now, which is 1 or more.
                long nextAt = row == null ? 0 : row.getLong("next_at");
                long lastAt = row == null ? 0 : row.getLong("last_at");
                if (nextAt <= port.now()
                        && (selectedKey == null || lastAt < oldestAttempt)) {
                    selectedKey = taskKey;
                    oldestAttempt = lastAt;
                }
            }
            if (selectedKey == null) break;
            JSONObject old = state.getJSONObject("rows").optJSONObject(selectedKey);
            JSONObject next = copy(state);
            String phase;
            int failures;
            long delay;
            try {
                JSONObject result = port.step(copy(active.get(selectedKey)));
                port.active();
                phase = result.getString("phase");
                // Done phases get -1, which deletes the row. Waiting phases retry in 15 seconds,
                // and working phases are due at once. An unknown phase throws inside the try, so
                // it lands in the catch as "attention".
                if (Arrays.asList("activated", "committed").contains(phase)) delay = -1;
                else if (Arrays.asList("awaiting-history", "awaiting-recipient",
                        "awaiting-confirmation").contains(phase)) delay = 15000;
                else if (Arrays.asList("collecting", "collected", "encrypting", "ready",
                        "uploading", "uploaded", "accepted", "receiving", "ack-ready",
                        "acknowledged").contains(phase)) delay = 0;
                else throw new SecurityException("Неизвестное состояние подготовки истории");
                // Counts both finished and immediately continuing steps.
                if (delay <= 0) advanced++;
                failures = 0;
            } catch (Exception error) {
                port.active();
                // Backoff is 15000 × 2^(failures−1) capped at 300000. Failures 1 to 5 give 15, 30,
                // 60, 120 and 240 seconds, and 6 would give 480, so it is capped at 300. Security
                // errors are marked "attention", all others "retry".
                failures = Math.min(6, (old == null
                        ? 0 : old.getInt("failures")) + 1);
                delay = Math.min(300000, 15000 * (1L << (failures - 1)));
                phase = error instanceof SecurityException ? "attention" : "retry";
            }
            // Keep last_at strictly increasing across all rows.
            long attempt = port.now();
            JSONObject rowSet = state.getJSONObject("rows");
            Iterator<String> rowIterator = rowSet.keys();
            while (rowIterator.hasNext()) {
                attempt = Math.max(attempt, rowSet.getJSONObject(rowIterator.next())
                        .getLong("last_at") + 1);
            }
            // next_at never passes the task's own expiry.
            if (delay < 0) next.getJSONObject("rows").remove(selectedKey);
            else next.getJSONObject("rows").put(selectedKey, new JSONObject()
                    .put("phase", phase).put("last_at", attempt)
                    .put("next_at", Math.min(active.get(selectedKey).getLong("expires_at"),
                            port.now() + delay)).put("failures", failures));
            put(port, state, next);
            state = next;
        }
        port.active();
        // Each remaining task contributes its wait until next_at, floored at 0. A task without a
        // row waits 0, which clamps up to 1000 ms. With no tasks, delay_ms is 0.
        LinkedHashMap<String, JSONObject> remainingTasks = tasks(port);
        long minDelay = Long.MAX_VALUE;
        for (String taskKey : remainingTasks.keySet()) {
            JSONObject row = state.getJSONObject("rows").optJSONObject(taskKey);
            minDelay = Math.min(minDelay, Math.max(0, (row == null
                    ? 0 : row.getLong("next_at")) - port.now()));
        }
        return new JSONObject().put("advanced", advanced)
                .put("remaining", remainingTasks.size()).put("delay_ms",
                minDelay == Long.MAX_VALUE ? 0L : Math.max(1000, Math.min(300000, minDelay)));
    }

    private GroupHistoryWork() {}
}
