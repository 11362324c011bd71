/*
 * Starts MainActivity in a new, cleared task, then kills the previous process passed in the intent
 * and finally its own.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Restarts the app in a fresh process after logout. */
public final class AccountRestartActivity extends Activity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int processToStop = getIntent().getIntExtra("previous_process", 0);
        if (processToStop > 0 && processToStop != android.os.Process.myPid()) {
            android.os.Process.killProcess(processToStop);
        }
        startActivity(new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
