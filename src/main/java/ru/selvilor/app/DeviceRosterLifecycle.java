package ru.selvilor.app;

import org.json.JSONArray;
import org.json.JSONObject;

/** Покрытые кейсы: отсутствие и наличие anchor/state/pending, secondary, needs-controller, auto-initialize/resume и UI-required. */
final class DeviceRosterLifecycle {
    /**
     * One hour in milliseconds. A controller renews once its state expires within this window; for
     * example, expires_at minus now equal to 3,600,000 still triggers a renew, because the test is
     * less than or equal.
     */
    private static final long MARGIN = 3_600_000L;
    /**
     * Takes an operation object of kind initialize, renew or resume. The returned object's "state"
     * is later checked against the reread record.
     */
    interface Publish { JSONObject operation(JSONObject operation) throws Exception; }
    /**
     * Returns the stored roster record, which may hold "state", "anchor" and "pending" objects.
     */
    interface Read { JSONObject record() throws Exception; }
    /**
     * Deep copy through a JSON text round trip, so callers can change the result freely; null
     * becomes an empty object.
     */
    private static JSONObject copy(JSONObject object) throws Exception { return object == null ? new JSONObject() : new JSONObject(object.toString()); }
    /**
     * Device ids are 1 to 128 characters from the listed set.
     */
    private static boolean isDeviceId(Object value) { return value instanceof String && ((String) value).matches("[A-Za-z0-9._:-]{1,128}"); }
    private static boolean identity(Object value) { return value instanceof String && ((String) value).matches("B[Q-Za-f][A-Za-z0-9+/]{42}"); }
    /**
     * Accepts only integral, non-negative Numbers up to 9,007,199,254,740,991 (2^53−1). For
     * example, 2.5 fails because its doubleValue differs from its longValue.
     */
    private static boolean number(Object value) { if (!(value instanceof Number)) return false; Number number = (Number) value; return number.doubleValue() == number.longValue() && number.longValue() >= 0 && number.longValue() <= 9_007_199_254_740_991L; }
    /**
     * Signal device ids must be whole numbers from 1 to 127.
     */
    private static boolean isSignalDeviceId(Object value) { return number(value) && ((Number) value).longValue() >= 1 && ((Number) value).longValue() <= 127; }
    /**
     * getLong is reached only after both signal_device_id values have passed isSignalDeviceId, so
     * it cannot throw here.
     */
    private static boolean sameDevice(JSONObject left, JSONObject right) throws Exception {
        return left.optString("device_id").equals(right.optString("device_id")) && left.optString("identity_key").equals(right.optString("identity_key")) && isSignalDeviceId(left.opt("signal_device_id")) && isSignalDeviceId(right.opt("signal_device_id")) && left.getLong("signal_device_id") == right.getLong("signal_device_id");
    }
    /**
     * Every rejection raised in this class is a SecurityException.
     */
    private static SecurityException invalid(String message) { return new SecurityException(message); }
    /**
     * Makes no changes. It returns either {operation:{kind}} for maintain to publish, or a
     * terminal {status, maybe state}.
     */
    private static JSONObject plan(String userId, JSONObject device, JSONObject roster, boolean initialize, long now) throws Exception {
        if (!isDeviceId(userId) || !isDeviceId(device.opt("device_id")) || !identity(device.opt("identity_key")) || !isSignalDeviceId(device.opt("signal_device_id")) || now < 0 || now > 9_007_199_254_740_991L) throw invalid("Неверный локальный профиль состава");
        // A key that is present but not an object is rejected, because optJSONObject would
        // otherwise silently read it as absent.
        for (String key : new String[]{"state", "anchor", "pending"}) if (roster.has(key) && roster.optJSONObject(key) == null) throw invalid("Неверная запись состава");
        JSONObject state = roster.optJSONObject("state"); JSONObject anchor = roster.optJSONObject("anchor"); JSONObject pending = roster.optJSONObject("pending");
        if (anchor != null && (!isDeviceId(anchor.opt("device_id")) || !userId.equals(anchor.opt("user_id")) || !identity(anchor.opt("identity_key")) || !isSignalDeviceId(anchor.opt("signal_device_id")))) throw invalid("Неверный подтверждённый корень");
        if (state != null) {
            boolean controllerPresent = false; boolean devicePresent = false; JSONArray devices = state.optJSONArray("devices");
            // getJSONObject throws if an element is not an object. The controller must appear in
            // devices, and the local device must appear with an identical key and signal id.
            if (devices != null) for (int i = 0; i < devices.length(); i++) { JSONObject item = devices.getJSONObject(i); controllerPresent |= item.optString("device_id").equals(state.optString("controller_device_id")); devicePresent |= sameDevice(item, device); }
            // A state is valid only with an anchor. Its lifetime must be positive and at most
            // 86,400,000 ms. issued_at may lead now by at most 120,000 ms; for example, with now
            // at 0, an issued_at of 120,001 is rejected.
            if (anchor == null || !userId.equals(state.opt("user_id")) || !isDeviceId(state.opt("controller_device_id")) || !number(state.opt("sequence")) || !number(state.opt("issued_at")) || !number(state.opt("expires_at")) || state.getLong("expires_at") <= state.getLong("issued_at") || state.getLong("expires_at") - state.getLong("issued_at") > 86_400_000L || state.getLong("issued_at") > now + 120_000L || !(state.opt("hash") instanceof String) || !state.getString("hash").matches("[a-f0-9]{64}") || !controllerPresent) throw invalid("Неверный сохранённый состав");
            if (!devicePresent) throw invalid("Локальный ключ не входит в подтверждённый состав");
        } else if (anchor != null && !sameDevice(anchor, device)) throw invalid("Нельзя автоматически заменить подтверждённый корень");
        // Pending takes precedence over freshness. A pending initialize or renew is resumed by the
        // controller, or by any device when no state exists. Other kinds return action-required.
        if (pending != null) { String kind = pending.getJSONObject("operation").optString("kind"); if (!kind.equals("initialize") && !kind.equals("renew")) return new JSONObject().put("status", "action-required"); if (state != null && !device.getString("device_id").equals(state.getString("controller_device_id"))) throw invalid("Продолжить публикацию может только контроллер"); return new JSONObject().put("operation", new JSONObject().put("kind", "resume")); }
        // Without state, initialize is requested only when the caller allows it.
        if (state == null) return initialize ? new JSONObject().put("operation", new JSONObject().put("kind", "initialize")) : new JSONObject().put("status", "needs-initialization");
        // A non-controller device stays secondary until expires_at passes; after that it needs the
        // controller.
        if (!device.getString("device_id").equals(state.getString("controller_device_id"))) return new JSONObject().put("status", state.getLong("expires_at") > now ? "secondary" : "needs-controller").put("state", copy(state));
        if (state.getLong("expires_at") - now <= MARGIN) return new JSONObject().put("operation", new JSONObject().put("kind", "renew"));
        return new JSONObject().put("status", "ready").put("state", copy(state));
    }
    /**
     * Returns the final plan status with a "publications" count added.
     */
    static JSONObject maintain(String userId, JSONObject device, boolean initialize, Read read, Publish publish, DeviceRosterClient.Active active, DeviceRosterClient.Clock clock) throws Exception {
        JSONObject current = copy(device);
        int publications = 0;
        // Repeats read, plan and publish until the plan has no operation. A third publication
        // throws, for example after resume then renew. After each publish, the reread record must
        // have no pending entry and must match the published hash and sequence.
        for (; ; ) { active.check(); JSONObject record = copy(read.record()); JSONObject plan = plan(userId, current, record, initialize, clock.now()); if (!plan.has("operation")) return plan.put("publications", publications); if (publications == 2) throw invalid("Время состава изменилось во время продления. Повторите действие."); JSONObject published = publish.operation(plan.getJSONObject("operation")); active.check(); publications++; JSONObject reread = copy(read.record()); JSONObject localState = reread.optJSONObject("state"); JSONObject publishedState = published == null ? null : published.optJSONObject("state"); if (reread.has("pending") || localState == null || publishedState == null || !localState.get("hash").equals(publishedState.opt("hash")) || !localState.get("sequence").equals(publishedState.opt("sequence"))) throw invalid("Подписанный состав не сохранён локально"); } }
}
