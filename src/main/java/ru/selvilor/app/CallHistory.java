package ru.selvilor.app;

import org.json.JSONObject;

/** Reads the call history entries of the /state snapshot. */
final class CallHistory {
    /**
     * An ended call is missed by userId when userId was the callee, the call was never accepted
     * and userId did not decline it.
     */
    static boolean missed(JSONObject call, String userId) {
        return call != null && "ended".equals(call.optString("status"))
                && !userId.isEmpty() && userId.equals(call.optString("callee_id"))
                && call.optLong("accepted_at", 0) <= 0
                && !"declined".equals(call.optString("reason"));
    }

    private CallHistory() {}
}
