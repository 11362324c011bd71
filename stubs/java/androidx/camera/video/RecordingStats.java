package androidx.camera.video;

/** Stand-in for CameraX's RecordingStats (androidx.camera:camera-video): bytes written and time recorded so far. */
public final class RecordingStats {
    private final long bytes, nanos;
    RecordingStats(long bytes, long nanos) { this.bytes = bytes; this.nanos = nanos; }
    public long getNumBytesRecorded() { return bytes; }
    public long getRecordedDurationNanos() { return nanos; }
}
