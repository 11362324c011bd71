/*
 * Tracks one call's phase. update() applies server states whose timestamp is not older than
 * revision, answer() moves RINGING to ANSWERING, and end() forces ENDED. Once ENDED, every later
 * update() or answer() returns false.
 */
package ru.selvilor.app;

/** Call phase machine; updates older than the last revision or after the end are ignored. */
public final class CallState {
    public enum Phase { RINGING, ANSWERING, CONNECTING, ACTIVE, ENDED }
    public final String id;
    public Phase phase = Phase.RINGING;
    public long revision;

    public CallState(String id) { this.id = id; }

    public boolean update(String state, long updatedAt) {
        // Equal timestamps pass, and revision advances even when the state is then rejected.
        if (phase == Phase.ENDED || updatedAt < revision) return false;
        revision = updatedAt;
        if ("ended".equals(state)) { phase = Phase.ENDED; return true; }
        // A server active state moves the call to CONNECTING unless it is already ACTIVE.
        if ("active".equals(state)) { if (phase != Phase.ACTIVE) phase = Phase.CONNECTING; return true; }
        // ringing only confirms a call that is still ringing; after answer() it returns false.
        if ("ringing".equals(state) && phase == Phase.RINGING) return true;
        return false;
    }

    public boolean answer() {
        if (phase != Phase.RINGING) return false;
        phase = Phase.ANSWERING; return true;
    }

    public void end() { phase = Phase.ENDED; }
    public boolean ringing() { return phase == Phase.RINGING; }
}
