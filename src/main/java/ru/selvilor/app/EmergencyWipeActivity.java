/*
 * Finishes the local emergency clear on a background thread, then restarts into
 * AccountRestartActivity in a fresh task, passing along its own process id.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

public final class EmergencyWipeActivity extends Activity {
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE keeps this window out of screenshots and the recents preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        TextView status = new TextView(this);
        status.setText("Вход…"); status.setGravity(Gravity.CENTER); setContentView(status);
        // End the process that launched this screen, if it is a different one.
        int oldPid = getIntent().getIntExtra("previous_process", 0);
        // A missing extra yields 0, which skips the kill.
        if (oldPid > 0 && oldPid != Process.myPid()) Process.killProcess(oldPid);
        // On failure the status text becomes tappable, and recreate reruns onCreate, which repeats
        // the clear.
        new Thread(() -> {
            try {
                EmergencyClear.finishLocal(EmergencyWipeActivity.this);
                // CLEAR_TASK drops this task, and the next screen receives this process id.
                startActivity(new Intent(EmergencyWipeActivity.this, AccountRestartActivity.class)
                        .putExtra("previous_process", Process.myPid())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            } catch (Exception failed) { runOnUiThread(() -> { status.setText("Не удалось завершить вход. Повторите."); status.setOnClickListener(v -> recreate()); }); }
        }, "MayakErase").start();
    }
}
