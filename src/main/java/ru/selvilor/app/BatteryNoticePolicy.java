/*
 * Computes the next battery-warning state from one sample. Invalid samples give null. The warned
 * flag clears once the level has stayed at 35% or more for two minutes. A notice fires once at 20%
 * or below while not charging. Dropping below 35% resets the high-level start to 0.
 */
package ru.selvilor.app;

/** Tracks phone-battery warning hysteresis independently of Android API. */
final class BatteryNoticePolicy {
    static final class State {
        final long at;
        final long highSince;
        final boolean warned;
        final boolean notify;
        State(long at, long highSince, boolean warned, boolean notify) {
            this.at = at;
            this.highSince = highSince;
            this.warned = warned;
            this.notify = notify;
        }
    }

    static State next(long previousAt, long previousHighSince, boolean previousWarned,
            int percent, boolean charging, long sampleAt, long now) {
        // Rejects a sample that is more than five minutes old, more than two minutes in the
        // future, or not newer than the previous one.
        if (percent < 0 || percent > 100 || sampleAt <= previousAt
                || sampleAt <= 0 || sampleAt > now + 120_000 || now - sampleAt > 5 * 60_000) return null;
        long highSince = 0L;
        boolean warned = previousWarned;
        if (percent >= 35) {
            highSince = previousHighSince;
            if (highSince <= 0) highSince = sampleAt;
            if (sampleAt - highSince >= 2 * 60_000) warned = false;
        }
        boolean notify = percent <= 20 && !charging && !warned;
        return new State(sampleAt, highSince, warned || notify, notify);
    }

    private BatteryNoticePolicy() {}
}
