/*
 * Runs conference actions behind a microphone permission check. microphone runs the action at once
 * if RECORD_AUDIO is granted; otherwise it stores the action for that activity and requests the
 * permission with code MIC. The activity must pass its permission result to permission, which runs
 * the stored action on grant or shows a toast. picker opens the conference picker behind this
 * check.
 */
package ru.selvilor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.Map;
import java.util.WeakHashMap;

/** Shared UI entry points for the microphone permission and the conference picker. */
final class ConferenceUI {
    static final int MIC = 740;
    /**
     * Weak keys keep a pending action from holding a destroyed activity; a new request replaces
     * the activity's earlier one.
     */
    private static final Map<Activity, Runnable> permissions = new WeakHashMap<>();

    static void microphone(Activity activity, Runnable action) {
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            action.run();
            return;
        }
        permissions.put(activity, action);
        activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC);
    }

    static boolean permission(Activity activity, int request, int[] results) {
        // Returns false for other request codes so the caller can handle them itself.
        if (request != MIC) return false;
        Runnable action = permissions.remove(activity);
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && action != null) {
            action.run();
        } else {
            Toast.makeText(activity, "Для разговора нужен доступ к микрофону", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    static void picker(Activity activity, String threadId, String sourceCallId, String conferenceId) {
        // Only a brand-new conference with no ids is blocked while another call is busy; that call
        // is shown instead.
        if (conferenceId.isEmpty() && sourceCallId.isEmpty() && OngoingCall.busy()) {
            OngoingCall.open(activity);
            return;
        }
        microphone(activity, () -> activity.startActivity(
                new Intent(activity, ConferencePickerActivity.class)
                        .putExtra("thread_id", threadId)
                        .putExtra("source_call_id", sourceCallId)
                        .putExtra("conference_id", conferenceId)));
    }
}
