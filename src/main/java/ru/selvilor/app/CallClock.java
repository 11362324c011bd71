package ru.selvilor.app;

import java.util.Locale;

/** Elapsed call time: "m:ss", or "h:mm:ss" from the first hour on. */
final class CallClock {
    static String format(long elapsedMs) {
        long seconds = Math.max(0, elapsedMs) / 1000;
        return seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private CallClock() {}
}
