/*
 * Plays a round video message with Media3 ExoPlayer inside a square view. bind builds a layered
 * stack: player surface, thumbnail, circular mask, play hint, spinner, time label, progress rings
 * and a transparent touch layer, and it records the account, server base and session stamp that
 * current() later compares against. A tap goes to toggle, which either streams directly through
 * preparePlayer or first downloads and caches a plain file in load on a background thread. A drag
 * near the rim seeks instead. The static active field lets starting playback release the
 * previously playing instance, and releasePlayer tears down the player, audio focus, posted
 * callbacks and the cached file, while the generation counter makes late download results discard
 * themselves.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Media3/ExoPlayer round-video renderer.
 */
public final class Media3RoundVideoPocView extends FrameLayout {
    /**
     * Instance that most recently started or prepared playback, shared by all instances so
     * stopOther and the static stopPlayback can release it; releasePlayer clears it only when it
     * still points at that instance.
     */
    private static Media3RoundVideoPocView active;
    private Activity activity;
    /**
     * user, realm and token are snapshots taken in bind; current() compares them with live values
     * so work begun under another account, server or session is dropped.
     */
    private String user = "";
    private String realm = "";
    private String token = "";
    /**
     * Main-thread handler for holdTap, progress, warm and preloadUi; every removeCallbacks in this
     * class targets it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    private VoicePlaybackAudioFocus mediaFocus;
    private PlayerView playerView;
    private ImageView thumb;
    private TextView playHint;
    private ProgressBar spinner;
    private TextView time;
    private MediaProgressRings rings;
    /**
     * file is the plain cached copy owned by this view and deleted in releasePlayer; meter reports
     * download and decrypt fractions for the rings and stays null when its creation throws.
     */
    private File file;  private JSONObject meta, desc;  private MediaTransferProgress.Meter meter;
    /**
     * loading is true while load's thread runs; wantPlayback is the requested state; gating marks
     * playback held by buffering or seeking and feeds the ring's busy flag; generation increments
     * on each load and release so stale callbacks can detect they are outdated.
     */
    private boolean loading, wantPlayback, gating, seeking, tapMoved, tapHeld; private int generation;
    /**
     * diagnosticTap is set only on a tap that finds no player, and the ready and playing flags
     * make each of those telemetry events fire once per cold start.
     */
    private long diagnosticTap, diagnosticBuffer; private boolean diagnosticReady; private boolean diagnosticPlaying;
    private float tapX, tapY;
    private View tapOwner;
    /**
     * Posted on ACTION_DOWN after the long-press timeout; it fires only if the finger stayed
     * within slop, and it sets tapHeld so the following ACTION_UP does not also click.
     */
    private final Runnable holdTap = () -> {
        if (tapOwner != null && !tapMoved) {
            tapHeld = true;
            tapOwner.performLongClick();
        }
    };

    private int dp(float value) {
        return Design.dp(getContext(), value);
    }

    private TextView label(String value, int sp, boolean bold) {
        TextView item = Design.text(getContext(), value, sp, bold);
        item.setTextColor(Color.WHITE);
        item.setGravity(Gravity.CENTER);
        return item;
    }

    /**
     * Filled oval with a 2dp outline, used as the play hint's round background.
     */
    private GradientDrawable circle(int fill) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(fill);
        drawable.setStroke(dp(2), 0xAA43E682);
        return drawable;
    }

    public Media3RoundVideoPocView(Context context) {
        super(context);
    }

    /**
     * Releases any earlier player first, which also bumps generation so a pending load for the
     * previous message is ignored. Children are added in z-order, with the touch layer last so it
     * receives every touch before the rings, mask and thumbnail.
     */
    public void bind(Activity host, JSONObject message, Runnable longPress) {
        releasePlayer();
        activity = host;
        meta = message;
        user = Api.prefs(host).getString("user_id", "");
        realm = Api.base(host);
        token = SecurePrefs.sessionStamp(host);
        removeAllViews();
        setBackgroundColor(0xFF061A10);
        // A missing or malformed descriptor leaves desc as an empty object, so later opt* calls
        // return defaults instead of throwing.
        try { desc = new JSONObject(message.optString("_secure_media_desc")); } catch (Exception error) { desc = new JSONObject(); }

        playerView = new PlayerView(host);
        playerView.setUseController(false);
        playerView.setFocusable(false);
        playerView.setFocusableInTouchMode(false);
        playerView.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // Zoom fills the square and crops the video; the mask added below then hides everything
        // outside the circle.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        playerView.setShutterBackgroundColor(Color.TRANSPARENT);
        addView(playerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // Sits above the player surface and hides it until the player first reports STATE_READY.
        thumb = new ImageView(host);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap frame = ChatMedia.thumbBitmap(desc.optString("thumb"));
        if (frame != null) thumb.setImageBitmap(frame);
        addView(thumb, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(new Mask(host), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        playHint = label("\u25B6", 22, true);
        playHint.setBackground(circle(0x88000000));
        addView(playHint, new LayoutParams(dp(48), dp(48), Gravity.CENTER));
        spinner = new ProgressBar(host);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        spinner.setVisibility(GONE);
        addView(spinner, new LayoutParams(dp(40), dp(40), Gravity.CENTER));

        // Shows only the total from the descriptor, e.g. 65000 ms gives "1:05"; empty when the
        // duration is absent or zero.
        long duration = desc.optLong("duration");
        time = label(duration > 0 ? format(duration) : "", 11, true);
        time.setBackground(Design.surface(host, 0x88000000, 12));
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(26), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        labelParams.setMargins(0, 0, 0, dp(9));
        addView(time, labelParams);

        rings = new MediaProgressRings(host);
        addView(rings, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        try {
            // The key joins thread id and kind, e.g. thread "42" with kind "round" gives
            // "chat:42:round"; any exception leaves meter null, and the rings then receive -2f for
            // both fractions.
            meter = MediaStreamCache.meter(host, message.optString("media_id"), "chat:" + message.optString("thread_id") + ":" + message.optString("kind"), desc);
        } catch (Exception error) { meter = null; }

        View touch = new View(host);
        touch.setFocusable(false);
        touch.setFocusableInTouchMode(false);
        touch.setContentDescription("\u0412\u0438\u0434\u0435\u043e\u043a\u0440\u0443\u0436\u043e\u043a. \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u0434\u043b\u044f \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0430 \u0438\u043b\u0438 \u043f\u0430\u0443\u0437\u044b; \u0443\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0439\u0442\u0435 \u0434\u043b\u044f \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0439.");
        // seekTouch gets first claim on every event; when it consumes one, any pending hold is
        // cancelled so a rim drag never becomes a long press.
        touch.setOnTouchListener((victim, event) -> {
            if (seekTouch(victim, event)) {
                main.removeCallbacks(holdTap);
                tapOwner = null;
                return true;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    tapX = event.getX();
                    tapY = event.getY();
                    tapMoved = false;
                    tapHeld = false;
                    tapOwner = victim;
                    // Returning true on DOWN keeps the rest of the gesture coming to this
                    // listener.
                    main.postDelayed(holdTap, ViewConfiguration.getLongPressTimeout());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    // Leaving the slop on either axis cancels both the pending long press and the
                    // click at ACTION_UP.
                    if (Math.abs(event.getX() - tapX) > slop || Math.abs(event.getY() - tapY) > slop) {
                        tapMoved = true;
                        main.removeCallbacks(holdTap);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    main.removeCallbacks(holdTap);
                    tapOwner = null;
                    // A click fires only for a tap that neither moved nor was already handled as a
                    // long press.
                    if (!tapMoved && !tapHeld) victim.performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    main.removeCallbacks(holdTap);
                    tapOwner = null;
                    return true;
            }
            return true;
        });
        touch.setOnClickListener(victim -> toggle());
        touch.setOnLongClickListener(victim -> {
            longPress.run();
            return true;
        });
        addView(touch, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The container carries the same handlers as the touch layer, so performClick or
        // performLongClick on the view itself behaves alike.
        setOnClickListener(victim -> toggle());
        setOnLongClickListener(victim -> { longPress.run(); return true; });
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Whole seconds as m:ss with unbounded minutes: 125400 ms gives "2:05", 3725000 ms gives
     * "62:05"; negative input clamps to "0:00".
     */
    private String format(long milliseconds) {
        long seconds = Math.max(0, milliseconds / 1000L);
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Drops any held focus before acquiring again. The callback pauses, clears the playback
     * request and drops focus, and does nothing once the player is gone. Returns false with a
     * toast when acquire yields null, and callers then abort starting.
     */
    private boolean takeMediaFocus() {
        dropMediaFocus();
        mediaFocus = VoicePlaybackAudioFocus.acquire(activity, () -> {
            if (player == null) return;
            wantPlayback = false;
            player.pause();
            dropMediaFocus();
            if (playHint != null) playHint.setVisibility(VISIBLE);
        });
        if (mediaFocus == null) {
            Toast.makeText(activity, "\u0417\u0432\u0443\u043a \u0437\u0430\u043d\u044f\u0442 \u0434\u0440\u0443\u0433\u0438\u043c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435\u043c", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void dropMediaFocus() {
        if (mediaFocus != null) {
            mediaFocus.close();
            mediaFocus = null;
        }
    }

    /**
     * Does nothing unless current(). While a download runs, a tap only re-shows the spinner.
     * Otherwise: no player means a cold start, a playback request means pause and release focus,
     * and a paused player resumes after stopping other audio.
     */
    private void toggle() {
        if (!current()) return;
        if (loading) {
            if (spinner != null) spinner.setVisibility(VISIBLE);
            return;
        }
        TestTelemetry.record(activity, "round.tap", 0);
        if (player == null) { diagnosticTap = SystemClock.elapsedRealtime(); diagnosticReady = false; diagnosticPlaying = false; }

        if (player == null) {
            if (spinner != null) spinner.setVisibility(VISIBLE);
            if (playHint != null) playHint.setVisibility(GONE);
            // A "stream" object in the descriptor plays remotely; without one the attachment must
            // be downloaded and cached first.
            if (desc.optJSONObject("stream") != null) preparePlayer();
            else load();
        } else if (wantPlayback) {
            wantPlayback = false;
            gating = false;
            player.pause();
            dropMediaFocus();
            playHint.setVisibility(VISIBLE);
        } else {
            VoiceMessageView.stopPlayback();
            stopOther();
            // If focus is refused, the player stays paused and active is left unchanged.
            if (!takeMediaFocus()) return;
            active = this;
            wantPlayback = true;
            gating = true;
            playHint.setVisibility(GONE);
            maybeStart();
            tick();
        }
    }

    /**
     * Touches that begin within 22dp of the inscribed circle's edge become seek drags. The angle
     * is shifted so 12 o'clock maps to 0 and increases clockwise: at 3 o'clock atan2 gives 0,
     * (0+450)%360 = 90, so a 60000 ms video seeks to 15000 ms.
     */
    private boolean seekTouch(View victim, MotionEvent event) {
        // Seeking stays off until a player exists and reports a positive duration.
        if (player == null || player.getDuration() <= 0L) return false;
        float cx = event.getX() - victim.getWidth() / 2f;
        float cy = event.getY() - victim.getHeight() / 2f;
        float radius = (float) Math.sqrt(cx * cx + cy * cy);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            float outer = Math.min(victim.getWidth(), victim.getHeight()) / 2f;
            // For a 200px view at density 2, outer is 100 and dp(22) is 44, so a touch at radius
            // 56px or more starts a seek.
            seeking = radius >= outer - dp(22);
            if (!seeking) return false;
            // Stops a scrolling parent from intercepting the drag; it is re-allowed on UP or
            // CANCEL.
            victim.getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (!seeking) return false;
        if (action != MotionEvent.ACTION_CANCEL) {
            double value = (Math.toDegrees(Math.atan2(cy, cx)) + 450.0) % 360.0;
            player.seekTo((long) (player.getDuration() * value / 360.0));
            // While dragging, a playing video is paused with gating set, so the ring shows busy
            // until maybeStart resumes it on release.
            if (wantPlayback) { gating = true; player.pause(); }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            seeking = false;
            victim.getParent().requestDisallowInterceptTouchEvent(false);
            maybeStart();
        }
        return true;
    }

    /**
     * gating stays true only if the player is buffering when play is requested;
     * onPlaybackStateChanged keeps it current afterwards.
     */
    private void maybeStart() {
        if (player == null || !wantPlayback || seeking) return;
        gating = player.getPlaybackState() == Player.STATE_BUFFERING;
        player.play();
    }

    private void load() {
        loading = true;
        spinner.setVisibility(VISIBLE); rings.state(-1f, -1f, -2f, true); playHint.setVisibility(GONE);
        // job captures this load's generation; any release or rebind increments the counter and
        // makes the callbacks below ignore the result.
        int job = ++generation;
        // While downloading, the label reads "0:00 / total", e.g. "0:00 / 1:05".
        if (time != null) time.setText("0:00 / " + format(desc.optLong("duration")));
        new Thread(() -> {
            byte[] encrypted = null;
            try {
                encrypted = SecureTransport.downloadChatAttachment(
                        activity, meta.optString("thread_id"), meta);
                File cached = ChatMedia.cachePlain(activity, encrypted, desc.optString("name", "round-video.mp4"));
                activity.runOnUiThread(() -> {
                    // When the view was released or rebound, the session changed, or the view
                    // detached, the freshly cached plain file is deleted instead of used.
                    if (job != generation || !current() || !isAttachedToWindow()) { cached.delete(); return; }
                    loading = false; file = cached; preparePlayer();
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    // Failures surface only for the same job while still current; otherwise they
                    // are dropped silently. The idle label and play hint are restored.
                    if (job == generation && current()) {
                        loading = false;
                        spinner.setVisibility(GONE); playHint.setVisibility(VISIBLE);
                        if (time != null) { long duration = desc.optLong("duration"); time.setText(duration > 0 ? format(duration) : ""); }
                        Toast.makeText(activity, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043a\u0440\u0443\u0436\u043e\u043a: "
                                + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                // Zeroes the encrypted buffer on both success and failure; it stays null when the
                // download itself threw.
                if (encrypted != null) Arrays.fill(encrypted, (byte) 0);
            }
        }, "mayak-media3-decrypt").start();
    }

    /**
     * Needs either a stream descriptor or an existing cached file. On refused focus it restores
     * the idle controls and leaves player null, so the next tap starts over.
     */
    private void preparePlayer() {
        boolean streaming = desc != null && desc.optJSONObject("stream") != null;
        if (!current() || (!streaming && (file == null || !file.exists()))) return;
        VoiceMessageView.stopPlayback();
        stopOther();
        active = this;
        if (!takeMediaFocus()) {
            if (spinner != null) spinner.setVisibility(GONE);
            if (playHint != null) playHint.setVisibility(VISIBLE);
            return;
        }
        // file is null when streaming; MediaPlayback.create receives the message, descriptor and
        // file together.
        player = MediaPlayback.create(activity, meta, desc, file);
        playerView.setPlayer(player);
        wantPlayback = true;
        gating = true;
        spinner.setVisibility(VISIBLE);
        playHint.setVisibility(GONE);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Spinner and gating follow buffering only while playback is requested; buffering
                // during a pause shows nothing.
                spinner.setVisibility(state == Player.STATE_BUFFERING && wantPlayback ? VISIBLE : GONE);
                gating = state == Player.STATE_BUFFERING && wantPlayback;
                // A rebuffer counts only after the first READY; its start time is recorded at the
                // next READY and then reset to 0.
                if (state == Player.STATE_BUFFERING && diagnosticReady && diagnosticBuffer == 0) diagnosticBuffer = SystemClock.elapsedRealtime();
                if (state == Player.STATE_READY) {
                    if (!diagnosticReady) { TestTelemetry.record(activity, "round.ready", SystemClock.elapsedRealtime() - diagnosticTap); diagnosticReady = true; }
                    if (diagnosticBuffer > 0) { TestTelemetry.record(activity, "round.buffer", SystemClock.elapsedRealtime() - diagnosticBuffer); diagnosticBuffer = 0; }
                    thumb.setVisibility(INVISIBLE);
                }
                if (state == Player.STATE_ENDED) {
                    // Ending rewinds to 0 and shows the idle controls but keeps the player, so the
                    // next tap resumes through toggle's last branch.
                    finishPlayback();
                }
            }
            // Any playback error releases the player and the cached file; the next tap begins a
            // fresh load.
            @Override public void onPlayerError(PlaybackException error) { TestTelemetry.record(activity, "round.error", 0); Toast.makeText(activity, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0441\u0442\u0438 \u043a\u0440\u0443\u0436\u043e\u043a", Toast.LENGTH_LONG).show(); releasePlayer(); }
        });
        // Playback is requested before prepare so it starts as soon as the player is ready; tick
        // starts the progress loop.
        player.setPlayWhenReady(true);
        player.prepare();
        tick();
    }

    private void finishPlayback() {
        if (player == null) return;
        wantPlayback = false; gating = false; dropMediaFocus();
        // Pause and rewind failures are ignored so the idle controls below are still restored.
        try { player.pause(); player.seekTo(0); } catch (Exception ignored) { }
        if (thumb != null) thumb.setVisibility(VISIBLE);
        if (playHint != null) playHint.setVisibility(VISIBLE);
        if (spinner != null) spinner.setVisibility(GONE);
    }

    /**
     * Reposts itself every 150 ms while a player exists and releases everything once current()
     * fails. The ring fraction is position over duration, e.g. 15000 of 60000 gives 0.25. An
     * exception skips the repost and ends the loop until the next tick.
     */
    private final Runnable progress = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            if (!current()) { releasePlayer(); return; }
            try {
                long now = player.getCurrentPosition();
                long durationMs = player.getDuration();
                if (player.isPlaying() && !diagnosticPlaying) { diagnosticPlaying = true; TestTelemetry.record(activity, "round.playing", SystemClock.elapsedRealtime() - diagnosticTap); }
                time.setText(format(now) + (durationMs > 0 ? " / " + format(durationMs) : ""));
                if (rings != null) rings.state(meter == null ? -2f : meter.loaded(), meter == null ? -2f : meter.decrypted(),
                        durationMs > 0 ? (float) now / durationMs : 0f, wantPlayback && gating);
                main.postDelayed(this, 150);
            } catch (Exception ignored) { }
        }
    };

    /**
     * Removing first keeps a single loop; a second post would double the update rate.
     */
    private void tick() { main.removeCallbacks(progress); main.post(progress); }

    private void stopOther() {
        if (active != null && active != this) active.releasePlayer();
    }

    /**
     * Every step is null-guarded, so it can run before bind completes or several times in a row.
     * Incrementing generation invalidates any running load.
     */
    private void releasePlayer() {
        dropMediaFocus(); generation++;
        main.removeCallbacks(progress);
        main.removeCallbacks(holdTap);
        tapOwner = null;
        loading = false; wantPlayback = false; gating = false; seeking = false;
        if (rings != null) rings.state(-2f, -2f, -2f, false);
        if (playerView != null) playerView.setPlayer(null);
        if (player != null) { try { player.release(); } catch (Exception ignored) { } player = null; }
        if (file != null) { file.delete(); file = null; }
        if (thumb != null) thumb.setVisibility(VISIBLE);
        if (playHint != null) playHint.setVisibility(VISIBLE);
        if (spinner != null) spinner.setVisibility(GONE);
        if (active == this) active = null;
    }

    public static void stopPlayback() { if (active != null) active.releasePlayer(); }

    /**
     * True only when the active instance wants playback and belongs to the given activity.
     */
    static boolean playing(Activity host) { return active != null && active.wantPlayback && active.activity == host; }

    /**
     * False once the activity is finishing or destroyed, or when the stored user id, server base
     * or session stamp differs from the snapshot taken in bind.
     */
    private boolean current() {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed()
                && user.equals(Api.prefs(activity).getString("user_id", ""))
                && realm.equals(Api.base(activity)) && token.equals(SecurePrefs.sessionStamp(activity));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Warming runs once per attach after 180 ms; preloadUi starts its own 250 ms loop.
        main.postDelayed(warm, 180);
        main.post(preloadUi);
    }
    /**
     * Detaching releases the player, focus and cached file, and cancels both attach-time
     * callbacks.
     */
    @Override protected void onDetachedFromWindow() { releasePlayer(); main.removeCallbacks(warm); main.removeCallbacks(preloadUi); super.onDetachedFromWindow(); }


    /**
     * Warms only when still current, shown and at least partly visible on screen.
     */
    private final Runnable warm = () -> {
        Rect visible = new Rect();
        if (current() && isShown() && getGlobalVisibleRect(visible))
            MediaPlayback.warmVisible(activity, meta);
    };

    /** Keeps the idle progress ring updated while the media preloads before playback starts. */
    private final Runnable preloadUi = new Runnable() {
        // Keeps reposting while attached and current, but updates the rings only while no player
        // exists. The local active shadows the static field and means the meter reports waiting.
        @Override public void run() {
            if (!current() || !isAttachedToWindow()) return;
            if (player == null && meter != null && rings != null) {
                boolean active = meter.waiting();
                rings.state(meter.loaded() > 0f || active ? meter.loaded() : -2f,
                        meter.decrypted() > 0f || active ? meter.decrypted() : -2f,
                        -2f, active);
            }
            main.postDelayed(this, 250);
        }
    };

    /** Full-size matte that covers everything outside the circle and outlines it. */
    private static final class Mask extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        Mask(Context context) {
            super(context);
            fill.setColor(0xFF061A10); fill.setStyle(Paint.Style.FILL);
            stroke.setColor(0xFF43E682); stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeWidth(Design.dp(context, 2));
            // Software layer for this view's drawing of the even-odd path.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        /**
         * EVEN_ODD with a full rectangle and an inner circle fills only the area outside the
         * circle, then outlines it. For 200x160, the center is (100,80) and the radius is 79.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(getWidth(), getHeight()) / 2f - 1f;
            path.reset(); path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            path.addCircle(cx, cy, radius, Path.Direction.CW);
            canvas.drawPath(path, fill);
            canvas.drawCircle(cx, cy, radius, stroke);
        }
    }
}
