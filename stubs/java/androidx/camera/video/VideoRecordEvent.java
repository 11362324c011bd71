package androidx.camera.video;

/** Stand-in for CameraX's VideoRecordEvent (androidx.camera:camera-video): Start, Status and Finalize of a recording. */
public abstract class VideoRecordEvent {
    private final RecordingStats stats;
    VideoRecordEvent(RecordingStats stats) { this.stats = stats; }
    public RecordingStats getRecordingStats() { return stats; }

    public static final class Start extends VideoRecordEvent { Start(RecordingStats stats) { super(stats); } }
    public static final class Status extends VideoRecordEvent { Status(RecordingStats stats) { super(stats); } }

    public static final class Finalize extends VideoRecordEvent {
        /**
         * Only these error codes exist here, at CameraX's values; CameraX also defines others,
         * such as ERROR_INSUFFICIENT_STORAGE.
         */
        public static final int ERROR_NONE = 0, ERROR_UNKNOWN = 1, ERROR_FILE_SIZE_LIMIT_REACHED = 2,
                ERROR_SOURCE_INACTIVE = 4, ERROR_DURATION_LIMIT_REACHED = 9;
        private final int error;
        Finalize(RecordingStats stats, int error) { super(stats); this.error = error; }
        public boolean hasError() { return error != ERROR_NONE; }
        public int getError() { return error; }
    }
}
