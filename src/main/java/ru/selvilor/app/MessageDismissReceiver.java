package ru.selvilor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ignores the intent's contents; its only effect is MessageAttention.attend().
 */
public final class MessageDismissReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context context, Intent intent) {
		// Dismissing the notification counts as attending to the messages.
		MessageAttention.attend();
	}
}
