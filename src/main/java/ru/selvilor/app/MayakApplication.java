/*
 * Sets up the app process and follows every activity's lifecycle to drive app lock, theme
 * recreation, background services and launch prompts. All work in onCreate happens only in the
 * main process. If an emergency block is active, the app only launches the wipe screen and does no
 * other setup. Started and stopped counts mark when the app goes to the background and comes back.
 * On return, those counts and the lock delay decide whether to lock. On each resume the app
 * records the foreground activity, resumes location sharing, and then runs the lock gate and the
 * one-at-a-time prompts in a fixed order.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.WeakHashMap;

public final class MayakApplication extends Application implements Application.ActivityLifecycleCallbacks {
	/**
	 * Weak keys drop activities once they are collected. Each value is the theme the activity was
	 * created with.
	 */
	private final WeakHashMap<Activity, String> appearance = new WeakHashMap<Activity, String>();
	/**
	 * Static and weak, so foreground() works without the Application instance and does not keep a
	 * paused activity alive.
	 */
	private static WeakReference<Activity> foreground = new WeakReference<Activity>(null);
	/**
	 * Volatile because visible() is static and may be read off the main thread.
	 */
	private static volatile int visibleActivities;
	private int started;
	/**
	 * Zero until the app first goes to the background, so the first launch never triggers a
	 * time-based lock.
	 */
	private long backgroundAt;

	private boolean mainProcess() {
		// Before API 28 the name starts empty, so the process is looked up by its pid in the
		// running-process list. If it is not found, the name stays empty and this is not treated
		// as the main process.
		String processName = Build.VERSION.SDK_INT >= 28 ? getProcessName() : "";
		if (processName.isEmpty()) {
			ActivityManager manager = getSystemService(ActivityManager.class);
			List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
			if (processes != null) for (ActivityManager.RunningAppProcessInfo process : processes)
				if (process.pid == Process.myPid()) processName = process.processName;
		}
		return getPackageName().equals(processName);
	}

	/**
	 * Counts as visible when an activity is resumed or any activity is started.
	 */
	public static boolean visible() { return foreground() != null || visibleActivities > 0; }
	public static Activity foreground() {
		Activity activity = foreground.get();
		// A finishing or destroyed activity is reported as no foreground.
		return activity != null && !activity.isFinishing() && !activity.isDestroyed() ? activity : null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (!mainProcess()) return;
		// When the block is active, only the wipe activity is launched, carrying this pid.
		// Lifecycle callbacks and every other subsystem stay unregistered, and a launch failure is
		// ignored.
		if (EmergencyClear.blocked(this)) {
			try { startActivity(new Intent(this, EmergencyWipeActivity.class)
					.putExtra("previous_process", Process.myPid())
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			} catch (RuntimeException ignored) { }
			return;
		}
		EmergencyClear.schedule(this);
		Design.load(this);
		ReleaseNotifications.schedule(this);
		registerActivityLifecycleCallbacks(this);
		PushBootstrap.sync(this);
		TransientCleanup.start(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		BroadcastReceiver screen = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Locks at screen-off only when the delay is zero. Nonzero delays are handled on
				// return, through backgroundAt in onActivityStarted.
				if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
						&& AppLockManager.protectionEnabled(context)
						&& AppLockManager.lockDelayMs(context) == 0) AppLockManager.lockNow();
				if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
					MessageAttention.attend(); CallRinger.quiet();
				}
				// Every action this receiver gets, screen off or user present, notifies the call
				// coordinator.
				CallCoordinator.get(context).environmentChanged();
			}
		};
		// On API 33 and later, the receiver is registered with the not-exported flag so other apps
		// cannot send these broadcasts to it.
		if (Build.VERSION.SDK_INT >= 33) registerReceiver(screen, filter, Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(screen, filter);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle state) {
		MessageAttention.attend();
		appearance.put(activity, Design.theme(activity));
	}

	@Override
	public void onActivityResumed(Activity activity) {
		MessageAttention.attend();
		TestTelemetry.resume(this);
		TransientCleanup.runOnce(this);
		DeviceHeartbeat.send(this);
		boolean onCall = activity instanceof CallActivity;
		// A theme that differs from the one recorded at creation gets recorded again, and the
		// activity is recreated before it becomes foreground. Call screens are exempt, so a call
		// is never torn down this way.
		if (!onCall && !Design.theme(activity).equals(appearance.get(activity))) {
			appearance.put(activity, Design.theme(activity));
			activity.recreate();
			return;
		}
		foreground = new WeakReference<Activity>(activity);
		ConferenceManager.start(this);
		BackgroundDelivery.reconcile(this);
		CallCoordinator.get(this).foregroundChanged();
		// Location sharing restarts only when its service is stopped, a token is stored and the
		// mode is not "off". An expiry of 0 means no end time. A start failure is saved as a
		// message in prefs, not thrown.
		if (!LinkLocationService.running() && !Api.prefs(this).getString("token", "").isEmpty()
				&& !"off".equals(Api.prefs(this).getString("link_location_mode", "off"))) {
			long expires = Api.prefs(this).getLong("link_location_expires", 0);
			boolean permitted = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED;
			if (permitted && (expires == 0 || expires > System.currentTimeMillis())) {
				try { startForegroundService(new Intent(this, LinkLocationService.class)); }
				catch (RuntimeException error) {
					Api.prefs(this).edit().putString("link_location_error", "Не удалось возобновить передачу геопозиции").apply();
				}
			}
		}
		// These screens skip the lock gate and prompts, so the lock screen, splash, calls and the
		// prompts themselves are not covered or launched again over themselves.
		boolean gate = activity instanceof SosConfirmActivity
				|| activity instanceof AppLockActivity
				|| activity instanceof SplashActivity
				|| onCall
				|| activity instanceof UpdateActivity
				|| activity instanceof ThemeIntroActivity;
		if (gate) return;
		// The gateShowing check keeps a second lock screen from stacking on one that is already
		// up.
		if (AppLockManager.needsGate(activity) && !AppLockManager.gateShowing()) {
			AppLockActivity.launch(activity);
			return;
		}
		boolean main = activity instanceof MainActivity;
		boolean chat = activity instanceof ChatActivity;
		// Prompts appear one at a time: theme intro, then the update check for every non-gated
		// activity, then the scale offer, then phone readiness. An offer that returns true ends
		// this resume.
		if ((main || chat) && ThemeIntroActivity.offer(activity)) return;
		UpdateManager.checkOnLaunch(activity);
		if ((main || chat) && UiScale.offer(activity)) return;
		if (main || chat) PhoneReadiness.promptIfNeeded(activity);
	}

	@Override public void onActivityPaused(Activity activity) {
		MessageBanner.dismissFor(activity);
		// Cleared only if the paused activity is the recorded one, so it never wipes a newer
		// foreground.
		if (foreground.get() == activity) foreground.clear();
	}

	private void startLinkEvents() {
		if (!BackgroundDelivery.required(this) || WatchService.running()) return;
		try { startForegroundService(new Intent(this, WatchService.class)); }
		catch (Exception error) {
			Api.prefs(this).edit().putString("link_background_error",
					String.valueOf(error.getMessage())).apply();
		}
	}

	@Override public void onActivityStarted(Activity activity) {
		visibleActivities++;
		MessageAttention.attend();
		// started going from 0 marks a return from the background. For example, with a 30000 ms
		// delay and a return 45000 ms after backgroundAt, the app locks.
		if (started++ == 0 && backgroundAt > 0 && AppLockManager.protectionEnabled(activity)) {
			long delay = AppLockManager.lockDelayMs(activity);
			if (System.currentTimeMillis() - backgroundAt >= delay) AppLockManager.lockNow();
		}
		// Checked on every start; it returns early when delivery is not required or the watch
		// service is already running.
		startLinkEvents();
	}
	@Override public void onActivityStopped(Activity activity) {
		visibleActivities = Math.max(0, visibleActivities - 1);
		// Both counters are clamped at zero, so an unmatched stop cannot make them negative.
		if (--started < 0) started = 0;
		// Recorded only when the last started activity stops, marking the moment the app leaves
		// the screen.
		if (started == 0) { backgroundAt = System.currentTimeMillis(); ForegroundEvents.background(); }
	}
	@Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
	@Override public void onActivityDestroyed(Activity activity) {
		appearance.remove(activity);
		if (foreground.get() == activity) foreground.clear();
	}
}
