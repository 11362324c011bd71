/*
 * Declines the conference whose id is in the "conference" extra. goAsync keeps the broadcast alive
 * until a task queued on ConferenceManager.io finishes it.
 */
package ru.selvilor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Declines the conference named in a notification action. */
public class ConferenceActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String callId = intent.getStringExtra("conference");
        if (callId == null) return;
        PendingResult result = goAsync();
        ConferenceManager.decline(context, callId);
        ConferenceManager.io.execute(result::finish);
    }
}
