package androidx.media3.common;

/**
 * Stand-in for media3's Player (androidx.media3:media3-common): the states, repeat modes and
 * listener the app uses, and the calls PlayerView makes on the player it shows.
 */
public interface Player {
    int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;
    int REPEAT_MODE_OFF = 0, REPEAT_MODE_ONE = 1;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlayerError(PlaybackException error) {}
        default void onVideoSizeChanged(VideoSize videoSize) {}
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);
    void play();
    void pause();
    void seekTo(long positionMs);
    boolean isPlaying();
    boolean getPlayWhenReady();
    int getPlaybackState();
}
