/*
 * Pure decision helpers with no Android calls. They map permission, delivery, timing and
 * lock-screen facts to a State or a Surface that callers act on. `post` retries a failed
 * high-fidelity notification once in the plain form.
 */
package ru.selvilor.app;

final class PhoneReadinessPolicy {
    enum State { GRANTED, ACTION, UNAVAILABLE, UNKNOWN }
    enum Surface { ACTIVITY, REQUEST_FULL_SCREEN, NOTIFICATION, UNAVAILABLE }

    interface NotificationAttempt {
        void post(boolean hifi);
    }

    private PhoneReadinessPolicy() {}

    /**
     * Returns whether the high-fidelity form went out. If it throws, one plain retry follows, and
     * a failure there propagates. A plain attempt that throws is rethrown with no retry.
     */
    static boolean post(boolean hifi, NotificationAttempt attempt) {
        try {
            attempt.post(hifi);
            return hifi;
        } catch (RuntimeException e) {
            if (!hifi) throw e;
            attempt.post(false);
            return false;
        }
    }

    static State permission(boolean granted, boolean required,
                            boolean supported, boolean restricted,
                            boolean denied, boolean requestUsed) {
        // A permission that is not required also takes this branch even when granted, so it yields
        // UNAVAILABLE or UNKNOWN, never GRANTED. ACTION needs required plus an unused request.
        if (!required || !granted) {
            if (!supported || restricted || denied) return State.UNAVAILABLE;
            return required && !requestUsed ? State.ACTION : State.UNKNOWN;
        }
        return State.GRANTED;
    }

    static boolean fresh(long recorded, long now, long ttl) {
        // A non-positive `recorded` means never recorded. A `now` before `recorded` counts as
        // stale. Example: ttl 120000 and recorded 1000 give fresh at now 121000 and stale at
        // 121001.
        return recorded > 0 && now >= recorded && now - recorded <= ttl;
    }

    static State delivery(boolean delivered, boolean preferred,
                          long recorded, long now) {
        // The freshness window is 2 × 60000 = 120000 ms. A preferred route past that window with
        // no delivery falls to UNKNOWN.
        if (delivered || (preferred && fresh(recorded, now, 2L * 60_000))) {
            return State.GRANTED;
        }
        return preferred ? State.UNKNOWN : State.ACTION;
    }

    static Surface surface(boolean activityReady, boolean deviceLocked,
                           boolean audible, int alarmVolume, boolean allowed) {
        // A ready, unlocked activity wins even when silent. Otherwise volume 1–3, or full screen
        // not allowed, gives NOTIFICATION, and 4 or more with allowed gives REQUEST_FULL_SCREEN.
        if (activityReady && !deviceLocked) return Surface.ACTIVITY;
        if (!audible || alarmVolume <= 0) return Surface.UNAVAILABLE;
        return allowed && alarmVolume >= 4 ? Surface.REQUEST_FULL_SCREEN
                : Surface.NOTIFICATION;
    }

    static boolean automaticIssue(State state, boolean enabled,
                                  boolean recentlyShown) {
        return enabled && state == State.ACTION && !recentlyShown;
    }

    static boolean shouldPrompt(boolean shownForVersion, boolean stillMissing,
                                boolean requestedByUser) {
        return (!shownForVersion && stillMissing) || requestedByUser;
    }
}
