package androidx.media3.common;

/**
 * Stand-in for media3's AudioAttributes (androidx.media3:media3-common). The stand-in player
 * makes no sound, so usage and content type are accepted and not kept.
 */
public final class AudioAttributes {
    public static final class Builder {
        public Builder setUsage(int usage) { return this; }
        public Builder setContentType(int contentType) { return this; }
        public AudioAttributes build() { return new AudioAttributes(); }
    }
    private AudioAttributes() {}
}
