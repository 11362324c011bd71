package ru.selvilor.app;

public final class UrgentRetry {
    // Jitter-free delay: 2 s, doubling per attempt, capped at 15 s.
    public static long delay(int attempt) {
        // Attempts 0 or 1 give 2 s; attempt 4 onward gives 16 s, capped to 15 s.
        int shift = Math.min(3, Math.max(0, attempt - 1));
        return Math.min(15_000L, 2_000L << shift);
    }
}
