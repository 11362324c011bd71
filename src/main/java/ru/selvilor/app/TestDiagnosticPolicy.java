package ru.selvilor.app;

/** What test diagnostics may count: the listed code families, capped durations, 7 latency buckets, API route groups. */
final class TestDiagnosticPolicy {
    /** Upper bounds of buckets 0..5 in ms; bucket 6 is everything slower. */
    private static final long[] BUCKETS = {100, 300, 1_000, 3_000, 10_000, 30_000};
    private TestDiagnosticPolicy() {}

    static boolean allowed(String code) {
        return code != null && code.matches("(service|message|pickup|round|exit|feedback|api|chat\\.load)\\.[a-z0-9_.]{1,48}");
    }

    /** Negative (clock) values count as 0; one event counts at most an hour. */
    static long duration(long ms) {
        return Math.max(0L, Math.min(ms, 3_600_000L));
    }

    static int bucket(long ms) {
        int bucket = 0;
        while (bucket < BUCKETS.length && ms >= BUCKETS[bucket]) bucket++;
        return bucket;
    }

    /**
     * Api passes the request path here. The diagnostics routes themselves give "", so sending a
     * batch never creates the next one.
     */
    static String route(String path, boolean asset) {
        String p = path == null ? "" : path.split("\\?", 2)[0];
        if (p.isEmpty() || p.startsWith("/diagnostics")) return "";
        if (asset || p.matches("/(chat-media|chat-voice|voice)(/.*)?")) return "media";
        if (p.equals("/state")) return "state";
        if (p.matches("/(calls|conference-calls|radio-rooms)(/.*)?")) return "call";
        if (p.matches("/(chats|chat-groups)(/.*)?")) return "chat";
        return "other";
    }
}
