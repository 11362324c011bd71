package ru.selvilor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * The in-app message notification. It is never shown while that chat is
 * being read: then the message is already on the screen. Its lifetime is
 * bound to the foreground Activity that owns it.
 */
final class MessageBanner {
	private static final long DISMISS_MS = 6000;
	private static final String TAG = "mayak.message.banner";

	private static final Handler main = new Handler(Looper.getMainLooper());
	private static View banner;             // the one visible instance
	private static Runnable hide;
	private static WeakReference<Activity> owner = new WeakReference<>(null);

	/** True while the note is on screen. */
	static boolean showing() {
		return banner != null;
	}

	/** Dismiss only the note owned by the given Activity. */
	static void dismissFor(Activity activity) {
		// Identity check: a note attached to a different Activity's window is left in place.
		if (owner.get() == activity) dismiss();
	}

	/**
	 * Can be repeated: cancels the pending auto-hide, detaches the card if it is still attached,
	 * and leaves no owner.
	 */
	private static void dismiss() {
		if (hide != null) main.removeCallbacks(hide);
		if (banner != null && banner.getParent() instanceof android.view.ViewGroup)
			((android.view.ViewGroup) banner.getParent()).removeView(banner);
		banner = null;
		owner.clear();
	}

	static void show(Context context, String title, String text, Intent open) {
		// Posted so views are touched only on the main thread, whatever thread calls. The
		// foreground Activity is read when the post runs, not at call time.
		main.post(() -> {
			Activity a = MayakApplication.foreground();
			// Nothing is shown with no foreground Activity, on lock or splash screens, while the
			// target thread or peer is open, or when the lock gate is due. open must not be null,
			// because its extras are read here.
			if (a == null || a instanceof AppLockActivity ||
				a instanceof SplashActivity ||
				ChatActivity.isViewing(open.getStringExtra("thread_id")) ||
				ChatActivity.isViewingPeer(
					open.getStringExtra("focus_person")) ||
				AppLockManager.needsGate(a)) return;
			dismiss(); // never two notes — only the newest is relevant
			float d = a.getResources().getDisplayMetrics().density;

			LinearLayout card = new LinearLayout(a);
			card.setGravity(Gravity.CENTER_VERTICAL);
			card.setPadding(Math.round(16 * d), Math.round(12 * d),
				Math.round(8 * d), Math.round(12 * d));
			card.setBackground(Design.surface(a, -15451351,
				18));
			card.setTag(TAG);
			card.setElevation(Math.round(14 * d));

			LinearLayout textColumn = new LinearLayout(a);
			textColumn.setOrientation(LinearLayout.VERTICAL);
			TextView t = new TextView(a);
			t.setText(title);
			t.setTextColor(-1048588);
			t.setTextSize(15);
			t.setTypeface(null, Typeface.BOLD);
			t.setMaxLines(1);
			t.setEllipsize(TextUtils.TruncateAt.END);
			textColumn.addView(t);
			TextView m = new TextView(a);
			m.setText(text);
			m.setTextColor(-3611179);
			m.setTextSize(14);
			m.setMaxLines(2);
			m.setEllipsize(TextUtils.TruncateAt.END);
			textColumn.addView(m);
			card.addView(textColumn,
				new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			// Close belongs to the note itself, separate from the "open chat"
			// body tap: a notification can be dismissed without entering conversation.
			TextView close = new TextView(a);
			close.setText("×");
			close.setTextSize(27);
			close.setTextColor(-3611179);
			close.setGravity(Gravity.CENTER);
			close.setContentDescription("Закрыть уведомление");
			close.setOnClickListener(view -> dismiss());
			card.addView(close, new LinearLayout.LayoutParams(
				Math.round(44 * d), Math.round(44 * d)));
			card.setContentDescription(title + ". " + text);
			card.setOnClickListener(view -> {
				dismiss();
				a.startActivity(open);
			});

			// Full width, from the top edge of the Activity, below the
			// status bar.
			FrameLayout.LayoutParams lp =
				new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
			int sb = a.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
			// The status bar height, or 24 dp if the resource is missing, plus 8 dp. At density 3
			// the fallback gives 72 + 24 = 96 px.
			lp.topMargin = (sb != 0
				? a.getResources().getDimensionPixelSize(sb)
				: Math.round(24 * d)) + Math.round(8 * d);
			// An active-call strip has priority at the top: the note slides
			// beneath it.
			if (a instanceof MayakActivity)
				lp.topMargin +=
					((MayakActivity) a).ongoingCallHeight();
			lp.leftMargin = lp.rightMargin = Math.round(12 * d);
			ViewGroup root =
				(ViewGroup) a.getWindow()
					.getDecorView();
			// Attached to the decor view so the card overlays the Activity's whole content.
			root.addView(card, lp);
			banner = card;
			owner = new WeakReference<>(a);

			// 180 ms slide from above.
			card.setTranslationY(-Math.round(100 * d));
			card.animate().translationY(0).setDuration(180).start();

			// dismiss() above already removed the previous timer, so only the newest note's
			// auto-hide is pending.
			hide = MessageBanner::dismiss;
			main.postDelayed(hide, DISMISS_MS);
		});
	}

	private MessageBanner() {
	}
}
