package ru.selvilor.app;

final class LinkIntroPolicy {
    static final long EDUCATION_MS = 2_000L;
    static final long WELCOME_MS = 5_000L;
    private boolean introClaimed;

    // A stored deadline is honoured only if it lies within the welcome window; otherwise the intro is claimed once.
    synchronized long deadline(boolean active, long storedDeadline, long now) {
        if (!active) return 0;
        if (storedDeadline > 0) {
            introClaimed = true;
            // A deadline already past, or more than 5 s ahead, yields 0.
            return storedDeadline > now && storedDeadline - now <= WELCOME_MS ? storedDeadline : 0;
        }
        // Without a stored deadline, only the first call opens a fresh window.
        if (introClaimed) return 0;
        introClaimed = true;
        return now + WELCOME_MS;
    }

    static boolean educationSeen(long elapsed) {
        return elapsed >= EDUCATION_MS;
    }

}
