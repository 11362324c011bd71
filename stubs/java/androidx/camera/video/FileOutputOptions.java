package androidx.camera.video;

import java.io.File;

/** Stand-in for CameraX's FileOutputOptions (androidx.camera:camera-video): the file and its limits (0 = none). */
public final class FileOutputOptions {
    public static final class Builder {
        private final File file;
        private long durationLimitMillis, fileSizeLimit;
        public Builder(File file) { this.file = file; }
        /**
         * Negative limits are kept as given here; CameraX's builder rejects them with
         * IllegalArgumentException.
         */
        public Builder setDurationLimitMillis(long millis) { durationLimitMillis = millis; return this; }
        public Builder setFileSizeLimit(long bytes) { fileSizeLimit = bytes; return this; }
        public FileOutputOptions build() { return new FileOutputOptions(this); }
    }

    private final File file;
    private final long durationLimitMillis, fileSizeLimit;
    private FileOutputOptions(Builder b) { file = b.file; durationLimitMillis = b.durationLimitMillis; fileSizeLimit = b.fileSizeLimit; }
    public File getFile() { return file; }
    public long getDurationLimitMillis() { return durationLimitMillis; }
    public long getFileSizeLimit() { return fileSizeLimit; }
}
