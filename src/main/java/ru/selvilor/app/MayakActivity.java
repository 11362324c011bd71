/*
 * Base activity that places a call bar above whatever content a subclass sets, and keeps that bar
 * matched to the current call. Each setContentView overload builds a vertical screen: the bar on
 * top, then a frame that holds the content and fills the remaining height. While the activity is
 * resumed, a main-thread tick runs every second. It reads OngoingCall.state() to show or hide the
 * bar, then pushes the update and message banners down by the bar's height. The activity records
 * the UiScale revision when its context is attached and recreates itself on resume if that
 * revision has changed.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MayakActivity extends Activity {
	/**
	 * Bound to the main looper, so the tick runs on the UI thread and can touch the bar's views
	 * directly.
	 */
	private final Handler callClock = new Handler(Looper.getMainLooper());
	private LinearLayout callBar;
	private RoundIconView callIcon;
	private TextView callLabel;
	private int displayRevision;
	/**
	 * Reposts itself after 1000 ms, so it keeps running until removeCallbacks in onPause or
	 * onDestroy stops it.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			updateCallBar();
			callClock.postDelayed(this, 1000);
		}
	};

	@Override
	protected void attachBaseContext(Context base) {
		// Captured before the context is wrapped; onResume compares against this value to detect a
		// scale change made while the activity was not in front.
		displayRevision = UiScale.revision(base);
		super.attachBaseContext(UiScale.wrap(base));
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(withCallBar(view));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(withCallBar(view));
	}

	@Override
	public void setContentView(int layoutResID) {
		// Goes through the View overload so inflated layouts get the call bar too.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	/**
	 * Builds fresh views on every call and overwrites callBar, callIcon and callLabel, so updates
	 * always target the bar currently on screen.
	 */
	private View withCallBar(View content) {
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		screen.setBackgroundColor(Design.PAGE);
		callBar = new LinearLayout(this);
		callBar.setGravity(Gravity.CENTER_VERTICAL);
		callBar.setPadding(Design.dp(this, 12), Design.dp(this, 5), Design.dp(this, 12), Design.dp(this, 5));
		callBar.setMinimumHeight(Design.dp(this, 48));
		callBar.setBackground(Design.surface(this, Design.SELECTED, 0));
		callIcon = new RoundIconView(this);
		callIcon.configure("phone", Design.BLUE, "Текущий разговор");
		callBar.addView(callIcon, new LinearLayout.LayoutParams(Design.dp(this, 28), Design.dp(this, 28)));
		callLabel = Design.text(this, "", 13, true);
		callLabel.setTextColor(Design.BLUE);
		callLabel.setMaxLines(2);
		callLabel.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		labelParams.leftMargin = Design.dp(this, 8);
		callBar.addView(callLabel, labelParams);
		callBar.addView(Design.text(this, "›", 23, false));
		callBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { OngoingCall.open(MayakActivity.this); }
		});
		screen.addView(callBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		FrameLayout host = new FrameLayout(this);
		// Tags the content frame so it can be found by tag in the view tree.
		host.setTag("mayak_call_content");
		host.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Height 0 with weight 1 makes the content frame take all the height the bar leaves.
		screen.addView(host, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		// Sets the bar's visibility right away, so it is correct before the first tick runs.
		updateCallBar();
		return screen;
	}

	private void updateCallBar() {
		// The tick can fire before any content view exists, and then there is no bar to update.
		if (callBar == null) return;
		OngoingCall.State call = OngoingCall.state();
		// The bar stays hidden while the app-lock gate is needed, so call details are not shown on
		// a locked app.
		boolean visible = call != null && !AppLockManager.needsGate(this);
		callBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible) {
			// Icon choice: video wins over group, which wins over voice.
			callIcon.configure(call.video ? "camera" : (call.group ? "group" : "phone"), Design.BLUE, "Текущий разговор");
			String title = call.title + " · " + call.detail;
			callLabel.setText(title);
			callBar.setContentDescription(title + ". Вернуться к разговору");
		}
		// Runs even when the bar is hidden, so banners move back up once a call ends.
		updateBannerOffset();
	}

	private void updateBannerOffset() {
		View banner = getWindow().getDecorView().findViewWithTag("mayak.update.banner");
		if (banner != null && banner.getLayoutParams() instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
			// For example, at density 2 with a visible 96 px bar: 24 + 96 = 120 px.
			int top = Design.dp(this, 12) + ongoingCallHeight();
			// Params are reassigned only when the margin actually changes, so the one-second tick
			// does not request a layout every time.
			if (params.topMargin != top) {
				params.topMargin = top;
				banner.setLayoutParams(params);
			}
		}
		View message = getWindow().getDecorView().findViewWithTag("mayak.message.banner");
		if (message != null && message.getLayoutParams() instanceof FrameLayout.LayoutParams) {
			int statusId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			// Falls back to 24dp when the platform dimension cannot be found. For example, a 48 px
			// status bar at density 2 with a 96 px bar gives 48 + 16 + 96 = 160 px.
			int statusHeight = statusId == 0 ? Design.dp(this, 24) : getResources().getDimensionPixelSize(statusId);
			int top = statusHeight + Design.dp(this, 8) + ongoingCallHeight();
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) message.getLayoutParams();
			if (params.topMargin != top) {
				params.topMargin = top;
				message.setLayoutParams(params);
			}
		}
	}

	public int ongoingCallHeight() {
		// Returns at least 48dp while the bar is visible, because getHeight() is 0 before the
		// first layout pass. Returns 0 when there is no bar or it is hidden.
		return callBar != null && callBar.getVisibility() == View.VISIBLE ? Math.max(Design.dp(this, 48), callBar.getHeight()) : 0;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		// Every permission result is forwarded, whatever its request code.
		ConferenceUI.permission(this, requestCode, results);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (displayRevision != UiScale.revision(this)) {
			recreate();
			// Returning here keeps the tick from starting on an instance that is about to be
			// replaced.
			return;
		}
		LocationTelemetry.pruneExpired(this);
		// Removing the tick before posting keeps a repeated resume from running two ticks at once.
		callClock.removeCallbacks(tick);
		callClock.post(tick);
	}

	@Override
	protected void onPause() {
		callClock.removeCallbacks(tick);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		callClock.removeCallbacks(tick);
		super.onDestroy();
	}
}
