package ru.selvilor.app;

import java.time.Instant;

import org.signal.libsignal.protocol.state.SessionRecord;

/** Readiness check for Signal sessions. */
final class SignalSessionReadiness {
    /**
     * A session is usable only when it exists and has a sender chain at the
     * given time.
     */
    static boolean usable(SessionRecord session) {
        // Uses the current wall-clock time.
        return usable(session, Instant.now());
    }

    static boolean usable(SessionRecord session, Instant now) {
        // A null record means no session, which is never usable.
        return session != null && session.hasSenderChain(now);
    }

    private SignalSessionReadiness() {
    }
}
