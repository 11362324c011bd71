/*
 * Maps a server presence snapshot to UNKNOWN, ONLINE or OFFLINE and filters presence events
 * against that snapshot.
 */
package ru.selvilor.app;

// Статус присутствия по снимку сервера; устаревший снимок даёт UNKNOWN.
final class LinkPresencePolicy {
    static final int UNKNOWN = 0;
    static final int ONLINE = 1;
    static final int OFFLINE = 2;

    static final long ONLINE_WINDOW = 60_000L;
    static final long MAX_SNAPSHOT_AGE = 20_000L;

    private LinkPresencePolicy() {
    }

    static int status(boolean ready, long onlineAt, long statusServerTime,
                      long statusLocalTime, long nowLocalTime) {
        if (!ready || !fresh(statusServerTime, statusLocalTime, nowLocalTime)) return UNKNOWN;
        if (onlineAt <= 0) return OFFLINE;
        // Shifts the snapshot's server time forward by the local time elapsed since it arrived.
        // Example: server 1,000,000, received at local 500,000, now 510,000 gives 1,010,000;
        // onlineAt 960,000 is 50,000 ms ago, under the window, so ONLINE.
        long serverNow = statusServerTime + nowLocalTime - statusLocalTime;
        return serverNow - onlineAt < ONLINE_WINDOW ? ONLINE : OFFLINE;
    }

    // Событие принимается, только если оно новее снимка и относится к тому же пользователю.
    static boolean accept(long changedAt, long statusRevision, String eventUserId, String statusUserId) {
        return changedAt > statusRevision && eventUserId != null && !eventUserId.isEmpty()
                && eventUserId.equals(statusUserId);
    }

    /**
     * A snapshot counts as fresh only when both times are set, the local clock has not gone
     * backwards, and it is under 20,000 ms old.
     */
    static boolean fresh(long serverTime, long localTime, long nowLocalTime) {
        return serverTime > 0 && localTime > 0 && nowLocalTime >= localTime
                && nowLocalTime - localTime < MAX_SNAPSHOT_AGE;
    }
}
