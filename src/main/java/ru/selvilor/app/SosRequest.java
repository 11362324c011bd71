package ru.selvilor.app;

import android.content.Context;

public final class SosRequest {
    private SosRequest() {}

    /**
     * Callers treat an empty returned id as no signed-in account.
     */
    public static synchronized String begin(Context ignored) { return ""; }
}
