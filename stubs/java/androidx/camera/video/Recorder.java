package androidx.camera.video;

import android.content.Context;

/**
 * Stand-in for CameraX's Recorder (androidx.camera:camera-video): records one file at a time at
 * its target bit rate and quality, from the VideoCapture it is the output of.
 */
public final class Recorder {
    public static final class Builder {
        private int bitRate = 3_000_000;
        private Quality quality = Quality.SD;
        public Builder setTargetVideoEncodingBitRate(int bitsPerSecond) { bitRate = bitsPerSecond; return this; }
        public Builder setQualitySelector(QualitySelector selector) { quality = selector.quality; return this; }
        public Recorder build() { return new Recorder(bitRate, quality); }
    }

    final int bitRate;
    final Quality quality;
    VideoCapture<?> capture;
    Recording active;

    private Recorder(int bitRate, Quality quality) { this.bitRate = bitRate; this.quality = quality; }

    public PendingRecording prepareRecording(Context context, FileOutputOptions options) { return new PendingRecording(this, context, options); }
}
