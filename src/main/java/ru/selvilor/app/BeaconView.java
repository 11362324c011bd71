/*
 * Draws the SOS button and moves it through idle, sending, success and error states read from
 * shared preferences. While attached, a main-thread runnable polls every 160 ms. refreshState
 * limits evaluation to once per 120 ms, resolveState maps the alarm, delivery, network and
 * location keys to a state, and applyVisualState swaps between the static image and a muted video
 * clip. Changes to the watched keys reset the throttle. Detaching stops polling and releases the
 * player.
 */
package ru.selvilor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.RawResourceDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

/** SOS button face that shows the alarm's delivery state. */
public final class BeaconView extends FrameLayout implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final int IDLE = 0, SENDING = 1, SUCCESS = 2, ERROR = 3;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    private final ExoPlayer player;
    private final PlayerView playerView;
    private final ImageView idleArt;
    /**
     * -1 means no state has been shown yet, which suppresses haptic feedback on the first
     * evaluation.
     */
    private volatile int visualState = -1;
    /**
     * Uptime of the last evaluation; zero lets the next poll evaluate at once.
     */
    private long lastPoll;
    private boolean released;

    public BeaconView(Context context, boolean interactive) {
        super(context);
        prefs = Api.prefs(context);
        setBackgroundColor(Color.rgb(0, 23, 12));
        setClipToOutline(false);
        setClickable(interactive);
        setFocusable(true);
        setContentDescription("SOS. Нажмите, чтобы вызвать помощь");

        idleArt = new ImageView(context);
        idleArt.setImageResource(R.drawable.griffin_icon_client);
        idleArt.setScaleType(ImageView.ScaleType.FIT_CENTER);
        idleArt.setBackgroundColor(Color.rgb(0, 23, 12));
        // Both children fill the frame on the same dark background. The image lies beneath the
        // player view, which starts invisible.
        addView(idleArt, new LayoutParams(-1, -1));

        playerView = new PlayerView(context);
        playerView.setUseController(false);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setShutterBackgroundColor(Color.rgb(0, 23, 12));
        playerView.setKeepContentOnPlayerReset(true);
        playerView.setBackgroundColor(Color.rgb(0, 23, 12));
        playerView.setVisibility(INVISIBLE);
        addView(playerView, new LayoutParams(-1, -1));

        player = new ExoPlayer.Builder(context).build();
        player.setVolume(0f);
        playerView.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Keep the last frame of a finished result clip on screen.
                if (state == Player.STATE_ENDED && (visualState == SUCCESS || visualState == ERROR)) {
                    playerView.setVisibility(VISIBLE);
                }
            }
        });
    }

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (released) return;
            refreshState();
            // Keeps polling while attached; stops once the view is released.
            main.postDelayed(this, 160);
        }
    };

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        released = false;
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Removing any pending poll first keeps a repeated attach from running two poll loops.
        main.removeCallbacks(poll);
        main.post(poll);
    }

    @Override protected void onDetachedFromWindow() {
        try { prefs.unregisterOnSharedPreferenceChangeListener(this); } catch (Exception ignored) {}
        released = true;
        main.removeCallbacksAndMessages(null);
        try { player.release(); } catch (Exception ignored) {}
        super.onDetachedFromWindow();
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // A change to any key that resolveState reads zeroes lastPoll, so the next tick evaluates
        // regardless of the throttle.
        if ("alarm".equals(key) || "delivered".equals(key) || "sos_delivery_error".equals(key)
                || "location_error".equals(key) || "location_fix_at".equals(key)
                || "location_sent_at".equals(key) || "sos_started_at".equals(key)) lastPoll = 0L;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A press shrinks the face to 97.6% in 70 ms, and release or cancel restores it over
            // 150 ms. The event still reaches default handling, so clicks keep working.
            animate().scaleX(.976f).scaleY(.976f).setDuration(70).start();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            animate().scaleX(1f).scaleY(1f).setDuration(150).start();
        }
        return super.onTouchEvent(event);
    }

    private boolean online() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
            // Counts as online only with a network that has internet and has been validated. An
            // exception while reading connectivity counts as online, so that failure alone cannot
            // force the error state.
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception e) {
            return true;
        }
    }

    private int resolveState() {
        // Checks run in order: no alarm gives idle, then being offline or having a recorded
        // delivery error gives error, whatever the other fields say.
        if (prefs.getString("alarm", "").isEmpty()) return IDLE;
        long now = System.currentTimeMillis();
        long startedAt = prefs.getLong("sos_started_at", 0L);
        if (!online() || !prefs.getString("sos_delivery_error", "").isEmpty()) return ERROR;

        boolean delivered = prefs.getBoolean("delivered", false);
        String error = prefs.getString("location_error", "");
        long fixAt = prefs.getLong("location_fix_at", 0L);
        long sentAt = prefs.getLong("location_sent_at", 0L);
        // A fix is fresh for 3 minutes. Example: startedAt 1000 and sentAt 900 means the location
        // predates this SOS, so it is not settled. A startedAt of 0 accepts any sent location.
        boolean freshFix = fixAt > 0 && now - fixAt < 180_000L;
        // Only a location sent after this SOS started counts.
        boolean currentLocationSettled = sentAt > 0 && (startedAt <= 0 || sentAt >= startedAt);
        // Even when delivered with a fresh, current location, a location error still shows error.
        if (delivered && freshFix && currentLocationSettled && !error.isEmpty()) return ERROR;
        if (delivered && freshFix && currentLocationSettled) return SUCCESS;

        // After 20 seconds without a fresh fix, or with a location error, report failure.
        if (startedAt > 0 && now - startedAt > 20_000L && (!freshFix || !error.isEmpty())) {
            return ERROR;
        }
        return SENDING;
    }

    private void refreshState() {
        long nowUptime = SystemClock.uptimeMillis();
        // Uptime is monotonic, so a wall-clock change cannot stall or hurry the 120 ms throttle.
        if (nowUptime - lastPoll < 120L) return;
        lastPoll = nowUptime;
        int next = resolveState();
        if (next == visualState) return;
        int previous = visualState;
        visualState = next;
        applyVisualState(next);
        // The first evaluation after construction sets the face silently. Later changes give
        // confirm, reject or tick feedback.
        if (previous >= 0) {
            performHapticFeedback(next == SUCCESS ? HapticFeedbackConstants.CONFIRM
                    : next == ERROR ? HapticFeedbackConstants.REJECT
                    : HapticFeedbackConstants.CLOCK_TICK);
        }
    }

    private void applyVisualState(int state) {
        if (state == IDLE) {
            // Idle stops and clears the player, hides it, and fades the static image in over 220
            // ms.
            try { player.stop(); player.clearMediaItems(); } catch (Exception ignored) {}
            playerView.animate().cancel();
            playerView.setVisibility(INVISIBLE);
            idleArt.setVisibility(VISIBLE);
            idleArt.setAlpha(0f);
            idleArt.animate().alpha(1f).setDuration(220).start();
            return;
        }
        // The sending clip loops indefinitely. Success and error play once, and the listener then
        // keeps their last frame on screen.
        int resId = state == SENDING ? R.raw.sos_sending_loop
                : state == SUCCESS ? R.raw.sos_success : R.raw.sos_error;
        // Keep the static face under the player until the fade-in finishes.
        idleArt.setVisibility(VISIBLE);
        playerView.setAlpha(0f);
        playerView.setVisibility(VISIBLE);
        try {
            player.setRepeatMode(state == SENDING ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
            player.setMediaItem(MediaItem.fromUri(RawResourceDataSource.buildRawResourceUri(resId)));
            player.prepare();
            player.play();
            // The end action hides the image only if the state is not idle when the 260 ms fade
            // ends. If the state switched to idle mid-fade, the image stays shown.
            playerView.animate().alpha(1f).setDuration(260)
                    .withEndAction(() -> { if (visualState != IDLE) idleArt.setVisibility(INVISIBLE); })
                    .start();
        } catch (Exception ignored) {
            // Fall back to the static face if playback cannot start.
            playerView.setVisibility(INVISIBLE);
            idleArt.setVisibility(VISIBLE);
        }
    }
}
