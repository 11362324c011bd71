package androidx.media3.common;

/** Stand-in for media3's PlaybackException (androidx.media3:media3-common): why playback stopped. */
public class PlaybackException extends Exception {
    public PlaybackException(String message, Throwable cause) { super(message, cause); }
}
