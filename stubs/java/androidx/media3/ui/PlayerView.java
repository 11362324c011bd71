package androidx.media3.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

/**
 * Stand-in for media3's PlayerView (androidx.media3:media3-ui): a shutter in an aspect-ratio frame
 * (the stand-in player draws no frames, so the shutter stays), a buffering spinner, and as the
 * controller a play/pause button that follows the player.
 */
public class PlayerView extends FrameLayout implements Player.Listener {
    public static final int SHOW_BUFFERING_NEVER = 0, SHOW_BUFFERING_WHEN_PLAYING = 1;
    private final AspectRatioFrameLayout content;
    private final View shutter;
    private final ProgressBar buffering;
    private final TextView control;
    private Player player;
    private int showBuffering = SHOW_BUFFERING_NEVER;
    private boolean useController = true;

    public PlayerView(Context context) {
        super(context);
        content = new AspectRatioFrameLayout(context);
        shutter = new View(context); shutter.setBackgroundColor(Color.BLACK);
        content.addView(shutter, new LayoutParams(-1, -1));
        addView(content, new LayoutParams(-1, -1, Gravity.CENTER));
        buffering = new ProgressBar(context); addView(buffering, new LayoutParams(-2, -2, Gravity.CENTER));
        control = new TextView(context); control.setTextColor(Color.WHITE); control.setTextSize(28); control.setPadding(32, 16, 32, 16);
        control.setOnClickListener(v -> {
            if (player == null) return;
            if (player.isPlaying()) player.pause();
            else { if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0); player.play(); }
        });
        addView(control, new LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        refresh();
    }

    public void setPlayer(Player next) {
        if (player == next) return;
        if (player != null) player.removeListener(this);
        player = next;
        if (player != null) player.addListener(this);
        refresh();
    }
    public void setUseController(boolean use) { useController = use; refresh(); }
    public void setShowBuffering(int mode) { showBuffering = mode; refresh(); }
    public void setResizeMode(int resizeMode) { content.setResizeMode(resizeMode); }
    public void setShutterBackgroundColor(int color) { shutter.setBackgroundColor(color); }
    /** No frame is ever shown, so there is no content to keep on reset. */
    public void setKeepContentOnPlayerReset(boolean keep) {}

    @Override public void onPlaybackStateChanged(int state) { refresh(); }
    @Override public void onIsPlayingChanged(boolean playing) { refresh(); }
    @Override public void onVideoSizeChanged(VideoSize size) { content.setAspectRatio(size.height == 0 ? 0f : size.width * size.pixelWidthHeightRatio / size.height); }

    private void refresh() {
        boolean loading = player != null && player.getPlaybackState() == Player.STATE_BUFFERING && player.getPlayWhenReady();
        buffering.setVisibility(showBuffering == SHOW_BUFFERING_WHEN_PLAYING && loading ? VISIBLE : GONE);
        // Media3's controller has a seek bar, hides after a timeout and comes back on touch; this
        // single button stays shown whenever a player is set and the controller is on.
        control.setVisibility(useController && player != null ? VISIBLE : GONE);
        control.setText(player != null && player.isPlaying() ? "❚❚" : "▶");
        control.setContentDescription(player != null && player.isPlaying() ? "Пауза" : "Воспроизвести");
    }
}
