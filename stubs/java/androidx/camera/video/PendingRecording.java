/*
 * Holds a recording's output file and its persistence and audio flags until start, which then
 * makes the new Recording the Recorder's only active one.
 */
package androidx.camera.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/** Stand-in for CameraX's PendingRecording (androidx.camera:camera-video): a recording's settings before it starts. */
public final class PendingRecording {
    private final Recorder recorder;
    private final Context context;
    private final FileOutputOptions options;
    private boolean persistent, audio;

    PendingRecording(Recorder recorder, Context context, FileOutputOptions options) { this.recorder = recorder; this.context = context; this.options = options; }

    /** A persistent recording outlives unbinding and goes on when its VideoCapture is bound again. */
    public PendingRecording asPersistentRecording() { persistent = true; return this; }

    public PendingRecording withAudioEnabled() {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Attempted to enable audio for recording but application does not have RECORD_AUDIO permission granted.");
        audio = true; return this;
    }

    public Recording start(Executor executor, Consumer<VideoRecordEvent> listener) {
        if (recorder.active != null) throw new IllegalStateException("A recording is already in progress");
        return recorder.active = new Recording(recorder, options, persistent, audio, executor, listener);
    }
}
