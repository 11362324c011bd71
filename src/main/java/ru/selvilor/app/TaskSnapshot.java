/*
 * Shows a dialog with stack traces of the app's busy background threads. It picks threads named
 * with the pool-, Mayak or mayak prefixes, skips the calling thread, and skips threads idle in
 * ThreadPoolExecutor.getTask waiting for work.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.Map;

final class TaskSnapshot {
    static void show(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry :
                Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (thread == Thread.currentThread()) continue;
            if (!thread.getName().startsWith("pool-") &&
                    !thread.getName().startsWith("Mayak") &&
                    !thread.getName().startsWith("mayak")) {
                continue;
            }
            boolean waiting = false;
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName()
                        .equals("java.util.concurrent.ThreadPoolExecutor") &&
                        frame.getMethodName().equals("getTask")) {
                    waiting = true;
                    break;
                }
            }
            if (waiting) continue;
            text.append(thread.getName()).append(' ')
                    .append(thread.getState()).append('\n');
            // Each thread gets at most its top 14 frames.
            for (int index = 0; index < Math.min(14,
                    entry.getValue().length); index++) {
                text.append(entry.getValue()[index]).append('\n');
            }
            text.append('\n');
            // The size check runs after a whole thread is appended, so the text can go somewhat
            // past 12,000 characters before stopping.
            if (text.length() > 12_000) break;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Состояние текущих задач")
                .setMessage(text.length() == 0
                        ? "Нет занятых фоновых задач" : text.toString())
                .setPositiveButton("Закрыть", null)
                .show();
    }
}
