/*
 * Static one-line wrappers that each make a single platform call on the object they are given,
 * returning its result where there is one. noOp does nothing at all.
 */
package ru.selvilor.app;

import android.app.Notification;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

import java.util.concurrent.Executor;

public final class PlatformCalls {
    public static void noOp() {
    }

    /**
     * Returns a new, unconfigured biometric prompt builder for the given context.
     */
    public static BiometricPrompt.Builder newBiometricPromptBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    /**
     * Executor that runs tasks on the activity's main thread.
     */
    public static Executor chatMainExecutor(ChatActivity chatActivity) {
        return chatActivity.getMainExecutor();
    }

    public static Executor appLockMainExecutor(AppLockActivity appLockActivity) {
        return appLockActivity.getMainExecutor();
    }

    /**
     * setShowWhenLocked lets this activity be shown above the lock screen when enabled is true.
     */
    public static void showOverLockScreen(CallActivity callActivity, boolean enabled) {
        callActivity.setShowWhenLocked(enabled);
    }

    /**
     * setTurnScreenOn makes the screen turn on when this activity resumes, if enabled is true.
     */
    public static void turnCallScreenOn(CallActivity callActivity, boolean enabled) {
        callActivity.setTurnScreenOn(enabled);
    }

    /**
     * Calls the startForeground overload that also takes a foreground service type.
     */
    public static void startRadioForeground(RadioOverlayService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static void startConferenceForeground(ConferenceSessionService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static void startCallForeground(CallSessionService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static void startLocationForeground(LinkLocationService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static void startWatchForeground(WatchService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }
}
