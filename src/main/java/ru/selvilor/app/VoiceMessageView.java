/*
 * Shows one voice message as a play button, a seekable waveform, a speed toggle, a forward button
 * and a time footer, and plays its decrypted audio. Playback state lives in static fields, so one
 * MediaPlayer is shared by all instances, and a view bound to the currently loaded voice takes it
 * over through attachPlayback. Tapping play runs loadAndPlay on a worker thread, which fetches and
 * decrypts the audio into a cache file and hands it to start() on the UI thread. start() prepares
 * the player after taking audio focus. Focus is released on pause, completion or stop, and a
 * handler refreshes progress every 120 ms while playing.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class VoiceMessageView extends LinearLayout {
    /**
     * The shared player, or null when nothing is loaded; activeView is the instance drawing its
     * progress and may be null while audio keeps playing after a detach.
     */
    private static MediaPlayer active;
    private static VoiceMessageView activeView;
    /**
     * Voice id, account id and server base that the shared player belongs to; a rebound view
     * reclaims the player only when all three still match.
     */
    private static String activeVoice = "", activeUser = "", activeRealm = "";
    /**
     * Set by completed(); the next resume in toggle() seeks back to 0 and clears it.
     */
    private static boolean finished;
    /**
     * Speed of the shared player, kept here so a recycled view can restore its speed label.
     */
    private static float activeRate = 1f;
    private static VoicePlaybackAudioFocus speechFocus;

    private Activity activity;
    private JSONObject meta;
    private String voiceId = "";
    private int duration;
    private TextView play, speed, time;
    private LinearLayout footer;
    private Wave wave;
    private File file;
    private boolean loading;
    private float rate = 1f;
    private final int inkColor = Design.INK, mutedColor = Design.MUTED, blueColor = Design.BLUE, lineColor = Design.LINE;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself every 120 ms only while this view owns the player and it is playing, so
     * pausing or handing the player to another view ends the chain; exceptions from a released
     * player are swallowed.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (activeView != VoiceMessageView.this || active == null) return;
            updateNow();
            try { if (active.isPlaying()) mainHandler.postDelayed(this, 120); } catch (Exception ignored) { }
        }
    };

    public VoiceMessageView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(0, dp(3), 0, dp(2));
    }

    /**
     * Rounds to the nearest pixel, e.g. density 2.75 and 3 dp gives 8.25 + 0.5, truncated to 8.
     */
    private int dp(float value) {
        return (int) (getResources().getDisplayMetrics().density * value + 0.5f);
    }

    private TextView label(String text, int size, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(inkColor);
        view.setGravity(Gravity.CENTER);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /**
     * Rebuilds every child on each call so a recycled view can be rebound; a missing or zero
     * duration is clamped to 1 second.
     */
    public void bind(Activity activity, JSONObject meta, Runnable forward) {
        this.activity = activity;
        this.meta = meta;
        voiceId = meta.optString("voice_id");
        duration = Math.max(1, meta.optInt("duration", 1));
        removeAllViews();

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);

        play = label("▶", 24, true);
        play.setTextColor(0xffffffff);
        play.setContentDescription("Воспроизвести голосовое");
        play.setBackground(round(blueColor));
        play.setOnClickListener(v -> toggle());
        row.addView(play, new LayoutParams(dp(48), dp(48)));

        wave = new Wave(activity, voiceId);
        LayoutParams waveParams = new LayoutParams(0, dp(44), 1);
        waveParams.setMargins(dp(10), 0, dp(8), 0);
        row.addView(wave, waveParams);
        // Seeks only when this view owns the player, using the player's own duration, e.g.
        // fraction 0.25 of 40000 ms seeks to 10000 ms.
        wave.listener = fraction -> {
            if (activeView == this && active != null) {
                try {
                    active.seekTo((int) (active.getDuration() * fraction));
                    updateNow();
                } catch (Exception ignored) { }
            }
        };

        speed = label("1×", 12, true);
        speed.setTextColor(mutedColor);
        speed.setOnClickListener(v -> cycleSpeed());
        row.addView(speed, new LayoutParams(dp(38), dp(44)));

        TextView forwardButton = label("↪", 21, true);
        forwardButton.setTextColor(mutedColor);
        forwardButton.setContentDescription("Переслать");
        forwardButton.setOnClickListener(v -> forward.run());
        row.addView(forwardButton, new LayoutParams(dp(42), dp(44)));
        addView(row);

        // Starts from the metadata duration in seconds; updateNow replaces it with the player's
        // real position and length.
        time = label(format(0) + " / " + format(duration * 1000), 12, false);
        time.setTextColor(mutedColor);
        time.setGravity(Gravity.START);
        footer = new LinearLayout(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams footerTime = new LayoutParams(0, dp(18), 1);
        // Left margin of 58 dp equals the 48 dp play button plus the waveform's 10 dp margin, so
        // the time lines up under the waveform.
        footerTime.setMargins(dp(54 + 4), 0, 0, 0);
        footer.addView(time, footerTime);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        attachPlayback();
    }

    /**
     * Must follow bind(), which creates the footer; before that the stamp is dropped.
     */
    public void messageStamp(View stamp) {
        if (footer != null) footer.addView(stamp, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private GradientDrawable round(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Formats minutes and zero-padded seconds, e.g. 75500 ms becomes 75 s and "1:15"; negative
     * input shows "0:00".
     */
    private String format(int milliseconds) {
        int seconds = Math.max(0, milliseconds / 1000);
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Releases any earlier handle first so at most one is held; the callback given to acquire
     * stops all playback, and a null handle means focus was refused.
     */
    private static boolean acquireSpeechFocus(Context context) {
        releaseSpeechFocus();
        speechFocus = VoicePlaybackAudioFocus.acquire(context, () -> stopPlayback());
        return speechFocus != null;
    }

    private static void releaseSpeechFocus() {
        if (speechFocus != null) {
            speechFocus.close();
            speechFocus = null;
        }
    }

    /**
     * Pauses or resumes in place when this view already owns the player; otherwise fetches the
     * audio afresh. Taps during loading are ignored.
     */
    private void toggle() {
        if (loading) return;
        if (activeView == this && active != null) {
            try {
                if (active.isPlaying()) {
                    active.pause();
                    releaseSpeechFocus();
                    play.setText("▶");
                } else {
                    if (!acquireSpeechFocus(activity)) {
                        Toast.makeText(activity, "Звук занят звонком или другим приложением", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // After completion the position sits at the end, so it is rewound before
                    // restarting.
                    if (finished) { active.seekTo(0); finished = false; }
                    active.start();
                    applyRate();
                    play.setText("❚❚");
                    tick();
                }
                return;
            } catch (Exception error) {
                releaseSpeechFocus();
                return;
            }
        }
        loadAndPlay();
    }

    /**
     * Activity, metadata, id, account and server base are captured before the thread so the worker
     * checks against the values current at the tap.
     */
    private void loadAndPlay() {
        if (loading) return;
        loading = true;
        play.setText("…");
        play.setContentDescription("Загружаем голосовое…");
        Activity owner = activity;
        JSONObject proof = meta;
        String mediaId = voiceId;
        String userId = Api.prefs(owner).getString("user_id", "");
        String realm = Api.base(owner);
        new Thread(() -> {
            File temp = null;
            byte[] bytes = null;
            try {
                JSONObject response = EncryptedChatCache.media(owner, "/chat-voice/" + mediaId, "voice");
                // Responses without a positive crypto_version are refused before any decryption.
                if (response.optInt("crypto_version", 0) <= 0) throw new SecurityException("Незащищённое голосовое заблокировано");
                String envelope = proof.optString("_secure_media_desc");
                if (envelope.isEmpty()) throw new SecurityException("Нет ключа E2EE для голосового");
                // The key envelope comes from the message metadata, and the context string ties
                // decryption to this thread's id.
                bytes = SecureTransport.decryptMedia(response.getString("audio"), envelope,
                        "chat:" + proof.optString("thread_id") + ":voice");
                // Account and server are checked again after decryption; if either changed
                // meanwhile, nothing is written to disk.
                if (!userId.equals(Api.prefs(owner).getString("user_id", ""))
                        || !realm.equals(Api.base(owner))) throw new SecurityException("Аккаунт изменился");
                temp = File.createTempFile("chatvoice-play-", ".audio", owner.getCacheDir());
                Files.write(temp.toPath(), bytes);
                File ready = temp;
                // On the UI thread the activity must still be alive, the view attached and the
                // account unchanged; otherwise the new file is deleted and loading stays set.
                owner.runOnUiThread(() -> {
                    if (owner.isDestroyed() || owner.isFinishing() || !isAttachedToWindow()
                            || !userId.equals(Api.prefs(owner).getString("user_id", ""))
                            || !realm.equals(Api.base(owner))) { ready.delete(); return; }
                    file = ready;
                    loading = false;
                    start();
                });
                // Cleared after handing the file to the UI callback so the finally block does not
                // delete a file that callback now owns.
                temp = null;
            } catch (final Exception error) {
                owner.runOnUiThread(() -> {
                    loading = false;
                    if (owner.isDestroyed() || owner.isFinishing()) return;
                    play.setText("▶");
                    play.setContentDescription("Воспроизвести голосовое");
                    Toast.makeText(owner, error.getMessage(), Toast.LENGTH_LONG).show();
                });
            } finally {
                if (temp != null) temp.delete();
                // Decrypted bytes are zeroed whether the write succeeded or not.
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
            }
        }, "mayak-voice-play").start();
    }

    /**
     * Takes the file out of the field before stopCurrent(), which would otherwise delete it, and
     * stops whatever voice was playing.
     */
    private void start() {
        File temp = file;
        file = null;
        stopCurrent();
        MediaPlayer player = new MediaPlayer();
        try {
            if (!acquireSpeechFocus(activity))
                throw new IllegalStateException("Звук занят. Завершите звонок и повторите.");
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setDataSource(temp.getAbsolutePath());
            player.prepare();
            // Shared state is set only after prepare succeeds, so a failed prepare leaves no
            // half-registered player.
            active = player;
            activeView = this;
            activeVoice = voiceId;
            activeUser = Api.prefs(activity).getString("user_id", "");
            activeRealm = Api.base(activity);
            finished = false;
            activeRate = rate;
            applyRate();
            player.setOnCompletionListener(VoiceMessageView::completed);
            player.start();
            play.setText("❚❚");
            tick();
        } catch (Exception error) {
            // A player already registered as active needs the full static reset; otherwise only
            // this new player and the focus are released.
            if (active == player) stopCurrent();
            else { player.release(); releaseSpeechFocus(); }
            play.setText("▶");
            Toast.makeText(activity, "Не удалось воспроизвести: " + error.getMessage(),
                    Toast.LENGTH_LONG).show();
        } finally {
            // The cache file is deleted whether or not playback started.
            if (temp != null) temp.delete();
        }
    }

    /**
     * Ignores completion from a player that is no longer active; with no view attached only the
     * flag and focus change, and attachPlayback later shows the finished state.
     */
    private static void completed(MediaPlayer player) {
        if (player == active) {
            releaseSpeechFocus();
            finished = true;
            if (activeView != null) {
                activeView.mainHandler.removeCallbacks(activeView.progress);
                activeView.wave.setProgress(1f);
                activeView.time.setText(activeView.format(activeView.duration * 1000)
                        + " / " + activeView.format(activeView.duration * 1000));
                activeView.play.setText("▶");
            }
        }
    }

    /**
     * Lets a freshly bound or reattached view take over the loaded voice, restoring its speed
     * label and progress; a changed account or server stops playback instead.
     */
    private void attachPlayback() {
        if (active == null || !voiceId.equals(activeVoice)) return;
        if (!activeUser.equals(Api.prefs(activity).getString("user_id", ""))
                || !activeRealm.equals(Api.base(activity))) { stopCurrent(); return; }
        activeView = this;
        rate = activeRate;
        speed.setText(rate == 1f ? "1×" : rate == 1.5f ? "1.5×" : "2×");
        try {
            play.setText(active.isPlaying() ? "❚❚" : "▶");
            if (finished) completed(active); else { updateNow(); tick(); }
        } catch (Exception error) { stopCurrent(); }
    }

    /**
     * Applies only for the owning view; if the player rejects the speed, the exception is
     * swallowed and activeRate keeps its old value.
     */
    private void applyRate() {
        if (activeView != this || active == null) return;
        try {
            PlaybackParams params = active.getPlaybackParams();
            params.setSpeed(rate);
            active.setPlaybackParams(params);
            activeRate = rate;
        } catch (Exception ignored) { }
    }

    private void cycleSpeed() {
        // Cycles 1 → 1.5 → 2 → 1, using midpoints so a restored rate that is not exactly one of
        // these still advances.
        rate = rate < 1.25f ? 1.5f : rate < 1.75f ? 2f : 1f;
        speed.setText(rate == 1f ? "1×" : rate == 1.5f ? "1.5×" : "2×");
        // Applied at once only while playing; a paused player gets the rate when toggle() resumes
        // it, and a new load gets it in start().
        try { if (activeView == this && active != null && active.isPlaying()) applyRate(); } catch (Exception ignored) { }
    }

    /**
     * Removing before posting keeps a single progress chain even after repeated calls.
     */
    private void tick() {
        mainHandler.removeCallbacks(progress);
        mainHandler.post(progress);
    }

    private void updateNow() {
        try {
            // A total of at least 1 avoids dividing by zero while the duration is unknown;
            // progress is capped at 1.
            int position = active.getCurrentPosition(), total = Math.max(1, active.getDuration());
            wave.setProgress(Math.min(1f, position / (float)total));
            time.setText(format(position) + " / " + format(total));
        } catch (Exception ignored) { }
    }

    /**
     * With nothing active this only releases focus and resets the fields; with an owning view it
     * also restores the play icon and deletes any pending file.
     */
    private static void stopCurrent() {
        releaseSpeechFocus();
        if (active != null) {
            try { active.stop(); } catch (Exception ignored) { }
            try { active.release(); } catch (Exception ignored) { }
            active = null;
        }
        if (activeView != null) {
            activeView.mainHandler.removeCallbacks(activeView.progress);
            if (activeView.play != null) activeView.play.setText("▶");
            if (activeView.file != null) { activeView.file.delete(); activeView.file = null; }
        }
        activeView = null; activeVoice = ""; activeUser = ""; activeRealm = ""; finished = false; activeRate = 1f;
    }

    public static void stopPlayback() { stopCurrent(); }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attachPlayback(); }

    /**
     * Only drops ownership and the progress chain; the player keeps running so a later view for
     * the same voice can reclaim it.
     */
    @Override protected void onDetachedFromWindow() {
        mainHandler.removeCallbacks(progress);
        if (activeView == this) activeView = null;
        super.onDetachedFromWindow();
    }

    /**
     * Draws 34 bars whose heights come from a Random seeded with the voice id's hash, so a given
     * voice always gets the same shape.
     */
    static class Wave extends View {
        private float[] bars;
        private float progress;
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        interface Seek { void onSeek(float fraction); }
        Seek listener;

        Wave(Context context, String seed) {
            super(context);
            setPadding(0, 4, 0, 4);
            Random random = new Random(seed.hashCode());
            bars = new float[34];
            // Bar heights fall between 0.22 and 1.0 of the available half-height.
            for (int i = 0; i < bars.length; i++) bars[i] = 0.22f + random.nextFloat() * 0.78f;
            setClickable(true);
        }

        void setProgress(float value) {
            progress = Math.max(0f, Math.min(1f, value));
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float spacing = getWidth() / (float)bars.length, center = getHeight() / 2f;
            for (int i = 0; i < bars.length; i++) {
                // Subtracts the 8 px of vertical padding, e.g. a 120 px view and bar 0.5 gives 112
                // × 0.5 × 0.5 = 28, a line from center − 28 to center + 28.
                float height = (getHeight() - 8) * bars[i] * 0.5f;
                // Bar i counts as played when i/34 ≤ progress, so progress 0.5 colors bars 0 to 17
                // and bar 0 is always colored.
                paint.setColor(i / (float)bars.length <= progress ? 0xff26d8ff : 0xff5d4aa5);
                paint.setStrokeWidth(Math.max(2f, spacing * 0.45f));
                paint.setStrokeCap(Paint.Cap.ROUND);
                float x = i * spacing + spacing / 2f;
                canvas.drawLine(x, center - height, x, center + height, paint);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                // Width is floored at 1 to avoid dividing by zero; both press and drag seek, so
                // dragging scrubs continuously.
                float value = Math.max(0f, Math.min(1f, event.getX() / Math.max(1f, getWidth())));
                setProgress(value);
                if (listener != null) listener.onSeek(value);
                return true;
            }
            return super.onTouchEvent(event);
        }
    }

}
