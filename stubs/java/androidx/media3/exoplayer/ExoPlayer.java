package androidx.media3.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for media3's ExoPlayer (androidx.media3:media3-exoplayer), a media renderer: it keeps
 * the player's state (item, prepared, playing, repeat), reads the item's stream through its data
 * source on a loader thread to learn duration and video size, then lets the position advance with
 * the clock, ending or looping at the duration. Listeners are called on the thread that built it.
 * No frames are drawn and no sound is made.
 */
public class ExoPlayer implements Player {
    public static final class Builder {
        private final Context context;
        private DefaultMediaSourceFactory sources;
        public Builder(Context context) { this.context = context; }
        /** Buffer limits do not apply: nothing is buffered. */
        public Builder setLoadControl(DefaultLoadControl loadControl) { return this; }
        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) { sources = factory; return this; }
        public ExoPlayer build() { return new ExoPlayer(sources != null ? sources : new DefaultMediaSourceFactory(context)); }
    }

    private final DefaultMediaSourceFactory sources;
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable ended = () -> move(STATE_ENDED, getPlayWhenReady(), getCurrentPosition());
    private MediaItem item;
    private int state = STATE_IDLE, repeatMode = REPEAT_MODE_OFF, generation;
    private boolean playWhenReady, released;
    private long duration = C.TIME_UNSET, base, anchor;

    private ExoPlayer(DefaultMediaSourceFactory sources) { this.sources = sources; }

    @Override public void addListener(Listener listener) { listeners.add(listener); }
    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    public void setMediaItem(MediaItem mediaItem) {
        item = mediaItem; duration = C.TIME_UNSET; generation++;
        if (state == STATE_IDLE) move(STATE_IDLE, playWhenReady, 0); else load();
    }
    public void clearMediaItems() {
        item = null; duration = C.TIME_UNSET; generation++;
        move(state == STATE_IDLE ? STATE_IDLE : STATE_ENDED, playWhenReady, 0);
    }
    public void prepare() {
        if (released || state != STATE_IDLE) return;
        if (item == null) move(STATE_ENDED, playWhenReady, 0); else load();
    }
    public void stop() { generation++; move(STATE_IDLE, playWhenReady, getCurrentPosition()); }
    public void release() {
        released = true; generation++; handler.removeCallbacks(ended); listeners.clear();
        state = STATE_IDLE; playWhenReady = false;
    }

    @Override public void play() { setPlayWhenReady(true); }
    @Override public void pause() { setPlayWhenReady(false); }
    public void setPlayWhenReady(boolean play) { move(state, play, getCurrentPosition()); }
    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public int getPlaybackState() { return state; }
    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    /** A seek after the end makes the item ready again at the new position. */
    @Override public void seekTo(long positionMs) {
        long p = Math.max(0, duration > 0 ? Math.min(positionMs, duration) : positionMs);
        move(state == STATE_ENDED ? STATE_READY : state, playWhenReady, p);
    }
    public void setRepeatMode(int mode) {
        move(state, playWhenReady, getCurrentPosition()); repeatMode = mode;
        move(state, playWhenReady, base);
    }
    public long getDuration() { return duration; }
    public long getCurrentPosition() {
        if (!isPlaying()) return base;
        long p = base + SystemClock.elapsedRealtime() - anchor;
        return repeatMode == REPEAT_MODE_ONE && duration > 0 ? p % duration : duration > 0 ? Math.min(p, duration) : p;
    }

    /** No sound is made, so volume, audio focus and the noisy-output pause do not apply. */
    public void setVolume(float volume) {}
    public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {}
    public void setHandleAudioBecomingNoisy(boolean handle) {}
    /** No frames are decoded, so nothing is drawn into the view. */
    public void setVideoTextureView(TextureView view) {}

    private void load() {
        if (released) return;
        int token = ++generation; Uri uri = item.uri; DataSource source = sources.createDataSource();
        move(STATE_BUFFERING, playWhenReady, 0);
        new Thread(() -> {
            Object result;
            try { result = ContainerProbe.read(source, uri); } catch (Exception e) { result = new PlaybackException("Source error: " + e.getMessage(), e); }
            Object loaded = result;
            handler.post(() -> { if (token == generation) loaded(loaded); });
        }, "ExoPlayer:Loader").start();
    }

    private void loaded(Object result) {
        if (result instanceof PlaybackException) {
            move(STATE_IDLE, playWhenReady, 0);
            for (Listener l : listeners) l.onPlayerError((PlaybackException) result);
            return;
        }
        long[] meta = (long[]) result; duration = meta[0];
        move(STATE_READY, playWhenReady, 0);
        if (meta[1] > 0 && meta[2] > 0) for (Listener l : listeners) l.onVideoSizeChanged(new VideoSize((int) meta[1], (int) meta[2]));
    }

    /** Re-anchors the clock at the given position, schedules the end and reports what changed. */
    private void move(int newState, boolean play, long position) {
        boolean wasPlaying = isPlaying(); int old = state;
        state = newState; playWhenReady = play; base = position; anchor = SystemClock.elapsedRealtime();
        handler.removeCallbacks(ended);
        if (isPlaying() && repeatMode == REPEAT_MODE_OFF && duration >= 0) handler.postDelayed(ended, Math.max(0, duration - position));
        if (old != state) for (Listener l : listeners) l.onPlaybackStateChanged(state);
        if (wasPlaying != isPlaying()) for (Listener l : listeners) l.onIsPlayingChanged(isPlaying());
    }
}
