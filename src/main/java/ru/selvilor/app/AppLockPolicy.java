/*
 * Holds the app lock's pure decision rules: PIN formats, the mapping between delay choices and
 * menu indices, and when the gate must show. It reads no Android state, so AppLockManager supplies
 * every input.
 */
package ru.selvilor.app;

final class AppLockPolicy {
    static final String[] LABELS = {
            "Только вручную · не спрашивать автоматически",
            "Сразу после сворачивания",
            "Через 30 секунд",
            "Через 1 минуту",
            "Через 5 минут",
            "Через 15 минут"
    };
    /**
     * Matches LABELS index for index; -1 marks manual-only, and the rest are milliseconds after
     * backgrounding.
     */
    static final long[] DELAYS = {-1, 0, 30_000, 60_000, 300_000, 900_000};

    /**
     * With variable true it accepts 4–8 digits; with false it accepts exactly 6.
     */
    static boolean validPin(String pin, boolean variable) { return pin != null && pin.matches(variable ? "[0-9]{4,8}" : "[0-9]{6}"); }

    static boolean distinctStarts(String ordinary, String emergency) { return validPin(ordinary, true) && validPin(emergency, true) && !ordinary.substring(0, 4).equals(emergency.substring(0, 4)); }

    /**
     * Disabled maps to 0; otherwise the index of the exact delay. An unknown delay falls back to
     * 2, e.g. 120000 gives 2, and the loop starts at 1 so -1 is never matched.
     */
    static int selection(boolean enabled, long delayMs) {
        if (!enabled) return 0;
        for (int i = 1; i < DELAYS.length; i++) if (DELAYS[i] == delayMs) return i;
        return 2;
    }

    private AppLockPolicy() {}

    /**
     * Requires sign-in, then any of: not yet configured, a manual lock, or protection enabled
     * without an unlocked session. E.g. signed in, configured, enabled, unlocked and no manual
     * lock gives false.
     */
    static boolean gate(boolean signedIn, boolean supported, boolean configured,
                        boolean enabled, boolean manualLock, boolean sessionUnlocked) {
        return signedIn && ((supported && !configured) || (supported && manualLock)
                || (enabled && (!configured || !sessionUnlocked)));
    }
}
